// Stand-in for the host's HTML processor service: the configured HTML processors by id.
package org.talvovia.cms7.services.htmlprocessor;

public interface HtmlProcessorService {

    HtmlProcessor getHtmlProcessor(String id);
}
