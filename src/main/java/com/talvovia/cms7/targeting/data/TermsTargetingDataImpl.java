/*
 * Keeps a bounded list of recent terms in arrival order, trimming the oldest from the head
 * whenever the list grows past size. containsTerm checks exact matches, while containsMatchTerm
 * treats its argument as a wildcard pattern tested against each collected term. A size of 0 or
 * less leaves the list unbounded.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class TermsTargetingDataImpl extends AbstractTargetingData implements TermsTargetingData {

    private static final Pattern STAR_PATTERN = Pattern.compile("\\*");
    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    private final LinkedList<String> terms;
    private final int size;
    
    @JsonCreator
    public TermsTargetingDataImpl(@JsonProperty("collectorId") String collectorId,
                                  @JsonProperty("terms") Collection<String> terms,
                                  @JsonProperty("size") int size) {
        super(collectorId);
        // Copies the incoming terms into a new list, then trims at once so a stored list longer
        // than size loses its oldest entries.
        this.terms = new LinkedList<>(terms);
        this.size = size;
        shrinkToSize();
    }

    public TermsTargetingDataImpl(final String collectorId, int size) {
        super(collectorId);
        this.terms = new LinkedList<>();
        this.size = size;
    }

    public Collection<String> getTerms() {
        return terms;
    }

    public void addTerms(final Collection<String> terms) {
        // With size 3, terms [a, b, c] and added [d, e], the list ends as [c, d, e].
        this.terms.addAll(terms);
        shrinkToSize();
    }

    @Override
    public boolean containsTerm(final String term) {
        return terms.contains(term);
    }

    @Override
    public boolean containsMatchTerm(final String term) {
        for (String collectedTerm : terms) {
            // The argument becomes a regex: each * turns into \S* and each dot is escaped, so
            // news.* becomes news\.\S* and matches news.sports in full but not news or newsfeed.
            // Stars are replaced first, so the inserted \S* holds no dot to escape.
            if (collectedTerm.matches(DOT_PATTERN.matcher(STAR_PATTERN.matcher(term).replaceAll("\\\\S*")).replaceAll("\\\\."))) {
                return true;
            }
        }
        return false;
    }

    @JsonProperty("size")
    public int size() {
        return size;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TermsTargetingDataImpl other = (TermsTargetingDataImpl) o;

        // Equality compares size and the terms in order, not the collector id.
        if (size != other.size) return false;
        return terms != null ? terms.equals(other.terms) : other.terms == null;

    }

    @Override
    public int hashCode() {
        int result = terms != null ? terms.hashCode() : 0;
        result = 31 * result + size;
        return result;
    }

    /**
     * Makes sure that the number of collected terms shrinks to {@link #size} by removing older
     * terms from the head of the {@link #terms} collection.
     */
    protected void shrinkToSize() {
        if (size > 0 && terms.size() > size) {
            int shrinkAmount = terms.size() - size;
            for (int i = 0; i < shrinkAmount; i++) {
                terms.removeFirst();
            }
        }
    }
}
