// Stand-in for the host's channel editor: the sample channel's preview components with the page-editor plugins of the frontend configuration.
package standin;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;
import org.hippoecm.frontend.session.UserSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.talvovia.cms7.channelmanager.channeleditor.ComponentPropertiesEditor;
import org.talvovia.cms7.channelmanager.channeleditor.ComponentVariantAdder;
import org.wicketstuff.js.ext.ExtObservable;
import org.wicketstuff.js.ext.util.JSONIdentifier;

/**
 * Builds the plugins below {@link #CONFIGURATION} (with the services of the CMS page's plugins, such as the
 * collector plugins) and opens the channel editor script on the preview's components, as
 * {@link ChannelManager} lists them: the component properties editor, the variant adder and the other
 * widgets (windows) of the configuration.
 */
public class ChannelEditorPage extends PluginsPage {

    static final String CONFIGURATION = "/hippo:configuration/hippo:frontend/cms/hippo-targeting-channel-editor";
    static final String CHANNEL = "example";

    public ChannelEditorPage() throws Exception {
        super(CONFIGURATION, CmsPage.CONFIGURATION);
        final Map<String, String> components = ChannelManager.components(UserSession.get().getJcrSession(), CHANNEL);
        final JSONObject config = new JSONObject().put("channel", CHANNEL).put("components", components)
                .put("previewVariantsUrl", TargetingRest.PERSONAS + "/globalvariants?locale=en");
        final JSONArray windows = new JSONArray();
        for (Object plugin : shown) {
            if (plugin instanceof ExtObservable) {
                final JSONIdentifier widget = new JSONIdentifier(((ExtObservable) plugin).getJsObjectId());
                if (plugin instanceof ComponentPropertiesEditor) {
                    config.put("editor", widget);
                } else if (plugin instanceof ComponentVariantAdder) {
                    config.put("adder", widget);
                } else {
                    windows.put(widget);
                }
            }
        }
        config.put("windows", windows);
        add(new Behavior() {
            @Override
            public void renderHead(final Component component, final IHeaderResponse response) {
                response.render(OnDomReadyHeaderItem.forScript("Standin.ChannelEditor.open(" + config + ");"));
            }
        });
    }
}
