package com.talvovia.cms7.targeting.storage.elastic.version;

import java.text.ParseException;

/**
 * <p>A formatter for supported semantic versions</p>
 *
 * <p>Versions are parsed in the form of '&lt;major&gt;.&lt;minor&gt;.&lt;micro&gt;-&lt;qualifier&gt;'
 * where:
 * <ul>
 *     <li>&lt;major&gt; is a non-negative (&ge;0) integer</li>
 *     <li>&lt;minor&gt; is a non-negative (&ge;0) integer</li>
 *     <li>&lt;micro&gt; is a non-negative (&ge;0) integer</li>
 *     <li>&lt;qualifier&gt; is the remainder after the micro part, separated by '-' or '.'</li>
 * </ul>
 * with the exception that the minor, micro and qualifier components may be omitted.
 * </p>
 * <p>The term <code>micro</code> is used for the patch component.</p>
 */
class ElasticVersionFormat {

    Version parse(final String version) throws ParseException {
        if (version == null || version.isEmpty()) {
            throwParseException(version, "version must not be null or empty");
        }
        // Whitespace anywhere is rejected up front, so later checks never see padded numbers like
        // " 7".
        if (version.replaceAll("\\s", "").length() < version.length()) {
            throwParseException(version, "version must not contain whitespace");
        }

        // Limit 3 keeps any further dots inside the third part, so "7.10.2.beta" yields micro "2"
        // and qualifier "beta".
        final String[] parts = version.split("\\.", 3);
        if (parts.length == 1) {
            return new Version(parseInt(version, "major", parts[0]));
        } else if (parts.length == 2) {
            return new Version(
                    parseInt(version, "major", parts[0]),
                    parseInt(version, "minor", parts[1]));
        } else {
            // Only the first '.' or '-' after micro splits off the qualifier; "2-rc-1" gives micro
            // "2" and qualifier "rc-1".
            final String[] subParts = parts[2].split("(\\.|-)", 2);
            return new Version(
                    parseInt(version, "major", parts[0]),
                    parseInt(version, "minor", parts[1]),
                    parseInt(version, "micro", subParts[0]),
                    subParts.length == 2 ? subParts[1] : "");
        }

    }

    String format(final Version version) {
        // Always prints all three numbers, so "7" parsed and formatted comes back as "7.0.0" if
        // Version defaults omitted parts to zero.
        String format =  version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
        if (version.getQualifier().isEmpty()) {
            return format;
        }
        // A qualifier parsed after '.' is written back after '-', so "1.2.3.beta" formats as
        // "1.2.3-beta".
        return format + "-" + version.getQualifier();
    }

    String format(final Interval<Version> versionInterval) {
        char lower = versionInterval.isLowerInclusive() ? '[' : '(';
        char upper = versionInterval.isUpperInclusive() ? ']' : ')';
        return lower + format(versionInterval.getLower()) + ", " + format(versionInterval.getUpper()) + upper;
    }

    private int parseInt(String version, String part, String value) throws ParseException {
        // Digits only, so signs are rejected; a digit string beyond int range still passes here
        // and fails in Integer.parseInt with NumberFormatException, not ParseException.
        if(!value.matches("^\\d+$")) {
            throwParseException(version, String.format("%s part '%s' is not a non-negative integer", part, value));
        }
        return Integer.parseInt(value);
    }

    private void throwParseException(String version, String cause) throws ParseException {
        // Error offset is always 0; the message carries the detail instead.
        throw new ParseException(String.format("Version '%s' is invalid:: %s", version, cause), 0);
    }

}
