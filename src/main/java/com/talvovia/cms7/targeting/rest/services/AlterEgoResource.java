/*
 * Serves REST endpoints that read and change the alter ego targeting data of the CMS visitor for
 * the current request, all needing the viewer privilege on the alter egos node. Each endpoint
 * first asks the visitor service for the visitor of the request and response and casts it to
 * CmsVisitor. GET and POST both end in getAlterEgoTargetingDataResponse, which reports, per
 * collector, either the alter ego data or the visitor's own data. DELETE on the root clears the
 * visitor, and DELETE on a collector resets only that collector's alter ego data.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.CmsVisitor;
import com.talvovia.cms7.targeting.VisitorService;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.rest.model.AlterEgoTargetingDataRepresentation;
import com.talvovia.cms7.targeting.rest.model.ExtListRepresentation;
import com.talvovia.cms7.targeting.rest.model.ExtListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.cms7.targeting.rest.security.TargetingPrivileges.TARGETING_VIEWER_PRIVILEGE_NAME;

@Path("/alterego/")
public class AlterEgoResource extends AbstractResource {

    private static final Logger log = LoggerFactory.getLogger(AlterEgoResource.class);

    /**
     * Must be set before any request arrives; each endpoint casts the visitor it returns to
     * CmsVisitor, so a visitor of another type fails with a ClassCastException.
     */
    private VisitorService cmsVisitorService;

    public void setCmsVisitorService(VisitorService cmsVisitorService) {
        this.cmsVisitorService = cmsVisitorService;
    }

    @GET
    @Path("/")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:alteregos")
    public Response getTargetingData(@Context final HttpServletRequest request,
                                     @Context final HttpServletResponse response,
                                     @QueryParam("collectors") final String collectorIds) {

        // A request without "collectors" asks for no collector's data.
        List<String> collectorIdList = Arrays.asList(StringUtils.split(StringUtils.defaultString(collectorIds), ','));

        CmsVisitor visitor = (CmsVisitor) cmsVisitorService.getVisitor(request, response);
        // The reply lists the collector ids in the order given, and an id given twice appears
        // twice; empty entries, as in "a,,b", are dropped by the split.
        return getAlterEgoTargetingDataResponse(visitor, collectorIdList);
    }

    @POST
    @Path("/")
    @Consumes("application/json")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:alteregos")
    public Response setTargetingData(@Context final HttpServletRequest request,
                                     @Context final HttpServletResponse response,
                                     final ExtListRepresentation<AlterEgoTargetingDataRepresentation> targetingDataList) {

        CmsVisitor visitor = (CmsVisitor) cmsVisitorService.getVisitor(request, response);
        // Every item is applied before the reply is built, so the reply shows the visitor's state
        // after all changes rather than echoing the request body.
        List<AlterEgoTargetingDataRepresentation> representations = targetingDataList.getItems();
        for (AlterEgoTargetingDataRepresentation targetingData : representations) {
            String collectorId = targetingData.getCollectorId();
            TargetingData alteredData = targetingData.getData();
            log.info("Setting alter ego targeting data of collector '{}' to '{}'", collectorId, alteredData);
            visitor.setAlterEgoTargetingData(collectorId, alteredData);
        }

        // return representation of modified TargetingData
        Collection<String> collectorIds = new ArrayList<>(representations.size());
        // The reply covers exactly the collectors named in the request, in request order,
        // duplicates included.
        for (AlterEgoTargetingDataRepresentation representation : representations) {
            collectorIds.add(representation.getCollectorId());
        }

        return getAlterEgoTargetingDataResponse(visitor, collectorIds);
    }

    /**
     * Builds one representation per collector id. If the alter ego map has the key, even with a
     * null value, that data is reported with the flag true; otherwise the visitor's own data is
     * reported with false, which is null for a collector known to neither map. For ids [a, b] with
     * only a altered, the list is (a, alter ego data, true), (b, own data, false).
     */
    private Response getAlterEgoTargetingDataResponse(CmsVisitor visitor, final Collection<String> collectorIds) {
        Map<String, TargetingData> visitorTargetingData = visitor.getTargetingData();
        Map<String, TargetingData> alterEgoTargetingData = visitor.getAlterEgoTargetingData();
        List<AlterEgoTargetingDataRepresentation> representations = new ArrayList<>(collectorIds.size());
        for (String collectorId : collectorIds) {
            if (alterEgoTargetingData.containsKey(collectorId)) {
                representations.add(
                        new AlterEgoTargetingDataRepresentation(collectorId, alterEgoTargetingData.get(collectorId), true));
            } else {
                representations.add(
                        new AlterEgoTargetingDataRepresentation(collectorId, visitorTargetingData.get(collectorId), false));
            }
        }

        // The same success message is sent for reads as for writes.
        ExtListResponse<AlterEgoTargetingDataRepresentation> alteredTargetingDataList =
                new ExtListResponse<>(true, "Set alter ego data");
        alteredTargetingDataList.setItems(representations);
        // The list response is sent as the entity itself, not wrapped in an ExtResponse.
        return okEntity(alteredTargetingDataList);
    }

    @DELETE
    @Path("/")
    @Consumes("application/json")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:alteregos")
    public Response newAlterEgo(@Context final HttpServletRequest request,
                                @Context final HttpServletResponse response) {
        log.info("Creating new alter ego");

        CmsVisitor visitor = (CmsVisitor) cmsVisitorService.getVisitor(request, response);
        // A new alter ego is started by clearing the visitor; the reply carries only a message and
        // no data.
        visitor.clear();

        return okMessage("Created new alter ego");
    }

    @DELETE
    @Path("/{collector}")
    @Consumes("application/json")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:alteregos")
    public Response resetTargetingData(@Context final HttpServletRequest request,
                                       @Context final HttpServletResponse response,
                                       @PathParam("collector") String collectorId) {
        log.info("Resetting alter ego targeting data of collector '{}'", collectorId);

        CmsVisitor visitor = (CmsVisitor) cmsVisitorService.getVisitor(request, response);
        visitor.resetAlterEgoTargetingData(collectorId);
        // This is read after the reset, so the reply shows the visitor's own data for this
        // collector with the flag false, or null if the visitor has none.
        TargetingData targetingData = visitor.getTargetingData().get(collectorId);

        AlterEgoTargetingDataRepresentation resetRepresentation =
                new AlterEgoTargetingDataRepresentation(collectorId, targetingData, false);
        // Unlike the other endpoints, this returns a single representation rather than a list.
        return okEntity(resetRepresentation);
    }

}
