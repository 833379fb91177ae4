/*
 * Holds the outcome of a channel branch merge: a success flag, a failure message, hash sets of
 * Conflict and MergeItem entries, and the mount id, locale and project name it relates to. A
 * result is built by calling setters and addConflict or addMerge on a fresh instance, whose two
 * sets start empty. The nested MergeItem and Conflict classes are mutable beans whose equals and
 * hashCode cover every field, so the sets drop exact duplicates but keep entries that differ in
 * any flag.
 */
package com.talvovia.cms7.services.hst;

import java.util.HashSet;
import java.util.Set;

public class MergeResult {

    /**
     * Starts false; a merge that leaves conflicts can still be marked successful, so check
     * getConflicts as well.
     */
    private boolean success;

    /**
     * In case of failed merged,  the message is set containing the reason of the failure
     */
    private String message;

    /**
     * When conflicts is non empty, this indicates that there are changed that need resolution. Note that success
     * is true in such case!
     */
    private Set<Conflict> conflicts = new HashSet<>();

    /**
     * The merges that were done to solve the conflicts
     */
    private Set<MergeItem> merges = new HashSet<>();

    /**
     * The id of the mount for this merge result
     */
    private String mountId;

    /**
     * The locale for this merge result
     */
    private String locale;

    /**
     * The name of the project to which this merge result relates
     */
    private String name;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Returns the live set rather than a copy, so adding to it changes this result directly.
     */
    public Set<Conflict> getConflicts() {
        return conflicts;
    }

    /**
     * Replaces the whole set; addConflict then adds to the given set, and a null here makes
     * addConflict throw NullPointerException.
     */
    public void setConflicts(final Set<Conflict> conflicts) {
        this.conflicts = conflicts;
    }

    public Set<MergeItem> getMerges() {
        return merges;
    }

    public void setMerges(final Set<MergeItem> merges) {
        this.merges = merges;
    }

    /**
     * HashSet ignores an item equal to one already held; for example adding MergeItem("a",
     * NODE_ADD, LIVE) twice keeps one, while a copy with overriddenConflict true is kept
     * separately.
     */
    public void addMerge(final MergeItem mergeItem) {
        merges.add(mergeItem);
    }

    /**
     * Entries are hashed on all four Conflict fields, so changing overwrite on a conflict already
     * in the set changes its hash and contains or remove may no longer find it.
     */
    public void addConflict(final Conflict conflict) {
        conflicts.add(conflict);
    }

    public String getMountId() {
        return mountId;
    }

    public void setMountId(final String mountId) {
        this.mountId = mountId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public enum MergeType {
        NODE_ADD, NODE_DELETE, NODE_REORDER, PROPERTIES_CHANGE
    }

    /**
     * Enum constants are singletons, which is why equals in both nested classes can compare target
     * with ==.
     */
    public enum Target {
        LIVE, PREVIEW, BOTH
    }

    public static class MergeItem {
        private String relativePath;

        private MergeType mergeType;

        private boolean overriddenConflict;

        private Target target;

        /**
         * Leaves every field null or false for callers that fill the item through setters.
         */
        public MergeItem() {
        }

        /**
         * Delegates with overriddenConflict set to false.
         */
        public MergeItem(final String relativePath, final MergeType mergeType, Target target) {
            this(relativePath, mergeType, target, false);
        }

        public MergeItem(final String relativePath, final MergeType mergeType, Target target, final boolean overriddenConflict) {
            this.relativePath = relativePath;
            this.mergeType = mergeType;
            this.target = target;
            this.overriddenConflict = overriddenConflict;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public void setRelativePath(final String relativePath) {
            this.relativePath = relativePath;
        }

        public MergeType getMergeType() {
            return mergeType;
        }

        public void setMergeType(final MergeType mergeType) {
            this.mergeType = mergeType;
        }

        public Target getTarget() {
            return target;
        }

        public void setTarget(final Target target) {
            this.target = target;
        }

        public boolean isOverriddenConflict() {
            return overriddenConflict;
        }

        public void setOverriddenConflict(final boolean overriddenConflict) {
            this.overriddenConflict = overriddenConflict;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            // The getClass comparison means an instance of a subclass never equals a plain
            // MergeItem, even with identical fields.
            if (o == null || getClass() != o.getClass()) return false;

            MergeItem mergeItem = (MergeItem) o;

            if (overriddenConflict != mergeItem.overriddenConflict) return false;
            // Null-safe: two null paths count as equal, and a null against a non-null path does
            // not.
            if (relativePath != null ? !relativePath.equals(mergeItem.relativePath) : mergeItem.relativePath != null)
                return false;
            if (mergeType != mergeItem.mergeType) return false;
            return target == mergeItem.target;

        }

        @Override
        public int hashCode() {
            // Combines fields with the factor 31, null mapping to 0 and the flag to 1 or 0; for a
            // null path, type and target with the flag true the steps give 0, 0, 1, 31.
            int result = relativePath != null ? relativePath.hashCode() : 0;
            result = 31 * result + (mergeType != null ? mergeType.hashCode() : 0);
            result = 31 * result + (overriddenConflict ? 1 : 0);
            result = 31 * result + (target != null ? target.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "MergeItem{" +
                    "relativePath='" + relativePath + '\'' +
                    ", mergeType=" + mergeType +
                    ", overriddenConflict=" + overriddenConflict +
                    ", target=" + target +
                    '}';
        }
    }

    public static class Conflict {

        private String relativePath;

        private Target target;

        private boolean overwrite;

        private boolean newConflict;


        public Conflict() {
        }

        /**
         * overwrite is not a parameter and stays false until setOverwrite is called.
         */
        public Conflict(final String relativePath, final Target target, final boolean newConflict) {
            this.relativePath = relativePath;
            this.target = target;
            this.newConflict = newConflict;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public void setRelativePath(final String relativePath) {
            this.relativePath = relativePath;
        }

        public Target getTarget() {
            return target;
        }

        public void setTarget(final Target target) {
            this.target = target;
        }

        public boolean isOverwrite() {
            return overwrite;
        }

        public void setOverwrite(final boolean overwrite) {
            this.overwrite = overwrite;
        }

        public boolean isNewConflict() {
            return newConflict;
        }

        public void setNewConflict(final boolean newConflict) {
            this.newConflict = newConflict;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Conflict conflict = (Conflict) o;

            // Two conflicts on the same path and target but with different overwrite or
            // newConflict flags are unequal, so a set can hold both.
            if (overwrite != conflict.overwrite) return false;
            if (newConflict != conflict.newConflict) return false;
            if (relativePath != null ? !relativePath.equals(conflict.relativePath) : conflict.relativePath != null)
                return false;
            return target == conflict.target;

        }

        @Override
        public int hashCode() {
            int result = relativePath != null ? relativePath.hashCode() : 0;
            result = 31 * result + (target != null ? target.hashCode() : 0);
            result = 31 * result + (overwrite ? 1 : 0);
            result = 31 * result + (newConflict ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Conflict{" +
                    "relativePath='" + relativePath + '\'' +
                    ", target=" + target +
                    ", overwrite=" + overwrite +
                    ", newConflict=" + newConflict +
                    '}';
        }
    }
}
