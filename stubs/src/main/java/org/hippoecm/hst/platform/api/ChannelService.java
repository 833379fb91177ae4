// Stand-in for the host's channel service.
package org.hippoecm.hst.platform.api;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.cms7.services.hst.Channel;

public interface ChannelService {

    /**
     * The channels of the live mounts of a host group.
     */
    List<Channel> getLiveChannels(Session session, String hostGroup) throws RepositoryException;
}
