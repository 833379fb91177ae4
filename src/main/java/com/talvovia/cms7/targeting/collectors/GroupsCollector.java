/*
 * Records the group memberships of an authenticated visitor. Anonymous requests produce no data.
 * Once groups are stored, later requests reuse them instead of asking the SecurityService again,
 * so membership changes after the first lookup are not seen while stored data exists.
 * updateTargetingData replaces the stored list wholesale with the list from the request data.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.GroupsTargetingDataImpl;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.security.SecurityService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsCollector extends AbstractCollector<GroupsTargetingDataImpl, GroupsCollector.GroupsRequestData> {
    private static final Logger log = LoggerFactory.getLogger(GroupsCollector.class);

    public GroupsCollector(final String id) throws RepositoryException {
        super(id);
    }

    @Override
    public GroupsRequestData getTargetingRequestData(final HttpServletRequest request, boolean newVisitor, boolean newVisit, final GroupsTargetingDataImpl previousTargetingData) {
        final Principal principal = request.getUserPrincipal();
        // Only requests with an authenticated principal carry group information.
        if (principal == null) {
            return null;
        }
        // Stored groups take precedence over a fresh lookup.
        if (previousTargetingData != null) {
            return new GroupsRequestData(previousTargetingData.getGroups());
        }
        // Get the current list of groups the user belongs to
        final SecurityService securityService = HippoServiceRegistry.getService(SecurityService.class);
        try {
            // The memberships are copied into a new ArrayList before being wrapped.
            return new GroupsRequestData(new ArrayList<String>(securityService.getUser(principal.getName()).getMemberships()));
        } catch (RepositoryException e) {
            log.error("Could not retrieve list of groups for user '{}'", principal.getName(), e);
            // On a lookup failure the request gives no data, so nothing is stored and a later
            // request looks the groups up again.
            return null;
        }
    }

    @Override
    public GroupsTargetingDataImpl updateTargetingData(final GroupsTargetingDataImpl targetingData, final GroupsRequestData requestData) throws IllegalArgumentException {
        GroupsTargetingDataImpl groupsTargetingData;
        if (targetingData == null) {
            groupsTargetingData = new GroupsTargetingDataImpl(getId());
        } else {
            groupsTargetingData = targetingData;
        }
        // The list is replaced, not merged, so groups missing from the request data disappear from
        // the stored data.
        groupsTargetingData.setGroups(requestData.groups);
        return groupsTargetingData;
    }

    public static class GroupsRequestData {

        private List<String> groups;

        /**
         * The no-arg form starts with an immutable empty list rather than null.
         */
        public GroupsRequestData() {
            groups = Collections.emptyList();
        }

        public GroupsRequestData(List<String> groups) {
            this.groups = groups;
        }

        public List<String> getGroups() {
            return groups;
        }
    }
}
