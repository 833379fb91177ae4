/*
 * Pairs a persona with the score it was given. Both are fixed at construction, and the score is
 * stored as passed, with no range check.
 */
package com.talvovia.cms7.targeting.model;

public class PersonaScoreImpl implements PersonaScore {

    private final Persona persona;
    private final double score;

    public PersonaScoreImpl(final Persona persona, final double score) {
        this.persona = persona;
        this.score = score;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public Persona getPersona() {
        return persona;
    }
}
