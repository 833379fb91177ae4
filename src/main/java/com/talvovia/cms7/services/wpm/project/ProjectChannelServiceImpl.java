/*
 * Implements the project channel operations by delegating to the EnterpriseChannelService, which
 * is looked up from HippoServiceRegistry on each call rather than held in a field. Lookups start
 * from all channels of a host. They are then narrowed to live channels, or to the channels a
 * project's ChannelInfo list refers to by id. Branching and deleting pick a single live channel by
 * mount id and branch id. Reintegrate and update loop over the project's channels and collect one
 * MergeResult per mount id.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.hst.BranchResult;
import com.talvovia.cms7.services.hst.EnterpriseChannelService;
import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.ChannelInfo;
import com.talvovia.cms7.services.wpm.project.model.ChannelMergeRequest;
import com.talvovia.cms7.services.wpm.project.model.MergeDTO;
import com.talvovia.cms7.services.wpm.project.model.ProjectInfo;
import com.talvovia.cms7.services.wpm.project.model.ProjectItemInfo;
import com.talvovia.repository.wpm.project.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Session;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;

public class ProjectChannelServiceImpl implements ProjectChannelService {
    @Override
    public Stream<Channel> getChannels(String hostname, final Predicate<Channel> filter) {
        // The predicate is applied to every channel the enterprise service returns for the host,
        // preview and live alike.
        return HippoServiceRegistry.getService(EnterpriseChannelService.class).getChannels(hostname).values().stream().filter(filter);
    }

    @Override
    public Stream<Channel> getLiveChannels(String hostname) {
        // Live means not preview. Branch and delete lookups only ever see these channels.
        return getChannels(hostname, channel -> !channel.isPreview());
    }

    @Override
    public BranchResult branch(String hostname, String mountId, String branchId, Session session) {
        // Master channels are live channels with this mount id and a null branch id.
        final List<Channel> channels = getMasterChannels(hostname, mountId);
        // No match is reported as CHANNEL_NOT_FOUND wrapped in a workflow exception. More than one
        // match fails with a plain message and no error code.
        if (channels.isEmpty()) {
            String message = String.format("master channel for mountId %s not found", mountId);
            throw new WpmWorkflowException(new WpmIllegalStateException(message, ErrorCode.CHANNEL_NOT_FOUND));
        }
        if (channels.size() > 1) {
            throw new WpmWorkflowException("Expected one channel but found " + channels.size());
        }
        return getEnterpriseChannelService().branch(channels.get(0), branchId, session);
    }

    @Override
    public Map<String, MergeResult> reintegrate(MergeDTO mergeDTO, final Session systemSession) {
        final ProjectInfo projectInfo = mergeDTO.getProjectInfo();
        final Map<String, MergeResult> resultMap = new HashMap<>();
        final Map<String, ChannelMergeRequest> channelMergeRequests = mergeDTO.getChannelMergeRequests();
        // The project's channels are matched by channel id, but merge requests and results are
        // keyed by mount id.
        for (Channel channel : getChannels(mergeDTO.getHostname(), projectInfo.getChannels())) {
            final String mountId = channel.getMountId();
            final ChannelMergeRequest channelMergeRequest = channelMergeRequests.get(mountId);
            // A request whose conflict resolution is null is passed on as an empty list.
            final MergeResult mergeResult = getEnterpriseChannelService().reintegrate(channel, channelMergeRequest
                    .getConflictsResolution() == null ? Collections.emptyList() : channelMergeRequest.getConflictsResolution(), systemSession);
            resultMap.put(mountId, mergeResult);
        }
        return resultMap;
    }

    @Override
    public Map<String, MergeResult> update(MergeDTO mergeDTO, Session systemSession) {
        final ProjectInfo projectInfo = mergeDTO.getProjectInfo();
        final Map<String, MergeResult> resultMap = new HashMap<>();
        final Map<String, ChannelMergeRequest> channelMergeRequests = mergeDTO.getChannelMergeRequests();
        for (Channel channel : getChannels(mergeDTO.getHostname(), projectInfo.getChannels())) {
            final String mountId = channel.getMountId();
            final ChannelMergeRequest request = channelMergeRequests.get(mountId);
            // Unlike reintegrate, the conflict resolution is passed on as it is, including null.
            final MergeResult mergeResult = getEnterpriseChannelService().update(channel,
                    request.getConflictsResolution(), systemSession);
            resultMap.put(mountId, mergeResult);
        }
        return resultMap;
    }

    @Override
    public BranchResult delete(String hostname, String mountId, String branchId, Session systemSession) {
        // Fails with CHANNEL_NOT_FOUND unless a live channel matches both the mount id and the
        // branch id.
        final Channel channel = getLiveChannel(hostname, mountId, branchId);
        return getEnterpriseChannelService().delete(channel, systemSession);
    }

    private EnterpriseChannelService getEnterpriseChannelService() {
        return HippoServiceRegistry.getService(EnterpriseChannelService.class);
    }

    private Channel getLiveChannel(String hostname, String mountId, String branchId) {
        // Takes any matching channel. If several live channels share the mount id and branch id,
        // which one is deleted is not fixed.
        return getLiveChannels(hostname)
                .filter(c -> mountId.equals(c.getMountId()) && branchId.equals(c.getBranchId()))
                .findAny().orElseThrow(() -> new WpmWorkflowException(new WpmIllegalStateException(String.format("channel with branchId %s not found", branchId), ErrorCode.CHANNEL_NOT_FOUND)));
    }

    private List<Channel> getMasterChannels(String hostname, String mountId) {
        return getLiveChannels(hostname)
                .filter(c -> mountId.equals(c.getMountId()) && c.getBranchId() == null)
                .collect(Collectors.<Channel>toList());
    }

    /**
     * Collects the ids into a set and keeps host channels whose id is in it. Preview channels are
     * not excluded here. An empty list yields an empty result, so reintegrate and update then
     * return empty maps.
     */
    private List<Channel> getChannels(String hostname, List<ChannelInfo> channelInfos) {
        final Set<String> channelIds = channelInfos.stream().map(ProjectItemInfo::getId)
                .collect(Collectors.toSet());

        return getChannels(hostname, channel -> channelIds.contains(channel.getId()))
                .collect(Collectors.<Channel>toList());
    }

    @Override
    public boolean lockChannels(final Project project, final Session systemSession) {
        return getEnterpriseChannelService().lockChannels(project.getId(), systemSession);
    }

    @Override
    public void lockChannels(final Set<Channel> channels, final Session session) throws IllegalArgumentException, WpmWorkflowException {
        getEnterpriseChannelService().lockChannels(channels, session);
    }

    @Override
    public boolean unlockChannels(Project project, Session session) {
        return getEnterpriseChannelService().unlockChannels(project.getId(), session);
    }

    @Override
    public void unlockChannels(Set<Channel> channels, Session session) throws IllegalArgumentException, WpmWorkflowException {
        getEnterpriseChannelService().unlockChannels(channels, session);
    }

    @Override
    public boolean deleteChannels(Project project, Session session) {
        return getEnterpriseChannelService().deleteChannels(project.getId(), session);
    }
}
