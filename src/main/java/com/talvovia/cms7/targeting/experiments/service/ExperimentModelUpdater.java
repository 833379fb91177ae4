/*
 * Runs a periodic job, while this node holds the master role, that reads the experiment nodes from
 * the repository and refits each running experiment's model parameters from stored visits. update
 * sets a cutoff one idle period before now, then train reads each experiment's window of visits.
 * It feeds one sample per visit that served the experiment into the Model, and writes mu, sigma
 * and the cutoff as the new last update time back in one save. Moving the last update time to the
 * cutoff keeps a visit from being used twice across runs. stop shuts down the executor that start
 * created.
 */
package com.talvovia.cms7.targeting.experiments.service;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import com.fasterxml.jackson.databind.JsonNode;
import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.data.Visit;
import com.talvovia.cms7.targeting.experiments.Feature;
import com.talvovia.cms7.targeting.experiments.model.ExperimentConversionModel;
import com.talvovia.cms7.targeting.experiments.model.Model;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.experiments.support.SessionFunctionInvoker;
import com.talvovia.cms7.targeting.storage.DataStoreService;
import com.talvovia.cms7.targeting.storage.MasterLock;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.hippoecm.hst.site.HstServices;
import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trains the models of the running experiments from the visits that are over: on the node that
 * holds the master role, every interval, each running experiment learns once from each visit
 * ended since its last update in which it served a variant, converted when the visit reached its
 * goal.
 */
public class ExperimentModelUpdater {

    private static final Logger log = LoggerFactory.getLogger(ExperimentModelUpdater.class);
    /**
     * Repository path of the node whose child nodes are the experiments.
     */
    private static final String EXPERIMENTS = "/targeting:targeting/targeting:experiments";

    private final SessionFunctionInvoker sessionFunctionInvoker;
    private final ConfigurationService configurationService;
    private final DataStoreService dataStoreService;
    /**
     * Read when the master role is acquired, so changing it after the job is scheduled does not
     * change the job.
     */
    private long updateIntervalSeconds = 60;
    /**
     * Volatile because the master-role callbacks that write and read it may run on other threads
     * than the caller of start and stop.
     */
    private volatile ScheduledExecutorService executor;

    public ExperimentModelUpdater(final SessionFunctionInvoker sessionFunctionInvoker, final ConfigurationService configurationService,
                                  final DataStoreService dataStoreService) {
        this.sessionFunctionInvoker = sessionFunctionInvoker;
        this.configurationService = configurationService;
        this.dataStoreService = dataStoreService;
    }

    public void setUpdateIntervalSeconds(final long updateIntervalSeconds) {
        this.updateIntervalSeconds = updateIntervalSeconds;
    }

    public void start() {
        MasterLock.lookup(HstServices.getComponentManager()).doAfterAcquiringMasterRole(() -> {
            executor = Executors.newSingleThreadScheduledExecutor();
            // A fixed delay starts each run one interval after the previous one ends, so runs on
            // this single thread never overlap; the first run waits one full interval.
            executor.scheduleWithFixedDelay(this::run, updateIntervalSeconds, updateIntervalSeconds, TimeUnit.SECONDS);
            log.info("Experiment models are updated every {} s", updateIntervalSeconds);
        });
    }

    public void stop() {
        MasterLock.lookup(HstServices.getComponentManager()).doBeforeReleasingMasterRole(() -> executor.shutdownNow());
    }

    private void run() {
        try {
            update(System.currentTimeMillis());
        } catch (RepositoryException | RuntimeException e) {
            log.warn("Updating the experiment models failed", e);
        }
    }

    /**
     * Trains each running experiment on the visits that ended after its last update (its start
     * while it has none) and longer than the idle time that ends a visit before {@code now}.
     */
    public void update(final long now) throws RepositoryException {
        // With 30 idle minutes and now at 10,000,000 ms, end = 10,000,000 − 1,800,000 = 8,200,000;
        // the cast drops any fractional millisecond.
        final long end = now - (long) (configurationService.getConfiguration().getNewVisitIdleMinutes() * 60000);
        final int trained = sessionFunctionInvoker.invoke(session -> {
            int visits = 0;
            for (Node node : new NodeIterable(session.getNode(EXPERIMENTS).getNodes())) {
                final JcrExperiment experiment = new JcrExperiment(node);
                final long lastUpdate = experiment.getLastUpdateTime();
                // A negative last update time marks an experiment never trained, whose window then
                // starts at its start time.
                final long from = lastUpdate >= 0 ? lastUpdate : experiment.getStartTime();
                // An experiment whose window would start at or after the cutoff, such as one
                // started within the last idle period, is skipped.
                if (experiment.isRunning() && from < end) {
                    visits += train(session, experiment, from, end);
                }
            }
            return visits;
        });
        log.info("Experiment models updated from {} visits ended before {}", trained, end);
    }

    private int train(final Session session, final JcrExperiment experiment, final long from, final long end) throws RepositoryException {
        final List<Visit> visits;
        try {
            visits = dataStoreService.getVisitStore().retrieveInterval(from, end, 0);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor, for example during shutdownNow, still
            // sees it; the experiment is left untouched, so the same window is tried on the next
            // run.
            Thread.currentThread().interrupt();
            return 0;
        } catch (Exception e) {
            log.warn("Cannot read the visits of experiment {}", experiment.getId(), e);
            // On a read failure the last update time stays as it was, so these visits are read
            // again on the next run.
            return 0;
        }
        final List<? extends Feature> features = experiment.getFeatures();
        final String goalId = experiment.getGoalId();
        // Training starts from the stored mu and sigma, and each call to train returns the model
        // used for the next visit.
        Model model = new Model(experiment.getMu(), experiment.getSigma());
        int trained = 0;
        for (Visit visit : visits) {
            // Only the first request of the visit that records a variant for this experiment
            // counts, so each visit gives at most one sample.
            final RequestLogEntryImpl served = visit.getRequests().stream()
                    .filter(request -> request.getExperimentSelectedVariantMap() != null
                            && request.getExperimentSelectedVariantMap().get(experiment.getId()) != null)
                    .findFirst().orElse(null);
            if (served != null) {
                // A null list of converted goals counts as no conversion.
                final boolean converted = visit.getConvertedGoals() != null
                        && visit.getConvertedGoals().stream().anyMatch(goal -> goalId.equals(goal.getId()));
                model = model.train(converted, featureVector(features, served));
                trained++;
            }
        }
        // The new parameters and cutoff are saved even when no visit served a variant, so those
        // visits are not read again; each experiment is saved on its own, so an error on a later
        // one leaves earlier ones saved.
        experiment.setMu(model.getMu());
        experiment.setSigma(model.getSigma());
        experiment.setLastUpdateTime(end);
        session.save();
        return trained;
    }

    /**
     * The values of the features on the request, as a conversion model reads them.
     */
    private static RealVector featureVector(final List<? extends Feature> features, final RequestLogEntryImpl request) {
        // The request is turned into a JSON tree with the mapper the conversion model uses, so
        // features read the same fields here as there.
        final JsonNode json = ExperimentConversionModel.REQUEST_MAPPER.valueToTree(request);
        RealVector vector = new ArrayRealVector(0);
        for (Feature feature : features) {
            // Values are appended in feature order; features giving 2 and 3 values make a vector
            // of length 5 with the first feature's values first.
            vector = vector.append(new ArrayRealVector(feature.getValues(json)));
        }
        return vector;
    }
}
