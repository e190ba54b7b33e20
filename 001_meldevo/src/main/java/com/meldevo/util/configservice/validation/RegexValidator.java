/*
 * Validator for string INI entries that requires a full-pattern match; it never has a default
 * value.
 */
package com.meldevo.util.configservice.validation;

import java.util.regex.Pattern;

/**
 * Accepts a non-null string that matches the whole pattern.
 */
public class RegexValidator extends AbstractConfigurationEntryValidator<String>
{
    private final Pattern pattern;

    public RegexValidator(Pattern pattern)
    {
        super(null);
        this.pattern = pattern;
    }

    @Override
    public Class<?> getTypeParameterClass()
    {
        return String.class;
    }

    @Override
    public boolean isValid(String value)
    {
        // matches() needs the whole string to fit, unlike find(): with the pattern \d+, "12"
        // passes but "12a" fails. A null value fails before the pattern is used.
        return value != null && pattern.matcher(value).matches();
    }
}
