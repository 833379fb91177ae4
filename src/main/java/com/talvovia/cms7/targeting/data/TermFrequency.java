/*
 * Pairs a term with a count that starts at 1 unless given; after construction only touch changes
 * it.
 */
package com.talvovia.cms7.targeting.data;

import java.io.Serializable;

public class TermFrequency implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String term;
    private       int    frequency = 1;

    public TermFrequency(final String term) {
        this.term = term;
    }

    public TermFrequency(final String term, final int frequency) {
        this(term);
        this.frequency = frequency;
    }

    public String getTerm() {
        return term;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Package-private; adds one with no overflow check, so past Integer.MAX_VALUE the count wraps
     * negative.
     */
    void touch() {
        frequency++;
    }

}
