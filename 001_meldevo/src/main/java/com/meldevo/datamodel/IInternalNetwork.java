package com.meldevo.datamodel;

/**
 * Network capabilities of the connected UPS, supplied by the application that hosts this library.
 */
public interface IInternalNetwork
{
    boolean isCloudEnabledUPS();
}
