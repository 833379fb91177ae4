// Stand-in for the host's CMS plugin context: one per CMS page, holding the services that its plugins register, by name.
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hippoecm.frontend.plugin.IPluginContext;

public class PluginContext implements IPluginContext, Serializable {

    private final Map<String, List<Object>> services = new LinkedHashMap<>();

    @Override
    public void registerService(final Object service, final String name) {
        services.computeIfAbsent(name, key -> new ArrayList<>()).add(service);
    }

    @Override
    public <T> List<T> getServices(final String name, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (Object service : services.getOrDefault(name, List.of())) {
            if (type.isInstance(service)) {
                found.add(type.cast(service));
            }
        }
        return found;
    }
}
