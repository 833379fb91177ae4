// Stand-in for the host repository's JCR helpers, over plain JCR.
package org.hippoecm.repository.util;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public final class JcrUtils {

    private JcrUtils() {
    }

    public static Node getNodeIfExists(final Node baseNode, final String relPath) throws RepositoryException {
        return baseNode.hasNode(relPath) ? baseNode.getNode(relPath) : null;
    }

    public static Node getNodeIfExists(final String absPath, final Session session) throws RepositoryException {
        return session.nodeExists(absPath) ? session.getNode(absPath) : null;
    }

    public static Property getPropertyIfExists(final Node node, final String relPath) throws RepositoryException {
        return node.hasProperty(relPath) ? node.getProperty(relPath) : null;
    }

    public static String getStringProperty(final Node node, final String relPath, final String defaultValue) throws RepositoryException {
        final Property property = getPropertyIfExists(node, relPath);
        return property == null ? defaultValue : property.getString();
    }

    public static Boolean getBooleanProperty(final Node node, final String relPath, final Boolean defaultValue) throws RepositoryException {
        final Property property = getPropertyIfExists(node, relPath);
        return property == null ? defaultValue : Boolean.valueOf(property.getBoolean());
    }

    public static Long getLongProperty(final Node node, final String relPath, final Long defaultValue) throws RepositoryException {
        final Property property = getPropertyIfExists(node, relPath);
        return property == null ? defaultValue : Long.valueOf(property.getLong());
    }

    public static Calendar getDateProperty(final Node node, final String relPath, final Calendar defaultValue) throws RepositoryException {
        final Property property = getPropertyIfExists(node, relPath);
        return property == null ? defaultValue : property.getDate();
    }

    public static String[] getMultipleStringProperty(final Node node, final String relPath, final String[] defaultValue) throws RepositoryException {
        final Property property = getPropertyIfExists(node, relPath);
        if (property == null) {
            return defaultValue;
        }
        if (!property.isMultiple()) {
            return new String[]{property.getString()};
        }
        final Value[] values = property.getValues();
        final String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].getString();
        }
        return strings;
    }

    public static String getNodePathQuietly(final Node node) {
        try {
            return node == null ? null : node.getPath();
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * Checks out the node, or its nearest versionable ancestor, when it is checked in.
     */
    public static void ensureIsCheckedOut(final Node node) throws RepositoryException {
        if (!node.isCheckedOut()) {
            Node versionable = node;
            while (!versionable.isNodeType("mix:versionable")) {
                versionable = versionable.getParent();
            }
            node.getSession().getWorkspace().getVersionManager().checkout(versionable.getPath());
        }
    }
}
