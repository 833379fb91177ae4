/*
 * Serves JSON endpoints under /experiments that read, create, delete and complete A/B experiments
 * attached to page component items, and that return serving data for charts. Each handler takes
 * the JCR session from the current HST request context. The experiment id is read from the
 * component's parameters, and it names a node under /targeting:targeting/targeting:experiments.
 * Create and delete share the saveExperiment endpoint, and an empty goal id selects deletion.
 * Component and experiment node changes are saved together with
 * HstConfigurationUtils.persistChanges, and reads go through ExperimentService and
 * ExperimentsConverter. The three setters must be called before use, because the handlers use
 * these fields without null checks.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.google.common.collect.Lists;
import com.talvovia.cms7.targeting.experiments.Experiment;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.model.ExperimentSnapshot;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.experiments.service.ExperimentService;
import com.talvovia.cms7.targeting.model.PersonaId;
import com.talvovia.cms7.targeting.rest.model.ExperimentConfigRepresentation;
import com.talvovia.cms7.targeting.rest.workflow.JcrExperimentWorkflow;
import com.talvovia.cms7.targeting.storage.Bucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.ItemNotFoundException;
import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientError;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientException;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.ContainerItemHelper;
import org.hippoecm.hst.pagecomposer.jaxrs.util.HstComponentParameters;
import org.hippoecm.hst.pagecomposer.jaxrs.util.HstConfigurationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.cms7.targeting.TargetingParameterUtil.EXPERIMENT_PARAMETER_NAME;
import static java.lang.String.format;
import static org.apache.jackrabbit.commons.JcrUtils.getStringProperty;

/**
 * Resource class to handle the experiments.
 */
@Path("/experiments")
@Produces(MediaType.APPLICATION_JSON)
public class ExperimentResource extends AbstractVisitResource {

    static final Logger log = LoggerFactory.getLogger(ExperimentResource.class);
    /**
     * Upper limit on the number of time buckets that getServingData asks the visit store for,
     * passed through unchanged.
     */
    public static final int MAX_GRAPH_BUCKETS = 80;

    /**
     * These three fields are injected through the setters below and are shared by all requests
     * handled by this instance.
     */
    private ExperimentsConverter converter;
    private ContainerItemHelper containerItemHelper;
    private ExperimentService experimentService;

    public void setExperimentService(ExperimentService experimentService) {
        this.experimentService = experimentService;
    }

    public void setConverter(ExperimentsConverter converter) {
        this.converter = converter;
    }

    public void setContainerItemHelper(ContainerItemHelper containerItemHelper) {
        this.containerItemHelper = containerItemHelper;
    }


    /**
     * Get the experiment data, currently only the configuration, for a component
     *
     * @param componentId the component Id
     * @param locale      the (optional) locale
     * @return the experiment data
     */
    @GET
    @Path("/component/{componentId}")
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting/targeting:experiments")
    public Response getExperimentForComponent(@PathParam("componentId") final String componentId, @QueryParam("locale") final Locale locale) {
        try {
            final Session session = RequestContextProvider.get().getSession();
            final Node componentItemNode = session.getNodeByIdentifier(componentId);

            // The empty prefix reads the component's unprefixed parameters, so each component
            // stores one experiment id rather than one per variant.
            final HstComponentParameters hstComponentParameters = new HstComponentParameters(componentItemNode, containerItemHelper);
            final String experimentId = hstComponentParameters.getValue("", EXPERIMENT_PARAMETER_NAME);
            // A component without an experiment is a normal case, so it gets a 200 message rather
            // than a 404.
            if (experimentId == null) {
                return okMessage("no experiment found for component");
            }
            // The parameter can outlive the experiment node, so a missing snapshot is reported
            // with repair advice and returned as a 404.
            final ExperimentSnapshot snapShot = experimentService.getExperiment(experimentId);
            if (snapShot == null) {
                // The live path is derived by deleting every "-preview" from the node path, so
                // "/a/site-preview/b" becomes "/a/site/b".
                final String msg = format("Configured experiment '%s' for component item '%s' cannot be found. Remove parameter '%s' from it. Possibly also remove " +
                                "this parameter from the live component item at '%s'.",
                        experimentId, componentItemNode.getPath(), EXPERIMENT_PARAMETER_NAME,componentItemNode.getPath().replace("-preview", ""));
                log.warn(msg);
                return notFound(msg);
            }
            // The converter adds per-variant scores and a winner to the snapshot data, using the
            // requested locale for display names.
            return ok(converter.toExperiment(snapShot, locale));
        } catch (RepositoryException e) {
            // An unknown componentId throws ItemNotFoundException, which is a RepositoryException,
            // so here it ends as a 500 rather than a 404.
            return serverError(e.getMessage());
        }
    }

    /**
     * Takes one entry point for two actions: an empty or null goal id deletes the component's
     * experiment, and anything else creates or overwrites it. Only the create path uses
     * versionStamp.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/saveExperiment")
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:experiments")
    public Response saveExperiment(@QueryParam("versionStamp") long versionStamp, ExperimentConfigRepresentation config) {
        // are we deleting an experiment ?
        if (StringUtils.isEmpty(config.getGoalId())) {
            return deleteExperiment(config);
        }
        return createOrUpdateExperiment(config, versionStamp);
    }

    /**
     * The experiment node is named after the component id, so each component has at most one
     * experiment, and saving again overwrites it in place.
     */
    private Response createOrUpdateExperiment(final ExperimentConfigRepresentation config, final long versionStamp) {
            try {
            final String componentId = config.getComponentId();
            final String variantId = config.getVariantId();
            if (variantId == null) {
                // A missing variant id is answered with a 500 response, not a 400.
                return serverError("Variant id is not allowed to be null.");
            }
            final PersonaId targetPersonaId = PersonaId.parse(variantId);

            final Session session = RequestContextProvider.get().getSession();
            final HstComponentParameters hstComponentParameters = new HstComponentParameters(session.getNodeByIdentifier(componentId), containerItemHelper);

            final List<String> experimentVariants = new ArrayList<>();
            // Keeps each prefix of the component whose parsed PersonaId matches the target under
            // equalsIgnoreAB. If no prefix matches, the list stays empty and is stored as an empty
            // array.
            for (String componentVariant : hstComponentParameters.getPrefixes()) {

                final PersonaId componentPersonaId = PersonaId.parse(componentVariant);
                if (componentPersonaId.equalsIgnoreAB(targetPersonaId)) {
                    experimentVariants.add(componentVariant);
                }
            }
            // In case there is just one variant of the personalized component,
            // we add an artificial hippo-default as second variant.
            if (experimentVariants.size() == 1) {
                experimentVariants.add("hippo-default");
            }
            // Sorting runs after the artificial default is added, so the stored order does not
            // depend on prefix order. For example, ["x", "hippo-default"] is stored as
            // ["hippo-default", "x"].
            Collections.sort(experimentVariants);
            final String experimentPersona;
            // The stored persona is the global id, followed by "$" and the rules when rules are
            // present. A global id "p1" with rules "r" gives "p1$r", and without rules it gives
            // "p1".
            if (StringUtils.isNotEmpty(targetPersonaId.getRules())) {
                experimentPersona = targetPersonaId.getGlobalId() + "$" + targetPersonaId.getRules();
            } else {
                experimentPersona = targetPersonaId.getGlobalId();
            }
            final Node experimentRootNode = session.getNode("/targeting:targeting/targeting:experiments");
            final Node experimentsNode;
            // Reusing an existing node keeps the same node, and the same experiment id, across
            // repeated saves.
            if (experimentRootNode.hasNode(componentId)) {
                experimentsNode = experimentRootNode.getNode(componentId);
            }
            else {
                experimentsNode = experimentRootNode.addNode(componentId, "targeting:experiment");
            }
            experimentsNode.setProperty("goal", config.getGoalId());
            experimentsNode.setProperty("persona", experimentPersona);
            experimentsNode.setProperty("variants", experimentVariants.toArray(new String[experimentVariants.size()]));
            // Every save resets the state to CREATED. CREATED is the only state that
            // deleteExperiment accepts.
            experimentsNode.setProperty("state", ExperimentState.CREATED.toString());
            experimentsNode.setProperty("user", session.getUserID());
            // The component's parameter is set to componentId, which equals the experiment node's
            // name, so later lookups resolve to this node.
            hstComponentParameters.setValue("", EXPERIMENT_PARAMETER_NAME, componentId);
            hstComponentParameters.setNodeChanges();
            // The parameter changes are written and the component is locked with the client's
            // versionStamp before the single persistChanges call. That call then saves the
            // experiment node and the component changes together. A ClientException raised on the
            // way becomes a 400.
            hstComponentParameters.lock(versionStamp);
            HstConfigurationUtils.persistChanges(session);
            // The name returned with 201 is the new experiment id, which is the component id.
            return created(experimentsNode.getName());
        } catch (ItemNotFoundException e) {
            return notFound(e.getMessage());
        } catch (RepositoryException e) {
            return serverError("Cannot create experiment: " + e.getMessage());
        } catch (ClientException e) {
            return badRequest(e);
        }
    }

    /**
     * Clears the experiment parameter from the component and removes the experiment node, but only
     * while the node's state is CREATED.
     */
    private Response deleteExperiment(final ExperimentConfigRepresentation config) {
        final String componentId = config.getComponentId();

        try {
            final Session session = RequestContextProvider.get().getSession();
            final HstComponentParameters params = new HstComponentParameters(session.getNodeByIdentifier(componentId), containerItemHelper);
            final String experimentId = params.getValue("", EXPERIMENT_PARAMETER_NAME);
            // Deleting when no experiment is set succeeds with a 200, so repeated deletes do no
            // harm.
            if (StringUtils.isEmpty(experimentId)) {
                return okMessage("No experiment to be deleted");
            }
            // The parameter is removed in the session first, and the state check below can still
            // discard that change.
            params.remove("", EXPERIMENT_PARAMETER_NAME);
            params.setNodeChanges();
            final Node experimentsRoot = session.getNode("/targeting:targeting/targeting:experiments");
            // If the experiment node no longer exists, only the cleared parameter is saved.
            if (experimentsRoot.hasNode(experimentId)) {
                final Node experimentNode = experimentsRoot.getNode(experimentId);
                // A node without a state property counts as UNKNOWN, which is not CREATED, so
                // deletion is refused.
                final ExperimentState experimentState = ExperimentState.valueOf(
                        getStringProperty(experimentNode, "state", ExperimentState.UNKNOWN.toString())
                );
                if (experimentState != ExperimentState.CREATED) {
                    // refresh(false) drops the pending parameter removal, so a refused delete
                    // leaves the component unchanged.
                    session.refresh(false);
                    throw new ClientException("Experiment with the state '" + experimentState + "' cannot be deleted", ClientError.UNKNOWN);
                }
                experimentNode.remove();
            }
            HstConfigurationUtils.persistChanges(session);
            return okMessage("Experiment deleted");
        } catch (ItemNotFoundException e) {
            return notFound(e.getMessage());
        } catch (LoginException e) {
            // A LoginException from the repository maps to a 401 response.
            return unauthorized(e.getMessage());
        } catch (ClientException e) {
            return badRequest(e);
        } catch (RepositoryException e) {
            return serverError("Cannot delete experiment: " + e.getMessage());
        }
    }

    /**
     * Complete an experiment. If all conditions are met to complete the experiment and persist the experiment state
     * into the repository.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON) // the body is the component id
    @Path("/complete")
    @PrivilegesAllowed(value = "hippo:targeting-editor", absPath = "/targeting:targeting/targeting:experiments")
    public Response completeExperiment(final String componentId, @QueryParam("keepOnlyVariantId") final String keepOnlyVariantId) {

        // keep track of the experiment id for logging in case of errors
        String experimentId = null;
        // The request body is the raw component id string. ItemNotFoundException from
        // getNodeByIdentifier means the component is unknown, and PathNotFoundException from
        // getNode means the experiment node is missing.
        try {
            final Session session = RequestContextProvider.get().getSession();
            final Node componentItemNode = session.getNodeByIdentifier(componentId);

            final HstComponentParameters hstComponentParameters = new HstComponentParameters(componentItemNode, containerItemHelper);
            experimentId = hstComponentParameters.getValue("", EXPERIMENT_PARAMETER_NAME);
            if (experimentId == null) {
                return notFound("no experiment found for component with id '" + componentId + "'");
            }
            // getNode throws PathNotFoundException when experimentId has no node. That exception
            // is caught below and reported with the experiment id recorded above.
            final Node experimentNode = session.getNode("/targeting:targeting/targeting:experiments").getNode(experimentId);
            final JcrExperiment jcrExperiment = new JcrExperiment(experimentNode);
            return complete(componentItemNode, jcrExperiment, keepOnlyVariantId);

        } catch (ItemNotFoundException e) {
            final String msg = String.format("Cannot find component with id '%s'", componentId);
            log.info(msg);
            return notFound(msg);
        } catch (PathNotFoundException e) {
            final String msg = String.format("Cannot find experiment with name '%s'", experimentId);
            log.info(msg);
            return notFound(msg);
        } catch (ClientException e) {
            return badRequest(e);
        } catch (RepositoryException e) {
            // The full stack trace is logged only when debug logging is on, and otherwise only the
            // exception text is logged.
            if (log.isDebugEnabled()) {
                log.warn("Unable to stop experiment.", e);
            } else {
                log.warn("Unable to stop experiment : {} ", e.toString());
            }
            return serverError("Unable to stop experiment : " + e.getMessage());
        }
    }


    /**
     * The workflow is built over the component's parent with this single experiment.
     * RepositoryException and ClientException from completing or persisting are turned into
     * responses here, so only failures in building the workflow reach the caller.
     */
    private Response complete(final Node componentItemNode, final JcrExperiment experiment, final String keepOnlyVariantId) throws RepositoryException{

        final JcrExperimentWorkflow workflow = new JcrExperimentWorkflow(componentItemNode.getParent(), Lists.newArrayList(experiment), containerItemHelper);
        try {
            workflow.complete(keepOnlyVariantId);
            // The workflow's changes are saved through the experiment node's own session.
            HstConfigurationUtils.persistChanges(experiment.getNode().getSession());
            // The response body is the experiment state as read after completion and saving.
            return ok(experiment.getState());
        } catch (RepositoryException e) {
            return serverError(e.getMessage());
        } catch (ClientException e) {
            return badRequest(e);
        }
    }

    /**
     * Returns a list of buckets, each a map holding a "timestamp" key plus one count entry per key
     * in the bucket's counts.
     */
    @GET
    @Path("/serving/{experimentId}")
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting/targeting:experiments")
    public Response getServingData(@PathParam("experimentId") final String experimentId) {
        final ExperimentSnapshot experiment = experimentService.getExperiment(experimentId);
        if (experiment == null) {
            final String msg = String.format("Cannot find experiment with name '%s'", experimentId);
            log.info(msg);
            return notFound(msg);
        }
        try {
            // The snapshot is cast to Experiment. Experiments in the CREATED or UNKNOWN state get
            // an empty list without a visit store query.
            if (ExperimentState.CREATED.equals(((Experiment) experiment).getState()) ||
                    ExperimentState.UNKNOWN.equals(((Experiment) experiment).getState())) {
                return ok(Collections.emptyList());
            }

            final List<Bucket> buckets = getVisitStore().getServingData((Experiment) experiment, MAX_GRAPH_BUCKETS);

            // Counts are added after the timestamp, so a count key named "timestamp" would replace
            // it. For example, timestamp 1000 with counts {a=3, b=5} becomes {timestamp=1000, a=3,
            // b=5}.
            List<Map> data = buckets
                    .stream()
                    .map(b -> {
                        Map bucket = new HashMap();
                        bucket.put("timestamp", b.getTimestamp());
                        bucket.putAll(b.getCounts());
                        return bucket;
                    })
                    .collect(Collectors.toList());
            return ok(data);
        } catch (Exception e) {
            log.warn("Could not read configuration", e);
            return serverError("Unable to retrieve data: " + e.getMessage());
        }
    }
}
