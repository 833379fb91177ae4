/*
 * Looks up the live channels of the current request's host group through the platform
 * ChannelService found in HippoServiceRegistry, then finds one channel by mount id or lists
 * target-page suggestions for a mount. Without a request context, or when the repository read
 * fails, the error is logged and an empty collection is returned, so callers get no channels
 * instead of an exception.
 */
package com.talvovia.cms7.targeting.experiments.service.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.sitemap.HstSiteMap;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.platform.api.ChannelService;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelUtil {

    static final Logger log = LoggerFactory.getLogger(ChannelUtil.class);

    private ChannelUtil() {};

    /**
     * Looked up from the registry on every call, not cached.
     */
    private static ChannelService getChannelService() {
        return HippoServiceRegistry.getService(PlatformServices.class).getChannelService();
    }

    public static Collection<Channel> getLiveChannels() {
        HstRequestContext requestContext = RequestContextProvider.get();
        if (requestContext == null) {
            log.error("Cannot get channels without request context");
            return Collections.emptyList();
        }

        try {
            // The request's own session and its virtual host's host group select which live
            // channels are returned.
            return getChannelService().getLiveChannels(requestContext.getSession(), requestContext.getVirtualHost().getHostGroupName());
        } catch (RepositoryException e) {
            log.error("Could not get channels", e);
            return Collections.emptyList();
        }
    }


    /**
     * Scans all live channels; StringUtils.equals is null-safe, and an empty Optional means no
     * match or no channels were read.
     */
    public static Optional<Channel> getChannel(String mountId) {
        final Collection<Channel> channels = getLiveChannels();
        return channels.stream().filter(channel -> StringUtils.equals(channel.getMountId(), mountId)).findAny();
    }

    /**
     * MountUtil.getMount throws IllegalStateException when there is no request context, the id
     * matches no preview mount, or the mount is not of type preview; suggestions are absolute
     * paths sorted case-insensitively.
     */
    public static List<String> getTargetPages(String mountId, String targetPagePrefix) {
        Mount mount = MountUtil.getMount(mountId);
        final HstSiteMap siteMap = mount.getHstSite().getSiteMap();
        return MountUtil.getSuggestions(targetPagePrefix, siteMap, mount.getHomePage());
    }
}
