// Stand-in for the host's site-map item: one URL segment of a site, in a plain model that the host's hst: configuration fills.
package org.hippoecm.hst.configuration.sitemap;

import java.util.ArrayList;
import java.util.List;

/**
 * In the HST this is an interface without setters; here each flag is set by hand, and
 * explicitElement starts true.
 */
public class HstSiteMapItem {

    private final String value;
    private String refId;
    private String componentConfigurationId;
    private boolean containerResource;
    private boolean hiddenInChannelManager;
    private boolean explicitElement = true;
    private final List<HstSiteMapItem> children = new ArrayList<>();

    public HstSiteMapItem(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(final String refId) {
        this.refId = refId;
    }

    public String getComponentConfigurationId() {
        return componentConfigurationId;
    }

    public void setComponentConfigurationId(final String componentConfigurationId) {
        this.componentConfigurationId = componentConfigurationId;
    }

    public boolean isContainerResource() {
        return containerResource;
    }

    public void setContainerResource(final boolean containerResource) {
        this.containerResource = containerResource;
    }

    public boolean isHiddenInChannelManager() {
        return hiddenInChannelManager;
    }

    public void setHiddenInChannelManager(final boolean hiddenInChannelManager) {
        this.hiddenInChannelManager = hiddenInChannelManager;
    }

    public boolean isExplicitElement() {
        return explicitElement;
    }

    public void setExplicitElement(final boolean explicitElement) {
        this.explicitElement = explicitElement;
    }

    public List<HstSiteMapItem> getChildren() {
        return children;
    }

    public HstSiteMapItem getChild(final String name) {
        return children.stream().filter(child -> child.getValue().equals(name)).findFirst().orElse(null);
    }
}
