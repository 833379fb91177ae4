package com.talvovia.cms7.targeting.experiments.repository.goal;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import com.talvovia.cms7.targeting.experiments.repository.goal.builders.PageGoalBuilder;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.ChannelNotFoundException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.GoalAlreadyExistsException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.GoalReadOnlyException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.InvalidFieldException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.MissingFieldException;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.PageGoalValidator;
import com.talvovia.cms7.targeting.experiments.repository.goal.validation.PathNotFoundException;
import com.talvovia.cms7.targeting.experiments.service.ExperimentServiceImpl;
import com.talvovia.cms7.targeting.experiments.service.GoalServiceImpl;
import com.talvovia.cms7.targeting.experiments.support.SessionFunctionInvoker;
import com.talvovia.cms7.targeting.model.goals.Goal;
import com.talvovia.cms7.targeting.model.goals.PageGoal;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.hosting.VirtualHost;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.configuration.sitemap.HstSiteMapItem;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;
import standin.InMemoryRepository;
import standin.PlatformModel;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GoalServiceTest {

    private static InMemoryRepository repository;
    private static Session session;
    private static PlatformModel platform;
    private static String mountId;
    private static GoalServiceImpl goalService;
    private static ExperimentServiceImpl experimentService;

    @BeforeAll
    static void setUp() throws Exception {
        repository = new InMemoryRepository();
        repository.registerNodeTypes("/standin/host.cnd", "/targeting/targeting.cnd");
        session = repository.loginAdmin();
        Node targeting = session.getRootNode().addNode("targeting:targeting");
        targeting.addNode("targeting:goals");
        targeting.addNode("targeting:experiments");
        Node mountNode = session.getRootNode().addNode("hst:hst").addNode("hst:hosts", "hst:virtualhosts").addNode("root");
        mountNode.addMixin("mix:referenceable");
        session.save();
        mountId = mountNode.getIdentifier();

        Channel channel = new Channel();
        channel.setName("Example");
        channel.setMountId(mountId);
        // Live and preview mounts share the identifier; only the live one has the channel, and
        // only the preview one carries a site whose site map items are the target pages a goal may
        // point at here.
        Mount live = new Mount();
        live.setIdentifier(mountId);
        live.setChannel(channel);
        Mount preview = new Mount();
        preview.setIdentifier(mountId);
        preview.setType("preview");
        preview.setHomePage("home");
        preview.setHstSite(new HstSite("/hst:hst/hst:configurations/example-preview"));
        preview.getHstSite().getSiteMap().getSiteMapItems().add(new HstSiteMapItem("home"));
        preview.getHstSite().getSiteMap().getSiteMapItems().add(new HstSiteMapItem("news"));
        VirtualHost host = new VirtualHost("dev-localhost", false);
        preview.setVirtualHost(host);
        platform = new PlatformModel();
        platform.addMount("dev-localhost", live);
        platform.addMount("dev-localhost", preview);
        HippoServiceRegistry.register(platform, PlatformServices.class);
        HstRequestContext context = new HstRequestContext();
        context.setSession(session);
        context.setResolvedMount(new ResolvedMount(preview));
        RequestContextProvider.set(context);

        GoalFactory goalFactory = new GoalFactory(Map.of(PageGoal.TYPE, PageGoalNode.class),
                Map.of(PageGoalNode.class, PageGoalBuilder.class));
        SessionFunctionInvoker invoker = new SessionFunctionInvoker(repository.getRepository(),
                new SimpleCredentials("admin", "admin".toCharArray()));
        JcrGoalStore goalStore = new JcrGoalStore(invoker,
                new GoalRootNodeFactory("/targeting:targeting/targeting:goals", goalFactory), goalFactory);
        experimentService = new ExperimentServiceImpl(invoker, goalStore);
        goalService = new GoalServiceImpl(goalStore, experimentService);
        // The validator takes the goal service, so it can only be built after it; the map ties the
        // PageGoal class to it.
        goalService.setGoalValidatorMap(Map.of(PageGoal.class, new PageGoalValidator(goalService)));
    }

    @AfterAll
    static void tearDown() {
        RequestContextProvider.set(null);
        HippoServiceRegistry.unregister(platform, PlatformServices.class);
        session.logout();
        repository.close();
    }

    private static PageGoal pageGoal(String name, String targetPage) {
        PageGoal goal = new PageGoal();
        goal.setName(name);
        goal.setMountId(mountId);
        goal.setTargetPage(targetPage);
        return goal;
    }

    @Test
    void invalidGoalsAreRefused() throws Exception {
        // A goal named "Home" is created and saved for the duplicate check and deleted in the
        // finally block whatever the assertions do.
        Goal existing = goalService.createGoal(pageGoal("Home", "/home"), session);
        session.save();
        try {
            // Each call breaks one rule: a blank name is missing, 256 characters is invalid,
            // "HOME" clashes with "Home" regardless of case, an empty target page is missing,
            // "/contact" has no site map item, and an unknown mount id has no channel.
            assertThrows(MissingFieldException.class, () -> goalService.createGoal(pageGoal(" ", "/news"), session));
            assertThrows(InvalidFieldException.class, () -> goalService.createGoal(pageGoal("x".repeat(256), "/news"), session));
            assertThrows(GoalAlreadyExistsException.class, () -> goalService.createGoal(pageGoal("HOME", "/news"), session));
            assertThrows(MissingFieldException.class, () -> goalService.createGoal(pageGoal("Other", ""), session));
            assertThrows(PathNotFoundException.class, () -> goalService.createGoal(pageGoal("Other", "/contact"), session));
            PageGoal elsewhere = pageGoal("Other", "/news");
            elsewhere.setMountId("no-such-mount");
            assertThrows(ChannelNotFoundException.class, () -> goalService.createGoal(elsewhere, session));
            // Discards any unsaved changes the failed calls left in the session before the finally
            // block deletes and saves.
            session.refresh(false);
        } finally {
            goalService.deleteGoal(existing.getId(), session);
            session.save();
        }
    }

    @Test
    void aGoalOfARunningExperimentIsReadOnly() throws Exception {
        Goal goal = goalService.createGoal(pageGoal("Subscribe", "/news"), session);
        Node experiment = session.getNode("/targeting:targeting/targeting:experiments").addNode("exp", "targeting:experiment");
        experiment.setProperty("state", "RUNNING");
        // The experiment refers to the goal by its id and is RUNNING, which is what makes the goal
        // read-only.
        experiment.setProperty("goal", goal.getId());
        experiment.setProperty("variants", new String[]{"a", "b"});
        session.save();
        // invalidate follows each save of experiment nodes so the goal service sees the experiment
        // just written, and again after its removal.
        experimentService.invalidate();
        try {
            // While the experiment runs, the goal reports itself read-only, and both deleting and
            // updating it fail with GoalReadOnlyException.
            assertTrue(goalService.getGoal(goal.getId()).isReadOnly());
            assertThrows(GoalReadOnlyException.class, () -> goalService.deleteGoal(goal.getId(), session));
            PageGoal changed = pageGoal("Subscribe now", "/news");
            changed.setId(goal.getId());
            assertThrows(GoalReadOnlyException.class, () -> goalService.updateGoal(changed, session));
        } finally {
            // The experiment is removed, saved and invalidated first, since the goal cannot be
            // deleted while a running experiment uses it.
            experiment.remove();
            session.save();
            experimentService.invalidate();
            goalService.deleteGoal(goal.getId(), session);
            session.save();
        }
    }
}
