/*
 * Reports whether a store is up; destroy does nothing unless overridden.
 */
package com.talvovia.cms7.targeting.storage;

public abstract class StoreStateMonitor {

    public abstract boolean isUp();

    public void destroy() {
        // NOOP
    }
}
