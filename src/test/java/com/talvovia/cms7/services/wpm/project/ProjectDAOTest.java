package com.talvovia.cms7.services.wpm.project;

import java.util.Calendar;

import javax.jcr.Session;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.InMemoryRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProjectDAOTest {

    private static InMemoryRepository repository;
    private static Session session;
    private static ProjectDAOImpl dao;

    @BeforeAll
    static void setUp() throws Exception {
        repository = new InMemoryRepository();
        repository.registerNodeTypes("/standin/host.cnd", "/hippowpm/hippowpm.cnd");
        session = repository.loginAdmin();
        session.getRootNode().addNode("hippowpm:hippowpm", "hippowpm:hippowpm").addNode("hippowpm:projects", "hippowpm:projects");
        session.save();
        dao = new ProjectDAOImpl();
        dao.setNodeNameGenerator(new ProjectNodeNameGenerator());
        dao.setBusinessKeyGenerator(new BusinessKeyGenerator());
    }

    @AfterAll
    static void tearDown() {
        session.logout();
        repository.close();
    }

    @Test
    void projectsAreStoredLoadedChangedAndDeleted() throws Exception {
        Project project = new Project();
        project.setName("Spring sale");
        project.setDescription("New collection");
        project.setState(ProjectState.UNAPPROVED);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        project.setStartRunningFrom(start);
        String id = dao.create(project, session);
        session.save();

        Project loaded = dao.getById(id, session);
        assertEquals("Spring sale", loaded.getName());
        assertEquals("New collection", loaded.getDescription());
        assertEquals(ProjectState.UNAPPROVED, loaded.getState());
        assertEquals(id + ":000001", loaded.getBusinessKey());
        assertEquals(start.getTimeInMillis(), loaded.getStartRunningFrom().getTimeInMillis());
        assertEquals("admin", loaded.getLastModifiedBy());
        assertNotNull(loaded.getLastModifiedAt());
        assertEquals(id, dao.getByBusinessKey(id + ":000001", session).getId());

        loaded.setName("Summer sale");
        dao.updateFields(loaded, session);
        session.save();
        assertEquals("Summer sale", dao.getById(id, session).getName());

        Project stale = dao.getById(id, session);
        stale.setLastModifiedAt(start);
        assertThrows(WpmIllegalStateException.class, () -> dao.updateFields(stale, session));

        loaded.setState(ProjectState.IN_REVIEW);
        loaded.setJsonReintegrationResult("{\"success\":true}");
        dao.update(loaded, session);
        dao.updateBusinessKey(loaded, session);
        session.save();
        Project reviewed = dao.getByBusinessKey(id + ":000002", session);
        assertEquals(ProjectState.IN_REVIEW, reviewed.getState());
        assertEquals("{\"success\":true}", reviewed.getJsonReintegrationResult());

        dao.delete(reviewed, session);
        session.save();
        assertEquals(java.util.Set.of("PROJECT_NOT_FOUND"),
                assertThrows(WpmIllegalStateException.class, () -> dao.getById(id, session)).getErrorCodes());
        assertFalse(session.nodeExists("/hippowpm:hippowpm/hippowpm:projects/" + id));
    }

    @Test
    void aProjectWithoutValidStateCannotBeLoaded() throws Exception {
        session.getNode("/hippowpm:hippowpm/hippowpm:projects").addNode("broken", "hippowpm:project")
                .setProperty("hippowpm:state", "UNKNOWN");
        session.save();
        assertEquals(java.util.Set.of("INTERNAL_SERVER_ERROR"),
                assertThrows(WpmIllegalStateException.class, () -> dao.getById("broken", session)).getErrorCodes());
    }
}
