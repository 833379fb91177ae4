// Stand-in for the host's CMS event dispatcher: the CMS UI that would refresh the editors of changed nodes; here the
// changes are logged.
package standin;

import javax.jcr.Node;

import org.hippoecm.repository.util.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.cms7.services.observation.CmsEventDispatcherService;

public class LoggingCmsEventDispatcher implements CmsEventDispatcherService {

    private static final Logger log = LoggerFactory.getLogger(LoggingCmsEventDispatcher.class);

    @Override
    public void events(final Node... nodes) {
        for (Node node : nodes) {
            log.info("Changed for open editors: {}", JcrUtils.getNodePathQuietly(node));
        }
    }
}
