package com.talvovia.cms7.targeting.collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.POJONode;
import com.talvovia.cms7.targeting.Collector;
import com.talvovia.cms7.targeting.TrackingPolicy;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.util.ErrorMessagesFactory;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.repository.util.JcrUtils;

/**
 * Base class for {@link Collector}s, you should extend this and not implement Collector
 * @param <T> any class extending {@link TargetingData}
 * @param <U> the class with the data retrieved with {@link Collector#getTargetingRequestData(HttpServletRequest, boolean, boolean, TargetingData)}
 */
public abstract class AbstractCollector<T extends TargetingData, U> implements Collector<T, U>, Serializable {
  
  /**
   * The id of this collector
   */
  private final String id;

  /**
   * The {@link TargetingData}'s class returned by this collector
   */
  private final Class<? extends TargetingData> targetingDataType;

  /**
   * The class of the request data retrieved by this collector
   */
  private final Class requestDataType;

  /**
   * Resolves T and U from the generic declarations of the runtime subclass. A subclass that
   * extends a collector raw, or leaves T or U as its own type variable, ends up with null types
   * here.
   */
  public AbstractCollector(final String id) {
    this.id = id;
    Map<String, Type> typeVariables = getTypeVariables();
    // The cast throws ClassCastException if a subclass binds T or U to a parameterized type such
    // as List<String> rather than a plain class.
    this.targetingDataType = (Class)typeVariables.get("T");
    this.requestDataType = (Class)typeVariables.get("U");
  }

  @Override
  public final String getId() {
    return id;
  }

  @Override
  public void dispose() {
  }

  @Override
  public JsonNode convertTargetingDataToJson(T data, ObjectMapper objectMapper) throws IOException{
    // POJONode only wraps the object. Jackson serializes it when the tree is written with a
    // mapper.
    return new POJONode(data);
  }

  @Override
  public T convertJsonToTargetingData(ObjectNode root, ObjectMapper objectMapper) throws IOException {
    // Deserializes into the class resolved at construction, so T's concrete class must be readable
    // by Jackson.
    return objectMapper.readerFor(getTargetingDataType()).readValue(root);
  }

  @Override
  public JsonNode convertRequestDataToJson(U data, ObjectMapper objectMapper) throws IOException{
    return new POJONode(data);
  }

  @Override
  public U convertJsonToRequestData(JsonNode root, ObjectMapper objectMapper) throws IOException {
    return objectMapper.reader(getRequestDataType()).readValue(root);
  }

  @Override
  public Class<? extends TargetingData> getTargetingDataType() {
    return targetingDataType;
  }

  @Override
  public Class getRequestDataType() {
    return requestDataType;
  }

  /**
   * asserts the two id's are equal. If they're not equal, an IllegalArgumentException is thrown.
   * @param expectedId the expected id
   * @param actualId the actual id
   * @param collectorClassName the name of the collector class to create better error messages
   * @param node the node where the Collector/Contributor id is specified to create better error messages
   * @throws IllegalArgumentException if the two id's are not equal
   */
  protected void assertEqualIds(final String expectedId, final String actualId, final String collectorClassName,
                                final Node node) throws IllegalArgumentException {
    // actualId must not be null, or this throws NullPointerException instead of
    // IllegalArgumentException.
    if (!actualId.equals(expectedId)) {
      String nodePath = JcrUtils.getNodePathQuietly(node);
      String message = ErrorMessagesFactory.createFoundUnexpectedCollectorIdMessage(collectorClassName, expectedId, actualId, nodePath);
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Walks from the runtime class up to AbstractCollector. At each parameterized superclass it maps
   * that class's type parameter names to their arguments. For example, DocumentPropertyCollector
   * resolves through AbstractTermsFrequencyCollector's declaration to T =
   * TermsFrequencyTargetingDataImpl and U = TermsFrequencyTargetingRequestData.
   */
  Map<String, Type> getTypeVariables() {

    Map<String, Type> typeVariables = Collections.emptyMap();

    Class<?> clazz = getClass();
    while (clazz != Object.class) {
      final Type type = clazz.getGenericSuperclass();
      if (type instanceof ParameterizedType) {
        final ParameterizedType pType = (ParameterizedType) type;

        final Map<String, Type> variables = new HashMap<>();
        final Type[] actualTypeArguments = pType.getActualTypeArguments();
        final Class<?> rawType = (Class<?>) pType.getRawType();
        final TypeVariable<? extends Class<?>>[] typeParameters = rawType.getTypeParameters();
        for (int i = 0; i < typeParameters.length; i++) {
          final String name = typeParameters[i].getName();
          final Type actualTypeArgument = actualTypeArguments[i];
          if (actualTypeArgument instanceof TypeVariable) {
            final TypeVariable<?> variable = (TypeVariable<?>) actualTypeArgument;
            // An argument that is itself a type variable is looked up in the map built one level
            // below. It becomes null if it was never bound there.
            variables.put(name, typeVariables.get(variable.getName()));
          } else {
            variables.put(name, actualTypeArgument);
          }
        }

        // The map is replaced, not merged, so only the current level's parameter names are kept.
        typeVariables = variables;

        if (pType.getRawType() == AbstractCollector.class) {
          break;
        }
      }
      clazz = clazz.getSuperclass();
    }

    return typeVariables;
  }

  /**
   * Convenience method to check if tracking is enabled by {@link TrackingPolicy} - interface
   */
  protected boolean isTrackingEnabled(final HttpServletRequest request) {
    // An absent attribute means tracking is on. A non-Boolean attribute value throws
    // ClassCastException.
    return Optional.ofNullable((Boolean) request.getAttribute(TrackingPolicy.REQUEST_ATTRIBUTE_TRACKING_ENABLED))
      .orElse(true);
  }
}
