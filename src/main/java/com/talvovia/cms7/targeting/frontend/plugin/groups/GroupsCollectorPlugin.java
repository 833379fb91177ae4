/*
 * Adds group identifiers from the repository SecurityService to the built-in collector properties
 * at render time. listGroups asks the registered service for groups and keeps each id that
 * isExcluded rejects neither as the fixed "everybody" id nor by a configured pattern, preserving
 * the service's order.
 */
package com.talvovia.cms7.targeting.frontend.plugin.groups;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCollectorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.security.SecurityService;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.GroupsCollectorPlugin")
public class GroupsCollectorPlugin extends BuiltinCollectorPlugin {

    private List<Pattern> excludes;

    public GroupsCollectorPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);

        // Same exclusion setup as the characteristic plugin: each excludes entry is compiled at
        // construction, so an invalid expression fails here.
        String[] excludesConfig = config.getStringArray("excludes");
        excludes = new ArrayList<>();
        if (excludesConfig != null) {
            for (String exclude : excludesConfig) {
                excludes.add(Pattern.compile(exclude));
            }
        }
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);

        properties.put("groups", listGroups());
    }

    private List<String> listGroups() {
        final SecurityService securityService = HippoServiceRegistry.getService(SecurityService.class);
        final List<String> groups = new ArrayList<>();
        // Groups are collected by id, and the resulting list of plain strings is sent to the
        // client without further wrapping.
        securityService.getGroups(0L, 0L).forEach(group -> {
            if (!isExcluded(group.getId())) {
                groups.add(group.getId());
            }
        });
        return groups;
    }

    private boolean isExcluded(String group) {
        if (group.equals("everybody")) {
            return true;
        }
        for (Pattern exclude : excludes) {
            // As in the characteristic plugin, the whole id must match the pattern for it to be
            // excluded.
            if (exclude.matcher(group).matches()) {
                return true;
            }
        }
        return false;
    }
}
