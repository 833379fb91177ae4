/*
 * Tracks the names of authenticated principals and whether the current request is authenticated.
 * The request data is the principal name, or null for anonymous requests. updateTargetingData adds
 * the name and sets the flag, or only clears the flag, leaving earlier names in place.
 */
package com.talvovia.cms7.targeting.collectors;

import com.talvovia.cms7.targeting.data.PrincipalsTargetingDataImpl;

import java.security.Principal;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

/**
 * PrincipalsCollector stores the authenticated principals of visitors.
 *
 */
public class PrincipalsCollector extends AbstractCollector<PrincipalsTargetingDataImpl, String> {

    public PrincipalsCollector(String id) throws RepositoryException {
        super(id);
    }

    @Override
    public String getTargetingRequestData(HttpServletRequest request, boolean newVisitor, boolean newVisit, PrincipalsTargetingDataImpl previousTargetingData) {
        Principal principal = request.getUserPrincipal();
        return principal != null ?  principal.getName() : null;
    }

    @Override
    public PrincipalsTargetingDataImpl updateTargetingData(PrincipalsTargetingDataImpl targetingData, String principalName) {
        if (targetingData == null) {
            targetingData = new PrincipalsTargetingDataImpl(getId());
        }
        // Example: a visitor signs in as "u" and later browses anonymously; "u" stays recorded
        // while authenticated turns false.
        if (principalName != null) {
            targetingData.addPrincipal(principalName);
            targetingData.setAuthenticated(true);
        } else {
            targetingData.setAuthenticated(false);
        }
        return targetingData;
    }

}
