/*
 * Map from experiment name to its selected variant, with put, get, size, entry and key views, and
 * a HashMap form from getData.
 */
package com.talvovia.cms7.targeting.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface ExperimentVariants {

    void put(String experimentName, String variant);

    void put(ExperimentVariants exVariants);

    int size();

    String get(String experimentName);

    Set<Map.Entry<String,String>> entrySet();

    HashMap<String, String> getData();

    Set<String> experiments();
}
