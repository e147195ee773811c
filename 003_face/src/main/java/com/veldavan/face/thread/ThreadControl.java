package com.veldavan.face.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's background threads.
 */
public class ThreadControl {
    // Daemon threads: background work never keeps the host's process alive.
    private static final ExecutorService MULTI = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "dtf-multi");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnMultiThread(Runnable runnable) {
        MULTI.execute(runnable);
    }

    // One daemon thread: work handed to it runs in order.
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "dtf-single");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnSingleThread(Runnable runnable) {
        SINGLE.execute(runnable);
    }
}
