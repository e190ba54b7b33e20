package com.meldevo.util.configservice.validation;

/**
 * Holds the default value and the nulls-allowed flag shared by all validators.
 *
 * @param <T> the type of the validated value
 */
public abstract class AbstractConfigurationEntryValidator<T> implements ConfigurationEntryValidator<T>
{
    private final T defaultValue;
    private boolean nullsAllowed = false;

    /**
     * @param defaultValue the value to use when none is valid; null for none
     */
    protected AbstractConfigurationEntryValidator(T defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean hasDefault()
    {
        return defaultValue != null;
    }

    @Override
    public T getDefault()
    {
        return defaultValue;
    }

    @Override
    public void setNullsAllowed(boolean nullsAllowed)
    {
        this.nullsAllowed = nullsAllowed;
    }

    @Override
    public boolean isNullsAllowed()
    {
        return nullsAllowed;
    }

    @Override
    public boolean isAutoLog(boolean managerAutoLog)
    {
        return managerAutoLog;
    }
}
