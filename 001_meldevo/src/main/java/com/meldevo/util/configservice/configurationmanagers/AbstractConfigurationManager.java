package com.meldevo.util.configservice.configurationmanagers;

import com.meldevo.util.configservice.ConfigurationListener;
import com.meldevo.util.errorservice.ApplicationErrorHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple implementation of the {@link ConfigurationManager} interface for stubbing out un-implemented methods.
 * <p>
 * Implements some common functions and shared state
 * 
 *
 */
public abstract class
AbstractConfigurationManager
implements
	ConfigurationManager
{
	private static final Logger logger = LogManager.getLogger (AbstractConfigurationManager.class);
		
	/**
	 * When set, BackupConfigurationManager forwards writes, saves, reloads and autoSave to this
	 * manager after its own work, and asks it on lookups it cannot answer locally.
	 */
	protected ConfigurationManager			delegate;
	protected boolean						autoLog;
	/**
	 * Defaults to false; this class only stores the flag, and subclasses decide when to save.
	 */
	protected boolean						autoSave = false;
	protected ApplicationErrorHandler		errorHandler;
	/**
	 * Kept in registration order; the same listener may be added twice, and removal drops only the
	 * first match.
	 */
	protected List<ConfigurationListener>	listeners;
	
	/**
	 * Creates a new instance of {@link AbstractConfigurationManager} with AutoSave set to false.
	 */
	public
	AbstractConfigurationManager ()
	{
		this.delegate = null;
		this.autoLog = false;
		this.errorHandler = null;
		this.listeners = new ArrayList<>();
	}
	
	/**
	 * Sets the delegate.
	 *
	 * @param delegate the new delegate
	 */
	@Override
	public void setDelegate (final ConfigurationManager delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Adds a configuration listener.
	 *
	 * @param listener the listener to add
	 */
	@Override
	public void
	addConfigurationListener (final ConfigurationListener listener)
	{
		logger.debug ("Adding configuration listener:" + listeners.size ());
		listeners.add (listener);
	}

	/**
	 * Removes all configuration listeners.
	 */
	@Override
	public void
	clearConfigurationListeners ()
	{
		logger.debug ("Clearing configuration listeners");
		listeners.clear ();
	}

	/**
	 * Gets a copy of the configuration listeners.
	 *
	 * @return the listeners
	 */
	@Override
	public Collection<ConfigurationListener>
	getConfigurationListeners ()
	{
		// Returns a copy, so adding to or removing from the result leaves the registered listeners
		// unchanged.
		Collection<ConfigurationListener> result = new ArrayList<>();
		result.addAll (listeners);
		return result;
	}

	/**
	 * Removes a configuration listener.
	 *
	 * @param listener the listener to remove
	 * @return true, if it was removed
	 */
	@Override
	public boolean
	removeConfigurationListener (final ConfigurationListener listener)
	{
		logger.debug ("Removing configuration listener");
		return listeners.remove (listener);
	}

	/**
	 * Gets the error handler.
	 *
	 * @return the error handler
	 */
	@Override
	public ApplicationErrorHandler
	getApplicationErrorHandler ()
	{
		return this.errorHandler;
	}

	/**
	 * Sets the error handler.
	 *
	 * @param errorHandler the error handler
	 */
	@Override
	public void
	setApplicationErrorHandler (final ApplicationErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	/**
	 * Sets the autoLog field.
	 *
	 * @param autoLog the new value
	 */
	@Override
	public void
	setAutoLog (boolean autoLog)
	{
		this.autoLog = autoLog;
	}

	/**
	 * Gets the autoLog field.
	 *
	 * @return the autoLog
	 */
	@Override
	public boolean
	isAutoLog ()
	{
		return this.autoLog;
	}

	/**
	 * Sets the autoSave field.
	 *
	 * @param value - The new value of the AutoSave field.
	 */
	@Override
	public void setAutoSave (boolean value)
	{
		this.autoSave = value;
	}

	/**
	 * This is a stub method.
	 *
	 * @param value - The new value of the AutoReload field.
	 */
	@Override
	public void enableAutoReload (boolean value)
	{
	}

	/**
	 * This is a stub method.
	 *
	 */
	@Override
	public void save ()
	{
	}

	/**
	 * This is a stub method.
	 *
	 * @param section - The section in the INI file.
	 * @param key - The name of the key.
	 * @param object - The object to set.
	 */
	@Override
	public void setProperty (
			final String section, final String key, final Object object)
	{
	}

	/**
	 * This is a stub method.
	 *
	 * @param section - The section to check in the INI file.
	 * @return Stub will always return false.
	 */	
	@Override
	public boolean containsSection (final String section)
	{
		return false;
	}

	/**
	 * This is a stub method.
	 *
	 * @param section - The section in the INI file.
	 * @param key - The name of the key to check.
	 * @return Stub will always return false.
	 */
	@Override
	public boolean containsKey (
			final String section, final String key)
	{
		return false;
	}

	/**
	 * This is a stub method.
	 *
	 * @param section - The section in the INI file.
	 * @param key - The key to clear from the section.
	 */
	@Override
	public void clearProperty (
			final String section, final String key)
	{
	}

	/**
	 * This is a stub method.
	 *
	 * @param section - The section in the INI file.
	 * @param key - The key whose properties are to be cleared.
	 */
	@Override
	public void clearProperties (
			final String section, final String key)
	{
	}
	
	/**
	 * This is a stub method.
	 *
	 */
	@Override
	public void reload ()
	{
	}
	
	@Override
	public int keyCount (String section, String key)
	{
		// Stub: reports no values for any section and key.
		return 0;
	}
	
	@Override
	public Set<Integer> getEntryIndices (String section)
	{
		// Each call returns a new empty mutable set, so a caller may fill it without affecting
		// later calls.
		return new HashSet<Integer>();
	}

	@Override
	public Set<String>
	getSections ()
	{
		// Same as above: a fresh empty set on every call.
		return new HashSet<String> ();
	}
	
	/**
	 * Checks for delegate.
	 *
	 * @param section the section
	 * @return true, if successful
	 */
	public boolean
	hasDelegate (String section)
	{
		// The "Errors" section is never treated as delegated, even when a delegate is set; section
		// must not be null here.
		return hasDelegate () && !section.equals ("Errors");
	}
	
	/**
	 * Checks for delegate.
	 *
	 * @return true, if successful
	 */
	public boolean
	hasDelegate ()
	{
		return this.delegate != null;
	}
	
	/**
	 * Get the value of the autoSave field.
	 *
	 * @return the autoSave
	 */
	public boolean
	isAutoSave ()
	{
		return autoSave;
	}

	/**
	 * Creates a key for use by a {@link org.apache.commons.configuration2.BaseHierarchicalConfiguration} method.
	 *
	 * @param section The name of the section.
	 * @param key The name of the key.
	 * @return A configuration key which can be used with the methods of a {@link org.apache.commons.configuration2.BaseHierarchicalConfiguration} instance.
	 */
	public static String
	getKey(String section, String key)
	{
		//noinspection StringBufferReplaceableByString
		StringBuilder sb = new StringBuilder();
		// Joins the parts with a dot into one hierarchical key, e.g. section "Net" and key "Port"
		// give "Net.Port"; a dot inside either part adds a further level.
		sb.append(section);
		sb.append(".");
		sb.append(key);
		return sb.toString();
	}
	
	/**
	 * Gets the debug string.
	 *
	 * @param section the section
	 * @param key the key
	 * @return the debug string
	 */
	public static
	String getDebugString (String section, String key)
	{
		return "Section: " + section + ", Key: " + key;
	}
	
	/**
	 * Gets the debug value.
	 *
	 * @param value the value
	 * @return the debug value
	 */
	public static
	String getDebugValue (Object value)
	{
		// A null value prints as "null"; the leading comma lets this be appended to
		// getDebugString, e.g. "Section: Net, Key: Port, Value: 80".
		String valueRep = "null";
		if (value != null)
		{
			valueRep = value.toString ();
		}
		return ", Value: " + valueRep;
	}
    
}
