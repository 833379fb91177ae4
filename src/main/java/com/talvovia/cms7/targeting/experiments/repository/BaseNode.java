/*
 * Wraps one JCR node and gives typed access to its name, identifier, path, children and string and
 * date properties, turning most checked RepositoryExceptions into RuntimeRepositoryException so
 * callers need no try blocks. Subclasses build on the protected node field and on the time
 * helpers, which store Calendar values and read them back as epoch milliseconds, with -1 meaning
 * absent. remove, setTimeProperty and hasPermission still throw the checked exception.
 */
package com.talvovia.cms7.targeting.experiments.repository;

import com.talvovia.cms7.targeting.experiments.support.RangeIteratorSupport;

import java.util.Calendar;
import java.util.Optional;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base node implementation
 */
public class BaseNode {

    private static final Logger log = LoggerFactory.getLogger(BaseNode.class);

    /**
     * Every accessor reads this node directly; nothing is cached here.
     */
    protected final Node node;

    public BaseNode(final Node node) {
        this.node = node;
    }

    public String getNodeName() {
        try {
            return node.getName();
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    public String getNodeIdentifier() {
        try {
            return node.getIdentifier();
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    protected String getNodePath() {
        try {
            return node.getPath();
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    public Stream<Node> getChildNodes() {
        try {
            return RangeIteratorSupport.nodeStream(node.getNodes());
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    /**
     * PathNotFoundException must be caught before RepositoryException, its supertype, so that a
     * missing property gives an empty Optional while other failures are logged and rethrown
     * unchecked.
     */
    public Optional<String> getStringProperty(final String name) {
        try {
            return Optional.of(node.getProperty(name).getString());
        } catch (PathNotFoundException e) {
            return Optional.empty();
        } catch (RepositoryException e) {
            log.error("Failed to get String property {} of node {}: {}", name, node, e);
            throw new RuntimeRepositoryException(e);
        }
    }

    /**
     * Unlike getStringProperty, a missing property is an error here: it is logged and rethrown
     * unchecked.
     */
    public String getRequiredStringProperty(final String name) {
        try {
            return node.getProperty(name).getString();
        } catch (RepositoryException e) {
            log.error("Failed to get String property {} of node {}: {}", name, node, e);
            throw new RuntimeRepositoryException(e);
        }
    }

    public final void remove() throws RepositoryException {
        node.remove();
    }

    /**
     * An absent or unreadable property both give -1, and name only labels the warning; a Calendar
     * holding 1000 ms reads back as 1000.
     */
    protected final long getTimeProperty(String property, String name) {
        try {
            if (!node.hasProperty(property)) {
                return -1;
            }

            return node.getProperty(property).getDate().getTimeInMillis();
        } catch (RepositoryException re) {
            log.warn("Unable to determine " + name, re);
        }
        return -1;
    }


    /**
     * Wraps the milliseconds in a Calendar in the default time zone, and getTimeProperty returns
     * the same milliseconds.
     */
    protected final void setTimeProperty(String property, long startTime) throws RepositoryException {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(startTime);
        node.setProperty(property, instance);
    }

    public boolean hasPermission(String action) throws RepositoryException {
        Session session = node.getSession();
        return session.hasPermission(node.getPath(), action);
    }
}
