package com.talvovia.cms7.targeting.frontend;

import org.apache.commons.lang.RandomStringUtils;

public class TargetingFrontendConstants {

    /**
     * Random token passed to the client to avoid caching issues
     */
    public static final String ANTI_CACHE = RandomStringUtils.randomAlphanumeric(4);

}
