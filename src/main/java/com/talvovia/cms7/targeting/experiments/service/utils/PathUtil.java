/*
 * Splits siteMap paths into trimmed, non-blank segments and joins segments back into relative or
 * absolute paths.
 */
package com.talvovia.cms7.targeting.experiments.service.utils;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

/**
 * Utility methods useful when dealing with hst siteMap paths
 */
public class PathUtil {

    public static final String PATH_SEPARATOR = "/";

    /**
     * For example " /news//a " gives news and a; empty segments from doubled slashes are dropped,
     * and null gives an empty stream.
     */
    public static Stream<String> toSegments(String path) {
        return Stream.of(prefixWithSlash(path).split(PATH_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .map(String::trim);
    }

    public static String toRelPath(Stream<String> segments) {
        return segments.collect(Collectors.joining(PATH_SEPARATOR));
    }

    /**
     * For example news and a give /news/a; an empty stream gives /.
     */
    public static String toAbsPath(Stream<String> segments) {
        return prefixWithSlash(toRelPath(segments));
    }

    /**
     * Always prepends a slash, even to a leading one; toSegments then drops the resulting empty
     * segment.
     */
    private static String prefixWithSlash(String string) {
        return Optional.ofNullable(string).map(s -> PATH_SEPARATOR + s).orElse(PATH_SEPARATOR);
    }


}
