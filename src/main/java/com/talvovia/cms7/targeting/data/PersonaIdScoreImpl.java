/*
 * An immutable pair of a persona id and its score, which Jackson builds from the "id" and "score"
 * properties through the annotated constructor.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PersonaIdScoreImpl implements PersonaIdScore {

    private final String id;
    private final double score;

    @JsonCreator
    public PersonaIdScoreImpl(@JsonProperty("id") final String id, @JsonProperty("score") final double score) {
        this.id = id;
        this.score = score;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public String getId() {
        return id;
    }
}
