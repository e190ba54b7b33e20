/*
 * Gets and sets a scheduled shutdown and starts or stops monitoring it; set reports success.
 */
package com.meldevo.datamodel;

import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

public interface IScheduledShutdownMonitor
{
    ScheduleShutdown getScheduleShutdown();

    boolean setScheduleShutdown(ScheduleShutdown aScheduleShutdown);

    void startMonitoring();

    void stopMonitoring();
}
