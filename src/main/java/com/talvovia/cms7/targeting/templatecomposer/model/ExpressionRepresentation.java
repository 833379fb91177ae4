/*
 * Holds the type, id and name of one targeting entry shown in the editor. It is built either from
 * a rule expression or from a persona, and the constructor used fixes the type string.
 */
package com.talvovia.cms7.targeting.templatecomposer.model;

import com.talvovia.cms7.targeting.model.Expression;
import com.talvovia.cms7.targeting.model.Persona;

public class ExpressionRepresentation {

    private String type; // "persona" or "rule"
    private String id;
    private String name;

    public ExpressionRepresentation(final Expression expression) {
        this.type = "rule";
        // Joins characteristic and target group id with a slash. For example, characteristic "geo"
        // and group "nl" give "geo/nl".
        this.id = expression.getCharacteristic() + "/" + expression.getTargetGroupId();
        this.name = expression.getTargetGroupName();
    }

    public ExpressionRepresentation(final Persona persona) {
        this.type = "persona";
        this.id = persona.getId();
        this.name = persona.getSegmentName();
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
