package com.talvovia.cms7.targeting.storage.elastic.version;

import java.text.ParseException;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Validates a set of versions against an elastic version interval</p>
 */
public class ElasticVersionValidator {

    private static final Logger log = LoggerFactory.getLogger(ElasticVersionValidator.class);

    private final ElasticVersionFormat format = new ElasticVersionFormat();

    private final Interval<Version> elasticVersionInterval;
    private final String versionIntervalString;

    public ElasticVersionValidator(final Interval<Version> elasticVersionInterval) {
        this.elasticVersionInterval = elasticVersionInterval;
        // Formatted once here because every validation and debug log line reuses it.
        this.versionIntervalString = format.format(elasticVersionInterval);
    }

    /**
     * <p>Performs a sanity check on the set of node versions and throws an
     * {@link ElasticVersionException} in case of an inconsistency.</p>
     *
     * <p>An inconsistency means that not <strong>ALL</strong> nodes are in the
     * Elastic version interval as specified in this class.</p>
     *
     * @param nodeVersions a map of node:version pairs
     * @throws ElasticVersionException - if consistency check fails
     */
    public void validateNodeVersions(final Map<String, String> nodeVersions) throws ElasticVersionException {
        log.info("Validating versions are in range {} for {node,version} pairs {}", versionIntervalString , nodeVersions);
        // partitioningBy always returns both true and false keys, so the gets below never yield
        // null even for an empty map.
        Map<Boolean, Map<String, String>> partition = partitionOnCompatibility(nodeVersions);

        final Map<String, String> compatibleNodes = partition.get(true);
        final Map<String, String> incompatibleNodes = partition.get(false);

        // An empty node map passes validation, since nothing is incompatible.
        if (!incompatibleNodes.isEmpty()) {
            String message = "This module requires that all elasticsearch versions are in the range " +
                    versionIntervalString  + "\n" +
                    "nodes with incompatible version: " + incompatibleNodes + "\n" +
                    "nodes with compatible version: " + compatibleNodes;
            throw new ElasticVersionException(message);
        }
    }

    Map<Boolean, Map<String, String>> partitionOnCompatibility(final Map<String, String> nodeVersions) {
        return nodeVersions
                .entrySet()
                .stream()
                .collect(
                        Collectors.partitioningBy(
                                this::isCompatible,
                                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)
                        )
                );
    }

    private boolean isCompatible(final Map.Entry<String, String> nodeVersionEntry) {
        try {
            log.debug("Testing if version {} of node {} is in range {}",
                    nodeVersionEntry.getValue(),
                    nodeVersionEntry.getKey(),
                    versionIntervalString
            );
            // A null version is reported as a parse failure by parse, not silently treated as
            // incompatible.
            final Version version = format.parse(nodeVersionEntry.getValue());
            return elasticVersionInterval.test(version);
        } catch (ParseException e) {
            // an unparseable version fails the whole validation
            throw new ElasticVersionException(e.getMessage());
        }
    }

}
