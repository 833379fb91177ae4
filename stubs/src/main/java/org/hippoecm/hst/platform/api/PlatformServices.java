// Stand-in for the host's platform services: access to channels and mounts of the delivery tier.
package org.hippoecm.hst.platform.api;

public interface PlatformServices {

    ChannelService getChannelService();

    MountService getMountService();
}
