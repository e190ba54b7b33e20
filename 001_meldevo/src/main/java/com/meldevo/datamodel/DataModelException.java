package com.meldevo.datamodel;

/**
 * Checked exception raised by the data models. Besides its message it can carry a validation
 * message, set by the caller, to show to a user.
 */
public class DataModelException extends Exception
{
    private static final long serialVersionUID = 1L;

    private String theValidationMessage = null;

    public DataModelException()
    {
    }

    public DataModelException(Exception anException)
    {
        super(anException);
    }

    public DataModelException(String aMessage)
    {
        super(aMessage);
    }

    public DataModelException(String aMessage, Exception anException)
    {
        super(aMessage, anException);
    }

    public void setValidationMessage(String aValidationMessage)
    {
        theValidationMessage = aValidationMessage;
    }

    public String getValidationMessage()
    {
        return theValidationMessage;
    }
}
