/*
 * Single-method interface that produces a node name string.
 */
package com.talvovia.cms7.services.wpm.project;

@FunctionalInterface
public interface NodeNameGenerator {
    String generate();
}
