/*
 * Reads a node property as a list whose elements are each passed through a caller-supplied
 * converter.
 */
package com.talvovia.cms7.targeting.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

/**
 * Get values from a single property, no matter whether it is a single- or a multi-valued property.
 */
public class FlexiblePropertyGetter {

    public static <T> List<T> get(final Node node, final String propName, final ValueConverter<T> converter)
            throws RepositoryException {

        final Property prop;
        try {
            prop = node.getProperty(propName);
        } catch (PathNotFoundException e) {
            // An absent property is not an error and gives an immutable empty list.
            return Collections.emptyList();
        }

        if (!prop.isMultiple()) {
            // A single value gives an immutable one-element list, while the multi-valued branch
            // below returns a mutable list in the property's value order.
            return Collections.singletonList(converter.convert(prop.getValue()));
        }

        final ArrayList<T> result = new ArrayList<>();
        for (Value value : prop.getValues()) {
            result.add(converter.convert(value));
        }
        return result;
    }

    @FunctionalInterface
    public interface ValueConverter<T> {
        /**
         * A RepositoryException thrown here passes straight out of get, and no partial list is
         * returned.
         */
        T convert(Value value) throws RepositoryException;
    }
}
