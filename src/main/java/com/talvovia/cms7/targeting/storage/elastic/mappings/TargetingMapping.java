package com.talvovia.cms7.targeting.storage.elastic.mappings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TargetingMapping} represents a mapping for type and versions 
 * and takes care of updating mapping (metadata).
 */
public class TargetingMapping {

    private static final Logger log = LoggerFactory.getLogger(TargetingMapping.class);

    public static final String TARGETING_VERSIONS_META_FIELD = "_meta.targetingVersions";
    public static final String MULTIPLE_INDICES = "Mappings response contains multiple indices, do not know which to pick";
    public static final String ERROR = "error";

    private final String type;
    private final String routingField;
    private final URL mappingURL;
    private final String versionKey;
    private final List<Pattern> allowedVersionKeys;
    private final String timestampField;

    TargetingMapping(String type, String routingFieldIfAny, URL mappingURL,
                     String versionKey, List<Pattern> allowedVersionKeys,
                     String timestampField) {
        this.type = type;
        this.routingField = routingFieldIfAny;
        this.mappingURL = mappingURL;
        this.versionKey = versionKey;
        this.allowedVersionKeys = allowedVersionKeys;
        this.timestampField = timestampField;
    }

    public String getElasticType() {
        return type;
    }

    public String getRoutingField() {
        return routingField;
    }

    public String getTimestampField() {
        return timestampField;
    }

    /**
     * Get mapping to upload for type, based on existing mapping, if any.
     *
     * @param existingMapping the result of {@code GET <index>/mapping/<type>} or null
     * @return Some mapping to upload as a string.
     * @throws IOException when JSON processing of the mapping fails, or the old
     *                            version cannot be overridden.
     */
    public String getMappingToUpload(final String existingMapping) throws IOException {
        return JSONSupport.toJSONString(getMappingToUploadAsJSON(existingMapping));
    }

    /**
     * Get mapping to upload for type, based on existing mapping, if any.
     *
     * @param existingMapping the result of {@code GET <index>/mapping/<type>} or null
     * @return Some mapping (loaded from json resources) to upload as a JSONObject.
     * @throws IOException when JSON processing of the mapping fails, or the old
     *                            version cannot be overridden.
     */
    JSONObject getMappingToUploadAsJSON(final String existingMapping) throws IOException {
        final JSONParser parser = JSONSupport.createParser();

        // The old mapping is parsed before the template is loaded, so an error reply or several
        // indices fail before any resource is read.
        final JSONObject oldMapping = parseOldMapping(parser, existingMapping);
        final JSONObject newMapping = instantiateNewMapping(parser);

        // carry over the version metadata of the old mapping into the new one
        updateVersionMetadata(oldMapping, newMapping);

        return newMapping;
    }

    /**
     * We parse the old mapping and return the node just below the type node.
     * If the existing mapping is null or empty, null is returned.
     *
     * @param parser a JSON parser with settings already initialized
     * @param existingMapping possibly the existing mapping definition in ES (or null)
     *
     * @return null if no old mapping, else a JSONObject
     */
    JSONObject parseOldMapping(final JSONParser parser, String existingMapping) throws IOException {
        if (existingMapping == null) {
            return null;
        }

        final JSONObject fullMapping;
        try {
            fullMapping = (JSONObject) parser.parse(existingMapping);
        } catch (ParseException e) {
            throw new IOException("Couldn't parse existing mapping json", e);
        }

        // An error reply from Elasticsearch is turned into an IOException carrying the root cause,
        // never treated as an empty mapping.
        if (fullMapping.containsKey(ERROR)) {
            final JSONObject error = (JSONObject) fullMapping.get(ERROR);
            final String reason = error.get("root_cause").toString();

            throw new IOException(reason);
        }

        // The reply is keyed by index name; an empty reply means no mapping, and more than one
        // index cannot be resolved to a single mapping.
        switch(fullMapping.keySet().size()){
            case 0:
                return null;
            case 1:
                final String indexName = fullMapping.keySet().iterator().next();
                // Without create, a missing "mappings" or type node gives null, which is handled
                // like having no old mapping.
                return JSONSupport.traverse(fullMapping, false, indexName, "mappings", type);
            default:
                throw new IOException(MULTIPLE_INDICES);
        }
    }

    JSONObject instantiateNewMapping(final JSONParser parser) throws IOException {
        try (final InputStream templateSource = mappingURL.openStream()) {
            return (JSONObject) parser.parse(templateSource);
        } catch (ParseException e) {
            throw new IOException("Couldn't parse mapping template", e);
        }
    }

    void updateVersionMetadata(JSONObject oldMapping, JSONObject newMapping){
        final JSONObject versions = JSONSupport.traverse(newMapping, true, TARGETING_VERSIONS_META_FIELD);
        // The current key is written first, so an old entry with the same key overwrites this new
        // timestamp with its earlier value.
        versions.put(versionKey, new Date().toString());

        final JSONObject oldVersions = JSONSupport.traverse(oldMapping, false, TARGETING_VERSIONS_META_FIELD);

        // No recorded versions in the old mapping means nothing to check or carry over.
        if (oldVersions == null) {
            return;
        }

        // One incompatible key rejects the whole update, even after earlier keys were already
        // copied into the new mapping.
        for (String k : oldVersions.keySet()) {

            // Check whether the earlier version is considered backward-compatible;
            // an incompatible earlier mapping is rejected.
            if (!isCompatible(k)) {
                throw new ElasticMappingException("Incompatible earlier Elasticsearch mapping detected in '"+ type + "': " + k);
            }

            final String v = oldVersions.getAsString(k);
            versions.put(k, v);
        }
    }

    /**
     * Check an earlier version key against the list of allowed version keys, which
     * should contain all keys that do not involve changes that cannot work with
     * earlier version, including incompatible Elasticsearch version.
     *
     * @param olderKey the older version number under consideration
     * @return if null or it matches any of the patterns
     */
    boolean isCompatible(String olderKey){
        // A null list means no restriction; an empty list would reject every earlier key.
        if (allowedVersionKeys == null){
            return true;
        }
        for (Pattern p : allowedVersionKeys) {
            Matcher m = p.matcher(olderKey);
            // matches() needs the whole key to fit, so a pattern must cover the full string, hence
            // the trailing ".*".
            if (m.matches()){
                return true;
            }
        }
        return false;
    }
}
