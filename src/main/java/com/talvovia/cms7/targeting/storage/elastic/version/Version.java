/*
 * Immutable version number ordered field by field: major, then minor, then micro, then qualifier.
 * The shorter constructors fill the omitted parts with 0 and an empty qualifier, so new Version(5)
 * equals new Version(5, 0, 0).
 */
package com.talvovia.cms7.targeting.storage.elastic.version;

import java.util.Objects;

/**
 * A semantic version: major.minor.micro with an optional qualifier. Omitted parts are zero; a
 * version with a qualifier orders before the same version without one.
 */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;
    private final int micro;
    private final String qualifier;

    public Version(final int major) {
        this(major, 0);
    }

    public Version(final int major, final int minor) {
        this(major, minor, 0);
    }

    public Version(final int major, final int minor, final int micro) {
        this(major, minor, micro, "");
    }

    public Version(final int major, final int minor, final int micro, final String qualifier) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        // Null is stored as the empty string, so comparisons and toString never meet a null
        // qualifier.
        this.qualifier = qualifier == null ? "" : qualifier;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    public String getQualifier() {
        return qualifier;
    }

    @Override
    public int compareTo(final Version other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(micro, other.micro);
        }
        // The qualifier counts only when all three numbers tie. 5.6.0-beta sorts before 5.6.0
        // because an empty qualifier returns 1, and two non-empty qualifiers compare as strings,
        // so beta comes before rc1.
        if (result == 0 && !qualifier.equals(other.qualifier)) {
            if (qualifier.isEmpty()) {
                return 1;
            }
            if (other.qualifier.isEmpty()) {
                return -1;
            }
            result = qualifier.compareTo(other.qualifier);
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Agrees with compareTo: equal versions have identical fields, so hashCode over the same
        // four fields matches too.
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, micro, qualifier);
    }

    @Override
    public String toString() {
        // Always prints all three numbers: new Version(6) prints 6.0.0, and 6.1.0 with qualifier
        // rc1 prints 6.1.0-rc1.
        return major + "." + minor + "." + micro + (qualifier.isEmpty() ? "" : "-" + qualifier);
    }
}
