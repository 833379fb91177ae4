/*
 * Parses a JSON feature definition, picks the concrete Feature class from the first two letters of
 * its lowercased type field, then binds the whole string to that class with the same ObjectMapper.
 */
package com.talvovia.cms7.targeting.experiments.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.experiments.CategoricalFeature;
import com.talvovia.cms7.targeting.experiments.ConstantFeature;
import com.talvovia.cms7.targeting.experiments.Feature;
import com.talvovia.cms7.targeting.experiments.MetricFeature;
import com.talvovia.cms7.targeting.experiments.PeriodicalFeature;
import com.talvovia.cms7.targeting.experiments.ProductFeature;

import java.io.IOException;

public class FeatureReader {

    private final ObjectMapper mapper;

    public FeatureReader() {
        this.mapper = new ObjectMapper();
    }

    public Feature readFeature(String featureString) throws IOException {
        JsonNode json = mapper.readTree(featureString);
        // A definition without a type field fails here with a NullPointerException rather than an
        // IOException.
        String type = json.get("type").asText().toLowerCase();
        if (type.length() < 2)
            throw new IOException("Type length is too short, expected a string of at least 2 characters");
        // For example "Periodical" becomes "periodical", then "pe", and is read as a
        // PeriodicalFeature; any type sharing those two letters matches too.
        String shortType = type.substring(0, 2);
        final Feature feature;

        switch(shortType) {
            case "me":
                // The string is parsed a second time, so the chosen class is bound from every
                // field of the definition, type included.
                feature = mapper.readValue(featureString, MetricFeature.class);
                break;
            case "co":
                feature = mapper.readValue(featureString, ConstantFeature.class);
                break;
            case "pr":
                feature = mapper.readValue(featureString, ProductFeature.class);
                break;
            case "pe":
                feature = mapper.readValue(featureString, PeriodicalFeature.class);
                break;
            case "ca":
                feature = mapper.readValue(featureString, CategoricalFeature.class);
                break;
            default:
                throw new IOException("Unknown type " + type + ".  Expected one of me[tric], co[nstant], pr[oduct], pe[riod] or ca[tegory]");
        }
        return feature;
    }

}
