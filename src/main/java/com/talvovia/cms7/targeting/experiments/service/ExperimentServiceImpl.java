/*
 * Reads every experiment node from the repository into an unmodifiable map of snapshots keyed by
 * id, and caches that map until invalidate clears it. Goals are loaded once per build and handed
 * to each snapshot. getExperiments filters the cached map by state. getExperiment reads the same
 * map, but inside an HST request it pins the map on the request context, so all lookups in one
 * request see one map even if the cache is invalidated meanwhile.
 */
package com.talvovia.cms7.targeting.experiments.service;

import com.talvovia.cms7.targeting.Invalidatable;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.model.ExperimentSnapshot;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.experiments.repository.goal.GoalStore;
import com.talvovia.cms7.targeting.experiments.support.SessionFunctionInvoker;
import com.talvovia.cms7.targeting.model.goals.Goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.container.RequestContextProvider;
import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentServiceImpl implements ExperimentService, Invalidatable {

    private static final Logger log = LoggerFactory.getLogger(ExperimentServiceImpl.class);
    /**
     * Request attribute key under which getExperiment keeps the map for the rest of the request.
     */
    private static final String REQUEST_CONTEXT_ATTR_EXPERIMENTS = ExperimentServiceImpl.class.getName() + ".experiments";

    private final SessionFunctionInvoker sessionFunctionInvoker;

    /**
     * Volatile so readers can check it without the lock; null means not yet loaded or invalidated.
     */
    private volatile Map<String, ExperimentSnapshot> experiments;
    private final GoalStore goalStore;

    public ExperimentServiceImpl(final SessionFunctionInvoker sessionFunctionInvoker, final GoalStore goalStore) {
        this.sessionFunctionInvoker = sessionFunctionInvoker;
        this.goalStore = goalStore;
    }



    /**
     * Synchronized and rechecks null, so callers that saw null outside the lock trigger only one
     * repository read between invalidations.
     */
    private synchronized Map<String, ExperimentSnapshot> getAllExperiments() {
        if (experiments == null) {
            try {
                // The invoker supplies the JCR session; a RepositoryException from the read is
                // rethrown unchecked below.
                experiments = sessionFunctionInvoker.invoke(this::getExperimentSnapshotMap);
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e);
            }
        }
        return experiments;
    }

    private Map<String, ExperimentSnapshot> getExperimentSnapshotMap(Session session) throws RepositoryException {
        final List<JcrExperiment> jcrExperiments = new ArrayList<>();


        // Each child of this fixed node becomes one experiment; if the node is absent getNode
        // throws, which surfaces as RuntimeRepositoryException.
        for (Node experimentNode : new NodeIterable(session.getNode("/targeting:targeting/targeting:experiments").getNodes())) {
            jcrExperiments.add(new JcrExperiment(experimentNode));
        }

        // Goals are fetched once here and shared by every snapshot built below.
        final Map<String, Goal> goals = goalStore.getGoals();

        // Snapshots for which from returns null are dropped; two experiments with the same id
        // would make toMap throw IllegalStateException.
        final Map<String, ExperimentSnapshot> localExperiments = jcrExperiments.stream()
                .map(jcrExperiment -> ExperimentSnapshot.from(jcrExperiment, goals))
                .filter(exp -> exp != null)
                .collect(Collectors.toMap(ExperimentSnapshot::getId, Function.identity()));

        return Collections.unmodifiableMap(localExperiments);
    }


    @Override
    public List<ExperimentSnapshot> getExperiments(Set<ExperimentState> states) throws RuntimeRepositoryException {
        // Reading the field once into a local keeps a concurrent invalidate from nulling the map
        // between the check and the loop.
        Map<String, ExperimentSnapshot> current = experiments;
        if (current == null) {
            current = this.getAllExperiments();
        }
        // A fresh list per call; an empty states set yields an empty list.
        List<ExperimentSnapshot> stateFiltered = new ArrayList<>();
        for (ExperimentSnapshot experimentSnapshot : current.values()) {
            if (states.contains(experimentSnapshot.getState())) {
                stateFiltered.add(experimentSnapshot);
            }
        }
        return stateFiltered;
    }

    @Override
    public ExperimentSnapshot getExperiment(String experimentId) {

        final Map<String, ExperimentSnapshot> current = experiments;

        // Outside an HST request there is nothing to pin the map on, so the cache is read
        // directly.
        final HstRequestContext requestContext = RequestContextProvider.get();
        if (requestContext == null) {
            if (current != null) {
                return current.get(experimentId);
            }
            return getAllExperiments().get(experimentId);
        }

        // The stored map is pinned on the first lookup of the request; later invalidations do not
        // change what this request sees.
        Map<String, ExperimentSnapshot> reqStored = (Map<String, ExperimentSnapshot>)requestContext.getAttribute(REQUEST_CONTEXT_ATTR_EXPERIMENTS);
        if (reqStored == null) {
            reqStored = current == null ? getAllExperiments() : current;
            requestContext.setAttribute(REQUEST_CONTEXT_ATTR_EXPERIMENTS, reqStored);
        }
        return reqStored.get(experimentId);
    }

    @Override
    public synchronized void invalidate() {
        this.experiments = null;
    }
}
