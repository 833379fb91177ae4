/*
 * Reduces a characteristic to its id; represent fills the id from the characteristic and returns
 * this, so it can be chained right after the no-argument constructor.
 */
package com.talvovia.cms7.targeting.rest.model;

import com.talvovia.cms7.targeting.model.Characteristic;

public class CharacteristicIdRepresentation {

    private String id;

    public CharacteristicIdRepresentation() {
    }

    public CharacteristicIdRepresentation represent(final Characteristic characteristic) {
        id = characteristic.getId();
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }
}
