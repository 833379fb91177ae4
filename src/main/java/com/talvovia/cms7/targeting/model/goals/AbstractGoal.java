package com.talvovia.cms7.targeting.model.goals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talvovia.cms7.targeting.Configuration;
import com.talvovia.cms7.targeting.data.Visit;

/**
 * Base class of the goals. The "type" property names the kind of goal, so that a goal read as
 * JSON becomes the subclass whose type name it carries.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(PageGoal.class)})
public abstract class AbstractGoal implements Goal {

    private String id;
    private String name;
    // On reading, the "type" property picks the subclass and, being visible, is also set here
    // through setType. Only the subclasses listed in JsonSubTypes can be read.
    private String type;
    private boolean readOnly;

    public AbstractGoal() {
    }

    // Copies only the fields declared in this class.
    public AbstractGoal(final AbstractGoal original) {
        this.id = original.getId();
        this.name = original.getName();
        this.type = original.getType();
        this.readOnly = original.isReadOnly();
    }

    /**
     * Whether the given visit reached this goal.
     */
    public abstract boolean hasConverted(Configuration config, Visit visit);

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(final String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(final String type) {
        this.type = type;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }
}
