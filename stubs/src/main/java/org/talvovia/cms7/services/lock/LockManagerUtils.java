// Stand-in for the host's lock helpers: waiting for a lock that another owner holds.
package org.talvovia.cms7.services.lock;

import java.util.concurrent.TimeoutException;

public final class LockManagerUtils {

    private LockManagerUtils() {
    }

    /**
     * Tries the lock every waitIntervalMillis until it is taken or maxWaitMillis have passed.
     */
    public static LockResource waitForLock(final LockManager lockManager, final String key, final long waitIntervalMillis,
                                           final long maxWaitMillis) throws LockException, TimeoutException, InterruptedException {
        final long deadline = System.currentTimeMillis() + maxWaitMillis;
        while (true) {
            try {
                return lockManager.lock(key);
            } catch (LockException e) {
                if (System.currentTimeMillis() + waitIntervalMillis > deadline) {
                    throw new TimeoutException("Could not take lock '" + key + "' within " + maxWaitMillis + " ms");
                }
                Thread.sleep(waitIntervalMillis);
            }
        }
    }
}
