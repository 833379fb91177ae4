/*
 * Gathers the string names used for node types, node names and properties of the targeting
 * configuration in a content repository, plus absolute root paths built from them. As interface
 * fields they are implicitly public static final, and the concatenated paths are compile-time
 * constants. Several values are shared by more than one constant, so a string alone does not say
 * which role it plays.
 */
package com.talvovia.cms7.targeting;

public interface TargetingJcrConstants {

    /**
     * Node type names carry the "targeting:" namespace prefix, as does every value here except the
     * paths and RELEVANCE_USER.
     */
    String TARGETING_NODETYPE_CONFIGURATION = "targeting:configuration";

    String TARGETING_NODETYPE_COLLECTORS = "targeting:collectors";

    String TARGETING_NODETYPE_COLLECTOR = "targeting:collector";

    String TARGETING_NODETYPE_RULE = "targeting:rule";

    String TARGETING_NODETYPE_AND_EXPRESSION = "targeting:andexpression";

    String TARGETING_NODETYPE_OR_EXPRESSION = "targeting:orexpression";

    String TARGETING_NODETYPE_CHARACTERISTICS = "targeting:characteristics";

    String TARGETING_NODETYPE_CHARACTERISTIC = "targeting:characteristic";

    String TARGETING_NODETYPE_TARGETGROUP = "targeting:targetgroup";

    String TARGETING_NODETYPE_DATASTORES = "targeting:datastores";

    String TARGETING_NODETYPE_DATASTORE = "targeting:datastore";

    /**
     * Same string as TARGETING_NODENAME_DATAFLOW_LOCK, one used as a node type and the other as a
     * node name.
     */
    String TARGETING_NODETYPE_LOCK = "targeting:lock";

    String TARGETING_NODETYPE_GOAL = "targeting:goal";

    String TARGETING_NODETYPE_PERSONAS = "targeting:personas";

    String TARGETING_NODETYPE_PERSONA = "targeting:persona";

    String TARGETING_NODETYPE_ALTEREGOS = "targeting:alteregos";

    String TARGETING_NODETYPE_ALTEREGO = "targeting:alterego";

    String TARGETING_NODETYPE_EXPERIMENT = "targeting:experiment";

    String TARGETING_NODETYPE_TRENDS = "targeting:trends";

    String TARGETING_NODETYPE_TRENDS_FACETS = "targeting:facets";

    String TARGETING_GENERAL_PROPERTY_NAME = "targeting:name";

    String TARGETING_COLLECTOR_PROPERTY_CLASSNAME = "targeting:className";

    String TARGETING_COLLECTOR_PROPERTY_SIZE = "targeting:size";

    String TARGETING_COLLECTOR_TERMS_PROPERTY = "targeting:termsProperty";

    String TARGETING_COLLECTOR_QUERY_PARAMETER_PROPERTY = "targeting:queryParameter";

    String TARGETING_COLLECTOR_DOCUMENT_PROPERTY = "targeting:documentProperty";

    /**
     * Holds the same string as TARGETING_NODETYPE_TARGETGROUP, so the value alone cannot tell the
     * two apart.
     */
    String TARGETING_RULE_PROPERTY_TARGETGROUP = "targeting:targetgroup";

    /**
     * Same string as TARGETING_NODETYPE_COLLECTOR.
     */
    String TARGETING_CHARACTERISTIC_PROPERTY_COLLECTOR = "targeting:collector";

    String TARGETING_CHARACTERISTIC_PROPERTY_SCORER_CLASSNAME = "targeting:scorerClassName";

    String TARGETING_TARGETGROUP_PROPERTY_NAMES = "targeting:propertynames";

    String TARGETING_TARGETGROUP_PROPERTY_VALUES = "targeting:propertyvalues";

    String TARGETING_TRENDS_FACET_NAME_PROPERTY = "targeting:facetName";

    String TARGETING_TRENDS_FACET_FILTER_PROPERTY = "targeting:filterName";

    String TARGETING_TRENDS_FACET_ES_FIELD_PROPERTY = "targeting:esField";

    String TARGETING_EXPRESSION_NEGATE = "targeting:negate";

    String TARGETING_NODENAME_EXPRESSION = "targeting:expression";

    String TARGETING_NODENAME_AVATAR = "targeting:avatar";

    String TARGETING_NODENAME_DATAFLOW = "targeting:dataflow";

    String TARGETING_NODENAME_DATAFLOW_LOCK = "targeting:lock";

    /**
     * Same string as TARGETING_NODENAME_AVATAR.
     */
    String TARGETING_PERSONA_AVATAR = "targeting:avatar";

    String TARGETING_PERSONA_DESCRIPTION = "targeting:description";

    String TARGETING_PERSONA_QUOTE = "targeting:quote";

    /**
     * Same string as TARGETING_NODETYPE_ALTEREGO.
     */
    String TARGETING_PERSONA_ALTEREGO = "targeting:alterego";

    String TARGETING_PERSONA_SEGMENT_NAME = "targeting:segmentName";

    String TARGETING_PERSONA_SEGMENT_DESCRIPTION = "targeting:segmentDescription";

    String TARGETING_STOREFACTORYCLASS = "targeting:storefactoryclass";

    String TARGETING_VISITORS = "targeting:targetingdata";

    String TARGETING_STORENAME = "targeting:storename";

    String TARGETING_REQUEST_LOG = "targeting:requestlog";

    String TARGETING_STATISTICS = "targeting:statistics";

    String TARGETING_VISITS = "targeting:visits";

    String TARGETING_EXPERIMENTS = "targeting:experiments";

    String TARGETING_SKIP_USER_AGENTS = "targeting:skipUserAgents";

    String TARGETING_DISABLED = "targeting:disabled";

    String TARGETING_DECAY_EPSILON = "targeting:decayEpsilon";

    String TARGETING_NEW_VISIT_IDLE_MINUTES = "targeting:newVisitIdleTimeMinutes";

    String TARGETING_VISITOR_COOKIE_NAME = "targeting:visitorCookieName";

    String TARGETING_VISITOR_COOKIE_MAX_AGE = "targeting:visitorCookieMaxAge";

    /**
     * Absolute root for every path below; the leading slash makes each concatenation absolute,
     * e.g. TARGETING_NODE_PATH_EXPERIMENTS_ROOT becomes
     * "/targeting:targeting/targeting:experiments".
     */
    String TARGETING_NODE_PATH_ROOT = "/targeting:targeting";

    String TARGETING_NODE_PATH_EXPERIMENTS_ROOT = TARGETING_NODE_PATH_ROOT + "/" + TARGETING_EXPERIMENTS;

    /**
     * Resolves to the same path as TARGETING_GOALS_NODE_PATH_ROOT,
     * "/targeting:targeting/targeting:goals".
     */
    String TARGETING_NODE_PATH_GOALS_ROOT = TARGETING_NODE_PATH_ROOT + "/targeting:goals";

    String TARGETING_CHARACTERISTICS_NODE_PATH_ROOT = TARGETING_NODE_PATH_ROOT + "/targeting:characteristics";

    String TARGETING_ALTEREGOS_NODE_PATH_ROOT = TARGETING_NODE_PATH_ROOT + "/targeting:alteregos";

    String TARGETING_PERSONAS_NODE_PATH_ROOT = TARGETING_NODE_PATH_ROOT + "/targeting:personas";

    String TARGETING_GOALS_NODE_PATH_ROOT = TARGETING_NODE_PATH_ROOT + "/targeting:goals";

    /**
     * Same value as TARGETING_NODE_PATH_EXPERIMENTS_ROOT but built from a literal instead of
     * TARGETING_EXPERIMENTS, so changing that constant does not change this one.
     */
    String TARGETING_EXPERIMENTS_NODE_PATH_ROOT = TARGETING_NODE_PATH_ROOT + "/targeting:experiments";

    String TARGETING_CONSENT_COOKIE_NAME = "targeting:consentCookieName";

    String TARGETING_CONSENT_COOKIE_VALUE = "targeting:consentCookieValue";

    String TARGETING_CONSENT_COOKIE_OPT_IN = "targeting:consentCookieOptIn";

    String TARGETING_CONSENT_COOKIE_ENABLED = "targeting:consentCookieEnabled";

    String TARGETING_COOKIES_HTTP_ONLY = "targeting:cookiesHttpOnly";

    String TARGETING_COOKIES_SECURE = "targeting:cookiesSecure";

    /**
     * The only value with neither the "targeting:" prefix nor a leading slash.
     */
    String RELEVANCE_USER = "hippo-relevance";

}
