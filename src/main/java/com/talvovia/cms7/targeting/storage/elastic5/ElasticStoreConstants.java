/*
 * Configuration property keys, default connection and record-age limits, and the visit document
 * type shared by the Elasticsearch stores.
 */
package com.talvovia.cms7.targeting.storage.elastic5;

public class ElasticStoreConstants {
    public static final String LOCATIONS_PROP = "locations";
    public static final String INDEX_NAME_PROP = "indexName";
    public static final int DEFAULT_MAX_CONNECTIONS = 20;
    public static final int DEFAULT_MAX_AGE_DAYS = 397;
    public static final String VISIT_TYPE = "visit";
    public static final String ALIAS_NAME_PROP = "aliasName";
    public static final String TEMPLATE_NAME_PROP = "templateName";
}
