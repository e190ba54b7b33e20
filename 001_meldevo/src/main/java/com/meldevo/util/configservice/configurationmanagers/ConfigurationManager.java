package com.meldevo.util.configservice.configurationmanagers;

import com.meldevo.util.configservice.ConfigurationListener;
import com.meldevo.util.configservice.ConversionException;
import com.meldevo.util.configservice.InvalidIniEntryException;
import com.meldevo.util.configservice.validation.ConfigurationEntryValidator;
import com.meldevo.util.errorservice.ApplicationErrorHandler;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This interface is used at the INI file level to communicate with implementing classes.
 * <p>
 * Sections, Keys and values are stored in the INI file. {@link BackupConfigurationManager} is one
 * implementation of this interface.
 *
 */
public interface
ConfigurationManager
{
	public static final String	INI_KEY = "iniFile";
	/** The default ini file */
	public static final String	DEFAULT_INI_FILE = "pcssconfig.ini";
	/** The default backup ini file */
	public static final String  BACKUP_INI_FILE = "pcssconfig_backup.ini";

	/**
	 * Set the {@code  autoSave} field.
	 *
	 * @param value
	 */
	public void
	setAutoSave (boolean value);

	/**
	 * Set the {@code  autoReload} field.
	 *
	 * @param value
	 */
	public void
	enableAutoReload (boolean value);
	
	/**
	 * Save this INI file.
	 */
	public void
	save ();

	/**
	 * Set the value of the section/key.
	 * 
	 * @param section
	 * @param key
	 * @param value
	 */
	public void
	setProperty (String section, String key, Object value);

	/**
	 * Add a value to the section/key. This will happen if the key is multi-valued.
	 * 
	 * @param section
	 * @param key
	 * @param value
	 */
	public void
	addProperty (String section, String key, Object value);

	/**
	 * Get a boolean value for the section/key combination.
	 * 
	 * @param section
	 * @param key
	 * @param defaultVal
	 * @return The result
	 */
	public Boolean
	getBoolean (String section, String key, Boolean defaultVal)
	throws ConversionException;

	/**
	 * Get a boolean value for the section/key combination.
	 * 
	 * @param section
	 * @param key
	 * @return The result
	 */
	public Boolean
	getBoolean (String section, String key)
	throws ConversionException, NoSuchElementException;

	/**
	 * Get an int for the section/key combination.
	 * @param section
	 * @param key
	 * @param validator
	 * @return The result
	 */
	
	public Integer
	getInt (String section, String key, ConfigurationEntryValidator<Integer> validator)
	throws IllegalArgumentException, ConversionException;
	
	/**
	 * Returns the int as a wrapper so that an absent key can come back as null.
	 * BackupConfigurationManager does so, while non-numeric text throws. Null section or key
	 * throws IllegalArgumentException there.
	 */
	public Integer
	getIntWrapper (String section, String key)
	throws ConversionException;

	/**
	 * Get a string value for the section/key combination.
	 * 
	 * @param section
	 * @param key
	 * @param defaultVal
	 * @return The result
	 */
	public String
	getString (String section, String key, String defaultVal)
	throws ConversionException;
	
	/**
	 * Get a string value for the section/key combination.
	 * 
	 * @param section
	 * @param key
	 * @return The result
	 */
	public String
	getString (String section, String key)
	throws ConversionException;

	/**
	 * Get a string value for the section/key combination.
	 * 
	 * @param section
	 * @param key
	 * @param regEx
	 * @return The result
	 */
	public String
	getString (String section, String key, Pattern regEx)
	throws InvalidIniEntryException, ConversionException;
	
	/**
	 * Get a string value for the section/key combination.
	 * 
	 * @param section
	 * @param key
	 * @param validator
	 * @return The result
	 */
	public String
	getString (String section, String key, ConfigurationEntryValidator<String> validator)
	throws IllegalArgumentException, ConversionException;

	/**
	 * Get a date value for the section/key combination.
	 * 
	 * @param section
	 * @param key
	 * @param format
	 * @return The result
	 */
	public Date
	getDate (String section, String key, SimpleDateFormat format)
	throws InvalidIniEntryException, ConversionException;

	/**
	 * Does this collection contain the given section?
	 * 
	 * @param section
	 * @return True if it does
	 */
	public boolean 
	containsSection (String section);

	/**
	 * Does this collection contain the given section/key combination?
	 * 
	 * @param section
	 * @param key
	 * @return True if it does.
	 */
	public boolean 
	containsKey (String section, String key);
	
	/**
	 * Add a listener class for this collection.
	 * @param l
	 */
	public void
	addConfigurationListener (ConfigurationListener l);
	
	/**
	 * Get the listener classes.
	 * @return The set of listeners.
	 */
	public Collection<ConfigurationListener>
	getConfigurationListeners ();
	
	/**
	 * Clear all listeners.
	 */
	public void
	clearConfigurationListeners ();
	
	/**
	 * Remove a single listener.
	 * @param l
	 * @return True if it was removed.
	 */
	public boolean
	removeConfigurationListener (ConfigurationListener l);
	
	/**
	 * Clear the contents of a property value.
	 * @param section
	 * @param key
	 */
	public void
	clearProperty (String section, String key);

	/**
	 * Remove all properties for a section/key combination.
	 * @param section
	 * @param key
	 */
	public void
	clearProperties (String section, String key);

	/**
	 * Clear the contents of a section.
	 * @param section
	 */
	public void
	clearSection (String section);
	
	/**
	 * Get the ApplicationErrorHandler  to handle loading errors.
	 * 
	 * @return The handler
	 */
	public ApplicationErrorHandler 
	getApplicationErrorHandler ();
	
	/**
	 * Set the ApplicationErrorHandler  to handle loading errors.
	 * @param h
	 */
	public void
	setApplicationErrorHandler (ApplicationErrorHandler h);

	/**
	 * Should errors be reported to the error handler?
	 *
	 * @param value
	 */
	public void
	setAutoLog (boolean value);
	
	/**
	 * Get the autoLog field.
	 *
	 * @return the autoLog
	 */
	public boolean
	isAutoLog ();
	
	/**
	 * Reload the INI file.
	 */
	public void
	reload ();
	
	/**
	 * Get the different sections found in this ini file.
	 * @return The sections
	 */
	public Set<String>
	getSections ();
	
	/**
	 * Number of values held for a section and key; the base implementation always returns 0.
	 */
	public int
	keyCount (String section, String key);
	
	/**
	 * Index set for a section's entries; the base implementation returns a new empty set on each
	 * call.
	 */
	public Set<Integer>
	getEntryIndices (String section);
	
    /**
     * Returns key names relative to the section, not dotted full keys. BackupConfigurationManager
     * merges the delegate's keys into its own and returns an empty set when neither holds the
     * section.
     */
    public Set<String>
    getSectionKeys(String section);
    
    /**
     * Set the delegate that is also called by this manager.
     * @param delegate
     */
    public void
	setDelegate (final ConfigurationManager delegate);
	
}
