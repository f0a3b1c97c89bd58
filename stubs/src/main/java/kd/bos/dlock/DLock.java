// Stand-in for the host platform's distributed lock DLock: an in-process reentrant lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> HOLDERS = new ConcurrentHashMap<>();

    /** Forgets what an earlier run left; used by the runner. */
    public static void clear() {
        LOCKS.clear();
        HOLDERS.clear();
    }

    private final String key;
    private final ReentrantLock lock;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Who holds the lock of that key, or null when nobody does. */
    public static DLockInfo getLockInfo(String key) {
        return HOLDERS.get(key);
    }

    public void lock() {
        lock.lock();
        markHeld();
    }

    /** Waits at most the given milliseconds for the lock. */
    public boolean tryLock(long waitMillis) {
        try {
            if (lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                markHeld();
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases one hold of the current thread; does nothing when the thread holds none. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            if (lock.getHoldCount() == 1) {
                HOLDERS.remove(key);
            }
            lock.unlock();
        }
    }

    /** Releases every hold of the current thread. */
    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            unlock();
        }
    }

    private void markHeld() {
        if (lock.getHoldCount() == 1) {
            HOLDERS.put(key, new DLockInfo(key, Thread.currentThread().getName(), System.currentTimeMillis()));
        }
    }
}
