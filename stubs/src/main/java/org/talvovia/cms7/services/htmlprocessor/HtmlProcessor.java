// Stand-in for the host's HTML processor: cleans HTML written by editors.
package org.talvovia.cms7.services.htmlprocessor;

import java.io.IOException;
import java.util.List;

public interface HtmlProcessor {

    String write(String html, List<?> visitors) throws IOException;
}
