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

    static final ObjectMapper MAPPER = new ObjectMapper();
    static Host host;
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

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
        return MAPPER.readValue(response.body(), new TypeReference<Map<String, Object>>() { });
    }

    static String createProject(String name) throws Exception {
        HttpResponse<String> created = call("editor", "POST", "/cms/ws/projects/", "application/json",
                "{\"name\":\"" + name + "\",\"description\":\"New collection\"}");
        assertEquals(200, created.statusCode(), created.body());
        return (String) json(created).get("id");
    }

    @Test
    void p1AuthorizedActionsDifferPerUserAndThePollCounterCountsEvents() throws Exception {
        String admin = call("admin", "HEAD", "/cms/ws/projects/", null, null).headers().firstValue("authorizedFor").orElseThrow();
        String author = call("author", "HEAD", "/cms/ws/projects/", null, null).headers().firstValue("authorizedFor").orElseThrow();
        assertTrue(admin.contains("deleteProject"));
        assertEquals("[\"addMessage\"]", author);
        long before = Long.parseLong(call("admin", "HEAD", "/cms/ws/projects/poll", null, null).headers().firstValue("wpmProjectEventsCounter").orElseThrow());
        createProject("Counted");
        long after = Long.parseLong(call("admin", "HEAD", "/cms/ws/projects/poll", null, null).headers().firstValue("wpmProjectEventsCounter").orElseThrow());
        assertTrue(after > before);
        assertEquals(401, call("nobody", "GET", "/cms/ws/projects/", null, null).statusCode());
    }

    @Test
    void p2ProjectsAreListedAndShown() throws Exception {
        String id = createProject("Listed");
        List<Map<String, Object>> projects = MAPPER.readValue(call("author", "GET", "/cms/ws/projects/", null, null).body(),
                new TypeReference<List<Map<String, Object>>>() { });
        assertTrue(projects.stream().anyMatch(p -> "master".equals(p.get("id")) && "Core".equals(p.get("name"))));
        assertTrue(projects.stream().anyMatch(p -> id.equals(p.get("id")) && "Unapproved".equals(p.get("localizedState"))));
        Map<String, Object> project = json(call("author", "GET", "/cms/ws/projects/" + id, null, null));
        assertEquals("Listed", project.get("name"));
        assertEquals(id + ":000001", project.get("businessKey"));
    }

    @Test
    void p3ProjectsAreCreatedEditedAndDeleted() throws Exception {
        String id = createProject("Spring campaign");
        long start = System.currentTimeMillis() + 3_600_000L;
        HttpResponse<String> edited = call("editor", "PUT", "/cms/ws/projects/" + id, "application/json",
                "{\"name\":\"Summer campaign\",\"description\":\"Changed\",\"startRunningAt\":" + start + "}");
        assertEquals(200, edited.statusCode(), edited.body());
        Map<String, Object> project = json(call("editor", "GET", "/cms/ws/projects/" + id, null, null));
        assertEquals("Summer campaign", project.get("name"));
        assertEquals(start, ((Number) project.get("startRunningAt")).longValue());
        assertFalse(((List<?>) project.get("historicSchedules")).isEmpty());

        HttpResponse<String> refused = call("editor", "POST", "/cms/ws/projects/", "application/json", "{\"name\":\"\"}");
        assertEquals(400, refused.statusCode());
        assertEquals(List.of("PROJECT_NAME_TOO_SHORT"), json(refused).get("codes"));
        assertEquals(400, call("author", "DELETE", "/cms/ws/projects/" + id, null, null).statusCode());

        assertEquals(200, call("editor", "DELETE", "/cms/ws/projects/" + id, null, null).statusCode());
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
        HttpResponse<String> branched = call("editor", "POST",
                "/cms/ws/documents/content/documents/example/news/" + document + "/branch?branchId=" + projectId, null, null);
        assertEquals(200, branched.statusCode(), branched.body());
        return (String) ((List<Map<String, Object>>) project(projectId).get("documents")).stream()
                .filter(d -> document.equals(d.get("name").toString().toLowerCase().replace(' ', '-'))).findFirst().orElseThrow().get("id");
    }

    static Map<String, Object> hints(String projectId, String document) throws Exception {
        return json(call("editor", "GET", "/cms/ws/documents/content/documents/example/news/" + document + "/hints?branchId=" + projectId, null, null));
    }

    @Test
    void p4ChannelsAreListedAddedToAProjectAndRemoved() throws Exception {
        List<Map<String, Object>> live = MAPPER.readValue(call("editor", "GET", "/cms/ws/channels/live", null, null).body(),
                new TypeReference<List<Map<String, Object>>>() { });
        assertEquals(List.of("example"), live.stream().map(c -> c.get("id")).toList());
        String mountId = (String) live.get(0).get("mountId");
        String id = createProject("Channels");
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/branch", "application/json", "[\"" + mountId + "\"]").statusCode());
        List<Map<String, Object>> channels = (List<Map<String, Object>>) awaitState(id, "UNAPPROVED").get("channels");
        assertEquals(List.of("example-" + id), channels.stream().map(c -> c.get("id")).toList());
        assertTrue(host.getRepository().loginAdmin().nodeExists("/hst:hst/hst:configurations/example-" + id + "/hst:upstream"));
        assertEquals(200, call("editor", "DELETE", "/cms/ws/projects/" + id + "/delete/" + mountId, null, null).statusCode());
        for (int i = 0; i < 100 && !((List<?>) project(id).get("channels")).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(((List<?>) project(id).get("channels")).isEmpty());
    }

    @Test
    void p5DocumentsJoinThroughTheirWorkflowAndAreDissociated() throws Exception {
        String id = createProject("Documents");
        String documentId = branchDocument(id, "new-store");
        assertEquals(1, ((List<?>) project(id).get("documents")).size());
        assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/dissociate/" + documentId, "application/json", null).statusCode());
        assertTrue(((List<?>) project(id).get("documents")).isEmpty());
    }

    @Test
    void p6AndP11ReviewFollowsTheApprovalsAndTheHintsFollowTheState() throws Exception {
        javax.jcr.Session admin = host.getRepository().loginAdmin();
        admin.getNode("/hippowpm:hippowpm/hippowpm:approvalpolicies/dx-projects").setProperty("hippowpm:requiredAccepts", 2L);
        admin.save();
        try {
            String id = createProject("Review");
            String documentId = branchDocument(id, "spring-sale");
            assertEquals(true, hints(id, "spring-sale").get("obtainEditableInstance"));
            assertEquals(false, hints(id, "spring-sale").get("publishBranch"));

            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + id + "/request-review", "application/json", "\"\"").statusCode());
            assertEquals("IN_REVIEW", project(id).get("state"));
            Map<String, Object> inReview = hints(id, "spring-sale");
            assertEquals(false, inReview.get("branch"));
            assertEquals(false, inReview.get("obtainEditableInstance"));
            assertEquals(false, inReview.get("removeBranch"));

            String item = "/cms/ws/projects/" + id + "/document/";
            assertEquals(200, call("admin", "POST", item + "reject/" + documentId, "text/plain", "Not yet").statusCode());
            assertTrue(call("editor", "GET", "/cms/ws/projects/" + id + "/messages", null, null).body().contains("Not yet"));
            assertEquals(400, call("admin", "POST", item + "approve/" + documentId, null, null).statusCode());
            assertEquals(200, call("admin", "POST", item + "reset/" + documentId, null, null).statusCode());
            assertEquals(200, call("admin", "POST", item + "approve/" + documentId, null, null).statusCode());
            assertEquals("IN_REVIEW", project(id).get("state"));
            assertEquals(200, call("editor", "POST", item + "approve/" + documentId, null, null).statusCode());
            assertEquals("APPROVED", project(id).get("state"));
            assertEquals(false, hints(id, "spring-sale").get("obtainEditableInstance"));
            HttpResponse<String> refused = call("editor", "POST", "/cms/ws/projects/" + id + "/request-review", "application/json", "\"\"");
            assertEquals(400, refused.statusCode());
            assertEquals(List.of("ACTION_NOT_ALLOWED_FOR_STATE"), json(refused).get("codes"));

            String cancelled = createProject("Cancelled");
            branchDocument(cancelled, "new-store");
            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + cancelled + "/request-review", "application/json", "\"\"").statusCode());
            assertEquals(200, call("editor", "POST", "/cms/ws/projects/" + cancelled + "/cancel", "application/json", "\"\"").statusCode());
            assertEquals("UNAPPROVED", project(cancelled).get("state"));
        } finally {
            admin.getNode("/hippowpm:hippowpm/hippowpm:approvalpolicies/dx-projects").setProperty("hippowpm:requiredAccepts", 1L);
            admin.save();
            admin.logout();
        }
    }
}
