/*
 * Records the channels a visitor was seen in and the latest one; Jackson builds it from
 * collectorId alone, and the rest is filled through the setters or addChannel.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

/**
 * See {@link com.talvovia.cms7.targeting.data.ChannelData}. It is a mutable object having
 * a set of channel ids, and the last visited channel id.
 *
 */
public class ChannelDataImpl extends AbstractTargetingData implements ChannelData {
    /**
     * Starts as an empty HashSet, so channel order is not kept.
     */
    private Set<String> channels = new HashSet<String>();
    private String lastVisitedChannel;

    @JsonCreator
    public ChannelDataImpl(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
    }

    public Set<String> getChannels() {
        return channels;
    }

    public void setChannels(Set<String> channels) {
        this.channels = channels;
    }

    public String getLastVisitedChannel() {
        return lastVisitedChannel;
    }

    public void setLastVisitedChannel(String channel) {
        this.lastVisitedChannel = channel;
    }

    /**
     * A channel already in the set still becomes the last visited one, so adding a, b, a leaves
     * {a, b} with a last.
     */
    public void addChannel(String channel) {
        channels.add(channel);
        lastVisitedChannel = channel;
    }

}
