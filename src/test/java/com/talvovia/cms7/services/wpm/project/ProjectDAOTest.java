/*
 * Tests ProjectDAOImpl against an in-memory JCR repository that has the hippowpm node types
 * registered and the projects folder created once for all tests. One test checks that a project
 * node whose stored state the DAO rejects fails to load with the INTERNAL_SERVER_ERROR code. The
 * other checks that an update based on an outdated lastModifiedAt is refused. Both tests share one
 * admin session, so nodes saved by one stay visible to the other.
 */
package com.talvovia.cms7.services.wpm.project;

import java.util.Calendar;

import javax.jcr.Session;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.InMemoryRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        // The DAO finds projects below this path, and both tests add their project nodes here.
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
    void aProjectWithoutValidStateCannotBeLoaded() throws Exception {
        session.getNode("/hippowpm:hippowpm/hippowpm:projects").addNode("broken", "hippowpm:project")
                .setProperty("hippowpm:state", "UNKNOWN");
        session.save();
        assertEquals(java.util.Set.of("INTERNAL_SERVER_ERROR"),
                assertThrows(WpmIllegalStateException.class, () -> dao.getById("broken", session)).getErrorCodes());
    }

    @Test
    void aChangeToAProjectThatChangedSinceItWasReadIsRefused() throws Exception {
        Project project = new Project();
        project.setName("Spring sale");
        project.setState(ProjectState.UNAPPROVED);
        String id = dao.create(project, session);
        session.save();
        Project stale = dao.getById(id, session);
        // The calendar is cloned so that moving it back a minute leaves the loaded value
        // untouched. The stale copy then looks as if it was read before the last stored change,
        // which updateFields must refuse.
        Calendar earlier = (Calendar) stale.getLastModifiedAt().clone();
        earlier.add(Calendar.MINUTE, -1);
        stale.setLastModifiedAt(earlier);
        stale.setName("Summer sale");
        assertThrows(WpmIllegalStateException.class, () -> dao.updateFields(stale, session));
    }
}
