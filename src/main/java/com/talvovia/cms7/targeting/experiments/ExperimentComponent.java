/*
 * Jackson-built pair of a persona id and its variant ids, with the variants kept in sorted order.
 */
package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ExperimentComponent {
    private final String persona;
    private final List<String> variants;

    @JsonCreator
    public ExperimentComponent(
            @JsonProperty("persona")String persona,
            @JsonProperty("variants")List<String> variants) {
        this.persona = persona;
        this.variants = variants;
        // Sorts the caller's list in place, so that list is reordered too; it must be non-null and
        // mutable or construction fails.
        Collections.sort(this.variants);
    }

    public String getPersona() {
        return persona;
    }

    public List<String> getVariants() {
        // Returns the same sorted list held by this object, not a copy.
        return variants;
    }
}
