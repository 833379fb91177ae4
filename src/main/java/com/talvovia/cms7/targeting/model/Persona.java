/*
 * Declares a persona's descriptive fields, its expression, an alter-ego id and segment data, plus
 * reserved id constants.
 */
package com.talvovia.cms7.targeting.model;

public interface Persona {

    /**
     * Holds the same string as PersonaId.HIPPO_DEFAULT.
     */
    String DEFAULT_ID = "hippo-default";

    String ALTER_EGO_ID = "hippo-alter-ego";

    String NEW_CONFIGURATION_ID = "hippo-new-configuration";

    String getId();

    String getName();

    String getAvatar();

    String getQuote();

    String getDescription();

    Expression getExpression();

    String getAlterEgoId();

    String getSegmentName();

    String getSegmentDescription();

}
