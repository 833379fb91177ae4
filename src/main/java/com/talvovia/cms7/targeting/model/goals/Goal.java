/*
 * Declares a serializable goal with a settable id, name, type and read-only flag.
 */
package com.talvovia.cms7.targeting.model.goals;

import java.io.Serializable;

public interface Goal extends Serializable {

    void setId(String id);

    String getId();

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

}
