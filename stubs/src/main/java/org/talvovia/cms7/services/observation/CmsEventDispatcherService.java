// Stand-in for the host's dispatcher that tells open CMS editors that nodes changed.
package org.talvovia.cms7.services.observation;

import javax.jcr.Node;

public interface CmsEventDispatcherService {

    void events(Node... nodes);
}
