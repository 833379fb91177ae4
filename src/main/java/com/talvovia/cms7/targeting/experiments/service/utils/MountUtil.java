package com.talvovia.cms7.targeting.experiments.service.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hippoecm.hst.configuration.components.HstComponentConfiguration;
import org.hippoecm.hst.configuration.components.HstComponentsConfiguration;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.configuration.sitemap.HstSiteMap;
import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.container.ContainerException;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.platform.api.MountService;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.talvovia.cms7.services.HippoServiceRegistry;

/**
 * Mount and page lookups bound to the current HST request and its host group.
 */
public class MountUtil {


    private static MountService getMountService() {
        return HippoServiceRegistry.getService(PlatformServices.class).getMountService();
    }

    /**
        Get the rendering mount id from the HTTP session
    */
    public static String getMountId() {
        // getSession(true) creates an HTTP session if none exists; the attribute is expected to
        // hold a String.
        final Object mountId = RequestContextProvider.get().getServletRequest().getSession(true).getAttribute("org.hippoecm.hst.container.render_mount");
        if (mountId == null) {
            throw new IllegalStateException("Could not find rendering mount id on request session.");
        }
        return (String) mountId;
    }

    /**
     * Given the Mount id find the Mount object identified by {@code mountId}.
     * @param mountId the mount identifier aka the Mount#getIdentifier()
     * @return the Mount for the given id
     * @throws IllegalStateException when there is no request context, when the mount could not be found or if the mount is not a decorated (== preview) mount
     */
    public static Mount getMount(String mountId) throws IllegalStateException {
        final HstRequestContext requestContext = RequestContextProvider.get();
        if (requestContext == null) {
            final String msg = String.format("Cannot get Mount if there is no HST request context");
            throw new IllegalStateException(msg);
        }
        final Map<String, Mount> previewMounts = getMountService().getPreviewMounts(requestContext.getVirtualHost().getHostGroupName());
        final Mount mount = previewMounts.get(mountId);
        if (mount == null) {
            final String msg = String.format("Could not find a Mount for identifier + '%s'", mountId);
            throw new IllegalStateException(msg);
        }
        // Only preview mounts are accepted, since they come from the preview mount map.
        if (!"preview".equals(mount.getType())) {
            final String msg = String.format("Expected a preview (decorated) mount but '%s' is not of type preview.", mount.toString());
            throw new IllegalStateException(msg);
        }
        return mount;
    }

    /**
     * Get the current {@link Mount} for which an HTTP servlet request is being processed.
     * @return the {@link Mount}
     * @throws IllegalStateException when the mount could not be found or if the mount is not a decorated (== preview) mount
     */
    public static Mount getMount() throws IllegalStateException {
        return getMount(getMountId());
    }


    /**
     * find the (nested) hst components configuration identified by {@code componentId} in the pages of the current mount.
     * @param componentId the Hst component identifier
     * @return the {@link HstComponentConfiguration} or {@code null} if not found.
     */
    public static HstComponentConfiguration findComponentInMount(String componentId) throws ContainerException {

        // Pages are searched in map iteration order and the first match wins; a null pages map
        // here throws NullPointerException.
        for (HstComponentConfiguration page : getPagesForMount().values()) {
            final HstComponentConfiguration component = findComponent(page, componentId);
            if (component != null) {
                return component;
            }
        }

        return null;
    }


    public static Map<String, HstComponentConfiguration> getPagesForMount() throws ContainerException, IllegalStateException {
        final HstSite hstSite = getMount().getHstSite();
        if (hstSite == null) {
            return null;
        }
        final HstComponentsConfiguration componentsConfiguration = hstSite.getComponentsConfiguration();
        if (componentsConfiguration == null) {
            return null;
        }

        return componentsConfiguration.getComponentConfigurations();
    }

    /**
     * Gets existing HST SiteMapItems with a prefix {@code targetPage}. It returns a List of the
     * absolute paths <em>relative</em> to the root mount. Top level items matching {@code root}
     * are left out.
     * @param targetPage the (partial) path to find suggestions for
     * @param siteMap the site map to search
     * @param root the home page of the mount
     */
    public static List<String> getSuggestions(String targetPage, HstSiteMap siteMap, String root) {
        final Queue<String> segments = PathUtil.toSegments(targetPage).collect(Collectors.toCollection(ArrayDeque::new));

        //find the - if possible - more specific child
        List<String> matchingSegments = new ArrayList<>();
        // Moves every fully matching leading segment from segments into matchingSegments, leaving
        // the unmatched rest in the queue.
        Optional<HstSiteMapItem> bestMatchingParent = findBestMatchingParent(siteMap, segments, matchingSegments);

        // With no matching top level item, suggestions come from top level items, except the one
        // for the home page by refId or value.
        List<HstSiteMapItem> items = bestMatchingParent
                .map(HstSiteMapItem::getChildren)
                .orElse(siteMap.getSiteMapItems()
                        .stream()
                        .filter(item -> !root.equals(item.getRefId()))
                        .filter(item -> !root.equals(item.getValue()))
                        .collect(Collectors.toList()));

        // Only the first unmatched segment acts as a prefix filter; later segments are ignored,
        // and an empty prefix keeps every child.
        String prefix = Optional.ofNullable(segments.poll()).orElse("");

        final List<String> suggestions = items
                .stream()
                .filter(hstSiteMapItem -> !hstSiteMapItem.isContainerResource()
                        && !hstSiteMapItem.isHiddenInChannelManager() && hstSiteMapItem.isExplicitElement())
                .map(hstSiteMapItem -> hstSiteMapItem.getValue())
                .filter(v -> v.startsWith(prefix))
                .map(segment -> PathUtil.toAbsPath(Stream.concat(matchingSegments.stream(), Stream.of(segment))))
                .collect(Collectors.toList());

        if (bestMatchingParent.isPresent()) {
            suggestions.add(PathUtil.toAbsPath(matchingSegments.stream()));
        }

        suggestions.sort(String.CASE_INSENSITIVE_ORDER);

        return suggestions;
    }

    /**
     * Returns empty when there are no segments or the first is not a top level item; otherwise the
     * deepest item reached.
     */
    private static Optional<HstSiteMapItem> findBestMatchingParent(HstSiteMap siteMap, Queue<String> segments, List<String> matching) {
        return Optional.ofNullable(segments.peek())
                .map(segment -> {
                    final HstSiteMapItem child = siteMap.getSiteMapItem(segment);
                    if (child != null) {
                        matching.add(segments.remove());
                        return findBestMatchingParent(child, segments, matching);
                    }
                    return null;
                });
    }

    /**
     * Stops at the first segment that is not a child and returns the last matched item.
     */
    private static HstSiteMapItem findBestMatchingParent(HstSiteMapItem item, Queue<String> segments, List<String> matching) {
        return Optional.ofNullable(segments.peek())
                .map(segment -> {
                    final HstSiteMapItem child = item.getChild(segment);
                    if (child != null) {
                        matching.add(segments.remove());
                        return findBestMatchingParent(child, segments, matching);
                    }
                    return item;
                }).orElse(item);
    }


    /**
     * Depth-first search by canonical identifier; the first match in child order is returned.
     */
    private static HstComponentConfiguration findComponent(HstComponentConfiguration ancestor, String componentId) {
        if (componentId.equals(ancestor.getCanonicalIdentifier())) {
            return ancestor;
        }
        for (HstComponentConfiguration child : ancestor.getChildren().values()) {
            HstComponentConfiguration offspring = findComponent(child, componentId);
            if (offspring != null) {
                return offspring;
            }
        }
        return null;
    }

}
