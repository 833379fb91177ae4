/*
 * Adds a list of repository groups to the built-in characteristic properties so the client can
 * offer them as choices. At render time listGroups queries the JCR through the current user's
 * session for every hipposys:group node ordered by name, isExcluded drops the fixed "everyone"
 * group and any name matching a configured pattern, and createsGroups turns each remaining name
 * into an object whose name and value are both that group name.
 */
package com.talvovia.cms7.targeting.frontend.plugin.groups;

import com.talvovia.cms7.targeting.frontend.plugin.BuiltinCharacteristicPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.session.UserSession;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;

@ExtClass("Hippo.Targeting.GroupsCharacteristicPlugin")
public class GroupsCharacteristicPlugin extends BuiltinCharacteristicPlugin {

    /**
     * Compiled once from the excludes config; empty when none is set.
     */
    private List<Pattern> excludes;

    public GroupsCharacteristicPlugin(final IPluginContext context, final IPluginConfig config) {
        super(context, config);

        String[] excludesConfig = config.getStringArray("excludes");
        excludes = new ArrayList<>();
        if (excludesConfig != null) {
            for (String exclude : excludesConfig) {
                // An invalid expression throws PatternSyntaxException here, so a bad setting fails
                // plugin construction rather than rendering.
                excludes.add(Pattern.compile(exclude));
            }
        }
    }

    @Override
    protected ResourceReference getIcon() {
        return new PackageResourceReference(GroupsCharacteristicPlugin.class, "Various_users-O-M.svg");
    }

    @Override
    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        super.onRenderProperties(properties);

        properties.put("groups", createsGroups());
    }

    private List<JSONObject> createsGroups() throws JSONException {
        List<JSONObject> groupsObjects = new ArrayList<>(1);
        try {
            for (String group : listGroups()) {
                if (!isExcluded(group)) {
                    JSONObject groupObject = new JSONObject();
                    groupObject.put("name", group);
                    groupObject.put("value", group);
                    groupsObjects.add(groupObject);
                }
            }
        } catch (RepositoryException e) {
            // Wrapped so repository failures travel through the JSONException that
            // onRenderProperties declares.
            throw new JSONException(e);
        }
        return groupsObjects;
    }

    private List<String> listGroups() throws RepositoryException {
        final Session session = UserSession.get().getJcrSession();
        final StringBuilder statement = new StringBuilder();

        statement.append("//element");

        // Together with the other parts this forms //element(*, hipposys:group) order by
        // @jcr:name, matching group nodes at any depth.
        statement.append("(*, ").append("hipposys:group").append(")");

        statement.append(" order by @jcr:name");
        final Query q = session.getWorkspace().getQueryManager().createQuery(statement.toString(), Query.XPATH);

        List<String> groups = new ArrayList<>();
        NodeIterator nodes = q.execute().getNodes();
        while (nodes.hasNext()) {
            // The node name is used as the group identifier.
            groups.add(nodes.nextNode().getName());
        }
        return groups;
    }

    private boolean isExcluded(String group) {
        if (group.equals("everyone")) {
            return true;
        }
        for (Pattern exclude : excludes) {
            // matches() needs the whole name to match, so pattern test excludes only test, while
            // test.* also excludes testers.
            if (exclude.matcher(group).matches()) {
                return true;
            }
        }
        return false;
    }
}
