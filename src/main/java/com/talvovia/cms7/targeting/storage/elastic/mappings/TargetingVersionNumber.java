package com.talvovia.cms7.targeting.storage.elastic.mappings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to find the version number to set in the private _meta of the type
 * mapping.
 *
 * The version number is used simply to faithfully record updates to
 * the ElasticSearch mapping files, not to enable negotiation between mapping
 * files and client code!
 */
public class TargetingVersionNumber {

    private static final Logger log = LoggerFactory.getLogger(TargetingVersionNumber.class);

    public static final String MAVEN_GROUP_ID = "com.talvovia.cms7";
    public static final String MAVEN_ARTIFACT_ID = "hippo-addon-targeting-state-elastic-mappings";

    private static final AtomicBoolean initAttempted = new AtomicBoolean();

    // version should not change after initialization, so keep it static (using synchronized block to ensure atomic access)
    private static String targetingVersion;

    /**
     * @return the targeting version number read from the Maven pom.properties, the
     * default version if it cannot be determined, or null if no default was set.
     */
    public static String get(){
        // The flag is both the lock and the marker, so the lookup runs at most once and later
        // calls return the cached result.
        synchronized (initAttempted) {
            if (initAttempted.get()) {
                return targetingVersion;
            }
            // The flag is set before reading, so a failed read is never retried; callers keep the
            // default for good.
            initAttempted.set(true);
            final String resourceName = String.format("/META-INF/maven/%s/%s/pom.properties", MAVEN_GROUP_ID, MAVEN_ARTIFACT_ID);
            final InputStream resourceStream = TargetingVersionNumber.class.getResourceAsStream(resourceName);
            if (resourceStream == null) {
                log.warn("Resource {} not found, cannot determine version.", resourceName);
                // On a missing resource or a read error the default from setDefaultVersion, or
                // null, is returned.
                return targetingVersion;
            }
            final Properties properties = new Properties();
            try (resourceStream) {
                properties.load(resourceStream);
            } catch (IOException e) {
                log.warn("Error while reading {} to determine version.", resourceName, e);
                return targetingVersion;
            }
            final String propName = "version";

            // A pom.properties file without "version" replaces any default with null from then on.
            targetingVersion = properties.getProperty("version");
            if (targetingVersion == null) {
                log.warn("Resource {} does not contain property {}.", resourceName, "version");
                return null;
            }
            return targetingVersion;
        }
    }

    /**
     * Sets the version to use when it cannot be determined from Maven resources.
     * Has no effect once the version lookup has been attempted.
     *
     * @param version which version to substitute if no version can be found
     */
    static void setDefaultVersion(String version){
        synchronized (initAttempted) {
            // Once a lookup has been tried the default is ignored, so it must be set before the
            // first call to get.
            if (initAttempted.get()) {
                return;
            }
            targetingVersion = version;
            return;
        }
    }
}
