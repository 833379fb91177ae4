package com.talvovia.cms7.services.wpm.lifecycle;

import java.util.Collections;
import java.util.Set;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

/**
 * Entry point of external processes into the life cycles: a signal is handed to the life-cycle
 * service that accepts it, with the payload as the business key of the item and the process
 * instance as its external id.
 */
public class WpmLifeCycleServiceImpl implements WpmLifeCycleService {

    /**
     * Empty until set, so every transition fails with WpmIllegalStateException before wiring.
     */
    private Set<? extends LifeCycleService> lifeCycleServices = Collections.emptySet();

    public void setLifeCycleServices(final Set<? extends LifeCycleService> lifeCycleServices) {
        this.lifeCycleServices = lifeCycleServices;
    }

    @Override
    public void transition(final String processInstanceId, final String signalName, final String payload) throws WpmIllegalStateException {
        // Only the first accepting service runs; if several accept, the set's iteration order
        // decides.
        for (LifeCycleService lifeCycleService : lifeCycleServices) {
            if (lifeCycleService.accepts(signalName)) {
                lifeCycleService.transition(signalName, payload, processInstanceId);
                return;
            }
        }
        // A signal that no service accepts is an error, not ignored.
        throw new WpmIllegalStateException("No life cycle accepts transition " + signalName);
    }
}
