// Stand-in for the Ext bridge's JSON identifier: a JavaScript variable written into JSON as is, without quotes.
package org.wicketstuff.js.ext.util;

import org.json.JSONString;

public class JSONIdentifier implements JSONString {

    private final String identifier;

    public JSONIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toJSONString() {
        return identifier;
    }
}
