/*
 * Writes a persona's local average and reads back the shared average for that persona.
 */
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.Average;

public interface StatisticsStore extends DataStore {

    void storeLocalPersonaAverage(String personaID, Average average);

    Average retrieveSharedPersonaAverage(String personaID);

}
