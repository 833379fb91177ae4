/*
 * Marker for the life-cycle service that handles project transitions; it adds no methods.
 */
package com.talvovia.cms7.services.wpm.project;

import com.talvovia.cms7.services.wpm.lifecycle.LifeCycleService;

public interface ProjectLifeCycleService extends LifeCycleService {
}
