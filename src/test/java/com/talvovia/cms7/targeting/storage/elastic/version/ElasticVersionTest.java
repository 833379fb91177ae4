/*
 * Tests the Elasticsearch version helpers: parsing and formatting of version strings into Version,
 * Interval membership at inclusive and exclusive bounds, and a validator that checks every node's
 * version string against one interval.
 */
package com.talvovia.cms7.targeting.storage.elastic.version;

import java.text.ParseException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElasticVersionTest {

    private final ElasticVersionFormat format = new ElasticVersionFormat();

    @Test
    void parsesAndFormatsVersions() throws ParseException {
        // Missing minor and micro parts become 0, so "7" formats as "7.0.0".
        assertEquals("7.0.0", format.format(format.parse("7")));
        assertEquals("5.6.16", format.format(format.parse("5.6.16")));
        // A fourth dot-separated segment becomes the qualifier. After a hyphen, the rest of the
        // string, inner hyphens included, is the qualifier.
        Version qualified = format.parse("7.10.2.beta");
        assertEquals(2, qualified.getMicro());
        assertEquals("beta", qualified.getQualifier());
        assertEquals("rc-1", format.parse("1.2.3-rc-1").getQualifier());
        // Empty input, embedded spaces and non-numeric parts all raise ParseException.
        assertThrows(ParseException.class, () -> format.parse(""));
        assertThrows(ParseException.class, () -> format.parse("5. 6"));
        assertThrows(ParseException.class, () -> format.parse("5.x"));
    }

    @Test
    void intervalHonoursItsBounds() {
        // Lower bound inclusive, upper bound exclusive: [5.2.0, 6.0.0).
        Interval<Version> interval = new Interval<>(new Version(5, 2, 0), true, new Version(6), false);
        assertTrue(interval.test(new Version(5, 2, 0)));
        assertTrue(interval.test(new Version(5, 6, 16)));
        assertFalse(interval.test(new Version(5, 1, 9)));
        assertFalse(interval.test(new Version(6, 0, 0)));
        // A qualified 5.2.0 falls outside the interval even though its numbers equal the inclusive
        // lower bound.
        assertFalse(interval.test(new Version(5, 2, 0, "rc1")));
        // With the flags swapped, 5.2.0 is excluded and 6.0.0 included.
        Interval<Version> open = new Interval<>(new Version(5, 2, 0), false, new Version(6), true);
        assertFalse(open.test(new Version(5, 2, 0)));
        assertTrue(open.test(new Version(6)));
    }

    @Test
    void validatorAcceptsOnlyTheSupportedRange() {
        ElasticVersionValidator validator =
                new ElasticVersionValidator(new Interval<>(new Version(5, 2, 0), true, new Version(6), false));
        assertDoesNotThrow(() -> validator.validateNodeVersions(Map.of("a", "5.2.0", "b", "5.6.16")));
        // A single node below the range fails the whole map. The message shows the interval in
        // bracket notation.
        ElasticVersionException old = assertThrows(ElasticVersionException.class,
                () -> validator.validateNodeVersions(Map.of("a", "5.6.16", "b", "5.1.2")));
        assertTrue(old.getMessage().contains("[5.2.0, 6.0.0)"));
        assertThrows(ElasticVersionException.class, () -> validator.validateNodeVersions(Map.of("a", "6.0.0")));
        // An unparseable version is reported as ElasticVersionException too, not as
        // ParseException.
        assertThrows(ElasticVersionException.class, () -> validator.validateNodeVersions(Map.of("a", "five")));
    }
}
