/*
 * Bundles the targeting stylesheets and scripts into one Wicket header item that plugins render so
 * the Ext visitor details UI can load. One shared instance is used. Its render token lets Wicket
 * write it once per page even when several plugins render it, and its dependencies are written
 * before it. getProvidedResources builds the list with CSS first. It then adds either every script
 * separately in Ajax debug mode or one combined script, and render writes that list in order.
 */
package com.talvovia.cms7.targeting.frontend;

import com.talvovia.cms7.targeting.frontend.moment.MomentJsHeaderItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.resource.CssResourceReference;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.hippoecm.frontend.CmsHeaderItem;
import org.wicketstuff.js.ext.util.ExtResourcesHeaderItem;

/**
 * Renders all Targeting resources necessary to create a custom Visitor Details panel.
 */
public class TargetingApiHeaderItem extends HeaderItem {

    /**
     * Paths are relative to this class's package.
     */
    private static final String[] CSS_FILES = {
            "plugin/TargetingDataCheckboxGroup.css",
            "plugin/TargetingDataRadioGroup.css",
            "plugin/TargetGroupCheckboxGroup.css",
            "plugin/TargetGroupRadioGroup.css"
    };
    /**
     * Used only in Ajax debug mode and written in array order, so each script comes after every
     * one listed above it.
     */
    private static final String[] JAVASCRIPT_FILES = {
            "AjaxIndicator.js",
            "JsonStore.js",
            "ElasticGridPanel.js",
            "VisitorDetailsStore.js",
            "BaseVisitorDetailsPanel.js",
            "StoreButtonColumn.js",
            "Journey.js",
            "PersonaStore.js",
            "MatchingSegments.js",
            "Spacer.js",
            "TermsFrequencyChart.js",
            "VisitorDetailsRightColumn.js",
            "VisitorDetailsRightColumnPanel.js",
            "VisitorCharacteristics.js",
            "plugin/Common.js",
            "plugin/Map.js",
            "plugin/TargetingDataCheckboxGroup.js",
            "plugin/TargetingDataMessage.js",
            "plugin/TargetingDataRadioGroup.js",
            "plugin/CollectorPlugin.js",
            "plugin/TargetGroupCheckboxGroup.js",
            "plugin/TargetGroupRadioGroup.js",
            "plugin/TargetGroupTextField.js",
            "plugin/CharacteristicPlugin.js",
            "plugin/PropertyNamesColumn.js",
            "plugin/TermsFrequencyCharacteristicPlugin.js",
            "plugin/TermsFrequencyCollectorPlugin.js",
            "VisitorDetailsPanel.js"
    };
    /**
     * Single script used instead of the list above when Ajax debug mode is off.
     */
    private static final String ALL = "targeting-api-all.js";

    private final static TargetingApiHeaderItem INSTANCE = new TargetingApiHeaderItem();

    public static TargetingApiHeaderItem get() {
        return INSTANCE;
    }

    private TargetingApiHeaderItem() {
    }

    @Override
    public Iterable<?> getRenderTokens() {
        // Wicket skips later header items with the same token, so these resources are written once
        // per page.
        return Collections.singleton("hippo-targeting-api-resources");
    }

    @Override
    public List<HeaderItem> getDependencies() {
        // Ext resources, the CMS header and moment.js are rendered before this item's own
        // resources.
        return Arrays.asList(ExtResourcesHeaderItem.get(), CmsHeaderItem.get(), MomentJsHeaderItem.get());
    }

    @Override
    public Iterable<? extends HeaderItem> getProvidedResources() {
        final List<HeaderItem> resources = new ArrayList<>();

        for (final String cssFile : CSS_FILES) {
            resources.add(CssHeaderItem.forReference(new CssResourceReference(TargetingApiHeaderItem.class, cssFile)));
        }

        // The setting is read from the running application on each call, so the choice follows the
        // current debug mode.
        if (Application.get().getDebugSettings().isAjaxDebugModeEnabled()) {
            for (final String jsFile : JAVASCRIPT_FILES) {
                final JavaScriptResourceReference ref = new JavaScriptResourceReference(TargetingApiHeaderItem.class, jsFile);
                resources.add(JavaScriptHeaderItem.forReference(ref));
            }
        } else {
            resources.add(JavaScriptHeaderItem.forReference(new JavaScriptResourceReference(TargetingApiHeaderItem.class, ALL)));
        }

        return resources;
    }

    @Override
    public void render(final Response response) {
        // Rebuilds the list on each render, writing CSS files first and then scripts.
        for (HeaderItem item : getProvidedResources()) {
            item.render(response);
        }
    }
}
