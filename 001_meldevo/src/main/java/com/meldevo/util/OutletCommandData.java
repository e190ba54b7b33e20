package com.meldevo.util;

/**
 * A command for an outlet group, handed to IShutdownHandler.handleCommandedShutdownSet.
 */
public class OutletCommandData
{
}
