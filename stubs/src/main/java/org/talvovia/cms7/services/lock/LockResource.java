// Stand-in for the host's handle of a held lock; closing it releases the lock.
package org.talvovia.cms7.services.lock;

public interface LockResource extends AutoCloseable {

    @Override
    void close();
}
