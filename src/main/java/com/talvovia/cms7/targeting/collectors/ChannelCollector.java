/*
 * Records the channel of each request. getTargetingRequestData resolves the channel from the HST
 * request context and returns its name, falling back to the last segment of the channel path when
 * the name is blank. updateTargetingData then adds that string to the visitor's channel data. The
 * constructor rejects any id other than "channel".
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.ChannelDataImpl;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.util.HstRequestUtils;
import org.talvovia.cms7.services.hst.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the name of the {@link Channel} the visitors last requested/visited.
 */
public class ChannelCollector extends AbstractCollector<ChannelDataImpl, String> {
  private static final Logger log = LoggerFactory.getLogger(ChannelCollector.class);
  
  public static final String ID = "channel";

  public ChannelCollector(final String id, final Node node) throws RepositoryException {
    super(id);
    assertEqualIds(ID, id, ChannelCollector.class.getSimpleName(), node);
  }

  @Override
  public String getTargetingRequestData(final HttpServletRequest request, final boolean newVisitor, final boolean newVisit,
                                        final ChannelDataImpl previousTargetingData) {
    HstRequestContext hstRequestContext = HstRequestUtils.getHstRequestContext(request);

    if (hstRequestContext != null) {
      Channel channel = hstRequestContext.getResolvedMount().getMount().getChannel();

      if (channel != null) {
        String channelName = channel.getName();
        if (StringUtils.isNotBlank(channelName)) {
          return channelName;
        } else {
          log.debug("Found no name for Channel '{}'", channel.getId());
          String channelPath = channel.getChannelPath();
          if (StringUtils.isNotBlank(channelPath)) {
            int lastPathSeparatorIndex = channelPath.lastIndexOf('/');
            // The segment must be non-empty: for /content/channels/foo the last slash is at index
            // 17 of 21 characters, giving foo, while a path ending in a slash or with no slash at
            // all falls through to null.
            if (lastPathSeparatorIndex >= 0 && lastPathSeparatorIndex < channelPath.length() - 1) {
              return channelPath.substring(lastPathSeparatorIndex + 1);
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Unlike the terms collectors, this always returns data, creating an empty ChannelDataImpl on
   * the first call even when no channel was found.
   */
  @Override
  public ChannelDataImpl updateTargetingData(final ChannelDataImpl targetingData, final String channel) {
    ChannelDataImpl channelData = targetingData;
    if (channelData == null) {
      channelData = new ChannelDataImpl(getId());
    }
    if (channel != null) {
      channelData.addChannel(channel);
    }
    return channelData;
  }
}
