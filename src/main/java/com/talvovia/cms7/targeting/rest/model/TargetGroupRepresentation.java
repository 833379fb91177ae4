/*
 * Flattens a target group into its id, its name and an array of TargetGroupProperty key-value
 * pairs, one pair per entry in the group's properties map. represent fills all three fields and
 * returns this, so it can be chained after the constructor. The setters allow the fields to be
 * filled directly instead.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.model.TargetGroup;

import java.util.Map;

public class TargetGroupRepresentation {
    private String id;
    private String name;
    private TargetGroupProperty[] properties;

    public TargetGroupRepresentation() {
    }

    public TargetGroupRepresentation represent(TargetGroup targetGroup) {
        id = targetGroup.getId();
        name = targetGroup.getName();
        Map<String, String> representProperties = targetGroup.getProperties();
        // The array is sized to the map so that each entry gets exactly one slot; an empty map
        // gives an empty array, not null.
        properties = new TargetGroupProperty[representProperties.size()];
        int i = 0;
        // Array order is the map's entry iteration order, and i counts up in step with it.
        for (Map.Entry<String, String> entry : representProperties.entrySet()) {
            properties[i] = new TargetGroupProperty(entry.getKey(), entry.getValue());
            i++;
        }
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public TargetGroupProperty[] getProperties() {
        return properties;
    }

    public void setProperties(final TargetGroupProperty[] properties) {
        this.properties = properties;
    }
}
