package com.talvovia.cms7.services.wpm.project;

/**
 * Privilege names that can be set on a {@link Project}.
 */
public final class ProjectPrivileges {

    /** Indicates that a user is allowed to read the content of a project. */
    public static final String PROJECT_VIEWER_PRIVILEGE_NAME = "hippo:project-viewer";

    /** Indicates that a user is allowed to edit the content of a project. */
    public static final String PROJECT_EDITOR_PRIVILEGE_NAME = "hippo:project-editor";

    /**
     * Indicates that a user is allowed to manage a project.
     */
    public static final String PROJECT_ADMIN_PRIVILEGE_NAME = "hippo:project-admin";

    /**
     * Holds only constants, so the constructor is private to prevent instances.
     */
    private ProjectPrivileges() {
    }

}
