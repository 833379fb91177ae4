// Stand-in for the host's configuration of a page component.
package org.hippoecm.hst.core.request;

public interface ComponentConfiguration extends ParameterConfiguration {

    String getCanonicalIdentifier();
}
