// Stand-in for the host's channel event: posted to the channel event listeners when a channel editor creates a
// preview, publishes or discards changes; a listener may set an exception to fail the action.
package org.hippoecm.hst.pagecomposer.jaxrs.api;

import java.util.List;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.core.request.HstRequestContext;

public class ChannelEvent {

    public enum ChannelEventType {
        PREVIEW_CREATION, PUBLISH, DISCARD
    }

    private final ChannelEventType channelEventType;
    private final List<String> userIds;
    private final Mount editingMount;
    private final HstSite editingPreviewSite;
    private final HstRequestContext requestContext;
    private RuntimeException exception;

    public ChannelEvent(final ChannelEventType channelEventType, final List<String> userIds, final Mount editingMount,
                        final HstSite editingPreviewSite, final HstRequestContext requestContext) {
        this.channelEventType = channelEventType;
        this.userIds = userIds;
        this.editingMount = editingMount;
        this.editingPreviewSite = editingPreviewSite;
        this.requestContext = requestContext;
    }

    public ChannelEventType getChannelEventType() {
        return channelEventType;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public Mount getEditingMount() {
        return editingMount;
    }

    public HstSite getEditingPreviewSite() {
        return editingPreviewSite;
    }

    public HstRequestContext getRequestContext() {
        return requestContext;
    }

    public RuntimeException getException() {
        return exception;
    }

    public void setException(final RuntimeException exception) {
        this.exception = exception;
    }
}
