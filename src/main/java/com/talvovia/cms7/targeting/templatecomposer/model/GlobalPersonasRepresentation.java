/*
 * Builds the sorted list of global personas. Each persona is named from its entry in alterEgoNames
 * when that key exists, and from its own name otherwise. Personas whose chosen name is blank are
 * left out, and the rest are ordered by the base sort.
 */
package com.talvovia.cms7.targeting.templatecomposer.model;

import com.talvovia.cms7.targeting.model.ComponentPersona;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GlobalPersonasRepresentation extends PersonasRepresentation<GlobalPersonaRepresentation> {

    public GlobalPersonasRepresentation(List<ComponentPersona> personas, Map<String, String> alterEgoNames) {
        personas.forEach(persona -> {
            String name = alterEgoNames.getOrDefault(persona.getId(), persona.getName());
            if (StringUtils.isNotBlank(name)) {
                addPersona(new GlobalPersonaRepresentation(persona, name));
            }
        });
        sort();
    }
}
