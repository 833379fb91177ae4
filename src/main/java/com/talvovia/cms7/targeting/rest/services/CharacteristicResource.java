/*
 * Serves REST endpoints that read characteristics and their target groups from the configuration
 * service and that change target groups in the repository below configNodePath. Reads need the
 * viewer privilege and writes the editor privilege, both on the characteristics node. A write
 * takes the session of the current request context and changes nodes under
 * "targeting:characteristics". For removals, it also changes the rule expressions of each persona
 * under "targeting:personas". It then saves once; on a repository error the unsaved changes are
 * dropped with refresh(false) and a server error is sent.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.model.Characteristic;
import com.talvovia.cms7.targeting.model.TargetGroup;
import com.talvovia.cms7.targeting.rest.model.CharacteristicIdRepresentation;
import com.talvovia.cms7.targeting.rest.model.CharacteristicRepresentation;
import com.talvovia.cms7.targeting.rest.model.CharacteristicResponse;
import com.talvovia.cms7.targeting.rest.model.ExtListRepresentation;
import com.talvovia.cms7.targeting.rest.model.TargetGroupProperty;
import com.talvovia.cms7.targeting.rest.model.TargetGroupRepresentation;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.cms7.targeting.rest.security.TargetingPrivileges.TARGETING_EDITOR_PRIVILEGE_NAME;
import static com.talvovia.cms7.targeting.rest.security.TargetingPrivileges.TARGETING_VIEWER_PRIVILEGE_NAME;

@Path("/characteristics/")
public class CharacteristicResource extends AbstractResource {

    private static final Logger log = LoggerFactory.getLogger(CharacteristicResource.class);

    /**
     * Absolute repository path of the node holding "targeting:characteristics" and
     * "targeting:personas"; both write endpoints resolve it with session.getNode, so it must be
     * set and must point to an existing node.
     */
    private String configNodePath;

    public void setConfigNodePath(String configNodePath) {
        this.configNodePath = configNodePath;
    }

    @GET
    @Path("/")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:characteristics")
    public Response getCharacteristics() {

        final List<CharacteristicIdRepresentation> characteristicIdRepresentations = new ArrayList<>();
        // Each characteristic in the configuration gives one id representation, in the iteration
        // order of the configuration's map.
        for (Characteristic characteristic : configurationService.getConfiguration().getCharacteristics().values()) {
            characteristicIdRepresentations.add(new CharacteristicIdRepresentation().represent(characteristic));
        }
        final ExtListRepresentation<CharacteristicIdRepresentation> characteristicIdList = new ExtListRepresentation<>();
        characteristicIdList.setItems(characteristicIdRepresentations);

        // This reply is sent inside an ExtResponse envelope, while getCharacteristic sends its
        // CharacteristicResponse as the entity itself.
        return ok(characteristicIdList);
    }

    @GET
    @Path("/{characteristicId}")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:characteristics")
    public Response getCharacteristic(@PathParam("characteristicId") String characteristicId) {

        Characteristic characteristic = configurationService.getConfiguration().getCharacteristics().get(characteristicId);
        if (characteristic == null) {
            log.warn("Cannot find characteristic with id '{}'. ", characteristicId);
            return notFound("Cannot find characteristic with id '" + characteristicId + "'.");
        }

        return okEntity(new CharacteristicResponse(true, "OK").represent(characteristic));
    }

    @GET
    @Path("/{characteristicId}/{targetGroupId}")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_VIEWER_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:characteristics")
    public Response getTargetGroup(@PathParam("characteristicId") String characteristicId,
                                   @PathParam("targetGroupId") String targetGroupId) {

        Characteristic characteristic = configurationService.getConfiguration().getCharacteristics().get(characteristicId);
        if (characteristic == null) {
            log.warn("Cannot get target group because cannot find characteristic with id '{}'. ", characteristicId);
            return notFound("Cannot get target group because cannot find characteristic with id '" + characteristicId + "'.");
        }
        // A missing characteristic and a missing target group give different 404 messages, so a
        // client can tell which lookup failed.
        TargetGroup targetGroup = characteristic.getTargetGroups().get(targetGroupId);
        if (targetGroup == null) {
            log.warn("Cannot find target group with id '{}' for characteristic '{}'. ", targetGroupId, characteristicId);
            return notFound("Cannot find target group with id '" + targetGroupId + "' for characteristic '" + characteristicId + "'.");
        }

        return ok(new TargetGroupRepresentation().represent(targetGroup));
    }

    /**
     * Despite the DELETE verb, the characteristic itself stays: only the target groups listed in
     * the request body are removed, both from the characteristic node and from every persona rule
     * that refers to them.
     */
    @DELETE
    @Path("/{characteristicId}")
    @Consumes("application/json")
    @Produces("application/json")
    @PrivilegesAllowed(value = TARGETING_EDITOR_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:characteristics")
    public Response removeTargetGroup(@PathParam("characteristicId") String characteristicId,
                                      CharacteristicRepresentation characteristic) {

        // A missing body, which arrives here as null, is answered with a server error rather than
        // a bad request.
        if (characteristic == null) {
            return serverError("Request body cannot be mapped to a characteristic representation");
        }
        Session session = null;
        try {
            session = RequestContextProvider.get().getSession();
            final Node behavRootNode = session.getNode(configNodePath);

            // Both removals stay pending in the session until the single save below. A failure in
            // either step or in the save leads to the catch, which drops all pending changes
            // together, so persona rules and target groups are not left half removed.
            removeTargetGroupsFromCharacteristic(characteristicId, characteristic, behavRootNode);
            removeTargetGroupsFromPersonas(characteristicId, characteristic, behavRootNode);

            session.save();

            CharacteristicResponse response = new CharacteristicResponse(true, "Removed target groups from characteristic '" + characteristicId + "'");
            // The reply echoes the request body, so a listed target group that did not exist, and
            // was skipped, still appears in it.
            response.represent(characteristic);
            return okEntity(response);

        } catch (RepositoryException e) {
            if (session != null) {
                try {
                    // Discarding the unsaved changes keeps the session from carrying half-made
                    // removals into later use; a failure of the refresh itself is ignored, since
                    // an error reply is sent anyway.
                    session.refresh(false);
                }
                catch (RepositoryException ex) {
                    // ignore
                }
            }
            return serverError("Server error trying to remove target group(s) from characteristic '" + characteristicId + "': " + e.toString());
        } catch (IllegalArgumentException e) {
            return serverError("Server error trying to remove target group(s) from characteristic '" + characteristicId + "': " + e.toString());
        }
    }

    /**
     * Removes only listed target groups that are direct children of the characteristic node.
     * hasChildNode keeps an id such as "../x" from reaching another node. A missing characteristic
     * or group is skipped without error.
     */
    private static void removeTargetGroupsFromCharacteristic(String characteristicId, CharacteristicRepresentation characteristic,
                                                      Node behavRootNode) throws RepositoryException {
        Node characteristicsNode = behavRootNode.getNode("targeting:characteristics");
        if (hasChildNode(characteristicsNode, characteristicId)) {
            Node characteristicNode = characteristicsNode.getNode(characteristicId);
            for (TargetGroupRepresentation targetGroup : characteristic.getTargetGroups()) {
                String targetGroupId = targetGroup.getId();
                if (hasChildNode(characteristicNode, targetGroupId)) {
                    log.debug("Removing target group {} from characteristic {}", targetGroupId, characteristicId);
                    final Node targetGroupNode = characteristicNode.getNode(targetGroupId);
                    targetGroupNode.remove();
                }
            }
        }
    }

    /**
     * Every persona is checked against every listed target group using the path
     * "characteristicId/targetGroupId"; for characteristic "age" and group "young-1", the rules
     * removed are those whose target group is exactly "age/young-1".
     */
    private static void removeTargetGroupsFromPersonas(String characteristicId, CharacteristicRepresentation characteristic,
                                                Node behavRootNode) throws RepositoryException {
        Node personasNode = behavRootNode.getNode("targeting:personas");
        NodeIterator personaNodeIterator = personasNode.getNodes();
        while (personaNodeIterator.hasNext()) {
            Node personaNode = personaNodeIterator.nextNode();
            for (TargetGroupRepresentation targetGroup : characteristic.getTargetGroups()) {
                String targetGroupPath = characteristicId + "/" + targetGroup.getId();
                removeTargetGroupFromPersona(targetGroupPath, personaNode);
            }
        }
    }

    private static void removeTargetGroupFromPersona(String targetGroupPath, Node personaNode) throws RepositoryException {
        // A persona without an expression refers to no target group and is left unchanged.
        if (personaNode.hasNode("targeting:expression")) {
            Node expressionNode = personaNode.getNode("targeting:expression");
            removeTargetGroupFromExpression(targetGroupPath, expressionNode);
        }
    }

    /**
     * Walks the expression tree: a node of type "targeting:rule" is a leaf and is removed on an
     * exact match of its target group property, while any other node is searched through its
     * children. Given a composite with rules "age/young-1" and "city/north-2" and the path
     * "age/young-1", the first rule is removed and the second stays; the composite is kept even if
     * it ends up empty.
     */
    private static void removeTargetGroupFromExpression(String targetGroupPath, Node expressionNode) throws RepositoryException {
        String nodeType = expressionNode.getPrimaryNodeType().getName();
        if ("targeting:rule".equals(nodeType)) {
            // A rule without this property makes getProperty throw a RepositoryException, which
            // fails the whole request and drops its changes.
            final Property targetGroupProp = expressionNode.getProperty("targeting:targetgroup");
            if (targetGroupProp.getString().equals(targetGroupPath)) {
                log.debug("Removing expression {}", expressionNode.getPath());
                expressionNode.remove();
            }
        } else {
            NodeIterator subExpressionIterator = expressionNode.getNodes();
            while (subExpressionIterator.hasNext()) {
                Node subExpressionNode = subExpressionIterator.nextNode();
                removeTargetGroupFromExpression(targetGroupPath, subExpressionNode);
            }
        }
    }

    /**
     * Adds or updates each target group in the body; groups not listed are left as they are and
     * never removed.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/{characteristicId}")
    @PrivilegesAllowed(value = TARGETING_EDITOR_PRIVILEGE_NAME, absPath = "/targeting:targeting/targeting:characteristics")
    public Response updateTargetGroups(@PathParam("characteristicId") String characteristicId,
                                       CharacteristicRepresentation newCharacteristic) {

        if (newCharacteristic == null) {
            return serverError("Request body cannot be mapped to a characteristic representation");
        }

        // check if characteristic is valid
        Characteristic characteristic =
                configurationService.getConfiguration().getCharacteristics().get(characteristicId);
        // The characteristic must exist both in the configuration, checked here, and as a node in
        // the repository, checked below; a gap in either gives a 404.
        if (characteristic == null) {
            log.warn("Cannot create target group because cannot find characteristic with id '{}'. ", characteristicId);
            return notFound("Cannot create target group because cannot find characteristic with id '" + characteristicId + "'.");
        }
        Session session = null;
        try {
            session = RequestContextProvider.get().getSession();
            final Node behavRootNode = session.getNode(configNodePath);
            Node characteristicsNode = behavRootNode.getNode("targeting:characteristics");
            if (!characteristicsNode.hasNode(characteristicId)) {
                return notFound("Cannot update target group because cannot find characteristic with id '" + characteristicId + "'.");
            }

            final Node characteristicNode = characteristicsNode.getNode(characteristicId);
            for (TargetGroupRepresentation targetGroup : newCharacteristic.getTargetGroups()) {
                // A group created here gets its generated node name written back as its id, so the
                // reply, built from the same body, carries the new id.
                addOrUpdateTargetGroup(characteristicNode, targetGroup);
            }

            session.save();

            CharacteristicResponse response = new CharacteristicResponse(true, "Updated target groups in characteristic '" + characteristicId + "'");
            // ensure that the new / old e..g temporary/generated ids are in the repr
            newCharacteristic.setId(characteristicId);
            response.represent(newCharacteristic);
            return okEntity(response);

        } catch (RepositoryException e) {
            if (session != null) {
                try {
                    session.refresh(false);
                } catch (RepositoryException e1) {
                    // Even if dropping the changes fails, the reply reports the original error.
                    return serverError("Server error trying to persist characteristic '" + characteristicId + "': " + e.toString());
                }
            }
            return serverError("Server error trying to persist characteristic '" + characteristicId + "': " + e.toString());
        } catch (IllegalArgumentException e) {
            // This is reached when a new target group has a blank name, which
            // addUniqueNumberedNode rejects.
            return serverError("Server error trying to remove target group(s) from characteristic '" + characteristicId + "': " + e.toString());
        }
    }

    /**
     * An id naming an existing direct child updates that node. Otherwise, including for a null or
     * unknown id, a new node is added whose name is the target group's name, lowercased and
     * stripped to letters and digits, plus a number. For example, "Young Adults" becomes
     * "youngadults-1329733094660", and that name replaces the id in the representation.
     */
    private void addOrUpdateTargetGroup(Node characteristicNode, TargetGroupRepresentation targetGroup) throws RepositoryException, IllegalArgumentException {
        final String targetGroupId = targetGroup.getId();
        Node targetGroupNode;
        if (hasChildNode(characteristicNode, targetGroupId)) {
            targetGroupNode = characteristicNode.getNode(targetGroupId);
        } else {
            targetGroupNode = addUniqueNumberedNode(characteristicNode, "targeting:targetgroup", targetGroup.getName());
            targetGroup.setId(targetGroupNode.getName());
        }
        // The name is rewritten on every call, for new and existing groups alike.
        targetGroupNode.setProperty("targeting:name", targetGroup.getName());
        {
            // Names and values are gathered in two lists of the same length and order, so the
            // value at each index belongs to the name at that index.
            List<String> properties = new ArrayList<>();
            ValueFactory valueFactory = characteristicNode.getSession().getValueFactory();
            List<Value> values = new ArrayList<>();
            boolean storeValues = false;
            // With no property list, an empty name array is written and any stored values are
            // removed.
            if (targetGroup.getProperties() != null) {
                for (TargetGroupProperty property : targetGroup.getProperties()) {
                    properties.add(property.getName());
                    final String value = property.getValue();
                    values.add(valueFactory.createValue(value));
                    // Values are stored if any one of them is non-empty. For (gender, "") and
                    // (region, "north"), both names and both values are written, blanks included;
                    // if both values are empty, only the names are written.
                    if (value != null && !value.isEmpty()) {
                        storeValues = true;
                    }
                }
            }
            // The names are always replaced, so names dropped from the request vanish from the
            // node.
            targetGroupNode.setProperty("targeting:propertynames", properties.toArray(new String[properties.size()]));
            // The values are written only if at least one is non-empty; otherwise any previously
            // stored values are removed, so no old value stands beside the new names.
            if (storeValues) {
                targetGroupNode.setProperty("targeting:propertyvalues", values.toArray(new Value[values.size()]));
            } else if (targetGroupNode.hasProperty("targeting:propertyvalues")) {
                targetGroupNode.getProperty("targeting:propertyvalues").remove();
            }
        }
    }
}
