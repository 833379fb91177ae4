package com.talvovia.cms7.targeting.data;

import java.util.Set;

/**
 * Contains information about the visitor's 'channel' preferences.
 */
public interface ChannelData extends TargetingData {

    /**
     * Returns the names of all channels that the visitor has been using before
     *
     * @return the names of all channels that the visitor has been using before
     */
    Set<String> getChannels();

    /**
     * Sets the set of channels
     *
     * @param channels the set channels
     */
    void setChannels(Set<String> channels);

    /**
     * Returns the name of the channel that the visitor has used the last time.
     *
     * @return the name of the channel which the visitor has used last
     */
    String getLastVisitedChannel();

    /**
     * Only the last visited channel is stored; the full set is kept through addChannel or
     * setChannels.
     */
    void setLastVisitedChannel(String channel);


    /**
     * Adds to the set of channels used so far; as a Set, adding a channel twice has no effect.
     */
    void addChannel(String channel);

}
