// Stand-in for the host's CMS plugin configuration: a plugin's named properties and nested configurations.
package org.hippoecm.frontend.plugin.config;

import java.util.Map;

public interface IPluginConfig extends Map<String, Object> {

    String getName();

    String getString(String key);

    String[] getStringArray(String key);

    boolean getAsBoolean(String key, boolean defaultValue);

    int getAsInteger(String key, int defaultValue);

    IPluginConfig getPluginConfig(Object key);
}
