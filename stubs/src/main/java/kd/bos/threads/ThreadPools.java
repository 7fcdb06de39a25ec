// Stand-in for the platform class kd.bos.threads.ThreadPools: runs tasks on one pooled daemon thread,
// one after another in the order given.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "threadpools");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }
}
