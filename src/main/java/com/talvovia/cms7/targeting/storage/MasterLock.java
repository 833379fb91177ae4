package com.talvovia.cms7.targeting.storage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hippoecm.hst.core.container.ComponentManager;
import org.talvovia.cms7.services.lock.LockManager;

/**
 * Runs work once a cluster-wide lock has been acquired. The lock is
 * acquired asynchronously on a separate thread.
 */
public final class MasterLock {

    private final LockHolder lockHolder;
    /**
     * Set once and never reset, so only the first call ever starts an attempt.
     */
    private final AtomicBoolean executing;

    public static MasterLock lookup(ComponentManager componentManager) {
        return componentManager.getComponent(MasterLock.class, "com.talvovia.cms7.targeting");
    }

    MasterLock(final LockHolder lockHolder) {
        this.lockHolder = lockHolder;
        this.executing = new AtomicBoolean(false);
    }

    MasterLock(final String lockName, final LockManager lockManager, final DelayingRetryStrategy retryStrategy) {
        this(new LockHolder(lockName, lockManager, retryStrategy));
    }

    /**
     * Try to acquire the cluster-wide lock.
     *
     * @param afterLock work to be run once acquired
     * @return whether this attempt was made
     */
    public boolean doAfterAcquiringMasterRole(final Runnable afterLock) {
        if (executing.compareAndSet(false, true)) {
            // A fresh pool per attempt; shutdown only stops new tasks, so the submitted lock
            // attempt still runs to the end.
            final ExecutorService executorService = Executors.newCachedThreadPool();
            executorService.execute(() -> lockHolder.lock(afterLock));
            executorService.shutdown();
            // True means an attempt was started, not that the lock was acquired.
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the lock is held, and then beforeUnlock runs before release.
     */
    public void doBeforeReleasingMasterRole(final Runnable beforeUnlock) {
        lockHolder.unlock(beforeUnlock);
    }

}
