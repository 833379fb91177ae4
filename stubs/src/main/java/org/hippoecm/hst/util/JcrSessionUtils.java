// Stand-in for the host's session helpers: the paths of the items that a session changed and has not saved yet.
package org.hippoecm.hst.util;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.util.NodeIterable;

public final class JcrSessionUtils {

    private JcrSessionUtils() {
    }

    /**
     * The paths of the new or modified nodes (a changed property counts for its node); with
     * pruneDescendants only the topmost of nested changed nodes.
     */
    public static String[] getPendingChangePaths(final Session session, final boolean pruneDescendants) throws RepositoryException {
        final List<String> paths = new ArrayList<>();
        if (session.hasPendingChanges()) {
            for (Node child : new NodeIterable(session.getRootNode().getNodes())) {
                if (!"jcr:system".equals(child.getName())) {
                    collect(child, pruneDescendants, paths);
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    private static void collect(final Node node, final boolean prune, final List<String> paths) throws RepositoryException {
        boolean changed = node.isNew() || node.isModified();
        for (java.util.Iterator<?> it = node.getProperties(); !changed && it.hasNext(); ) {
            final Property property = (Property) it.next();
            changed = property.isNew() || property.isModified();
        }
        if (changed) {
            paths.add(node.getPath());
            if (prune) {
                return;
            }
        }
        for (Node child : new NodeIterable(node.getNodes())) {
            collect(child, prune, paths);
        }
    }
}
