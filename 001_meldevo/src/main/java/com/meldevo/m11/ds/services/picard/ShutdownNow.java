package com.meldevo.m11.ds.services.picard;

import java.io.Serializable;

/**
 * A request to shut down now, handed to IShutdownHandler.
 */
public class ShutdownNow implements Serializable
{
    private static final long serialVersionUID = 1L;
}
