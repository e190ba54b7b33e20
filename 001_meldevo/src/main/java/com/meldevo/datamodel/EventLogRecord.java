package com.meldevo.datamodel;

/**
 * Container for an event log record. Because these are to be used only as containers, the class
 * is immutable.
 */
public class EventLogRecord
{
    private final String isoTimestamp;
    private final String localizedEventText;
    private final String eventId;
    
    /**
     * All three parameters are Strings, so swapping them still compiles. The order is timestamp,
     * text, id, and no value is checked.
     */
    public EventLogRecord(String timestamp, String eventText, String eventID)
    {
        this.isoTimestamp = timestamp;
        this.localizedEventText = eventText;
        this.eventId = eventID;
    }

    public String getIsoTimestamp()
    {
        return isoTimestamp;
    }

    public String getLocalizedEventText()
    {
        return localizedEventText;
    }

    public String getEventId()
    {
        return eventId;
    }
}
