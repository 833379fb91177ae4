package standin;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.TargetingParameterUtil;
import com.talvovia.cms7.targeting.VisitorInfo;
import com.talvovia.cms7.targeting.data.PageViewsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.storage.VisitorStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The targeting jobs on the stand-in site, against the host as the start command runs it.
 */
class TargetingJobsTest {

    static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    static String page(HttpClient visitor, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/site" + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        HttpResponse<String> response = visitor.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    static HttpClient visitor() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static String line(String page, String start) {
        return page.lines().filter(line -> line.startsWith(start)).findFirst().orElse("");
    }

    @Test
    void t1RequestsOfAVisitorChangeItsDataScoresAndVariants() throws Exception {
        HttpClient visitor = visitor();
        String first = page(visitor, "/");
        assertTrue(first.contains("persona newcomer 1.0\npersona news-reader 0.0\npersona regular 0.0\n"), first);
        assertTrue(line(first, "component main/banner ").endsWith(" prefix="), first);
        page(visitor, "/news/new-store");
        String again = page(visitor, "/");
        assertEquals(line(first, "visitor "), line(again, "visitor "));
        assertTrue(again.contains("persona news-reader 1.0\n"), again);
        assertTrue(line(again, "component main/banner ").endsWith(" prefix=news-reader"), again);
        assertTrue(line(again, "data documenttypes ").contains("\"myproject:newsdocument\":1"), again);
    }

    static void saveBanner(String variant, String parameters) throws Exception {
        String channelManager = "http://localhost:" + host.getPort() + "/cms/page-editor/channelmanager/example";
        HttpRequest components = HttpRequest.newBuilder(URI.create(channelManager + "/")).header("Authorization", "Basic ZWRpdG9yOmVkaXRvcg==").build();
        String banner = new ObjectMapper().readTree(HttpClient.newHttpClient().send(components, HttpResponse.BodyHandlers.ofString()).body())
                .path("hst:workspace/hst:containers/home/main/banner").asText();
        for (HttpRequest request : List.of(
                HttpRequest.newBuilder(URI.create(channelManager + "/component/" + banner + "?variant=" + variant))
                        .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(parameters)),
                HttpRequest.newBuilder(URI.create(channelManager + "/publish")).POST(HttpRequest.BodyPublishers.noBody()))
                .stream().map(builder -> builder.header("Authorization", "Basic ZWRpdG9yOmVkaXRvcg==").build()).toList()) {
            assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }

    @Test
    void componentsRenderTheServedVariantsValuesUnlessItHidesThem() throws Exception {
        HttpClient reader = visitor();
        page(reader, "/news/new-store");
        assertTrue(line(page(reader, "/"), "component main/banner ").contains(" document=news/new-store "));
        assertTrue(line(page(visitor(), "/"), "component main/banner ").contains(" document=news/spring-sale "));
        saveBanner("news-reader", "{\"document\":\"news/new-store\",\"" + TargetingParameterUtil.HIDE_PARAMETER_NAME + "\":\"true\"}");
        try {
            assertEquals("", line(page(reader, "/"), "component main/banner "));
            assertTrue(line(page(visitor(), "/"), "component main/banner ").contains(" document=news/spring-sale "));
        } finally {
            saveBanner("news-reader", "{\"document\":\"news/new-store\"}");
        }
    }

    @Test
    void t2TheAddressGivesTheLocationOfTheVisit() throws Exception {
        String known = page(visitor(), "/", "X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        assertTrue(line(known, "data geo ").contains("\"city\":\"Tokyo\",\"country\":\"JP\",\"continent\":\"AS\""), known);
        String unknown = page(visitor(), "/", "X-Forwarded-For", "8.8.8.8");
        assertTrue(line(unknown, "data geo ").contains("\"city\":\"\",\"country\":\"\",\"continent\":\"\""), unknown);
    }

    @Test
    void t3AndT4VisitorRequestLogAndVisitAreStored() throws Exception {
        HttpClient visitor = visitor();
        String id = line(page(visitor, "/news"), "visitor ").substring("visitor ".length());
        String second = page(visitor, "/news/spring-sale");
        assertTrue(line(second, "data visits ").matches(".*\"visits\":\\[\\d+].*"), second);

        VisitorInfo info = host.getTargeting().getVisitorService().getVisitorInfo(id);
        assertTrue(info.getVisitor().getTargetingData().get("pageviews") instanceof PageViewsTargetingDataImpl);
        List<RequestLogEntry> entries = info.getRequestLogEntries();
        assertEquals(List.of("/site/news/spring-sale", "/site/news"), entries.stream().map(RequestLogEntry::getPageUrl).toList());
        assertEquals("news-reader", entries.get(0).getGlobalPersonaIdScores()[1].getId());

        String visitId = line(second, "visit ").substring("visit ".length());
        HttpResponse<String> visit = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(ElasticsearchServer.location() + "/visits/visit/" + visitId)).build(), HttpResponse.BodyHandlers.ofString());
        JsonNode source = new ObjectMapper().readTree(visit.body()).path("_source");
        assertEquals(id, source.path("visitorId").asText());
        assertEquals(2, source.path("requests").size());
        assertEquals("/site/news/spring-sale", source.path("exit").path("pageUrl").asText());
    }

    @Test
    void aNewVisitStartsAfterTheIdleTime() throws Exception {
        HttpClient visitor = visitor();
        String first = page(visitor, "/");
        String id = line(first, "visitor ").substring("visitor ".length());
        String sameVisit = page(visitor, "/");
        assertEquals(line(first, "visit ").replace(" new", ""), line(sameVisit, "visit "));

        VisitorStore store = host.getTargeting().getDataStoreService().getVisitorStore();
        VisitorData data = store.retrieveVisitorData(id);
        data.setLastAccessTime(System.currentTimeMillis() - 31 * 60_000L);
        store.storeVisitorData(id, data);
        String later = page(visitor, "/");
        assertTrue(line(later, "visit ").endsWith(" new"), later);
        assertFalse(line(later, "visit ").startsWith(line(sameVisit, "visit ")));
        assertTrue(line(later, "data returningvisitor ").contains("\"returningVisitor\":true"), later);
        assertTrue(line(later, "data visits ").matches(".*\"visits\":\\[\\d+,\\d+].*"), later);
        assertEquals(3, store.retrieveVisitorData(id).getNumLogEntries());
    }

    @Test
    void aDeclinedConsentScoresTheRequestAloneAndKeepsNothing() throws Exception {
        HttpResponse<String> declined = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + host.getPort() + "/site/news")).header("Cookie", "_consent=no").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("not tracked", line(declined.body(), "not tracked"), declined.body());
        assertTrue(line(declined.body(), "data trackingcookie ").contains("\"visitorConsents\":false"), declined.body());
        assertTrue(line(declined.body(), "data pageviews ").contains("/site/news"), declined.body());
        assertTrue(declined.headers().allValues("Set-Cookie").isEmpty());
        String consented = page(visitor(), "/", "Cookie", "_consent=yes");
        assertTrue(line(consented, "data trackingcookie ").contains("\"visitorConsents\":true"), consented);
    }

    @Test
    void skippedAgentsAndDisabledTargetingAreNotTrackedAndConfigurationChangesApply() throws Exception {
        assertEquals("not tracked", line(page(visitor(), "/", "User-Agent", "Googlebot/2.1"), "not tracked"));
        javax.jcr.Session admin = host.getRepository().loginAdmin();
        try {
            admin.getNode("/targeting:targeting").setProperty("targeting:disabled", true);
            admin.save();
            long deadline = System.currentTimeMillis() + 10_000;
            while (!page(visitor(), "/").contains("not tracked") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(page(visitor(), "/").contains("not tracked"));
        } finally {
            admin.getNode("/targeting:targeting").setProperty("targeting:disabled", false);
            admin.save();
            admin.logout();
        }
    }
}
