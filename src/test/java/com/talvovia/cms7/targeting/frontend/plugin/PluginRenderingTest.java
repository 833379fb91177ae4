/*
 * Renders targeting plugins and the moment.js header item inside a minimal Wicket page and checks
 * the generated markup and JavaScript. An in-memory JCR repository is started once for the class.
 * Its admin session is wrapped in every UserSession the mock application creates, so each test's
 * Wicket session works against that repository. A fresh WicketTester is built before each test and
 * destroyed after it. Plugin configurations are built from alternating key/value arguments, and
 * render finds the "new <ExtClass>(" call in the response and parses its argument as JSON, so the
 * assertions read the properties each Ext class is created with.
 */
package com.talvovia.cms7.targeting.frontend.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.jcr.Session;

import com.talvovia.cms7.targeting.frontend.ExperienceOptimizerPerspective;
import com.talvovia.cms7.targeting.frontend.moment.MomentJsHeaderItem;
import com.talvovia.cms7.targeting.frontend.plugin.dayofweek.DayOfWeekCollectorPlugin;
import com.talvovia.cms7.targeting.frontend.plugin.documenttype.DocumentTypeCharacteristicPlugin;
import com.talvovia.cms7.targeting.frontend.plugin.geo.GeoIPCollectorPlugin;
import com.talvovia.cms7.targeting.frontend.plugin.returningvisitor.ReturningVisitorCharacteristicPlugin;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.util.tester.WicketTester;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.session.UserSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.InMemoryRepository;
import standin.PluginContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The targeting plugins as the CMS renders them: the JavaScript that instantiates each plugin's Ext
 * class with its properties.
 */
class PluginRenderingTest {

    /**
     * Created in startRepository and closed in stopRepository, so it outlives every per-test
     * WicketTester that uses it.
     */
    static InMemoryRepository repository;
    /**
     * Opened once as admin and shared: newSession hands this same session to each UserSession.
     */
    static Session jcrSession;
    /**
     * Rebuilt for each test, so a session locale or time zone set by one test does not carry into
     * the next.
     */
    WicketTester tester;

    /** A plugin configuration of plain values. */
    static class Config extends HashMap<String, Object> implements IPluginConfig {
        /**
         * Reports the name "test" whatever keys the map holds.
         */
        public String getName() {
            return "test";
        }

        /**
         * Casts the stored value, so a missing key gives null and a value of another type throws
         * ClassCastException at lookup.
         */
        public String getString(String key) {
            return (String) get(key);
        }

        public String[] getStringArray(String key) {
            return (String[]) get(key);
        }

        /**
         * The default applies only when the key is absent; a present key must hold a Boolean.
         */
        public boolean getAsBoolean(String key, boolean defaultValue) {
            return containsKey(key) ? (Boolean) get(key) : defaultValue;
        }

        public int getAsInteger(String key, int defaultValue) {
            return containsKey(key) ? (Integer) get(key) : defaultValue;
        }

        public IPluginConfig getPluginConfig(Object key) {
            // Nested configurations are looked up as IPluginConfig values stored directly in the
            // map.
            return (IPluginConfig) get(key);
        }
    }

    @BeforeAll
    static void startRepository() throws Exception {
        repository = new InMemoryRepository();
        // Node types from the host.cnd classpath resource are registered before the admin login,
        // so the session sees them from the start.
        repository.registerNodeTypes("/standin/host.cnd");
        jcrSession = repository.loginAdmin();
    }

    @AfterAll
    static void stopRepository() {
        // Logs the session out before closing the repository it belongs to.
        jcrSession.logout();
        repository.close();
    }

    @BeforeEach
    void startWicket() {
        tester = new WicketTester(new MockApplication() {
            @Override
            public org.apache.wicket.Session newSession(Request request, Response response) {
                // Binding every Wicket session to the shared JCR session lets moment cast
                // getSession() to UserSession.
                return new UserSession(request, jcrSession);
            }
        });
    }

    @AfterEach
    void stopWicket() {
        tester.destroy();
    }

    /**
     * Arguments alternate key and value, and each key must be a String; config("collector", "geo")
     * gives {collector=geo}, config() gives an empty map, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Config config(Object... keysAndValues) {
        Config config = new Config();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    /** A page holding one component with the given behaviour. */
    static class TestPage extends WebPage implements IMarkupResourceStreamProvider {
        TestPage(Behavior behavior) {
            // The id "component" must match the wicket:id in the inline markup, or the page fails
            // to render.
            add(new WebMarkupContainer("component").add(behavior));
        }

        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            // Supplies markup inline, so no HTML file is needed; the empty head gives header
            // contributions a place to render.
            return new StringResourceStream("<html><head></head><body><span wicket:id=\"component\"></span></body></html>");
        }
    }

    /** Renders the plugin in a page and reads back the properties its Ext class is created with. */
    JSONObject render(Behavior plugin, String extClass) {
        tester.startPage(new TestPage(plugin));
        String page = tester.getLastResponseAsString();
        // Searches the whole response text; if the call is absent the assertion fails and prints
        // the page.
        int start = page.indexOf("new " + extClass + "(");
        assertTrue(start >= 0, page);
        // Skips "new " (4 characters), the class name and "(" (1 character), hence length plus 5.
        String rest = page.substring(start + extClass.length() + 5);
        // Takes everything up to the first ");" as the JSON object passed to the constructor.
        return new JSONObject(rest.substring(0, rest.indexOf(");")));
    }

    @Test
    void daysOfWeekFollowTheSessionLocale() {
        // Under Locale.US the week starts on Sunday, so the first entry is "Sunday" with the
        // string index "0".
        tester.getSession().setLocale(Locale.US);
        JSONArray days = render(new DayOfWeekCollectorPlugin(new PluginContext(), config("collector", "dayofweek")),
                "Hippo.Targeting.DayOfWeekCollectorPlugin").getJSONArray("daysOfWeek");
        assertEquals(7, days.length());
        assertEquals("Sunday", days.getJSONObject(0).get("name"));
        assertEquals("0", days.getJSONObject(0).get("index"));
        // Same tester session with the locale switched; under Locale.GERMANY the list starts at
        // "Montag" with index "1".
        tester.getSession().setLocale(Locale.GERMANY);
        JSONArray german = render(new DayOfWeekCollectorPlugin(new PluginContext(), config("collector", "dayofweek")),
                "Hippo.Targeting.DayOfWeekCollectorPlugin").getJSONArray("daysOfWeek");
        assertEquals("Montag", german.getJSONObject(0).get("name"));
        assertEquals("1", german.getJSONObject(0).get("index"));
    }

    @Test
    void returningVisitorChoicesAndTheCharacteristicProperties() {
        JSONObject properties = render(new ReturningVisitorCharacteristicPlugin(new PluginContext(),
                config("characteristic", "returningvisitor", "collector", "returningvisitor")), "Hippo.Targeting.ReturningVisitorCharacteristicPlugin");
        JSONArray choices = properties.getJSONArray("choices");
        assertEquals("returning", choices.getJSONObject(0).get("value"));
        assertEquals("new", choices.getJSONObject(1).get("value"));
        assertEquals("returningvisitor", properties.get("characteristic"));
        assertEquals(true, properties.get("visitorCharacteristicVisible"));
        assertTrue(properties.getString("iconUrl").contains("Various_users-O-L-69.svg"));
    }

    @Test
    void geoLocationsAreParsedFromTheConfiguration() {
        // Each location is pipe-separated city, country, latitude, longitude, continent with
        // surrounding spaces trimmed; values stay strings, and an entry with only a city ("Paris")
        // yields an object with just the city key.
        JSONArray locations = render(new GeoIPCollectorPlugin(new PluginContext(), config("collector", "geo", "locations",
                new String[]{" Amsterdam | NL | 52.37 | 4.89 | EU ", "Paris"})), "Hippo.Targeting.GeoIPCollectorPlugin").getJSONArray("locations");
        JSONObject amsterdam = locations.getJSONObject(0);
        assertEquals("Amsterdam", amsterdam.get("city"));
        assertEquals("NL", amsterdam.get("country"));
        assertEquals("52.37", amsterdam.get("latitude"));
        assertEquals("4.89", amsterdam.get("longitude"));
        assertEquals("EU", amsterdam.get("continent"));
        assertEquals(Map.of("city", "Paris"), locations.getJSONObject(1).toMap());
    }

    @Test
    void documentTypesAreFilteredByTheirPrefixes() {
        // Types must start with an included prefix and must not match an excluded one; here only
        // hippo:document and myproject:newsdocument remain, each named by the part after the
        // colon.
        JSONArray types = render(new DocumentTypeCharacteristicPlugin(new PluginContext(), config("characteristic", "documenttypes",
                "collector", "documenttypes", "type.prefix.includes", new String[]{"hippo:", "myproject:"},
                "type.prefix.excludes", new String[]{"hippo:handle", "hippo:resource"})), "Hippo.Targeting.DocumentTypeCharacteristicPlugin")
                .getJSONArray("documentTypes");
        assertEquals(2, types.length(), types.toString());
        assertEquals(Map.of("name", "document", "type", "hippo:document"), types.getJSONObject(0).toMap());
        assertEquals(Map.of("name", "newsdocument", "type", "myproject:newsdocument"), types.getJSONObject(1).toMap());
        // With no include prefixes configured, no document types are listed.
        assertEquals(0, render(new DocumentTypeCharacteristicPlugin(new PluginContext(), config("characteristic", "documenttypes",
                "collector", "documenttypes")), "Hippo.Targeting.DocumentTypeCharacteristicPlugin").getJSONArray("documentTypes").length());
    }

    @Test
    void aCharacteristicPluginRegistersOnlyWithBothIds() {
        PluginContext context = new PluginContext();
        // Each of these two plugins has only one of the two ids, so neither registers a service.
        new CharacteristicPlugin(context, config("characteristic", "city"));
        new CharacteristicPlugin(context, config("collector", "geo"));
        assertTrue(context.getServices(CharacteristicPlugin.SERVICE_ID, CharacteristicPlugin.class).isEmpty());
        // With both ids, exactly this one instance is registered under SERVICE_ID.
        CharacteristicPlugin plugin = new CharacteristicPlugin(context, config("characteristic", "city", "collector", "geo"));
        assertEquals(List.of(plugin), context.getServices(CharacteristicPlugin.SERVICE_ID, CharacteristicPlugin.class));
    }

    /** Renders the moment.js header item for a session locale and time zone. */
    String moment(Locale locale) {
        // Locale and Europe/Amsterdam time zone are set on the session before the page renders,
        // because the header item reads them at render time.
        tester.getSession().setLocale(locale);
        ((UserSession) tester.getSession()).setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        tester.startPage(new TestPage(new Behavior() {
            @Override
            public void renderHead(org.apache.wicket.Component component, IHeaderResponse response) {
                response.render(MomentJsHeaderItem.get());
            }
        }));
        return tester.getLastResponseAsString();
    }

    @Test
    void momentJsGetsTheLocaleAndTimeZoneOfTheSession() {
        String english = moment(Locale.US);
        assertTrue(english.contains("moment.min.js"));
        assertTrue(english.contains("moment.tz.setDefault('Europe/Amsterdam')"));
        // US English gets no separate locale script, while en-GB, nl-NL and plain French each load
        // their own file.
        assertFalse(english.contains("en-us.js"));
        assertTrue(moment(Locale.UK).contains("en-gb.js"));
        assertTrue(moment(new Locale("nl", "NL")).contains("nl-nl.js"));
        assertTrue(moment(Locale.FRENCH).contains("/fr.js"));
    }

    @Test
    void withoutARunningSiteThePerspectiveShowsItsErrorMessage() {
        // An empty configuration and no running site make the perspective render its error text
        // instead of the panel's JavaScript.
        tester.startComponentInPage(new ExperienceOptimizerPerspective(new PluginContext(), config()));
        tester.assertContains("The Experience Optimizer needs a running site");
        tester.assertContainsNot("Hippo.Targeting.ExperienceOptimizerPanel");
    }
}
