/*
 * Mutable, serializable VisitorInfo; its visitor and request log entries stay null until their
 * setters run.
 */
package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.RequestLogEntry;

import java.io.Serializable;
import java.util.List;

public class VisitorInfoImpl implements Serializable, VisitorInfo {

    private Visitor visitor;
    private List<RequestLogEntry> requestLogEntries;

    public Visitor getVisitor() {
        return visitor;
    }

    public void setVisitor(final Visitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Returns the stored list reference itself, not a copy.
     */
    public List<RequestLogEntry> getRequestLogEntries() {
        return requestLogEntries;
    }

    public void setRequestLogEntries(final List<RequestLogEntry> requestLogEntries) {
        this.requestLogEntries = requestLogEntries;
    }

    /**
     * Shared placeholder whose getters always return null; its setters still store values that
     * those getters never expose. The field is not final.
     */
    public static VisitorInfo MISSING = new VisitorInfoImpl() {
        @Override
        public Visitor getVisitor() {
            return null;
        }

        @Override
        public List<RequestLogEntry> getRequestLogEntries() {
            return null;
        }
    };
}
