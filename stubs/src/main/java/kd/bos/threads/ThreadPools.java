package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the platform class: runs tasks on a pooled daemon thread.
 */
public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "threadpools");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }
}
