package com.talvovia.cms7.targeting.storage.elastic.mappings;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * In-memory representation of the Hippo Targeting mappings.
 */
public class TargetingMappings {

    public static final String HIPPO_VERSION_10 = "10";
    public static final String HIPPO_VERSION_11 = "11";
    public static final String HIPPO_VERSION_12 = "12";
    public static final String HIPPO_VERSION_13 = "13";

    public static TargetingMapping getMapping(final StoreType storeType, final String hippoVersion, final String elasticVersion) {
        return getMapping(storeType, hippoVersion, elasticVersion, null);
    }

    public static TargetingMapping getMapping(final StoreType storeType, String hippoVersion, String elasticVersion, String versionPrefix) {

        final int versionNumber = Integer.parseInt(hippoVersion);
        // Only the part before the first dot is used, so "6.8.2" gives 6; a version without a dot
        // makes substring throw.
        final int elasticMajor = Integer.parseInt(elasticVersion.substring(0, elasticVersion.indexOf('.')));

        final String versionKey = determineVersionKey(versionNumber, elasticMajor, versionPrefix);

        // 1) type dependent on StoreType
        final String elasticType = determineType(storeType);

        // 2) location of the resource depends on hippoVersion + elasticVersion + type
        final URL resource = determineMappingResource(versionNumber, elasticMajor, elasticType);

        // 3) maybe also note the routing field
        final String routingField = determineRoutingField(storeType, versionNumber, elasticMajor);

        // 4) record list of maybe compatible older versions
        final List<Pattern> allowedVersionKeys = determineCompatibleVersionKeys(versionNumber, elasticMajor);

        // 5) record the timestamp field, if the store type has one
        final String timeStampField = determineTimestampField(storeType);

        return new TargetingMapping(elasticType, routingField, resource, versionKey, allowedVersionKeys, timeStampField);
    }

    private static String determineVersionKey(int hippoVersion, int elasticMajor, String versionPrefix) {

        final String prefix;
        if (versionPrefix == null || versionPrefix.length() == 0) {
            prefix = "";
        } else if (versionPrefix.endsWith("-")) {
            prefix = versionPrefix;
        } else {
            prefix = versionPrefix + "-";
        }

        // Example: Hippo 12, Elasticsearch 6, prefix "blue" and version 1.2.0 give
        // "hippo12/elastic6/blue-1.2.0".
        return String.format("hippo%d/elastic%s/%s%s", hippoVersion, elasticMajor, prefix, TargetingVersionNumber.get());
    }

    private static String determineType(StoreType storeType) {
        final String elasticType;
        switch (storeType) {
            case REQUESTS_STORE:
                elasticType = "requestlog-entry";
                break;
            case VISITS_STORE:
                elasticType = "visit";
                break;
            case TARGETING_DATA_STORE:
                elasticType = "visitor-data";
                break;
            // The statistics store has no type here, so asking for its mapping always throws.
            default:
                throw new ElasticMappingException("No mapping type known for store type " + storeType);
        }
        return elasticType;
    }

    private static URL determineMappingResource(int hippoVersion, int elasticMajor, String type) {

        // Example: Hippo 12, Elasticsearch 6 and type "visit" load "hippo12-es6/visit.json" from
        // the classpath.
        final String resourceName = String.format("hippo%d-es%d/%s.json", hippoVersion, elasticMajor, type);
        final ClassLoader classLoader = TargetingMappings.class.getClassLoader();
        final URL resource = classLoader.getResource(resourceName);

        if (resource == null) {
            throw new ElasticMappingException("No mapping resource for Hippo " + hippoVersion + ", Elasticsearch version " + elasticMajor + ".x");
        }
        return resource;
    }

    private static String determineRoutingField(StoreType storeType, int hippoVersion, int elasticMajor) {

        // Only Hippo 10 with Elasticsearch 1 routes documents, by visitorId, for requests and
        // visits.
        if (hippoVersion != 10) {
            return null;
        }

        switch (elasticMajor) {
            case 1:
                switch (storeType) {
                    case REQUESTS_STORE: return "visitorId";
                    case VISITS_STORE: return "visitorId";
                    default: return null;
                }
            default:
                switch(storeType){
                    default: return null;
                }
        }
    }

    private static String determineTimestampField(StoreType storeType) {
        switch(storeType) {
            case VISITS_STORE: return "exit.timestamp";
            default: return null;
        }
    }

    /**
     * Determine the patterns of earlier version keys that are compatible with
     * the current Hippo and Elasticsearch versions.
     *
     * @param hippoVersion the current Hippo version
     * @param elasticMajor the current Elasticsearch major version
     * @return null if any earlier version is allowed, else the list of allowed patterns
     */
    private static List<Pattern> determineCompatibleVersionKeys(int hippoVersion, int elasticMajor) {

        switch (hippoVersion) {
            case 10:
                // Elasticsearch majors other than 1 and 2 leave this switch and end in the
                // exception below.
                switch(elasticMajor){
                    case 1:
                        return null;
                    case 2:
                        return Collections.singletonList(Pattern.compile("^hippo" + hippoVersion + "/elastic" + elasticMajor + "/.*"));
                }
                break;
            case 11:
                // Patterns are tried in order and any match accepts the old key.
                return Arrays.asList(
                        // we allow this, because 4.x contained a bug that resulted in requests written to visits
                    Pattern.compile("^4[^/]*"),
                    // we use this for the whole upgrade path blow
                    Pattern.compile("^hippo11/elastic2/4\\..*"),
                    // we allow compatible versions and updates
                    Pattern.compile("^hippo" + hippoVersion + "/elastic" + elasticMajor + "/.*"));

            case 12:
                return Arrays.asList(
                    // we allow compatible versions and updates
                    Pattern.compile("^hippo" + hippoVersion + "/elastic" + elasticMajor + "/.*"));

            case 13:
                return Arrays.asList(
                    // we allow compatible versions and updates
                    Pattern.compile("^hippo11/elastic5/.*"),
                    Pattern.compile("^hippo11/elastic6/.*"),
                    Pattern.compile("^hippo12/elastic6/.*"),
                    Pattern.compile("^hippo13/elastic5/.*"),
                    Pattern.compile("^hippo" + hippoVersion + "/elastic" + elasticMajor + "/.*"));
        }

        // Any Hippo version not handled above ends up here.
        throw new ElasticMappingException("Compatible mappings unknown for Hippo " + hippoVersion + ", Elasticsearch " + elasticMajor + ".x");
    }
}
