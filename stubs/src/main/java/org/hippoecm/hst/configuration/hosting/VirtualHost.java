// Stand-in for the host's virtual host of a mount.
package org.hippoecm.hst.configuration.hosting;

/**
 * In the HST this type is an interface.
 */
public class VirtualHost {

    private final String hostGroupName;
    private final boolean contextPathInUrl;

    public VirtualHost(final String hostGroupName, final boolean contextPathInUrl) {
        this.hostGroupName = hostGroupName;
        this.contextPathInUrl = contextPathInUrl;
    }

    public String getHostGroupName() {
        return hostGroupName;
    }

    public boolean isContextPathInUrl() {
        return contextPathInUrl;
    }
}
