/*
 * Pairs a Visitor with a list of its request log entries.
 */
package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.RequestLogEntry;

import java.util.List;

public interface VisitorInfo {
    Visitor getVisitor();
    List<RequestLogEntry> getRequestLogEntries();
}
