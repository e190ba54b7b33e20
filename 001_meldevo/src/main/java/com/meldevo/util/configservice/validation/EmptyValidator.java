/*
 * Validator for string INI entries that checks nothing, so only its optional default and the
 * nulls-allowed flag affect how an entry is handled.
 */
package com.meldevo.util.configservice.validation;

/**
 * Checks nothing: any string, empty or null, passes.
 */
public class EmptyValidator extends AbstractConfigurationEntryValidator<String>
{
    public EmptyValidator()
    {
        super(null);
    }

    public EmptyValidator(String defaultValue)
    {
        super(defaultValue);
    }

    @Override
    public Class<?> getTypeParameterClass()
    {
        return String.class;
    }

    @Override
    public boolean isValid(String value)
    {
        return true;
    }
}
