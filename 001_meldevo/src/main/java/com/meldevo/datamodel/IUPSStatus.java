package com.meldevo.datamodel;

/**
 * Current status of the UPS, supplied by the application that hosts this library.
 */
public interface IUPSStatus
{
    boolean isCommunicationEstablished();
}
