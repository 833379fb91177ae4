package com.talvovia.cms7.targeting.experiments.support;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

@FunctionalInterface
public interface SessionFunction<T> {

    /**
     * functional interface that provides a JCR session.  After the session is used, it is automatically logged out.
     * No need to explicitly call {@link Session#logout()}.
     */
    T doInSession(final Session session) throws RepositoryException;
}
