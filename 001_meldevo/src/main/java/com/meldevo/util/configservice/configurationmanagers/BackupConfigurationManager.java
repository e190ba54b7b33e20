package com.meldevo.util.configservice.configurationmanagers;

import com.meldevo.util.configservice.ConversionException;
import com.meldevo.util.configservice.InvalidIniEntryException;
import com.meldevo.util.configservice.validation.ConfigurationEntryValidator;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple wrapper of a {@link FileBasedConfigurationBuilder} instance to allow a fallback application.
 * <p>
 * This overrides much of the {@link AbstractConfigurationManager} interface.
 *
 */
public class
BackupConfigurationManager
extends
AbstractConfigurationManager
{
	private static final Logger logger = LogManager.getLogger (BackupConfigurationManager.class);

	private INIConfiguration										config;
	private FileBasedConfigurationBuilder<INIConfiguration>			builder;
	/**
	 * Guards config: lookups share the read lock, while mutations, reload and save take the write
	 * lock. Calls to the delegate are made after the lock has been released.
	 */
	private final ReentrantReadWriteLock							lock = new ReentrantReadWriteLock();

	/**
	 * Default constructor.
	 * <p>
	 * Will attempt to read the file <em>pcssconfig_backup.ini</em>.
	 */
	public 
	BackupConfigurationManager ()
    {
        this (BACKUP_INI_FILE);
    }

	/**
	 * @param file The file used to load the backing {@link INIConfiguration} configuration.
	 */
	public 
	BackupConfigurationManager (String file)
	{
		logger.debug ("Attempting to load config from file: " + file);
	    try
		{
	    	Parameters params = new Parameters ();
			
	    	// With missing-key exceptions off, object getters such as getString return null for an
	    	// absent key instead of throwing.
	    	builder = new FileBasedConfigurationBuilder<INIConfiguration>(INIConfiguration.class)
		            .configure (params.ini().setFileName (file).setThrowExceptionOnMissing (false));
	    	config = builder.getConfiguration ();
		}
	    catch (ConfigurationException ce)
	    {
        	logger.error (ce);
        	// A file that cannot be read yet starts an empty configuration, which save writes to
        	// that file.
        	config = new INIConfiguration ();
	    }
	}

	/**
	 * Will return the boolean contained in the INI file at the section,key combination.
	 *
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key
	 * @param defaultValue - The default value
	 */
	@Override
	public Boolean
	getBoolean (
		final String  section,
		final String  key, 
		final Boolean defaultValue)
	{
		Boolean	retVal = null;
		String	fullKey = getKey (section, key);

		try
		{
			lock.readLock().lock();
			// The given default is returned when the key is absent.
			retVal = config.getBoolean(fullKey, defaultValue);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retVal;
	}

	/**
	 * Will return the string contained in the INI file at the section,key combination.
	 *
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key
	 * @return The String.
	 */
	@Override
	public String
	getString (
		final String section,
		final String key)
	{
		String retVal = null;
		String fullKey = getKey (section, key);

		try
		{
			lock.readLock().lock();
			retVal = config.getString (fullKey);
			if (retVal != null)
			{
				// Values are trimmed, then NFKC-normalized, so full-width letters such as "ＡＢ"
				// come back as "AB".
				retVal = Normalizer.normalize(retVal.trim (), Normalizer.Form.NFKC);
			}
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retVal;
	}

	/**
	 * This is a stub method.
	 *
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key
	 * @param pattern - A regular expression {@link Pattern}.
	 * @return Stub will always return null.
	 */
	@Override
	public String
	getString (
		final String section,
		final String key, 
		final Pattern pattern)
	{
		logger.traceEntry (section, key, pattern);
		return null;
	}

	/**
	 * Will return the string contained in the INI file at the section,key combination.
	 * 
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key
	 * @param defaultValue - The default value.
	 * @return The String, or {@code defaultValue} if the key is missing.
	 */
	@Override
	public String
	getString (
		final String section,
        final String key,
		final String defaultValue)
	{
		String retVal = null;
		String fullKey = getKey (section, key);

		try
		{
			lock.readLock().lock();
			// The default value goes through the same trim and normalization as a stored value.
			retVal = config.getString (fullKey, defaultValue);
			if (retVal != null)
			{
				retVal = Normalizer.normalize(retVal.trim (), Normalizer.Form.NFKC);
			}
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retVal;
	}

	/**
	 * Will return the string contained in the INI file at the section,key combination.
	 * 
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key.
	 * @param validator - The INI file entry validator.
     * @return The String, or {@code null} if the key is missing or a validation error occurs on the contained value.
     */
	@Override
    public String
    getString (
        final String                                   section,
        final String                                   key,
        final ConfigurationEntryValidator<String>      validator)
    throws IllegalArgumentException
    {
    	logger.traceEntry (section, key, validator);
		String retVal = getString (section, key);
		// The validator sees the trimmed, normalized value, or null for an absent key, so it must
		// accept a null argument.
		if (!validator.isValid (retVal))
		{
			retVal = null;
		}
	    if (retVal != null)
	    {
	        retVal = Normalizer.normalize(retVal.trim (), Normalizer.Form.NFKC);
	    }
        return retVal;
    }

	/**
	 * Will return the string contained in the INI file at the section,key combination.
	 * 
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key.
	 * @param format - The format of the date.
	 * @return The String, converted to a {@link java.util.Date}, or {@code null}.
	 * @throws InvalidIniEntryException
	 */
	@Override
	public Date
	getDate (
		final String           section,
		final String           key, 
		final SimpleDateFormat format) 
	throws InvalidIniEntryException, ConversionException
	{
		logger.traceEntry(section, key, format);
		Date retVal = null;
		String value = getString (section, key);
		
		// Null is returned for a null format, an absent key or unparsable text; bad text raises no
		// exception here.
		if (format != null && value != null)
		{
			try
			{
				// SimpleDateFormat.parse reads only a leading match, so text after a valid date is
				// ignored.
				retVal = format.parse (value);
			}
			catch (ParseException pe)
			{
				logger.warn ("Invalid date format, logging and setting value to null so error from main ini is logged not this one");
				retVal = null;
			}
		}
		return retVal;
	}

	/**
	 * Will return the boolean contained in the INI file at the section,key combination.
	 *
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key
	 * @return The Boolean, or {@code null} if the key is missing.
	 */
	@Override
	public Boolean
	getBoolean (
    	final String section, 
    	final String key) 
	throws ConversionException
	{
		Boolean	retVal = false;
		String	fullKey = getKey (section, key);

		try
		{
			lock.readLock().lock();
			// The primitive getter throws NoSuchElementException for an absent key regardless of
			// the missing-key setting; that is mapped to null below.
			retVal = config.getBoolean (fullKey);
		}
		catch (org.apache.commons.configuration2.ex.ConversionException ce)
		{
	        // The library's unchecked ConversionException is first reported when autoLog is on,
	        // then rethrown wrapped in the project's ConversionException of the same simple name.
	        if (isAutoLog())
            {
                // Reported under the section with message key "conversion.failure" and the section
                // and key as arguments.
                getApplicationErrorHandler ().put (section, "conversion.failure", new Object[]{section, key});
            }
	        throw new ConversionException (ce);
		}
		catch (NoSuchElementException nse)
		{
			retVal = null;
		}
		finally
		{
			lock.readLock().unlock();
		}
		return retVal;
	}

	/**
	 * Adds a property to this configuration. Note: Calls <code>save</code>
	 * when the autoSave flag is set to true. If a delegate exists
	 * the delegate is called too.
	 *
	 * @param section - The section name.
	 * @param key - The key name.
	 * @param value - The value.
	 */
	@Override
	public void addProperty (
			final String section, final String key, final Object value)
	{
		logger.debug ("addProperty(String,String,Object) - " + getDebugString (section, key) + getDebugValue(value));
		String fullKey = getKey (section, key);

		try
		{
			lock.writeLock().lock();
			// An existing key gains another value here, becoming multi-valued, rather than being
			// replaced.
			config.addProperty (fullKey, value);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// Order: local change, save, then delegate. With autoSave on, save also saves the delegate
		// before it receives the change, and the delegate then saves again because setAutoSave
		// passed the flag on.
		if (isAutoSave ())
		{
			save ();
		}
		if (hasDelegate ())
		{
			delegate.addProperty (section, key, value);
		}
	}

	/**
	 * Sets a property in this configuration, replacing any existing value. Note: Calls <code>save</code>
	 * when the autoSave is set to true.
	 *
	 * @param section - The section name.
	 * @param key - The key name.
	 * @param value - The value.
	 */
	@Override
	public void setProperty (
			final String section, final String key, final Object value)
	{
		logger.debug ("setProperty(String,String,Object) - " + getDebugString (section, key) + getDebugValue(value));
		String fullKey = getKey (section, key);

		try
		{
			lock.writeLock().lock();
			// Clear and add run under one write lock, so readers never see the key missing in
			// between, and the key ends with exactly this one value.
			if (config.containsKey (fullKey))
			{
				config.clearProperty (fullKey);
			}
			config.addProperty (fullKey, value);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (isAutoSave ())
		{
			save ();
		}
		if (hasDelegate ())
		{
			delegate.setProperty (section, key, value);
		}
	}

	/**
	 * Checks the existence of the <code>section</code>,<code>key</code>
	 * combination. If the combination is not found there is a check whether
	 * a <code>delegate</code> exists. If so the delegate is called to do the 
	 * check.
	 *
	 * @param section - The section in the INI file.
	 * @param key - The name of the key to check.
	 * @return {@code true} if the combination exists here or in the delegate.
	 */
	@Override
	public boolean
	containsKey (
		final String section, 
		final String key)
	{
		lock.readLock().lock();
		boolean retVal = false;
		try
		{
			retVal = config.containsKey (getKey (section, key));
		}
		finally
		{
			lock.readLock ().unlock ();
		}
		// The delegate is asked only when the key is absent here; a local entry always wins.
		if (!retVal && hasDelegate ())
		{
			retVal = delegate.containsKey (section, key);
		}
		logger.debug("containsKey(String,String) - " + getDebugString (section, key) + getDebugValue (retVal));
	    return retVal;
	}

	/**
	 * The <code>section</code> check is redirected to this 
	 * manager or its <code>delegate</code> (if it exists.)
	 *
	 * @param section - The section to check in the INI file.
	 * @return {@code true} if the section exists here or in the delegate.
	 */
	@Override
	public boolean
	containsSection (final String section)
	{
		lock.readLock ().lock ();
		boolean retVal = false;
		try
		{
			// Only the local file's sections are checked first; the delegate is consulted only on
			// a miss.
			retVal = config.getSections ().contains (section);
		}
		finally
		{
			lock.readLock ().unlock ();
		}
		if (!retVal && hasDelegate ())
		{
			retVal = delegate.containsSection (section);
		}
		logger.debug ("containsSection - " + getDebugString (section, "") + getDebugValue (retVal));
		return retVal;
	}

	/**
	 * The <code>section</code>,<code>key</code> combination is cleared from
	 * this manager. Calls 
	 * <code>this.save ()</code> when autoSave is set to true.
	 * This is also called on an existing <code>delegate</code>.
	 * 
	 *
	 * @param section - The section in the INI file.
	 * @param key - The key to clear from the section.
	 */
	@Override
	public void clearProperty (
			final String section, final String key)
	{
		String fullKey = getKey (section, key);
		logger.debug ("Clearing property for: " + fullKey);

		lock.writeLock().lock();
		try
		{
			config.clearProperty (fullKey);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (isAutoSave ())
		{
			save ();
		}
		if (hasDelegate ())
		{
			delegate.clearProperty (section, key);
		}
	}

	/**
	 * Clears a section from this manager and from an existing <code>delegate</code>.
	 *
	 * @param section - The INI file section to clear.
	 */
	@Override
	public void
	clearSection (final String section)
	{
		logger.debug ("Clearing section: " + section);

		lock.writeLock ().lock ();
		try
		{
			// clearTree removes the section node together with every key beneath it.
			config.clearTree (section);
		}
		finally
		{
			lock.writeLock ().unlock ();
		}
		if (isAutoSave ())
		{
			save ();
		}
		if (hasDelegate ())
		{
			delegate.clearSection (section);
		}
	}
	
	/**
	 * Reload the backing {@link org.apache.commons.configuration2.INIConfiguration}.
	 */
	@Override
	public void reload ()
	{
		// The write lock is taken first: the holder of the write lock may also take the read lock,
		// whereas a thread holding only the read lock cannot then acquire the write lock. The
		// locks are released in reverse order.
		lock.writeLock().lock();
		lock.readLock().lock();
		try
		{
			// The builder keeps its configuration until it is reset. If loading throws, the
			// assignment is skipped and the previous configuration stays in use.
			builder.resetResult ();
			config = builder.getConfiguration ();
			logger.info("BackupConfigurationManager reloaded from disk");
		}
		catch (ConfigurationException e)
		{
			logger.error ("Reload failed", e);
		}
		finally
		{
			lock.readLock().unlock();
			lock.writeLock().unlock();
		}
		if (hasDelegate())
		{
			delegate.reload();
		}
	}
	
	/**
	 * Gets the sections.
	 *
	 * @return the sections
	 */
	@Override
	public Set<String>
	getSections ()
	{
		Set<String> ret;
		lock.readLock().lock();
		try
		{
			ret = config.getSections();
		}
		finally
		{
			lock.readLock().unlock();
		}
		if (hasDelegate())
		{
			// Delegate sections are merged into the set obtained from the local configuration.
			ret.addAll(delegate.getSections());
		}
		return ret;		
	}

    @Override
    public void
    save ()
    {
    	logger.debug ("Attempting save of config");
    	try
    	{
			// The write lock keeps mutations out while the file is written. A failure is only
			// logged, and the delegate is still saved afterwards.
			lock.writeLock().lock();
			FileHandler fh = new FileHandler (config); 
			fh.save (builder.getFileHandler ().getFile ());
    	}
    	catch (ConfigurationException ce)
    	{
        	logger.error (ce);
    	}
    	finally
    	{
    		lock.writeLock ().unlock ();
    	}
    	if (hasDelegate ())
    	{
    		delegate.save ();
    	}
    }
    
    @Override
    public void setAutoSave (boolean value)
    {
    	logger.debug ("Setting AutoSave to " + value);
    	// The flag reaches only a delegate that is already set, so setDelegate must be called
    	// first for the flag to propagate.
    	super.setAutoSave (value);
    	if (hasDelegate ())
    	{
    		delegate.setAutoSave (value);
    	}
    }

	/**
	 * Will return the key set for a section contained in the INI file.
	 * 
	 * @param section - The name of the INI file section to inspect.
	 * @return The keys
	 */
	@Override
	public Set<String>
	getSectionKeys(String section)
	{
		Set<String> result = new HashSet<> ();
		try
		{
			lock.readLock ().lock ();
			// Only a section of this file is read here, because configurationAt throws for a
			// missing one. Keys are relative to the section, e.g. "Port" rather than "Net.Port";
			// delegate keys are merged in below, and duplicates collapse in the set.
			if (config.getSections ().contains (section))
			{
				Iterator<String> iter = config.configurationAt (section, true).getKeys ();
				while (iter.hasNext ())
				{
					result.add (iter.next ());
				}
			}
		}
		finally
		{
			lock.readLock ().unlock ();
		}
		if (hasDelegate ())
		{
			result.addAll (delegate.getSectionKeys (section));
		}
		return result;
	}

	/**
	 * Will return the int contained in the INI file at the section,key combination.
	 * 
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key.
	 * @param validator - The INI file entry validator.
	 * @return The int.
	 */
    @Override
    public Integer
    getInt (
        final String                              section,
        final String                              key,
        final ConfigurationEntryValidator<Integer> validator)
    throws IllegalArgumentException
    {
    	logger.traceEntry (section, key, validator);
    	// Null arguments throw IllegalArgumentException before any lookup is made.
    	if (section == null || key == null || validator == null)
    	{
    		logger.warn ("Invalid argument passed.");
    		throw new IllegalArgumentException ("Invalid value passed.");
    	}
		Integer retVal = null;
		String fullKey = getKey (section, key);
		try
		{
			lock.readLock().lock();
			retVal = config.getInt (fullKey);
		}
		//A missing or unconvertible value yields null.
		catch (Exception nfe)
		{
			retVal = null;
		}
		finally
		{
			lock.readLock().unlock();
		}    		
    	if (retVal != null)
    	{
			// The validator runs only on a present, convertible value; a rejected value also
			// becomes null.
			if (!validator.isValid (retVal))
			{
				retVal = null;
			}
		}
        return retVal;
    }

	/**
	 * Will return the int contained in the INI file at the section,key combination.
	 * 
	 * @param section - The name of the INI file section where the value is to be found.
	 * @param key - The name of the INI file key.
	 * @return The int wrapper, or {@code null} if the key is missing.
	 */
	@Override
    public Integer
    getIntWrapper (
        final String section,
        final String key)
    throws ConversionException
    {
    	logger.traceEntry (section, key);
    	if (section == null || key == null)
    	{
    		logger.warn ("Invalid argument passed.");
    		throw new IllegalArgumentException ("Invalid value passed.");
    	}
		Integer retVal = null;
		String fullKey = getKey (section, key);

		try
		{
			lock.readLock().lock();
			// Only an absent key maps to null; non-numeric text throws the library's unchecked
			// ConversionException unchanged, unlike getInt, which returns null for it.
			retVal = config.getInt (fullKey);
		}
		catch (NoSuchElementException nse)
		{
			logger.warn ("no entry " + key);
			retVal = null;
		}
		finally
		{
			lock.readLock().unlock();
		}    		
        return retVal;
    }
}
