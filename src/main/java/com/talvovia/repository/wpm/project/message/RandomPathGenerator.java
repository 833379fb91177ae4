package com.talvovia.repository.wpm.project.message;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * A new relative path for a message node: two levels of hex buckets and a unique name, so that no
 * folder gets too many children, e.g. "3f/a9/3fa9c6e2-...".
 */
public class RandomPathGenerator implements Supplier<String> {

    @Override
    public String get() {
        final String name = UUID.randomUUID().toString();
        // The buckets are the first four hex digits of the name itself, so each level has at most
        // 256 folders.
        return name.substring(0, 2) + "/" + name.substring(2, 4) + "/" + name;
    }
}
