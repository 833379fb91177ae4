/*
 * Tests the experiment workflow against an in-memory JCR repository. setUp builds a preview
 * container holding a referenceable item, a live copy of that item, and an experiment node that
 * lists two variants. Both items carry a default and an "@b" title plus the experiment parameter,
 * and the container starts locked by "admin". Each test gets a workflow through workflow(), acts
 * on it, then reads the experiment node, the container lock and the item parameters back from the
 * repository. The request context holding the session is published in setUp and cleared in
 * tearDown, so it is in place for every workflow call.
 */
package com.talvovia.cms7.targeting.rest.workflow;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import com.talvovia.cms7.targeting.TargetingParameterUtil;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientException;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.ContainerItemHelper;
import org.hippoecm.hst.pagecomposer.jaxrs.util.HstComponentParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.InMemoryRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JcrExperimentWorkflowTest {

    private static final String EXPERIMENT = TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME;
    private final ContainerItemHelper helper = new ContainerItemHelper();
    private InMemoryRepository repository;
    private Session session;
    private Node container;
    private Node item;
    private Node liveItem;
    private Node experimentNode;

    @BeforeEach
    void setUp() throws Exception {
        repository = new InMemoryRepository();
        // Node type definitions must be registered before any node of the hst: or targeting: types
        // below is added.
        repository.registerNodeTypes("/standin/host.cnd", "/targeting/targeting.cnd");
        session = repository.loginAdmin();
        Node configurations = session.getRootNode().addNode("hst:hst").addNode("hst:configurations");
        container = configurations.addNode("example-preview").addNode("main", "hst:containercomponent");
        item = container.addNode("banner", "hst:containeritemcomponent");
        // Only the preview item gets the referenceable mixin; the live copy does not.
        item.addMixin("mix:referenceable");
        // The live item sits at the same relative path, main/banner, under "example" as the
        // preview item does under "example-preview".
        liveItem = configurations.addNode("example").addNode("main", "hst:containercomponent")
                .addNode("banner", "hst:containeritemcomponent");
        experimentNode = session.getRootNode().addNode("targeting:targeting").addNode("targeting:experiments")
                .addNode("exp", "targeting:experiment");
        experimentNode.setProperty("variants", new String[]{"hippo-default", "@b"});
        // Both items get the same parameters: title "A" on the default "" prefix, title "B" under
        // "@b", and the experiment id "exp" on the default prefix. setNodeChanges writes them onto
        // the node before the save.
        for (Node component : List.of(item, liveItem)) {
            HstComponentParameters parameters = new HstComponentParameters(component, helper);
            parameters.setValue("", "title", "A");
            parameters.setValue("@b", "title", "B");
            parameters.setValue("", EXPERIMENT, "exp");
            parameters.setNodeChanges();
        }
        // The starting lock owner "admin" is also the user the completed experiment is expected to
        // record in the first test.
        container.setProperty("hst:lockedby", "admin");
        session.save();
        // The code under test finds the session through this context. Without the reset in
        // tearDown, a stale context would survive into later tests.
        HstRequestContext context = new HstRequestContext();
        context.setSession(session);
        RequestContextProvider.set(context);
    }

    @AfterEach
    void tearDown() {
        RequestContextProvider.set(null);
        session.logout();
        repository.close();
    }

    /**
     * Builds a fresh JcrExperiment over the shared experiment node and sets the requested starting
     * state before handing it to the workflow.
     */
    private JcrExperimentWorkflow workflow(ExperimentState state) throws Exception {
        JcrExperiment experiment = new JcrExperiment(experimentNode);
        experiment.setState(state);
        return new JcrExperimentWorkflow(container, List.of(experiment), helper);
    }

    private String lockedBy() throws Exception {
        return container.getProperty("hst:lockedby").getString();
    }

    @Test
    void completeKeepsOnlyTheChosenVariant() throws Exception {
        // The container is locked by "hippo-relevance" before completing. Afterwards the lock is
        // "admin" again, the same user recorded on the experiment.
        container.setProperty("hst:lockedby", "hippo-relevance");
        workflow(ExperimentState.RUNNING).complete("@b");
        JcrExperiment experiment = new JcrExperiment(experimentNode);
        assertEquals(ExperimentState.COMPLETED, experiment.getState());
        assertEquals("admin", experiment.getUser());
        assertEquals("admin", lockedBy());
        // Choosing "@b" copies its "B" title into the default prefix and keeps the experiment
        // parameter. It also leaves no prefixed variant on the item.
        HstComponentParameters parameters = new HstComponentParameters(item, helper);
        assertEquals("B", parameters.getValue("", "title"));
        assertEquals("exp", parameters.getValue("", EXPERIMENT));
        assertTrue(parameters.getPrefixes().isEmpty());
    }

    @Test
    void discardRunsACompletedExperimentAgain() throws Exception {
        // Discarding a completed experiment sets it back to RUNNING and moves the container lock
        // to "hippo-relevance".
        workflow(ExperimentState.COMPLETED).discard();
        assertEquals(ExperimentState.RUNNING, new JcrExperiment(experimentNode).getState());
        assertEquals("hippo-relevance", lockedBy());
    }

    @Test
    void aContainerLockedByAnotherUserOrAnItemOutsideAContainerIsRefused() throws Exception {
        // A lock held by any other user, here "editor", makes publish fail with ClientException.
        container.setProperty("hst:lockedby", "editor");
        assertThrows(ClientException.class, () -> workflow(ExperimentState.CREATED).publish());
        // Passing the item rather than its container is refused in the constructor itself, even
        // with an empty experiment list.
        assertThrows(ClientException.class, () -> new JcrExperimentWorkflow(item, List.of(), helper));
    }
}
