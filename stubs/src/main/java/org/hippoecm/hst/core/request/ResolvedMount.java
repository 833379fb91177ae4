// Stand-in for the host's mount that a site request resolved to.
package org.hippoecm.hst.core.request;

import org.hippoecm.hst.configuration.hosting.Mount;

public class ResolvedMount {

    private final Mount mount;

    public ResolvedMount(final Mount mount) {
        this.mount = mount;
    }

    public Mount getMount() {
        return mount;
    }
}
