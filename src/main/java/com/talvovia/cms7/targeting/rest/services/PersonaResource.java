/*
 * REST endpoints under /personas/ that list personas, find the personas using a target group, save
 * and delete personas, and serve or upload their avatar images. The list endpoints read the
 * configuration held by configurationService. Writes and avatar reads work on the JCR node at
 * configNodePath through the request's session. Every write runs as a TargetingConfigurationChange
 * inside changeConfiguration; each callback saves the session itself, and on failure
 * changeConfiguration discards unsaved changes. Saving a persona writes a persona node, a paired
 * alter-ego node holding JSON targeting data, and a tree of expression nodes built from the
 * persona's rules.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.Configuration;
import com.talvovia.cms7.targeting.data.AlterEgoData;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.AlterEgo;
import com.talvovia.cms7.targeting.model.Expression;
import com.talvovia.cms7.targeting.model.Persona;
import com.talvovia.cms7.targeting.rest.model.AlterEgoTargetingDataRepresentation;
import com.talvovia.cms7.targeting.rest.model.ExpressionConverter;
import com.talvovia.cms7.targeting.rest.model.ExtListRepresentation;
import com.talvovia.cms7.targeting.rest.model.ExtListResponse;
import com.talvovia.cms7.targeting.rest.model.PersonaRepresentation;
import com.talvovia.cms7.targeting.rest.model.RuleRepresentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.hippoecm.repository.util.JcrUtils;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.htmlprocessor.HtmlProcessor;
import org.talvovia.cms7.services.htmlprocessor.HtmlProcessorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/personas/")
public class PersonaResource extends AbstractResource {

    static final String PATH_SUFFIX_AVATAR = "/avatar";

    private static final Logger log = LoggerFactory.getLogger(PersonaResource.class);

    private String configNodePath;
    /**
     * Sent as max-age in the Cache-Control header of avatar responses; it stays 0 if the setter is
     * never called.
     */
    private int avatarMaxAgeSeconds;
    private ObjectMapper objectMapper;
    /**
     * Looked up in HtmlProcessorService on every save to clean the persona's description fields.
     */
    private String audienceDescriptionHtmlProcessorId;

    public void setConfigNodePath(String configNodePath) {
        this.configNodePath = configNodePath;
    }

    public void setAvatarMaxAgeSeconds(int seconds) {
        this.avatarMaxAgeSeconds = seconds;
    }

    public void setObjectMapper(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void setAudienceDescriptionHtmlProcessorId(final String audienceDescriptionHtmlProcessorId) {
        this.audienceDescriptionHtmlProcessorId = audienceDescriptionHtmlProcessorId;
    }

    /**
     * Lists every global persona. The optional comma-separated "collectors" query parameter is
     * passed to each representation, so "a,b" asks for the data of collectors a and b.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting/targeting:personas")
    public Response getPersonas(@QueryParam("collectors") String collectorIds) {
        List<String> collectorIdList = getCollectorIdList(collectorIds);

        List<PersonaRepresentation> personaRepresentations = new ArrayList<>();
        Configuration configuration = configurationService.getConfiguration();
        for (Persona persona : configuration.getGlobalPersonas().values()) {
            personaRepresentations.add(representPersona(persona, collectorIdList));
        }

        ExtListRepresentation<PersonaRepresentation> personaList = new ExtListRepresentation<>();
        personaList.setItems(personaRepresentations);
        return okEntity(personaList);
    }

    private static List<String> getCollectorIdList(String collectorIds) {
        if (collectorIds == null) {
            return Collections.emptyList();
        }
        // StringUtils.split treats adjacent commas as one separator, so "a,,b" gives ["a","b"],
        // and an empty string gives an empty list.
        return Arrays.asList(StringUtils.split(collectorIds, ','));
    }

    private PersonaRepresentation representPersona(Persona persona, List<String> collectorIdList) {
        AlterEgo alterEgo = null;
        Configuration configuration = configurationService.getConfiguration();
        // An alter ego is looked up only when the persona names one; an id missing from the map
        // also yields null.
        if (!StringUtils.isEmpty(persona.getAlterEgoId())) {
            alterEgo = configuration.getAlterEgos().get(persona.getAlterEgoId());
        }
        return new PersonaRepresentation().represent(persona, alterEgo, collectorIdList);
    }

    /**
     * Returns the personas whose expression tree contains, at any depth, a rule on both the given
     * characteristic and target group. They are represented without collector data.
     */
    @GET
    @Path("/usingtargetgroup/{characteristicId}/{targetGroupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting/targeting:personas")
    public Response getPersonasUsingTargetGroup(@PathParam("characteristicId") String characteristicId, @PathParam("targetGroupId") String targetGroupId) {
        List<PersonaRepresentation> personaRepresentations = new ArrayList<>();
        for (Persona persona : configurationService.getConfiguration().getGlobalPersonas().values()) {
            if (containsTargetGroup(persona.getExpression(), characteristicId, targetGroupId)) {
                personaRepresentations.add(representPersona(persona, Collections.emptyList()));
            }
        }

        ExtListRepresentation<PersonaRepresentation> personaList = new ExtListRepresentation<>();
        personaList.setItems(personaRepresentations);
        return okEntity(personaList);
    }

    /**
     * Depth-first search. A RULE leaf matches only when both ids are equal. Every other type,
     * unknown ones included through default, searches its sub-expressions and stops at the first
     * match, so a composite with no sub-expressions gives false.
     */
    private static boolean containsTargetGroup(Expression expression, String characteristicId, String targetGroupId) {
        switch (expression.getType()) {
            case RULE:
                return expression.getCharacteristic().equals(characteristicId)
                    && expression.getTargetGroupId().equals(targetGroupId);
            case AND:
            case OR:
            case NOT:
            default:
                for (Expression subExpression : expression.getSubExpressions()) {
                    if (containsTargetGroup(subExpression, characteristicId, targetGroupId)) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Creates or updates every persona in the body and then saves once, after all of them. The
     * response echoes the same representations, which createOrUpdatePersona has updated with the
     * ids assigned to new personas and the current avatar ids.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:personas")
    public Response persistPersonas(final ExtListRepresentation<PersonaRepresentation> personaList) {
        if (personaList == null) {
            // A body that cannot be mapped arrives as null and is answered with a server error.
            return serverError("Request body cannot be mapped to a list of persona representations");
        }
        return changeConfiguration("persist persona(s)", new TargetingConfigurationChange() {
            @Override
            public Response execute(Node targetingConfig) throws RepositoryException, IOException, IllegalArgumentException {
                Node personasNode = targetingConfig.getNode("targeting:personas");
                Node alterEgosNode = targetingConfig.getNode("targeting:alteregos");
                for (PersonaRepresentation personaRepresentation : personaList.getItems()) {
                    createOrUpdatePersona(personasNode, alterEgosNode, personaRepresentation);
                }
                targetingConfig.getSession().save();
                ExtListResponse<PersonaRepresentation> response = new ExtListResponse<>(true, "OK");
                response.setItems(personaList.getItems());
                return okEntity(response);
            }
        });
    }

    /**
     * A persona whose id names an existing child is updated in place; any other id creates a new
     * node. In both cases the alter ego, the targeting data and the expression tree are fully
     * rewritten.
     */
    private void createOrUpdatePersona(Node personasNode, Node alterEgosNode, PersonaRepresentation persona) throws RepositoryException, IllegalArgumentException, IOException {
        String personaId = persona.getId();
        final String PERSONA_NODETYPE = "targeting:persona";
        Node personaNode;
        if (hasChildNode(personasNode, personaId)) {
            personaNode = personasNode.getNode(personaId);
        } else {
            // A null or blank name falls back to the prefix "unnamed". The name of the new node
            // becomes the persona id and is written back into the representation, so the caller
            // sees it.
            String prefix = Optional.ofNullable(persona.getName()).filter(StringUtils::isNotBlank).orElse("unnamed");
            personaNode = addUniqueNumberedNode(personasNode, PERSONA_NODETYPE, prefix);
            personaId = personaNode.getName();
            persona.setId(personaId);
        }

        // The HTML is cleaned before the properties are written, so the cleaned text is stored. If
        // no processor is found, the text is stored as sent.
        cleanHtmlInFields(persona);
        // A null field leaves the existing property untouched, so an update that omits a field
        // keeps its old value.
        setPropertyIfNotNull(personaNode, "targeting:name", persona.getName());
        setPropertyIfNotNull(personaNode, "targeting:quote", persona.getQuote());
        setPropertyIfNotNull(personaNode, "targeting:description", persona.getDescription());
        setPropertyIfNotNull(personaNode, "targeting:segmentName", persona.getSegmentName());
        setPropertyIfNotNull(personaNode, "targeting:segmentDescription", persona.getSegmentDescription());

        // The alter-ego id is derived from the persona id, so persona "p1" always pairs with
        // "p1-alterego". An existing node with that name is reused.
        String alterEgoId = personaId + "-alterego";
        personaNode.setProperty("targeting:alterego", alterEgoId);
        Node alterEgoNode;
        if (alterEgosNode.hasNode(alterEgoId)) {
            alterEgoNode = alterEgosNode.getNode(alterEgoId);
        } else {
            alterEgoNode = alterEgosNode.addNode(alterEgoId, "targeting:alterego");
        }

        // Only entries with data are kept, and a repeated collector id keeps the last entry. The
        // whole property is replaced, so collectors missing from the request are dropped.
        Map<String, TargetingData> targetingData = new HashMap<>();
        for (AlterEgoTargetingDataRepresentation representation : persona.getAlterEgoData()) {
            if (representation.getData() != null) {
                targetingData.put(representation.getCollectorId(), representation.getData());
            }
        }
        alterEgoNode.setProperty("targeting:targetingdata", objectMapper.writeValueAsString(new AlterEgoData(targetingData)));

        // The old tree is removed first so that createRootExpression can add a fresh node under
        // the same name instead of beside the old one.
        if (personaNode.hasNode("targeting:expression")) {
            Node oldRootExpression = personaNode.getNode("targeting:expression");
            oldRootExpression.remove();
        }
        ExpressionConverter converter = new ExpressionConverter();
        List<RuleRepresentation> rules = persona.getRules();
        Expression expression = converter.fromRuleList(rules);
        createRootExpression(personaNode, expression);

        // Read back from the node so the response shows the stored avatar id, or null when there
        // is none; this is not the DEFAULT_ID fallback.
        String avatarId = JcrUtils.getStringProperty(personaNode, "targeting:avatar", null);
        persona.setAvatar(avatarId);
    }

    /**
     * The processor is looked up on every call. If the second write throws, the segment
     * description is already cleaned but the description is left as sent, because each setter runs
     * straight after its own write.
     */
    private void cleanHtmlInFields(final PersonaRepresentation persona) {
        final HtmlProcessorService htmlProcessorService = HippoServiceRegistry.getService(HtmlProcessorService.class);
        final HtmlProcessor htmlProcessor = htmlProcessorService.getHtmlProcessor(audienceDescriptionHtmlProcessorId);
        if (htmlProcessor == null) {
            log.warn("Cannot find HTML processor '{}', cannot clean HTML in fields of persona '{}'",
                    audienceDescriptionHtmlProcessorId, persona.getId());
            return;
        }
        try {
            String cleanedSegmentDescription = htmlProcessor.write(persona.getSegmentDescription(), Collections.emptyList());
            persona.setSegmentDescription(cleanedSegmentDescription);
            String cleanedPersonaDescription = htmlProcessor.write(persona.getDescription(), Collections.emptyList());
            persona.setDescription(cleanedPersonaDescription);
        } catch (IOException e) {
            log.warn("Error while cleaning HTML in fields of persona '{}' with HTML processor '{}'", persona.getId(), audienceDescriptionHtmlProcessorId);
        }
    }

    private static void setPropertyIfNotNull(Node node, String propertyName, String value) throws RepositoryException {
        if (value != null) {
            node.setProperty(propertyName, value);
        }
    }

    private static void createRootExpression(Node personaNode, Expression expression) throws RepositoryException {
        addExpression(personaNode, expression, "targeting:expression");
    }

    /**
     * Writes one expression as a node named nodeName under parent and returns that node. The NOT
     * case needs the returned node so it can flag it.
     */
    private static Node addExpression(Node parent, Expression expression, String nodeName) throws RepositoryException {
        Node node;
        Expression.Type type = expression.getType();
        switch (type) {
            case RULE:
                String characteristic = expression.getCharacteristic();
                String targetGroupId = expression.getTargetGroupId();
                // For example, characteristic "city" with target group "paris" is stored as
                // "city/paris".
                String targetGroupPath = characteristic + "/" + targetGroupId;
                node = parent.addNode(nodeName, "targeting:rule");
                node.setProperty("targeting:targetgroup", targetGroupPath);
                break;
            case AND:
                node = parent.addNode(nodeName, "targeting:andexpression");
                addChildren(node, expression);
                break;
            case OR:
                node = parent.addNode(nodeName, "targeting:orexpression");
                addChildren(node, expression);
                break;
            // A NOT gets no node of its own; only its first sub-expression is written. Because the
            // flag is toggled rather than set, NOT(NOT(x)) first sets the flag to true and then
            // back to false, so it is stored the same as x.
            case NOT:
                // a negation is stored as a flag on the node of the negated expression
                final Expression negatee = expression.getSubExpressions().get(0);
                node = addExpression(parent, negatee, nodeName);
                final Boolean currentlyNegated = JcrUtils.getBooleanProperty(node, "targeting:negate", false);
                node.setProperty("targeting:negate", !currentlyNegated);
                break;
            default:
                // This IllegalArgumentException is caught by changeConfiguration, which discards
                // the unsaved changes and returns a server error.
                throw new IllegalArgumentException("Unknown expression type " + type);
        }
        return node;
    }

    /**
     * AND and OR children are named "targeting:and" and "targeting:or". Every other child, such as
     * a rule or a NOT, is named by its zero-padded position. count advances for every child, so a
     * rule in third place is named "0000000002" even when an AND comes before it.
     */
    private static void addChildren(Node expressionNode, Expression expression) throws RepositoryException {
        int count = 0;
        for (Expression child : expression.getSubExpressions()) {
            String childNodeName;
            switch (child.getType()) {
                case AND:
                case OR:
                    childNodeName = "targeting:" + child.getType().name().toLowerCase();
                    break;
                default: {
                    childNodeName = String.format("%010d", count);
                    break;
                }
            }
            addExpression(expressionNode, child, childNodeName);
            count++;
        }
    }

    /**
     * Serves a conditional GET with the avatar id as entity tag. A request whose If-None-Match
     * equals that tag gets the builder from evaluatePreconditions, a 304 with no body, so the
     * image is not read. When the persona has no avatar node, the tag is DEFAULT_ID and both
     * getImage and getMimeType return null.
     */
    @GET
    @Path("/{personaId}/avatar")
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting/targeting:personas")
    public Response getAvatar(@PathParam("personaId") String personaId,
                              @Context Request request,
                              @Context HttpServletResponse response) {
        try {
            // A read-only request, so it uses the session directly instead of changeConfiguration;
            // there are no changes to discard.
            Session session = RequestContextProvider.get().getSession();
            Node targetingConfig = session.getNode(configNodePath);

            Node personasNode = targetingConfig.getNode("targeting:personas");

            if (hasChildNode(personasNode, personaId)) {
                Node personaNode = personasNode.getNode(personaId);
                PersonaAvatarDao avatarDao = new PersonaAvatarDao(personaNode);
                String avatarId = avatarDao.getId();
                EntityTag eTag = new EntityTag(avatarId);

                Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);
                if (builder == null) {
                    builder = Response.ok(avatarDao.getImage(), avatarDao.getMimeType());
                    builder.tag(eTag);
                }

                // These headers go straight onto the servlet response, in addition to those of the
                // built Response. With "sandbox", browsers open the image as sandboxed content,
                // and "nosniff" stops them from guessing a type other than the stored MIME type.
                response.setHeader("Cache-Control", "private");
                response.setHeader("Pragma", "private");
                response.setHeader("Expires", "");
                response.setHeader("Content-Security-Policy", "sandbox");
                response.setHeader("X-Content-Type-Options", "nosniff");

                CacheControl cacheControl = new CacheControl();
                // The same max-age is applied to both the 200 and the 304 responses.
                cacheControl.setMaxAge(avatarMaxAgeSeconds);
                builder.cacheControl(cacheControl);

                return builder.build();
            } else {
                return notFound("No such persona: '" + personaId + "'");
            }
        } catch (RepositoryException e) {
            String errorMessage = "Error while getting persona avatar";
            log.warn("Error while getting persona avatar", e);
            return serverError(errorMessage);
        }
    }

    /**
     * Uploads an avatar from the multipart part "eo-persona-avatar-image" and answers with JSON
     * sent as text/html. Only a top-level media type of "image" is accepted, so "image/png" passes
     * and "application/pdf" gets a 406.
     */
    @POST
    @Path("/{personaId}/avatar")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:personas")
    public Response updateAvatar(@PathParam("personaId") final String personaId,
                                 @Multipart("eo-persona-avatar-image") final Attachment image) {
        if (image == null) {
            return jsonAsTextResponse(Response.Status.INTERNAL_SERVER_ERROR, "Request body cannot be mapped to an Attachment with image data");
        }
        if (!image.getContentType().getType().equals("image")) {
            return jsonAsTextResponse(Response.Status.NOT_ACCEPTABLE, "Not an image");
        }
        return changeConfiguration("update persona avatar", new TargetingConfigurationChange() {
            @Override
            public Response execute(Node targetingConfig) throws RepositoryException, IOException, IllegalArgumentException {
                return updateAvatar(targetingConfig, personaId, image);
            }
        });
    }

    /**
     * success is true only for status OK, so a 404 gives a body like {"success": false, "message":
     * "..."}.
     */
    private Response jsonAsTextResponse(Response.Status status, String message) {
        final boolean success = (status == Response.Status.OK);
        String json = "{\"success\": " + success + ", \"message\": \"" + escapeJsonString(message) + "\"}";
        return Response.status(status).entity(json).build();
    }

    private static String escapeJsonString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * An unknown persona gives a JSON 404 and writes nothing. Otherwise the MIME type is taken
     * from the attachment's full content type, and the file name from the Content-Disposition
     * "filename" parameter, before the image is stored and saved.
     */
    private Response updateAvatar(Node targetingConfig, String personaId, Attachment image) throws RepositoryException, IOException {
        Node personasNode = targetingConfig.getNode("targeting:personas");
        if (hasChildNode(personasNode, personaId)) {
            Node personaNode = personasNode.getNode(personaId);
            PersonaAvatarDao avatarDao = new PersonaAvatarDao(personaNode);
            InputStream imageData = image.getDataHandler().getInputStream();
            String mimeType = image.getContentType().toString();
            String fileName = image.getContentDisposition().getParameter("filename");
            avatarDao.setImage(imageData, mimeType, fileName);
            targetingConfig.getSession().save();
            return jsonAsTextResponse(Response.Status.OK, "Persona avatar has been updated");
        } else {
            return jsonAsTextResponse(Response.Status.NOT_FOUND, "Persona does not exist: " + personaId);
        }
    }

    /**
     * Removes each persona in the body that exists, together with the alter ego named in its
     * "targeting:alterego" property. Unknown ids are skipped without error. One save covers all
     * removals, and the response echoes the request list.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:personas")
    public Response deletePersonas(final ExtListRepresentation<PersonaRepresentation> personaList) {
        if (personaList == null) {
            return serverError("Request body cannot be mapped to a list of persona representations");
        }
        return changeConfiguration("delete persona", new TargetingConfigurationChange() {
            @Override
            public Response execute(final Node targetingConfig) throws RepositoryException {
                Node personasNode = targetingConfig.getNode("targeting:personas");
                Node alterEgosNode = targetingConfig.getNode("targeting:alteregos");
                for (PersonaRepresentation personaRepresentation : personaList.getItems()) {
                    String personaId = personaRepresentation.getId();
                    if (hasChildNode(personasNode, personaId)) {
                        log.debug("Deleting persona '{}'", personaId);
                        Node personaNode = personasNode.getNode(personaId);
                        // The alter-ego id is read before personaNode.remove(), because the
                        // property can no longer be read from a removed node.
                        String alterEgoId = JcrUtils.getStringProperty(personaNode, "targeting:alterego", null);
                        personaNode.remove();
                        if (alterEgoId != null && alterEgosNode.hasNode(alterEgoId)) {
                            Node alterEgoNode = alterEgosNode.getNode(alterEgoId);
                            alterEgoNode.remove();
                        }
                    }
                }
                targetingConfig.getSession().save();
                ExtListResponse<PersonaRepresentation> response = new ExtListResponse<>(true, "OK");
                response.setItems(personaList.getItems());
                return okEntity(response);
            }
        });
    }

    /**
     * Runs the change against the configuration node of the request's session. On any
     * failure, refresh(false) discards unsaved changes so a partly applied change is not saved
     * later through the same session. A server error is returned whether or not the refresh
     * succeeds.
     */
    private Response changeConfiguration(String logDescription, TargetingConfigurationChange change) {
        Session session = null;
        try {
            session = RequestContextProvider.get().getSession();
            final Node targetingConfig = session.getNode(configNodePath);
            return change.execute(targetingConfig);
        } catch (RepositoryException e) {
            log.warn("Cannot " + logDescription, e);
            if (session != null) {
                try {
                    session.refresh(false);
                } catch (RepositoryException e1) {
                    return serverError("Cannot " + logDescription + ": " + e.toString());
                }
            }
            return serverError("Cannot " + logDescription + ": " + e.toString());
        } catch (IOException | IllegalArgumentException e) {
            try {
                session.refresh(false);
            } catch (RepositoryException e1) {
                // the error below is reported either way
            }
            return serverError("Cannot persist persona(s): " + e.toString());
        }
    }

    /**
     * Work done against the targeting configuration node. Implementations save the session
     * themselves and return the HTTP response. Any of the declared exceptions makes
     * changeConfiguration discard unsaved changes and return a server error.
     */
    private interface TargetingConfigurationChange {
        Response execute(Node targetingConfig) throws RepositoryException, IOException, IllegalArgumentException;
    }
}
