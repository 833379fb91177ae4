// Stand-in for the host's channel manager: the actions a channel editor performs, done on the hst: configuration with the channel events they post.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.pagecomposer.jaxrs.api.BeforeChannelDeleteEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEventListenerRegistry;
import org.hippoecm.hst.pagecomposer.jaxrs.api.PageCopyContext;
import org.hippoecm.hst.pagecomposer.jaxrs.api.PageCopyEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions.ClientException;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.ContainerItemHelper;
import org.hippoecm.hst.pagecomposer.jaxrs.services.helpers.LockHelper;
import org.hippoecm.hst.pagecomposer.jaxrs.util.HstComponentParameters;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.hst.Channel;

/**
 * A user's changes are the preview containers locked by that user (saving a component's parameters or
 * variants locks its container). Publishing unlocks them and
 * copies them to the live configuration, discarding copies the live containers back over them;
 * each action posts its event before saving, and a listener's exception cancels the action.
 */
@Path("/channelmanager/{channel}")
@Produces(MediaType.APPLICATION_JSON)
public class ChannelManager {

    static final String CONFIGURATIONS = "/hst:hst/hst:configurations/";

    private final LockHelper lockHelper = new LockHelper();
    private final ContainerItemHelper containerItemHelper = new ContainerItemHelper();

    /**
     * The components of the channel's preview, by their path below the preview configuration.
     */
    @GET
    @Path("/")
    public Map<String, String> components(@PathParam("channel") final String channel) throws RepositoryException {
        return components(session(), channel);
    }

    static Map<String, String> components(final Session session, final String channel) throws RepositoryException {
        final Map<String, String> components = new LinkedHashMap<>();
        for (Node container : containers(session.getNode(CONFIGURATIONS + channel + "-preview"))) {
            for (Node item : new NodeIterable(container.getNodes())) {
                components.put(item.getPath().substring((CONFIGURATIONS + channel + "-preview/").length()), item.getIdentifier());
            }
        }
        return components;
    }

    /**
     * The parameters of a preview component, per variant (the default under "").
     */
    @GET
    @Path("/component/{id}")
    public Map<String, Map<String, String>> parameters(@PathParam("id") final String id) throws RepositoryException {
        return componentParameters(id).getParameters();
    }

    /**
     * Replaces the parameters of a variant of a preview component; the user locks its container, so
     * that publishing takes the change.
     */
    @PUT
    @Path("/component/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveParameters(@PathParam("id") final String id, @QueryParam("variant") final String variant,
                                   final Map<String, String> values) throws RepositoryException {
        final HstComponentParameters parameters = componentParameters(id);
        parameters.removePrefix(variant);
        values.forEach((name, value) -> parameters.setValue(variant, name, value));
        return savedParameters(parameters);
    }

    /**
     * Adds a variant to a preview component: the default parameters copied under the variant's prefix.
     */
    @POST
    @Path("/component/{id}/variant")
    public Response addVariant(@PathParam("id") final String id, @QueryParam("variant") final String variant) throws RepositoryException {
        final HstComponentParameters parameters = componentParameters(id);
        if (!parameters.getParameters().containsKey(variant)) {
            parameters.getParameters().getOrDefault("", Map.of()).forEach((name, value) -> parameters.setValue(variant, name, value));
        }
        return savedParameters(parameters);
    }

    @DELETE
    @Path("/component/{id}/variant")
    public Response removeVariant(@PathParam("id") final String id, @QueryParam("variant") final String variant) throws RepositoryException {
        final HstComponentParameters parameters = componentParameters(id);
        parameters.removePrefix(variant);
        return savedParameters(parameters);
    }

    private HstComponentParameters componentParameters(final String id) throws RepositoryException {
        return new HstComponentParameters(session().getNodeByIdentifier(id), containerItemHelper);
    }

    private static Response savedParameters(final HstComponentParameters parameters) throws RepositoryException {
        try {
            parameters.setNodeChanges();
            parameters.lock(0);
        } catch (ClientException e) {
            return saved(session(), e);
        }
        return saved(session(), null);
    }

    @POST
    @Path("/preview")
    public Response createPreview(@PathParam("channel") final String channel) throws RepositoryException {
        final Session session = session();
        if (session.nodeExists(CONFIGURATIONS + channel + "-preview")) {
            session.getNode(CONFIGURATIONS + channel + "-preview").remove();
        }
        copy(session.getNode(CONFIGURATIONS + channel), session.getNode(CONFIGURATIONS), channel + "-preview");
        return post(session, channelEvent(channel, ChannelEvent.ChannelEventType.PREVIEW_CREATION, List.of(session.getUserID())));
    }

    @POST
    @Path("/publish")
    public Response publish(@PathParam("channel") final String channel, @QueryParam("user") final String user) throws RepositoryException {
        final Session session = session();
        final List<String> users = users(session, user);
        final List<Node> changed = changedContainers(session, channel, users);
        for (Node container : changed) {
            lockHelper.unlock(container);
        }
        final ChannelEvent event = channelEvent(channel, ChannelEvent.ChannelEventType.PUBLISH, users);
        ChannelEventListenerRegistry.get().post(event);
        if (event.getException() == null) {
            for (Node container : changed) {
                final Node live = session.getNode(container.getPath().replace(CONFIGURATIONS + channel + "-preview/", CONFIGURATIONS + channel + "/"));
                final Node parent = live.getParent();
                final String name = live.getName();
                live.remove();
                lockHelper.unlock(copy(container, parent, name));
            }
            RepositoryChannelService.dropTreeHash(session.getNode(CONFIGURATIONS + channel + "/hst:workspace"));
        }
        return saved(session, event.getException());
    }

    @POST
    @Path("/discard")
    public Response discard(@PathParam("channel") final String channel, @QueryParam("user") final String user) throws RepositoryException {
        final Session session = session();
        final List<String> users = users(session, user);
        for (Node container : changedContainers(session, channel, users)) {
            final Node parent = container.getParent();
            final String name = container.getName();
            final Node live = session.getNode(container.getPath().replace(CONFIGURATIONS + channel + "-preview/", CONFIGURATIONS + channel + "/"));
            container.remove();
            copy(live, parent, name);
        }
        RepositoryChannelService.dropTreeHash(session.getNode(CONFIGURATIONS + channel + "-preview/hst:workspace"));
        return post(session, channelEvent(channel, ChannelEvent.ChannelEventType.DISCARD, users));
    }

    /**
     * Copies a page of the preview (its containers and its site-map item) to a new page.
     */
    @POST
    @Path("/copypage")
    public Response copyPage(@PathParam("channel") final String channel, @QueryParam("page") final String page,
                             @QueryParam("target") final String target) throws RepositoryException {
        final Session session = session();
        final Node preview = session.getNode(CONFIGURATIONS + channel + "-preview");
        copy(preview.getNode("hst:workspace/hst:containers/" + page), preview.getNode("hst:workspace/hst:containers"), target);
        copy(preview.getNode("hst:sitemap/" + page), preview.getNode("hst:sitemap"), target)
                .setProperty("hst:componentconfigurationid", "hst:pages/" + target);
        RepositoryChannelService.dropTreeHash(preview.getNode("hst:workspace"));
        final PageCopyEvent event = new PageCopyEvent(new PageCopyContext(requestContext(), previewMount(channel)));
        ChannelEventListenerRegistry.get().post(event);
        return saved(session, event.getException());
    }

    /**
     * Deletes the channel: its configuration, its preview and its mount.
     */
    @DELETE
    @Path("/")
    public Response delete(@PathParam("channel") final String channel) throws RepositoryException {
        final Session session = session();
        final Channel live = RepositoryChannelService.readChannels(session, "localhost").get(channel);
        final Mount liveMount = new Mount();
        liveMount.setIdentifier(live.getMountId());
        liveMount.setChannel(live);
        final BeforeChannelDeleteEvent event = new BeforeChannelDeleteEvent(live, List.of(liveMount, previewMount(channel)), requestContext());
        ChannelEventListenerRegistry.get().post(event);
        if (event.getException() == null) {
            session.getNode(CONFIGURATIONS + channel).remove();
            if (session.nodeExists(CONFIGURATIONS + channel + "-preview")) {
                session.getNode(CONFIGURATIONS + channel + "-preview").remove();
            }
            session.getNodeByIdentifier(live.getMountId()).remove();
        }
        return saved(session, event.getException());
    }

    private static Session session() {
        return requestContext().getSession();
    }

    private static HstRequestContext requestContext() {
        return RequestContextProvider.get();
    }

    private static List<String> users(final Session session, final String user) {
        return Collections.singletonList(user != null ? user : session.getUserID());
    }

    private static List<Node> containers(final Node configuration) throws RepositoryException {
        final List<Node> containers = new ArrayList<>();
        collectContainers(configuration, containers);
        return containers;
    }

    private static void collectContainers(final Node node, final List<Node> containers) throws RepositoryException {
        for (Node child : new NodeIterable(node.getNodes())) {
            if (child.isNodeType("hst:containercomponent")) {
                containers.add(child);
            } else {
                collectContainers(child, containers);
            }
        }
    }

    private static List<Node> changedContainers(final Session session, final String channel, final List<String> users) throws RepositoryException {
        final List<Node> changed = new ArrayList<>();
        for (Node container : containers(session.getNode(CONFIGURATIONS + channel + "-preview"))) {
            if (users.contains(JcrUtils.getStringProperty(container, "hst:lockedby", null))) {
                changed.add(container);
            }
        }
        return changed;
    }

    private static Mount previewMount(final String channel) {
        final Mount current = requestContext().getResolvedMount().getMount();
        final Mount preview = new Mount();
        preview.setIdentifier(current.getIdentifier());
        preview.setType("preview");
        preview.setHomePage(current.getHomePage());
        preview.setVirtualHost(current.getVirtualHost());
        preview.setHstSite(new HstSite(CONFIGURATIONS + channel + "-preview"));
        return preview;
    }

    private static ChannelEvent channelEvent(final String channel, final ChannelEvent.ChannelEventType type, final List<String> users) {
        final Mount preview = previewMount(channel);
        return new ChannelEvent(type, users, preview, preview.getHstSite(), requestContext());
    }

    private static Response post(final Session session, final ChannelEvent event) throws RepositoryException {
        ChannelEventListenerRegistry.get().post(event);
        return saved(session, event.getException());
    }

    private static Response saved(final Session session, final RuntimeException exception) throws RepositoryException {
        if (exception != null) {
            session.refresh(false);
            return Response.status(Response.Status.CONFLICT).entity(Map.of("success", false, "message", String.valueOf(exception.getMessage()))).build();
        }
        session.save();
        return Response.ok(Map.of("success", true)).build();
    }

    /**
     * Copies a node with its properties and descendants within the session, unsaved.
     */
    static Node copy(final Node source, final Node parent, final String name) throws RepositoryException {
        final Node copy = parent.addNode(name, source.getPrimaryNodeType().getName());
        for (NodeType mixin : source.getMixinNodeTypes()) {
            copy.addMixin(mixin.getName());
        }
        for (PropertyIterator it = source.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            if (!property.getDefinition().isProtected()) {
                if (property.isMultiple()) {
                    copy.setProperty(property.getName(), property.getValues());
                } else {
                    copy.setProperty(property.getName(), property.getValue());
                }
            }
        }
        for (Node child : new NodeIterable(source.getNodes())) {
            copy(child, copy, child.getName());
        }
        return copy;
    }
}
