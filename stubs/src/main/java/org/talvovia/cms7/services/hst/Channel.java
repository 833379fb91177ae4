// Stand-in for the host's channel: a site as shown in the channel manager, with its mount and configuration.
package org.talvovia.cms7.services.hst;

import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the host's channel, which implements Serializable, this stub does not.
 */
public class Channel {

    private String id;
    private String name;
    private String branchId;
    private String branchOf;
    private String channelPath;
    private String hostname;
    private String hstConfigPath;
    private String locale;
    private String mountId;
    private boolean preview;
    private Set<String> changedBySet = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(final String branchId) {
        this.branchId = branchId;
    }

    public String getBranchOf() {
        return branchOf;
    }

    public void setBranchOf(final String branchOf) {
        this.branchOf = branchOf;
    }

    public String getChannelPath() {
        return channelPath;
    }

    public void setChannelPath(final String channelPath) {
        this.channelPath = channelPath;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    public String getHstConfigPath() {
        return hstConfigPath;
    }

    public void setHstConfigPath(final String hstConfigPath) {
        this.hstConfigPath = hstConfigPath;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public String getMountId() {
        return mountId;
    }

    public void setMountId(final String mountId) {
        this.mountId = mountId;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(final boolean preview) {
        this.preview = preview;
    }

    public Set<String> getChangedBySet() {
        return changedBySet;
    }

    public void setChangedBySet(final Set<String> changedBySet) {
        this.changedBySet = changedBySet;
    }
}
