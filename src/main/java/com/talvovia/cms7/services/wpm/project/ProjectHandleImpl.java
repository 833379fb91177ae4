/*
 * Wraps a BranchHandle for the project's branch and adds the project's name and whether the
 * project was runnable when the handle was built. Every branch-state query is forwarded unchanged
 * to the wrapped handle. Instances come from Builder.build, which needs both a project and a
 * document workflow set beforehand.
 */
package com.talvovia.cms7.services.wpm.project;

import javax.jcr.Node;

import org.hippoecm.repository.api.WorkflowException;
import org.talvovia.repository.branch.BranchHandle;
import org.talvovia.repository.documentworkflow.BranchHandleImpl;
import org.talvovia.repository.documentworkflow.DocumentWorkflow;

public class ProjectHandleImpl implements ProjectHandle {
    private final boolean runnable;
    private final BranchHandle delegatee;
    private final String name;

    /**
     * Copies values that Builder.build has already computed; the builder's branchHandle is filled
     * in only there.
     */
    public ProjectHandleImpl(final Builder builder) {
        this.runnable = builder.runnable;
        this.delegatee = builder.branchHandle;
        this.name = builder.name;
    }

    /**
     * The branch id comes from the wrapped handle, which build creates with the project id.
     */
    public String getBranchId() {
        return delegatee.getBranchId();
    }

    public boolean isLiveAvailable() {
        return delegatee.isLiveAvailable();
    }

    public String getName() {
        return name;
    }

    public boolean isRunnable() {
        return runnable;
    }

    @Override
    public Node getPublished() {
        return delegatee.getPublished();
    }

    @Override
    public Node getPublishedMaster() {
        return delegatee.getPublishedMaster();
    }

    @Override
    public Node getUnpublished() {
        return delegatee.getUnpublished();
    }

    @Override
    public Node getDraft() {
        return delegatee.getDraft();
    }

    @Override
    public boolean isModified() {
        return delegatee.isModified();
    }

    @Override
    public boolean isMaster() {
        return delegatee.isMaster();
    }

    @Override
    public boolean isPreviewAvailable() {
        return delegatee.isPreviewAvailable();
    }

    public static class Builder {

        /**
         * Package-visible and assigned by build, not by a fluent setter.
         */
        BranchHandle branchHandle;
        private DocumentWorkflow documentWorkflow;
        private String name = "";
        private boolean runnable = false;
        private Project project;

        public ProjectHandle build() throws WorkflowException {
            // The project id becomes the branch id over the workflow's document node.
            branchHandle = new BranchHandleImpl(project.getId(), documentWorkflow.getNode());
            // Runnable is evaluated once against the current clock, so a handle kept for later
            // does not follow the passing of time.
            this.runnable = project.isRunnableAt(System.currentTimeMillis());
            this.name = project.getName();
            return new ProjectHandleImpl(this);
        }

        public Builder documentWorkflow(final DocumentWorkflow documentWorkflow) {
            this.documentWorkflow = documentWorkflow;
            return this;
        }

        public Builder project(final Project project) {
            this.project = project;
            return this;
        }
    }
}
