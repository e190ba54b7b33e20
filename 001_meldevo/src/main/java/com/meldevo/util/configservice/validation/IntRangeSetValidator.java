package com.meldevo.util.configservice.validation;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Range;

/**
 * This class validates whether a specific integer holds true to the rules defined by the user. An instance of this
 * class holds a selection of integer ranges, any of which may contain a valid value for a related property.
 * 
 */
public class IntRangeSetValidator extends AbstractConfigurationEntryValidator<Integer>
{

    /**
     * Ranges are combined with OR. The set starts empty, so a validator with no ranges added
     * rejects every value.
     */
    private Set<Range<Integer>> validValues = new HashSet<>();

    /**
     * Main constructor for this validator. Does NOT define a default value for the property.
     */
    public IntRangeSetValidator()
    {
        super(null);
    }

    /**
     * Constructor defining a default value for this validator instance.
     *
     * @param defaultValue
     */
    public IntRangeSetValidator(Integer defaultValue)
    {
        super(defaultValue);
    }

    @Override
    public Class<?> getTypeParameterClass()
    {
        return Integer.class;
    }

    @Override
    public boolean isValid(Integer value)
    {
        boolean result;

        // Null is always rejected, even when a default value was given to the constructor.
        if (value != null)
        {
            try
            {
                // check that the value given to this validator is within any
                // of the valid value range values
                result = false;
                
                // The first range that contains the value accepts it. Overlapping ranges do no
                // harm.
                for (Range<Integer> intRange : validValues)
                {
                    if (intRange.contains(value))
                    {
                        result = true;
                        break;
                    }
                }
            }
            catch (NumberFormatException exc)
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }

        return (result);

    }

    /**
     * Add a valid value to this validator. The property value is accepted if it equals this value.
     * 
     * @param validValue one of the valid values for the property validated by this instance
     */
    public void add(int validValue)
    {
        // A single-point range. Adding the same value twice stores one entry, because equal ranges
        // are equal set members.
        Range<Integer> intRange = Range.is(validValue);
        validValues.add(intRange);
    }
    
    /**
     * Add a valid range of values to this validator. Any value in this range is accepted.
     * @param minValue the min value of the range
     * @param maxValue the max value of the range
     */
    public void add(int minValue, int maxValue)
    {
        // Range.of orders its bounds and includes both ends, so add(5, 1) accepts 1 through 5.
        Range<Integer> intRange = Range.of(minValue, maxValue);
        validValues.add(intRange);
    }
    
    /**
     * Add range of values to this validator.  These will be or'ed when validating a value
     * @param range range of values
     */
    public void add(Range<Integer> range)
    {
        validValues.add(range);
    }
}
