/*
 * Builds the targeting configuration from a JCR node tree. Root properties are read with defaults,
 * then collectors, characteristics, personas, alter egos and trends facets, in that order, because
 * later sections look up earlier ones. Scorer and collector classes named in the repository are
 * created by reflection. A class that cannot be created is logged and left out, and the rest of
 * the configuration still loads. Component persona ids are parsed on demand into personas whose
 * expression joins the global persona's expression with the rules carried in the id. The getters
 * return the internal maps and lists as they are.
 */
package com.talvovia.cms7.targeting;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.AlterEgo;
import com.talvovia.cms7.targeting.model.AlterEgoImpl;
import com.talvovia.cms7.targeting.model.Characteristic;
import com.talvovia.cms7.targeting.model.CharacteristicImpl;
import com.talvovia.cms7.targeting.model.ComponentPersona;
import com.talvovia.cms7.targeting.model.Expression;
import com.talvovia.cms7.targeting.model.ExpressionImpl;
import com.talvovia.cms7.targeting.model.Persona;
import com.talvovia.cms7.targeting.model.PersonaId;
import com.talvovia.cms7.targeting.model.PersonaImpl;
import com.talvovia.cms7.targeting.model.PersonaScoreEvaluator;
import com.talvovia.cms7.targeting.model.PersonaScoreEvaluatorImpl;
import com.talvovia.cms7.targeting.model.TargetGroup;
import com.talvovia.cms7.targeting.model.TargetGroupImpl;
import com.talvovia.cms7.targeting.model.trends.TrendsFacet;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.cms7.targeting.TargetingJcrConstants.*;

/**
 * The targeting configuration as read from the {@code /targeting:targeting} tree. The rules of a
 * component persona id ({@code persona$rules}) are {@code characteristic/targetgroup} pairs
 * separated by commas, all of which must match.
 */
public class ConfigurationImpl implements Configuration {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImpl.class);

    /**
     * Splits the rules of a component persona id. For example "age/young,city/paris" yields two
     * rules that are combined with AND.
     */
    static final String RULES_SEPARATOR = ",";

    /**
     * Keyed by the id the collector reports, in insertion order. createTargetingState runs the
     * collectors in this order.
     */
    private final Map<String, Collector<TargetingData, Object>> collectors = new LinkedHashMap<>();
    private final Map<String, Characteristic> characteristics = new LinkedHashMap<>();
    private final Map<String, Persona> personas = new LinkedHashMap<>();
    private final Map<String, AlterEgo> alterEgos = new LinkedHashMap<>();
    private final List<TrendsFacet> trendsFacets = new ArrayList<>();
    /**
     * Filters are keyed by the targeting data class reported by scorers that also implement
     * TargetingDataFilter. Lookup uses the exact class, so filters registered under a superclass
     * do not apply to its subclasses.
     */
    private final Map<Class<?>, List<TargetingDataFilter>> filters = new LinkedHashMap<>();
    private final List<String> skipUserAgents;
    private final boolean disabled;
    private final boolean cookiesHttpOnly;
    private final boolean cookiesSecure;
    private final String visitorCookieName;
    private final int visitorCookieMaxAge;
    private final double decayEpsilon;
    private final double newVisitIdleMinutes;
    private final TrackingConfiguration trackingConfiguration;

    public ConfigurationImpl(final Node root, final ObjectMapper objectMapper) throws RepositoryException {
        // Defaults to an empty list, which skips no user agent.
        skipUserAgents = Arrays.asList(JcrUtils.getMultipleStringProperty(root, TARGETING_SKIP_USER_AGENTS, new String[0]));
        disabled = JcrUtils.getBooleanProperty(root, TARGETING_DISABLED, false);
        cookiesHttpOnly = JcrUtils.getBooleanProperty(root, TARGETING_COOKIES_HTTP_ONLY, true);
        cookiesSecure = JcrUtils.getBooleanProperty(root, TARGETING_COOKIES_SECURE, false);
        visitorCookieName = JcrUtils.getStringProperty(root, TARGETING_VISITOR_COOKIE_NAME, "_visitor");
        // Stored as a long and truncated by intValue. The default 31536000 is 365 days in seconds.
        // A value above Integer.MAX_VALUE wraps around.
        visitorCookieMaxAge = JcrUtils.getLongProperty(root, TARGETING_VISITOR_COOKIE_MAX_AGE, 31536000L).intValue();
        decayEpsilon = getDouble(root, TARGETING_DECAY_EPSILON, 0.01);
        newVisitIdleMinutes = getDouble(root, TARGETING_NEW_VISIT_IDLE_MINUTES, 30);
        // Each consent setting stays null when its property is absent. That includes opt-in, whose
        // default is a null Boolean.
        trackingConfiguration = new TrackingConfiguration(JcrUtils.getStringProperty(root, TARGETING_CONSENT_COOKIE_NAME, null),
                JcrUtils.getStringProperty(root, TARGETING_CONSENT_COOKIE_VALUE, null),
                JcrUtils.getBooleanProperty(root, TARGETING_CONSENT_COOKIE_OPT_IN, null));

        // Collectors must be read first, because readAlterEgoData converts each alter ego's JSON
        // through the collector with the same id.
        for (Node node : children(root, "targeting:collectors")) {
            final Collector<TargetingData, Object> collector = createCollector(node);
            if (collector != null) {
                collectors.put(collector.getId(), collector);
            }
        }
        // Characteristics must come before personas. rule() resolves target group display names
        // through this map, so a persona that references a characteristic whose scorer failed
        // keeps the raw target group id as its name.
        for (Node node : children(root, "targeting:characteristics")) {
            readCharacteristic(node);
        }
        for (Node node : children(root, "targeting:personas")) {
            // A persona without an expression node is logged and left out of getGlobalPersonas. It
            // can then only be used as a component persona when its id is the default or the alter
            // ego id.
            if (!node.hasNode(TARGETING_NODENAME_EXPRESSION)) {
                log.warn("Skipping persona '{}' without rules", node.getPath());
                continue;
            }
            // Personas are keyed by node name, and the display name falls back to that node name.
            personas.put(node.getName(), new PersonaImpl(node.getName(),
                    JcrUtils.getStringProperty(node, TARGETING_GENERAL_PROPERTY_NAME, node.getName()),
                    JcrUtils.getStringProperty(node, TARGETING_PERSONA_AVATAR, null),
                    JcrUtils.getStringProperty(node, TARGETING_PERSONA_QUOTE, null),
                    JcrUtils.getStringProperty(node, TARGETING_PERSONA_DESCRIPTION, null),
                    readExpression(node.getNode(TARGETING_NODENAME_EXPRESSION)),
                    JcrUtils.getStringProperty(node, TARGETING_PERSONA_ALTEREGO, null),
                    JcrUtils.getStringProperty(node, TARGETING_PERSONA_SEGMENT_NAME, null),
                    JcrUtils.getStringProperty(node, TARGETING_PERSONA_SEGMENT_DESCRIPTION, null)));
        }
        for (Node node : children(root, "targeting:alteregos")) {
            alterEgos.put(node.getName(), new AlterEgoImpl(node.getName(), readAlterEgoData(node, objectMapper)));
        }
        // Facets keep node order. The name, filter and field may each be null when their property
        // is absent.
        for (Node node : children(root, "targeting:trends/targeting:facets")) {
            trendsFacets.add(new TrendsFacet(node.getName(), JcrUtils.getStringProperty(node, TARGETING_TRENDS_FACET_NAME_PROPERTY, null),
                    JcrUtils.getStringProperty(node, TARGETING_TRENDS_FACET_FILTER_PROPERTY, null),
                    JcrUtils.getStringProperty(node, TARGETING_TRENDS_FACET_ES_FIELD_PROPERTY, null)));
        }
    }

    /**
     * Returns an empty list when relPath does not exist. Children whose names start with "rep:"
     * are skipped, so only configuration nodes are read as entries.
     */
    private static List<Node> children(final Node root, final String relPath) throws RepositoryException {
        final List<Node> children = new ArrayList<>();
        if (root.hasNode(relPath)) {
            for (Node child : new NodeIterable(root.getNode(relPath).getNodes())) {
                if (!child.getName().startsWith("rep:")) {
                    children.add(child);
                }
            }
        }
        return children;
    }

    private static double getDouble(final Node node, final String property, final double defaultValue) throws RepositoryException {
        // A property that exists but cannot be converted to a double throws a RepositoryException,
        // which aborts the whole constructor.
        return node.hasProperty(property) ? node.getProperty(property).getDouble() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    private static Collector<TargetingData, Object> createCollector(final Node node) throws RepositoryException {
        // When the class name property is missing, className is null. Class.forName then throws a
        // NullPointerException, which is caught as a RuntimeException, so the collector is logged
        // and skipped.
        final String className = JcrUtils.getStringProperty(node, TARGETING_COLLECTOR_PROPERTY_CLASSNAME, null);
        try {
            final Class<?> type = Class.forName(className);
            try {
                // The (String, Node) constructor is preferred so the collector can read its own
                // settings from the node. A class without it must have a public (String)
                // constructor. In both cases the id passed in is the node name.
                final Constructor<?> withNode = type.getConstructor(String.class, Node.class);
                return (Collector<TargetingData, Object>) withNode.newInstance(node.getName(), node);
            } catch (NoSuchMethodException e) {
                return (Collector<TargetingData, Object>) type.getConstructor(String.class).newInstance(node.getName());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.error("Cannot create collector '{}' of class {}", node.getPath(), className, e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void readCharacteristic(final Node node) throws RepositoryException {
        final String className = JcrUtils.getStringProperty(node, TARGETING_CHARACTERISTIC_PROPERTY_SCORER_CLASSNAME, null);
        final Map<String, TargetGroup> targetGroups = new LinkedHashMap<>();
        // Every child of a characteristic node is a target group. Names and values are paired by
        // index, and a missing value becomes "". For example names [a, b] with values [x] give
        // {a=x, b=""}. Extra values are ignored.
        for (Node group : new NodeIterable(node.getNodes())) {
            final String[] names = JcrUtils.getMultipleStringProperty(group, TARGETING_TARGETGROUP_PROPERTY_NAMES, new String[0]);
            final String[] values = JcrUtils.getMultipleStringProperty(group, TARGETING_TARGETGROUP_PROPERTY_VALUES, new String[0]);
            final Map<String, String> properties = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                properties.put(names[i], i < values.length ? values[i] : "");
            }
            targetGroups.put(group.getName(), new TargetGroupImpl(group.getName(),
                    JcrUtils.getStringProperty(group, TARGETING_GENERAL_PROPERTY_NAME, group.getName()), properties));
        }
        try {
            // The scorer needs a public no-argument constructor. If it cannot be created, the
            // whole characteristic is dropped, including its target groups, and is absent from
            // getCharacteristics.
            final Scorer<TargetingData> scorer = (Scorer<TargetingData>) Class.forName(className).getConstructor().newInstance();
            characteristics.put(node.getName(), new CharacteristicImpl(node.getName(),
                    JcrUtils.getStringProperty(node, TARGETING_CHARACTERISTIC_PROPERTY_COLLECTOR, null), scorer, targetGroups));
            // A scorer that also filters is registered under its data class. createTargetingState
            // then asks it whether to keep request data out of a visitor's data.
            if (scorer instanceof TargetingDataFilter) {
                final TargetingDataFilter filter = (TargetingDataFilter) scorer;
                filters.computeIfAbsent(filter.getTargetingDataClass(), type -> new ArrayList<>()).add(filter);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.error("Cannot create the scorer of characteristic '{}' of class {}", node.getPath(), className, e);
        }
    }

    /**
     * Reads the expression tree recursively. Rule nodes are leaves. Any other node is AND when it
     * has the AND node type and OR otherwise, over its children in node order. The negate flag
     * wraps any kind of node, leaves included, in NOT.
     */
    private Expression readExpression(final Node node) throws RepositoryException {
        final Expression expression;
        if (node.isNodeType(TARGETING_NODETYPE_RULE)) {
            // A rule without a target group property becomes the path "". That gives
            // characteristic id "" and a null target group id.
            expression = rule(JcrUtils.getStringProperty(node, TARGETING_RULE_PROPERTY_TARGETGROUP, ""));
        } else {
            final List<Expression> subExpressions = new ArrayList<>();
            for (Node child : new NodeIterable(node.getNodes())) {
                subExpressions.add(readExpression(child));
            }
            expression = ExpressionImpl.combine(node.isNodeType(TARGETING_NODETYPE_AND_EXPRESSION)
                    ? Expression.Type.AND : Expression.Type.OR, subExpressions);
        }
        if (JcrUtils.getBooleanProperty(node, TARGETING_EXPRESSION_NEGATE, false)) {
            return ExpressionImpl.combine(Expression.Type.NOT, Collections.singletonList(expression));
        }
        return expression;
    }

    /**
     * A rule on {@code characteristic/targetgroup}.
     */
    private Expression rule(final String targetGroupPath) {
        // The limit of 2 splits only at the first slash. "city/new/york" gives characteristic
        // "city" and target group "new/york". A path without a slash leaves the target group id
        // null.
        final String[] path = targetGroupPath.split("/", 2);
        final String characteristicId = path[0];
        final String targetGroupId = path.length > 1 ? path[1] : null;
        final Characteristic characteristic = characteristics.get(characteristicId);
        final TargetGroup targetGroup = characteristic == null ? null : characteristic.getTargetGroups().get(targetGroupId);
        // The display name is the configured target group name. It falls back to the target group
        // id when the characteristic or group is unknown.
        return ExpressionImpl.rule(characteristicId, targetGroupId, targetGroup == null ? targetGroupId : targetGroup.getName());
    }

    /**
     * Alter ego data is stored as JSON per collector id; each collector reads its own part back.
     */
    private Map<String, TargetingData> readAlterEgoData(final Node node, final ObjectMapper objectMapper) throws RepositoryException {
        final Map<String, TargetingData> data = new LinkedHashMap<>();
        // An alter ego without stored JSON gets an empty data map.
        final String json = JcrUtils.getStringProperty(node, TARGETING_VISITORS, null);
        if (json == null) {
            return data;
        }
        try {
            // path returns a missing node rather than null when there is no "targetingData" key.
            // Its fields iterator is empty, so the result is an empty map.
            final JsonNode targetingData = objectMapper.readTree(json).path("targetingData");
            for (Iterator<Map.Entry<String, JsonNode>> fields = targetingData.fields(); fields.hasNext(); ) {
                final Map.Entry<String, JsonNode> field = fields.next();
                final Collector<TargetingData, Object> collector = collectors.get(field.getKey());
                // Entries for unknown collector ids, and entries whose values are not JSON
                // objects, are skipped.
                if (collector != null && field.getValue() instanceof ObjectNode) {
                    data.put(field.getKey(), collector.convertJsonToTargetingData((ObjectNode) field.getValue(), objectMapper));
                }
            }
        } catch (IOException e) {
            // After a failure the map holds whatever was converted before it, which is empty when
            // the JSON itself cannot be parsed.
            log.warn("Cannot read the targeting data of alter ego '{}'", node.getPath(), e);
        }
        return data;
    }

    /**
     * Called by ConfigurationServiceImpl when it drops this configuration, so every collector can
     * release what it holds.
     */
    void dispose() {
        collectors.values().forEach(Collector::dispose);
    }

    @Override
    public Collection<Collector<TargetingData, Object>> getCollectors() {
        return collectors.values();
    }

    @Override
    public Collector<TargetingData, Object> getCollector(final String id) {
        return collectors.get(id);
    }

    @Override
    public Map<String, Persona> getGlobalPersonas() {
        return personas;
    }

    @Override
    public ComponentPersona getComponentPersona(final String id) {
        return componentPersona(id, false);
    }

    /**
     * @param variantSuffix whether the name of a persona of an A/B variant ends with that variant
     */
    private ComponentPersona componentPersona(final String id, final boolean variantSuffix) {
        // Returns null when the global id is neither a configured persona, the default id nor the
        // alter ego id. getComponentPersonas then drops such ids.
        final PersonaId personaId = PersonaId.parse(id);
        final String globalId = personaId.getGlobalId();
        final Persona extended = personas.get(globalId);
        if (extended == null && !PersonaId.HIPPO_DEFAULT.equals(globalId) && !Persona.ALTER_EGO_ID.equals(globalId)) {
            return null;
        }
        Expression specific = null;
        // A null or empty rules string means no specific rules.
        if (personaId.getRules() != null && !personaId.getRules().isEmpty()) {
            final List<Expression> rules = new ArrayList<>();
            for (String rule : personaId.getRules().split(RULES_SEPARATOR)) {
                rules.add(rule(rule));
            }
            // A single rule is used as it is instead of being wrapped in a one-element AND.
            specific = rules.size() == 1 ? rules.get(0) : ExpressionImpl.combine(Expression.Type.AND, rules);
        }
        final Expression expression;
        // For a persona with expression E and rules "age/young,city/paris", the result is AND(E,
        // AND(age/young, city/paris)). Without rules it is just E.
        if (extended != null && extended.getExpression() != null && specific != null) {
            expression = ExpressionImpl.combine(Expression.Type.AND, Arrays.asList(extended.getExpression(), specific));
        } else {
            // For the default or alter ego id without rules, the expression is null.
            expression = specific != null ? specific : extended == null ? null : extended.getExpression();
        }
        // The name comes from the global persona, or is the fixed label "Alter ego" or "Default"
        // for the two built-in ids.
        final String name = extended != null ? extended.getName() : Persona.ALTER_EGO_ID.equals(globalId) ? "Alter ego" : "Default";
        final String variantName = personaId.getAbVariantId() == null ? name : personaId.getAbVariantId();
        // With variantSuffix and an A/B variant id, the name becomes for example "Students (B)".
        // Otherwise it is the plain name.
        return new PersonaImpl(id, variantSuffix && personaId.getAbVariantId() != null ? name + " (" + variantName + ")" : name, extended == null ? null : extended.getAvatar(), extended == null ? null : extended.getQuote(),
                extended == null ? null : extended.getDescription(), expression, extended == null ? null : extended.getAlterEgoId(),
                extended == null ? null : extended.getSegmentName(), extended == null ? null : extended.getSegmentDescription(),
                extended, specific, personaId.getAbVariantId(), variantName);
    }

    @Override
    public List<ComponentPersona> getComponentPersonas(final List<String> componentPersonaIds) {
        return componentPersonas(componentPersonaIds, false);
    }

    private List<ComponentPersona> componentPersonas(final List<String> componentPersonaIds, final boolean variantSuffix) {
        // Ids that do not resolve are removed, and the rest keep the order of the input list.
        return componentPersonaIds.stream().map(id -> componentPersona(id, variantSuffix)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * As {@link #getComponentPersonas(List)}, with the A/B variant appended to the name of the
     * personas that belong to one.
     */
    @Override
    public List<ComponentPersona> getComponentPersonasWithVariantSuffix(final List<String> componentPersonaIds, final Locale locale) {
        return componentPersonas(componentPersonaIds, true);
    }

    @Override
    public PersonaScoreEvaluator getPersonaScoreEvaluator(final Persona persona) {
        // A new evaluator is built on each call from the persona's expression and the live
        // characteristics map.
        return new PersonaScoreEvaluatorImpl(persona.getExpression(), characteristics);
    }

    @Override
    public Map<String, AlterEgo> getAlterEgos() {
        return alterEgos;
    }

    @Override
    public Map<String, Characteristic> getCharacteristics() {
        return characteristics;
    }

    @Override
    public List<String> getSkipUserAgents() {
        return skipUserAgents;
    }

    @Override
    public boolean isTargetingDisabled() {
        return disabled;
    }

    @Override
    public boolean isCookiesHttpOnly() {
        return cookiesHttpOnly;
    }

    @Override
    public boolean isCookiesSecure() {
        return cookiesSecure;
    }

    @Override
    public String getVisitorCookieName() {
        return visitorCookieName;
    }

    @Override
    public int getVisitorCookieMaxAge() {
        return visitorCookieMaxAge;
    }

    @Override
    public Collection<TargetingDataFilter> getTargetingDataFilters(final Class<? extends TargetingData> targetingData) {
        // Falls back to an empty list when no filter is registered for that exact class.
        return filters.getOrDefault(targetingData, Collections.emptyList());
    }

    @Override
    public double getDecayEpsilon() {
        return decayEpsilon;
    }

    @Override
    public double getNewVisitIdleMinutes() {
        return newVisitIdleMinutes;
    }

    @Override
    public List<TrendsFacet> getTrendsFacets() {
        return trendsFacets;
    }

    @Override
    public TrackingConfiguration getTrackingConfiguration() {
        return trackingConfiguration;
    }
}
