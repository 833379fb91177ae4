/*
 * Checks that experiment variants serialize with Jackson as a JSON array of "experiment=variant"
 * strings and read back into a map. Parsing splits each entry at its first "=", so "exp=a=b" keeps
 * "a=b" as the variant; a repeated experiment keeps its last entry, and an empty array gives an
 * empty map.
 */
package com.talvovia.cms7.targeting.data;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExperimentVariantsImplTest {

    @Test
    void marshalsAsExperimentVariantListAndBack() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ExperimentVariantsImpl variants = new ExperimentVariantsImpl(Map.of("exp", "a=b"));
        String json = mapper.writeValueAsString(variants);
        assertEquals("[\"exp=a=b\"]", json);
        ExperimentVariantsImpl read = mapper.readValue("[\"exp=x\",\"other=y\",\"exp=z\"]", ExperimentVariantsImpl.class);
        assertEquals(Map.of("exp", "z", "other", "y"), read.getData());
        assertEquals("a=b", mapper.readValue(json, ExperimentVariantsImpl.class).get("exp"));
        assertEquals(List.of(), mapper.readValue("[]", ExperimentVariantsImpl.class).getData().keySet().stream().toList());
    }
}
