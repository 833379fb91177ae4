package com.talvovia.cms7.targeting.collectors;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.content.beans.standard.HippoBean;
import org.hippoecm.hst.content.beans.standard.HippoDocumentBean;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.util.HstRequestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Collectors on {@link HippoDocumentBean}. This class provides implementation for the
 * {@link #extractTerms(HttpServletRequest)} method, which handles general exception handling
 * and type checking. The implementation in subclasses should not have to worry about those constraints
 * but just focus on handling {@link HippoDocumentBean} arguments instead.
 */
public abstract class AbstractDocumentCollector extends AbstractTermsFrequencyCollector {

  private static final Logger log = LoggerFactory.getLogger(AbstractDocumentCollector.class);

  public AbstractDocumentCollector(final String id, final Node node) throws RepositoryException {
    super(id, node);
  }

  /**
   * Every skip case returns null rather than an empty list. getTargetingRequestData treats both
   * the same and yields no request data.
   */
  @Override
  protected List<String> extractTerms(final HttpServletRequest request) {

    // Outside an HST request there is no context and therefore no document to collect from.
    HstRequestContext requestContext = HstRequestUtils.getHstRequestContext(request);
    if (requestContext == null) {
      return null;
    }

    HippoBean bean = RequestContextProvider.get().getContentBean();

    if (bean == null) {
      return null;
    }

    // Only document beans give terms. Folders and other beans are ignored.
    if (!bean.isHippoDocumentBean()) {
      return null;
    }

    final boolean beanExistsInJcr = bean.getNode() != null;

    // A bean without a node is skipped, so getDocumentPropertyValues can rely on a non-null node.
    if (!beanExistsInJcr) {
      // the bean has no backing JCR node, meaning we have no terms
      return null;
    }

    try {
      return getDocumentPropertyValues((HippoDocumentBean)bean);
    } catch (RepositoryException e) {
      log.error("Could not extract document type from bean " + bean.getPath(), e);
    }

    return null;

  }

  /**
   * The actual extract logic, without any need to check for nulls etc, that is done by
   * {@link #extractTerms(HttpServletRequest)}
   * @param documentBean This parameter is guaranteed to be non-null
   */
  protected abstract List<String> getDocumentPropertyValues(HippoDocumentBean documentBean)
    throws RepositoryException;

}
