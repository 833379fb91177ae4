/*
 * Acquires a named lock from a LockManager, retrying through a DelayingRetryStrategy until it
 * succeeds or the strategy gives up, and runs a callback once the lock is held. unlock runs a
 * callback and then closes the held LockResource. The locked flag makes a repeated lock or unlock
 * do nothing.
 */
package com.talvovia.cms7.targeting.storage;

import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LockHolder {

    private static final Logger log = LoggerFactory.getLogger(LockHolder.class);

    private final String lockName;
    private final LockManager lockManager;
    private final DelayingRetryStrategy retryStrategy;
    /**
     * Volatile so that isLocked and unlock see a lock that was taken on another thread.
     */
    private volatile boolean locked;
    private volatile LockResource lockResource;

    LockHolder(String lockName, final LockManager lockManager, DelayingRetryStrategy retryStrategy) {
        this.lockName = lockName;
        this.lockManager = lockManager;
        this.retryStrategy = retryStrategy;
        this.locked = false;
    }

    void lock(final Runnable afterLock) {
        if (locked) {
            return;
        }
        while (true) {
            log.debug("Try acquire lock {}", lockName);
            // The resource is kept, and the lock held, until unlock.
            try {
                lockResource = lockManager.lock(lockName);
                locked = true;
                log.info("Acquired lock {} after {} attempts and waiting for {} ms.", lockName, retryStrategy.getTotalDelays() + 1, retryStrategy.getTotalDelayMillis());
                afterLock.run();
                return;
            } catch (final LockException e) {
                log.debug("Failed to acquire lock {}", lockName);
            }
            // Each failed attempt sleeps before the next; when the strategy refuses, lock returns
            // with locked false and afterLock never runs.
            if (!retryStrategy.shouldRetry()) {
                log.warn("Failed to acquire lock {} after {} attempts and waiting for {} ms.", lockName, retryStrategy.getTotalDelays() + 1, retryStrategy.getTotalDelayMillis());
                return;
            }
        }
    }

    void unlock(final Runnable beforeUnlock) {
        if (!locked) {
            return;
        }
        try {
            beforeUnlock.run();
        } finally {
            // Placed in finally so the lock is released and the flag cleared even when
            // beforeUnlock throws.
            lockResource.close();
            locked = false;
        }
    }

    boolean isLocked() {
        return locked;
    }

}
