/*
 * Collects configuration-file errors from any thread into an unbounded queue, and a background
 * thread running run writes them under the "Errors" section through the ConfigurationManager. put
 * builds the key and the localized message and queues them unless suspended. run waits while
 * paused, drains the queue every two seconds, writes each entry and raises one config-invalid
 * event for each non-empty batch. The paused, stopped and suspended flags and the data source are
 * read and written under this object's monitor, and setPaused and setStopped notify waiters so
 * that waitOnReady checks its loop condition again. The handler starts paused, so nothing is
 * written until setPaused(false) or stop is called.
 */
package com.meldevo.util.errorservice;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.util.configservice.ConversionException;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread that runs in the background, writing out to ini file any errors that
 * occurs while the ini files are being processed (e.g. invalid chars)
 * 
 */
public class ApplicationErrorHandlerImpl implements ApplicationErrorHandler, Runnable, IDataConsumer
{
    private static final Logger logger = LogManager.getLogger(ApplicationErrorHandlerImpl.class);

    
    /**
     * Holds one queued error: the ini section, the key and the already formatted message text;
     * toString returns only the message, which is what the debug logs print.
     */
    private class ErrorData
    {
        private String section;
        private String key;
        private String message;
        
        /**
         * Constructor
         * 
         * @param section section in ini file
         * @param key keyname in ini file
         * @param message message to store under key
         */
        public ErrorData(String section, String key, String message)
        {
            this.section = section;
            this.key = key;
            this.message = message;
        }

        public String getSection()
        {
            return section;
        }

        public String getKey()
        {
            return key;
        }

        public String getMessage()
        {
            return message;
        }
        
        @Override
        public String toString()
        {
            return message;
        }
    }
    
    /**
     * Starts true, so the worker blocks in waitOnReady until setPaused(false) or stop is called.
     */
    private boolean paused = true;
    private IDataSource m11DataSource;
    
    /**
     * Unbounded LinkedBlockingQueue: put never waits for capacity, so producers only block when
     * interrupted, and the worker empties it with drainTo.
     */
    private BlockingQueue<ErrorData> queue;
    
    private boolean stopped = false;
    
    /**
     * When true, put still formats the error and logs it as a warning but returns before queueing
     * it.
     */
    private boolean suspended = false;


    /**
     * Constructor for ApplicationErrorHandlerImpl
     */
    public ApplicationErrorHandlerImpl()
    {
        logger.traceEntry();
        
        queue = new LinkedBlockingQueue<ErrorData>();
    }

    @Override
    public synchronized void setPaused(boolean paused)
    {
        logger.debug("Setting application Error handler paused to: " + paused);
        this.paused = paused;
        // Wakes any thread blocked in waitOnReady so it checks the paused and stopped conditions
        // again.
        notifyAll();

    }

    @Override
    public synchronized void stop()
    {
        setStopped(true);
    }

    /**
     * wait until the class is no longer paused or has been stopped
     * before continuing.
     */
    @Override
    public synchronized void waitOnReady()
    {
        // Loops rather than waiting once, so spurious wakeups and notifications for unrelated
        // changes such as setDataSource send the thread back to waiting; it leaves only once
        // unpaused or stopped.
        while (isPaused() && !isStopped())
        {
            try
            {
                logger.debug("application Error handler waiting");
                logger.debug("Paused: " + paused);
                

                wait();
            }
            catch (InterruptedException e)
            {
                // The interruption is logged and the loop condition is evaluated again; the
                // thread's interrupt status is not restored here.
                logger.error("application error handler interrupted.  Checking conditions again.");
            }
        }
        logger.debug("Conditions are good, Proceed to process application errors.");
    }

    /**
     * The method for the thread
     */
    @Override
    public void run()
    {
        logger.traceEntry();

        // The stop flag is checked only between batches, so after stop the worker finishes the
        // current batch and its two-second sleep before it exits.
        while (!isStopped())
        {
            waitOnReady();
            
            try
            {
                ArrayList<ErrorData> items = new ArrayList<ErrorData>();
                // drainTo moves everything queued at this moment into a local list without
                // blocking, so producers can keep adding while the batch is written.
                queue.drainTo(items);
                
                logger.debug("Got error event objects: " + items);

                if (items.size() > 0)
                {
                    ConfigurationManager configManager = ConfigurationService.getInstance().getConfigurationManager(); 

                    for (ErrorData data : items)
                    {
                        logger.debug("Writing error to ini file: " + data);       
                        
                        // If the key exists and its trimmed value equals the trimmed message,
                        // nothing is written; a different message is appended with addProperty; a
                        // missing key is created with setProperty.
                        if (configManager.containsKey(data.getSection(), data.getKey()))
                        {
                            String value = null;
                            
                            // If the existing value cannot be read as a string, the key is
                            // overwritten with the message and value stays null, so the append
                            // below is skipped.
                            try
                            {
                                value = configManager.getString(data.getSection(), data.getKey());
                            }
                            catch (ConversionException e)
                            {
                                logger.error("Failed to convert value from ini file, setting as new property instead");
                                configManager.setProperty(data.getSection(), data.getKey(), data.getMessage());
                            }
                            

                            if (value != null && !data.getMessage().trim().equals(value.trim()))
                            {
                                // append the message to the existing key
                                logger.debug("Adding property value to key already in ini file: " + data.getMessage());
                                configManager.addProperty(data.getSection(), data.getKey(), data.getMessage());
                            }
                        }
                        else
                        {
                            logger.debug("Setting new property in ini file: " + data.getMessage());
                            configManager.setProperty(data.getSection(), data.getKey(), data.getMessage());
                        }
                    }
                    
                    // log special event
                    IEventGenerator eventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);
                    assert null != eventGenerator;
                    // One config-invalid event is raised per non-empty batch, not per error; if
                    // the event model is not registered, the event is skipped for this batch and
                    // only later batches can raise it.
                    if (eventGenerator == null)
                    {
                        logger.info("Cannot retrieve Event Generator data model, will retry on each queue clearance");
                    }
                    else
                    {
                        eventGenerator.logConfigFileInvalid();
                    }
                }

                // The fixed two-second pause between drains means errors arriving in quick
                // succession are written together and trigger a single event.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                // An interrupt during the sleep only ends the current pause; the loop continues
                // until the stopped flag is set.
                logger.error(e);
            }
        }
    }

    
    public synchronized void setDataSource(IDataSource dataSource)
    {
        logger.debug("Setting data source on Configuration Service.");
        
        // A null data source is ignored, so any source set earlier stays in place.
        if (dataSource != null)
        {
        
            this.m11DataSource = dataSource;
            
            notifyAll();
        }
    }
    
    public synchronized IDataSource getDataSource()
    {
        return (m11DataSource);
    }

    @Override
    public synchronized void clearLog()
    {
        logger.debug("Clearing the application log");
        
        queue.clear();
    }

    @Override
    public synchronized boolean isLogEmpty()
    {
        logger.debug("application Errors Pending log is empty: " + queue.isEmpty());
        
        return (queue.isEmpty());
    }

    @Override
    public synchronized boolean isPaused()
    {
        logger.debug("application errors pending processor is paused: " + paused);
        
        return (paused);
    }

    /**
     * Set if the thread should stop
     * 
     * @param stopped
     */
    public synchronized void setStopped(boolean stopped)
    {
        this.stopped = stopped;
        
        // Wakes a thread waiting on this monitor so a worker blocked in waitOnReady can see the
        // stop flag.
        notify();
    }

    /**
     * @return true if the thread should stop
     */
    public synchronized boolean isStopped()
    {
        return (stopped);
    }
    
    /**
     * Convert the args into string so that these can be used 
     * in pattern formatting
     * 
     */
    private Object[] convertValueToString(Object[] args)
    {

        Object[] convertedArgs = new Object[args.length];

        for (int i = 0; i < args.length; ++i)
        {

            // Integers become plain strings so MessageFormat inserts them as they are instead of
            // applying locale number formatting; for example 1234 stays "1234" rather than "1,234"
            // in an English locale. Other types pass through unchanged.
            if (args[i] instanceof Integer)
            {
                convertedArgs[i] = String.valueOf(args[i]);
            }
            else
            {
                convertedArgs[i] = args[i];
            }
        }

        return convertedArgs;
    }


    @Override
    public String formatMessage(String key, Object[] args)
    {
        // The key itself is the fallback result: it is returned unchanged if the bundle or the key
        // cannot be loaded, or if the pattern cannot be formatted.
        String message = key;
        try
        {

            // The locale from the settings model is used when that model is registered; otherwise
            // the JVM default locale is used.
            IPCBESettings settings = DataModelRegistry.getDataModel(IPCBESettings.class);

            // get the resource bundle
            Locale locale = Locale.getDefault();

            if (settings != null)
            {
                locale = settings.getLocale();
            }

            // The no-fallback control keeps the lookup from falling back to the JVM default
            // locale's bundle when the requested locale has none, so only the chosen locale's
            // bundles or the base bundle are used.
            ResourceBundle rb = ResourceBundle.getBundle("com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources",
                                                         locale, ResourceBundle.Control
                                                                               .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));

            // now get the key
            String pattern = rb.getString(key);

            // With no arguments the pattern is returned raw, so any braces in it are left as they
            // are rather than processed by MessageFormat.
            if (args == null)
            {
                message = pattern;
            }
            else
            {
                // need to convert all ints to strings
                Object[] newArgs = convertValueToString(args);

                try
                {
                    message = MessageFormat.format(pattern, newArgs);
                }
                catch (IllegalArgumentException ex)
                {
                    // A malformed pattern leaves message set to the key, not to the raw pattern.
                    logger.debug(ex);
                }

            }
        }
        catch (Exception e)
        {
            logger.warn("Problem formatting message: " + e);
        }

        return (message);

    }


    /**
     * @see ApplicationErrorHandler#suspend(boolean)
     */
    @Override
    public synchronized void suspend(boolean isSuspended)
    {
       logger.debug("set suspended to " + isSuspended);
       // No notify follows, because suspension affects only put and does not concern the worker's
       // wait loop.
       suspended = isSuspended;
    }

    /**
     * Queue an error to be written to the "Errors" section of the ini file.
     *     
     * @param section optional prefix of the ini key, joined to baseKey with '_'
     * @param baseKey resource key of the message: format string is allowed
     * @param args one or more optional parameters that will be substituted in the format string
     */

    @Override
    public synchronized void put(String section, String baseKey, Object[] args)
    {
        logger.traceEntry();
        
        // construct the key

        String key = baseKey;
        if (section != null)
        {
            key = section + "_" + key;
        }

        // Example: section "Net" and baseKey "err.bad.ip" give key "Net_err_bad_ip" in the
        // "Errors" section, with literal dots replaced by underscores; the message is still looked
        // up by the unprefixed baseKey.
        ErrorData data = new ErrorData("Errors", key.replaceAll("\\.", "_"), formatMessage(baseKey, args));
        logger.warn("Error during ini processing: " + data);
        
        // The check comes after formatting and the warning log, so suspended errors still appear
        // in the application log.
        if (suspended)
        {
            // don't process the error
            return;
        }
        
        try
        {
            // Runs under the monitor; because the queue is unbounded, put returns at once unless
            // the thread is interrupted.
            queue.put(data);
        }
        catch (InterruptedException e)
        {
            logger.debug("application error handler interrupted.");

            try
            {
                logger.debug("offer it again");
                // Makes one retry with a one-second timeout; in both branches the interrupt status
                // is then restored so that callers still see the interruption.
                boolean stored = queue.offer(data, 1, TimeUnit.SECONDS);
                if (!stored)
                {
                    logger.error("Message not logged:" + data);
                }
                else
                {
                    logger.debug("Message logged anyway");
                }

                // allow interrupt to propagate regardless whether message is logged or not
                Thread.currentThread().interrupt();
            }
            catch (InterruptedException interruptExc)
            {
                // still interrupted
                Thread.currentThread().interrupt();
                logger.error("application error handler interrupted.  Message not logged:" + data);
            }
        }
    }
}
