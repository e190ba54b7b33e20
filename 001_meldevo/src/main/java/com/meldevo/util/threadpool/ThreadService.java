package com.meldevo.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks aside on a shared pool of daemon threads, so that they never keep a program alive.
 */
public class ThreadService
{
    private static final ExecutorService theExecutor = Executors.newCachedThreadPool(aTask -> {
        Thread thread = new Thread(aTask, "ThreadService");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable aTask)
    {
        theExecutor.execute(aTask);
    }
}
