// Stand-in for the host's parameter configuration of a page component.
package org.hippoecm.hst.core.request;

import java.util.List;

public interface ParameterConfiguration {

    List<String> getParameterNames();
}
