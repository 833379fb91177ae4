/*
 * Carries a persona's display fields, its expression, its alter ego id and its segment, plus four
 * fields used only by component variants. All fields are final and are set by one of two
 * constructors, and the getters return them as stored. The short constructor delegates to the full
 * one with the four variant fields null. A global persona therefore reports null for its extended
 * persona, specific expression, A/B variant id and variant name.
 */
package com.talvovia.cms7.targeting.model;

/**
 * A persona as configured below targeting:personas, or a component persona: a variant of a
 * component that extends a global persona and/or adds rules of its own.
 */
public class PersonaImpl implements ComponentPersona {

    private final String id;
    private final String name;
    private final String avatar;
    private final String quote;
    private final String description;
    /**
     * The persona's rule tree. PersonaRepresentation turns it into a rule list only when it is
     * non-null.
     */
    private final Expression expression;
    /**
     * Stored as a plain id; nothing here resolves it to an alter ego.
     */
    private final String alterEgoId;
    private final String segmentName;
    private final String segmentDescription;
    /**
     * The global persona this variant builds on; null when the short constructor is used.
     */
    private final Persona extendedPersona;
    /**
     * null for a global persona, since the short constructor passes null for it.
     */
    private final Expression specificExpression;
    private final String abVariantId;
    private final String variantName;

    public PersonaImpl(final String id, final String name, final String avatar, final String quote, final String description,
                       final Expression expression, final String alterEgoId, final String segmentName,
                       final String segmentDescription) {
        // The last four nulls fill extendedPersona, specificExpression, abVariantId and
        // variantName, in that order.
        this(id, name, avatar, quote, description, expression, alterEgoId, segmentName, segmentDescription, null, null, null, null);
    }

    /**
     * No argument is checked, so any field, including id and expression, may end up null.
     */
    public PersonaImpl(final String id, final String name, final String avatar, final String quote, final String description,
                       final Expression expression, final String alterEgoId, final String segmentName,
                       final String segmentDescription, final Persona extendedPersona, final Expression specificExpression,
                       final String abVariantId, final String variantName) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.quote = quote;
        this.description = description;
        this.expression = expression;
        this.alterEgoId = alterEgoId;
        this.segmentName = segmentName;
        this.segmentDescription = segmentDescription;
        this.extendedPersona = extendedPersona;
        this.specificExpression = specificExpression;
        this.abVariantId = abVariantId;
        this.variantName = variantName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getQuote() {
        return quote;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Expression getExpression() {
        return expression;
    }

    @Override
    public String getAlterEgoId() {
        return alterEgoId;
    }

    @Override
    public String getSegmentName() {
        return segmentName;
    }

    @Override
    public String getSegmentDescription() {
        return segmentDescription;
    }

    @Override
    public Persona getExtendedPersona() {
        return extendedPersona;
    }

    @Override
    public Expression getSpecificExpression() {
        return specificExpression;
    }

    @Override
    public String getABVariantId() {
        return abVariantId;
    }

    @Override
    public String getVariantName() {
        return variantName;
    }
}
