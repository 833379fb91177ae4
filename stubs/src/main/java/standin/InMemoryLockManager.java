// Stand-in for the host's lock manager: locks held in memory by thread, for a single-node host.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;

public class InMemoryLockManager implements LockManager {

    private final Map<String, Thread> owners = new HashMap<>();
    private final Map<String, Integer> holds = new HashMap<>();

    @Override
    public synchronized LockResource lock(final String key) throws LockException {
        final Thread owner = owners.get(key);
        // A lock held by another thread gives a plain LockException here, where the host's lock
        // manager throws its subclass AlreadyLockedException.
        if (owner != null && owner != Thread.currentThread()) {
            throw new LockException("Lock '" + key + "' is held by " + owner.getName());
        }
        owners.put(key, Thread.currentThread());
        holds.merge(key, 1, Integer::sum);
        final Thread holder = Thread.currentThread();
        return () -> release(key, holder);
    }

    @Override
    public synchronized void unlock(final String key) {
        release(key, Thread.currentThread());
    }

    private synchronized void release(final String key, final Thread thread) {
        if (thread == null || owners.get(key) != thread) {
            return;
        }
        if (holds.merge(key, -1, Integer::sum) <= 0) {
            owners.remove(key);
            holds.remove(key);
        }
    }
}
