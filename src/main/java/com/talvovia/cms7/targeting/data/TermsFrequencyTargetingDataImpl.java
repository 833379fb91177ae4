/*
 * Counts how often each lowercased term appears, keeping at most size terms in a LinkedHashMap
 * ordered by access. Reading or updating a term moves it to the most recent end, and an insertion
 * past the limit drops the least recently used term with its count.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TermsFrequencyTargetingDataImpl extends AbstractTargetingData implements TermsFrequencyTargetingData {

    private static class LRUMap<K, V> extends LinkedHashMap<K, V> {

        private final int maxSize;

        public LRUMap() {
            this(100);
        }

        public LRUMap(final int size) {
            super(size, 0.75f, true);
            this.maxSize = size;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // With a limit of 0, every entry is removed right after it is put.
            return size() > maxSize;
        }

    }

    private final Map<String, Integer> termFreq;
    private final int                  size;

    @JsonCreator
    public TermsFrequencyTargetingDataImpl(@JsonProperty("collectorId") String collectorId,
                                           @JsonProperty("termFreq") Map<String, Integer> termFreq,
                                           @JsonProperty("size") int size) {
        this(collectorId, size);
        // Copies through the LRU map, so a source larger than size keeps only its last size
        // entries in the source's iteration order.
        this.termFreq.putAll(termFreq);
    }

    public TermsFrequencyTargetingDataImpl(final String collectorId, int size) {
        super(collectorId);
        termFreq = new LRUMap<>(size);
        this.size = size;
    }

    @Override
    @JsonProperty("termFreq")
    public Map<String, Integer> termFreq() {
        return termFreq;
    }

    @JsonProperty("size")
    public int size() {
        return size;
    }

    public void putTerm(final String term) {
        String lowercaseTerm = StringUtils.lowerCase(term);
        // With size 2, putting A, b, a, c leaves {a=2, c=1}: the get on a makes b least recent, so
        // adding c evicts b.
        Integer freq = termFreq.get(lowercaseTerm);
        if (freq == null) {
            // assert size is not breached, as we have a LRU map handling this
            termFreq.put(lowercaseTerm, 1);
        } else {
            termFreq.put(lowercaseTerm, freq + 1);
        }
    }

}
