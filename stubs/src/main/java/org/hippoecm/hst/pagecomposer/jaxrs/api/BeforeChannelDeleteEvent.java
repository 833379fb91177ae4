// Stand-in for the host's event posted before a channel is deleted; a listener may set an exception to stop it.
package org.hippoecm.hst.pagecomposer.jaxrs.api;

import java.util.List;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.talvovia.cms7.services.hst.Channel;

public class BeforeChannelDeleteEvent {

    private final Channel channel;
    private final List<Mount> mounts;
    private final HstRequestContext requestContext;
    private RuntimeException exception;

    public BeforeChannelDeleteEvent(final Channel channel, final List<Mount> mounts, final HstRequestContext requestContext) {
        this.channel = channel;
        this.mounts = mounts;
        this.requestContext = requestContext;
    }

    public Channel getChannel() {
        return channel;
    }

    public List<Mount> getMounts() {
        return mounts;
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
