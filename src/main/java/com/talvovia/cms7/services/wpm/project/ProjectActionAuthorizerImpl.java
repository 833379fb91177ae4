/*
 * Works out which project, channel and document actions a user session may perform, using
 * configured maps from role to actions. The constructor gathers every role named in either map.
 * getAuthorizedActions tests each role once against repository privileges on the projects node and
 * unions the actions of the roles the user holds. It then adds the role-independent project
 * actions and grants every document action regardless of role. Only ProjectsManagerAdmin and
 * ProjectsWebmaster are recognized as role names, so any other key in the maps makes authorization
 * throw.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.Actions;
import com.talvovia.cms7.services.wpm.project.model.ChannelAction;
import com.talvovia.cms7.services.wpm.project.model.DocumentAction;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

public class ProjectActionAuthorizerImpl implements ProjectActionAuthorizer {

    /**
     * Holds every DocumentAction constant; the same set is handed to each Actions result, whatever
     * the user's roles.
     */
    private static final Set<DocumentAction> DOCUMENT_ACTIONS = EnumSet.allOf(DocumentAction.class);

    private final Map<String, Set<Action>> roleToActionMap;
    private final Map<String, Set<ChannelAction>> roleToChannelActionMap;
    /**
     * Built once in the constructor, so a key added to either map later is never tested and counts
     * as not held.
     */
    private final Set<String> roles;
    private final Set<Action> roleAgnosticAllowedActions;

    public ProjectActionAuthorizerImpl(final Map<String, Set<Action>> roleToActionMap,
                                       final Map<String, Set<ChannelAction>> roleToChannelActionMap,
                                       final Set<Action> roleAgnosticAllowedActions) {
        this.roleToActionMap = roleToActionMap;
        this.roleToChannelActionMap = roleToChannelActionMap;
        this.roleAgnosticAllowedActions = roleAgnosticAllowedActions;
        this.roles = Stream.of(roleToActionMap.keySet(), roleToChannelActionMap.keySet())
                .flatMap(Set::stream).collect(Collectors.toSet());
    }

    @Override
    public Actions getAuthorizedActions(final Session userSession) {
        // Membership is computed once per call, so a role that appears in both maps triggers only
        // one privilege check.
        final Map<String, Boolean> memberOf = getRoleMembership(userSession);
        // getActions returns a fresh mutable EnumSet, which is why the role-independent actions
        // can be added to it in place.
        final EnumSet<Action> projectActions = getActions(memberOf, roleToActionMap, Action.class);
        projectActions.addAll(roleAgnosticAllowedActions);
        final EnumSet<ChannelAction> channelActions = getActions(memberOf, roleToChannelActionMap, ChannelAction.class);
        return new Actions(projectActions, channelActions, DOCUMENT_ACTIONS);
    }

    /**
     * Unions the action sets of the roles marked true; roles missing from memberOf count as false.
     * For example, with {R1: {A}, R2: {B}} and only R1 held, the result is {A}.
     */
    private <E extends Enum<E>> EnumSet<E> getActions(final Map<String, Boolean> memberOf, final Map<String, Set<E>> actionMap, final Class<E> actionClass) {
        return actionMap
                .entrySet()
                .stream()
                .flatMap(e -> memberOf.getOrDefault(e.getKey(), false) ? e.getValue().stream() : Stream.empty()).collect(Collectors.toCollection(() -> EnumSet.noneOf(actionClass)));
    }

    /**
     * Keys come from a set, so toMap never meets a duplicate key.
     */
    private Map<String, Boolean> getRoleMembership(final Session userSession) {
        return roles.stream().collect(Collectors.toMap(Function.identity(), role -> hasRequiredPrivilege(role, userSession)));
    }

    /**
     * Both known roles are checked on the same projects node path, but each against a different
     * privilege: project-admin for ProjectsManagerAdmin and project-editor for ProjectsWebmaster.
     */
    private boolean hasRequiredPrivilege(final String functionalRole, final Session session) {
        try {
            final AccessControlManager accessControlManager = session.getAccessControlManager();
            if ("ProjectsManagerAdmin".equals(functionalRole)) {
                return accessControlManager.hasPrivileges("/hippowpm:hippowpm/hippowpm:projects", new Privilege[]{accessControlManager.privilegeFromName("hippo:project-admin")});
            } else if ("ProjectsWebmaster".equals(functionalRole)) {
                return accessControlManager.hasPrivileges("/hippowpm:hippowpm/hippowpm:projects", new Privilege[]{accessControlManager.privilegeFromName("hippo:project-editor")});
            }
        } catch (RepositoryException e) {
            // Any repository error during a check turns into an IllegalStateException that names
            // the role.
            throw new IllegalStateException(String.format("Exception happened while testing functionalRole '%s'", functionalRole));
        }
        // Reached only for role names other than the two recognized ones.
        throw new IllegalArgumentException(String.format("Unknown functionRole '%s'", functionalRole));
    }

}
