package com.talvovia.cms7.targeting.data;

import java.io.Serializable;

/**
 * PersonaIdScore represents the data for a Persona Score, namely the persona id and the score
 */
public interface PersonaIdScore extends Serializable {

    /**
     * Persona match score; request log entries keep only scores above 0.
     */
    double getScore();

    String getId();
}
