/*
 * Serves two JSON endpoints for the editor: one lists global personas taken from the channel's
 * persona configuration node, the other lists component personas for variant ids posted by the
 * client. Both load personas from the configuration service, using a locale parsed from the query
 * parameter. Each wraps them in a PersonasRepresentation subclass and returns its list as an
 * array. setConfigurationService must be called before any request, because both endpoints read
 * from the service.
 */
package com.talvovia.cms7.targeting.templatecomposer.services;

import com.talvovia.cms7.targeting.Configuration;
import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.model.AlterEgo;
import com.talvovia.cms7.targeting.model.ComponentPersona;
import com.talvovia.cms7.targeting.templatecomposer.model.ComponentPersonasRepresentation;
import com.talvovia.cms7.targeting.templatecomposer.model.GlobalPersonasRepresentation;
import com.talvovia.cms7.targeting.templatecomposer.model.PersonasRepresentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.IgnoreLock;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.hippoecm.hst.pagecomposer.jaxrs.services.AbstractConfigResource;
import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides services to list persona variants in the Template Composer editor.
 *
 * @see AbstractConfigResource
 */
@Path("/targeting:personas/")
public class PersonaVariantsResource extends AbstractConfigResource {

    private static Logger log = LoggerFactory.getLogger(PersonaVariantsResource.class);

    /**
     * Set through the setter; both endpoints fetch the current configuration from it on every
     * call.
     */
    private ConfigurationService configurationService;

    public void setConfigurationService(final ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @GET
    @Path("/globalvariants")
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed("hippo:channel-viewer")
    public Response globalVariants(@Context HttpServletRequest servletRequest,
            @QueryParam("locale") String localeString) {

        try {
            // The children of this node are the per-persona settings; they supply both the variant
            // ids and the alter ego names below.
            final Node personasNode = getPageComposerContextService().getRequestConfigNode("targeting:personas");
            final List<String> globalVariantIds = getVariantIdsForGlobalPersona(personasNode);
            final Configuration configuration = configurationService.getConfiguration();
            // The ids always end with hippo-alter-ego and hippo-default, which
            // getVariantIdsForGlobalPersona appends.
            final List<ComponentPersona> componentPersonas = configuration.getComponentPersonasWithVariantSuffix(globalVariantIds, getLocale(localeString));
            GlobalPersonasRepresentation globalPersonas = new GlobalPersonasRepresentation(componentPersonas, getAlterEgoNames(personasNode));
            return ok("Global personas loaded successfully", globalPersonas);
        } catch (RepositoryException e) {
            log.error("Failed to load global personas", e);
            return error("Could not load global personas", e);
        }
    }

    /**
     * Unwraps the representation to a plain array of its personas so the response body is the list
     * itself, then hands off to the inherited ok(message, Object).
     */
    private Response ok(final String message, @SuppressWarnings("rawtypes") final PersonasRepresentation personasRepresentation) {
        @SuppressWarnings("unchecked")
        final Object personaArray = personasRepresentation.getPersonas().toArray();
        return ok(message, personaArray);
    }

    @IgnoreLock
    @POST
    @Path("/componentvariants")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed("hippo:channel-viewer")
    public Response componentVariants(List<String> variants, @QueryParam("locale") String localeString) {

        // A new list with escaped quotes restored, so adding to it below leaves the caller's list
        // untouched.
        final List<String> unescapedVariants = unescape(variants);
        // Adds the default variant only when it is absent, so it is requested exactly once.
        if (!unescapedVariants.contains("hippo-default")) {
            unescapedVariants.add("hippo-default");
        }

        final Configuration configuration = configurationService.getConfiguration();
        final List<ComponentPersona> componentPersonas = configuration.getComponentPersonasWithVariantSuffix(unescapedVariants, getLocale(localeString));
        final ComponentPersonasRepresentation componentPersonasRepresentation = new ComponentPersonasRepresentation(componentPersonas);
        return ok("Component personas loaded successfully", componentPersonasRepresentation);
    }

    /**
     * Parses strings such as "en_US"; a malformed string logs a warning and falls back to the JVM
     * default locale.
     */
    private Locale getLocale(final String localeString) {
        Locale locale;
        try {
            locale = LocaleUtils.toLocale(localeString);
        } catch (IllegalArgumentException e) {
            log.warn("Illegal locale format: '{}', using the default locale instead", localeString);
            locale = Locale.getDefault();
        }
        return locale;
    }

    private List<String> unescape(final List<String> variants) {
        final List<String> result = new ArrayList<>(variants.size());
        for (String variant : variants) {
            result.add(unescape(variant));
        }
        return result;
    }

    /**
     * Replaces each backslash-quote pair with a plain quote, so a\"b becomes a"b.
     */
    private String unescape(final String variant) {
        return StringUtils.replace(variant, "\\\"", "\"");
    }

    /**
     * Keeps the names of child nodes whose targeting:alterego property points to a configured
     * alter ego with non-empty targeting data. Children without the property are skipped with a
     * debug message; those whose alter ego is missing or has no data are skipped without one. The
     * two fixed ids are appended last, so the result always has at least two entries.
     */
    private List<String> getVariantIdsForGlobalPersona(final Node node) throws RepositoryException {
        final NodeIterator iter = node.getNodes();
        final List<String> variantIds = new ArrayList<>();
        while (iter.hasNext()) {
            final Node child = iter.nextNode();
            if (!child.hasProperty("targeting:alterego")) {
                log.debug("Skip persona '{}' as global persona as no alter ego is defined", child.getName());
                continue;
            }
            final String alterEgoId = child.getProperty("targeting:alterego").getString();
            // The configuration is fetched again for each child rather than once per request.
            AlterEgo alterEgo = configurationService.getConfiguration().getAlterEgos().get(alterEgoId);
            if (alterEgo != null && alterEgo.getTargetingData() != null && !alterEgo.getTargetingData().isEmpty()) {
                variantIds.add(child.getName());
            }
        }
        variantIds.add("hippo-alter-ego");
        variantIds.add("hippo-default");
        return variantIds;
    }

    /**
     * Maps each child node name to its targeting:name property, or to an empty string when the
     * property is missing. GlobalPersonasRepresentation then drops any persona whose mapped name
     * is blank.
     */
    private Map<String, String> getAlterEgoNames(final Node personasNode) throws RepositoryException {
        final Map<String, String> alterEgoNames = new HashMap<>();
        for (Node eachPersona : new NodeIterable(personasNode.getNodes())) {
            alterEgoNames.put(eachPersona.getName(), JcrUtils.getStringProperty(eachPersona, "targeting:name", ""));
        }
        return alterEgoNames;
    }
}
