package com.meldevo.util.configservice;

import com.meldevo.util.configservice.configurationmanagers.BackupConfigurationManager;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.util.errorservice.ApplicationErrorHandlerImpl;
import com.meldevo.util.threadpool.ThreadService;

/**
 * Gives access to the application's configuration: pcssconfig.ini in the working directory,
 * backed by pcssconfig_backup.ini. Errors found while reading are written to the INI file by
 * one error handler, which starts paused.
 */
public class ConfigurationService
{
	private static ConfigurationService	theInstance = null;

	private final ConfigurationManager	theConfigurationManager;

	private ConfigurationService ()
	{
		ApplicationErrorHandlerImpl errorHandler = new ApplicationErrorHandlerImpl ();
		ConfigurationManager backup = new BackupConfigurationManager (ConfigurationManager.BACKUP_INI_FILE);
		backup.setApplicationErrorHandler (errorHandler);
		theConfigurationManager = new ConfigurationManagerImpl (ConfigurationManager.DEFAULT_INI_FILE);
		theConfigurationManager.setApplicationErrorHandler (errorHandler);
		theConfigurationManager.setDelegate (backup);
		ThreadService.execute (errorHandler);
	}

	public static synchronized ConfigurationService
	getInstance ()
	{
		if (theInstance == null)
		{
			theInstance = new ConfigurationService ();
		}
		return theInstance;
	}

	public ConfigurationManager
	getConfigurationManager ()
	{
		return theConfigurationManager;
	}
}
