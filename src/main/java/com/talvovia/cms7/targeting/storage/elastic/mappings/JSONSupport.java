package com.talvovia.cms7.targeting.storage.elastic.mappings;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.parser.JSONParser;

/**
 * JSON support (based on json-smart) for mapping initialization and updates.
 */
public class JSONSupport {

    /**
     * Create a JSONStyle that that prints (rather than suppresses) 'null' values.
     */
    final static JSONStyle JSON_STYLE = new JSONStyle(2);

    /**
     * Built-in traversal method that skips null trees and missing children,
     * and can create missing links along the way. It also takes a single
     * string with a dot-separated path.
     *
     * @param tree the JSONObject (might remain null) to traverse
     * @param create if true, create tree objects for the path elements
     * @param paths a dot-delimited path in the JSON tree
     * @return null or a JSONObject
     */
    static JSONObject traverse(JSONObject tree, boolean create, String... paths) {
        // Without create a null tree yields null; with create a fresh root is made, but it is only
        // reachable through the returned node.
        if (create) {
            if (tree == null) {
                tree = new JSONObject();
            }
        } else if (tree == null){
            return null;
        }

        for (String path : paths) {
            // Each argument may itself hold several dot-separated names, so
            // "_meta.targetingVersions" walks two levels.
            String[] fieldNames = path.split("\\.");

            for (final String field : fieldNames) {
                final Object childObject = tree.get(field);

                if (childObject == null) {
                    if (create) {
                        // With create set, every missing link is added to the tree passed in, so
                        // the caller's object is changed in place.
                        Object newChild = new JSONObject();
                        tree.put(field, newChild);
                        tree = (JSONObject) newChild;
                    } else{
                        return null;
                    }
                } else {
                    // A child that exists but is not an object makes this cast throw
                    // ClassCastException rather than return null.
                    tree = (JSONObject) childObject;
                }
            }
        }

        return tree;
    }

    /**
     * Output JSON object to String, using the JSONStyle chosen.
     *
     * @param jsonObject the object to convert to JSON String
     * @return the object rendered as a JSON String
     */
    static String toJSONString(JSONObject jsonObject) {
        return jsonObject.toJSONString(JSON_STYLE);
    }

    // -1 selects the permissive parser mode
    static JSONParser createParser() {
        return new JSONParser(-1);
    }
}
