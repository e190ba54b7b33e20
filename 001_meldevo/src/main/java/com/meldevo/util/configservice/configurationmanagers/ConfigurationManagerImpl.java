/*
 * Keeps an INI file in memory through a reloading Commons Configuration builder and offers typed
 * reads, writes and removals addressed by a section and entry name, which getKey combines into one
 * key. A read/write lock guards the current configuration, which the reload listener and reload()
 * replace with a fresh instance from the builder. Typed reads go through getValue, which falls
 * back from this file to the delegate and then to the validator's default, and writes the value it
 * settles on back into this configuration. Writes save the file when auto-save is on and then
 * repeat the same call on the delegate, so a chain of managers stays in step. After-update builder
 * events go to the registered listeners as one task per listener.
 */
package com.meldevo.util.configservice.configurationmanagers;

import com.meldevo.util.configservice.ConfigurationChangeRunnable;
import com.meldevo.util.configservice.ConfigurationListener;
import com.meldevo.util.configservice.ConversionException;
import com.meldevo.util.configservice.InvalidIniEntryException;
import com.meldevo.util.configservice.validation.BooleanValidator;
import com.meldevo.util.configservice.validation.ConfigurationEntryValidator;
import com.meldevo.util.configservice.validation.EmptyValidator;
import com.meldevo.util.configservice.validation.RegexValidator;
import com.meldevo.util.threadpool.ThreadService;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.INIBuilderParameters;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;
import org.apache.commons.configuration2.reloading.ReloadingController;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of ConfigurationManager that loads and watches an INI file
 * via the Apache Commons Configuration 2 API.
 */
public class ConfigurationManagerImpl extends AbstractConfigurationManager {

    private static final Logger logger = LogManager.getLogger(ConfigurationManagerImpl.class);

    /**
     * The live configuration. Reload replaces this reference, so reads and writes take it from
     * this field while holding lock; it stays null if the constructor could not build it.
     */
    private INIConfiguration config;
    /**
     * Owns the file location: save writes to its file, and reloads take a new configuration from
     * it.
     */
    private ReloadingFileBasedConfigurationBuilder<INIConfiguration> builder;
    /**
     * Decides whether the file changed; reload() asks it directly and, once started, the periodic
     * trigger asks it every minute.
     */
    private ReloadingController reloadingController;
    /**
     * The constructor creates it without starting it; enableAutoReload starts and stops it, and
     * save pauses it. It stays null when construction failed before it was made.
     */
    private PeriodicReloadingTrigger reloadingTrigger;

    /**
     * Guards both the config reference and its contents. The write lock is reentrant, so the
     * reload listener can take it while reload() already holds it on the same thread. A read lock
     * cannot be upgraded, so methods release it before they call setProperty.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Remembers the last enableAutoReload choice, so save restarts the trigger only if auto-reload
     * was requested.
     */
    private boolean autoReloadEnabled = false;

    /**
     * Creates and loads a ConfigurationManagerImpl from an INI file.
     *
     * @param configFileName absolute or relative file path
     */
    public ConfigurationManagerImpl(String configFileName) {
        try {
            logger.info("Attempting to load config from file: " + configFileName);

            // Configure the builder so that missing keys do not throw, and so that a file that
            // cannot be read yet starts an empty configuration, which save writes to that file.
            Parameters params = new Parameters();
            INIBuilderParameters iniParams = params.ini()
                    .setFileName(configFileName)
                    .setThrowExceptionOnMissing(false);

            builder = new  ReloadingFileBasedConfigurationBuilder<INIConfiguration>(INIConfiguration.class, null, true)
                    .configure(iniParams);

            // Obtain the live configuration instance from the builder.
            config = builder.getConfiguration();
            if (config == null) {
                logger.error("Config could be loaded. Reloading trigger not started");
                // Returning here leaves reloadingController and reloadingTrigger null;
                // enableAutoReload then only logs a warning and reload() stops at its null check.
                return;
            }

            // Get a reloading controller to check whether a reload is due.
            reloadingController = builder.getReloadingController();
            // A reload that is due resets the builder, also when the trigger finds it; take the
            // configuration that the builder then reads from the file.
            reloadingController.addEventListener(ReloadingEvent.ANY, event -> {
                // Runs on whichever thread found the change, either the trigger's or the one
                // inside reload(). The write lock keeps readers from seeing config while it is
                // being swapped.
                lock.writeLock().lock();
                try {
                    config = builder.getConfiguration();
                } catch (ConfigurationException configEx) {
                    logger.error("Reload failed", configEx);
                } finally {
                    lock.writeLock().unlock();
                }
            });

            // Subscribe to builder events and forward them to our listeners.
            builder.addEventListener(ConfigurationEvent.ANY, event -> {
                // Only notify on *-AFTER* events, so gets see the final state.
                if (!event.isBeforeUpdate()) {
                    fireConfigurationChange(event);
                    logger.debug("Builder Event: {} beforeUpdate= {}", event.getEventType(), event.isBeforeUpdate());
                }
            });

            // Start checking for reload every 1 minute.
            reloadingTrigger = new PeriodicReloadingTrigger(reloadingController, null, 1, TimeUnit.MINUTES);
        } catch (ConfigurationException configEx) {
            // When the builder itself fails, config and reloadingTrigger stay null.
            logger.error("Failed to initialize ConfigurationManagerImpl", configEx);
        }
    }

    /**
     * Notifies all registered configuration listeners of the change event.
     */
    private void fireConfigurationChange(ConfigurationEvent event) {
        // One ConfigurationChangeRunnable per listener carries the same event; how and when it
        // runs is up to ThreadService.
        for (ConfigurationListener listener : listeners) {
            ThreadService.execute(new ConfigurationChangeRunnable(listener, event));
        }
    }

    @Override
    public void setAutoSave(boolean autoSave) {
        logger.debug("Setting AutoSave to " + autoSave);
        // The flag is passed down the delegate chain, so every manager in it saves after its own
        // writes.
        super.setAutoSave(autoSave);
        if (this.hasDelegate()) {
            delegate.setAutoSave(autoSave);
        }
    }

    @Override
    public void save() {
        logger.debug("Attempting save of config");
        try {
            // The write lock blocks reads and the reload listener while the file is written, so
            // the file receives one consistent state.
            lock.writeLock().lock();

            // Disable reload during save to avoid concurrent reload while writing.
            if (reloadingTrigger != null) {
                reloadingTrigger.stop();
            }

            // Save current in-memory configuration back to the original file.
            FileHandler f = new FileHandler(config);
            // The in-memory configuration goes to the builder's file, including entries that
            // getValue wrote as fallbacks; a failed save is only logged.
            f.save(builder.getFileHandler().getFile());

        } catch (ConfigurationException e) {
            logger.error(e);
        } finally {
            // Re-enable periodic reloading if previously enabled.
            if (this.autoReloadEnabled && reloadingTrigger != null) {
                // This runs in finally, so a failed write does not leave auto-reload switched off.
                reloadingTrigger.start();
            }
            lock.writeLock().unlock();
        }
        if (this.hasDelegate()) {
            // The delegate saves only after this manager's lock is released, so the two locks are
            // never held together here.
            delegate.save();
        }
    }

    @Override
    public void addProperty(String section, String entryName, Object value) {
        logger.info("addProperty(String,String,Object) - " + getDebugString(section, entryName) + getDebugValue(value));

        String fullKey = getKey(section, entryName);
        lock.writeLock().lock();

        // A null value is stored as an empty string, and the delegate receives that empty string
        // too.
        if (value == null)
            value = "";

        try {
            // addProperty appends: on an existing key the entry becomes multi-valued, which
            // keyCount then reports as the size of a list.
            config.addProperty(fullKey, value);
        } finally {
            lock.writeLock().unlock();
        }

        // Saving happens after unlocking; save takes the write lock again itself.
        if (this.isAutoSave())
            save();
        if (this.hasDelegate())
            delegate.addProperty(section, entryName, value);
    }

    @Override
    public void setProperty(String section, String entryName, Object value) {
        logger.info("setProperty(String,String,Object) - " + getDebugString(section, entryName) + getDebugValue(value));

        String fullKey = getKey(section, entryName);
        lock.writeLock().lock();
        if (value == null)
            value = "";
        try {
            // Setting only when the text differs avoids a needless set event for listeners. For
            // example, a stored "5" and a new Integer 5 compare equal as strings, so nothing is
            // set, although auto-save still saves the file.
            if (config.containsKey(fullKey)) {
                Object current = config.getProperty(fullKey);
                if (!current.toString()
                        .equals(value.toString()))
                    config.setProperty(fullKey, value);
            } else {
                // A missing key is added rather than set.
                config.addProperty(fullKey, value);
            }
        } finally {
            lock.writeLock().unlock();
        }

        if (this.isAutoSave())
            save();
        if (this.hasDelegate())
            delegate.setProperty(section, entryName, value);
    }

    @Override
    public boolean containsKey(String section, String entryName) {
        boolean found = false;
        lock.readLock().lock();
        try {
            found = config.containsKey(getKey(section, entryName));
        } finally {
            lock.readLock().unlock();
        }
        // If missing here, check delegate.
        if (!found && this.hasDelegate(section)) {
            // Only a key missing here is looked up in the delegate, and only when
            // hasDelegate(section) allows a delegate for this section.
            found = delegate.containsKey(section, entryName);
        }

        logger.debug("containsKey(String,String) - " + getDebugString(section, entryName) + getDebugValue(found));
        return found;
    }

    @Override
    public boolean containsSection(String section) {
        boolean found = false;
        lock.readLock().lock();
        try {
            // Only this configuration's sections count; unlike containsKey, this method does not
            // consult the delegate.
            found = config.getSections()
                    .contains(section);
        } finally {
            lock.readLock().unlock();
        }
        logger.debug("containsSection - " + getDebugString(section, "") + getDebugValue(found));
        return found;
    }

    @Override
    public void clearProperty(String section, String entryName) {
        String fullKey = getKey(section, entryName);
        logger.debug("Clearing property for: " + fullKey);

        lock.writeLock().lock();
        try {
            config.clearProperty(fullKey);
        } finally {
            lock.writeLock().unlock();
        }

        if (this.isAutoSave())
            save();
        if (this.hasDelegate())
            delegate.clearProperty(section, entryName);
    }

    @Override
    public void clearProperties(String section, String keyPrefixToDelete) {
        logger.traceEntry(section, keyPrefixToDelete);
        Iterator<String> keyIterator = null;
        try {
            // The keys are collected under the read lock, but removal happens after it is
            // released, because clearProperty takes the write lock and a thread holding the read
            // lock cannot get it.
            lock.readLock().lock();
            if (config.getSections()
                    .contains(section))
                keyIterator = config.configurationAt(section)
                        .getKeys();

        } finally {
            lock.readLock().unlock();
        }

        // A section that does not exist leaves the iterator null, so nothing is cleared. Keys are
        // relative to the section, and an empty prefix matches every key.
        while (keyIterator != null && keyIterator.hasNext()) {
            String entry = keyIterator.next();
            if (entry.startsWith(keyPrefixToDelete)) {
                logger.debug("Clearing " + entry);
                // Each matching key goes through clearProperty, so with auto-save on the file is
                // saved once per removed key, and the delegate clears the same key.
                clearProperty(section, entry);
            }
        }

    }

    @Override
    public void clearSection(String section) {
        logger.debug("Clearing section: " + section);

        lock.writeLock().lock();
        try {
            // clearTree removes the section node together with all of its entries.
            this.config.clearTree(section);
        } finally {
            lock.writeLock().unlock();
        }

        if (this.isAutoSave())
            save();
        if (this.hasDelegate())
            delegate.clearSection(section);
    }

    @Override
    public void enableAutoReload(boolean autoReloadEnabled) {
        // A null trigger means construction failed; autoReloadEnabled is then left unchanged, so
        // save does not try to restart the trigger.
        if (reloadingTrigger == null) {
            logger.warn("enableAutoreload called but reloading trigger is null - init fail");
        } else {
            this.autoReloadEnabled = autoReloadEnabled;
            if (autoReloadEnabled) {
                logger.info("Starting auto-reload");
                reloadingTrigger.start();
            } else {
                logger.info("Auto-reload disabled");
                reloadingTrigger.stop();
            }
        }

    }

    @Override
    public void reload() {
        lock.writeLock().lock();
        try {
            // config is null only after a failed construction, when reloadingController is null as
            // well.
            if (config == null) {
                logger.warn("Reload skipped because config is null");
                return;
            }

            // Reload only if reloading controller says so.
            if (reloadingController.checkForReloading(null)) {
                // Rebuild a fresh in-memory config instance from the file.
                config = builder.getConfiguration();
                // When checkForReloading finds a change it fires the reloading event, so the
                // listener above also runs on this thread through the reentrant write lock; this
                // line then takes the configuration from the builder again.
                logger.info("Configuration reloaded from disk");
            } else {
                logger.debug("No reload required");
            }
        } catch (Exception configEx) {
            // Any exception is only logged, and the delegate is still reloaded below.
            logger.error("Reload failed", configEx);
        } finally {
            lock.writeLock().unlock();
        }

        if (hasDelegate()) {
            delegate.reload();
        }
    }

    @Override
    public Set<String> getSections() {
        lock.readLock().lock();
        try {
            // Only this configuration's sections are returned, not the delegate's.
            return config.getSections();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int keyCount(String section, String entry) {
        int count = 0;
        try {
            lock.readLock().lock();
            Object objValue = config.getProperty(getKey(section, entry));
            // A missing entry counts as 0, a multi-valued entry as its number of values and any
            // other value as 1. For example, an entry added twice through addProperty gives 2.
            if (objValue == null) {
                count = 0;
            } else if (objValue instanceof List<?>) {
                count = ((List<?>) objValue).size();
            } else {
                count = 1;
            }
        } finally {
            lock.readLock().unlock();
        }
        return count;
    }

    @Override
    public Set<String> getSectionKeys(String section) {
        Set<String> keys = new HashSet<>();
        // containsSection takes and releases its own read lock before this one is taken, so the
        // section is checked and then read under two separate locks.
        if (this.containsSection(section)) {
            try {
                lock.readLock()
                        .lock();
                // The second argument asks configurationAt for a subconfiguration that supports
                // updates; its keys come back relative to the section.
                Iterator<String> iterator = config.configurationAt(section, true)
                        .getKeys();
                while (iterator.hasNext()) {
                    keys.add(iterator.next());
                }
            } finally {
                lock.readLock()
                        .unlock();
            }
        }

        // Delegate keys are added whenever a delegate exists, even when this configuration lacks
        // the section; the set removes duplicates.
        if (this.hasDelegate()) {
            keys.addAll(delegate.getSectionKeys(section));
        }
        return keys;
    }

    @Override
    public Set<Integer> getEntryIndices(String section) {
        logger.traceEntry(section);
        Set<Integer> indices = new HashSet<>();
        try {
            lock.readLock()
                    .lock();
            if (config.getSections()
                    .contains(section)) {
                Iterator<String> keys = config.configurationAt(section, true)
                        .getKeys();
                while (keys != null && keys.hasNext()) {
                    // For keys "host_1", "port_1" and "host_2" the set becomes {1, 2}. For
                    // "a_b_12" only the part after the last underscore, 12, is used. A key with no
                    // underscore, such as "name", is parsed whole, fails and is only logged.
                    String key = keys.next();

                    // Get the number from the end of the string
                    String strNo = key.substring(key.lastIndexOf("_") + 1);
                    try {
                        // convert the number to an integer
                        indices.add(Integer.valueOf(strNo));
                    } catch (Exception e) {
                        logger.error("Invalid Key, no index supplied: " + key);
                    }
                }
            }
        } catch (Exception configEx) {
            // Any other failure discards the indices found so far and returns an empty set; the
            // error handler entry is added only when auto-log is on.
            logger.error("Exception whilst calculating the number of entry groups in section " + section + ": " + configEx);
            if (this.isAutoLog()) {
                getApplicationErrorHandler().put(section, "invalid.entry.group", new Object[] {
                        section
                });
            }
            return new HashSet<>();
        } finally {
            lock.readLock()
                    .unlock();
        }

        return indices;
    }

    @Override
    public Boolean getBoolean(String section, String entry, Boolean defaultValue) throws ConversionException {
        logger.traceEntry(section, entry);
        // The validator carries the default that getValue falls back to when neither this file nor
        // the delegate gives a usable value.
        return (Boolean) getValue(section, entry, new BooleanValidator(defaultValue));
    }

    @Override
    public Boolean getBoolean(String section, String entry) throws ConversionException, NoSuchElementException {
        logger.traceEntry(section, entry);
        ConfigurationEntryValidator validator = new BooleanValidator();
        // With nulls allowed, a missing or unusable entry returns null without putting a
        // key.missing or invalid.value entry into the error handler.
        validator.setNullsAllowed(true);
        return (Boolean) getValue(section, entry, validator);
    }

    @Override
    public Date getDate(String section, String entry, SimpleDateFormat dateFormat) throws InvalidIniEntryException, ConversionException {
        logger.traceEntry(section, entry, dateFormat);
        String dateStr = null;
        Date result = null;
        boolean keyMissing = false;
        boolean usingDelegate = false;

        try {
            String property = getKey(section, entry);
            lock.readLock().lock();
            dateStr = config.getString(property);
            logger.debug("getString(String,String) - " + getDebugString(section, entry) + getDebugValue(dateStr));
            // A null string marks the key as missing and sends the lookup to the delegate. A
            // NoSuchElementException or a conversion failure also sends it to the delegate, but
            // does not mark the key as missing.
            if (dateStr == null) {
                keyMissing = true;
                usingDelegate = true;
            }
        } catch (org.apache.commons.configuration2.ex.ConversionException e) {
            usingDelegate = true;
        } catch (NoSuchElementException e) {
            usingDelegate = true;
        } finally {
            lock.readLock().unlock();
        }

        // Without a format a stored string is not parsed, so result stays null; with no delegate
        // for the section this is reported as invalid.value.
        if (dateFormat != null && dateStr != null) {
            try {
                // Strict parsing rejects out-of-range fields, such as a month of 13, instead of
                // rolling them over into the next year. The setting stays on the caller's format
                // object.
                dateFormat.setLenient(false);
                result = dateFormat.parse(dateStr);
            } catch (ParseException e) {
                logger.warn("Invalid date format, check for delegate or log and throw exception: " + e);
                // With no delegate for the section the date stays null and is reported below as an
                // invalid value.
                if (this.hasDelegate(section)) {
                    usingDelegate = true;
                } else {
                    result = null;
                }
            }
        }

        if (usingDelegate && hasDelegate(section)) {
            logger.debug("Problem getting value, passing to delegate");
            result = delegate.getDate(section, entry, dateFormat);
            if (result != null) {
                if (this.isAutoLog()) {
                    this.getApplicationErrorHandler().put(section, "invalid.usingother", new Object[] {
                            section, entry, result
                    });
                }
                // A date found through the delegate is stored here in the caller's format, and with
                // auto-save on it is written out.
                this.setProperty(section, entry, dateFormat.format(result));
            }
        }

        // Unlike the delegate notice above, these entries go into the error handler whether or not
        // auto-log is on: key.missing when the key was absent, invalid.value otherwise.
        if (result == null) {
            if (keyMissing) {
                this.getApplicationErrorHandler().put(section, "key.missing", new Object[] {
                        section, entry
                });
            } else {
                this.getApplicationErrorHandler().put(section, "invalid.value", new Object[] {
                        section, entry
                });
            }
        }

        return result;
    }

    @Override
    public String getString(String section, String entry) throws ConversionException {
        logger.traceEntry(section, entry);
        // With no default and with nulls allowed, a missing entry gives null and adds no error
        // handler entry.
        final ConfigurationEntryValidator validator = new EmptyValidator();
        validator.setNullsAllowed(true);
        String result = (String) getValue(section, entry, validator);
        if (result != null) {
            // The value is trimmed and then NFKC-normalized, so compatibility forms such as
            // full-width digits become their plain forms; getValue has already trimmed it once.
            result = Normalizer.normalize(result.trim(), Normalizer.Form.NFKC);
        }
        return result;
    }

    @Override
    public String getString(String section, String entry, String defaultValue) throws ConversionException {
        logger.traceEntry(section, entry, defaultValue);
        // When the default is used, it goes through the same trimming and normalization.
        String result = (String) getValue(section, entry, new EmptyValidator(defaultValue));
        if (result != null) {
            result = Normalizer.normalize(result.trim(), Normalizer.Form.NFKC);
        }
        return result;
    }

    @Override
    public String getString(String section, String entry, Pattern regex) throws InvalidIniEntryException, ConversionException {
        logger.traceEntry(section, entry, regex);
        // In getValue a value that the validator rejects is treated like a missing one: the
        // delegate is tried, then any default the validator holds.
        String result = (String) getValue(section, entry, new RegexValidator(regex));
        if (result != null) {
            result = Normalizer.normalize(result.trim(), Normalizer.Form.NFKC);
        }
        return result;
    }

    @Override
    public String getString(String section, String entry, ConfigurationEntryValidator<String> entryValidator) throws IllegalArgumentException, ConversionException {
        logger.traceEntry(section, entry, entryValidator);
        // The caller's validator also chooses, through its type parameter class, which typed
        // getter getValue calls.
        String result = (String) getValue(section, entry, entryValidator);
        if (result != null) {
            result = Normalizer.normalize(result.trim(), Normalizer.Form.NFKC);
        }
        return result;
    }

    @Override
    public Integer getInt(String section, String entry, ConfigurationEntryValidator<Integer> validator) throws IllegalArgumentException, ConversionException {
        logger.traceEntry(section, entry, validator);
        // The cast relies on the validator's type parameter class being Integer, so that getValue
        // reads with getInt.
        return (Integer) getValue(section, entry, validator);
    }

    @Override
    public Integer getIntWrapper(String section, String entry) throws ConversionException {
        logger.traceEntry(section, entry);
        // Unlike getInt, this reads only this configuration: no validator, no delegate, no default
        // and no write-back.
        if (section == null || entry == null) {
            logger.warn("Invalid argument passed.");
            throw new IllegalArgumentException("Invalid value passed.");
        }
        Integer intValue = null;

        try {
            String property = getKey(section, entry);
            lock.readLock().lock();
            // A NoSuchElementException counts as a missing entry and returns null; a value that is
            // not an integer is turned into this package's ConversionException.
            intValue = config.getInt(property);
        } catch (NoSuchElementException e) {
            logger.warn("no entry " + entry);
        } catch (org.apache.commons.configuration2.ex.ConversionException e) {
            logger.warn("could not convert " + entry);
            throw new ConversionException();
        } finally {
            lock.readLock().unlock();
        }
        return intValue;
    }

    // generic get value method
    private Object getValue(String section, String entry, ConfigurationEntryValidator validator) throws IllegalArgumentException, ConversionException {
        logger.traceEntry(section, entry, validator);
        if (section == null || entry == null || validator == null) {
            logger.warn("Invalid argument passed.");
            throw new IllegalArgumentException("Invalid value passed.");
        }

        // The flags start in the state for a missing entry: try the delegate, then the default,
        // and write whatever is found back into this configuration.
        Object result = null;
        boolean applyDefault = true;
        boolean tryDelegate = true;
        boolean keyExists = false;
        boolean valueValid = true;
        boolean setValue = true;

        try {
            final String property = getKey(section, entry);
            lock.readLock().lock();

            // Only Integer, String and Boolean validators are read; for any other type result
            // stays null and is handled like a missing entry, in the delegate branch too.
            if (validator.getTypeParameterClass() == Integer.class) {
                result = config.getInt(property);
            } else if (validator.getTypeParameterClass() == String.class) {
                result = config.getString(property);
            } else if (validator.getTypeParameterClass() == Boolean.class) {
                result = config.getBoolean(property);
            }

            // A value was read, so it is kept as it is unless the validator rejects it below.
            if (result != null) {
                keyExists = true;
                tryDelegate = false;
                setValue = false;
                applyDefault = false;
            }
        } catch (NoSuchElementException e) {
            logger.warn("no entry " + entry);
        } catch (org.apache.commons.configuration2.ex.ConversionException e) {
            logger.warn("could not convert " + entry);
            // A value that will not convert, such as "abc" for an Integer, counts as present but
            // invalid; keyExists makes a later null result report invalid.value rather than
            // key.missing.
            keyExists = true;
            valueValid = false;
        } finally {
            // The read lock is released here, before setProperty can run at the end, because a
            // thread holding a read lock cannot take the write lock.
            lock.readLock().unlock();
        }

        logger.debug("INI contains (" + result + ") for " + section + ", " + entry);

        // Validation runs only on a value that was read. A rejected value is treated like a
        // missing one, so it is replaced and the replacement is written back.
        if (valueValid && keyExists && !validator.isValid(result)) {
            tryDelegate = true;
            setValue = true;
            applyDefault = true;
        }

        if (tryDelegate && hasDelegate(section)) {
            logger.debug("Problem getting value, passing to delegate");
            if (validator.getTypeParameterClass() == Integer.class) {
                result = delegate.getInt(section, entry, (ConfigurationEntryValidator<Integer>) validator);
            } else if (validator.getTypeParameterClass() == String.class) {
                result = delegate.getString(section, entry, (ConfigurationEntryValidator<String>) validator);
            } else if (validator.getTypeParameterClass() == Boolean.class) {
                // Booleans use the delegate's two-argument getBoolean, so the delegate sees no
                // default from this validator; this method applies the default itself if the
                // delegate returns null.
                result = delegate.getBoolean(section, entry);
            }
            // A value from the delegate skips the default but leaves setValue true, so it is
            // copied into this configuration.
            if (result != null) {
                if (validator.isAutoLog(this.isAutoLog())) {
                    this.getApplicationErrorHandler().put(section, "invalid.usingother", new Object[] {
                            section, entry, result
                    });
                }
                logger.debug("Backup value is valid, not need to try default.  Using value of " + result);
                applyDefault = false;
            }
        }

        // Worked case: an Integer validator with default 8080, a stored "abc" and no delegate end
        // here with 8080, and setValue, still true, writes 8080 over "abc".
        if (applyDefault) {
            if (validator.hasDefault()) {
                result = validator.getDefault();
                logger.info("INI value is invalid or not present.  Using default of " + result);
            } else {
                logger.debug("No default set.");
                result = null;
            }
        }

        // A null result is never written back. Unless the validator allows nulls, it is reported
        // as key.missing when nothing was read, and as invalid.value when a value was read but
        // rejected or could not be converted.
        if (result == null) {
            setValue = false;
            if (!validator.isNullsAllowed()) {
                if (!keyExists) {
                    this.getApplicationErrorHandler().put(section, "key.missing", new Object[] {
                            section, entry
                    });
                } else {
                    this.getApplicationErrorHandler().put(section, "invalid.value", new Object[] {
                            section, entry
                    });
                }
            }
        } else {
            if (result instanceof String) {
                result = ((String) result).trim();
            }
        }

        if (setValue) {
            // A read can therefore change the configuration and, with auto-save on, the file;
            // setProperty also passes the value on to the delegate.
            setProperty(section, entry, result);
        }
        return result;
    }

}
