package com.meldevo.util.configservice;

import org.apache.commons.configuration2.event.ConfigurationEvent;

/**
 * Tells one listener of one configuration change, so that listeners run aside from the writer.
 */
public class ConfigurationChangeRunnable implements Runnable
{
	private final ConfigurationListener	listener;
	private final ConfigurationEvent	event;

	public ConfigurationChangeRunnable (ConfigurationListener listener, ConfigurationEvent event)
	{
		this.listener = listener;
		this.event = event;
	}

	@Override
	public void run ()
	{
		listener.configurationChanged (event);
	}
}
