/*
 * StatisticsStore that drops persona averages and returns null for any shared average, so callers
 * get no value back.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.Average;

public class DummyStatisticsStore implements StatisticsStore {

    @Override
    public void storeLocalPersonaAverage(final String personaId, final Average average) {

    }

    @Override
    public Average retrieveSharedPersonaAverage(final String personaId) {
        return null;
    }

    @Override
    public void destroy() {

    }

}
