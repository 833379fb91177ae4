/*
 * Adds page-goal checks after the shared read-only and name checks. The mount id must be non-blank
 * and resolve to a channel, and the target page must be non-blank and appear among the pages
 * ChannelUtil lists for that mount.
 */
package com.talvovia.cms7.targeting.experiments.repository.goal.validation;

import com.talvovia.cms7.targeting.experiments.repository.goal.GoalException;
import com.talvovia.cms7.targeting.experiments.service.GoalService;
import com.talvovia.cms7.targeting.experiments.service.utils.ChannelUtil;
import com.talvovia.cms7.targeting.model.goals.Goal;
import com.talvovia.cms7.targeting.model.goals.PageGoal;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.talvovia.cms7.services.hst.Channel;

public class PageGoalValidator extends AbstractGoalValidator {

    public PageGoalValidator(GoalService goalService) {
        super(goalService);

        // The mount id check is registered before the target page check, so the page check runs
        // only after a channel was found for the mount.
        addFieldValidator(this::validateMountId);
        addFieldValidator(this::validateTargetPage);
    }

    private void validateMountId(final List<Goal> currentGoals, final Goal goal) throws GoalException {

        final PageGoal pageGoal = validatePageGoalArgument(goal);
        final String mountId = pageGoal.getMountId();

        if (StringUtils.isBlank(mountId)) {
            throw new MissingFieldException("mountId");
        }

        if (!ChannelUtil.getChannel(mountId).isPresent()) {
            throw new ChannelNotFoundException(mountId);
        }
    }

    private void validateTargetPage(final List<Goal> currentGoals, final Goal goal) throws GoalException {

        final PageGoal pageGoal = validatePageGoalArgument(goal);
        final String validatingTargetPage = pageGoal.getTargetPage();

        if (StringUtils.isBlank(validatingTargetPage)) {
            throw new MissingFieldException("targetPage");
        }

        final List<String> targetPages = ChannelUtil.getTargetPages(pageGoal.getMountId(),
                validatingTargetPage);

        // Exact string match, so a page that differs in letter case from a listed page is reported
        // as not found.
        if (!targetPages.contains(validatingTargetPage)) {
            throw new PathNotFoundException(validatingTargetPage, getChannelName(pageGoal.getMountId()));
        }
    }

    /**
     * Looks the channel up again just to name it in the error; if it is gone since the mount
     * check, ChannelNotFoundException is thrown instead.
     */
    private static String getChannelName(final String mountId) throws ChannelNotFoundException {
        final Optional<Channel> channel = ChannelUtil.getChannel(mountId);
        if (channel.isPresent()) {
            return channel.get().getName();
        }

        throw new ChannelNotFoundException(mountId);
    }

    private PageGoal validatePageGoalArgument(final Goal goal) throws GoalException {
        if (!(goal instanceof PageGoal)) {
            // A plain GoalException with no ErrorStatus, unlike the field errors.
            throw new GoalException("Invalid argument type. It must be a descendant of " + PageGoal.class.getName());
        }

        return (PageGoal) goal;
    }
}
