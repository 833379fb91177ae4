/*
 * Turns strings taken from the request into a bounded terms bucket. Subclasses supply
 * extractTerms, getTargetingRequestData wraps a non-empty result in a request-data object, and
 * updateTargetingData adds those terms to the stored data. The stored data is created on first use
 * with the configured size, which comes from the optional targeting:size property of the
 * configuration node and defaults to 100.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.TermsTargetingDataImpl;

import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

/**
 * Base class for collectors that collect strings, so-called 'terms'.
 */
public abstract class AbstractTermsCollector
  extends AbstractCollector<TermsTargetingDataImpl, AbstractTermsCollector.TermsTargetingRequestData> {

  private static final String SIZE_PROPERTY_NAME = "targeting:size";
  private static final int DEFAULT_SIZE = 100;

  /**
   * Configurable max size of this bucket
   */
  private int size = DEFAULT_SIZE;

  public AbstractTermsCollector(final String id, final Node node) throws RepositoryException {
    super(id);

    if (node != null && node.hasProperty(SIZE_PROPERTY_NAME)) {
      // The long is cast to int, so a value beyond the int range wraps around instead of failing.
      size = (int)node.getProperty(SIZE_PROPERTY_NAME).getLong();
    }
  }

  @Override
  public TermsTargetingRequestData getTargetingRequestData(final HttpServletRequest request,
                                                           final boolean newVisitor,
                                                           final boolean newVisit,
                                                           final TermsTargetingDataImpl previousTargetingData) {
    List<String> terms = extractTerms(request);

    // Null and empty lists both become null, so callers never see request data with no terms.
    if (terms != null && terms.size() > 0) {
      return new TermsTargetingRequestData(terms);
    } else {
      return null;
    }
  }

  protected abstract List<String> extractTerms(final HttpServletRequest request);


  @Override
  public TermsTargetingDataImpl updateTargetingData
    (final TermsTargetingDataImpl targetingData, final TermsTargetingRequestData requestData) {
    List<String> terms = null;
    if (requestData != null) {
      terms = requestData.getTerms();
    }
    // With no terms the stored data is returned as is, which may be null when nothing was
    // collected before; a new bucket is created only once there is something to add.
    if (terms != null && terms.size() != 0) {
      TermsTargetingDataImpl data = targetingData;
      if (data == null) {
        data = new TermsTargetingDataImpl(getId(), size);
      }
      data.addTerms(terms);
      return data;
    }
    return targetingData;
  }

  /**
   * This class holds data that was retrieved from the request.
   */
  public static class TermsTargetingRequestData {
    private List<String> terms;

    /**
     * The no-argument constructor and setter let Jackson rebuild this object in
     * convertJsonToRequestData, starting from an empty list.
     */
    public TermsTargetingRequestData() {
      terms = Collections.emptyList();
    }

    public TermsTargetingRequestData(final List<String> terms) {
      this.terms = terms;
    }

    public void setTerms(final List<String> terms) {
      this.terms = terms;
    }

    public List<String> getTerms() {
      return terms;
    }
  }
}
