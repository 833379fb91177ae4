package com.talvovia.cms7.services.wpm.project;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * NodeNameGenerator for unique Project node names and keys.
 *
 * The node names start with a prefix that excludes them from autoexport.
 */
public class ProjectNodeNameGenerator implements NodeNameGenerator {

    /**
     * Four random alphanumeric characters follow the prefix, for example "vA3x9", five characters
     * in all.
     */
    static final int LENGTH = 4;
    private static final String AUTOEXPORT_EXCLUSION_PREFIX = "v";

    @Override
    public String generate() {
        // Random only, with no check that the name is not already used.
        return AUTOEXPORT_EXCLUSION_PREFIX + RandomStringUtils.randomAlphanumeric(LENGTH);
    }
}
