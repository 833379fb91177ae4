/*
 * Exercises the project REST endpoints under /cms/ws as different users: authorized actions and
 * poll counters, creating, editing and deleting projects, adding channels and documents, review
 * and approval, update, merge and restart, campaigns, messages, the session's active project and
 * migrated legacy data. Requests go through call, whose Basic auth uses the user name as password
 * too, so "nobody" checks a refused login. Most tests make their own projects with createProject,
 * and approvedProject chains branching, review and approval into one step. Where the server
 * changes a project's state asynchronously, awaitState polls until the expected state; tests that
 * change repository settings restore them in finally.
 */
package standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The project jobs over HTTP, against the host as the start command runs it.
 */
@SuppressWarnings("unchecked")
class ProjectsJobsTest {

    /**
     * One mapper for every JSON read; untyped numbers come back as Integer or Long, so tests
     * compare them through Number.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();
    static Host host;
    /**
     * No cookie handler, so call keeps no session between requests; p10 builds a cookie-keeping
     * client for that.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /**
     * A null contentType sends no Content-Type header and a null body sends no body, as the HEAD
     * and GET calls need.
     */
    static HttpResponse<String> call(String user, String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static Map<String, Object> json(HttpResponse<String> response) throws Exception {
        // Expects a JSON object; a list body would fail to map and throw.
        return MAPPER.readValue(response.body(), new TypeReference<Map<String, Object>>() { });
    }

    static String createProject(String name) throws Exception {
        // Creates the project as editor with a fixed description and returns its id; any status
        // but 200 fails with the body as the message.
        HttpResponse<String> created = call("editor", "POST", "/cms/ws/projects/", "application/json",
                "{\"name\":\"" + name + "\",\"description\":\"New collection\"}");
        assertEquals(200, created.statusCode(), created.body());
        return (String) json(created).get("id");
    }

    @Test
    void p1AuthorizedActionsDifferPerUserAndThePollCounterCountsEvents() throws Exception {
        // HEAD on the project collection returns an authorizedFor header per user: admin may
        // delete, editor may create but not delete, and author gets exactly ["addMessage"].
        String admin = call("admin", "HEAD", "/cms/ws/projects/", null, null).headers().firstValue("authorizedFor").orElseThrow();
        String editor = call("editor", "HEAD", "/cms/ws/projects/", null, null).headers().firstValue("authorizedFor").orElseThrow();
        String author = call("author", "HEAD", "/cms/ws/projects/", null, null).headers().firstValue("authorizedFor").orElseThrow();
        assertTrue(admin.contains("deleteProject"));
        assertTrue(editor.contains("createProject") && !editor.contains("deleteProject"), editor);
        assertEquals("[\"addMessage\"]", author);
        // The global project event counter on the poll HEAD must rise after a project is created;
        // only an increase is asserted, not its size.
        long before = Long.parseLong(call("admin", "HEAD", "/cms/ws/projects/poll", null, null).headers().firstValue("wpmProjectEventsCounter").orElseThrow());
        createProject("Counted");
        long after = Long.parseLong(call("admin", "HEAD", "/cms/ws/projects/poll", null, null).headers().firstValue("wpmProjectEventsCounter").orElseThrow());
        assertTrue(after > before);
        // An unknown user is refused with 401 rather than an empty list.
        assertEquals(401, call("nobody", "GET", "/cms/ws/projects/", null, null).statusCode());
    }

    @Test
    void p2ProjectsAreListedAndShown() throws Exception {
        String id = createProject("Listed");
        List<Map<String, Object>> projects = MAPPER.readValue(call("author", "GET", "/cms/ws/projects/", null, null).body(),
                new TypeReference<List<Map<String, Object>>>() { });
        // The listing as author contains the master project named Core and the new project
        // localized as Unapproved.
        assertTrue(projects.stream().anyMatch(p -> "master".equals(p.get("id")) && "Core".equals(p.get("name"))));
        assertTrue(projects.stream().anyMatch(p -> id.equals(p.get("id")) && "Unapproved".equals(p.get("localizedState"))));
        Map<String, Object> project = json(call("author", "GET", "/cms/ws/projects/" + id, null, null));
        assertEquals("Listed", project.get("name"));
        // The business key is the project id plus ":000001", e.g. "p7" gives "p7:000001".
        assertEquals(id + ":000001", project.get("businessKey"));
    }

    @Test
    void p3ProjectsAreCreatedEditedAndDeleted() throws Exception {
        String id = createProject("Spring campaign");
        // One hour ahead, so the edit sets a future start; the read-back must return the same
        // startRunningAt and record a historic schedule.
        long start = System.currentTimeMillis() + 3_600_000L;
        HttpResponse<String> edited = call("editor", "PUT", "/cms/ws/projects/" + id, "application/json",
                "{\"name\":\"Summer campaign\",\"description\":\"Changed\",\"startRunningAt\":" + start + "}");
        assertEquals(200, edited.statusCode(), edited.body());
        Map<String, Object> project = json(call("editor", "GET", "/cms/ws/projects/" + id, null, null));
        assertEquals("Summer campaign", project.get("name"));
        assertEquals(start, ((Number) project.get("startRunningAt")).longValue());
        assertFalse(((List<?>) project.get("historicSchedules")).isEmpty());

        // An empty name is refused with 400 and the single code PROJECT_NAME_TOO_SHORT.
        HttpResponse<String> refused = call("editor", "POST", "/cms/ws/projects/", "application/json", "{\"name\":\"\"}");
        assertEquals(400, refused.statusCode());
        assertEquals(List.of("PROJECT_NAME_TOO_SHORT"), json(refused).get("codes"));
        // Neither author nor editor may delete, and the refusal comes as 400; only admin's delete
        // succeeds, after which GET answers PROJECT_NOT_FOUND.
        assertEquals(400, call("author", "DELETE", "/cms/ws/projects/" + id, null, null).statusCode());
        assertEquals(400, call("editor", "DELETE", "/cms/ws/projects/" + id, null, null).statusCode());

        assertEquals(200, call("admin", "DELETE", "/cms/ws/projects/" + id, null, null).statusCode());
        HttpResponse<String> gone = call("editor", "GET", "/cms/ws/projects/" + id, null, null);
        assertEquals(List.of("PROJECT_NOT_FOUND"), json(gone).get("codes"));
    }

    static Map<String, Object> project(String id) throws Exception {
        return json(call("editor", "GET", "/cms/ws/projects/" + id, null, null));
    }

    /**
     * Channels are added and removed in the background: waits until the project is back in the state.
     */
    static Map<String, Object> awaitState(String id, String state) throws Exception {
        // Polls up to 100 times, 100 ms apart, returning the first project body in the given
        // state; otherwise fails with an AssertionError naming project and state.
        for (int i = 0; i < 100; i++) {
            Map<String, Object> project = project(id);
            if (state.equals(project.get("state"))) {
                return project;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Project " + id + " did not reach " + state);
    }

    static String branchDocument(String projectId, String document) throws Exception {
        // Branches a news document into the project through its workflow endpoint, then returns
        // the id of the project document whose name, lower-cased with spaces as dashes, equals the
        // path name: "New Store" matches "new-store". Throws if none matches.
        HttpResponse<String> branched = call("editor", "POST",
                "/cms/ws/documents/content/documents/example/news/" + document + "/branch?branchId=" + projectId, null, null);
        assertEquals(200, branched.statusCode(), branched.body());
        return (String) ((List<Map<String, Object>>) project(projectId).get("documents")).stream()
                .filter(d -> document.equals(d.get("name").toString().toLowerCase().replace(' ', '-'))).findFirst().orElseThrow().get("id");
    }

    static Map<String, Object> hints(String projectId, String document) throws Exception {
        // Workflow hints for the document inside the project's branch, as a map of booleans such
        // as obtainEditableInstance.
        return json(call("editor", "GET", "/cms/ws/documents/content/documents/example/news/" + document + "/hints?branchId=" + projectId, null, null));
    }

    @Test
    void p4ChannelsAreListedAddedToAProjectAndRemoved() throws Exception {
        List<Map<String, Object>> live = MAPPER.readValue(call("editor", "GET", "/cms/ws/channels/live", null, null).body(),
                new TypeReference<List<Map<String, Object>>>() { });
        // Exactly one live channel, example; its mountId is what the branch and channel delete
        // calls take.
        assertEquals(List.of("example"), live.stream().map(c -> c.get("id")).toList());
        String mountId = (String) live.get(0).get("mountId");
        String id = createProject("Channels");
        // Branching the channel runs in the background; once the project is back in UNAPPROVED it
        // lists the channel as example-<project id>, and that configuration has an hst:upstream
        // node.
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/branch", "application/json", "[\"" + mountId + "\"]").statusCode());
        List<Map<String, Object>> channels = (List<Map<String, Object>>) awaitState(id, "UNAPPROVED").get("channels");
        assertEquals(List.of("example-" + id), channels.stream().map(c -> c.get("id")).toList());
        assertTrue(host.getRepository().loginAdmin().nodeExists("/hst:hst/hst:configurations/example-" + id + "/hst:upstream"));
        assertEquals(200, call("admin", "DELETE", "/cms/ws/projects/" + id + "/delete/" + mountId, null, null).statusCode());
        // Channel removal is also asynchronous: polls up to 100 times until the channels list is
        // empty.
        for (int i = 0; i < 100 && !List.of().equals(project(id).get("channels")); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(), project(id).get("channels"));
    }

    @Test
    void p5DocumentsJoinThroughTheirWorkflowAndAreDissociated() throws Exception {
        String id = createProject("Documents");
        String documentId = branchDocument(id, "new-store");
        assertEquals(1, ((List<?>) project(id).get("documents")).size());
        // After one branched document, dissociating it by id empties the project's document list.
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/dissociate/" + documentId, "application/json", null).statusCode());
        assertTrue(((List<?>) project(id).get("documents")).isEmpty());
    }

    @Test
    void p6AndP11ReviewFollowsTheApprovalsAndTheHintsFollowTheState() throws Exception {
        javax.jcr.Session admin = host.getRepository().loginAdmin();
        // Requiring two accepts lets the test see the project stay IN_REVIEW after one approval;
        // finally sets it back to 1 so approvedProject elsewhere reaches APPROVED with a single
        // approval.
        admin.getNode("/hippowpm:hippowpm/hippowpm:approvalpolicies/dx-projects").setProperty("hippowpm:requiredAccepts", 2L);
        admin.save();
        try {
            String id = createProject("Review");
            String documentId = branchDocument(id, "spring-sale");
            // Before review the branched document can be edited but not published from the branch.
            assertEquals(true, hints(id, "spring-sale").get("obtainEditableInstance"));
            assertEquals(false, hints(id, "spring-sale").get("publishBranch"));

            // The body is a JSON empty string; once in review the hints forbid branching, editing
            // and removing the branch.
            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/request-review", "application/json", "\"\"").statusCode());
            assertEquals("IN_REVIEW", project(id).get("state"));
            Map<String, Object> inReview = hints(id, "spring-sale");
            assertEquals(false, inReview.get("branch"));
            assertEquals(false, inReview.get("obtainEditableInstance"));
            assertEquals(false, inReview.get("removeBranch"));

            String item = "/cms/ws/projects/" + id + "/document/";
            // A viewer cannot approve (400); admin's rejection message appears in the project
            // messages, and approval stays refused until the item is reset.
            assertEquals(400, call("viewer", "POST", item + "approve/" + documentId, null, null).statusCode());
            assertEquals(200, call("admin", "POST", item + "reject/" + documentId, "text/plain", "Not yet").statusCode());
            assertTrue(call("editor", "GET", "/cms/ws/projects/" + id + "/messages", null, null).body().contains("Not yet"));
            assertEquals(400, call("admin", "POST", item + "approve/" + documentId, null, null).statusCode());
            assertEquals(200, call("admin", "POST", item + "reset/" + documentId, null, null).statusCode());
            // With two accepts required, admin's approval leaves the project IN_REVIEW and the
            // editor's second one makes it APPROVED; then editing is blocked and a new review
            // request gets ACTION_NOT_ALLOWED_FOR_STATE.
            assertEquals(200, call("admin", "POST", item + "approve/" + documentId, null, null).statusCode());
            assertEquals("IN_REVIEW", project(id).get("state"));
            assertEquals(200, call("editor", "POST", item + "approve/" + documentId, null, null).statusCode());
            assertEquals("APPROVED", project(id).get("state"));
            assertEquals(false, hints(id, "spring-sale").get("obtainEditableInstance"));
            HttpResponse<String> refused = call("editor", "POST", "/cms/ws/projects/" + id + "/request-review", "application/json", "\"\"");
            assertEquals(400, refused.statusCode());
            assertEquals(List.of("ACTION_NOT_ALLOWED_FOR_STATE"), json(refused).get("codes"));

            String channelReview = createProject("Channel review");
            call("editor", "POST", "/cms/ws/projects/" + channelReview + "/branch", "application/json", "[\"" + mountId() + "\"]");
            awaitState(channelReview, "UNAPPROVED");
            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + channelReview + "/request-review", "application/json", "\"\"").statusCode());
            String channel = "/cms/ws/projects/" + channelReview + "/channel/";
            // Rejecting the channel removes hst:locked from both its configuration and its
            // -preview configuration; resetting it puts the lock back on the configuration.
            assertEquals(200, call("admin", "POST", channel + "reject/example-" + channelReview, "text/plain", "Not this one").statusCode());
            // refresh(false) makes the shared admin session see what the server just changed.
            admin.refresh(false);
            assertFalse(admin.getNode("/hst:hst/hst:configurations/example-" + channelReview).hasProperty("hst:locked"));
            assertFalse(admin.getNode("/hst:hst/hst:configurations/example-" + channelReview + "-preview").hasProperty("hst:locked"));
            assertEquals(200, call("admin", "POST", channel + "reset/example-" + channelReview, "application/json", null).statusCode());
            admin.refresh(false);
            assertTrue(admin.getNode("/hst:hst/hst:configurations/example-" + channelReview).hasProperty("hst:locked"));

            String cancelled = createProject("Cancelled");
            branchDocument(cancelled, "new-store");
            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + cancelled + "/request-review", "application/json", "\"\"").statusCode());
            // Cancelling a review sends the project back to UNAPPROVED.
            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + cancelled + "/cancel", "application/json", "\"\"").statusCode());
            assertEquals("UNAPPROVED", project(cancelled).get("state"));
        } finally {
            admin.getNode("/hippowpm:hippowpm/hippowpm:approvalpolicies/dx-projects").setProperty("hippowpm:requiredAccepts", 1L);
            admin.save();
            admin.logout();
        }
    }

    /**
     * Builds an approved project: branches the channel unless mountId is null, branches the
     * document, requests review, then admin approves every listed channel and the document. One
     * admin approval has to be enough, so requiredAccepts must be 1; the branch, review and
     * channel calls are not status-checked, and the final state assertion catches their failure.
     */
    static String approvedProject(String name, String document, String mountId) throws Exception {
        String id = createProject(name);
        if (mountId != null) {
            call("editor", "POST", "/cms/ws/projects/" + id + "/branch", "application/json", "[\"" + mountId + "\"]");
            awaitState(id, "UNAPPROVED");
        }
        String documentId = branchDocument(id, document);
        call("editor", "POST", "/cms/ws/projects/" + id + "/request-review", "application/json", "\"\"");
        Map<String, Object> project = project(id);
        for (Map<String, Object> channel : (List<Map<String, Object>>) project.get("channels")) {
            call("admin", "POST", "/cms/ws/projects/" + id + "/channel/approve/" + channel.get("id"), null, null);
        }
        assertEquals(200, call("admin", "POST", "/cms/ws/projects/" + id + "/document/approve/" + documentId, null, null).statusCode());
        assertEquals("APPROVED", project(id).get("state"));
        return id;
    }

    /**
     * Mount id of the first live channel, which p4 shows is the only one, example.
     */
    static String mountId() throws Exception {
        return (String) MAPPER.readValue(call("editor", "GET", "/cms/ws/channels/live", null, null).body(),
                new TypeReference<List<Map<String, Object>>>() { }).get(0).get("mountId");
    }

    @Test
    void p7ProjectsAreMergedUpdatedAndRestarted() throws Exception {
        String mountId = mountId();
        javax.jcr.Session admin = host.getRepository().loginAdmin();
        try {
            String updated = createProject("Updated");
            call("editor", "POST", "/cms/ws/projects/" + updated + "/branch", "application/json", "[\"" + mountId + "\"]");
            awaitState(updated, "UNAPPROVED");
            // Changing the master banner after branching leaves the project behind; updateProject
            // must report success and copy the new label into the project's configuration.
            relabelMasterBanner(admin, "Sale banner");
            HttpResponse<String> update = call("editor", "PUT", "/cms/ws/projects/" + updated + "/updateProject", "application/json",
                    "[{\"mountId\":\"" + mountId + "\"}]");
            assertEquals(200, update.statusCode(), update.body());
            Map<String, Object> afterUpdate = awaitState(updated, "UNAPPROVED");
            assertEquals(true, ((Map<String, Object>) afterUpdate.get("updateResult")).get("success"));
            admin.refresh(false);
            assertEquals("Sale banner", admin.getNode("/hst:hst/hst:configurations/example-" + updated + "/hst:workspace/hst:containers/home/main/banner").getProperty("hst:label").getString());

            // Reintegrating the approved project reaches MERGED with one document, removes the
            // project's channel configuration and posts a merge message; a merged project cannot
            // be restarted.
            String merged = approvedProject("Merged", "new-store", mountId);
            assertEquals(200, call("editor", "PUT", "/cms/ws/projects/" + merged + "/reintegrateProject", "application/json",
                    "[{\"mountId\":\"" + mountId + "\"}]").statusCode());
            Map<String, Object> result = (Map<String, Object>) awaitState(merged, "MERGED").get("reintegrationResult");
            assertEquals(true, result.get("success"));
            assertEquals(1, ((Map<?, ?>) result.get("documents")).size());
            admin.refresh(false);
            assertFalse(admin.nodeExists("/hst:hst/hst:configurations/example-" + merged));
            assertTrue(call("editor", "GET", "/cms/ws/projects/" + merged + "/messages", null, null).body().contains("The project was merged."));
            HttpResponse<String> restartMerged = call("editor", "POST", "/cms/ws/projects/" + merged + "/restart", "application/json", "\"\"");
            assertEquals(List.of("ACTION_NOT_ALLOWED_FOR_STATE"), json(restartMerged).get("codes"));

            // An approved project without a channel restarts back to UNAPPROVED.
            String restarted = approvedProject("Restarted", "spring-sale", null);
            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + restarted + "/restart", "application/json", "\"\"").statusCode());
            assertEquals("UNAPPROVED", project(restarted).get("state"));
        } finally {
            // Puts the label back to "Banner" even if an assertion failed, so the master channel
            // ends as it began.
            relabelMasterBanner(admin, "Banner");
            admin.logout();
        }
    }

    /** An edit of the master channel's banner, published in the channel manager. */
    static void relabelMasterBanner(javax.jcr.Session admin, String label) throws Exception {
        // Locks the preview container as editor and sets the banner label directly in the
        // repository, then publishes through the channel manager so the change reaches the live
        // configuration; the refresh lets the caller's session read the result.
        javax.jcr.Node container = admin.getNode("/hst:hst/hst:configurations/example-preview/hst:workspace/hst:containers/home/main");
        container.setProperty("hst:lockedby", "editor");
        container.getNode("banner").setProperty("hst:label", label);
        admin.save();
        assertEquals(200, call("editor", "POST", "/cms/page-editor/channelmanager/example/publish", null, null).statusCode());
        admin.refresh(false);
    }

    @Test
    void p8CampaignsStartAndStopNowOrAtTheirDate() throws Exception {
        String id = approvedProject("Campaign", "spring-sale", null);
        // Starting the campaign runs the project; stopping returns it to APPROVED and leaves a
        // schedule that is no longer current, with its stop no earlier than its start.
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/startCampaign/" + id, null, null).statusCode());
        awaitState(id, "RUNNING");
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/stopCampaign/" + id, null, null).statusCode());
        Map<String, Object> stopped = awaitState(id, "APPROVED");
        Map<String, Object> past = ((List<Map<String, Object>>) stopped.get("historicSchedules")).get(0);
        assertEquals(false, past.get("current"));
        assertTrue(((Number) past.get("stopRunningAfter")).longValue() >= ((Number) past.get("startRunningFrom")).longValue());

        // 1.5 seconds ahead: right after the edit the project is still APPROVED and the first
        // schedule listed is now current, then it must start on its own within awaitState's
        // polling.
        long start = System.currentTimeMillis() + 1500;
        assertEquals(200, call("editor", "PUT", "/cms/ws/projects/" + id, "application/json",
                "{\"name\":\"Campaign\",\"startRunningAt\":" + start + "}").statusCode());
        assertEquals("APPROVED", project(id).get("state"));
        assertEquals(true, ((List<Map<String, Object>>) project(id).get("historicSchedules")).get(0).get("current"));
        awaitState(id, "RUNNING");
    }

    @Test
    void p9AndP1MessagesAreAddedCountedLocalizedAndValidated() throws Exception {
        String id = createProject("Messages");
        String counter = "/cms/ws/projects/" + id + "/poll";
        // A new project's message counter is "0", and the header is listed in
        // Access-Control-Expose-Headers so browser scripts may read it; one added message raises
        // it to "1".
        HttpResponse<String> polled = call("editor", "HEAD", counter, null, null);
        assertEquals("0", polled.headers().firstValue("wpmMessageAddedEventsCounter").orElseThrow());
        assertTrue(polled.headers().firstValue("Access-Control-Expose-Headers").orElseThrow().contains("wpmMessageAddedEventsCounter"));
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/messages", "text/plain", "Hello team").statusCode());
        assertEquals("1", call("editor", "HEAD", counter, null, null).headers().firstValue("wpmMessageAddedEventsCounter").orElseThrow());
        // Blank messages and ones of 1025 characters are refused with 400.
        assertEquals(400, call("editor", "POST", "/cms/ws/projects/" + id + "/messages", "text/plain", " ").statusCode());
        assertEquals(400, call("editor", "POST", "/cms/ws/projects/" + id + "/messages", "text/plain", "x".repeat(1025)).statusCode());

        // Messages can target a channel or a document; the list comes newest first: document,
        // channel, the automatic note for the channel added, then the first project message.
        call("editor", "POST", "/cms/ws/projects/" + id + "/branch", "application/json", "[\"" + mountId() + "\"]");
        String channelId = (String) ((List<Map<String, Object>>) awaitState(id, "UNAPPROVED").get("channels")).get(0).get("id");
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/channels/messages/" + channelId, "text/plain", "About the channel").statusCode());
        String documentId = branchDocument(id, "new-store");
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/documents/messages/" + documentId, "text/plain", "About the document").statusCode());
        List<Map<String, Object>> messages = MAPPER.readValue(call("editor", "GET", "/cms/ws/projects/" + id + "/messages", null, null).body(),
                new TypeReference<List<Map<String, Object>>>() { });
        assertEquals(List.of("DOCUMENT About the document", "CHANNEL About the channel", "PROJECT Channel Example was added to the project.",
                "PROJECT Hello team"), messages.stream().map(m -> m.get("type") + " " + m.get("message")).toList());
    }

    @Test
    void p10TheActiveProjectIsKeptPerSession() throws Exception {
        // The cookie-keeping client holds one session: PUT sets active project p1, a cookieless
        // GET through call gets an empty body, DELETE returns the removed id and a later GET
        // answers 204.
        HttpClient session = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        String base = "http://localhost:" + host.getPort() + "/cms/ws/projects/activeProject";
        String auth = "Basic " + Base64.getEncoder().encodeToString("editor:editor".getBytes(StandardCharsets.UTF_8));
        java.util.function.Function<String, HttpRequest.Builder> request = path -> HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth);
        session.send(request.apply("/p1").PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("p1", session.send(request.apply("").GET().build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals("", call("editor", "GET", "/cms/ws/projects/activeProject", null, null).body());
        assertEquals("p1", session.send(request.apply("").DELETE().build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(204, session.send(request.apply("").GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void p12LegacyProjectsAndDocumentsWereMigratedAtStart() throws Exception {
        // Projects present when the host started: vlegacy is migrated to UNAPPROVED with its
        // business key and one document, vold to MERGED, and the document handle loses the
        // projectitem type while recording vlegacy as its first branch.
        Map<String, Object> legacy = project("vlegacy");
        assertEquals("UNAPPROVED", legacy.get("state"));
        assertEquals("vlegacy:000001", legacy.get("businessKey"));
        assertEquals(List.of("Summer sale"), ((List<Map<String, Object>>) legacy.get("documents")).stream().map(d -> d.get("name")).toList());
        assertEquals("MERGED", project("vold").get("state"));
        javax.jcr.Session admin = host.getRepository().loginAdmin();
        try {
            javax.jcr.Node handle = admin.getNode("/content/documents/example/news/summer-sale");
            assertFalse(handle.isNodeType("hippowpm:projectitem"));
            assertEquals("vlegacy", handle.getProperty("hippo:branches").getValues()[0].getString());
        } finally {
            admin.logout();
        }
    }
}
