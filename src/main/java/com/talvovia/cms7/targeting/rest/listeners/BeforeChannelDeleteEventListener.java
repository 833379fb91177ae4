/*
 * Cleans up targeting data tied to a channel before that channel is deleted. onBeforeChannelDelete
 * first collects the ids of page goals whose mount id belongs to one of the channel's mounts. It
 * then walks the container items of the channel's configuration and keeps those whose experiment
 * uses one of those goals. For each, it removes the experiment node and the item's reference, and
 * only afterwards deletes the goals through the goal store. A repository failure while removing
 * experiments ends the run and is recorded on the event, while failing goal deletions are only
 * logged per goal. Both services come in through setters and must be set before events arrive.
 */
package com.talvovia.cms7.targeting.rest.listeners;

import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalNotFoundException;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalStore;
import com.talvovia.cms7.targeting.model.goals.Goal;
import com.talvovia.cms7.targeting.model.goals.PageGoal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.hippoecm.hst.pagecomposer.jaxrs.api.BeforeChannelDeleteEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.services.HstConfigurationService;
import org.talvovia.cms7.services.eventbus.Subscribe;
import org.talvovia.cms7.services.hst.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeforeChannelDeleteEventListener extends AbstractEventListener {

    private static final Logger log = LoggerFactory.getLogger(BeforeChannelDeleteEventListener.class);

    private HstConfigurationService hstConfigurationService;
    private GoalStore goalStore;

    @Override
    Logger getLogger() {
        return log;
    }

    @Subscribe
    public void onBeforeChannelDelete(final BeforeChannelDeleteEvent event) {
        // Nothing is cleaned up once another handler has recorded a failure on the event.
        if (event.getException() != null) {
            return;
        }
        final Channel channel = event.getChannel();
        try {
            final Session session = event.getRequestContext().getSession();
            // The goal ids are computed once and shared by both steps, so the experiments removed
            // are exactly those bound to the goals about to be deleted.
            final Set<String> goalIdsToDelete = findPageGoalsByMounts(event.getMounts());
            deleteExperiments(session, channel, goalIdsToDelete);
            deleteGoals(session, goalIdsToDelete);
        } catch (IllegalArgumentException e) {
            logException(channel, e);
        } catch (RepositoryException e) {
            logException(channel, e);
            event.setException(new RuntimeRepositoryException(e));
        }
    }

    /**
     * Deletes each goal on its own; a missing goal or a repository error is logged and the loop
     * goes on with the rest, so this method never throws.
     */
    private void deleteGoals(final Session session, final Set<String> goalIds) {
        goalIds.forEach(id -> {
            try {
                goalStore.deleteGoal(id, session);
            } catch (GoalNotFoundException | RepositoryException e) {
                log.error("Failed to delete goal {}: {}", id, e.getMessage());
            }
        });
    }

    /**
     * Lists the containers of the channel's HST configuration and selects the items whose
     * experiment targets a deleted goal. An experiment whose goal id cannot be read is left out of
     * the deletion rather than aborting the run.
     */
    private void deleteExperiments(final Session session, final Channel channel, final Set<String> deletedGoalIds) throws RepositoryException {
        final String configurationPath = channel.getHstConfigPath();
        final List<Node> containerNodes = hstConfigurationService.getContainerNodes(session, configurationPath);
        // filter out those container items that are associated with the
        // goals, which are to be deleted
        final List<ExperimentContainerItem> experimentContainerItems = getExperimentContainerItems(session, containerNodes)
                .stream()
                .filter(experimentContainerItem -> {
                    final JcrExperiment experiment = experimentContainerItem.getExperiment();
                    try {
                        final String goalId = experiment.getGoalId();
                        // Example: with goals {g1, g2} to delete, an experiment on g1 is kept for
                        // removal and one on g3 is filtered out.
                        return deletedGoalIds.contains(goalId);
                    } catch (RepositoryException e) {
                        log.error("Cannot obtain goalId of the experiment {}:", experiment.getId(), e);
                        return false;
                    }
                })
                .collect(Collectors.toList());
        deleteExperiments(session, experimentContainerItems);
    }

    /**
     * Only PageGoal instances can match, compared by mount id against the given mounts'
     * identifiers. Example: mounts m1 and m2, with page goal A on m1 and B on m3, yield only A's
     * id. An empty mount list yields an empty set.
     */
    private Set<String> findPageGoalsByMounts(final List<Mount> mounts) throws RepositoryException {
        final List<String> mountIds = mounts.stream()
                .map(Mount::getIdentifier)
                .collect(Collectors.toList());

        final Collection<Goal> goals = goalStore.getGoals().values();
        return goals.stream()
                .filter(goal -> goal instanceof PageGoal)
                .map(goal -> (PageGoal)goal)
                .filter(pageGoal -> mountIds.contains(pageGoal.getMountId()))
                .map(Goal::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Looks only at direct children of each container and pairs an item with its experiment; items
     * for which the base helper returns null are dropped.
     */
    private List<ExperimentContainerItem> getExperimentContainerItems(final Session session, final List<Node> containerNodes) throws RepositoryException {
        final List<ExperimentContainerItem> experimentContainerItems = new ArrayList<>();
        for (Node containerNode : containerNodes) {
            final NodeIterator containerItems = containerNode.getNodes();
            while (containerItems.hasNext()) {
                final Node containerItem = containerItems.nextNode();
                final JcrExperiment jcrExperiment = findExperimentsForContainerItem(session, containerItem);
                if (jcrExperiment != null) {
                    experimentContainerItems.add(new ExperimentContainerItem(jcrExperiment, containerItem));
                }
            }
        }
        return experimentContainerItems;
    }

    /**
     * For each pair, removes the experiment node first and then the item's reference. The first
     * failure is logged and rethrown, so the remaining pairs are not processed and earlier
     * removals are not undone here.
     */
    private void deleteExperiments(final Session session, final List<ExperimentContainerItem> experimentContainerItems) throws RepositoryException {
        final Node experimentsRoot = session.getNode("/targeting:targeting/targeting:experiments");
        for (ExperimentContainerItem experimentContainerItem : experimentContainerItems) {
            final JcrExperiment experiment = experimentContainerItem.getExperiment();
            final Node containerItem = experimentContainerItem.getContainerItem();
            final String experimentId = experiment.getId();
            try {
                // The experiment was found under this root during lookup, so its node is expected
                // to still be there.
                experimentsRoot.getNode(experimentId).remove();
                // remove experiment reference from the container item
                removeExperimentReference(containerItem);
            } catch (RepositoryException e) {
                if (log.isDebugEnabled()) {
                    log.error("Cannot remove experiment '{}': ", experimentId, e);
                } else {
                    log.error("Cannot remove experiment '{}': {}", experimentId, e.getMessage());
                }
                throw e;
            }
        }
    }

    /**
     * The stack trace is logged only when debug is enabled; otherwise just the message is logged.
     */
    private void logException(final Channel channel, final Exception e) {
        if (log.isDebugEnabled()) {
            log.error("Cannot delete experiments in the channel '{}'", channel.getId(), e);
        } else {
            log.error("Cannot delete experiments in the channel '{}': {}", channel.getId(), e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void setHstConfigurationService(HstConfigurationService hstConfigurationService) {
        this.hstConfigurationService = hstConfigurationService;
    }

    public void setGoalStore(final GoalStore goalStore) {
        this.goalStore = goalStore;
    }

    /**
     * Links an experiment to the container item that references it, so that deletion can clear
     * both sides.
     */
    private static class ExperimentContainerItem {
        private final JcrExperiment experiment;
        private final Node containerItem;

        ExperimentContainerItem(final JcrExperiment experiment, final Node containerItem) {
            this.experiment = experiment;
            this.containerItem = containerItem;
        }

        JcrExperiment getExperiment() {
            return experiment;
        }

        Node getContainerItem() {
            return containerItem;
        }
    }
}
