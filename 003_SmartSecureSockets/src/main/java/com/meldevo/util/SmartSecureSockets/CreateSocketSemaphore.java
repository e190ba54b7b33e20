/*
 * Keeps two advisory flags behind a singleton returned by Instance: one for client socket creation
 * and one for server socket creation. Lock and Release only set and clear a flag and never block,
 * so callers must poll IsLocked and act on its answer. IsLocked also clears a flag whose last Lock
 * (or, before any Lock, construction) is more than ten seconds old, so a holder that never calls
 * Release cannot hold its side forever. Every instance method is synchronized on the one shared
 * instance.
 */
package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CreateSocketSemaphore {
    private boolean theClientLocked;
    private boolean theServerLocked;
    private long theClientStartTime = 0;
    private long theServerStartTime = 0;
    /**
     * Expiry age in milliseconds; a lock set at t=0 still reads as held at t=10000 and is released
     * at t=10001, because the test is strictly greater than.
     */
    final static long kLockTimeoutMillSec = 1000 * 10;

    public final static int kClientSocket = 0;
    public final static int kServerSocket = 1;
    private static CreateSocketSemaphore theInstance = null;

    // Public interface methods
    public static synchronized CreateSocketSemaphore Instance() {
        if (M11Debug.Invocations) {
            M11Debug.enter();
        }
        // Lazy creation sits inside a static synchronized method, so concurrent first calls still
        // share one instance.
        if (theInstance == null) {
            if (M11Debug.IO) {
                M11Debug.log("theInstance of Semaphore created");
            }

            theInstance = new CreateSocketSemaphore();
        }
        if (M11Debug.Invocations) {
            M11Debug.exit();
        }
        return theInstance;
    }

    protected CreateSocketSemaphore() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        theServerStartTime = theClientStartTime =
            (new GregorianCalendar()).getTimeInMillis();
        theClientLocked = false;
        theServerLocked = false;
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    public synchronized void Lock(int clientOrServerSocket) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Values other than kClientSocket and kServerSocket are ignored here and in Release, and
        // IsLocked returns false for them.
        if (clientOrServerSocket == CreateSocketSemaphore.kClientSocket) {
            theClientLocked = true;
            theClientStartTime = (new GregorianCalendar()).getTimeInMillis();
        } else if (clientOrServerSocket == CreateSocketSemaphore.kServerSocket) {
            theServerLocked = true;
            theServerStartTime = (new GregorianCalendar()).getTimeInMillis();
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    public synchronized void Release(int clientOrServerSocket) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (clientOrServerSocket == CreateSocketSemaphore.kClientSocket) {
            theClientLocked = false;
        } else if (clientOrServerSocket == CreateSocketSemaphore.kServerSocket) {
            theServerLocked = false;
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    public synchronized boolean IsLocked(int clientOrServerSocket) {
        boolean retValue = false;
        Calendar currTimeCal = new GregorianCalendar();

        if (clientOrServerSocket == CreateSocketSemaphore.kClientSocket) {
            if ((currTimeCal.getTimeInMillis() - theClientStartTime) >
                CreateSocketSemaphore.kLockTimeoutMillSec) {
                // Release is synchronized on the same object; Java monitors are reentrant, so
                // calling it while already holding the monitor does not deadlock.
                Release(CreateSocketSemaphore.kClientSocket);
            }

            retValue = theClientLocked;
        } else if (clientOrServerSocket == CreateSocketSemaphore.kServerSocket) {
            if ((currTimeCal.getTimeInMillis() - theServerStartTime) >
                CreateSocketSemaphore.kLockTimeoutMillSec) {
                Release(CreateSocketSemaphore.kServerSocket);
            }
            retValue = theServerLocked;
        }
        return (retValue);
    }
}
