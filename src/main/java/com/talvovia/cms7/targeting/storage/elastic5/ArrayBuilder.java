/*
 * Chains values into a Gson JsonArray: each add appends a string, number, element or another
 * builder's current element and returns this, and get returns the array.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class ArrayBuilder extends Builder<JsonArray> {

    public ArrayBuilder() {
        super(new JsonArray());
    }

    public ArrayBuilder add(String value) {
        el.add(new JsonPrimitive(value));
        return this;
    }

    public ArrayBuilder add(Number value) {
        el.add(new JsonPrimitive(value));
        return this;
    }

    public ArrayBuilder add(JsonElement child) {
        el.add(child);
        return this;
    }

    public ArrayBuilder add(Builder<?> builder) {
        el.add(builder.get());
        return this;
    }
}
