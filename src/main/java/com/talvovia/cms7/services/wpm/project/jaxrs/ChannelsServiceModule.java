/*
 * Plugs the channel REST resource into the JSON service module base class. Each call to
 * getRestResource builds a new ChannelResource and wires it with the given context provider and a
 * channel service supplier.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import com.talvovia.cms7.services.wpm.project.ProjectChannelService;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.jaxrs.api.JsonResourceServiceModule;
import org.talvovia.repository.jaxrs.api.SessionRequestContextProvider;

/**
 * REST API for retrieving (channel) configurations
 */
public class ChannelsServiceModule extends JsonResourceServiceModule {
    @Override
    protected Object getRestResource(final SessionRequestContextProvider sessionRequestContextProvider) {
        final ChannelResource channelResource = new ChannelResource();
        channelResource.setSessionRequestContextProvider(sessionRequestContextProvider);
        // The lambda runs the registry lookup again each time the supplier is called, so the
        // resource finds whichever service is registered at request time.
        channelResource.setProjectChannelServiceSupplier(() ->
                HippoServiceRegistry.getService(ProjectChannelService.class));
        return channelResource;
    }
}
