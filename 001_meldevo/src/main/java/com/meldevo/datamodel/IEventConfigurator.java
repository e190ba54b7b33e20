package com.meldevo.datamodel;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.services.picard.IFlexEventDescriptor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Source of event configuration, FlexEvent descriptors and event log history. getAllEventsSince
 * takes a boxed Long in milliseconds since the epoch. setDataSource gives the data source these
 * methods work against.
 */
public interface IEventConfigurator
{
    /**
     * Retrieve the configuration information for a set of events.
     * 
     * @return a IEventsConfigured object holding the configuration data for all events.
     */
    IEventsConfigured getEventsConfigured();

    /**
     * Retrieve the current Hashtable of
     * {@link com.meldevo.m11.ds.services.picard.IFlexEventDescriptor IFlexEventDescriptor} objects.
     * The Hashtable provides (Event Key, IFlexEventDescriptor) pairs for all FlexEvents configured.
     * 
     * @return A Hashtable mapping each configured event and its IFlexEventDescriptor
     */
    Hashtable<String, IFlexEventDescriptor> getFlexEventDescriptors();

    /**
     * This method returns the list of eventlog records occurred after the specified timeStamp
     * 
     * @param timeStamp whose value should be in milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    ArrayList<EventLogRecord> getAllEventsSince(Long timeStamp);

    /**
     * This method sets the data source used by this event configurator.
     * 
     * @param dataSource the data source to use.
     */
    void setDataSource(IDataSource dataSource);
}
