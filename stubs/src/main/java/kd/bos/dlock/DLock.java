// Stand-in for the platform class kd.bos.dlock.DLock: an in-process reentrant lock per key, owned
// by the thread that took it. Every DLock made for the same key shares one state.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
    private static final Map<String, Owner> OWNERS = new HashMap<>();

    private static final class Owner {
        private Thread thread;
        private int holds;
    }

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    /** Frees the keys whoever holds them. */
    public static void forceUnlock(String... keys) {
        synchronized (OWNERS) {
            for (String key : keys) {
                OWNERS.remove(key);
            }
            OWNERS.notifyAll();
        }
    }

    public DLock fastMode() {
        return this;
    }

    public void lock() {
        while (!tryLock(Long.MAX_VALUE)) {
            // waits until the key is free
        }
    }

    /** Waits at most the given milliseconds for the key. */
    public boolean tryLock(long millis) {
        Thread current = Thread.currentThread();
        long deadline = System.currentTimeMillis() + millis;
        if (deadline < 0) {
            deadline = Long.MAX_VALUE;
        }
        synchronized (OWNERS) {
            Owner owner = OWNERS.get(key);
            while (owner != null && owner.thread != current) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                owner = OWNERS.get(key);
            }
            if (owner == null) {
                owner = new Owner();
                owner.thread = current;
                OWNERS.put(key, owner);
            }
            owner.holds++;
            return true;
        }
    }

    /** Releases one hold of the calling thread; a key the thread does not hold is left alone. */
    public void unlock() {
        synchronized (OWNERS) {
            Owner owner = OWNERS.get(key);
            if (owner != null && owner.thread == Thread.currentThread() && --owner.holds == 0) {
                OWNERS.remove(key);
                OWNERS.notifyAll();
            }
        }
    }
}
