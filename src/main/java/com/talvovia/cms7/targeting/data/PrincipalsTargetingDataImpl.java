/*
 * Collects a visitor's principal names and a flag for whether the visitor is authenticated; the
 * collection starts as an empty HashSet.
 */
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;

public class PrincipalsTargetingDataImpl extends AbstractTargetingData implements PrincipalsTargetingData {

    private Collection<String> principals;
    /**
     * Transient, so Java serialization skips it and leaves it false on restore.
     */
    private transient boolean authenticated = false;

    @JsonCreator
    public PrincipalsTargetingDataImpl(@JsonProperty("collectorId") String collectorId) {
        super(collectorId);
        principals = new HashSet<>();
    }

    @Override
    public Collection<String> getPrincipals() {
        return principals;
    }

    /**
     * Keeps the given collection itself, so addPrincipal then adds into it and that collection's
     * duplicate handling applies.
     */
    public void setPrincipals(Collection<String> principals) {
        this.principals = principals;
    }

    public void addPrincipal(String principal) {
        principals.add(principal);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
