/*
 * Exposes one variable's name and value plus its owning process instance id.
 */
package com.talvovia.cms7.services.bpm;

public interface ExternalProcessVariable {

    String getProcessInstanceId();

    String getName();

    Object getValue();
}
