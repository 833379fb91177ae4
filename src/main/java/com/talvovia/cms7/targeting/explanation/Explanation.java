/*
 * Declares an explanation that pairs a request URL with per-persona score explanations.
 */
package com.talvovia.cms7.targeting.explanation;

public interface Explanation {

    String getRequestUrl();

    PersonaScoreExplanation[] getPersonaScoreExplanations();

}
