/*
 * Declares two methods that each return a new identifier string, one for visitors and one for
 * visits.
 */
package com.talvovia.cms7.targeting;

public interface VisitorIdsGenerator {

    String createVisitorId();

    String createVisitId();
}
