// Stand-in for the host's CMS main page: the perspective and plugins of the targeting add-on's frontend configuration.
package standin;

public class CmsPage extends PluginsPage {

    static final String CONFIGURATION = "/hippo:configuration/hippo:frontend/cms/hippo-targeting";

    public CmsPage() {
        super(CONFIGURATION);
    }
}
