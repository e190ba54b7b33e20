/*
 * Bundles a ScheduledFuture with an identifier, shutdown time, restart delay and target outlet
 * numbers for one pending shutdown. The task can later be found by its identifier and cancelled.
 */
package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

public interface IShutdownScheduledFutureHolder
{
    public long getIdentifier();

    public void setIdentifier(long identifier);

    public ScheduledFuture<?> getScheduledFuture();

    public void setScheduledFuture(ScheduledFuture<?> scheduledFuture);

    long getShutdownTime();

    void setShutdownTime(long shutdownTime);

    int getRestartDelay();

    void setRestartDelay(int restartDelay);

    ArrayList<Integer> getTargetOutlets();

    void setTargetOutlets(ArrayList<Integer> targetOutlets);
}
