// Stand-in for the host's CMS plugin configuration read from the repository: a node's properties, its child nodes as nested configurations.
package standin;

import java.util.LinkedHashMap;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.repository.util.NodeIterable;

public class JcrPluginConfig extends LinkedHashMap<String, Object> implements IPluginConfig {

    private final String name;

    /**
     * Single values keep their type (string, boolean, long, double); multiple values become string arrays.
     */
    public JcrPluginConfig(final Node node) throws RepositoryException {
        name = node.getName();
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            if (property.getName().startsWith("jcr:")) {
                continue;
            }
            if (property.isMultiple()) {
                final Value[] values = property.getValues();
                final String[] strings = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    strings[i] = values[i].getString();
                }
                put(property.getName(), strings);
            } else if (property.getType() == PropertyType.BOOLEAN) {
                put(property.getName(), property.getBoolean());
            } else if (property.getType() == PropertyType.LONG) {
                put(property.getName(), property.getLong());
            } else if (property.getType() == PropertyType.DOUBLE) {
                put(property.getName(), property.getDouble());
            } else {
                put(property.getName(), property.getString());
            }
        }
        for (Node child : new NodeIterable(node.getNodes())) {
            put(child.getName(), new JcrPluginConfig(child));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getString(final String key) {
        final Object value = get(key);
        if (value instanceof String[]) {
            return ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
        }
        return value == null || value instanceof IPluginConfig ? null : value.toString();
    }

    @Override
    public String[] getStringArray(final String key) {
        final Object value = get(key);
        if (value instanceof String[]) {
            return (String[]) value;
        }
        return value == null || value instanceof IPluginConfig ? null : new String[]{value.toString()};
    }

    @Override
    public boolean getAsBoolean(final String key, final boolean defaultValue) {
        final String value = getString(key);
        // Any value but "true" in any case gives false here; Wicket's value maps also accept words
        // like "yes" and return the default for ones they cannot convert.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public int getAsInteger(final String key, final int defaultValue) {
        final String value = getString(key);
        // A value that is not a number throws NumberFormatException here, where Wicket's value
        // maps return the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    @Override
    public IPluginConfig getPluginConfig(final Object key) {
        final Object value = get(key);
        return value instanceof IPluginConfig ? (IPluginConfig) value : null;
    }
}
