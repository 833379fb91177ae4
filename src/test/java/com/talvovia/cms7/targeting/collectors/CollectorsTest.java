/*
 * Exercises each targeting collector against mock servlet requests and an in-memory repository,
 * checking what request data it extracts and how that is folded into targeting data. Every test
 * follows the same two steps: getTargetingRequestData reads the request, given two flags and the
 * previous data or null, and updateTargetingData merges the result into new or existing data.
 * Collector configuration lives in child nodes of one shared repository node built by configNode,
 * and a security service registered once serves the group lookups. Site-scoped collectors read an
 * HstRequestContext that siteRequest installs both as a request attribute and as the thread's
 * current context.
 */
package com.talvovia.cms7.targeting.collectors;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.http.Cookie;

import com.talvovia.cms7.targeting.TrackingPolicy;
import com.talvovia.cms7.targeting.data.ChannelDataImpl;
import com.talvovia.cms7.targeting.data.GeoIPTargetingDataImpl;
import com.talvovia.cms7.targeting.data.GroupsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.PageViewsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.PrincipalsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.ReturningVisitorTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TermsFrequencyTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TermsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TrackingCookieTargetingDataImpl;
import com.talvovia.cms7.targeting.data.VisitsTargetingDataImpl;
import com.talvovia.cms7.targeting.geo.GeoIPService;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.content.beans.standard.HippoBean;
import org.hippoecm.hst.content.beans.standard.HippoDocumentBean;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.hippoecm.hst.site.HstServices;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;
import org.talvovia.repository.security.SecurityService;
import standin.GeoIPTable;
import standin.InMemoryRepository;
import standin.RepositorySecurityService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CollectorsTest {

    /**
     * Shared by all tests for the life of the class; configuration nodes added under config are
     * not removed between tests, so each test uses node names no other test uses.
     */
    private static InMemoryRepository repository;
    private static Session session;
    private static Node config;
    private static SecurityService securityService;

    /**
     * Builds users and groups under hippo:configuration so that john belongs to both editors and
     * authors while jane is only in editors; RepositorySecurityService reads these nodes and is
     * registered so collectors can reach it through the service registry, and it is unregistered
     * in stopRepository.
     */
    @BeforeAll
    static void startRepository() throws Exception {
        repository = new InMemoryRepository();
        repository.registerNodeTypes("/standin/host.cnd", "/targeting/targeting.cnd");
        session = repository.loginAdmin();
        config = session.getRootNode().addNode("collectors");
        Node configuration = session.getRootNode().addNode("hippo:configuration");
        configuration.addNode("hippo:users").addNode("john");
        Node groups = configuration.addNode("hippo:groups");
        groups.addNode("editors").setProperty("hipposys:members", new String[]{"jane", "john"});
        groups.addNode("authors").setProperty("hipposys:members", new String[]{"john"});
        session.save();
        securityService = new RepositorySecurityService(session);
        HippoServiceRegistry.register(securityService, SecurityService.class);
    }

    @AfterAll
    static void stopRepository() {
        HippoServiceRegistry.unregister(securityService, SecurityService.class);
        session.logout();
        repository.close();
    }

    /**
     * siteRequest leaves its context bound to the thread, so it is reset after every test to keep
     * one test's content bean or mount from reaching the next.
     */
    @AfterEach
    void clearRequestContext() {
        RequestContextProvider.set(null);
    }

    /**
     * Adds a fresh, unsaved child of the shared config node: a String[] becomes a multi-valued
     * property, a Long a long property, and any other value is stored as its toString text, e.g.
     * "false" for targeting:visitorScope.
     */
    private static Node configNode(String name, Map<String, Object> properties) throws Exception {
        Node node = config.addNode(name);
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (e.getValue() instanceof String[]) {
                node.setProperty(e.getKey(), (String[]) e.getValue());
            } else if (e.getValue() instanceof Long) {
                node.setProperty(e.getKey(), (Long) e.getValue());
            } else {
                node.setProperty(e.getKey(), e.getValue().toString());
            }
        }
        return node;
    }

    private static MockHttpServletRequest siteRequest(HstRequestContext context) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/site/news");
        // The context is exposed both as a request attribute keyed by the HstRequestContext class
        // name and as the thread's current context.
        request.setAttribute(HstRequestContext.class.getName(), context);
        RequestContextProvider.set(context);
        return request;
    }

    /**
     * The visitor-scoped referrer collector records the Referer header when both flags are true
     * and returns null once data exists and the first flag is false; with targeting:visitorScope
     * set to "false" it reports the referrer again whenever the second flag is true, giving a
     * referrer per visit.
     */
    @Test
    void referrerCollectorsKeepTheFirstReferrerOfAVisitorOrVisit() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Referer", "https://search.example.com/?q=news");
        ReferrerCollector visitorScoped = new ReferrerCollector("referrer", configNode("referrer", Map.of()));
        TermsTargetingDataImpl data = visitorScoped.updateTargetingData(null,
                visitorScoped.getTargetingRequestData(request, true, true, null));
        assertTrue(data.containsTerm("https://search.example.com/?q=news"));
        assertNull(visitorScoped.getTargetingRequestData(request, false, true, data));

        ReferrerCollector visitScoped = new ReferrerCollector("visitreferrer",
                configNode("visitreferrer", Map.of("targeting:visitorScope", "false")));
        assertEquals(List.of("https://search.example.com/?q=news"),
                visitScoped.getTargetingRequestData(request, false, true, data).getTerms());
        // Without the second flag there is no new request data, and a Referer value that cannot be
        // parsed as a URI also yields null rather than an error.
        assertNull(visitScoped.getTargetingRequestData(request, false, false, data));
        request.removeHeader("Referer");
        request.addHeader("Referer", "not a uri");
        assertNull(visitScoped.getTargetingRequestData(request, false, true, data));
    }

    /**
     * Only the parameter named by targeting:queryParameter is read, and both values of the
     * repeated "q" become terms; their order is not asserted, hence the Set comparison.
     */
    @Test
    void siteSearchKeywordsComeFromTheConfiguredParameter() throws Exception {
        SiteSearchKeywordsCollector collector = new SiteSearchKeywordsCollector("search",
                configNode("search", Map.of("targeting:queryParameter", "q", "targeting:size", 2L)));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("q", "alpha", "beta");
        request.addParameter("query", "ignored");
        TermsTargetingDataImpl data = collector.updateTargetingData(null, collector.getTargetingRequestData(request, false, false, null));
        assertEquals(Set.of("alpha", "beta"), Set.copyOf(data.getTerms()));
        // A request without the parameter gives null request data, and updating with null returns
        // the very same data object.
        assertNull(collector.getTargetingRequestData(new MockHttpServletRequest(), false, false, data));
        assertSame(data, collector.updateTargetingData(data, null));
    }

    @Test
    void documentCollectorsReadTheContentBeanOfTheSiteRequest() throws Exception {
        // An unstructured node with a multi-valued subjects property, wrapped as a document bean
        // and set as the content bean of the site request.
        Node document = session.getRootNode().addNode("article", "nt:unstructured");
        document.setProperty("subjects", new String[]{"Sports", "News"});
        session.save();
        HstRequestContext context = new HstRequestContext();
        context.setContentBean(new HippoDocumentBean(document));
        MockHttpServletRequest request = siteRequest(context);

        DocumentTypesCollector types = new DocumentTypesCollector("doctypes", configNode("doctypes", Map.of()));
        // The document type collector counts the node's primary type, nt:unstructured, once.
        assertEquals(Map.of("nt:unstructured", 1),
                types.updateTargetingData(null, types.getTargetingRequestData(request, false, false, null)).termFreq());

        DocumentPropertyCollector subjects = new DocumentPropertyCollector("subjects",
                configNode("subjects", Map.of("targeting:documentProperty", "subjects")));
        TermsFrequencyTargetingDataImpl data = subjects.updateTargetingData(null, subjects.getTargetingRequestData(request, false, false, null));
        // Two updates with the same request count each subject twice, and the values come back
        // lower-cased: "Sports" becomes "sports" with frequency 2.
        data = subjects.updateTargetingData(data, subjects.getTargetingRequestData(request, false, false, data));
        assertEquals(Map.of("sports", 2, "news", 2), data.termFreq());

        HippoBeanIdCollector ids = new HippoBeanIdCollector("beans", configNode("beans", Map.of()));
        // The bean id collector reports the node's repository identifier.
        assertEquals(List.of(document.getIdentifier()), ids.getTargetingRequestData(request, false, false, null).getTerms());

        // A content bean that is a plain HippoBean rather than a document bean gives no document
        // type data, and neither does a request without the context attribute.
        context.setContentBean(new HippoBean(document));
        assertNull(types.getTargetingRequestData(request, false, false, null));
        assertNull(types.getTargetingRequestData(new MockHttpServletRequest(), false, false, null));
    }

    /**
     * While the channel has no name, the request data matches the last segment of the channel
     * path, "example"; once a name is set, that name is reported and stored as the last visited
     * channel.
     */
    @Test
    void channelCollectorNamesTheChannelOfTheResolvedMount() throws Exception {
        ChannelCollector collector = new ChannelCollector("channel", configNode("channel", Map.of()));
        Channel channel = new Channel();
        channel.setChannelPath("/hst:hst/hst:channels/example");
        Mount mount = new Mount();
        mount.setChannel(channel);
        HstRequestContext context = new HstRequestContext();
        context.setResolvedMount(new ResolvedMount(mount));
        MockHttpServletRequest request = siteRequest(context);
        assertEquals("example", collector.getTargetingRequestData(request, false, false, null));
        channel.setName("Example site");
        ChannelDataImpl data = collector.updateTargetingData(null, collector.getTargetingRequestData(request, false, false, null));
        assertEquals("Example site", data.getLastVisitedChannel());
        // Passing the shared parent node instead of a node made for this collector is refused with
        // an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ChannelCollector("other", config));
    }

    @Test
    void geoIPCollectorLocatesNewVisitsAndReusesTheLocationWithinAVisit() throws Exception {
        // Registers a GeoIPTable read from a CSV resource as the GeoIPService component so the
        // collector can look the location up through the component manager.
        HstServices.getComponentManager().registerComponent(GeoIPService.class.getName(), "com.talvovia.cms7.targeting",
                new GeoIPTable(GeoIPTable.class.getResourceAsStream("/standin/geoip.csv")));
        GeoIPCollector collector = new GeoIPCollector("geo", configNode("geo", Map.of()));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Forwarded-For", "10.0.0.1, 192.168.1.1");
        GeoIPTargetingDataImpl data = collector.updateTargetingData(null, collector.getTargetingRequestData(request, true, true, null));
        assertEquals("Amsterdam", data.getCity());
        assertEquals("EU", data.getContinent());
        assertEquals(4.89, data.getLongitude());
        request.removeHeader("X-Forwarded-For");
        // With no header and no new visit, the request data is built from the previous data, so
        // the country found earlier, NL, is kept; without previous data the same request yields
        // null.
        GeoIPCollector.GeoIPTargetingRequestData sameVisit = collector.getTargetingRequestData(request, false, false, data);
        assertEquals("NL", collector.updateTargetingData(null, sameVisit).getCountry());
        assertNull(collector.getTargetingRequestData(request, false, false, null));
    }

    @Test
    void groupsAndPrincipalsCollectorsFollowTheSignedInUser() throws Exception {
        GroupsCollector groups = new GroupsCollector("groups");
        PrincipalsCollector principals = new PrincipalsCollector("principals");
        MockHttpServletRequest request = new MockHttpServletRequest();
        // No signed-in user means no group data, while the principals collector still records an
        // unauthenticated visitor.
        assertNull(groups.getTargetingRequestData(request, true, true, null));
        PrincipalsTargetingDataImpl principalData = principals.updateTargetingData(null, principals.getTargetingRequestData(request, true, true, null));
        assertFalse(principalData.isAuthenticated());

        request.setUserPrincipal(() -> "john");
        GroupsTargetingDataImpl groupData = groups.updateTargetingData(null, groups.getTargetingRequestData(request, true, true, null));
        // john's groups come back in name order, authors before editors, although editors was
        // created first in the repository.
        assertEquals(List.of("authors", "editors"), groupData.getGroups());
        // Updating the existing principal data with john's request marks it authenticated and
        // records john as its only principal.
        principalData = principals.updateTargetingData(principalData, principals.getTargetingRequestData(request, false, false, principalData));
        assertTrue(principalData.isAuthenticated());
        assertEquals(Set.of("john"), Set.copyOf(principalData.getPrincipals()));

        request.setUserPrincipal(() -> "nobody");
        // A principal unknown to the repository gives no group data.
        assertNull(groups.getTargetingRequestData(request, true, true, null));
    }

    @Test
    void visitCollectorsTellNewFromReturningVisitors() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        ReturningVisitorCollector returning = new ReturningVisitorCollector("returning");
        ReturningVisitorTargetingDataImpl returningData = returning.updateTargetingData(null, returning.getTargetingRequestData(request, true, true, null));
        assertFalse(returningData.isReturningVisitor());
        // For existing data, a request with both flags false reports no returning visitor, while
        // the second flag alone reports one, a new visit by a known visitor.
        assertFalse(returning.getTargetingRequestData(request, false, false, returningData));
        assertTrue(returning.getTargetingRequestData(request, false, true, returningData));

        // targeting:size 2 caps the kept visits: after adding 1 and 2 to data that already held
        // the first visit, only [1, 2] remain, the oldest dropped; the updates change visitsData
        // in place, as their return values are not used.
        VisitsCollector visits = new VisitsCollector("visits", configNode("visits", Map.of("targeting:size", 2L)));
        VisitsTargetingDataImpl visitsData = visits.updateTargetingData(null, visits.getTargetingRequestData(request, true, true, null));
        Long first = visitsData.getVisits().iterator().next();
        // Within a visit the request data is the first recorded visit value rather than a new one.
        assertEquals(first, visits.getTargetingRequestData(request, false, false, visitsData));
        visits.updateTargetingData(visitsData, 1L);
        visits.updateTargetingData(visitsData, 2L);
        assertEquals(List.of(1L, 2L), List.copyOf(visitsData.getVisits()));

        PageViewsCollector pageViews = new PageViewsCollector("pageviews");
        request.setRequestURI("/site/news");
        request.setQueryString("page=2");
        // A page view is keyed by the request URI, "?" and the query string, giving
        // "/site/news?page=2".
        PageViewsTargetingDataImpl pageData = pageViews.updateTargetingData(null, pageViews.getTargetingRequestData(request, false, false, null));
        assertTrue(pageData.containsPageView("/site/news?page=2"));

        DayOfWeekCollector dayOfWeek = new DayOfWeekCollector("dayofweek");
        // Read as milliseconds, 43200000 is twelve hours after the epoch, which began on a
        // Thursday, reported as 4 in a numbering where Monday is 1.
        request.addHeader("Hippo-Date", "43200000");
        assertEquals(4, dayOfWeek.updateTargetingData(null, dayOfWeek.getTargetingRequestData(request, true, true, null)).getLastVisitDayOfWeek());
    }

    @Test
    void cookieParameterAndTrackingCollectorsReadTheRequest() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("ab.test", "b"), new Cookie("session", "x"));
        request.addParameter("utm.source", "mail");
        request.addParameter("other", "1");
        // Only cookies listed in the "cookies" property are collected, and a dot in the name
        // becomes an underscore in the key, so "ab.test" is stored as "ab_test" and "session" is
        // skipped.
        CookieCollector cookies = new CookieCollector("cookies", configNode("cookies", Map.of("cookies", new String[]{"ab.test"})));
        assertEquals(Map.of("ab_test", "b"), cookies.getTargetingRequestData(request, true, true, null).getValues());
        RequestParamsCollector params = new RequestParamsCollector("parameters",
                configNode("parameters", Map.of("params", new String[]{"utm.source"})));
        // Parameter names are mapped the same way, so listing both "a.b" and "a_b" would give two
        // parameters one key, and the constructor rejects that configuration.
        assertEquals(List.of("utm_source"), List.copyOf(params.getTargetingRequestData(request, true, true, null).keySet()));
        assertThrows(IllegalArgumentException.class, () -> new RequestParamsCollector("parameters",
                configNode("clashing", Map.of("params", new String[]{"a.b", "a_b"}))));

        TrackingCookieCollector tracking = new TrackingCookieCollector("tracking");
        // Without the tracking attribute the visitor counts as consenting; setting
        // TrackingPolicy.REQUEST_ATTRIBUTE_TRACKING_ENABLED to false turns the consent off.
        assertTrue(tracking.updateTargetingData(null, tracking.getTargetingRequestData(request, true, true, null)).getVisitorConsents());
        request.setAttribute(TrackingPolicy.REQUEST_ATTRIBUTE_TRACKING_ENABLED, false);
        TrackingCookieTargetingDataImpl data = tracking.updateTargetingData(null, tracking.getTargetingRequestData(request, true, true, null));
        assertFalse(data.getVisitorConsents());
    }
}
