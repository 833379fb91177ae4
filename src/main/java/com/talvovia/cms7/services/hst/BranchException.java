package com.talvovia.cms7.services.hst;

/**
 * Unchecked failure for branch operations; WorkspaceHasher.hash declares it for hashing failures.
 */
public class BranchException extends RuntimeException {


    /**
     * Constructs a new branch exception with the specified detail message.
     *  @param message exception message
     *
     */
    public BranchException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as cause so the original stack trace survives the wrapping.
     */
    public BranchException(final String message, final Exception e) {
        super(message, e);
    }

}
