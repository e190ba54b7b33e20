package com.meldevo.datamodel;

/**
 * The configuration data of all events, as returned by IEventConfigurator.
 */
public interface IEventsConfigured
{
}
