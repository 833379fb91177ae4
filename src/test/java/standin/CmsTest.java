/*
 * Loads the CMS perspective and the channel editor as editor and checks that the targeting widgets
 * they create carry the configuration they were built from and that everything they reference
 * loads. references pulls URLs from src and href attributes and from two JSON keys;
 * assertResourcesAndClasses fetches each one, joins the JavaScript bodies, and requires an
 * Ext.define for every widget class the page instantiates. One host serves all tests of the class.
 */
package standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CMS UI as the start command serves it, built from the product's frontend configuration.
 */
class CmsTest {

    static Host host;
    /**
     * Follows redirects, so a reference that redirects still has to end in 200.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /**
     * Sends Basic auth as editor:editor on every request; the perspective test's 401 check sends
     * without it.
     */
    static HttpResponse<String> get(URI uri) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(uri)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("editor:editor".getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Every script, style and image that a page references, resolved against the page.
     */
    static List<URI> references(HttpResponse<String> page) {
        List<URI> references = new ArrayList<>();
        // Group 1 is a src or href attribute value and group 2 the value of an iconUrl or
        // deleteIconPath JSON key; exactly one group is set per match, and resolving against the
        // page's final URI turns "app.js" into a path next to the page.
        Matcher matcher = Pattern.compile("(?:src|href)=\"([^\"]+)\"|\"(?:iconUrl|deleteIconPath)\":\"([^\"]+)\"").matcher(page.body());
        while (matcher.find()) {
            references.add(page.uri().resolve(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)));
        }
        return references;
    }

    /**
     * Loads every reference of the page and checks that each class the page creates is defined by its scripts.
     */
    static void assertResourcesAndClasses(HttpResponse<String> page) throws Exception {
        StringBuilder scripts = new StringBuilder();
        for (URI reference : references(page)) {
            HttpResponse<String> resource = get(reference);
            assertEquals(200, resource.statusCode(), reference.toString());
            // getPath excludes the query string, so "lib.js?v=3" is still collected as a script.
            if (reference.getPath().endsWith(".js")) {
                scripts.append(resource.body());
            }
        }
        // Matches constructor calls such as "new Hippo.Targeting.VariantAdder(" whose class name
        // starts with either prefix in the pattern.
        Matcher created = Pattern.compile("new ((?:Hippo|Standin)\\.[\\w.]+)\\(").matcher(page.body());
        while (created.find()) {
            // Only a single-quoted Ext.define with the exact class name matches; a double-quoted
            // define would fail this check.
            assertTrue(scripts.indexOf("Ext.define('" + created.group(1) + "'") >= 0, created.group(1) + " is not defined");
        }
    }

    @Test
    void t13ThePerspectiveIsBuiltFromTheFrontendConfigurationWithAllItsResources() throws Exception {
        HttpResponse<String> page = get(URI.create("http://localhost:" + host.getPort() + "/cms/"));
        assertEquals(200, page.statusCode(), page.body());
        String body = page.body();
        // The panel is created on one line; if none is found, panel is "" and the following checks
        // fail showing that empty string.
        String panel = body.lines().filter(line -> line.contains("new Hippo.Targeting.ExperienceOptimizerPanel(")).findFirst().orElse("");
        assertTrue(panel.contains("\"restUrl\":\"/cms/_targeting\""), panel);
        // Plugin maps must reference plugin objects by generated variables such as ext12, and the
        // geo collector must be created before the panel that uses it.
        assertTrue(Pattern.compile("\"characteristicPlugins\":\\{[^}]*\"pageviews\":ext\\d+").matcher(panel).find(), panel);
        assertTrue(Pattern.compile("\"collectorPlugins\":\\{[^}]*\"geo\":ext\\d+").matcher(panel).find(), panel);
        assertTrue(body.indexOf("new Hippo.Targeting.GeoIPCollectorPlugin(") < body.indexOf("new Hippo.Targeting.ExperienceOptimizerPanel("));
        assertTrue(body.contains("new Hippo.Targeting.VisitorDetailsPanel("), body);

        // More than 20 references must be found before each of them is loaded.
        assertTrue(references(page).size() > 20, references(page).toString());
        assertResourcesAndClasses(page);
        // The same page without credentials must be refused with 401.
        assertEquals(401, CLIENT.send(HttpRequest.newBuilder(page.uri()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void t13ThePageEditorWidgetsAreBuiltFromTheFrontendConfigurationWithAllTheirResources() throws Exception {
        HttpResponse<String> page = get(URI.create("http://localhost:" + host.getPort() + "/cms/channeleditor"));
        assertEquals(200, page.statusCode(), page.body());
        String body = page.body();
        // [^}]* keeps the search inside the collectorPlugins map of the alter-ego window.
        assertTrue(Pattern.compile("new Hippo.Targeting.AlterEgoWindow\\(\\{\"collectorPlugins\":\\{[^}]*\"geo\":ext\\d+").matcher(body).find(), body);
        // [^\n]* keeps the match on the editor's constructor line, where the delete icon must be
        // an svg.
        assertTrue(Pattern.compile("new Hippo.Targeting.PropertiesEditor\\(\\{[^\\n]*\"deleteIconPath\":\"[^\"]+delete[^\"]*\\.svg\"").matcher(body).find(), body);
        assertTrue(Pattern.compile("new Hippo.Targeting.PropertiesEditor\\(\\{[^\\n]*\"locale\":\"en\"").matcher(body).find(), body);
        assertTrue(body.contains("new Hippo.Targeting.VariantAdder("), body);
        // The channel editor page must name the preview home banner container.
        assertTrue(body.contains("hst:workspace/hst:containers/home/main/banner"), body);
        assertResourcesAndClasses(page);
    }
}
