/*
 * Serves REST endpoints that read visitor data from a VisitorService: a list of the latest
 * visitors, one visitor's details and one visitor's request log. The service arrives through
 * setVisitorService, and each endpoint checks for it first and answers with a server error while
 * it is unset. Visitors are converted to JSON representations using the configuration service from
 * the base resource. The list endpoint reports store failures as server errors, whereas the two
 * per-visitor endpoints log them at debug level and answer with an empty body.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.google.common.collect.Lists;
import com.talvovia.cms7.targeting.Visitor;
import com.talvovia.cms7.targeting.VisitorService;
import com.talvovia.cms7.targeting.VisitorServiceException;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.rest.model.ExtListRepresentation;
import com.talvovia.cms7.targeting.rest.model.VisitorDetailsRepresentation;
import com.talvovia.cms7.targeting.rest.model.VisitorRepresentation;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.StreamSupport;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor Resource.
 */
@Path("/visitors/")
public class VisitorResource extends AbstractResource {

    private static final Logger log = LoggerFactory.getLogger(VisitorResource.class);

    /**
     * Null until setVisitorService is called, which is why every endpoint checks it before use.
     */
    private VisitorService visitorService;

    public void setVisitorService(VisitorService visitorService) {
        this.visitorService = visitorService;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting")
    public Response getVisitors() {
        if (this.visitorService == null ) {
            log.warn("Cannot look up visitors because the visitor registry is null");
            return serverError("Cannot look up visitors because there is no visitor registry");
        }

        ExtListRepresentation<VisitorRepresentation> visitorList = new ExtListRepresentation<>();

        // Caps the number of visitors requested and presizes the representation list.
        int limit = 50;

        // start is used for two timings: first the store lookup, then, after the reset, building
        // the representations. Each timing is logged at debug level.
        long start = System.currentTimeMillis();
        try {
            Iterable<Visitor> visitors = visitorService.getLatestVisitors(System.currentTimeMillis(), limit);
            List<VisitorRepresentation> visitorsRepresentations = new ArrayList<>(limit);
            log.debug("Getting latest visitors took {}ms.", System.currentTimeMillis() - start);
            start = System.currentTimeMillis();
            for (Visitor visitor : visitors) {
                final VisitorRepresentation visitorRepresentation = new VisitorRepresentation()
                        .represent(visitor, configurationService);
                visitorsRepresentations.add(visitorRepresentation);
            }
            log.debug("Populating visitor representations took {} ms.", System.currentTimeMillis() - start);
            visitorList.setItems(visitorsRepresentations);
        } catch (DataStoreTimeoutException | VisitorServiceException e) {
            // A store timeout or a service failure becomes a server error carrying the exception
            // message, so no partial list is returned.
            return serverError(e.getMessage());
        }

        return ok(visitorList);
    }

    @GET
    @Path("/{visitorId}/details")
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting")
    public Response getVisitorDetails(@PathParam("visitorId") String visitorId) {
        if (this.visitorService == null) {
            log.warn("Cannot look up details of visitor {} because the visitor registry is null", visitorId);
            return serverError("Cannot look up details of visitor "+visitorId+" because there is no visitor registry");
        }
        try {
            final Visitor visitor = this.visitorService.getVisitor(visitorId);
            // An unknown visitor and a swallowed failure both end in a 200 response with an empty
            // JSON array, so the status alone does not tell them apart.
            if (visitor != null) {
                return ok(new VisitorDetailsRepresentation().represent(visitor, configurationService));
            }
        } catch (DataStoreTimeoutException | VisitorServiceException e) {
            log.debug("Swallowing anticipated exception", e);
        }
        return ok(Collections.emptyList());
    }

    @GET
    @Path("/{visitorId}/requestlog")
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting")
    public Response getRequestLog(@PathParam("visitorId") String visitorId) {
        if (this.visitorService == null) {
            log.warn("Cannot look up request log of visitor {} because the visitor registry is null", visitorId);
            return serverError("Cannot look up request log of visitor "+visitorId+" because there is no visitor registry");
        }
        try {
            final Visitor visitor = this.visitorService.getVisitor(visitorId);
            if (visitor != null) {
                // Asks for 51 entries relative to the current time. Synthetic entries are removed
                // afterwards, so the response can hold fewer than 51.
                Iterable<RequestLogEntry> logEntries = visitor.getRequestLogEntries(System.currentTimeMillis(), 51);

                ExtListRepresentation<RequestLogEntry> logEntryList = new ExtListRepresentation<>();
                Iterator<RequestLogEntry> filtered = StreamSupport.stream(logEntries.spliterator(), false).filter(logEntry -> !logEntry.isSynthetic()).iterator();
                logEntryList.setItems(Lists.newArrayList(filtered));
                return ok(logEntryList);
            }
            else {
                log.debug("Unknown visitor ID: '{}'", visitorId);
            }
        } catch (DataStoreTimeoutException | VisitorServiceException e) {
            log.debug("Swallowing anticipated exception", e);
        }
        // For an unknown visitor or a swallowed failure this returns an empty
        // ExtListRepresentation, which keeps the shape of the success response, unlike the bare
        // empty list returned by getVisitorDetails.
        return ok(new ExtListRepresentation<>());
    }
}
