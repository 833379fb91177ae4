package com.talvovia.cms7.targeting.experiments;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Extracts the model input data from a JSON request.
 */
@JsonIgnoreProperties("type")
public abstract class Feature implements Serializable {

    private final int length;

    protected Feature(int length) {
        this.length = length;
    }

    /**
     * The number of values that this object generates.
     *
     * @return number of values.
     */
    public int length() {
        return length;
    }

    /**
     * Compute and return this object's output values.
     *
     * @param request
     * @return output values
     */
    public abstract double[] getValues(JsonNode request);

    /**
     * Traverse the JSON tree, collecting nodes that match
     * the path notation in {@code key}.
     *
     * @param json
     * @param key
     * @return list of nodes
     */
    protected final List<JsonNode> getNodes(JsonNode json, String key) {
        // Dots separate path steps, so "a.b" reads field b inside field a; a key cannot address a
        // field whose name has a dot.
        String[] parts = key.split("\\.");
        return getNodes(json, parts, 0);
    }

    /**
     * Traverse the JSON tree, collecting nodes that match
     * the path parts starting at index {@code from}.
     *
     * @param node
     * @param parts
     * @param from
     * @return list of nodes
     */
    protected final List<JsonNode> getNodes(JsonNode node, String[] parts, int from) {
        List<JsonNode> nodes = new LinkedList<>();
        // All path parts used up: the current node itself is the match.
        if (parts.length == from) {
            nodes.add(node);
        } else {
            String part = parts[from];
            // A missing step ends this branch with no nodes rather than failing.
            if (node.has(part)) {
                node = node.get(part);
                // Arrays fan out, so each element continues the path; "items.id" over an array of
                // three objects gives up to three nodes.
                if (node.isArray()) {
                    for (JsonNode offspring : node) {
                        nodes.addAll(getNodes(offspring, parts, from + 1));
                    }
                } else {
                    nodes.addAll(getNodes(node, parts, from + 1));
                }
            }
        }
        return nodes;
    }

    /**
     * Catches the string values in the JSON node tree that match the path notation
     * in {@code key}.
     *
     * @param node
     * @param key
     * @return the values as a list of strings
     */
    protected final List<String> getStrings(JsonNode node, String key) {
        List<String> result = new LinkedList<>();
        for (JsonNode n : getNodes(node, key)) {
            // asText turns non-text nodes into their text form, so numbers and booleans also match
            // as strings.
            result.add(n.asText());
        }
        return result;
    }

    /**
     * Catches the numeric values in the JSON node tree that match the path notation
     * in {@code key}. If there is not exactly one such node, {@code null} is returned.
     *
     * @param node
     * @param key
     * @return null or the long value
     */
    protected final Long getLong(JsonNode node, String key) {
        List<JsonNode> list = getNodes(node, key);
        // Zero or several matches give null, so multiple values under one key are treated as
        // missing.
        if (list.size() == 1) {
            return list.get(0).asLong();
        }
        return null;
    }

}
