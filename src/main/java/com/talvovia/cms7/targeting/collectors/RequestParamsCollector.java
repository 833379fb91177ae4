/*
 * Picks a configured subset of HTTP request parameters out of each request. Nothing is written to
 * targeting data, because updateTargetingData returns the stored data unchanged. The parameter
 * names come from the config node's params property. Keys are passed through a
 * CollectorKeyConverter built from '.', '_' and those names.
 */
package com.talvovia.cms7.targeting.collectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.talvovia.cms7.targeting.data.VoidTargetingData;
import com.talvovia.cms7.targeting.util.CollectorKeyConverter;
import com.talvovia.cms7.targeting.util.FlexiblePropertyGetter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This collector collects specific HTTP request parameters.
 */
public class RequestParamsCollector extends AbstractCollector<VoidTargetingData, RequestParamsCollector.RequestParameters> {

    /**
     * Linked hash map with proper support for Jackson ObjectMapper.
     */
    public static class RequestParameters extends LinkedHashMap<String, String[]> {

        /**
         * Marks this no-arg constructor as the one Jackson uses to create the map when reading it
         * back.
         */
        @JsonCreator
        public RequestParameters() {
        }
        public RequestParameters(final Map<String, String[]> orig) {
            super(orig);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(RequestParamsCollector.class);

    public static final String ID = "parameters";
    public static final String PARAMS_CONFIG_PROP = "params";

    /**
     * Parameter names to keep; as a set, repeated names in the configuration collapse to one.
     */
    private final Set<String> paramsToCollect;
    private final UnaryOperator<String> dotToUnderscore;

    public RequestParamsCollector(final String id, final Node node) throws RepositoryException {
        super(id);
        assertEqualIds(ID, id, RequestParamsCollector.class.getSimpleName(), node);

        // Each configured value is read as a string and gathered into the set.
        this.paramsToCollect = FlexiblePropertyGetter.get(node, PARAMS_CONFIG_PROP, (Value v) -> v.getString())
                .stream()
                .collect(Collectors.toSet());

        // With no names configured, every request yields an empty map.
        if (paramsToCollect.size() == 0) {
            log.info("No {} property on {}, no request parameters will be logged!", PARAMS_CONFIG_PROP, node.getPath());
        }

        dotToUnderscore = new CollectorKeyConverter('.', '_', paramsToCollect);
    }

    @Override
    public RequestParameters getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, VoidTargetingData previousTargetingData) {
        // Each kept value is the request's own String array.
        final RequestParameters params = new RequestParameters(request.getParameterMap());
        // Example: with {q} configured, a request with q=x and z=1 keeps only q, stored under the
        // key the converter gives for "q". If two kept names convert to the same key,
        // Collectors.toMap throws IllegalStateException.
        return new RequestParameters(params.keySet()
                .stream().filter(paramsToCollect::contains)
                .collect(Collectors.toMap(dotToUnderscore, params::get)));
    }

    @Override
    public VoidTargetingData updateTargetingData(VoidTargetingData targetingData, RequestParameters requestData) throws IllegalArgumentException {
        // dummy collector, does not actually process the collected data
        return targetingData;
    }
}
