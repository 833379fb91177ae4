// Stand-in for the host's CMS page: builds the plugins of a frontend configuration node and shows them.
package standin;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.hippoecm.frontend.extjs.ExtWidget;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.plugins.standards.perspective.Perspective;
import org.hippoecm.frontend.session.UserSession;
import org.hippoecm.repository.util.NodeIterable;

/**
 * Each child node of the configuration with a {@code plugin.implementation} becomes a plugin, created through its
 * {@code (IPluginContext, IPluginConfig)} constructor with one context shared by the page. Components are
 * shown in order, perspectives active; Ext widgets render their Ext objects in the page. A plugin that cannot be
 * created fails the page.
 */
public class PluginsPage extends WebPage {

    protected final List<Object> shown = new ArrayList<>();

    /**
     * @param configuration the node of the plugins to show
     * @param services nodes of plugins that are only created, for the services they register
     */
    public PluginsPage(final String configuration, final String... services) {
        final RepeatingView plugins = new RepeatingView("plugins");
        add(plugins);
        final IPluginContext context = new PluginContext();
        final Session session = UserSession.get().getJcrSession();
        try {
            for (String path : services) {
                for (Node node : new NodeIterable(session.getNode(path).getNodes())) {
                    createPlugin(node, context);
                }
            }
            for (Node node : new NodeIterable(session.getNode(configuration).getNodes())) {
                final Object plugin = createPlugin(node, context);
                if (plugin instanceof Component) {
                    plugins.add((Component) plugin);
                } else if (plugin instanceof ExtWidget) {
                    add((ExtWidget) plugin);
                }
                if (plugin instanceof Perspective) {
                    ((Perspective) plugin).setActive(true);
                    ((Perspective) plugin).render(null);
                }
                if (plugin != null) {
                    shown.add(plugin);
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot read the frontend configuration " + configuration, e);
        }
    }

    private static Object createPlugin(final Node node, final IPluginContext context) throws RepositoryException {
        return node.hasProperty("plugin.implementation")
                ? create(node.getProperty("plugin.implementation").getString(), context, new JcrPluginConfig(node)) : null;
    }

    private static Object create(final String className, final IPluginContext context, final IPluginConfig config) {
        try {
            final Constructor<?> constructor = Class.forName(className).getConstructor(IPluginContext.class, IPluginConfig.class);
            return constructor.newInstance(context, config);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Cannot create plugin " + config.getName() + " (" + className + ")", e);
        }
    }
}
