/*
 * Builds the editor's view of one component persona: the fields set by
 * GlobalPersonaRepresentation, plus A/B variant data and a flat list of expression entries. The
 * constructor computes everything once into final fields, so the view does not change after it is
 * built.
 */
package com.talvovia.cms7.targeting.templatecomposer.model;

import com.talvovia.cms7.targeting.model.ComponentPersona;
import com.talvovia.cms7.targeting.model.Expression;
import com.talvovia.cms7.targeting.model.Persona;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPersonaRepresentation extends GlobalPersonaRepresentation {

    private static final Logger log = LoggerFactory.getLogger(ComponentPersonaRepresentation.class);
    /**
     * True when the persona's getExpression() returns null. ComponentPersonasRepresentation puts
     * personas with this flag ahead of the others.
     */
    private final boolean isDefaultVariant;
    private final String abVariantId;
    private final String variantName;
    private final List<ExpressionRepresentation> expressions;

    public ComponentPersonaRepresentation(final ComponentPersona persona) {
        super(persona);
        // Computed before the other fields because the list depends only on the persona passed in,
        // not on state set here.
        this.expressions = createExpressions(persona);
        this.abVariantId = persona.getABVariantId();
        this.variantName = persona.getVariantName();
        this.isDefaultVariant = persona.getExpression() == null;
    }

    /**
     * Flattens the persona's targeting into entries: the extended persona first, if any, then
     * either the single RULE expression or each RULE child of an AND expression. Any other type is
     * logged and dropped instead of failing, so the list may be empty. Example: an AND of two
     * rules and one OR yields two rule entries and one warning.
     */
    private static List<ExpressionRepresentation> createExpressions(final ComponentPersona persona) {
        final List<ExpressionRepresentation> expressions = new ArrayList<>();

        final Persona extendedPersona = persona.getExtendedPersona();
        if (extendedPersona != null) {
            expressions.add(new ExpressionRepresentation(extendedPersona));
        }

        final Expression specificExpression = persona.getSpecificExpression();
        if (specificExpression != null) {
            switch (specificExpression.getType()) {
                case RULE:
                    expressions.add(new ExpressionRepresentation(specificExpression));
                    break;
                case AND:
                    // Only direct children are read; a nested AND or OR under this AND is skipped
                    // with a warning, not searched for rules.
                    for (Expression subExpression : specificExpression.getSubExpressions()) {
                        if (subExpression.getType().equals(Expression.Type.RULE)) {
                            expressions.add(new ExpressionRepresentation(subExpression));
                        } else {
                            log.warn("Component persona '" + persona.getId() + "' uses unsupported ANDed sub-expression of type " +
                                    subExpression.getType() + ". This sub-expression will be ignored.");
                        }
                    }
                    break;
                default:
                    log.warn("Component persona '" + persona.getId() + "' uses unsupported expression of type " +
                            specificExpression.getType() + ". This expression will be ignored.");
                    break;
            }
        }

        return expressions;
    }

    public List<ExpressionRepresentation> getExpressions() {
        return expressions;
    }

    public String getABVariantId() {
        return abVariantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public boolean isDefaultVariant() {
        return isDefaultVariant;
    }

}
