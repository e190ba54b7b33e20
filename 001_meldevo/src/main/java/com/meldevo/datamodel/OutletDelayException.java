/*
 * Signals an outlet delay problem as a DataModelException and carries a separate validation
 * message alongside the usual message and cause.
 */
package com.meldevo.datamodel;

public class OutletDelayException extends DataModelException
{
    private static final long serialVersionUID = -1042101404368792314L;
    /**
     * Stays null until setValidationMessage is called. No constructor sets it, whatever message
     * they receive.
     */
    private String theValidationMessage = null;

    public OutletDelayException()
    {
    }

    public OutletDelayException(Exception anException)
    {
        super(anException);
    }

    public OutletDelayException(String aMessage)
    {
        super(aMessage);
    }

    public OutletDelayException(String aMessage, Exception anException)
    {
        super(aMessage, anException);
    }

    /**
     * Overrides the DataModelException accessor so the value is held in this class's own field.
     */
    @Override
    public void setValidationMessage(String aValidationMessage)
    {
        theValidationMessage = aValidationMessage;
    }

    @Override
    public String getValidationMessage()
    {
        return theValidationMessage;
    }

}
