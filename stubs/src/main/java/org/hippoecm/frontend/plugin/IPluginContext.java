// Stand-in for the host's CMS plugin context: the services that plugins register and look up by name.
package org.hippoecm.frontend.plugin;

import java.util.List;

public interface IPluginContext {

    void registerService(Object service, String name);

    <T> List<T> getServices(String name, Class<T> type);
}
