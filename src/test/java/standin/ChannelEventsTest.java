/*
 * Drives the example channel through channel-manager actions (publish, preview, copy page,
 * complete, discard and delete) over HTTP, and checks in the JCR repository how a targeting
 * experiment on the home page banner is created, started, locked, left out of copies, completed
 * and removed. The tests run in method-name order and share static state: one host, an admin
 * session, the goal made at startup and the experiment saved in e1, so each test starts from what
 * the one before left. Requests go through call as the editor user, and repository reads go
 * through node, which refreshes the admin session first so the server's writes are visible. e1b
 * and e1c also act as site visitors with their own cookie jars, then read serving counts and
 * learned variant statistics back.
 */
package standin;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.experiments.service.ExperimentModelUpdater;
import com.talvovia.cms7.targeting.experiments.support.SessionFunctionInvoker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Experiments through the channel manager's actions on the sample channel, in order: each step
 * starts from the state the one before left.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ChannelEventsTest {

    /**
     * Preview workspace containers of the example channel; tests append container paths such as
     * home/main/banner.
     */
    static final String PREVIEW = "/hst:hst/hst:configurations/example-preview/hst:workspace/hst:containers/";
    /**
     * Parent of the experiment nodes; the tests name an experiment node by the identifier of the
     * banner component it runs on, which saveExperiment returns.
     */
    static final String EXPERIMENTS = "/targeting:targeting/targeting:experiments/";
    /**
     * Parameter name that marks an experiment on a container item; hasExperimentParameter looks
     * for it among the item's hst:parameternames values.
     */
    static final String EXPERIMENT_PARAMETER = "com.talvovia.cms7.targeting.TargetingParameterUtil.experiment";
    static Host host;
    static Session admin;
    /**
     * Id of the page goal created once in startHost; every saved experiment uses it, and e6
     * expects it gone after the channel is deleted.
     */
    static String goal;
    /**
     * Set by e1 and read by e1b, e1c and e4, so those tests only pass after e1 has run in the same
     * class run.
     */
    static String experiment;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(0);
        admin = host.getRepository().loginAdmin();
        // The goal request needs the id of the localhost root mount along with its target page
        // /news, which e1b and e1c later visit to convert.
        String mountId = admin.getNode("/hst:hst/hst:hosts/dev-localhost/localhost/hst:root").getIdentifier();
        // The response's id field is kept; if the body has no id, get("id") returns null and
        // asText fails with a NullPointerException.
        goal = new ObjectMapper().readTree(call("POST", "/cms/_targeting/goals/", "{\"type\":\"PAGE\",\"name\":\"Read news\",\"mountId\":\""
                + mountId + "\",\"targetPage\":\"/news\"}").body()).get("id").asText();
    }

    @AfterAll
    static void stopHost() {
        admin.logout();
        host.stop();
    }

    /**
     * Sends every request with Basic auth as editor:editor and a JSON content type; a null body
     * sends no body, as the channel-manager actions and GETs do. A new HttpClient per call means
     * no cookies carry over between calls.
     */
    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("editor:editor".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The action is appended to the example channel's path, so "/publish" posts to
     * .../channelmanager/example/publish and "" with DELETE targets the channel itself. A status
     * other than 200 fails with the response body as the message; the refresh afterwards lets
     * later reads see the server's changes.
     */
    static void action(String method, String action) throws Exception {
        HttpResponse<String> response = call(method, "/cms/page-editor/channelmanager/example" + action, null);
        assertEquals(200, response.statusCode(), response.body());
        admin.refresh(false);
    }

    static Node node(String path) throws Exception {
        // refresh(false) drops local changes and picks up what the server saved; without it the
        // long-lived admin session could return stale nodes.
        admin.refresh(false);
        return admin.getNode(path);
    }

    /**
     * Saves a news-reader variant on the preview home banner, tied to the shared goal, and expects
     * 201. The returned banner identifier is also the experiment node's name under EXPERIMENTS.
     */
    static String saveExperiment() throws Exception {
        String banner = node(PREVIEW + "home/main/banner").getIdentifier();
        assertEquals(201, call("POST", "/cms/_targeting/experiments/saveExperiment?versionStamp=0",
                "{\"componentId\":\"" + banner + "\",\"variantId\":\"news-reader\",\"goalId\":\"" + goal + "\"}").statusCode());
        return banner;
    }

    /**
     * True if any value of the multi-valued hst:parameternames equals the experiment parameter;
     * getProperty throws if the item has no such property.
     */
    static boolean hasExperimentParameter(Node item) throws Exception {
        for (javax.jcr.Value name : item.getProperty("hst:parameternames").getValues()) {
            if (name.getString().equals(EXPERIMENT_PARAMETER)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void e1PublishingStartsACreatedExperiment() throws Exception {
        experiment = saveExperiment();
        assertEquals("CREATED", node(EXPERIMENTS + experiment).getProperty("state").getString());
        // Publishing moves a CREATED experiment to RUNNING; the preview container stays locked
        // under the name hippo-relevance and the live configuration's banner now carries the
        // experiment parameter.
        action("POST", "/publish");
        assertEquals("RUNNING", node(EXPERIMENTS + experiment).getProperty("state").getString());
        assertEquals("hippo-relevance", node(PREVIEW + "home/main").getProperty("hst:lockedby").getString());
        assertTrue(hasExperimentParameter(node("/hst:hst/hst:configurations/example/hst:workspace/hst:containers/home/main/banner")));
    }

    /**
     * Fetches a /site page with the given visitor's client; the visitor's own CookieManager keeps
     * its visit going across requests.
     */
    static String site(HttpClient visitor, String path) throws Exception {
        return visitor.send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + "/site" + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static String line(String page, String start) {
        // Returns the text after start on the first line that begins with it: start "visit " on
        // the line "visit v42" gives "v42". orElseThrow raises NoSuchElementException when no line
        // matches.
        return page.lines().filter(line -> line.startsWith(start)).findFirst().orElseThrow().substring(start.length());
    }

    @Test
    void e1bTheRunningExperimentIsServedToNewsReadersCountedAndConverted() throws Exception {
        // Each of 20 new visitors reads a news page and then the home page; the greedy ".*
        // prefix=" removal leaves the text after the last " prefix=" on the banner line, which is
        // empty for the default variant.
        Set<String> served = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            site(visitor, "/news/new-store");
            served.add(line(site(visitor, "/"), "component main/banner ").replaceAll(".* prefix=", ""));
        }
        // Both the empty default prefix and news-reader must appear among the 20 visitors, so the
        // experiment does split traffic.
        assertEquals(Set.of("", "news-reader"), served);
        int servings = 0;
        // Servings are recorded asynchronously: the loop polls up to 50 times, 200 ms apart,
        // summing news-reader and hippo-default counts over all data buckets, and stops once the
        // sum reaches 20.
        for (int i = 0; i < 50 && servings < 20; i++) {
            Thread.sleep(200);
            servings = 0;
            for (JsonNode bucket : new ObjectMapper().readTree(call("GET", "/cms/_targeting/experiments/serving/" + experiment, null).body()).path("data")) {
                servings += bucket.path("news-reader").asInt() + bucket.path("hippo-default").asInt();
            }
        }
        // Exactly one serving per visitor; a visitor counted twice or missed fails here.
        assertEquals(20, servings);

        // A converting visitor opens the home page and then the goal's target page /news, whose
        // "visit " line gives the visit id; the stored visit read from the search index must list
        // the goal as its first converted goal.
        HttpClient converting = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        site(converting, "/");
        String visit = line(site(converting, "/news"), "visit ");
        JsonNode stored = new ObjectMapper().readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(ElasticsearchServer.location() + "/visits/visit/" + visit)).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(goal, stored.path("_source").path("convertedGoals").path(0).path("id").asText(), stored.toString());
    }

    @Test
    void e1cTheModelLearnsOnceFromTheVisitsThatAreOver() throws Exception {
        // enough converting news-reader visits to outweigh the non-converting ones of e1b, whatever the draws
        for (int i = 0, converted = 0; i < 100 && converted < 12; i++) {
            HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            site(visitor, "/news/new-store");
            if (line(site(visitor, "/"), "component main/banner ").endsWith(" prefix=news-reader")) {
                site(visitor, "/news");
                converted++;
            }
        }
        // Built directly with an admin session invoker and the host's targeting services, so the
        // test chooses the update time rather than waiting for a schedule.
        ExperimentModelUpdater updater = new ExperimentModelUpdater(new SessionFunctionInvoker(host.getRepository().getRepository(),
                new SimpleCredentials("admin", "admin".toCharArray())), host.getTargeting().getConfigurationService(),
                host.getTargeting().getDataStoreService());
        // 31 minutes past now, so every visit made so far counts as over when the model is
        // updated.
        long visitsOver = System.currentTimeMillis() + 31 * 60_000L;
        updater.update(visitsOver);
        Map<String, JsonNode> variants = new HashMap<>();
        // Polls the component endpoint up to 50 times, 200 ms apart, keying variants by variantId,
        // until news-reader's mean differs from 0.5, which the loop treats as not learned yet.
        for (int i = 0; i < 50 && (variants.isEmpty() || variants.get("news-reader").path("mean").asDouble() == 0.5); i++) {
            Thread.sleep(200);
            new ObjectMapper().readTree(call("GET", "/cms/_targeting/experiments/component/" + experiment + "?locale=en", null).body())
                    .path("data").path("variants").forEach(variant -> variants.put(variant.path("variantId").asText(), variant));
        }
        // news-reader visitors converted, so its mean and its confidence must both exceed the
        // default variant's.
        assertTrue(variants.get("news-reader").path("mean").asDouble() > variants.get("hippo-default").path("mean").asDouble(), variants.toString());
        assertTrue(variants.get("news-reader").path("confidence").asDouble() > variants.get("hippo-default").path("confidence").asDouble());
        // mu after the first update; a second update a minute later must leave it unchanged, so
        // visits already learned from are not counted again.
        String mu = node(EXPERIMENTS + experiment).getProperty("mu").getString();
        updater.update(visitsOver + 60_000);
        assertEquals(mu, node(EXPERIMENTS + experiment).getProperty("mu").getString());
    }

    @Test
    void e2CreatingThePreviewLocksContainersWithARunningExperiment() throws Exception {
        // After e1's publish the live container carries no lock; creating the preview again must
        // put the experiment's lock back on the preview container.
        assertFalse(node("/hst:hst/hst:configurations/example/hst:workspace/hst:containers/home/main").hasProperty("hst:lockedby"));
        action("POST", "/preview");
        assertEquals("hippo-relevance", node(PREVIEW + "home/main").getProperty("hst:lockedby").getString());
    }

    @Test
    void e3ACopiedPageLeavesTheExperimentBehind() throws Exception {
        // Copying home to promo must leave the experiment parameter off the copy's banner while
        // the original banner keeps it.
        action("POST", "/copypage?page=home&target=promo");
        assertFalse(hasExperimentParameter(node(PREVIEW + "promo/main/banner")));
        assertTrue(hasExperimentParameter(node(PREVIEW + "home/main/banner")));
    }

    @Test
    void e4CompletingThenPublishingRemovesTheExperiment() throws Exception {
        String banner = node(PREVIEW + "home/main/banner").getIdentifier();
        // The banner identifier is sent as the raw body, keeping only news-reader; the experiment
        // becomes COMPLETED with a stopTime, and the next publish deletes its node and clears the
        // parameter from the preview banner.
        assertEquals(200, call("POST", "/cms/_targeting/experiments/complete?keepOnlyVariantId=news-reader", banner).statusCode());
        assertEquals("COMPLETED", node(EXPERIMENTS + experiment).getProperty("state").getString());
        assertTrue(node(EXPERIMENTS + experiment).hasProperty("stopTime"));
        action("POST", "/publish");
        assertFalse(admin.nodeExists(EXPERIMENTS + experiment));
        assertFalse(hasExperimentParameter(node(PREVIEW + "home/main/banner")));
    }

    @Test
    void e5DiscardingRemovesACreatedExperiment() throws Exception {
        // A second experiment on the same banner, possible because e4 removed the first;
        // discarding while it is still CREATED deletes it and its parameter.
        String created = saveExperiment();
        assertTrue(node(EXPERIMENTS + created).hasProperty("state"));
        action("POST", "/discard");
        assertFalse(admin.nodeExists(EXPERIMENTS + created));
        assertFalse(hasExperimentParameter(node(PREVIEW + "home/main/banner")));
    }

    @Test
    void e6DeletingTheChannelDeletesItsGoalsAndExperiments() throws Exception {
        // A published experiment and the goal exist right before DELETE on the channel itself;
        // afterwards the experiment node, the goal (404) and the live example configuration are
        // all gone.
        String running = saveExperiment();
        action("POST", "/publish");
        assertEquals(200, call("GET", "/cms/_targeting/goals/" + goal, null).statusCode());
        action("DELETE", "");
        assertFalse(admin.nodeExists(EXPERIMENTS + running));
        assertEquals(404, call("GET", "/cms/_targeting/goals/" + goal, null).statusCode());
        assertFalse(admin.nodeExists("/hst:hst/hst:configurations/example"));
    }
}
