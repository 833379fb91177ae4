/*
 * Collects terms from the HTTP referrer, but only on the first request of a visit. Request data is
 * produced only when newVisit is true, and the referrer header is then parsed into a URI that
 * subclasses turn into terms. A missing, empty or unparsable referrer yields null, which the base
 * terms collector treats as having nothing to add.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.TermsTargetingDataImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Collectors collecting terms based on the referrer. This superclass handles some edge cases like
 * a missing or malformed referrer.
 * Note: this Collector only collects on new visits!
 */
public abstract class AbstractReferrerCollector extends AbstractTermsCollector {

  private static final Logger log = LoggerFactory.getLogger(AbstractReferrerCollector.class);

  public AbstractReferrerCollector(final String id, final Node node) throws RepositoryException {
    super(id, node);
  }

  @Override
  public TermsTargetingRequestData getTargetingRequestData(final HttpServletRequest request,
                                                           final boolean newVisitor,
                                                           final boolean newVisit,
                                                           final TermsTargetingDataImpl previousTargetingData) {
    // Returning null means updateTargetingData receives no request data and returns the stored
    // terms unchanged.
    if (!newVisit) {
      return null;
    }
    return super.getTargetingRequestData(request, newVisitor, newVisit, previousTargetingData);
  }

  @Override
  protected List<String> extractTerms(final HttpServletRequest request) {

    String referer = request.getHeader("referer");
    if (referer == null || referer.isEmpty()) {
      return null;
    }

    try {
      final URI uri = new URI(referer);
      // A relative reference such as /page also parses, so implementations may receive a URI
      // without scheme or host.
      return extractReferrerTerms(uri);
    } catch (URISyntaxException e) {
      if (log.isDebugEnabled()) {
        log.warn("referer not a URI: " + referer);
      }
    }

    return null;
  }

  protected abstract List<String> extractReferrerTerms(final URI referer);

}
