package com.talvovia.cms7.targeting.storage.elastic.mappings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The 4 types of targeting data or stores that are stored in Elasticsearch that exist:
 * <ul>
 *     <li>requests - an entry for each request registered by the Targeting engine</p>
 *     <li>visits - a visit is usually a sequence of requests, initiated by a new visitor"
 *             or a visit that expired (purposefully) to simulate a new visit being
 *             initiated because the time between visits exceeded a preset threshold.</p>
 *     <li>visitor data - the targeting data load and saved by targeting engines using this
 *             elastic store as backing state store (in the default setup, that is).</p>
 *     <li>statistics - internal statistics about visitors, typically the number of visits</p>
 * </ul>
 */
public enum StoreType {
    REQUESTS_STORE("requests", "R"),
    VISITS_STORE("visits",  "V"),
    /**
     * This type answers to three names, so "Visitors", "targeting-data" and "t" all resolve to it.
     */
    TARGETING_DATA_STORE("visitors", "targeting-data", "T"),
    VISITOR_STATISTICS_STORE("statistics", "S");

    private final List<String> caseInsensitiveNames;

    StoreType(String... caseInsensitiveNames) {
        // The names are kept read-only so getNames can hand out the list without copying it.
        this.caseInsensitiveNames = Collections.unmodifiableList(Arrays.asList(caseInsensitiveNames));
    }

    /**
     * Finds store type (enum) for name, case-insensitively.
     * No match returns null;
     *
     * @param requested name of the store type to look for
     * @return the enum that matches the name or null if there is no match.
     */
    public static StoreType forName(String requested){

        // The first match in declaration order wins, so a name listed under two types would
        // resolve to the earlier one.
        for (StoreType type : StoreType.values()){
            for (String typeName : type.caseInsensitiveNames){
                // A null name throws NullPointerException here; an unknown name falls through to
                // null.
                if (requested.compareToIgnoreCase(typeName) == 0){
                    return type;
                }
            }
        }

        return null;
    }

    /**
     * @return unmodifiable list of the type names
     */
    public List<String> getNames(){
        return caseInsensitiveNames;
    }
}
