package standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The targeting REST jobs over HTTP, against the host as the start command runs it.
 */
class TargetingRestTest {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String PERSONAS_NODE = "/cms/page-editor//targeting:targeting/targeting:personas/-/targeting:personas";
    static Host host;
    static final HttpClient CMS = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    static HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return CMS.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(String user, String method, String path, String body) throws Exception {
        HttpResponse<String> response = call(user, method, "/cms/_targeting" + path, body);
        assertTrue(response.statusCode() < 300, response.statusCode() + " " + response.body());
        return MAPPER.readTree(response.body());
    }

    static String sitePage(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/site" + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static String mountId() throws Exception {
        return json("editor", "GET", "/channels/", null).get(0).get("mountId").asText();
    }

    static String bannerId() throws Exception {
        return sitePage("/").lines().filter(line -> line.startsWith("component main/banner id=")).findFirst().orElseThrow()
                .split(" ")[2].substring("id=".length());
    }

    @Test
    void t5TrendsComeFromTheVisitsInElasticsearch() throws Exception {
        sitePage("/news");
        assertEquals("pong", json(null, "GET", "/trends/ping", null).get("data").asText());
        assertEquals("city", json("viewer", "GET", "/trends/facets", null).get("data").get(0).get("id").asText());
        String query = "{\"background\":{\"start\":0,\"end\":4102444800000},\"facets\":{\"pages\":{\"limit\":5}},"
                + "\"significant\":{\"city\":{\"limit\":5}},\"histogram\":{\"city\":{}}}";
        long deadline = System.currentTimeMillis() + 10_000;
        JsonNode data = json("viewer", "POST", "/trends/query", query).get("data");
        while (!data.path("facets").path("pages").has("/site/news") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            data = json("viewer", "POST", "/trends/query", query).get("data");
        }
        assertTrue(data.get("facets").get("pages").get("/site/news").asInt() >= 1, data.toString());
        assertTrue(data.get("histogram").get("city").size() > 0);
        assertEquals(401, call(null, "GET", "/cms/_targeting/trends/facets", null).statusCode());
    }

    @Test
    void t6PersonasAreCreatedChangedGivenAnAvatarAndDeleted() throws Exception {
        JsonNode created = json("editor", "POST", "/personas/", "{\"items\":[{\"name\":\"Shopper\",\"description\":\"<p>Buys<script>x</script></p>\","
                + "\"rules\":[{\"type\":\"AND_RULE\",\"characteristic\":\"pageviews\",\"targetGroupId\":\"news\"}]}]}");
        String id = created.get("items").get(0).get("id").asText();
        assertEquals("<p>Buys</p>", created.get("items").get(0).get("description").asText());
        json("editor", "POST", "/personas/", "{\"items\":[{\"id\":\"" + id + "\",\"quote\":\"Deals!\",\"rules\":["
                + "{\"type\":\"AND_RULE\",\"characteristic\":\"returningvisitor\",\"targetGroupId\":\"returning\"}]}]}");
        JsonNode listed = json("viewer", "GET", "/personas/", null).get("items");
        JsonNode shopper = null;
        for (JsonNode persona : listed) {
            shopper = persona.get("id").asText().equals(id) ? persona : shopper;
        }
        assertEquals("Deals!", shopper.get("quote").asText());
        assertEquals("returning", shopper.get("rules").get(0).get("targetGroupId").asText());

        String boundary = "avatar-boundary";
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"eo-persona-avatar-image\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + boundary + "--\r\n";
        HttpResponse<String> upload = CMS.send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/cms/_targeting/personas/" + id + "/avatar"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("editor:editor".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(multipart)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, upload.statusCode(), upload.body());
        HttpResponse<String> avatar = call("viewer", "GET", "/cms/_targeting/personas/" + id + "/avatar", null);
        assertEquals("PNGDATA", avatar.body());
        assertEquals("image/png", avatar.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(avatar.headers().firstValue("ETag").orElseThrow().startsWith("\"image-"));

        HttpResponse<String> noRules = call("editor", "POST", "/cms/_targeting/personas/", "{\"items\":[{\"name\":\"Empty\",\"rules\":[]}]}");
        assertEquals(500, noRules.statusCode());
        assertTrue(noRules.body().contains("Cannot create Expression from empty RuleRepresentation list"), noRules.body());
        assertEquals(403, call("viewer", "POST", "/cms/_targeting/personas/", "{\"items\":[]}").statusCode());
        assertEquals(403, call("author", "GET", "/cms/_targeting/personas/", null).statusCode());

        json("editor", "DELETE", "/personas/", "{\"items\":[{\"id\":\"" + id + "\"}]}");
        assertFalse(json("viewer", "GET", "/personas/", null).toString().contains(id));
    }

    @Test
    void t7TargetGroupsAreAddedAndDeletedWithThePersonaRulesUsingThem() throws Exception {
        assertEquals("News readers", json("viewer", "GET", "/characteristics/pageviews/news", null).get("data").get("name").asText());
        JsonNode added = json("editor", "POST", "/characteristics/pageviews", "{\"id\":\"pageviews\",\"targetGroups\":[{\"name\":\"Store visitors\","
                + "\"properties\":[{\"name\":\"/site/news/new-store\",\"value\":\"\"}]}]}");
        String group = added.get("targetGroups").get(0).get("id").asText();
        assertEquals("/site/news/new-store", json("viewer", "GET", "/characteristics/pageviews/" + group, null)
                .get("data").get("properties").get(0).get("name").asText());
        json("editor", "POST", "/personas/", "{\"items\":[{\"name\":\"Store fan\",\"rules\":[{\"type\":\"AND_RULE\","
                + "\"characteristic\":\"pageviews\",\"targetGroupId\":\"" + group + "\"}]}]}");
        assertEquals(1, json("viewer", "GET", "/personas/usingtargetgroup/pageviews/" + group, null).get("items").size());

        json("editor", "DELETE", "/characteristics/pageviews", "{\"id\":\"pageviews\",\"targetGroups\":[{\"id\":\"" + group + "\"}]}");
        assertEquals(404, call("viewer", "GET", "/cms/_targeting/characteristics/pageviews/" + group, null).statusCode());
        assertEquals(0, json("viewer", "GET", "/personas/usingtargetgroup/pageviews/" + group, null).get("items").size());

        String valued = json("editor", "POST", "/characteristics/pageviews", "{\"id\":\"pageviews\",\"targetGroups\":[{\"name\":\"Valued\","
                + "\"properties\":[{\"name\":\"/site/news\",\"value\":\"2\"}]}]}").get("targetGroups").get(0).get("id").asText();
        json("editor", "POST", "/characteristics/pageviews", "{\"id\":\"pageviews\",\"targetGroups\":[{\"id\":\"" + valued + "\",\"name\":\"Valued\","
                + "\"properties\":[{\"name\":\"/site/news\",\"value\":\"\"}]}]}");
        assertEquals("", json("viewer", "GET", "/characteristics/pageviews/" + valued, null).get("data").get("properties").get(0).get("value").asText());

        json("editor", "DELETE", "/characteristics/pageviews", "{\"id\":\"pageviews\",\"targetGroups\":[{\"id\":\"../returningvisitor\"}]}");
        JsonNode outside = json("editor", "POST", "/characteristics/pageviews", "{\"id\":\"pageviews\",\"targetGroups\":[{\"id\":\"../loyalty\","
                + "\"name\":\"Outside\",\"properties\":[]}]}");
        assertEquals("Outside", json("viewer", "GET", "/characteristics/pageviews/" + outside.get("targetGroups").get(0).get("id").asText(), null)
                .get("data").get("name").asText());
        assertEquals("New visitors", json("viewer", "GET", "/characteristics/returningvisitor/new", null).get("data").get("name").asText());
    }

    @Test
    void t7bDayPlaceAndReferrerTargetGroupsScoreOnTheSite() throws Exception {
        String today = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1);
        java.util.Map<String, String> groups = java.util.Map.of("dayofweek", today, "city", "Amsterdam", "country", "NL", "continent", "EU",
                "referrer", "https://www.example.com/*");
        java.util.List<String> personas = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> group : groups.entrySet()) {
            String id = json("editor", "POST", "/characteristics/" + group.getKey(), "{\"id\":\"" + group.getKey() + "\",\"targetGroups\":[{\"name\":\"G\","
                    + "\"properties\":[{\"name\":\"" + group.getValue() + "\",\"value\":\"\"}]}]}").get("targetGroups").get(0).get("id").asText();
            personas.add(json("editor", "POST", "/personas/", "{\"items\":[{\"name\":\"By " + group.getKey() + "\",\"rules\":[{\"type\":\"AND_RULE\","
                    + "\"characteristic\":\"" + group.getKey() + "\",\"targetGroupId\":\"" + id + "\"}]}]}").get("items").get(0).get("id").asText());
        }
        String matching = "";
        for (int i = 0; i < 50 && !matching.contains("persona " + personas.get(4) + " "); i++) {
            Thread.sleep(100);
            matching = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/site/"))
                    .header("X-Forwarded-For", "10.0.0.1").header("Referer", "https://www.example.com/search?q=shoes").build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        }
        String other = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/site/"))
                .header("X-Forwarded-For", "203.0.113.7").header("Hippo-Date", String.valueOf(System.currentTimeMillis() + 86_400_000L)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        for (String persona : personas) {
            assertTrue(matching.contains("persona " + persona + " 1.0\n"), matching);
            assertTrue(other.contains("persona " + persona + " 0.0\n"), other);
        }
    }

    @Test
    void t8VisitorsTheirDetailsAndRequestLog() throws Exception {
        HttpClient visitor = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        String page = visitor.send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/site/news")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String id = page.lines().filter(line -> line.startsWith("visitor ")).findFirst().orElseThrow().substring("visitor ".length());
        JsonNode listed = null;
        for (JsonNode item : json("viewer", "GET", "/visitors/", null).get("data").get("items")) {
            listed = item.get("id").asText().equals(id) ? item : listed;
        }
        JsonNode details = json("viewer", "GET", "/visitors/" + id + "/details", null).get("data");
        assertEquals(listed.get("lastActionTime").asLong(), details.get("lastActionTime").asLong());
        assertEquals("/site/news", details.get("targetingData").get("pageviews").get("pageViews").get(0).asText());
        assertEquals("/site/news", json("viewer", "GET", "/visitors/" + id + "/requestlog", null).get("data").get("items").get(0).get("pageUrl").asText());
        JsonNode unknown = json("viewer", "GET", "/visitors/unknown-visitor/details", null).get("data");
        assertEquals("unknown-visitor", unknown.get("id").asText());
        assertEquals(0, unknown.get("targetingData").size());
        assertFalse(json("viewer", "GET", "/visitors/", null).toString().contains("unknown-visitor"));

        String gone = json("editor", "POST", "/personas/", "{\"items\":[{\"name\":\"Gone\",\"rules\":[{\"type\":\"AND_RULE\","
                + "\"characteristic\":\"trackingcookie\",\"targetGroupId\":\"enabled\"}]}]}").get("items").get(0).get("id").asText();
        for (int i = 0; i < 50 && !page.contains("persona " + gone + " 1.0"); i++) {
            Thread.sleep(100);
            page = visitor.send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/site/news")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        }
        json("editor", "DELETE", "/personas/", "{\"items\":[{\"id\":\"" + gone + "\"}]}");
        assertFalse(json("viewer", "GET", "/visitors/" + id + "/details", null).get("data").get("personaScores").toString().contains(gone));
    }

    @Test
    void t9TheCmsUsersAlterEgoIsSetResetAndRenewed() throws Exception {
        JsonNode set = json("editor", "POST", "/alterego/", "{\"items\":[{\"collectorId\":\"pageviews\",\"data\":"
                + "{\"collectorId\":\"pageviews\",\"pageViews\":[\"/site/news\"]}}]}");
        assertTrue(set.get("items").get(0).get("altered").asBoolean());
        JsonNode read = json("editor", "GET", "/alterego/?collectors=pageviews,geo", null).get("items");
        assertEquals("/site/news", read.get(0).get("data").get("pageViews").get(0).asText());
        assertFalse(read.get(1).get("altered").asBoolean());
        assertFalse(json("editor", "DELETE", "/alterego/pageviews", null).get("altered").asBoolean());
        json("editor", "POST", "/alterego/", "{\"items\":[{\"collectorId\":\"pageviews\",\"data\":{\"collectorId\":\"pageviews\",\"pageViews\":[]}}]}");
        json("editor", "DELETE", "/alterego/", null);
        assertFalse(json("editor", "GET", "/alterego/?collectors=pageviews", null).get("items").get(0).get("altered").asBoolean());
    }

    @Test
    void t9bThePreviewShowsAPersonaTheDefaultOrTheCmsUsersAlterEgo() throws Exception {
        assertTrue(call("editor", "GET", "/cms/preview/?as=news-reader", null).body().contains(" document=news/new-store "));
        String asDefault = call("editor", "GET", "/cms/preview/?as=hippo-default", null).body();
        assertTrue(asDefault.contains(" document=news/spring-sale ") && asDefault.contains("not tracked\n"), asDefault);
        assertTrue(call("editor", "GET", "/cms/preview/?as=hippo-alter-ego", null).body().contains(" document=news/spring-sale "));
        json("editor", "POST", "/alterego/", "{\"items\":[{\"collectorId\":\"pageviews\",\"data\":"
                + "{\"collectorId\":\"pageviews\",\"pageViews\":[\"/site/news\"]}}]}");
        try {
            assertTrue(call("editor", "GET", "/cms/preview/?as=hippo-alter-ego", null).body().contains(" document=news/new-store "));
        } finally {
            json("editor", "DELETE", "/alterego/", null);
        }
        assertEquals(401, call(null, "GET", "/cms/preview/", null).statusCode());
    }

    @Test
    void t10PageGoalsAreCreatedReadUpdatedAndDeleted() throws Exception {
        String goal = "{\"type\":\"PAGE\",\"name\":\"Read news\",\"mountId\":\"" + mountId() + "\",\"targetPage\":\"/news\"}";
        HttpResponse<String> created = call("editor", "POST", "/cms/_targeting/goals/", goal);
        assertEquals(201, created.statusCode());
        String id = MAPPER.readTree(created.body()).get("id").asText();
        assertEquals("/news", json("viewer", "GET", "/goals/" + id, null).get("targetPage").asText());
        assertEquals("Read the news", json("editor", "PUT", "/goals/" + id, goal.replace("Read news", "Read the news")).get("name").asText());
        assertEquals(400, call("editor", "POST", "/cms/_targeting/goals/", goal.replace("Read news", "")).statusCode());
        assertEquals("/news", json("viewer", "GET", "/channels/targetpages/" + mountId() + "?suggestfor=n", null).get("suggestions").get(0).asText());
        assertEquals(204, call("editor", "DELETE", "/cms/_targeting/goals/" + id, null).statusCode());
        assertEquals(404, call("viewer", "GET", "/cms/_targeting/goals/" + id, null).statusCode());
    }

    @Test
    void t11AnExperimentIsSavedReadAndCompleted() throws Exception {
        String goal = MAPPER.readTree(call("editor", "POST", "/cms/_targeting/goals/", "{\"type\":\"PAGE\",\"name\":\"Experiment goal\",\"mountId\":\""
                + mountId() + "\",\"targetPage\":\"/news\"}").body()).get("id").asText();
        String banner = bannerId();
        assertEquals(201, call("editor", "POST", "/cms/_targeting/experiments/saveExperiment?versionStamp=0",
                "{\"componentId\":\"" + banner + "\",\"variantId\":\"news-reader\",\"goalId\":\"" + goal + "\"}").statusCode());
        HttpResponse<String> read = call("viewer", "GET", "/cms/_targeting/experiments/component/" + banner + "?locale=en", null);
        long deadline = System.currentTimeMillis() + 10_000;
        while (read.statusCode() != 200 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            read = call("viewer", "GET", "/cms/_targeting/experiments/component/" + banner + "?locale=en", null);
        }
        JsonNode experiment = MAPPER.readTree(read.body()).get("data");
        assertEquals("CREATED", experiment.get("state").asText());
        assertEquals("hippo-default", experiment.get("variants").get(0).get("variantId").asText());
        assertEquals("News reader", experiment.get("variants").get(1).get("visitorSegment").asText());
        assertTrue(json("viewer", "GET", "/experiments/serving/" + banner, null).get("data").isArray());
        assertEquals("CREATED", json("editor", "POST", "/experiments/complete?keepOnlyVariantId=news-reader", banner).get("data").asText());
    }

    @Test
    void t12PersonaVariantsForThePageEditor() throws Exception {
        HttpResponse<String> global = call("editor", "GET", PERSONAS_NODE + "/globalvariants?locale=en", null);
        assertTrue(global.body().contains("\"id\":\"news-reader\",\"name\":\"News reader\""), global.body());
        HttpResponse<String> component = call("editor", "POST", PERSONAS_NODE + "/componentvariants?locale=en",
                "[\"newcomer@b\",\"$returningvisitor/new\"]");
        JsonNode variants = MAPPER.readTree(component.body()).get("data");
        assertEquals("hippo-default", variants.get(0).get("id").asText());
        assertEquals("Newcomer (b)", variants.get(1).get("name").asText());
        assertEquals("returningvisitor/new", variants.get(2).get("expressions").get(0).get("id").asText());
        assertEquals(403, call("author", "GET", PERSONAS_NODE + "/globalvariants", null).statusCode());
    }
}
