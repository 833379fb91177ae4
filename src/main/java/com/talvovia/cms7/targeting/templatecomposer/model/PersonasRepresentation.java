/*
 * Keeps an ordered list of persona representations. Subclasses fill it through addPersona and
 * order it through sort, and callers read that same list through getPersonas. The default order
 * puts the persona with id "hippo-default" first and the rest by name, ignoring case; subclasses
 * may override sort.
 */
package com.talvovia.cms7.targeting.templatecomposer.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Representation of a list of personas, sorted with the default persona first and the others by name.
 */
public class PersonasRepresentation<T extends GlobalPersonaRepresentation> {

    /**
     * Example: (id "x", name "beta"), (id "hippo-default", name "Z") and (id "y", name "Alpha")
     * sort as hippo-default, Alpha, beta.
     */
    private static final Comparator<GlobalPersonaRepresentation> PERSONA_REPRESENTATION_COMPARATOR  = (p1, p2) -> {
        boolean p1IsDefault = "hippo-default".equals(p1.getId());
        boolean p2IsDefault = "hippo-default".equals(p2.getId());
        if (p1IsDefault && p2IsDefault) {
            return 0;
        }
        if (p1IsDefault) {
            return -1;
        }
        if (p2IsDefault) {
            return 1;
        }
        return p1.getName().compareToIgnoreCase(p2.getName());
    };
    private final List<T> personas = new ArrayList<>();

    protected void addPersona(final T persona) {
        this.personas.add(persona);
    }

    protected void sort() {
        Collections.sort(this.personas, PERSONA_REPRESENTATION_COMPARATOR);
    }

    /**
     * Inserts at the given index and shifts later entries; ArrayList throws
     * IndexOutOfBoundsException for an index outside 0 to size.
     */
    protected void addPersona(final int position, final T persona) {
        this.personas.add(position, persona);
    }

    public List<T> getPersonas() {
        return personas;
    }
}
