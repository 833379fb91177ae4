// Stand-in for the host's CMS request target: the Ajax request in which plugins render their changes.
package org.hippoecm.frontend;

public class PluginRequestTarget {
}
