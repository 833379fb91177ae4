/*
 * Shared base for the targeting channel-event listeners. Each instance registers itself with the
 * HST channel event listener registry on init and removes itself on destroy. It gives subclasses
 * three helpers that work on a JCR session. findChangedPreviewContainers narrows the session's
 * pending changes to container nodes below a site's configuration path.
 * findExperimentsForContainerItem resolves the experiment a container item names in its component
 * parameters, and removeExperimentReference strips that parameter again. Both parameter helpers
 * need the container item helper injected first, and each subclass supplies the logger all three
 * helpers write to.
 */
package com.talvovia.cms7.targeting.rest.listeners;

import com.talvovia.cms7.targeting.TargetingParameterUtil;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEventListenerRegistry;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.ContainerItemHelper;
import org.hippoecm.hst.pagecomposer.jaxrs.util.HstComponentParameters;
import org.hippoecm.hst.util.JcrSessionUtils;
import org.slf4j.Logger;

abstract class AbstractEventListener {

    /**
     * Injected through the setter and passed to every HstComponentParameters built here and to the
     * workflows built in subclasses; it stays null until set.
     */
    private ContainerItemHelper containerItemHelper;

    @SuppressWarnings("unused")
    public void init() {
        // Once registered, the registry can deliver events to this instance's subscribed methods;
        // destroy reverses it.
        ChannelEventListenerRegistry.get().register(this);
    }

    @SuppressWarnings("unused")
    public void destroy() {
        ChannelEventListenerRegistry.get().unregister(this);
    }

    @SuppressWarnings("unused")
    public void setContainerItemHelper(final ContainerItemHelper containerItemHelper) {
        this.containerItemHelper = containerItemHelper;
    }

    public ContainerItemHelper getContainerItemHelper() {
        return containerItemHelper;
    }

    /**
     * Each subclass returns its own static logger, so the shared helpers log under the subclass's
     * name.
     */
    abstract Logger getLogger();

    /**
     * Walks every path with unsaved changes in the session and keeps a node only when it passes
     * three checks in order: under the configuration path, still present, of container type. The
     * order matters because getNode is only safe after nodeExists. When nothing qualifies the
     * result is an empty list, not null.
     */
    protected List<Node> findChangedPreviewContainers(final Session session, final HstSite site) throws RepositoryException {
        final List<Node> changedPreviewContainers = new ArrayList<>();
        final String[] pendingChangePaths = JcrSessionUtils.getPendingChangePaths(session, false);

        final String previewConfigurationPath = site.getConfigurationPath();

        for (String pendingChangePath : pendingChangePaths) {
            // The appended slash keeps sibling paths sharing the prefix out: with configuration
            // path /a/site, a change at /a/site-preview/x is skipped while /a/site/x passes, and
            // the configuration node itself is skipped too.
            if (!pendingChangePath.startsWith(previewConfigurationPath + "/")) {
                    getLogger().debug("Skip changed path '{}' because only events below '{}' are taken into account.", pendingChangePath, previewConfigurationPath);
                continue;
            }

            // A pending path can have no node, for instance after a removal, and getNode would
            // throw PathNotFoundException for it.
            if (!session.nodeExists(pendingChangePath)) {
                getLogger().debug("Skip changed path '{}' because cannot be found.", pendingChangePath);
                continue;
            }

            final Node changedNode = session.getNode(pendingChangePath);
            // Only containers are returned; changed items or other configuration nodes are dropped
            // here, so callers iterate each container's children themselves.
            if (!changedNode.isNodeType("hst:containercomponent")) {
                getLogger().debug("Skip changed path '{}' because it does not belong to a node of type '{}'.",
                        pendingChangePath, "hst:containercomponent");
                continue;
            }
            getLogger().debug("Found changed HST container '{}'", changedNode.getPath());
            changedPreviewContainers.add(changedNode);
        }
        return changedPreviewContainers;
    }

    /**
     * Returns null in four cases: the node is not a container item, it names no experiment, the
     * named id has no node under the experiments root, or that node is not a targeting:experiment.
     * Callers must treat null as "no experiment".
     */
    protected JcrExperiment findExperimentsForContainerItem(final Session session, final Node containerItem) throws RepositoryException {
        if (!containerItem.isNodeType("hst:containeritemcomponent")) {
            getLogger().warn("Expected node type '{}' for '{}' but was '{}'. Skiping it.", "hst:containeritemcomponent", containerItem.getPath(), containerItem.getPrimaryNodeType().getName());
            return null;
        }

        // Fetched before the parameter lookup, so a missing experiments root throws even for items
        // that name no experiment.
        final Node experimentsRoot = session.getNode("/targeting:targeting/targeting:experiments");
        final HstComponentParameters parameters = new HstComponentParameters(containerItem, getContainerItemHelper());
        // Only the "hippo-default" prefix is consulted; values under other prefixes are ignored.
        final String experimentId = parameters.getValue("hippo-default",
                TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME);
        if (experimentId == null) {
            return null;
        }

        getLogger().debug("Experiment '{}' configured for changed container item '{}'",
                experimentId, containerItem.getPath());

        // The parameter value is used directly as the child node name below the experiments root.
        if (!experimentsRoot.hasNode(experimentId)) {
            getLogger().warn("Configured experiment '{}' for changed container item '{}' cannot be found below '{}'.",
                    experimentId, containerItem.getPath(), "/targeting:targeting/targeting:experiments");
            return null;
        }

        Node experiment = experimentsRoot.getNode(experimentId);
        if (!experiment.isNodeType("targeting:experiment")) {
            getLogger().warn("Expected experiment of type '{}' but was of type '{}'. Skipping it.",
                    "targeting:experiment", experiment.getPrimaryNodeType().getName());
            return null;
        }

        return new JcrExperiment(experiment);
    }

    /**
     * Does nothing but log at debug when the item names no experiment, so calling it on any
     * container item is harmless.
     */
    protected void removeExperimentReference(final Node containerItem) throws RepositoryException {
        final HstComponentParameters parameters = new HstComponentParameters(containerItem, getContainerItemHelper());
        final String experimentId = parameters.getValue("hippo-default",
                TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME);
        if (experimentId == null) {
            getLogger().debug("ContainerItem '{}' does not have an experiment configured. Nothing to be done.",
                    containerItem.getPath());
            return;
        }

        getLogger().info("ContainerItem '{}' which is part of the copied page contains an experiment, which will be removed now.", containerItem.getPath());
        parameters.remove("", TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME);
        // Applies the in-memory parameter edit to the node's properties; without it the removal
        // would exist only in the parameters object.
        parameters.setNodeChanges();
    }
}
