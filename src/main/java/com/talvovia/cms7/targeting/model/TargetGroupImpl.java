/*
 * Keeps a target group's id, display name and properties, all fixed at construction.
 * CharacteristicImpl passes its map of these groups to its scorer's init.
 */
package com.talvovia.cms7.targeting.model;

import java.util.Map;

/**
 * A target group of a characteristic, with the properties its scorer reads.
 */
public class TargetGroupImpl implements TargetGroup {

    private final String id;
    private final String name;
    /**
     * Returned by reference, so any change a scorer or caller makes to it is seen by this group.
     */
    private final Map<String, String> properties;

    public TargetGroupImpl(final String id, final String name, final Map<String, String> properties) {
        this.id = id;
        this.name = name;
        this.properties = properties;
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
    public Map<String, String> getProperties() {
        return properties;
    }
}
