/*
 * Declares a numeric score paired with the persona it belongs to.
 */
package com.talvovia.cms7.targeting.model;

public interface PersonaScore {

    double getScore();

    Persona getPersona();

}
