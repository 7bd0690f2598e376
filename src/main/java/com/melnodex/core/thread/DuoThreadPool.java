/*
 * Posts work to the main thread through a Handler on the main looper, or runs it on one shared
 * cached pool.
 */
package com.melnodex.core.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DuoThreadPool {
    public enum JobType {
        IMMEDIATELY
    }

    /**
     * Creates threads on demand and reuses idle ones, with no upper bound.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void runOnMainThread(Runnable task) {
        // A new Handler per call; the task always runs later, even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void runThread(JobType type, Runnable task) {
        // Every job type goes to the same pool.
        pool.execute(task);
    }
}
