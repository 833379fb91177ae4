// Stand-in for the host's HTML processor service: processors that clean HTML to a jsoup safe list.
package standin;

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.talvovia.cms7.services.htmlprocessor.HtmlProcessor;
import org.talvovia.cms7.services.htmlprocessor.HtmlProcessorService;

public class JsoupHtmlProcessorService implements HtmlProcessorService {

    private final Map<String, Safelist> processors;

    public JsoupHtmlProcessorService(final Map<String, Safelist> processors) {
        this.processors = processors;
    }

    @Override
    public HtmlProcessor getHtmlProcessor(final String id) {
        final Safelist safelist = id == null ? null : processors.get(id);
        if (safelist == null) {
            return null;
        }
        // The visitors are ignored here, while real processors run them on each element.
        return (html, visitors) -> html == null ? null : Jsoup.clean(html, safelist);
    }
}
