/*
 * Wraps one significant_terms bucket from an Elasticsearch response, reading its key and counts
 * straight from the JSON, and scores it against the filtered and total counts of the
 * VisitResultImpl it came from.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

import com.google.gson.JsonObject;
import com.talvovia.cms7.targeting.storage.query.SignificantValue;

/**
 * This class is the Elasticsearch specific implementation of the {@link SignificantValue} interface,
 * operating directly on the json result object returned by Elasticsearch.
 */
class SignificantValueImpl implements SignificantValue {

    final JsonObject asObject;
    final VisitResultImpl visitResult;

    SignificantValueImpl(VisitResultImpl visitResult, JsonObject asObject) {
        this.visitResult = visitResult;
        this.asObject = asObject;
    }

    @Override
    public long backgroundCount() {
        return asObject.getAsJsonPrimitive("bg_count").getAsLong();
    }

    @Override
    public double score() {
        // Score is (subset freq / superset freq) * (subset freq - superset freq); e.g. 10 of 100
        // filtered visits and 50 of 1000 total visits give 0.1 and 0.05, so 2 * 0.05 = 0.1.
        final double subsetFreq = (double)count()/visitResult.getFilteredCount();
        final double supersetFreq = (double)backgroundCount()/visitResult.getTotalCount();
        return (subsetFreq/supersetFreq) * (subsetFreq - supersetFreq);
    }

    @Override
    public long count() {
        return asObject.getAsJsonPrimitive("doc_count").getAsLong();
    }

    @Override
    public String name() {
        return asObject.getAsJsonPrimitive("key").getAsString();
    }

}
