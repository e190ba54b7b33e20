package com.meldevo.util.configservice;

import org.apache.commons.configuration2.event.ConfigurationEvent;

/**
 * Hears the changes made to a configuration.
 */
public interface ConfigurationListener
{
	public void
	configurationChanged (ConfigurationEvent event);
}
