/*
 * Targeting data holding a collection of principal names and a flag for whether the visitor is
 * authenticated.
 */
package com.talvovia.cms7.targeting.data;

import java.util.Collection;

public interface PrincipalsTargetingData extends TargetingData {

    Collection<String> getPrincipals();

    void setPrincipals(Collection<String> principals);

    void addPrincipal(String principal);

    boolean isAuthenticated();

    void setAuthenticated(boolean isAuthenticated);
}
