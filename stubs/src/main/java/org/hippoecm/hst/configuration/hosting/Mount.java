// Stand-in for the host's mount: the entry point of a channel's site, in a plain model that the host's hst: configuration fills.
package org.hippoecm.hst.configuration.hosting;

import org.hippoecm.hst.configuration.site.HstSite;
import org.talvovia.cms7.services.hst.Channel;

/**
 * In the HST, Mount is an interface without setters; here each value is set by hand, and the type
 * starts as live.
 */
public class Mount {

    private String identifier;
    private String type = "live";
    private String homePage;
    private HstSite hstSite;
    private Channel channel;
    private VirtualHost virtualHost;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(final String homePage) {
        this.homePage = homePage;
    }

    public HstSite getHstSite() {
        return hstSite;
    }

    public void setHstSite(final HstSite hstSite) {
        this.hstSite = hstSite;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(final Channel channel) {
        this.channel = channel;
    }

    public VirtualHost getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(final VirtualHost virtualHost) {
        this.virtualHost = virtualHost;
    }

    @Override
    public String toString() {
        return "Mount[" + identifier + ", " + type + "]";
    }
}
