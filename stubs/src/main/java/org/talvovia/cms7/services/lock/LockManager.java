// Stand-in for the host's cluster-wide lock manager.
package org.talvovia.cms7.services.lock;

public interface LockManager {

    /**
     * Takes the named lock for the calling thread; a thread that holds it may take it again.
     * @throws LockException when another thread holds it
     */
    LockResource lock(String key) throws LockException;

    /**
     * Releases the named lock when the calling thread holds it.
     */
    void unlock(String key);
}
