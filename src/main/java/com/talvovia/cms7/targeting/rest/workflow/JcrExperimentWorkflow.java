/*
 * Applies the complete, publish and discard actions to a list of targeting experiments and keeps
 * the HST container component that holds them in step. Each public action walks the experiments
 * and branches on each one's ExperimentState. Completing stamps the stop time and user, and can
 * strip all variants but one from the container items' parameters. Publishing starts CREATED
 * experiments and removes COMPLETED ones, while discarding removes CREATED ones and turns
 * COMPLETED ones back to RUNNING. Container item edits go through HstComponentParameters and are
 * written with setNodeChanges, and swapLocks moves the container lock between the current CMS user
 * and the "hippo-relevance" user.
 */
package com.talvovia.cms7.targeting.rest.workflow;

import com.google.common.collect.Lists;
import com.talvovia.cms7.targeting.TargetingParameterUtil;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.model.PersonaId;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientError;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientException;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.ContainerItemHelper;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.LockHelper;
import org.hippoecm.hst.pagecomposer.jaxrs.util.HstComponentParameters;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrExperimentWorkflow {

    static final Logger log = LoggerFactory.getLogger(JcrExperimentWorkflow.class);

    /**
     * Container whose child items carry experiment parameters; it is null after the
     * single-experiment constructor, so variant stripping, parameter cleanup and lock swaps return
     * early.
     */
    private final Node containerNode;
    private final List<JcrExperiment> experiments;
    private final ContainerItemHelper containerItemHelper;
    private final LockHelper lockHelper = new LockHelper();

    public JcrExperimentWorkflow(final Node containerNode, final List<JcrExperiment> experiments,
                                 final ContainerItemHelper containerItemHelper) throws RepositoryException {
        // Child items and the lock property are read from this node, so any other node type is
        // rejected with a ClientException carrying INVALID_NODE_TYPE.
        if (!containerNode.isNodeType("hst:containercomponent")) {
            final String msg = String.format("Expected node '%s' to be of type '%s' but was '%s'", containerNode.getPath(), "hst:containercomponent", containerNode.getPrimaryNodeType().getName());
            log.warn(msg);
            throw new ClientException(msg, ClientError.INVALID_NODE_TYPE);
        }
        this.containerNode = containerNode;
        this.experiments = experiments;
        this.containerItemHelper = containerItemHelper;
    }

    public JcrExperimentWorkflow(final JcrExperiment experiment, final ContainerItemHelper containerItemHelper)
            throws RepositoryException {
        // Without a container only the experiment's own state is changed; every node and lock step
        // below checks for this null.
        this.containerNode = null;
        this.experiments = Lists.newArrayList(experiment);
        this.containerItemHelper = containerItemHelper;
    }

    /**
     * Complete the corresponding experiments.
     *
     * @param keepOnlyVariantId if not null, keep only this variant in the corresponding container item's preview parameters.
     * @throws RepositoryException exception
     */
    public void complete(final String keepOnlyVariantId) throws RepositoryException {
        for (JcrExperiment experiment : experiments) {
            // Only RUNNING experiments are completed; experiments in any other state are skipped
            // silently.
            if (ExperimentState.RUNNING.equals(experiment.getState())) {
                // Needs an active HST request context, because the user id comes from its session.
                String userID = RequestContextProvider.get().getSession().getUserID();
                experiment.setState(ExperimentState.COMPLETED);
                experiment.setStopTime(System.currentTimeMillis());
                experiment.setUser(userID);

                if (keepOnlyVariantId != null) {
                    removeExperimentVariants(experiment, keepOnlyVariantId);
                }

                // The lock passes from "hippo-relevance" to the current CMS user; this runs once
                // per completed experiment, and swapLocks skips repeats.
                setCmsUserLock();
            }
        }
    }

    private void removeExperimentVariants(final JcrExperiment experiment, final String keepOnlyVariantId) throws RepositoryException {
        if (containerNode == null) {
            return;
        }
        // Only items whose experiment parameter under the empty prefix equals this experiment's id
        // are edited.
        for (Node containerItem : new NodeIterable(containerNode.getNodes())) {
            final HstComponentParameters previewParameters = new HstComponentParameters(containerItem, containerItemHelper);
            if (containsExperiment(previewParameters, experiment.getId())) {
                removeExperimentVariants(experiment, keepOnlyVariantId, previewParameters);
            }
        }
    }

    private void removeExperimentVariants(final JcrExperiment experiment, final String keepOnlyVariantId,
                                          final HstComponentParameters componentParameters) throws RepositoryException {
        // complete() never passes null here, but an empty string would reach this point and is
        // rejected.
        if (StringUtils.isEmpty(keepOnlyVariantId)) {
            throw new IllegalArgumentException("The 'keepOnlyVariantId' argument must not be null or empty");
        }

        // If the kept id parses as a default persona but is not the default prefix itself, its
        // values move to the empty prefix to become the item's defaults. The experiment id is then
        // set again there, so containsExperiment still matches the item.
        if( PersonaId.parse(keepOnlyVariantId).isDefault() && !isDefaultA(keepOnlyVariantId)) {
            componentParameters.renamePrefix(keepOnlyVariantId, "");
            componentParameters.setValue("", TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME, experiment.getId());
        }

        // Drops every variant prefix except the default prefix and the kept one. Example: with
        // variants A (default prefix), B and C and keepOnlyVariantId B, only C's prefix is
        // removed.
        experiment.getExperimentComponent().getVariants().stream()
                .filter(id -> !isDefaultA(id))
                .filter(id -> !id.equals(keepOnlyVariantId))
                .forEach(componentParameters::removePrefix);

        // Nothing reaches the node until this call writes the accumulated parameter edits.
        componentParameters.setNodeChanges();
    }

    private boolean isDefaultA(String variantId) {
        return HstComponentParameters.isDefaultPrefix(variantId);
    }

    /**
     * Publish the experiments.
     * <ul>
     * <li>For CREATED experiments, set state to RUNNING and set hippo-relevance user.</li>
     * <li>For RUNNING experiments, do nothing.</li>
     * <li>For COMPLETED experiments, remove them.</li>
     * </ul>
     *
     * @throws RepositoryException exception
     */
    public void publish() throws RepositoryException {
        // Set when any CREATED or RUNNING experiment remains, so the lock is moved to
        // "hippo-relevance" once after the loop.
        boolean setOrKeepExperimentsLock = false;
        for (JcrExperiment experiment : experiments) {
            switch (experiment.getState()) {
                case CREATED:
                    setOrKeepExperimentsLock = true;
                    experiment.setStartTime(System.currentTimeMillis());
                    experiment.setState(ExperimentState.RUNNING);
                    experiment.setUser("hippo-relevance");
                    break;
                case RUNNING:
                    setOrKeepExperimentsLock = true;
                    break;
                case COMPLETED:
                    // Deletes the experiment and clears its id from matching preview items and
                    // their live counterparts.
                    removeExperiment(experiment);
                    break;
                case UNKNOWN:
                    // UNKNOWN experiments are only logged and do not affect the lock decision.
                    log.warn("Cannot determine action for experiment, id = {}", experiment.getId());
                    break;
            }
        }
        if (setOrKeepExperimentsLock) {
            setExperimentsLock();
        }
    }

    private void removeExperiment(final JcrExperiment experiment) throws RepositoryException {
        // Read before remove(), since the id is still needed to find the items that reference it.
        final String removedExperimentId = experiment.getId();
        // The experiment is removed even when there is no container to clean up.
        experiment.remove();
        if (containerNode == null) {
            return;
        }
        for (Node containerItem : new NodeIterable(containerNode.getNodes())) {
            final HstComponentParameters previewParameters = new HstComponentParameters(containerItem, containerItemHelper);
            if (containsExperiment(previewParameters, removedExperimentId)) {
                removeExperiment(previewParameters);
                // The live copy is cleared as well when it exists, so neither preview nor live
                // keeps the removed id.
                Node liveContainerItem = getLiveContainerItem(containerItem);
                if (liveContainerItem != null) {
                    final HstComponentParameters liveParameters = new HstComponentParameters(liveContainerItem, containerItemHelper);
                    removeExperiment(liveParameters);
                }
            }
        }
    }

    private static boolean containsExperiment(final HstComponentParameters componentParameters, final String experimentId) {
        // Only the value under the empty prefix is checked; a missing value gives false because
        // equals(null) is false.
        final String componentExperimentId = componentParameters.getValue("", TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME);
        return experimentId.equals(componentExperimentId);
    }

    private static void removeExperiment(final HstComponentParameters componentParameters) throws RepositoryException {
        componentParameters.remove("", TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME);
        componentParameters.setNodeChanges();
    }

    /**
     * Derives the live path by dropping "-preview": for example ".../site-preview/main/item"
     * becomes ".../site/main/item". replace changes every occurrence, and a path without
     * "-preview/" gives null with a warning.
     */
    private Node getLiveContainerItem(final Node containerItem) throws RepositoryException {
        final String absPreviewPath = containerItem.getPath();
        if (!absPreviewPath.contains("-preview/")) {
            log.warn("Unexpected preview container item path '{}'", absPreviewPath);
            return null;
        }
        final String absLivePath = absPreviewPath.replace("-preview/", "/");
        try {
            return containerItem.getSession().getNode(absLivePath);
        } catch (PathNotFoundException e) {
            log.info("No live container item found for '{}'. Return null.", absLivePath);
            return null;
        }
    }

    /**
     * Discard the experiments.
     * <ul>
     * <li>For CREATED experiments, remove them.</li>
     * <li>For RUNNING experiments, do nothing.</li>
     * <li>For COMPLETED experiments, re-set state to RUNNING and
     * set hippo-relevance user.</li>
     * </ul>
     *
     * @throws RepositoryException exception
     */
    public void discard() throws RepositoryException {
        // Set when a RUNNING or COMPLETED experiment stays, so the lock ends with
        // "hippo-relevance" after the loop.
        boolean setOrKeepExperimentsLock = false;
        for (JcrExperiment experiment : experiments) {
            switch (experiment.getState()) {
                case CREATED:
                    // Uses the same removal as publish, clearing the id from preview and live
                    // items.
                    removeExperiment(experiment);
                    break;
                case RUNNING:
                    setOrKeepExperimentsLock = true;
                    break;
                case COMPLETED:
                    setOrKeepExperimentsLock = true;
                    // A COMPLETED experiment goes back to RUNNING under "hippo-relevance"; its
                    // stop time is left as set by complete().
                    experiment.setState(ExperimentState.RUNNING);
                    experiment.setUser("hippo-relevance");
                    setExperimentsLock();
                    break;
                case UNKNOWN:
                    log.warn("Cannot determine action for experiment, id = {}", experiment.getId());
                    break;
            }
        }
        if (setOrKeepExperimentsLock) {
            setExperimentsLock();
        }
    }

    /**
     * Hands the container lock from the current CMS user to "hippo-relevance".
     */
    private void setExperimentsLock() throws RepositoryException, ClientException {
        String cmsUserId = RequestContextProvider.get().getSession().getUserID();
        swapLocks(cmsUserId, "hippo-relevance");
    }

    /**
     * Reverse of setExperimentsLock: "hippo-relevance" gives the lock to the current CMS user.
     */
    private void setCmsUserLock() throws RepositoryException, ClientException {
        String cmsUserId = RequestContextProvider.get().getSession().getUserID();
        swapLocks("hippo-relevance", cmsUserId);
    }

    private void swapLocks(String from, String to) throws RepositoryException {
        if (containerNode == null) {
            return;
        }
        // A lock already held by the target user means an earlier experiment in the same container
        // swapped it, so no work is done.
        String existingLock = JcrUtils.getStringProperty(containerNode, "hst:lockedby", null);
        if (!to.equals(existingLock)) {
            // Acquire as from, release, then acquire as to, so the node ends up locked by to.
            lockHelper.acquireLock(containerNode, from, 0);
            lockHelper.unlock(containerNode);
            lockHelper.acquireLock(containerNode, to, 0);
            log.info("Successfully swapped locks for user '{}' and set them to user '{}' for component '{}'.", from, to, containerNode.getPath());
        } else {
            log.debug("Lock for '{}' is already swapped to '{}', most likely due to another experiment in the same container.", containerNode.getPath(), to);
        }
    }
}
