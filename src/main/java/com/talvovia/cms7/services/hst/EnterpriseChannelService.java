package com.talvovia.cms7.services.hst;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Session;

import org.talvovia.cms7.services.hst.Channel;

/**
 * Channel maps are keyed by String; branch and delete report through BranchResult, reintegrate and
 * update through MergeResult.
 */
public interface EnterpriseChannelService {

    /**
     * Use {@link #getChannelsByHostGroup(String)} instead
     */
    @Deprecated
    Map<String, Channel> getChannels(final String hostGroup);

    /**
     * Return the {@link Channel}s for hstHost (which in HST 3.x clustering is equal a group-name in the hippocommons.xml)
     * {@link Channel}'s internally are {@link javax.jcr.Node}s of {@link javax.jcr.nodetype.NodeType} hst:channel
     */
    Map<String, Channel> getChannelsByHostGroup(final String hostGroup);

    /**
     * Branch the channel. When the branch is successfully performed, also the props are updated, marking the
     * {@link Channel} as a branching channel.
     */
    BranchResult branch(final Channel branchTo, final String branchName, final Session session);

    /**
     * Delete the channel
     */
    BranchResult delete(final Channel branchTo, final Session session);

    /**
     * Reintegrates the specified branch back into the master. Automatically the metadata is updated to mark the
     * branch as non-branch anymore.
     */
    MergeResult reintegrate(final Channel branch, final List<MergeResult.Conflict> conflicts, final Session session);

    /**
     * Perform a three way merge effectively copying the changes from the master to the branch and does
     * auto merging. Only conflicting changes are indicated
     */
    MergeResult update(final Channel branch, final List<MergeResult.Conflict> conflicts, final Session session);

    /**
     * The target branch hostGroup will be locked for branching.
     */
    boolean lockChannels(final String targetBranch, final Session session);


    /**
     * The channels will be locked for branching.
     * @throws IllegalArgumentException if one of the channels already is locked
     * @throws WpmWorkflowException if the workflow service is not available.
     */
    void lockChannels(final Set<Channel> channels, final Session session) throws IllegalArgumentException, WpmWorkflowException;

    /**
     * The specified targetBranch channels will be unlocked.
     */
    boolean unlockChannels(final String targetBranch, final Session session);

    /**
     * The channels will be unlocked for branching.
     * @throws IllegalArgumentException if one of the channels already is locked
     * @throws WpmWorkflowException if the workflow service is not available.
     */
    void unlockChannels(final Set<Channel> channels, final Session session) throws IllegalArgumentException, WpmWorkflowException;

    /**
     * Will delete the channels of the live channel which are flagged as branch
     */
    boolean deleteChannels(final String targetBranch, final Session session);
}
