/*
 * Validator for boolean INI entries; the no-argument constructor gives no default, so hasDefault
 * is false and getDefault returns null.
 */
package com.meldevo.util.configservice.validation;

/**
 * Accepts any boolean that could be read.
 */
public class BooleanValidator extends AbstractConfigurationEntryValidator<Boolean>
{
    public BooleanValidator()
    {
        super(null);
    }

    public BooleanValidator(Boolean defaultValue)
    {
        super(defaultValue);
    }

    @Override
    public Class<?> getTypeParameterClass()
    {
        return Boolean.class;
    }

    @Override
    public boolean isValid(Boolean value)
    {
        // Null is the only rejected value.
        return value != null;
    }
}
