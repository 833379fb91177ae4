// Stand-in for the host's daemon module: started with a system session once the services it requires exist.
package org.talvovia.repository.modules;

import javax.jcr.Session;

public interface DaemonModule {

    void initialize(Session session) throws Exception;

    void shutdown();
}
