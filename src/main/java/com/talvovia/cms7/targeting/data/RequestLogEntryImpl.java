/*
 * Records one logged page request: visitor and visit ids, page details, a timestamp and two
 * open-ended maps of collected data, plus scores, experiment variants and goals that are set after
 * construction. Jackson builds it through the annotated constructor, which normalizes pathInfo and
 * puts empty HashMaps in place of null maps, so getCollectorData and getData never return null.
 * The JSON names differ from the Java names in places: visitId is written by getSessionId, the
 * experiment map is written as "experimentSelectedVariantList", synthetic appears only when true,
 * and a "remoteAddr" property is ignored.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(value = {"remoteAddr"})
public final class RequestLogEntryImpl implements RequestLogEntry {

    // A shared empty array that the score getters return when no scores were set, so callers get a
    // zero-length array instead of null.
    private static final PersonaIdScore[] ZERO_PERSONA_ID_SCORES = new PersonaIdScore[0];

    private final Map<String, Object> collectorData;
    private final Map<String, Object> data;

    private final String visitorId;
    private final String visitId;
    private final boolean newVisit;
    private final String mountId;
    private final String pageId;
    private final String pageUrl;
    private final String pathInfo;
    private final String referer;
    private final String userAgent;
    private final Date timestamp;
    private final boolean synthetic;
    private final String pageUrlQueryString;

    private ExperimentVariants experimentSelectedVariantMap;

    private PersonaIdScore[] personaIdScores;

    private PersonaIdScore[] globalPersonaIdScores;

    // Stays null until setConvertedGoals is called, because the constructor does not take goals.
    private Collection<Goal> convertedGoals;

    @JsonCreator
    public RequestLogEntryImpl(@JsonProperty("visitorId") String visitorId,
                               @JsonProperty("visitId") String visitId,
                               @JsonProperty("newVisit") boolean newVisit,
                               @JsonProperty("mountId") String mountId,
                               @JsonProperty("pageId") String pageId,
                               @JsonProperty("pageUrl") String pageUrl,
                               @JsonProperty("pathInfo") String pathInfo,
                               @JsonProperty("referer") String referer,
                               @JsonProperty("userAgent") String userAgent,
                               @JsonProperty("timestamp") Date timestamp,
                               @JsonProperty("collectorData") Map<String, Object> collectorData,
                               @JsonProperty("data") Map<String, Object> data,
                               @JsonProperty("synthetic") boolean synthetic,
                               @JsonProperty("pageUrlQueryString") String pageUrlQueryString) {

        this.visitorId = visitorId;
        this.visitId = visitId;
        this.newVisit = newVisit;
        this.mountId = mountId;
        this.pageId = pageId;
        this.pageUrl = pageUrl;
        this.pathInfo = normalize(pathInfo);
        this.referer = referer;
        this.userAgent = userAgent;
        this.timestamp = timestamp;
        this.synthetic = synthetic;
        this.pageUrlQueryString = pageUrlQueryString;

        // Keeps the passed map itself rather than a copy, so addRequestData writes into that same
        // map.
        if (collectorData != null) {
            this.collectorData = collectorData;
        } else {
            this.collectorData = new HashMap<>();
        }

        if (data != null) {
            this.data = data;
        } else {
            this.data = new HashMap<>();
        }

        this.convertedGoals = null;
    }

    // Drops empty segments so that repeated, leading and trailing slashes collapse: "//a///b/"
    // becomes "/a/b", and null, "" and "/" all become the empty string.
    private String normalize(String pathInfo) {
        if (pathInfo == null) {
            return "";
        }
        String[] parts = Arrays.stream(pathInfo.split("/"))
                               .filter(s -> !s.equals(""))
                               .toArray(String[]::new);
        if (parts.length == 0) {
            return "";
        }
        return "/" + String.join("/", parts);
    }

    public String getVisitorId() {
        return visitorId;
    }

    @JsonProperty("visitId")
    public String getSessionId() {
        return visitId;
    }

    public boolean isNewVisit() {
        return newVisit;
    }

    public String getMountId() {
        return mountId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getReferer() {
        return referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getCollectorData() {
        return collectorData;
    }

    // Adds the value under collectorId or replaces an existing one, and because getCollectorData
    // is serialized, the value appears in the JSON output.
    public void addRequestData(final String collectorId, final Object data) {
        this.collectorData.put(collectorId, data);
    }

    @JsonIgnore
    public Object getRequestData(final String collectorId) {
        return collectorData.get(collectorId);
    }

    public Map<String, Object> getData() {
        return data;
    }

    @JsonProperty("personaIdScores")
    public PersonaIdScore[] getPersonaIdScores() {
        return personaIdScores == null ? ZERO_PERSONA_ID_SCORES : personaIdScores;
    }

    public void setPersonaIdScores(final PersonaIdScore[] personaIdScores) {
        this.personaIdScores = personaIdScores;
    }

    @JsonProperty("globalPersonaIdScores")
    public PersonaIdScore[] getGlobalPersonaIdScores() {
        return globalPersonaIdScores == null ? ZERO_PERSONA_ID_SCORES : globalPersonaIdScores;
    }

    public void setGlobalPersonaIdScores(final PersonaIdScore[] globalPersonaIdScores) {
        this.globalPersonaIdScores = globalPersonaIdScores;
    }

    // Unlike the score getters, this returns null until the setter is called.
    @JsonProperty("experimentSelectedVariantList")
    public ExperimentVariants getExperimentSelectedVariantMap() {
        return experimentSelectedVariantMap;
    }

    public void setExperimentSelectedVariantMap(final ExperimentVariants experimentSelectedVariantMap) {
        this.experimentSelectedVariantMap = experimentSelectedVariantMap;
    }

    // Unlike the constructor fields, goals are written only when the collection is neither null
    // nor empty.
    @JsonProperty
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Collection<Goal> getConvertedGoals() {
        return convertedGoals;
    }

    public void setConvertedGoals(Collection<Goal> convertedGoals) {
        this.convertedGoals = convertedGoals;
    }

    // Hidden from JSON so that serializeSynthetic alone supplies the "synthetic" property.
    @JsonIgnore
    public boolean isSynthetic() {
        return synthetic;
    }

    // Returns true or null, so NON_NULL leaves the property out for ordinary requests; when such
    // JSON is read back, the missing property gives the constructor's boolean false.
    @JsonProperty("synthetic")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Boolean serializeSynthetic() {
        return synthetic ? Boolean.TRUE : null;
    }

    public String getPageUrlQueryString() {
        return pageUrlQueryString;
    }
}
