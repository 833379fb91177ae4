// Stand-in for the host's node name codec: node names escape characters that JCR does not allow as _xHHHH_.
package org.hippoecm.repository.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NodeNameCodec {

    private static final Pattern ESCAPED = Pattern.compile("_x([0-9a-fA-F]{4})_");

    private NodeNameCodec() {
    }

    public static String decode(final String name) {
        if (name == null) {
            return null;
        }
        final Matcher matcher = ESCAPED.matcher(name);
        final StringBuilder decoded = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }
}
