package com.talvovia.cms7.targeting.storage.elastic.version;

import java.util.function.Predicate;

/**
 * <p>A convenience class for representing a closed or open Interval of {@link Comparable} generics</p>
 * <p>Can be used as a predicate for testing if a value is in this interval</p>
 *
 */
public final class Interval<T extends Comparable<T>> implements Predicate<T> {

    private final T lower;
    private final boolean lowerInclusive;

    private final T upper;
    private final boolean upperInclusive;

    private final Predicate<T> inRange;

    public Interval(final T lower, final boolean lowerInclusive, final T upper, final boolean upperInclusive) {
        // Only checked when assertions are enabled; otherwise an inverted interval is accepted and
        // matches nothing.
        assert lower.compareTo(upper) <= 0 : "lower must be less or equal to upper";

        this.lower = lower;
        this.lowerInclusive = lowerInclusive;

        this.upper = upper;
        this.upperInclusive = upperInclusive;

        // Predicates are built once from the inclusivity flags so test only does comparisons; e.g.
        // [7.0.0, 8.0.0) accepts 7.0.0 and rejects 8.0.0.
        final Predicate<T> lowerP =
                lowerInclusive
                        ? (v) -> lower.compareTo(v) <= 0
                        : v -> lower.compareTo(v) < 0;

        final Predicate<T> upperP =
                upperInclusive
                        ? (v) -> v.compareTo(upper) <= 0
                        : v -> v.compareTo(upper) < 0;

        this.inRange = lowerP.and(upperP);
    }

    /**
     * @param value the value to test for
     * @return whether or not the specified {@code value} is in this {@link Interval}
     */
    @Override
    public boolean test(T value) {
        return inRange.test(value);
    }

    public boolean isLowerInclusive() {
        return lowerInclusive;
    }

    public boolean isUpperInclusive() {
        return upperInclusive;
    }

    public T getLower() {
        return lower;
    }

    public T getUpper() {
        return upper;
    }

    @Override
    public String toString() {
        String lower = lowerInclusive? "[" : "(";
        String upper = upperInclusive? "]" : ")";
        // Uses T's own toString, unlike ElasticVersionFormat.format, so output depends on how T
        // prints itself.
        return lower + getLower() + ", " + getUpper() + upper;
    }

}
