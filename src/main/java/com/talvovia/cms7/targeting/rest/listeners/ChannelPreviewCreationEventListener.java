/*
 * Locks each container of a newly created preview configuration that holds a running experiment.
 * onChannelEvent ignores other event types and events that already carry an exception. It then
 * derives the preview configuration path, lists that configuration's containers through the
 * injected configuration service and inspects each container's items. The first item with a
 * running experiment causes the container to be locked, and the rest of that container's items are
 * skipped. Repository errors are only logged and are not set on the event.
 */
package com.talvovia.cms7.targeting.rest.listeners;

import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.services.HstConfigurationService;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.LockHelper;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelPreviewCreationEventListener extends AbstractEventListener {

    private static final Logger log = LoggerFactory.getLogger(ChannelPreviewCreationEventListener.class);
    /**
     * A single lock helper per listener instance, reused for every event.
     */
    private final LockHelper lockHelper = new LockHelper();

    private HstConfigurationService hstConfigurationService;

    @Override
    Logger getLogger() {
        return log;
    }

    @Subscribe
    public void onChannelEvent(final ChannelEvent event) {
        if (event.getException() != null) {
            return;
        }

        final String mountId = event.getEditingMount().getIdentifier();
        final ChannelEvent.ChannelEventType type = event.getChannelEventType();
        if (type != ChannelEvent.ChannelEventType.PREVIEW_CREATION) {
            log.debug("Skipping ChannelEvent '{}' because type is not equal to {}.",
                     type, ChannelEvent.ChannelEventType.PREVIEW_CREATION);
            return;
        }
        log.debug("{} type received for mountId {}", type, mountId);
        try {
            final HstRequestContext requestContext = event.getRequestContext();
            final Session session = requestContext.getSession();
            // the editing site's configuration path may point to the regular configuration
            // instead of its preview, so derive the preview path from it
            final String configurationPath = event.getEditingPreviewSite().getConfigurationPath();
            final String previewConfigurationPath;
            // Example: "/x/shop" becomes "/x/shop-preview", while a path that already ends in
            // "-preview" is used unchanged.
            if (configurationPath.endsWith("-preview")) {
                previewConfigurationPath = configurationPath;
            } else {
                previewConfigurationPath = configurationPath + "-preview";
            }
            // Without a preview node there are no containers to inspect, so it logs a warning and
            // returns.
            if (! session.nodeExists(previewConfigurationPath)) {
                log.warn("Expected preview configuration to exist at '{}'. Does not exist. Return", previewConfigurationPath);
                return;
            }

            // getting all containers of the newly created preview
            final List<Node> previewContainers = hstConfigurationService.getContainerNodes(session, previewConfigurationPath);
            log.info("Found '{}' preview containers. Inspecting running experiments now.", previewContainers.size());

            for (final Node container : previewContainers) {
                for (Node containerItem : new NodeIterable(container.getNodes())) {
                    final JcrExperiment experiment = findExperimentsForContainerItem(session, containerItem);
                    // Null covers items that name no experiment or whose experiment cannot be
                    // resolved; experiments that are not running need no lock.
                    if (experiment == null || !experiment.isRunning()) {
                        continue;
                    }
                    // one running experiment is enough to lock the container
                    lockHelper.acquireLock(container, "hippo-relevance", 0L);
                    // Leaving the inner loop means each container is locked at most once, whatever
                    // number of running experiments it holds.
                    break;
                }
            }
        } catch (RepositoryException e) {
            // The failure is only logged; the event keeps no exception, and containers after the
            // failing one are not inspected.
            log.error("RepositoryException while processing channel event '{}'", event, e);
        }
    }

    @SuppressWarnings("unused")
    public void setHstConfigurationService(HstConfigurationService hstConfigurationService) {
        this.hstConfigurationService = hstConfigurationService;
    }
}
