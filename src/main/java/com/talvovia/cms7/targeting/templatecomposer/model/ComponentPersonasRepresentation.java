/*
 * Turns component personas into representations and orders them by default-variant flag and
 * variant name instead of the base id-and-name order. The constructor adds every entry before
 * calling sort, since sort reorders the stored list in place.
 */
package com.talvovia.cms7.targeting.templatecomposer.model;

import com.talvovia.cms7.targeting.model.ComponentPersona;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Representation of the component personas, sorted with the default variant first
 * and the others by variant name.
 */
public class ComponentPersonasRepresentation extends PersonasRepresentation<ComponentPersonaRepresentation> {

    /**
     * Default variants come before non-defaults, and each group is in case-insensitive
     * variant-name order. Example: default "B", non-default "a" and default "A" sort as A, B, a.
     */
    private static final Comparator<ComponentPersonaRepresentation> COMPONENT_PERSONA_REPRESENTATION_COMPARATOR = (p1, p2) -> {
        boolean p1IsDefault = p1.isDefaultVariant();
        boolean p2IsDefault = p2.isDefaultVariant();
        if (p1IsDefault && p2IsDefault) {
            return p1.getVariantName().compareToIgnoreCase(p2.getVariantName());
        }
        if (p1IsDefault) {
            return -1;
        }
        if (p2IsDefault) {
            return 1;
        }


        return p1.getVariantName().compareToIgnoreCase(p2.getVariantName());
    };

    public ComponentPersonasRepresentation(final List<ComponentPersona> personas) {
        personas.forEach(p -> addPersona(new ComponentPersonaRepresentation(p)));
        sort();
    }

    @Override
    protected void sort() {
        List<ComponentPersonaRepresentation> personas = getPersonas();
        // getPersonas returns the base class's own list field, so sorting it here reorders the
        // stored personas directly.
        Collections.sort(personas, COMPONENT_PERSONA_REPRESENTATION_COMPARATOR);
    }
}
