package com.meldevo.m11.ds.services.ShutdownBehavior;

import java.io.Serializable;

/**
 * The scheduled-shutdown setting held by IPCBESettings and IScheduledShutdownMonitor.
 */
public class ScheduleShutdown implements Serializable
{
    private static final long serialVersionUID = 1L;
}
