/*
 * Checks the REST representations built from model objects. PersonaRepresentation copies the
 * persona's fields and turns its expression back into rules. It also builds one alter-ego entry
 * per collector id, in the given order: an entry is marked altered and holds the alter ego's data
 * when the alter ego has data for that collector, and is unaltered with null data otherwise. A
 * CharacteristicResponse serialised by Jackson lists target groups with properties as name/value
 * pairs in map order, followed by success and message.
 */
package com.talvovia.cms7.targeting.rest.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.Scorer;
import com.talvovia.cms7.targeting.data.GroupsTargetingDataImpl;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.AlterEgo;
import com.talvovia.cms7.targeting.model.Characteristic;
import com.talvovia.cms7.targeting.model.Expression;
import com.talvovia.cms7.targeting.model.Persona;
import com.talvovia.cms7.targeting.model.TargetGroup;
import com.talvovia.cms7.targeting.model.TargetGroupImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepresentationsTest {

    @Test
    void personaIsRepresentedWithItsRulesAndAlterEgoData() {
        RuleRepresentation rule = new RuleRepresentation();
        rule.setCharacteristic("groups");
        rule.setTargetGroupId("staff");
        rule.setType(RuleRepresentation.Type.AND_RULE);
        // A single AND_RULE becomes one RULE expression that the representation turns back into
        // one rule.
        Expression expression = new ExpressionConverter().fromRuleList(List.of(rule));
        Persona persona = new Persona() {
            public String getId() { return "p1"; }
            public String getName() { return "Editor"; }
            public String getAvatar() { return null; }
            public String getQuote() { return "Hi"; }
            public String getDescription() { return "Edits"; }
            public Expression getExpression() { return expression; }
            public String getAlterEgoId() { return "p1-alterego"; }
            public String getSegmentName() { return "Staff"; }
            public String getSegmentDescription() { return "All staff"; }
        };
        // Data for collector "groups" only, so "geo" has no alter-ego data.
        GroupsTargetingDataImpl groups = new GroupsTargetingDataImpl("groups");
        AlterEgo alterEgo = new AlterEgo() {
            public String getId() { return "p1-alterego"; }
            public Map<String, TargetingData> getTargetingData() { return Map.of("groups", groups); }
        };

        // Collector ids "groups" then "geo" give two entries in that order.
        PersonaRepresentation representation = new PersonaRepresentation().represent(persona, alterEgo, List.of("groups", "geo"));
        assertEquals("Editor", representation.getName());
        assertEquals("All staff", representation.getSegmentDescription());
        assertEquals("staff", representation.getRules().get(0).getTargetGroupId());
        assertTrue(representation.getAlterEgoData().get(0).isAltered());
        assertEquals(groups, representation.getAlterEgoData().get(0).getData());
        assertFalse(representation.getAlterEgoData().get(1).isAltered());
        assertNull(representation.getAlterEgoData().get(1).getData());
        // With a null alter ego and no collector ids the alter-ego list is empty.
        assertTrue(new PersonaRepresentation().represent(persona, null, List.of()).getAlterEgoData().isEmpty());
    }

    @Test
    void characteristicIsRepresentedWithItsTargetGroups() throws Exception {
        // LinkedHashMap keeps "editors" before "admins", which the exact JSON comparison depends
        // on; the empty value is written as "".
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("editors", "");
        properties.put("admins", "1");
        Map<String, TargetGroup> targetGroups = Map.of("staff", new TargetGroupImpl("staff", "Staff", properties));
        Characteristic characteristic = new Characteristic() {
            public String getId() { return "groups"; }
            public Map<String, TargetGroup> getTargetGroups() { return targetGroups; }
            // The representation uses only id and target groups, so these return fixed values.
            public double evaluate(String targetGroupId, Map<String, TargetingData> targetingData) { return 0; }
            public double getNormalization(String targetGroupId) { return 1; }
            public Scorer getScorer() { return null; }
            public String getCollectorId() { return "groups"; }
        };
        // Success flag and message are serialised after the characteristic's own fields.
        CharacteristicResponse response = new CharacteristicResponse(true, "OK");
        response.represent(characteristic);
        String json = new ObjectMapper().writeValueAsString(response);
        // Compared as a whole string, so field order and the property array order both matter.
        assertEquals("{\"id\":\"groups\",\"targetGroups\":[{\"id\":\"staff\",\"name\":\"Staff\",\"properties\":"
                + "[{\"name\":\"editors\",\"value\":\"\"},{\"name\":\"admins\",\"value\":\"1\"}]}],"
                + "\"success\":true,\"message\":\"OK\"}", json);
        // Dropping success and message leaves JSON that deserialises as a
        // CharacteristicRepresentation, with properties read back as an array.
        CharacteristicRepresentation read = new ObjectMapper().readValue(json.replace(",\"success\":true,\"message\":\"OK\"", ""),
                CharacteristicRepresentation.class);
        assertEquals("admins", read.getTargetGroups().get(0).getProperties()[1].getName());
        // The id-only representation carries just the characteristic id.
        assertEquals("groups", new CharacteristicIdRepresentation().represent(characteristic).getId());
    }
}
