package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.repository.wpm.project.ProjectJcrUtils;

import java.util.Set;

import javax.jcr.Session;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.observation.CmsEventDispatcherService;

/**
 * A {@link CmsContentEditorNotifier} which uses the CmsEventDispatcherService
 */
public class CmsContentEditorNotifierImpl implements CmsContentEditorNotifier {

    private Session sharedSystemSession;

    /**
     * setter to inject the shared system session as dependency
     */
    public void setSharedSystemSession(Session sharedSystemSession) {
        this.sharedSystemSession = sharedSystemSession;
    }

    @Override
    public void dispatchEvents(final Set<String> itemIds) {
        final CmsEventDispatcherService cmsEventDispatcherService =
                HippoServiceRegistry.getService(CmsEventDispatcherService.class);
        if (cmsEventDispatcherService != null) {
            // the shared session is used by other threads as well
            synchronized (sharedSystemSession) {
                // Only nodes of type hippo:handle are looked up for the given ids.
                cmsEventDispatcherService.events(ProjectJcrUtils.getNodes(itemIds, "hippo:handle", sharedSystemSession));
            }
        }
    }

}
