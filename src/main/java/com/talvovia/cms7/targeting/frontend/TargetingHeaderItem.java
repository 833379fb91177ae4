/*
 * Singleton Wicket header item that contributes the targeting stylesheets and scripts. Its
 * dependencies, the C3 chart item and the targeting API item, are declared so Wicket renders them
 * before it. Stylesheets are always listed individually, while scripts are listed one by one in
 * Ajax debug mode and otherwise as a single bundle; the mode is checked on each call. A fixed
 * render token lets Wicket emit the item at most once per page.
 */
package com.talvovia.cms7.targeting.frontend;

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
import org.talvovia.cms7.frontend.charts.C3HeaderItem;

public class TargetingHeaderItem extends HeaderItem {

    /**
     * Resolved relative to this class's package, in the order listed.
     */
    public static final String[] CSS_FILES = {
            "Ext.ux.grid.RowEditor.css",
            "ExperienceOptimizerPanel.css",
            "templatecomposer/AlterEgoWindow.css",
            "templatecomposer/Experiments.css"
    };

    /**
     * Paths to all JS files (in order) when we run in debug mode (wicket:ajax.debug). Is only used in debug mode.
     * For non-debug "targeting-all.js" is used.
     */
    private static final String[] JAVASCRIPT_FILES = {
            "Ext.ux.grid.RowEditor.js",
            "RowEditor.js",
            "Common.js",
            "ComboBox.js",
            "PieChart.js",
            "HtmlEditor.js",
            "Image.js",
            "InformationIcon.js",
            "MarkerClusterer.js",
            "GeoVisitorPanel.js",
            "CharacteristicStore.js",
            "CharacteristicList.js",
            "TargetGroupList.js",
            "PersonaList.js",
            "CharacteristicsPanel.js",
            "AlterEgoPanel.js",
            "AbstractPersonaPanel.js",
            "ViewPersonaPanel.js",
            "EditPersonaPanel.js",
            "PersonaDetailsPanel.js",
            "SegmentsPanel.js",
            "TrendsPanel.js",
            "GoalsPanel.js",
            "GoalPicker.js",
            "LiveUpdateToggler.js",
            "VisitorAnalysisPanel.js",
            "ExperienceOptimizerPanel.js",
            "plugin/dayofweek/DaysOfWeek.js",
            "plugin/dayofweek/DayOfWeekCharacteristicPlugin.js",
            "plugin/dayofweek/DayOfWeekCollectorPlugin.js",
            "plugin/documenttype/DocumentTypeCharacteristicPlugin.js",
            "plugin/documenttype/DocumentTypesCollectorPlugin.js",
            "plugin/geo/GeoIPCollectorPlugin.js",
            "plugin/geo/CityCharacteristicPlugin.js",
            "plugin/geo/ContinentCharacteristicPlugin.js",
            "plugin/geo/CountryCharacteristicPlugin.js",
            "plugin/groups/GroupsCollectorPlugin.js",
            "plugin/groups/GroupsCharacteristicPlugin.js",
            "plugin/pageviews/PageViewsCharacteristicPlugin.js",
            "plugin/referrer/ReferrerCollectorPlugin.js",
            "plugin/referrer/ReferrerCharacteristicPlugin.js",
            "plugin/returningvisitor/ReturningVisitorCollectorPlugin.js",
            "plugin/returningvisitor/ReturningVisitorCharacteristicPlugin.js",
            "plugin/trackingcookie/TrackingCookieCharacteristicPlugin.js",
            "templatecomposer/AlterEgoWindow.js",
            "templatecomposer/ExperimentPanel.js",
            "templatecomposer/AddTargetGroupWindow.js",
            "templatecomposer/SelectCharacteristicWindow.js",
            "templatecomposer/SelectPersonaWindow.js",
            "templatecomposer/SelectGoalWindow.js",
            "templatecomposer/TargetingPropertiesEditor.js",
            "templatecomposer/TargetingVariantAdder.js"
    };

    /**
     * Bundle served in place of JAVASCRIPT_FILES whenever Ajax debug mode is off.
     */
    private static final String ALL = "targeting-all.js";

    /**
     * The private constructor makes this the only instance, handed out by get().
     */
    private static final TargetingHeaderItem INSTANCE = new TargetingHeaderItem();

    public static TargetingHeaderItem get() {
        return INSTANCE;
    }

    private TargetingHeaderItem() {
    }

    @Override
    public List<HeaderItem> getDependencies() {
        // A new C3HeaderItem is created on each call, while the API item is the shared singleton.
        return Arrays.asList(new HeaderItem[]{
                new C3HeaderItem(),
                TargetingApiHeaderItem.get()
        });
    }

    @Override
    public Iterable<? extends HeaderItem> getProvidedResources() {
        final List<HeaderItem> provided = new ArrayList<HeaderItem>();

        for (final String cssFile: CSS_FILES) {
            final CssResourceReference css = new CssResourceReference(TargetingHeaderItem.class, cssFile);
            provided.add(CssHeaderItem.forReference(css));
        }

        // The mode is read at call time, so toggling Ajax debug mode switches between the separate
        // files and the bundle on the next render.
        if (Application.get().getDebugSettings().isAjaxDebugModeEnabled()) {
            for (final String jsFile: JAVASCRIPT_FILES) {
                final JavaScriptResourceReference js = new JavaScriptResourceReference(TargetingHeaderItem.class, jsFile);
                provided.add(JavaScriptHeaderItem.forReference(js));
            }
        } else {
            final JavaScriptResourceReference all = new JavaScriptResourceReference(TargetingHeaderItem.class, ALL);
            provided.add(JavaScriptHeaderItem.forReference(all));
        }

        return provided;
    }

    @Override
    public Iterable<?> getRenderTokens() {
        // Wicket treats items with an equal render token as already rendered, so repeated
        // contributions in one page produce the resources only once.
        return Collections.singleton("hippo-targeting-resources");
    }

    @Override
    public void render(final Response response) {
        // Writes each provided CSS and JS item straight to the response, in the order
        // getProvidedResources built them, stylesheets first.
        for (HeaderItem headerItem : getProvidedResources()) {
            headerItem.render(response);
        }
    }

}
