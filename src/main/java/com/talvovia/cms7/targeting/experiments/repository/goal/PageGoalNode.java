/*
 * Goal node for page goals, storing the target page and mount id alongside the base properties,
 * plus a mountPath derived from the mount id. populate accepts only PageGoal and writes name,
 * type, mount id and target page in that order. Setting the mount id recomputes mountPath by
 * resolving the mount node and taking its path relative to the nearest ancestor whose primary type
 * is hst:virtualhosts.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal;

import com.talvovia.cms7.targeting.model.goals.Goal;
import com.talvovia.cms7.targeting.model.goals.PageGoal;

import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class PageGoalNode extends GoalNode {
    public static final String PROPERTY_TARGET_PAGE        = "targetPage";
    public static final String PROPERTY_MOUNT_ID           = "mountId";
    private static final String PROPERTY_MOUNT_PATH = "mountPath";

    public PageGoalNode(Node node) {
        super(node);
    }

    PageGoalNode(GoalNode goalNode) {
        super(goalNode);
    }

    public Optional<String> getTargetPage() {
        return getStringProperty(PROPERTY_TARGET_PAGE);
    }

    void setTargetPage(String targetPage) throws RepositoryException {
        node.setProperty(PROPERTY_TARGET_PAGE, targetPage);
    }

    public Optional<String> getMountId() {
        return getStringProperty(PROPERTY_MOUNT_ID);
    }

    void setMountId(String mountId) throws RepositoryException {
        node.setProperty(PROPERTY_MOUNT_ID, mountId);

        fixupMountPath(mountId);
    }

    @Override
    public void populate(Goal goal) throws RepositoryException {
        // Checked before any write, so a wrong goal type leaves the node untouched.
        if (!(goal instanceof PageGoal)) {
            throw new IllegalArgumentException("The argument must be an instance of " + PageGoal.class.getName());
        }

        super.populate(goal);

        PageGoal pageGoal = (PageGoal) goal;
        setMountId(pageGoal.getMountId());
        setTargetPage(pageGoal.getTargetPage());
    }

    private void fixupMountPath(String mountId) {
        try {
            // A mount path of an earlier mount id goes first.
            if (this.node.hasProperty(PROPERTY_MOUNT_PATH)) {
                this.node.getProperty(PROPERTY_MOUNT_PATH).remove();
            }
            // An unknown identifier throws ItemNotFoundException, which is caught below, so
            // mountPath stays absent rather than stale.
            Node mountNode = node.getSession().getNodeByIdentifier(mountId);
            String mountPath = mountNode.getPath();
            // This local shadows the field, so writes to the goal's own node go through this.node.
            Node node = mountNode;
            for(;;) {
                if (node.getPrimaryNodeType().isNodeType("hst:virtualhosts")) {
                    String topPath = node.getPath();
                    // The extra 1 skips the separator: a mount at /hst:hst/hst:hosts/dev/localhost
                    // under a virtualhosts node at /hst:hst/hst:hosts yields dev/localhost.
                    String relPath = mountPath.substring(topPath.length() + 1);
                    this.node.setProperty(PROPERTY_MOUNT_PATH, relPath);
                    break;
                }
                // If no ancestor matches, getParent on the root throws ItemNotFoundException,
                // which ends the loop through the catch.
                node = node.getParent();
            }
        } catch (RepositoryException e) {
            // the mount path is left unset when it cannot be resolved
        }
    }
}
