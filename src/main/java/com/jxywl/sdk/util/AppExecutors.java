package com.jxywl.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's background threads: networkIO for requests and downloads, scheduledExecutor for timers.
 */
public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();
    private final ExecutorService networkIO = Executors.newCachedThreadPool(AppExecutors::daemon);
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1, AppExecutors::daemon);

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public ExecutorService networkIO() {
        return networkIO;
    }

    public ScheduledExecutorService scheduledExecutor() {
        return scheduledExecutor;
    }

    /**
     * Daemon threads, so they never keep the host's process alive.
     */
    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "aw-sdk");
        thread.setDaemon(true);
        return thread;
    }
}
