// Stand-in for the host's CMS plugin: a part of the CMS UI that the plugin framework starts and stops.
package org.hippoecm.frontend.plugin;

public interface IPlugin {

    void start();

    void stop();
}
