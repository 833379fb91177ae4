package com.talvovia.cms7.targeting.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list as the Ext JS client reads and writes it: the entries under "items".
 */
public class ExtListRepresentation<T> {

    /**
     * This starts as an empty list, so the getter returns null only after setItems(null).
     */
    private List<T> items = new ArrayList<>();

    public ExtListRepresentation() {
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(final List<T> items) {
        this.items = items;
    }
}
