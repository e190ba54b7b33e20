package com.meldevo.util.configservice.validation;

/**
 * Decides whether a value read from the INI file is valid, and what to use when it is not.
 *
 * @param <T> the type of the validated value
 */
public interface ConfigurationEntryValidator<T>
{
    boolean isValid(T value);

    /**
     * @return the type the value is read as: Integer, String or Boolean
     */
    Class<?> getTypeParameterClass();

    boolean hasDefault();

    T getDefault();

    /**
     * When nulls are allowed, a value found nowhere is not reported as an error.
     */
    void setNullsAllowed(boolean nullsAllowed);

    boolean isNullsAllowed();

    /**
     * @param managerAutoLog the autoLog setting of the asking configuration manager
     * @return whether a fallback value should be reported to the error handler
     */
    boolean isAutoLog(boolean managerAutoLog);
}
