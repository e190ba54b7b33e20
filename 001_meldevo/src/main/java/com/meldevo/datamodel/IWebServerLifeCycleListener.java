package com.meldevo.datamodel;

/**
 * Interface for tracking the start/stop state of the web server.
 */
public interface IWebServerLifeCycleListener
{
    /**
     * Lets components check whether the web server has started before relying on it.
     */
    boolean isStarted();
}
