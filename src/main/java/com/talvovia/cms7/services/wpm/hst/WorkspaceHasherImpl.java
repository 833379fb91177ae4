package com.talvovia.cms7.services.wpm.hst;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import com.talvovia.cms7.services.hst.BranchException;
import com.talvovia.cms7.services.hst.WorkspaceHasher;

import org.hippoecm.repository.util.NodeIterable;

/**
 * A SHA-1 hash of a configuration tree: each descendant's name and properties, in document order,
 * so that any change below the node changes the hash. Lock and hash bookkeeping properties do not
 * count.
 */
public class WorkspaceHasherImpl implements WorkspaceHasher {

    /**
     * @param includingProperties whether the node's own properties count too
     * @param includeChildren whether the children count with their own properties; when false only
     *                        their names and descendants do
     */
    @Override
    public String hash(final Node node, final boolean includingProperties, final boolean includeChildren) throws BranchException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            update(digest, node, includingProperties, includeChildren);
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (RepositoryException | NoSuchAlgorithmException e) {
            throw new BranchException("Cannot hash " + node);
        }
    }

    private static void update(final MessageDigest digest, final Node node, final boolean properties, final boolean childProperties) throws RepositoryException {
        if (properties) {
            final List<String> entries = new ArrayList<>();
            for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
                final Property property = it.nextProperty();
                final String name = property.getName();
                if (name.equals("jcr:uuid") || name.startsWith("hst:locked") || name.equals("dxphst:treehash")) {
                    continue;
                }
                final StringBuilder entry = new StringBuilder(name).append('=');
                for (Value value : property.isMultiple() ? property.getValues() : new Value[]{property.getValue()}) {
                    entry.append(value.getString()).append('\u0000');
                }
                entries.add(entry.toString());
            }
            entries.sort(null);
            entries.forEach(entry -> digest.update(entry.getBytes(StandardCharsets.UTF_8)));
        }
        for (Node child : new NodeIterable(node.getNodes())) {
            digest.update(("/" + child.getName() + "{").getBytes(StandardCharsets.UTF_8));
            update(digest, child, childProperties, true);
            digest.update("}".getBytes(StandardCharsets.UTF_8));
        }
    }
}
