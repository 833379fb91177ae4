/*
 * Groups the logged requests of one visit by one visitor, together with its entry and exit
 * requests and its converted goals. Jackson builds it from JSON and writes it back. Unknown JSON
 * properties are ignored on reading, and the goals are left out of the output when null.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Visit implements Serializable {

    private final String visitorId;
    private final String visitId;
    private final RequestLogEntryImpl entry;
    private final RequestLogEntryImpl exit;
    private final List<RequestLogEntryImpl> requests;
    private final Collection<Goal> convertedGoals;

    @JsonCreator
    public Visit(@JsonProperty("visitorId") final String visitorId,
                 @JsonProperty("visitId") final String visitId,
                 @JsonProperty("entry") final RequestLogEntryImpl entry,
                 @JsonProperty("exit") final RequestLogEntryImpl exit,
                 @JsonProperty("requests") final List<RequestLogEntryImpl> requests,
                 @JsonProperty("convertedGoals") final Collection<Goal> convertedGoals) {
        this.visitorId = visitorId;
        this.visitId = visitId;
        this.entry = entry;
        this.exit = exit;
        // The list is stored as passed, not copied, so outside changes show in getRequests and
        // getLength.
        this.requests = requests;
        this.convertedGoals = convertedGoals;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getVisitId() {
        return visitId;
    }

    public RequestLogEntryImpl getEntry() {
        return entry;
    }

    public RequestLogEntryImpl getExit() {
        return exit;
    }

    public List<RequestLogEntryImpl> getRequests() {
        return requests;
    }

    /**
     * With NON_NULL the property is left out when the goals are null, while an empty collection is
     * still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Collection<Goal> getConvertedGoals() {
        return convertedGoals;
    }

    /**
     * Counts the requests in the list; a null list, for example one missing from the JSON, makes
     * this throw NullPointerException.
     */
    public int getLength() {
        return requests.size();
    }
}
