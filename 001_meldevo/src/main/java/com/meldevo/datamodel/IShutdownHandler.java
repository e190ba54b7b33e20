/*
 * Receives shutdown requests that are immediate, scheduled, commanded for outlets or event-driven,
 * and also handles their cancellation. Pending outlet-group shutdowns are tracked as future
 * holders, each keyed by a long identifier.
 */
package com.meldevo.datamodel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.OutletCommandData;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IShutdownHandler
{
    public void handleShutdownNowSet(ShutdownNow shutdownNow) throws DataModelException;

    public boolean handleScheduledShutdownSet(ShutdownNow shutdownNow) throws DataModelException;

    public void handleCommandedShutdownSet(OutletCommandData outletCommand) throws DataModelException;

    public ShutdownNow getShutdownNow();

    public boolean getShutdownNowInProgress();

    public void eventdrivenShutdown(ObjectId eventId);

    public void handleCancelShutdownNowSet();

    public void shutdownExecutor();

    public String getHostName();

    public int getShutdownStatus();

    /**
     * The list is a CopyOnWriteArrayList, so callers can iterate it while other threads add or
     * remove holders without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<IShutdownScheduledFutureHolder> getOutletGroupsShutdownFutureHolders();

    public void handleCancelNonPCBEShutdown(long identifier);

    /**
     * Looks up a holder by the same long identifier that handleCancelNonPCBEShutdown receives.
     */
    public IShutdownScheduledFutureHolder getOutletGroupsShutdownFutureHolder(long identifier);
}
