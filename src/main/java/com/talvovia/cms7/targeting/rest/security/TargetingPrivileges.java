/*
 * Holds the two privilege names the targeting REST endpoints require for viewing and for editing.
 */
package com.talvovia.cms7.targeting.rest.security;

public final class TargetingPrivileges {

    private TargetingPrivileges() {}

    public static final String TARGETING_VIEWER_PRIVILEGE_NAME = "hippo:targeting-viewer";
    public static final String TARGETING_EDITOR_PRIVILEGE_NAME = "hippo:targeting-editor";


}
