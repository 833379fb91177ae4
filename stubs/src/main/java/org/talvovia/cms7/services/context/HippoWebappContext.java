// Stand-in for the host's web application context: one of the host's web applications (CMS, site, ...).
package org.talvovia.cms7.services.context;

public class HippoWebappContext {

    public enum Type {
        CMS, SITE, PLATFORM, OTHER
    }

    private final Type type;

    public HippoWebappContext(final Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
