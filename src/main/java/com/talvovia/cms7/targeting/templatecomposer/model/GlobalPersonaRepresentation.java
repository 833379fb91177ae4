/*
 * Copies a component persona's id, description, segment name and avatar into the page composer's
 * VariantRepresentation. The one-argument constructor uses the persona's own name; the
 * two-argument one lets callers supply a different display name.
 */
package com.talvovia.cms7.targeting.templatecomposer.model;

import com.talvovia.cms7.targeting.model.ComponentPersona;

import org.hippoecm.hst.pagecomposer.jaxrs.api.VariantRepresentation;

public class GlobalPersonaRepresentation extends VariantRepresentation {

    public GlobalPersonaRepresentation(ComponentPersona componentPersona) {
        this(componentPersona, componentPersona.getName());
    }

    public GlobalPersonaRepresentation(final ComponentPersona componentPersona, final String name) {
        setId(componentPersona.getId());
        setName(name);
        setDescription(componentPersona.getDescription());
        // The persona's segment name becomes the variant's group.
        setGroup(componentPersona.getSegmentName());
        setAvatar(componentPersona.getAvatar());
    }

}
