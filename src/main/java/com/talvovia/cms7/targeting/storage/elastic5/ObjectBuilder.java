/*
 * Fluent builder that fills a Gson JsonObject one property at a time. Each add writes into the
 * element held by the Builder base and returns this for chaining. Adding an existing property name
 * replaces its value.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Date;

public class ObjectBuilder extends Builder<JsonObject> {

    ObjectBuilder() {
        super(new JsonObject());
    }

    /**
     * Starts from the given object instead of an empty one.
     */
    ObjectBuilder(final JsonObject source) {
        super(source);
    }

    public ObjectBuilder add(final String property, final String value) {
        el.addProperty(property, value);
        return this;
    }

    public ObjectBuilder add(final String property, final Number value) {
        el.addProperty(property, value);
        return this;
    }

    /**
     * Dates are stored as a number of epoch milliseconds, not as a formatted string.
     */
    public ObjectBuilder add(final String property, final Date date) {
        el.addProperty(property, date.getTime());
        return this;
    }

    public ObjectBuilder add(final String property, final JsonElement value) {
        el.add(property, value);
        return this;
    }

    /**
     * Nests the element built by another builder as the property value.
     */
    public ObjectBuilder add(final String property, final Builder value) {
        el.add(property, value.get());
        return this;
    }


    /**
     * Reached only when the static type is not matched by a more specific overload. It adds only
     * String, Boolean and Number values. Any other type, including null, is skipped silently and
     * leaves the object unchanged.
     */
    public ObjectBuilder add(final String property, final Object value) {
        final JsonPrimitive jsonValue;
        if (value instanceof String) {
            jsonValue = new JsonPrimitive((String)value);
        } else if (value instanceof Boolean) {
            jsonValue = new JsonPrimitive((Boolean)value);
        } else if (value instanceof Number) {
            jsonValue = new JsonPrimitive((Number)value);
        } else {
            return this;
        }
        el.add(property, jsonValue);
        return this;
    }

}
