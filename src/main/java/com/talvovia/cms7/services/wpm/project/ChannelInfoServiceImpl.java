/*
 * Builds ChannelInfo objects for the branch channels of a host. Channels from
 * ProjectChannelService are filtered to those with a branch id and grouped so each preview channel
 * lands with its live counterpart; each group becomes one ChannelInfo built from the live channel
 * plus the preview's changedBySet. For branches not pending deletion, stored tree hashes on the
 * branch workspace, the branch upstream and the master workspace are compared to set the modified
 * flags. A missing hash is computed and saved during the read, so this lookup can write to the
 * repository.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.hst.WorkspaceHasher;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.ChannelInfo;
import com.talvovia.repository.wpm.project.ChannelJcrUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.util.JcrUtils;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelInfoServiceImpl implements ChannelInfoService {

    private static final Logger log = LoggerFactory.getLogger(ChannelInfoServiceImpl.class);

    /**
     * Must be injected through the setter before getChannelInfos is called, because that method
     * dereferences it without a check.
     */
    private ProjectChannelService projectChannelService;

    public void setProjectChannelService(ProjectChannelService projectChannelService) {
        this.projectChannelService = projectChannelService;
    }

    /**
     * @param hostname The hostname for which to fetch the channels
     * @param systemSession the system session
     * @return A stream of channels
     */
    @Override
    public Stream<ChannelInfo> getChannelInfos(final String hostname, final Session systemSession) {
        // unspecified channel = not filtered
        Stream<Channel> projectChannelStream = projectChannelService.getChannels(hostname, c -> true);
        return convertToChannelInfo(projectChannelStream, systemSession);
    }

    private Stream<ChannelInfo> convertToChannelInfo(Stream<Channel> projectChannelStream, Session systemSession) {
        // convert Channel objects to ChannelInfo objects
        final Map<String, List<Channel>> channels = projectChannelStream.filter(c -> c.getBranchId() != null)
                // group each (preview) channel with its live counterpart
                .collect(Collectors.groupingBy(c -> {if (c.isPreview()) {
                    return c.getId();
                } else {
                    // Live channels are keyed by their id plus "-preview" and preview channels by
                    // their own id, so a live "shop" and a preview "shop-preview" share the key
                    // "shop-preview"; a preview without the suffix ends up in its own group.
                    return c.getId() + "-preview";
                }}));

        // groupingBy makes no promise about map order, so the stream order is not defined; groups
        // converted to null are dropped here.
        return channels.values().stream().map(cs -> convert(cs, systemSession)).filter(Objects::nonNull);
    }

    private ChannelInfo convert(final List<Channel> channels, final Session systemSession) {
        // A group holding only a preview channel throws; if a group somehow holds several live
        // channels, the first one found is used.
        final Channel liveChannel = channels.stream()
                .filter(c -> !c.isPreview())
                .findFirst()
                .orElseThrow(() -> new WpmWorkflowException(new WpmIllegalStateException("Expected one live channel")));
        final ChannelInfo channelInfo = new ChannelInfo(liveChannel.getId(), liveChannel.getName(),
                liveChannel.getBranchId());
        // A null pending-deletion status makes convert return null, which removes the channel from
        // the result via the nonNull filter.
        final Boolean pendingDeletion = ChannelJcrUtils.isPendingDeletion(liveChannel, systemSession);
        if (pendingDeletion == null) {
            return null;
        }
        channelInfo.setBranchOf(liveChannel.getBranchOf());
        channelInfo.setBranchId(liveChannel.getBranchId());
        channelInfo.setLocale(liveChannel.getLocale());
        channelInfo.setMountId(liveChannel.getMountId());
        channelInfo.setPendingDeletion(pendingDeletion);

        // Without a preview channel in the group, the changed-by set stays empty.
        final Set<String> changedBySet = channels.stream().filter(Channel::isPreview)
                .map(Channel::getChangedBySet).findFirst().orElse(Collections.emptySet());
        channelInfo.setChangedBySet(changedBySet);

        // Hash comparison is skipped for channels pending deletion, leaving both modified flags at
        // their defaults.
        if (liveChannel.getBranchId() != null && !pendingDeletion) {
            try {
                final String branchHstConfigPath = liveChannel.getHstConfigPath();
                Node branchHstConfigNode = systemSession.getNode(branchHstConfigPath);
                final Node branchWorkspaceNode = branchHstConfigNode.getNode("hst:workspace");
                final Node branchUpstreamNode = branchHstConfigNode.getNode("hst:upstream");
                final String master = liveChannel.getBranchOf();
                // The master's configuration is looked up as a sibling of the branch configuration
                // node, named by the branchOf value.
                final Node masterWorkspaceNode = branchHstConfigNode.getParent().getNode(master).getNode("hst:workspace");
                final String branchWorkspaceHash = getHash(branchWorkspaceNode);
                final String branchUpstreamHash = getHash(branchUpstreamNode);
                final String masterWorkspaceHash = getHash(masterWorkspaceNode);
                // Both checks compare against the branch upstream hash, so a channel may be
                // flagged as branch-modified, upstream-modified, both or neither.
                if (branchUpstreamHash != null && !branchUpstreamHash.equals(branchWorkspaceHash)) {
                    channelInfo.setBranchModified(true);
                }
                if (branchUpstreamHash != null && !branchUpstreamHash.equals(masterWorkspaceHash)) {
                    channelInfo.setUpstreamModified(true);
                }
            } catch (PathNotFoundException e) {
                log.error("Unexpected missing node", e);
            } catch (RepositoryException e) {
                log.error("Unexpected Repository Exception", e);
            }
        }
        return channelInfo;
    }

    private String getHash(final Node workspaceNode) throws RepositoryException {
        // isNodeType also accepts subtypes; the IllegalArgumentException is not caught in convert
        // and propagates out of getChannelInfos.
        if (!workspaceNode.isNodeType("hst:workspace")) {
            throw new IllegalArgumentException("Only nodes of type hst:workspace are supported");
        }
        String hash = JcrUtils.getStringProperty(workspaceNode, "dxphst:treehash", null);
        // log unexpected missing property
        if (hash == null) {
            log.info("Unexpected missing property '{}' on node '{}', adding it now.", "dxphst:treehash", workspaceNode.getPath());
            final WorkspaceHasher workspaceHasher = HippoServiceRegistry.getService(WorkspaceHasher.class);
            hash = workspaceHasher.hash(workspaceNode, false, false);
            workspaceNode.addMixin("dxphst:mergeable");
            workspaceNode.setProperty("dxphst:treehash", hash);
            // Session.save persists every pending change on that session, here the system session,
            // not only the new hash and mixin.
            workspaceNode.getSession().save();
        }
        return hash;
    }
}
