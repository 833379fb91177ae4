/*
 * Runs the targeting side of site requests. getTargetingState builds one state per request and
 * caches it in a request attribute. It also publishes the state to a thread-bound provider on
 * every call. releaseTargetingState clears that provider and, when tracking, persists the visitor,
 * the request log and the visit. The experiment and CMS visitor services are optional and set
 * after construction. Each method reads them once into a local, so a service swapped in mid-call
 * does not change that call.
 */
package com.talvovia.cms7.targeting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.talvovia.cms7.targeting.data.ExperimentVariantsImpl;
import com.talvovia.cms7.targeting.data.PersonaIdScore;
import com.talvovia.cms7.targeting.data.PersonaIdScoreImpl;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.data.Visit;
import com.talvovia.cms7.targeting.experiments.ConversionModel;
import com.talvovia.cms7.targeting.experiments.Experiment;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.model.ExperimentConversionModel;
import com.talvovia.cms7.targeting.experiments.model.ExperimentSnapshot;
import com.talvovia.cms7.targeting.experiments.service.ExperimentService;
import com.talvovia.cms7.targeting.log.RequestLogUtils;
import com.talvovia.cms7.targeting.model.AlterEgo;
import com.talvovia.cms7.targeting.model.Persona;
import com.talvovia.cms7.targeting.model.PersonaId;
import com.talvovia.cms7.targeting.model.PersonaScore;
import com.talvovia.cms7.targeting.model.goals.AbstractGoal;
import com.talvovia.cms7.targeting.model.goals.Goal;
import com.talvovia.cms7.targeting.storage.DataStoreService;

import org.hippoecm.hst.core.container.HstComponentWindow;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.util.HstRequestUtils;
import org.hippoecm.repository.util.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks a site request: the visitor from its cookie, each collector's request data and updated
 * targeting data, and the profile that scores the personas and picks the component variants. A
 * component with a running experiment that covers the visitor is served the variant valued
 * highest by a conversion model drawn from the experiment. On release the visitor, its request
 * log entry and its visit, with the running experiments' goals it reached, are stored. A CMS
 * preview is scored as the global variant it names and tracks nothing.
 */
public class TargetingServiceImpl implements TargetingService, TargetingUpdateService {

    private static final Logger log = LoggerFactory.getLogger(TargetingServiceImpl.class);

    /**
     * Request attribute of a CMS preview: the global variant (a persona, the CMS user's alter ego or the
     * default) that the page is previewed as. A preview is scored from that variant's data and tracks nothing.
     */
    public static final String PREVIEW_AS_ATTRIBUTE = TargetingServiceImpl.class.getName() + ".previewAs";
    /**
     * Request attribute key under which the state is cached, so every component window of a
     * request shares one state.
     */
    private static final String STATE_ATTRIBUTE = TargetingState.class.getName();
    /**
     * The most request log entries read back when the visit is rebuilt on release.
     */
    private static final int MAX_VISIT_LENGTH = 1000;

    private final ConfigurationService configurationService;
    private final VisitorService visitorService;
    private final DataStoreService dataStoreService;
    private final TrackingPolicy trackingPolicy;
    /**
     * Optional. While it is null, no experiment is served and no goals are collected.
     */
    private volatile ExperimentService experimentService;
    private volatile VisitorService cmsVisitorService;

    public TargetingServiceImpl(final ConfigurationService configurationService, final VisitorService visitorService,
                                final DataStoreService dataStoreService) {
        this.configurationService = configurationService;
        this.visitorService = visitorService;
        this.dataStoreService = dataStoreService;
        // Tracking consent is always decided by the consent cookie policy.
        this.trackingPolicy = new ConsentCookieTrackingPolicy(configurationService);
    }

    public void setExperimentService(final ExperimentService experimentService) {
        this.experimentService = experimentService;
    }

    /**
     * The CMS visitor service whose visitors hold the CMS users' alter egos.
     */
    public void setCmsVisitorService(final VisitorService cmsVisitorService) {
        this.cmsVisitorService = cmsVisitorService;
    }

    @Override
    public boolean isTargetingDisabled() {
        return configurationService.getConfiguration().isTargetingDisabled();
    }

    @Override
    public boolean isCrawlerOrLinkCheckerRequest(final HttpServletRequest request) {
        // A request without a User-Agent header is never treated as a crawler.
        final String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            return false;
        }
        // Case-insensitive substring match. A configured "googlebot" matches "Mozilla/5.0
        // (compatible; Googlebot/2.1)". Locale.ROOT keeps the lowercasing independent of the
        // server locale.
        final String agent = userAgent.toLowerCase(Locale.ROOT);
        return configurationService.getConfiguration(request).getSkipUserAgents().stream()
                .anyMatch(skipped -> agent.contains(skipped.toLowerCase(Locale.ROOT)));
    }

    @Override
    public TargetingState obtainTargetingState(final HstComponentWindow window, final HttpServletRequest servletRequest,
                                               final HttpServletResponse servletResponse) {
        return getTargetingState(window, servletRequest, servletResponse);
    }

    @Override
    public TargetingState getTargetingState(final HstComponentWindow window, final HttpServletRequest request,
                                            final HttpServletResponse response) {
        // Built only once per request. Later component windows reuse it.
        TargetingState state = (TargetingState) request.getAttribute(STATE_ATTRIBUTE);
        if (state == null) {
            state = createTargetingState(request, response);
            request.setAttribute(STATE_ATTRIBUTE, state);
        }
        // Set on every call, including reuse, so the current thread sees this request's state.
        TargetingStateProvider.set(state);
        return state;
    }

    private TargetingState createTargetingState(final HttpServletRequest request, final HttpServletResponse response) {
        final Configuration configuration = configurationService.getConfiguration(request);
        if (configuration.isTargetingDisabled() || isCrawlerOrLinkCheckerRequest(request)) {
            // When targeting is disabled or the request is from a crawler, there is no visitor, no
            // log entry, and an empty profile.
            return new TargetingStateImpl(null, null, TargetingProfile.EMPTY_PROFILE);
        }
        // A component's variants are looked up lazily, when the profile first asks for that
        // component.
        final Function<String, List<String>> variants = canonicalId -> componentVariants(HstRequestUtils.getHstRequestContext(request), canonicalId);
        final String previewAs = (String) request.getAttribute(PREVIEW_AS_ATTRIBUTE);
        if (previewAs != null) {
            // A preview has no visitor and no log entry. The variant chosen by score is served
            // unchanged, except that previewing the default forces the default for every
            // component.
            return new TargetingStateImpl(null, null, new TargetingProfileImpl(configuration, previewData(configuration, previewAs, request), variants,
                    (canonicalId, variant, scores) -> Persona.DEFAULT_ID.equals(previewAs) ? Persona.DEFAULT_ID : variant));
        }
        final boolean tracking = trackingPolicy.trackingAllowed(request);
        // Records the consent decision on the request for other code to read.
        request.setAttribute(TrackingPolicy.REQUEST_ATTRIBUTE_TRACKING_ENABLED, tracking);
        // without tracking the request is scored from its own data, and nothing of it is kept
        final Visitor visitor = tracking ? visitorService.getVisitor(request, response) : null;
        // Without a visitor the request counts as both a new visitor and a new visit for the
        // collectors.
        final boolean newVisitor = visitor == null || visitor.isNew();
        final boolean newVisit = visitor == null || visitor.isNewVisit();
        final RequestLogEntryImpl entry = RequestLogUtils.createRequestLogEntry(visitor == null ? null : visitor.getId(),
                visitor == null ? null : visitor.getVisitId(), newVisit, request);
        // Collectors work on a copy. The visitor sees the result only through setTargetingData,
        // and only when there is a visitor.
        final Map<String, TargetingData> data = visitor == null ? new LinkedHashMap<>() : new LinkedHashMap<>(visitor.getTargetingData());
        for (Collector<TargetingData, Object> collector : configuration.getCollectors()) {
            try {
                final TargetingData current = data.get(collector.getId());
                final Object requestData = collector.getTargetingRequestData(request, newVisitor, newVisit, current);
                // A collector with no data for this request is left out of both the log entry and
                // the targeting data.
                if (requestData == null) {
                    continue;
                }
                // Request data is logged before filtering, so filtered data still appears in the
                // log entry.
                entry.addRequestData(collector.getId(), requestData);
                if (filteredOut(configuration, collector, requestData)) {
                    continue;
                }
                final TargetingData updated = collector.updateTargetingData(current, requestData);
                // A null update keeps the collector's previous data.
                if (updated != null) {
                    data.put(collector.getId(), updated);
                }
            } catch (RuntimeException e) {
                // One failing collector is logged and the others still run.
                log.warn("Collector '{}' failed for {}", collector.getId(), request.getRequestURI(), e);
            }
        }
        if (visitor != null) {
            visitor.setTargetingData(data);
        }
        final TargetingProfile profile = new TargetingProfileImpl(configuration, data, variants,
                (canonicalId, variant, scores) -> serveExperiment(HstRequestUtils.getHstRequestContext(request), entry,
                        canonicalId, variant, scores));
        // Records the global scores above 0 once, when the state is created.
        entry.setGlobalPersonaIdScores(positive(profile.getGlobalPersonaScores()));
        return new TargetingStateImpl(visitor, visitor == null ? null : entry, profile);
    }

    /**
     * The data a preview is scored from: the CMS user's alter ego, or the alter ego of the persona; none for the default.
     */
    private Map<String, TargetingData> previewData(final Configuration configuration, final String previewAs, final HttpServletRequest request) {
        if (Persona.ALTER_EGO_ID.equals(previewAs)) {
            final VisitorService cmsVisitors = cmsVisitorService;
            // A null response keeps the CMS visitor service from creating a session. Without a
            // session or CMS visitor service the preview data is empty.
            final Visitor visitor = cmsVisitors == null ? null : cmsVisitors.getVisitor(request, null);
            return visitor instanceof CmsVisitor ? ((CmsVisitor) visitor).getEffectiveTargetingData() : Collections.emptyMap();
        }
        final Persona persona = configuration.getGlobalPersonas().get(previewAs);
        // An unknown persona, or one without an alter ego, previews with empty data. So does the
        // default id.
        final AlterEgo alterEgo = persona == null || persona.getAlterEgoId() == null ? null : configuration.getAlterEgos().get(persona.getAlterEgoId());
        return alterEgo == null ? Collections.emptyMap() : alterEgo.getTargetingData();
    }

    /**
     * A filter of the collector's data type that returns true keeps the request data out of the
     * visitor's targeting data.
     */
    @SuppressWarnings("unchecked")
    private static boolean filteredOut(final Configuration configuration, final Collector<TargetingData, Object> collector,
                                       final Object requestData) {
        // Data is kept out as soon as any filter returns true.
        return configuration.getTargetingDataFilters(collector.getTargetingDataType()).stream()
                .anyMatch(filter -> filter.filter(requestData));
    }

    /**
     * The variants of a component: the parameter prefixes on its configuration node.
     */
    private static List<String> componentVariants(final HstRequestContext requestContext, final String canonicalId) {
        // Uses the prefix array, dropping empty prefixes and duplicates while keeping first
        // occurrences. ["", "a", "a", "b"] gives [a, b].
        return Arrays.stream(componentParameters(requestContext, canonicalId)[2])
                .filter(prefix -> !prefix.isEmpty()).distinct().collect(Collectors.toList());
    }

    /**
     * The parameter names, values and prefixes of a component's configuration node; empty when there is none.
     */
    private static String[][] componentParameters(final HstRequestContext requestContext, final String canonicalId) {
        // Returns names, values and prefixes in that order. All three stay empty when there is no
        // context, no session or no node.
        final String[][] parameters = {new String[0], new String[0], new String[0]};
        if (requestContext == null || requestContext.getSession() == null) {
            return parameters;
        }
        try {
            // The canonical id is used as the node identifier. When the node cannot be found, the
            // error is logged at debug level and the empty arrays are returned.
            final Node component = requestContext.getSession().getNodeByIdentifier(canonicalId);
            final String[] properties = {"hst:parameternames", "hst:parametervalues", "hst:parameternameprefixes"};
            for (int i = 0; i < properties.length; i++) {
                parameters[i] = JcrUtils.getMultipleStringProperty(component, properties[i], new String[0]);
            }
        } catch (RepositoryException e) {
            log.debug("No component configuration '{}'", canonicalId, e);
        }
        return parameters;
    }

    /**
     * The variant of a component with a running experiment that covers the visitor (the chosen
     * variant belongs to the experiment's persona, or the experiment is for everyone): each variant
     * is valued on the request as it would be logged with that variant, by one conversion model
     * drawn from the experiment, and the highest is served and recorded in the request log entry.
     */
    private String serveExperiment(final HstRequestContext requestContext, final RequestLogEntryImpl entry, final String canonicalId,
                                   final String variant, final PersonaScore[] scores) {
        final ExperimentService experiments = experimentService;
        // The experiment id is read from the unprefixed parameter, so variant-specific values are
        // not used.
        final String experimentId = componentParameter(requestContext, canonicalId, TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME);
        final Experiment experiment = experiments == null || experimentId == null ? null : experiments.getExperiment(experimentId);
        if (experiment == null || experiment.getState() != ExperimentState.RUNNING) {
            return variant;
        }
        final String persona = experiment.getComponent().getPersona();
        // An experiment bound to a persona applies only when the chosen variant is that persona,
        // ignoring the A/B part of the id.
        if (!Persona.DEFAULT_ID.equals(persona) && !PersonaId.parse(persona).equalsIgnoreAB(PersonaId.parse(variant))) {
            return variant;
        }
        // A model is drawn at random once for each call, that is, once for each component with a
        // running experiment.
        final ConversionModel model = experiment.sample(ThreadLocalRandom.current());
        // Works on a copy of the existing map, so the selections of other experiments made earlier
        // in this request are kept.
        final ExperimentVariantsImpl selected = entry.getExperimentSelectedVariantMap() == null ? new ExperimentVariantsImpl()
                : new ExperimentVariantsImpl(entry.getExperimentSelectedVariantMap().getData());
        entry.setPersonaIdScores(positive(scores));
        entry.setExperimentSelectedVariantMap(selected);
        String served = variant;
        double best = Double.NEGATIVE_INFINITY;
        // Each candidate is written into the entry before the whole entry is serialized and
        // valued. Strict > keeps the first candidate on a tie. With no candidates, the chosen
        // variant is served.
        for (String candidate : experiment.getComponent().getVariants()) {
            selected.put(experiment.getId(), candidate);
            final double value = model.getValue(ExperimentConversionModel.REQUEST_MAPPER.valueToTree(entry));
            if (value > best) {
                best = value;
                served = candidate;
            }
        }
        // The loop leaves the last candidate in the map, so the winner is written back.
        selected.put(experiment.getId(), served);
        return served;
    }

    /**
     * A parameter of a component's configuration, without a variant prefix.
     */
    private static String componentParameter(final HstRequestContext requestContext, final String canonicalId, final String name) {
        final String[][] parameters = componentParameters(requestContext, canonicalId);
        final String[] names = parameters[0];
        final String[] values = parameters[1];
        final String[] prefixes = parameters[2];
        for (int i = 0; i < names.length && i < values.length; i++) {
            // A parameter with no prefix entry at its index counts as unprefixed. The loop stops
            // at the shorter of the names and values arrays.
            if (name.equals(names[i]) && (i >= prefixes.length || prefixes[i].isEmpty())) {
                return values[i];
            }
        }
        return null;
    }

    private static PersonaIdScore[] positive(final PersonaScore[] scores) {
        // Keeps only scores strictly above 0.
        return Arrays.stream(scores).filter(score -> score.getScore() > 0)
                .map(score -> new PersonaIdScoreImpl(score.getPersona().getId(), score.getScore())).toArray(PersonaIdScore[]::new);
    }

    @Override
    public void releaseTargetingState(final TargetingState targetingState, final HstRequestContext requestContext) {
        // Cleared first, even for requests that do not track.
        TargetingStateProvider.clear();
        if (!targetingState.isTracking()) {
            return;
        }
        final Visitor visitor = targetingState.getVisitor();
        final RequestLogEntry entry = targetingState.getRequestLogEntry();
        // Replaces the entry's scores with all component scores at the end of the request,
        // including those scored after serveExperiment set them.
        entry.setPersonaIdScores(positive(targetingState.getProfile().getPersonaScores()));
        visitor.logEntry(entry);
        visitor.save();
        try {
            final List<RequestLogEntryImpl> requests = new ArrayList<>();
            // Each entry is inserted at the front, which reverses the order the store returns. The
            // visit's first and last requests are then taken from the ends of the list.
            dataStoreService.getRequestLogStore().retrieveLogEntries(visitor.getVisitId(), Long.MAX_VALUE, MAX_VISIT_LENGTH)
                    .forEach(request -> requests.add(0, (RequestLogEntryImpl) request));
            // When the store returns nothing, the visit consists of the current entry alone.
            if (requests.isEmpty()) {
                requests.add((RequestLogEntryImpl) entry);
            }
            // Goals are evaluated on a visit that has no goals yet. The goals found are then
            // stored with the visit.
            entry.setConvertedGoals(convertedGoals(new Visit(visitor.getId(), visitor.getVisitId(), requests.get(0),
                    requests.get(requests.size() - 1), requests, null)));
            dataStoreService.getVisitStore().storeVisit(new Visit(visitor.getId(), visitor.getVisitId(), requests.get(0),
                    requests.get(requests.size() - 1), requests, entry.getConvertedGoals()));
        } catch (RuntimeException e) {
            // The visitor was already saved. Only the visit and goal bookkeeping are lost.
            log.warn("Cannot store visit {}", visitor.getVisitId(), e);
        }
    }

    /**
     * The goals of the running experiments that the visit reached.
     */
    private List<Goal> convertedGoals(final Visit visit) {
        final ExperimentService experiments = experimentService;
        final List<Goal> goals = new ArrayList<>();
        if (experiments != null) {
            final Configuration configuration = configurationService.getConfiguration();
            for (ExperimentSnapshot experiment : experiments.getExperiments(EnumSet.of(ExperimentState.RUNNING))) {
                final Goal goal = experiment.getGoal();
                // Only AbstractGoal goals are checked. A goal shared by several experiments is
                // added once, going by equals.
                if (goal instanceof AbstractGoal && !goals.contains(goal) && ((AbstractGoal) goal).hasConverted(configuration, visit)) {
                    goals.add(goal);
                }
            }
        }
        return goals;
    }
}
