/*
 * Targeting data carrying one settable flag for a returning visitor.
 */
package com.talvovia.cms7.targeting.data;

public interface ReturningVisitorTargetingData extends TargetingData {

    boolean isReturningVisitor();

    void setReturningVisitor(boolean returningVisitor);

}
