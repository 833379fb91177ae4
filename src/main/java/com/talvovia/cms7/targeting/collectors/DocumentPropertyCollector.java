package com.talvovia.cms7.targeting.collectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.hippoecm.hst.content.beans.standard.HippoDocumentBean;
import org.hippoecm.repository.util.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This collector collects {@link String} values from the page that the user has visited.
 * In its configuration, a JCR property must be set and on visiting each page this collector
 * tries to retrieve that property from the current document and saves the value. Values are collected in the
 * term frequency bucket. For multi valued JCR properties, each value is stored in the bucket.
 */
public class DocumentPropertyCollector extends AbstractDocumentCollector {

  private static final Logger log = LoggerFactory.getLogger(DocumentPropertyCollector.class);

  /**
   * Properties of these types are skipped with a warning. All other types are collected through
   * Value.getString().
   */
  private final Set<Integer> unsupportedPropertyTypes = new HashSet<>(
    Arrays.asList(
      PropertyType.BINARY,
      PropertyType.DATE,
      PropertyType.UNDEFINED
    ));

  /**
   * The name of the jcr property on the document that will be collected
   */
  private final String jcrPropertyName;

  public DocumentPropertyCollector(final String id, final Node node) throws RepositoryException {
    super(id, node);

    // The property name is read once at construction and falls back to null when the configuration
    // lacks it.
    jcrPropertyName = JcrUtils.getStringProperty(node, "targeting:documentProperty", null);
  }

  @Override
  final protected List<String> getDocumentPropertyValues(final HippoDocumentBean documentBean) throws RepositoryException {
    try {
      final Property property = documentBean.getNode().getProperty(jcrPropertyName);
      final int type = property.getType();
      if (unsupportedPropertyTypes.contains(type)) {
        log.warn("Cannot collect property {} because the type {} is not supported for collecting.", jcrPropertyName, PropertyType.nameFromValue(type));
        return Collections.emptyList();
      }
      return toValues(property);
    } catch (PathNotFoundException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Lowercases all {@link String}s returned and returns them in an {@link List}
   */
  private List<String> toValues(Property property) throws RepositoryException {
    final List<String> values = new ArrayList<>();
    for (Value value : getValues(property)) {
      // Lowercasing uses the default locale, so "Foo" and "foo" count as the same term.
      values.add(value.getString().toLowerCase());
    }
    return values;
  }

  private Value[] getValues(Property property) throws RepositoryException {
    if (property.isMultiple()) {
      return property.getValues();
    } else {
      // A single value is wrapped so single- and multi-valued properties share one loop.
      return new Value[]{property.getValue()};
    }
  }

}
