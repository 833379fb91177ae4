package com.talvovia.cms7.targeting.data;

import java.util.Collection;

/**
 * Contains information about the textual context (search terms) used by the visitor
 */
public interface TermsTargetingData extends TargetingData {

    /**
     * Get the search terms which have been used by this visitor.
     *
     * @return the {@link Collection} of search terms.
     */
    Collection<String> getTerms();

    /**
     * Adds the given terms to those already recorded.
     */
    void addTerms(Collection<String> terms);

    /**
     * Exact membership test, unlike containsMatchTerm.
     */
    boolean containsTerm(String term);

    /**
     * True if the visitor has used at least one search term that matches the specified term.
     */
    boolean containsMatchTerm(String term);

    /**
     * Number of recorded terms.
     */
    int size();

}
