/*
 * Collects the primary node type name of each visited document into a frequency bucket, one term
 * per request, relying on its superclasses for the document checks and the counting.
 */
package com.talvovia.cms7.targeting.collectors;

import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.hst.content.beans.standard.HippoDocumentBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This collector collects all types of all visited documents for each visitor.
 */
public class DocumentTypesCollector extends AbstractDocumentCollector {

  private static final Logger log = LoggerFactory.getLogger(DocumentTypesCollector.class);

  public DocumentTypesCollector(final String id, final Node node) throws RepositoryException {
    super(id, node);
  }
  
  @Override
  final protected List<String> getDocumentPropertyValues(final HippoDocumentBean documentBean) throws RepositoryException {
    // The document node is non-null here, as extractTerms returns early for beans without a node.
    return Collections.singletonList(documentBean.getNode()
                           .getPrimaryNodeType()
                           .getName());
  }
  
}
