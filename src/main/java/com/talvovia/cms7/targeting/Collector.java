package com.talvovia.cms7.targeting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvovia.cms7.targeting.data.TargetingData;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * A Collector implementation collects the current visitor's actual request data, those are the request data which are
 * needed according to the (component) persona configuration to collect the visitor targeting data.
 * @param <T> the type the targeting data (long term data) the collector collects
 * @param <U> the type the request data (short term data) the collector collects for updating the targeting data
 */
public interface Collector<T extends TargetingData, U> {

    /**
     * Identifier under which the collector is looked up through Configuration.getCollector.
     */
    String getId();

    /**
     * Collect the actual targeting data based on the request context and the current targeting data
     * @param request the servlet request
     * @param newVisitor whether this request comes from a visitor unknown to us based on the current targeting data
     * @param newVisit whether this request comes from a new visit
     * @param current the current target data which might have been collected by other collectors
     *
     * @return a collector-specific implementation useful for {@link #updateTargetingData(TargetingData, Object)}
     * @throws IllegalArgumentException in case the current targetingData has an unsuitable targeting data from a persona perspective
     */
    U getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, T current);

    /**
     * Update the current visitor's targeting data with given collected request data
     * @param current the current visitor targeting data
     * @param updates the current visitor's request data _only_ as for the current request.
     * @return the updated visitors targeting data updated based on the given {@code updates}
     * @throws IllegalArgumentException in case the given {@code updates} is not suitable for creating updates, and
     * updates cannot be returned
     */
    T updateTargetingData(T current, U updates) throws IllegalArgumentException;

    /**
     * Called when this Collector instance is going to be disposed.
     */
    void dispose();

    /**
     * Rebuilds stored long term targeting data from its JSON form; it must read back what
     * convertTargetingDataToJson writes.
     */
    T convertJsonToTargetingData(ObjectNode json, ObjectMapper mapper)
            throws IOException;

    /**
     * Serializes targeting data for storage, in the form convertJsonToTargetingData expects to
     * read back.
     */
    JsonNode convertTargetingDataToJson(T targetingData, ObjectMapper mapper)
            throws IOException;

    /**
     * Rebuilds short term request data from JSON; it pairs with convertRequestDataToJson the same
     * way the targeting data methods pair.
     */
    U convertJsonToRequestData(JsonNode json, ObjectMapper mapper)
            throws IOException;

    JsonNode convertRequestDataToJson(U requestData, ObjectMapper mapper)
            throws IOException;

    /**
     * The concrete TargetingData subclass this collector produces, for example to pick the filters
     * returned by Configuration.getTargetingDataFilters.
     */
    Class<? extends TargetingData> getTargetingDataType();

    /**
     * Raw Class, so the request data type U is not checked against it by the compiler.
     */
    Class getRequestDataType();
}
