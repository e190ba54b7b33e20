package com.meldevo.datamodel;

/**
 * What the connected UPS can do, supplied by the application that hosts this library.
 */
public interface IUPSCapabilities
{
    boolean isBackUPS();
}
