package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.util.JcrUtils;
import org.talvovia.cms7.services.hst.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utility methods that use JCR functions to update project {@link Channel}s.
 */
public final class ChannelJcrUtils {

    private static final Logger log = LoggerFactory.getLogger(ChannelJcrUtils.class);

    private static final String MIXIN_PENDING_DELETION = "hippowpm:projectitem";
    private static final String PROPERTY_PENDING_TYPE = "hippowpm:projectid";
    private static final String PENDING_TYPE = "pendingDeletion";

    private ChannelJcrUtils() {
        // cannot instantiate - enforce static-ness of this util class
    }

    /**
     * For a given HST Channel, try to find out if the branch it is mounted on is marked for deletion
     * @param channel an HST channel object
     * @param session the JCR session to use
     * @return tri-state: <code>true</code> if the channel node has been found and marked for deletion;
     *                    <code>false</code> if the channel node has been found but is not marked for deletion;
     *                    <code>null</code> if the channel node could not be found
     */
    public static Boolean isPendingDeletion(final Channel channel, final Session session) {
        // The channel node is looked up at the HST config path of the channel's branch.
        final String path = channel.getHstConfigPath();
        try {
            final Node channelNode = JcrUtils.getNodeIfExists(path, session);
            if (channelNode == null) {
                return null;
            }
            // A node counts as pending deletion only when it has the mixin and the property equals
            // the marker value. A missing property defaults to an empty string, which gives false.
            return channelNode.isNodeType(MIXIN_PENDING_DELETION)
                    && JcrUtils.getStringProperty(channelNode, PROPERTY_PENDING_TYPE, "").equals(PENDING_TYPE);
        } catch (RepositoryException e) {
            // Repository failures are turned into an unchecked WpmWorkflowException.
            throw new WpmWorkflowException(String.format("Failed to read property '%s' for node at '%s'", PROPERTY_PENDING_TYPE, path), e);
        }
    }

    /**
     * Marks the project bound HST channel with a `hippowpm:projectid` property to `pendingDeletion`
     *
     * @param channel an HST channel object
     * @param session the JCR session to use
     */
    public static void markAsPendingDeletion(final Channel channel, final Session session) {
        // The node must exist, because getNode throws PathNotFoundException, which is a
        // RepositoryException. Changes are not saved here; the caller's session must save them.
        log.info("Marking branch '{}' of channel '{}' as pending deletion", channel.getBranchId(), channel.getName());
        final String path = channel.getHstConfigPath();
        try {
            final Node channelNode = session.getNode(path);
            // The mixin is added before the property is set, because the mixin defines where the
            // property is allowed.
            channelNode.addMixin(MIXIN_PENDING_DELETION);
            channelNode.setProperty(PROPERTY_PENDING_TYPE, PENDING_TYPE);

        } catch (RepositoryException e) {
            throw new WpmWorkflowException(String.format("Failed to write property '%s' for node at '%s'", PROPERTY_PENDING_TYPE, path), e);
        }
    }
}
