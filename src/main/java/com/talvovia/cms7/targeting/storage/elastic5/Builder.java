package com.talvovia.cms7.targeting.storage.elastic5;

import com.google.gson.JsonElement;

import java.util.Collection;

/**
 * Base for fluent Gson builders. get() returns the same element it mutates, so later calls change
 * an element already returned.
 */
public abstract class Builder<T extends JsonElement> {
    protected final T el;

    protected Builder(T el) {
        this.el = el;
    }

    /**
     *
     * @return a builder for a JsonElement, suitable for inserting into other builders
     */
    static public ObjectBuilder obj() {
        return new ObjectBuilder();
    }

    /**
     *
     * @return a builder for a JsonArray, suitable for inserting into other builders
     */
    static public ArrayBuilder arr() {
        return new ArrayBuilder();
    }

    /**
     *
     * @param values the values in the array
     * @return a builder for a JsonArray, suitable for inserting into other builders
     */
    static public ArrayBuilder arr(Collection<String> values) {
        // Values are added in the collection's iteration order. An empty collection gives an empty
        // array.
        final ArrayBuilder builder = new ArrayBuilder();
        for (String value: values) {
            builder.add(value);
        }
        return builder;
    }

    /**
     *
     * @return the JsonElement for this
     */
    public T get() {
        return el;
    }
}
