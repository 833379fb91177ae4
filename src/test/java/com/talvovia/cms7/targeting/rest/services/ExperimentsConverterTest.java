/*
 * Checks that ExperimentsConverter.getWinner returns a variant only when its confidence passes the
 * convergence threshold, and null otherwise. Under the default threshold 0.95 does not win and
 * 0.96 does. With the threshold set to 0.5, a 0.6 variant wins on its own, and when both variants
 * pass, b at 0.9 is chosen over a at 0.6.
 */
package com.talvovia.cms7.targeting.rest.services;

import java.util.List;

import com.talvovia.cms7.targeting.rest.model.VariantRepresentation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ExperimentsConverterTest {

    /**
     * Only the id and confidence are set; getWinner needs nothing else.
     */
    private static VariantRepresentation variant(String id, double confidence) {
        VariantRepresentation variant = new VariantRepresentation();
        variant.setVariantId(id);
        variant.setConfidence(confidence);
        return variant;
    }

    @Test
    void aWinnerNeedsMoreThanTheConvergenceThreshold() {
        ExperimentsConverter converter = new ExperimentsConverter();
        assertNull(converter.getWinner(List.of(variant("a", 0.05), variant("b", 0.95))));
        assertEquals("b", converter.getWinner(List.of(variant("a", 0.04), variant("b", 0.96))).getVariantId());
        converter.setConvergenceThreshold(0.5);
        assertEquals("a", converter.getWinner(List.of(variant("a", 0.6), variant("b", 0.4))).getVariantId());
        assertEquals("b", converter.getWinner(List.of(variant("a", 0.6), variant("b", 0.9))).getVariantId());
    }
}
