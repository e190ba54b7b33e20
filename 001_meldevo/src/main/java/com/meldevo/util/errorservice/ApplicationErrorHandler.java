package com.meldevo.util.errorservice;

/**
 * Collects the errors found while the INI files are processed and writes them, in the
 * background, to the "Errors" section of the INI file.
 */
public interface ApplicationErrorHandler
{
    void setPaused(boolean paused);

    boolean isPaused();

    void stop();

    /**
     * Blocks until the handler is neither paused nor stopped.
     */
    void waitOnReady();

    void clearLog();

    boolean isLogEmpty();

    /**
     * While suspended, reported errors are dropped.
     */
    void suspend(boolean isSuspended);

    /**
     * @return the localized message for the resource key, with args substituted
     */
    String formatMessage(String key, Object[] args);

    /**
     * Queues an error to be written under the key section_baseKey.
     */
    void put(String section, String baseKey, Object[] args);
}
