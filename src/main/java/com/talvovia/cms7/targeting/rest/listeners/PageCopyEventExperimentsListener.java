/*
 * Removes the experiment parameter from container items after a page copy, so that copied items no
 * longer name an experiment; the experiment nodes themselves are not touched. Repository failures
 * are set on the event.
 */
package com.talvovia.cms7.targeting.rest.listeners;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.hippoecm.hst.pagecomposer.jaxrs.api.PageCopyContext;
import org.hippoecm.hst.pagecomposer.jaxrs.api.PageCopyEvent;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageCopyEventExperimentsListener extends AbstractEventListener {

    private static final Logger log = LoggerFactory.getLogger(PageCopyEventExperimentsListener.class);

    @Override
    Logger getLogger() {
        return log;
    }

    @Subscribe
    public void onPageCopyEvent(final PageCopyEvent event) {
        if (event.getException() != null) {
            return;
        }

        final PageCopyContext pageCopyContext = event.getPageCopyContext();
        try {
            final Session session = pageCopyContext.getRequestContext().getSession();

            // Only containers with pending changes below the target mount's site configuration are
            // examined, which limits the cleanup to nodes changed in this session.
            final List<Node> changedPreviewContainers = findChangedPreviewContainers(session, pageCopyContext.getTargetMount().getHstSite());
            for (Node changedPreviewContainer : changedPreviewContainers) {
                for (Node containerItem : new NodeIterable(changedPreviewContainer.getNodes())) {
                    // Children that are not container items are skipped with a warning before any
                    // parameters are read.
                    if (!containerItem.isNodeType("hst:containeritemcomponent")) {
                        log.warn("Expected node type '{}' for '{}' but was '{}'. Skiping it.", "hst:containeritemcomponent", containerItem.getPath(), containerItem.getPrimaryNodeType().getName());
                        continue;
                    }
                    removeExperimentReference(containerItem);
                }
            }
        } catch (RepositoryException e) {
            // The first repository failure stops the cleanup, leaving later items unchanged, and
            // is recorded on the event wrapped as a runtime exception.
            event.setException(new RuntimeRepositoryException(e));
        }
    }
}
