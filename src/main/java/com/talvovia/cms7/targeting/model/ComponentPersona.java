package com.talvovia.cms7.targeting.model;

public interface ComponentPersona extends Persona {

    /**
     * Returns the persona from which this component persona (the "variant") extends.
     */
    Persona getExtendedPersona();

    /**
     * Returns the expression specific to this component persona.
     */
    Expression getSpecificExpression();

    /**
     * Returns the id of the AB test variant to which this ComponentPersona is associated
     * @return id of the AB test variant
     */
    String getABVariantId();

    /**
     * Returns the name of the AB Test variant
     * @return name of AB Test variant
     */
    String getVariantName();

}
