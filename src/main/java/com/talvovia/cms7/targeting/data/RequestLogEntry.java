package com.talvovia.cms7.targeting.data;

import com.talvovia.cms7.targeting.model.goals.Goal;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * RequestLogEntry captures the details for each web page view for a single visitor.
 */
public interface RequestLogEntry extends Serializable {

    /**
     * Identifies the visitor this page view belongs to.
     */
    String getVisitorId();

    String getSessionId();

    boolean isNewVisit();

    String getMountId();

    String getPageId();

    String getPageUrl();

    String getPathInfo();

    String getReferer();

    String getUserAgent();

    /**
     * Time of the page view.
     */
    Date getTimestamp();

    /**
     * Data from the collectors for this request, keyed by collector id.
     */
    Map<String, Object> getCollectorData();

    /**
     * Stores extra request-scoped values that getRequestData reads back by key.
     */
    void addRequestData(String key, Object data);

    Object getRequestData(String id);

    Map<String, Object> getData();

    /**
     * Only the PersonaIdScore with a score bigger than 0 is part of this request log entry
     * @return the PersonaIdScore of the request log entry
     */
    PersonaIdScore[] getPersonaIdScores();

    /**
     * Callers should pass only scores above 0, as getPersonaIdScores documents.
     */
    void setPersonaIdScores(PersonaIdScore[] personaIdScores);

    /**
     * Only the GlobalPersonaIdScore with a score bigger than 0 is part of this request log entry
     * @return the GlobalPersonaIdScore of the request log entry
     */
    PersonaIdScore[] getGlobalPersonaIdScores();

    /**
     * Same rule as for persona scores: only entries scoring above 0.
     */
    void setGlobalPersonaIdScores(PersonaIdScore[] globalPersonaIdScores);

    /**
     *
     * @return the experiment selected variant map
     */
    ExperimentVariants getExperimentSelectedVariantMap();

    /**
     * Experiment name to chosen variant for this request.
     */
    void setExperimentSelectedVariantMap(ExperimentVariants variants);

    /**
     *
     * @return if the request represents converted goals, the collection contains the goals, else an empty list
     */
    Collection<Goal> getConvertedGoals();

    /**
     * Pass an empty collection, not null, when nothing converted, to keep the getter contract.
     */
    void setConvertedGoals(Collection<Goal> convertedGoals);

    /**
     * Primitive flag; serializeSynthetic returns a Boolean, which can be null.
     */
    boolean isSynthetic();

    /**
     * The boxed value allows null as well as true or false.
     */
    Boolean serializeSynthetic();

    /**
     * Query string of the page URL, kept apart from getPageUrl.
     */
    String getPageUrlQueryString();
}
