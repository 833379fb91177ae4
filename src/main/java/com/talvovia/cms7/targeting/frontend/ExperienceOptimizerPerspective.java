/*
 * Wicket perspective that hosts the experience optimizer panel when at least one site webapp
 * context was registered when the perspective was created, and otherwise shows the
 * "site.is.down.message" error. Both cases fill the same "eop" placeholder with a different
 * fragment. An optional layout.wireframe config adds a wireframe behavior, the targeting header
 * items are contributed after the parent's, and each render pushes the perspective's active state
 * into the panel.
 */
package com.talvovia.cms7.targeting.frontend;

import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.ResourceModel;
import org.hippoecm.frontend.PluginRequestTarget;
import org.hippoecm.frontend.perspectives.common.ErrorMessagePanel;
import org.hippoecm.frontend.plugin.IPluginContext;
import org.hippoecm.frontend.plugin.config.IPluginConfig;
import org.hippoecm.frontend.plugins.standards.perspective.Perspective;
import org.hippoecm.frontend.plugins.yui.layout.WireframeBehavior;
import org.hippoecm.frontend.plugins.yui.layout.WireframeSettings;
import org.talvovia.cms7.services.context.HippoWebappContext;
import org.talvovia.cms7.services.context.HippoWebappContextRegistry;

public class ExperienceOptimizerPerspective extends Perspective {

    private static final long serialVersionUID = 1L;

    /**
     * Evaluated once per instance, so a site context registered later does not switch an existing
     * perspective to the panel.
     */
    private boolean siteIsUp = HippoWebappContextRegistry.get().hasAtLeastOne(HippoWebappContext.Type.SITE);
    private ExperienceOptimizerPanel experienceOptimizerPanel;

    public ExperienceOptimizerPerspective(final IPluginContext context, final IPluginConfig config) {
        super(context, config, "audiences");

        if (siteIsUp) {
            final IPluginConfig wfConfig  = config.getPluginConfig("layout.wireframe");
            if (wfConfig != null) {
                final WireframeSettings wfSettings = new WireframeSettings(wfConfig);
                add(new WireframeBehavior(wfSettings));
            }

            // Left null on the error branch, which render checks for.
            experienceOptimizerPanel = new ExperienceOptimizerPanel("experience-optimizer-panel", context, config);

            final Fragment rootPanelFragment = new Fragment("eop", "experience-optimizer-fragment", this);
            rootPanelFragment.add(experienceOptimizerPanel);

            add(rootPanelFragment);
        } else {
            final Fragment errorFragment = new Fragment("eop", "error-fragment", this);
            errorFragment.add(new ErrorMessagePanel("error-panel", new ResourceModel("site.is.down.message")));
            add(errorFragment);
        }
    }

    @Override
    public void renderHead(final IHeaderResponse response) {
        super.renderHead(response);

        // The API item is rendered explicitly, even though TargetingHeaderItem also declares it as
        // a dependency.
        response.render(TargetingApiHeaderItem.get());
        response.render(TargetingHeaderItem.get());
    }

    @Override
    public void render(final PluginRequestTarget target) {
        super.render(target);
        if (experienceOptimizerPanel != null) {
            // Called after super.render so the panel sees the active state as it stands after the
            // parent has rendered.
            experienceOptimizerPanel.setActive(isActive());
        }
    }

}
