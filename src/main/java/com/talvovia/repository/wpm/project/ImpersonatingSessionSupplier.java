package com.talvovia.repository.wpm.project;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;

/**
 * Hands out new sessions of one user, impersonated from a session that may do so. Callers log the
 * sessions out.
 */
public final class ImpersonatingSessionSupplier {

    private final String userId;
    private final Session session;

    private ImpersonatingSessionSupplier(final String userId, final Session session) {
        this.userId = userId;
        this.session = session;
    }

    public static ImpersonatingSessionSupplier createSupplier(final String userId, final Session session) {
        return new ImpersonatingSessionSupplier(userId, session);
    }

    public Session createImpersonatedSession() {
        try {
            // Each call opens a new session. The right to act as the user comes from the supplying
            // session, so an empty password is given. A failure is rethrown unchecked.
            return session.impersonate(new SimpleCredentials(userId, new char[0]));
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException("Cannot impersonate " + userId, e);
        }
    }
}
