/*
 * Describes one global persona together with the score a visitor got for it. represent fills the
 * fields by looking up the persona in the configuration's global personas, using the id carried by
 * a PersonaIdScore. The shared GENERAL_PERSONA_REPRESENTATION instance stands in for the general
 * population with fixed values. There are no setters, so the fields change only through represent.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.data.PersonaIdScore;
import com.talvovia.cms7.targeting.model.Persona;

public class PersonaScoreRepresentation {

    private String id;
    private String name;
    private String segment;
    /**
     * Boxed, so it stays null until represent runs.
     */
    private Double score;
    private String avatar;
    private String segmentDescription;

    /**
     * Anonymous subclass that overrides every getter and never reads its own fields, so calling
     * represent on it has no effect on what it returns. It is one static instance shared by all
     * callers, and its score of 1.0 is exactly the threshold the visitor classes test against.
     */
    public static final PersonaScoreRepresentation GENERAL_PERSONA_REPRESENTATION = new PersonaScoreRepresentation() {
        @Override
        public String getId() {
            return VisitorRepresentation.GENERAL_POPULATION;
        }

        @Override
        public String getName() {
            return VisitorRepresentation.GENERAL_POPULATION;
        }

        @Override
        public String getSegment() {
            return VisitorRepresentation.GENERAL_POPULATION;
        }

        @Override
        public Double getScore() {
            return 1.0d;
        }

        @Override
        public String getAvatar() {
            return "";
        }

        @Override
        public String getSegmentDescription() {
            return VisitorRepresentation.GENERAL_POPULATION;
        }
    };

    /**
     * Looks up the persona by the score's id in the global personas; the id must be in the
     * configuration.
     */
    public PersonaScoreRepresentation represent(PersonaIdScore globalPersonaIdScore, ConfigurationService configurationService) {

        // If the id is not among the global personas, globalPersona is null and the following
        // lines throw a NullPointerException. VisitorDetailsRepresentation checks containsKey
        // before calling this method.
        Persona globalPersona = configurationService.getConfiguration().getGlobalPersonas().get(globalPersonaIdScore.getId());
        score = globalPersonaIdScore.getScore();
        id = globalPersona.getId();
        name = globalPersona.getName();
        segment = globalPersona.getSegmentName();
        avatar = globalPersona.getAvatar();
        segmentDescription = globalPersona.getSegmentDescription();
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSegment() {
        return segment;
    }

    public Double getScore() {
        return score;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSegmentDescription() {
        return segmentDescription;
    }
}
