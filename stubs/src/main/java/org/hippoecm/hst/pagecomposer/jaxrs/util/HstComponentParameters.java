// Stand-in for the host's component parameters: per-prefix name/value pairs kept on a container item node in the
// multi-valued properties hst:parameternames, hst:parametervalues and hst:parameternameprefixes.
package org.hippoecm.hst.pagecomposer.jaxrs.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.ContainerItemHelper;
import org.hippoecm.repository.util.JcrUtils;

public class HstComponentParameters {

    private static final String NAMES = "hst:parameternames";
    private static final String VALUES = "hst:parametervalues";
    private static final String PREFIXES = "hst:parameternameprefixes";

    private final Node node;
    private final ContainerItemHelper containerItemHelper;
    private final Map<String, Map<String, String>> parameters = new LinkedHashMap<>();

    public HstComponentParameters(final Node node, final ContainerItemHelper containerItemHelper) throws RepositoryException {
        this.node = node;
        this.containerItemHelper = containerItemHelper;
        final String[] names = JcrUtils.getMultipleStringProperty(node, NAMES, new String[0]);
        final String[] values = JcrUtils.getMultipleStringProperty(node, VALUES, new String[0]);
        final String[] prefixes = JcrUtils.getMultipleStringProperty(node, PREFIXES, new String[names.length]);
        for (int i = 0; i < names.length && i < values.length; i++) {
            parameters.computeIfAbsent(normalize(prefixes[i]), p -> new LinkedHashMap<>()).put(names[i], values[i]);
        }
    }

    /**
     * The empty prefix and "hippo-default" both name the default parameters.
     */
    public static boolean isDefaultPrefix(final String prefix) {
        return prefix == null || prefix.isEmpty() || "hippo-default".equals(prefix);
    }

    private static String normalize(final String prefix) {
        return isDefaultPrefix(prefix) ? "" : prefix;
    }

    /**
     * The prefixes that hold parameters, the default one left out.
     */
    public Set<String> getPrefixes() {
        final Set<String> prefixes = new LinkedHashSet<>(parameters.keySet());
        prefixes.remove("");
        return prefixes;
    }

    /**
     * The parameters per prefix, the default one under "".
     */
    public Map<String, Map<String, String>> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public String getValue(final String prefix, final String name) {
        final Map<String, String> values = parameters.get(normalize(prefix));
        return values == null ? null : values.get(name);
    }

    public void setValue(final String prefix, final String name, final String value) {
        parameters.computeIfAbsent(normalize(prefix), p -> new LinkedHashMap<>()).put(name, value);
    }

    public boolean remove(final String prefix, final String name) {
        final Map<String, String> values = parameters.get(normalize(prefix));
        final boolean removed = values != null && values.remove(name) != null;
        if (values != null && values.isEmpty()) {
            parameters.remove(normalize(prefix));
        }
        return removed;
    }

    public boolean removePrefix(final String prefix) {
        return parameters.remove(normalize(prefix)) != null;
    }

    /**
     * Moves the parameters of one prefix to another, replacing what the other held.
     */
    public void renamePrefix(final String oldPrefix, final String newPrefix) {
        final Map<String, String> values = parameters.remove(normalize(oldPrefix));
        if (values != null) {
            parameters.put(normalize(newPrefix), values);
        }
    }

    /**
     * Writes the parameters to the node; the session still has to be saved.
     */
    public void setNodeChanges() throws RepositoryException {
        final int size = parameters.values().stream().mapToInt(Map::size).sum();
        final String[] names = new String[size];
        final String[] values = new String[size];
        final String[] prefixes = new String[size];
        int i = 0;
        for (Map.Entry<String, Map<String, String>> prefix : parameters.entrySet()) {
            for (Map.Entry<String, String> parameter : prefix.getValue().entrySet()) {
                prefixes[i] = prefix.getKey();
                names[i] = parameter.getKey();
                values[i] = parameter.getValue();
                i++;
            }
        }
        node.setProperty(NAMES, names);
        node.setProperty(VALUES, values);
        node.setProperty(PREFIXES, prefixes);
    }

    /**
     * Locks the container of the item for the session's user.
     */
    public void lock(final long versionStamp) throws RepositoryException {
        containerItemHelper.lockContainer(node, versionStamp);
    }
}
