// Stand-in for the host's mount service.
package org.hippoecm.hst.platform.api;

import java.util.Map;

import org.hippoecm.hst.configuration.hosting.Mount;

public interface MountService {

    /**
     * The preview mounts of a host group, keyed by mount identifier.
     */
    Map<String, Mount> getPreviewMounts(String hostGroup);
}
