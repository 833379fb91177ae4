/*
 * Gives visit-related REST resources access to the visit store. The data store service must be set
 * before getVisitStore is called, which passes the lookup on to it.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.storage.DataStoreService;
import com.talvovia.cms7.targeting.storage.VisitStore;

public abstract class AbstractVisitResource extends AbstractResource {

    private DataStoreService dataStoreService;

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    public VisitStore getVisitStore() {
        return dataStoreService.getVisitStore();
    }

}
