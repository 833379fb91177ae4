package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The visitor service lets you get information about a Visitor, for example as identified by a cookie.
 */
public interface VisitorService {

    /**
     * Get the latest posible visitor entries from the visitor repository.
     * The amount of entries is dependent on the {@code from} parameter; if the {@code from} timestamp is smaller the
     * more visitor entries will be returned. The {@code maxResults} parameter limits the results if there are more entries available.
     *
     * @param from       The timestamp to start getting entries from (there can be more recent entries).
     * @param maxResults The maximum amount of visitors to collect.
     * @return a list of {@link Visitor}s from most recent to less recent.
     * @throws IllegalStateException if the service is not (fully) initialized yet.
     */
    Iterable<Visitor> getLatestVisitors(long from, int maxResults) throws IllegalStateException, DataStoreTimeoutException, VisitorServiceException;

    /**
     * Get a {@link Visitor} with the specified {@code visitorId}. If no {@link Visitor} could be found, a new one with that id will be created.
     * The new Visitor's bean will NOT be persisted automatically. It is the responsibility of the caller to save it.
     *
     * @param visitorId The id for the new visitor
     * @return The found {@link Visitor}, or a newly created one with that id.
     * @throws IllegalStateException if the service is not (fully) initialized yet.
     */
    Visitor getVisitor(String visitorId) throws IllegalStateException, DataStoreTimeoutException, VisitorServiceException;

    /**
     * Read the visitor cookie from the {@code request}. If the {@link HttpServletResponse} is not {@code null}, a visitor cookie will be set if it
     * did not exist yet and the consent cookie value permits this.
     * @param request the request to get the cookie from.
     * @param response the response to set the cookie on, can be {@code null}.
     * @return a visitor if the cookie already existed (or was created if the {@code response} was not {@code null}),
     * {@code null} otherwise (for example if the response was null).
     * @throws IllegalStateException if the service is not (fully) initialized yet.
     */
    Visitor getVisitor(HttpServletRequest request, HttpServletResponse response) throws IllegalStateException, DataStoreTimeoutException, VisitorServiceException;

    /**
     * Get the visitor information from the repository. If no visitor was found, a new one will be created (and returned).
     * If the {@code response} parameter is not {@code null} a new cookie will be added to the response if the existing
     * one is missing or refers to a non-existing visitor.
     * @param request the {@link HttpServletRequest} to read the cookie from
     * @param response the {@link HttpServletResponse} to write the new cookie to. Can be {@code null}.
     * @return The {@link com.talvovia.cms7.targeting.VisitorInfo} that contains the visitor and the latest requests they did,
     * if a cookie was found in the request.
     */
    VisitorInfo getVisitorInfo(HttpServletRequest request, HttpServletResponse response);

    /**
     * Get the visitor information from the repository.
     * @param visitorId the id of the visitor to get information for.
     * @return The {@link com.talvovia.cms7.targeting.VisitorInfo} that contains the visitor and the latest requests they did
     */
    VisitorInfo getVisitorInfo(String visitorId);

    /**
     * Deletes visitor cookie from the response (set to expire immediately). If a root path is
     * configured for the targeting configuration it will be explicitly assigned to the cookie else
     * the cookie will retain the path from the request.
     * @param request the {@link HttpServletRequest} in order to try and retrieve the root path
     * @param response the {@link HttpServletResponse} on which the cleared cookie will be set
     */
    void deleteVisitorCookie(HttpServletRequest request, HttpServletResponse response);

    /**
     * Deletes the consent cookie from the response (set to expire immediately). If a root path is
     * configured for the targeting configuration it will be explicitly assigned to the cookie else
     * the cookie will retain the path from the request.
     * @param request the {@link HttpServletRequest} in order to try and retrieve the root path
     * @param response the {@link HttpServletResponse} on which the cleared cookie will be set
     */
    void deleteConsentCookie(HttpServletRequest request, HttpServletResponse response);
}
