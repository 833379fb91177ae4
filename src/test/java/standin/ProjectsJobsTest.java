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
 * The project jobs P1-P3 over HTTP, against the host as the start command runs it.
 */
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
}
