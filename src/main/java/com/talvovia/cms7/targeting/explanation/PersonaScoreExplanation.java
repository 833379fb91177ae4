/*
 * Declares one persona's score, raw score, and flags for membership in the requested page,
 * channel, or global scope.
 */
package com.talvovia.cms7.targeting.explanation;

import com.talvovia.cms7.targeting.model.Persona;

public interface PersonaScoreExplanation {

    Persona getPersona();

    double getScore();

    double getRawScore();

    boolean isPersonaPartOfRequestedPage();

    boolean isPersonaPartOfRequestedChannel();

    boolean isPersonaGlobal();

}
