// Stand-in for the host's lock exception: the lock is held by another owner.
package org.talvovia.cms7.services.lock;

public class LockException extends Exception {

    public LockException(final String message) {
        super(message);
    }
}
