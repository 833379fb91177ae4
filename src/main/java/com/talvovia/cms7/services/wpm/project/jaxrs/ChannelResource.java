/*
 * Serves the channels for the caller's host as JSON. Both endpoints take the host from the session
 * request context provider and ask the channel service for a stream of channels. They sort that
 * stream by name and return it as a list. The two setters must both be called before any request
 * arrives, because each endpoint uses both fields without checking them.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import com.talvovia.cms7.services.wpm.project.ProjectChannelService;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.talvovia.cms7.services.hst.Channel;
import org.talvovia.repository.jaxrs.api.SessionRequestContextProvider;

@Produces(MediaType.APPLICATION_JSON)
@Path("/")
public class ChannelResource {

    /**
     * Called on every request, so the channel service is looked up when a request comes in rather
     * than when the resource is built.
     */
    private Supplier<ProjectChannelService> projectChannelServiceSupplier;
    private SessionRequestContextProvider sessionRequestContextProvider;

    public void setProjectChannelServiceSupplier(final Supplier<ProjectChannelService> projectChannelServiceSupplier) {
        this.projectChannelServiceSupplier = projectChannelServiceSupplier;
    }

    public void setSessionRequestContextProvider(final SessionRequestContextProvider sessionRequestContextProvider) {
        this.sessionRequestContextProvider = sessionRequestContextProvider;
    }

    @GET
    @Path("/")
    public Collection<Channel> getChannels(@Context HttpServletRequest servletRequest) {
        String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        // The filter `c -> true` accepts every channel, so only the host limits the result.
        return getProjectChannelService()
                .getChannels(hostname, c -> true)
                .sorted(Comparator.comparing(Channel::getName))
                .collect(Collectors.toList());
    }

    /**
     * Same host lookup and sorting as the root endpoint, but the service's live-channel query
     * chooses which channels are returned.
     */
    @GET
    @Path("/live")
    public Collection<Channel> getLiveChannels(@Context HttpServletRequest servletRequest) {
        final String hostname = sessionRequestContextProvider.getFarthestRequestHost(servletRequest);
        return getProjectChannelService().getLiveChannels(hostname)
                .sorted(Comparator.comparing(Channel::getName))
                .collect(Collectors.toList());
    }

    private ProjectChannelService getProjectChannelService() {
        return projectChannelServiceSupplier.get();
    }
}
