/*
 * Renames collector keys by replacing one character with another. The constructor rejects any key
 * set in which that swap would turn one key into another key of the same set.
 */
package com.talvovia.cms7.targeting.util;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class CollectorKeyConverter implements UnaryOperator<String> {

    private final char sourceChar;
    private final char targetChar;
    private final Set<String> keys;

    public CollectorKeyConverter(final char sourceChar, final char targetChar, final Set<String> keys) {
        this.sourceChar = sourceChar;
        this.targetChar = targetChar;
        this.keys = keys;

        // This must run after all fields are set, because the check calls apply, which reads
        // sourceChar and targetChar.
        validateKeys();
    }

    public String apply(final String key) {
        return StringUtils.replaceChars(key, sourceChar, targetChar);
    }

    private void validateKeys() {
        // With '.' to '_' and keys {"a.b", "a_b"}, "a.b" becomes "a_b", which is already in the
        // set, so the map holds a.b=a_b and the constructor throws.
        final Map<String, String> duplicates = keys.stream()
                // first, only keys with separator characters will have a significant effect
                .filter(key -> key.indexOf(sourceChar) >= 0)
                // second, keep only those keys for which duplicated keys exists by swapping the separators
                .filter(key -> keys.contains(apply(key)))
                .collect(Collectors.toMap(Function.identity(), this::apply));

        if (!duplicates.isEmpty()) {
            throw new IllegalArgumentException("duplicate keys found: " + duplicates);
        }
    }
}
