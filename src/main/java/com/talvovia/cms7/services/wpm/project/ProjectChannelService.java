/*
 * Declares the channel operations that project workflows rely on. It lists the channels of a host,
 * branches a master channel for a project, and merges branch changes back (reintegrate) or pulls
 * master changes in (update), keyed by mount id. It also deletes a branch and locks, unlocks or
 * deletes channels either for a whole project or for an explicit set.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.hst.BranchResult;
import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.MergeDTO;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.jcr.Session;

import org.talvovia.cms7.services.hst.Channel;

public interface ProjectChannelService {
    /**
     * Returns the host's channels that pass the filter.
     */
    Stream<Channel> getChannels(String hostname, Predicate<Channel> filter);

    Stream<Channel> getLiveChannels(String hostname);

    BranchResult branch(String hostname, String mountId, String branchId, Session session);

    Map<String, MergeResult> reintegrate(MergeDTO mergeDTO, final Session systemSession);

    Map<String, MergeResult> update(MergeDTO mergeDTO, Session systemSession);

    BranchResult delete(String hostname, String mountId, String branchId, Session systemSession);

    /**
     * The Project overloads act on all channels tied to the project's id and report success as a
     * boolean. The Set overloads act on the given channels and declare exceptions instead.
     */
    boolean lockChannels(Project project, Session systemSession);

    void lockChannels(Set<Channel> channels, Session session) throws IllegalArgumentException, WpmWorkflowException;

    boolean unlockChannels(Project project, Session session);

    void unlockChannels(Set<Channel> channels, Session session) throws IllegalArgumentException, WpmWorkflowException;

    boolean deleteChannels(Project project, Session systemSession);
}
