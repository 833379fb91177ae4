/*
 * Builds the detailed view of one visitor: its id, last access time, a copy of its targeting data
 * and its scores for global personas. represent reads the scores from the first non-synthetic
 * request log entry, drops ids that are no longer in the configuration and wraps the rest as
 * PersonaScoreRepresentation. It then appends the general population entry when no score reaches
 * 1.0, and returns this.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.Visitor;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.TargetingData;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitorDetailsRepresentation {

    private String id;
    private Map<String, TargetingData> targetingData;
    private List<PersonaScoreRepresentation> personaScores;
    private Date lastActionTime;

    private static final Logger log = LoggerFactory.getLogger(VisitorDetailsRepresentation.class);

    public VisitorDetailsRepresentation() {

    }

    public VisitorDetailsRepresentation represent(Visitor visitor, ConfigurationService configurationService) {
        id = visitor.getId();
        lastActionTime = new Date(visitor.getLastAccessedTime());
        Map<String, TargetingData> targetingDataMap = visitor.getTargetingData();
        if (targetingDataMap != null) {
            // The copy detaches this view from later changes to the visitor's own map; a null map
            // becomes an immutable empty map instead.
            targetingData = new HashMap<>(targetingDataMap);
        } else {
            targetingData = Collections.emptyMap();
        }
        // Uses the same arguments, the current time and 2, that VisitorRepresentation passes.
        final Iterable<RequestLogEntry> logEntries = visitor.getRequestLogEntries(System.currentTimeMillis(), 2);

        // Only the first non-synthetic entry counts; if there is none, the stream is empty and the
        // list ends up empty.
        personaScores = StreamSupport.stream(logEntries.spliterator(), false)
                .filter(e -> !e.isSynthetic())
                .findFirst()
                .map(e -> Stream.of(e.getGlobalPersonaIdScores()))
                .orElse(Stream.empty())
                // a persona removed from the configuration since the request has no score to show
                .filter(personaIdScore -> configurationService.getConfiguration().getGlobalPersonas().containsKey(personaIdScore.getId()))
                .map(personaIdScore -> new PersonaScoreRepresentation().represent(personaIdScore, configurationService))
                .collect(Collectors.toList());

        // allMatch is true for an empty list, so a visitor with no scores gets only the general
        // population entry. Example: scores 0.4 and 0.9 add it, while 0.4 and 1.0 do not.
        if (personaScores.stream().allMatch(s -> s.getScore() < 1.0)) {
            personaScores.add(PersonaScoreRepresentation.GENERAL_PERSONA_REPRESENTATION);

            log.debug("All scores are below 1.00, adding the General Persona");
        }
        return this;
    }

    public String getId() {
        return id;
    }

    public Date getLastActionTime() {
        return lastActionTime;
    }

    public Map<String, TargetingData> getTargetingData() {
        return targetingData;
    }

    public List<PersonaScoreRepresentation> getPersonaScores() {
        return personaScores;
    }
}
