/*
 * Stores a mutable map from experiment name to selected variant, and Jackson converts it to and
 * from a JSON list of strings that join each pair with "=". ToList builds the list from entrySet.
 * FromList splits each string at its first "=" and puts the two parts into a new instance, so a
 * later string for the same experiment replaces an earlier one. The read views are an unmodifiable
 * wrapper over the same map, so they reflect later puts.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Marshals to / unmarshals from a list of "experiment=variant" strings instead of a map.
 */
@JsonSerialize(converter = ExperimentVariantsImpl.ToList.class)
@JsonDeserialize(converter = ExperimentVariantsImpl.FromList.class)
public class ExperimentVariantsImpl implements ExperimentVariants {

    public static final String SEPARATOR = "=";

    private final HashMap<String, String> data;
    private final Map<String, String> unmodifiableView;

    public ExperimentVariantsImpl(final Map<String, String> data) {
        // Copies the given map, so later changes to the argument do not reach this instance; a
        // null argument makes HashMap's copy constructor throw.
        this.data = new HashMap<>(data);
        unmodifiableView = Collections.unmodifiableMap(this.data);
    }

    public ExperimentVariantsImpl(String experiment, String variant){
        this();
        put(experiment, variant);
    }

    public ExperimentVariantsImpl() {
        this.data = new HashMap<>();
        unmodifiableView = Collections.unmodifiableMap(data);
    }

    @Override
    public void put(String experiment, String variant){
        data.put(experiment, variant);
    }

    /**
     * Adds every pair from the other instance and replaces the variant of any experiment already
     * present.
     */
    public void put(ExperimentVariants experimentVariants) {
        data.putAll(experimentVariants.getData());
    }

    public int size() {
        return data.size();
    }

    public static String join(String experimentName, String variantName) {
        return experimentName + SEPARATOR + variantName;
    }

    public static String[] split(String string) {
        // The limit of 2 splits only at the first separator, so "exp=a=b" gives ["exp", "a=b"]; a
        // string without "=" gives a one-element array.
        return string.split(SEPARATOR, 2);
    }

    public String get(String experimentName) {
        return data.get(experimentName);
    }

    public Set<String> experiments() {
        return unmodifiableView.keySet();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return unmodifiableView.entrySet();
    }

    @Override
    public HashMap<String, String> getData() {
        return data;
    }

    public static class ToList extends StdConverter<ExperimentVariants,List<String>> {
        @Override
        public List<String> convert(ExperimentVariants experimentVariantsImpl) {
            return experimentVariantsImpl.entrySet().stream()
                    .map(e -> join(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
        }
    }

    public static class FromList extends StdConverter<List<String>,ExperimentVariants> {
        @Override
        public ExperimentVariants convert(List<String> list) {
            ExperimentVariantsImpl experimentVariants = new ExperimentVariantsImpl();
            for(String line : list) {
                String[] arr = split(line);
                // A line without the separator gives a one-element array, and arr[1] then throws
                // ArrayIndexOutOfBoundsException.
                experimentVariants.put(arr[0], arr[1]);
            }
            return experimentVariants;
        }
    }

}
