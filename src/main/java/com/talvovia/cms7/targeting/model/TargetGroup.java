/*
 * Exposes a target group's id, name and string property map.
 */
package com.talvovia.cms7.targeting.model;

import java.util.Map;

public interface TargetGroup {

    public String getId();

    public String getName();

    public Map<String, String> getProperties();

}
