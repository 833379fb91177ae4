/*
 * Runs a SessionFunction against a fresh JCR session logged in with fixed credentials, returns its
 * result and logs the session out afterwards, even when the function throws. A LoginException is
 * logged and rethrown as an unchecked RuntimeRepositoryException, while any other
 * RepositoryException propagates unchanged.
 */
package com.talvovia.cms7.targeting.experiments.support;

import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionFunctionInvoker {

    private static final Logger log = LoggerFactory.getLogger(SessionFunctionInvoker.class);
    private final Credentials credentials;
    private final Repository repository;

    public SessionFunctionInvoker(final Repository repository, Credentials credentials) {
        this.credentials = credentials;
        this.repository = repository;
    }

    public <T> T invoke(final SessionFunction<T> sessionFunction) throws RepositoryException {
        // Starts as null so the finally block can tell whether login succeeded and skip logout
        // when it did not.
        Session session = null;
        try {
            session = repository.login(credentials);
            return sessionFunction.doInSession(session);
        } catch (LoginException e) {
            log.error("Failed to login with the configured credentials", e);
            throw new RuntimeRepositoryException(e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }
}
