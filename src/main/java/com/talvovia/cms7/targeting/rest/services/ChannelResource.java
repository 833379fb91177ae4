/*
 * Serves two read-only JSON endpoints, both needing the viewer privilege on the targeting root,
 * that pass their work to ChannelUtil: one lists the live channels, and the other returns page
 * suggestions for a mount.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.experiments.service.utils.ChannelUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.talvovia.cms7.services.hst.Channel;

import static com.talvovia.cms7.targeting.rest.security.TargetingPrivileges.TARGETING_VIEWER_PRIVILEGE_NAME;

@Path("/channels")
@Produces(MediaType.APPLICATION_JSON)
public class ChannelResource {

    @GET
    @Path("/")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting")
    public Response getChannels() {
        // Only channels with no getBranchOf value are kept, so a branch of another channel is
        // never listed.
        final List<Channel> channels = ChannelUtil.getLiveChannels()
                .stream()
                .filter(channel -> channel.getBranchOf() == null)
                .collect(Collectors.toList());

        return Response.status(Response.Status.OK).entity(channels).build();
    }

    @GET
    @Path("/targetpages/{mountId}")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting")
    public Response getTargetPages(@PathParam("mountId") String mountId, @QueryParam("suggestfor") String targetPagePrefix) {
        // Wrapping the list in a map makes the reply a JSON object with the single key
        // "suggestions"; when the suggestfor parameter is absent, null is passed on as the prefix.
        final Map<String, Object> result = new HashMap<>();
        final List<String> pageSuggestions = ChannelUtil.getTargetPages(mountId, targetPagePrefix);
        result.put("suggestions", pageSuggestions);

        return Response.status(Response.Status.OK).entity(result).build();
    }
}
