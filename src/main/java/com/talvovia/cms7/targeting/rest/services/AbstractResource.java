package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.rest.model.ExtResponse;

import java.util.concurrent.atomic.AtomicLong;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientException;

/**
 * Base for targeting REST resources that wraps results in an ExtResponse envelope with a success
 * flag, message and data.
 */
public abstract class AbstractResource {

    private static final AtomicLong lastNodeNumber = new AtomicLong();

    protected ConfigurationService configurationService;

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * Returns 200 with the data wrapped in a successful envelope; no error code is set.
     */
    protected static <T> Response ok(T data) {
        final ExtResponse<T> extResponse = new ExtResponse<>(true, null, data);
        return Response.ok().entity(extResponse).build();
    }

    protected static Response okMessage(String message) {
        final ExtResponse<Object> extResponse = new ExtResponse<>(true, message, null);
        return Response.ok().entity(extResponse).build();
    }

    /**
     * Returns 200 with the entity as is, without the ExtResponse envelope.
     */
    protected static Response okEntity(Object entity) {
        return Response.ok().entity(entity).build();
    }


    protected static <T> Response created(T data) {
        final ExtResponse<T> extResponse = new ExtResponse<>(true, null, data);
        return respond(extResponse, Response.Status.CREATED);
    }

    protected static <T> Response notFound(String message) {
        final ExtResponse<T> extResponse = new ExtResponse<>(false, message, null);
        return respond(extResponse, Response.Status.NOT_FOUND);
    }

    protected static <T> Response conflict(String message) {
        final ExtResponse<T> extResponse = new ExtResponse<>(false, message, null);
        return respond(extResponse, Response.Status.CONFLICT);
    }

    protected static <T> Response unauthorized(String message) {
        final ExtResponse<T> extResponse = new ExtResponse<>(false, message, null);
        return respond(extResponse, Response.Status.UNAUTHORIZED);
    }

    /**
     * Unlike the other error helpers this does not go through respond, so no error code is set on
     * the envelope.
     */
    protected static <T> Response serverError(String message) {
        final ExtResponse<T> extResponse = new ExtResponse<>(false, message, null);
        return Response.serverError().entity(extResponse).build();
    }

    /**
     * The error code is set here from the client error name, then overwritten by respond with
     * BAD_REQUEST.
     */
    protected static Response badRequest(ClientException e) {
        final ExtResponse<?> extResponse = new ExtResponse<>(false, e.toString(), e.getParameterMap());
        extResponse.setErrorCode(e.getError().name());
        return respond(extResponse, Response.Status.BAD_REQUEST);
    }

    /**
     * Derives the error code from the reason phrase, for example "Not Found" becomes NOT_FOUND.
     */
    private static <T> Response respond(ExtResponse<T> extResponse, Response.Status status) {
        extResponse.setErrorCode(status.getReasonPhrase().replace(' ', '_').toUpperCase());
        return Response.status(status).entity(extResponse).build();
    }

    /**
     * Add a node with a systemgenerated unique number: eg addUniqueNumberedNode(node "foo", "targeting:characteristic", "bar"), could result in node "bar-1329733094660"
     * <p>This method makes till 10 attempt at generating a unique number, if THAT still fails, throws an {@link javax.jcr.ItemExistsException}</p>
     *
     * @param parent     the parent node to which to add the node
     * @param primaryType the primaryType of the {@link javax.jcr.Node} to add.
     * @param namePrefix the namePrefix to use
     * @return the new {@link javax.jcr.Node} with a name {namePrefix}-{NUMBER}
     * @throws javax.jcr.RepositoryException         in case no unique number could be generated in 10 attempts,
     *                                     a {@link javax.jcr.ItemExistsException} is thrown
     * @throws IllegalArgumentException    if the namePrefix is null or empty
     */
    protected static Node addUniqueNumberedNode(Node parent, String primaryType, String namePrefix) throws RepositoryException, IllegalArgumentException {

        // Checked before stripping, so a prefix that becomes empty after stripping still passes
        // and yields a name like "-1329733094660".
        if (StringUtils.isBlank(namePrefix)) {
            throw new IllegalArgumentException("namePrefix not allowed to be null or empty");
        }

        // Counts attempts from 1; the tenth failing addNode raises ItemExistsException.
        int tries = 1;
        // strip any unallowed characters
        namePrefix = namePrefix.toLowerCase().replaceAll("[^a-z0-9]", "");
        // Each try takes a fresh number, so a retry does not repeat the name that collided.
        while (true) {
            String name = createUniqueNumberedNodeName(namePrefix);
            try {
                return parent.addNode(name, primaryType);
            } catch (ItemExistsException e) {
                tries++;
                if (tries > 10) {
                    throw new ItemExistsException("Cannot add a new unique numbered child node '" + name + "' to " + parent.getPath(), e);
                }
            }
        }
    }

    /**
     * Whether the parent has a child node of the given name: a relative path that reaches any other
     * node, such as "../x", names no child.
     */
    protected static boolean hasChildNode(Node parent, String name) throws RepositoryException {
        return name != null && parent.hasNode(name) && parent.getNode(name).getParent().isSame(parent);
    }

    /**
     * The number is the current time in milliseconds, or one more than the last number taken when
     * that is not earlier, so no two names made here are the same.
     */
    private static String createUniqueNumberedNodeName(String namePrefix) throws RepositoryException {
        long nr = lastNodeNumber.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        return namePrefix + "-" + nr;
    }

}
