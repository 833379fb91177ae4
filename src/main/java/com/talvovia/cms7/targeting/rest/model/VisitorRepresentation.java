/*
 * Builds the summary view of one visitor: its id, last access time, the country and coordinates
 * from its geo targeting data, and a segment name. The segment is taken from the first
 * non-synthetic request log entry only. It is the general population when every persona score
 * there is below 1.0, and otherwise the segment of the persona behind the first score. Values that
 * are not found leave the field null or 0.0.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.Visitor;
import com.talvovia.cms7.targeting.data.GeoIPTargetingData;
import com.talvovia.cms7.targeting.data.PersonaIdScore;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.model.Persona;

import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitorRepresentation {

    private String id;
    private String country;
    private String segment;
    private Date lastActionTime;
    private double latitude;
    private double longitude;

    private static final Logger log = LoggerFactory.getLogger(VisitorRepresentation.class);

    /**
     * Used as the segment name here and as every text field of
     * PersonaScoreRepresentation.GENERAL_PERSONA_REPRESENTATION.
     */
    public static final String GENERAL_POPULATION = "General Population";

    public VisitorRepresentation() {
    }

    public VisitorRepresentation represent(Visitor visitor, ConfigurationService configurationService) {
        id = visitor.getId();
        lastActionTime = new Date(visitor.getLastAccessedTime());
        // The value under the key geo is cast to GeoIPTargetingData, so any other type stored
        // there throws ClassCastException; a missing entry leaves country null and both
        // coordinates at 0.0.
        final GeoIPTargetingData geoData = (GeoIPTargetingData) visitor.getTargetingData().get("geo");
        if (geoData != null) {
            country = geoData.getCountry();
            latitude = geoData.getLatitude();
            longitude = geoData.getLongitude();
        }
        final Iterable<RequestLogEntry> logEntries = visitor.getRequestLogEntries(System.currentTimeMillis(), 2);
        for (RequestLogEntry entry : logEntries) {
            if (entry.isSynthetic()) {
                continue;
            }
            PersonaIdScore[] globalPersonaIdScores = entry.getGlobalPersonaIdScores();
            // An entry with no scores leaves segment null, yet still ends the loop at the break.
            if (globalPersonaIdScores.length > 0) {
                if (Arrays.asList(globalPersonaIdScores).stream().allMatch(p -> p.getScore() < 1.0)) {
                    log.info("Setting segment to {}, since all scores are below 1.00", GENERAL_POPULATION);
                    segment = GENERAL_POPULATION;
                } else {
                    // The first score is treated as the highest one, as the log message says, so
                    // the result depends on how the entry orders its array.
                    final PersonaIdScore globalPersonaIdScore = globalPersonaIdScores[0];
                    String globalPersonaID = globalPersonaIdScore.getId();
                    Persona p = configurationService.getConfiguration().getGlobalPersonas().get(globalPersonaID);
                    // An id missing from the configuration leaves segment null.
                    if (p != null) {
                        log.info("Setting segment to the segment of the persona associated with the highest score");
                        segment = p.getSegmentName();
                    }
                }
            }
            // Stops after the first non-synthetic entry, so older entries are never read.
            break;
        }

        return this;
    }

    public String getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getLastActionTime() {
        return lastActionTime;
    }

    public String getSegment() {
        return segment;
    }
}
