/*
 * Counts how often terms are seen. Subclasses supply extractTerms, a non-empty result is wrapped
 * as request data, and updateTargetingData feeds each term into a frequency bucket that is created
 * on first use with the configured size. The size is read from the optional targeting:size
 * property of the configuration node, defaulting to 100, and is fixed once the collector is built.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.TermsFrequencyTargetingDataImpl;

import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractTermsFrequencyCollector
  extends AbstractCollector<TermsFrequencyTargetingDataImpl, AbstractTermsFrequencyCollector.TermsFrequencyTargetingRequestData> {

  private static final String SIZE_PROPERTY_NAME = "targeting:size";
  private static final int DEFAULT_SIZE = 100;

  private int size = DEFAULT_SIZE;

  public AbstractTermsFrequencyCollector(final String id, final Node node)
    throws RepositoryException {
    super(id);

    if (node != null && node.hasProperty(SIZE_PROPERTY_NAME)) {
      // The long value is narrowed to int; values outside the int range wrap around.
      size = (int)(node.getProperty(SIZE_PROPERTY_NAME).getLong());
    }
  }

  @Override
  public TermsFrequencyTargetingRequestData getTargetingRequestData(final HttpServletRequest request,
                                                                    final boolean newVisitor,
                                                                    final boolean newVisit,
                                                                    final TermsFrequencyTargetingDataImpl previousTargetingData) {
    List<String> terms = extractTerms(request);
    if (terms != null && terms.size() > 0) {
      return new TermsFrequencyTargetingRequestData(terms);
    } else {
      return null;
    }
  }

  /**
   * Being final, this counting step cannot be overridden; subclasses change only extractTerms.
   */
  @Override
  public final TermsFrequencyTargetingDataImpl updateTargetingData(final TermsFrequencyTargetingDataImpl targetingData,
                                                                   final TermsFrequencyTargetingRequestData requestData) {
    List<String> terms = null;
    if (requestData != null) {
      terms = requestData.terms;
    }
    if (terms != null && terms.size() != 0) {
      TermsFrequencyTargetingDataImpl data = targetingData;
      if (data == null) {
        data = new TermsFrequencyTargetingDataImpl(getId(), size);
      }
      // Each occurrence is passed to putTerm separately, so a term listed twice in one request,
      // e.g. [news, news, sport], is fed in twice.
      for (String term : terms) {
        data.putTerm(term);
      }
      return data;
    }
    return targetingData;
  }

  protected abstract List<String> extractTerms(final HttpServletRequest request);

  public static class TermsFrequencyTargetingRequestData {

    protected List<String> terms;

    /**
     * The empty default and the setter let Jackson bind this type in convertJsonToRequestData.
     */
    public TermsFrequencyTargetingRequestData() {
      terms = Collections.emptyList();
    }

    public TermsFrequencyTargetingRequestData(final List<String> terms) {
      this.terms = terms;
    }

    public List<String> getTerms() {
      return terms;
    }

    public void setTerms(final List<String> terms) {
      this.terms = terms;
    }
  }

}
