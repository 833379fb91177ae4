/*
 * Builds the targeting data stores once, at construction, from the section nodes below the given
 * node. For each of the visitor, request log, visit and statistics sections that exists, a factory
 * is loaded by reflection and initialized from that node's properties. The factory creates the
 * store and, except for statistics, schedules its cleanup. A missing section leaves the dummy
 * store the field starts with, and destroy() shuts down only factory-made stores, in creation
 * order.
 */
package com.talvovia.cms7.targeting.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.TargetingJcrConstants;

import org.hippoecm.repository.util.JcrUtils;

/**
 * The stores configured below {@code targeting:datastores}: each store node names its factory
 * class in {@code targeting:storefactoryclass}, and its other properties initialize the factory.
 * A store that is not configured keeps nothing.
 */
public class DataStoreServiceImpl implements DataStoreService {

    /**
     * Only factory-made stores are added here, so destroy() never reaches a dummy.
     */
    private final List<DataStore> stores = new ArrayList<>();
    private VisitorStore visitorStore = new DummyVisitorStore();
    private RequestLogStore requestLogStore = new DummyRequestLogStore();
    private StatisticsStore statisticsStore = new DummyStatisticsStore();
    private VisitStore visitStore = new DummyVisitStore();

    /**
     * Each section gets its own factory instance, even when two sections name the same class; any
     * failure aborts construction.
     */
    public DataStoreServiceImpl(final Node datastores, final ObjectMapper objectMapper, final String nodeId)
            throws RepositoryException, DataStoreCreationException {
        final DataStoreFactory visitors = createFactory(datastores, TargetingJcrConstants.TARGETING_VISITORS);
        if (visitors != null) {
            visitorStore = add(visitors.createVisitorStore(objectMapper));
            visitors.scheduleVisitorCleanup(visitorStore);
        }
        final DataStoreFactory requestLog = createFactory(datastores, TargetingJcrConstants.TARGETING_REQUEST_LOG);
        if (requestLog != null) {
            requestLogStore = add(requestLog.createRequestLogStore(objectMapper));
            requestLog.scheduleRequestLogCleanup(requestLogStore);
        }
        final DataStoreFactory visits = createFactory(datastores, TargetingJcrConstants.TARGETING_VISITS);
        if (visits != null) {
            visitStore = add(visits.createVisitStore(objectMapper));
            visits.scheduleVisitCleanup(visitStore);
        }
        final DataStoreFactory statistics = createFactory(datastores, TargetingJcrConstants.TARGETING_STATISTICS);
        if (statistics != null) {
            // Statistics stores take the cluster node id instead of the object mapper.
            statisticsStore = add(statistics.createStatisticsStore(nodeId));
        }
    }

    private <T extends DataStore> T add(final T store) {
        stores.add(store);
        return store;
    }

    private static DataStoreFactory createFactory(final Node datastores, final String name)
            throws RepositoryException, DataStoreCreationException {
        // Null means the section is not configured.
        if (!datastores.hasNode(name)) {
            return null;
        }
        final Node node = datastores.getNode(name);
        // A missing class property gives null, which Class.forName rejects with a
        // NullPointerException; the catch below reports that as a DataStoreCreationException.
        final String className = JcrUtils.getStringProperty(node, TargetingJcrConstants.TARGETING_STOREFACTORYCLASS, null);
        final Map<String, Object> properties = new HashMap<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            // For example, a node with targeting:storefactoryclass, jcr:primaryType and dataSource
            // passes only dataSource to the factory, as a string.
            if (!property.getName().startsWith("jcr:") && !property.getName().equals(TargetingJcrConstants.TARGETING_STOREFACTORYCLASS)) {
                properties.put(property.getName(), property.getString());
            }
        }
        try {
            // Needs a public no-argument constructor; reflection failures and runtime exceptions,
            // from the constructor or from initialize, are wrapped with the class name and node
            // path.
            final DataStoreFactory factory = (DataStoreFactory) Class.forName(className).getConstructor().newInstance();
            factory.initialize(properties);
            return factory;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DataStoreCreationException("Cannot create the store factory " + className + " of " + node.getPath(), e);
        }
    }

    @Override
    public VisitorStore getVisitorStore() {
        return visitorStore;
    }

    @Override
    public RequestLogStore getRequestLogStore() {
        return requestLogStore;
    }

    @Override
    public StatisticsStore getStatisticsStore() {
        return statisticsStore;
    }

    @Override
    public VisitStore getVisitStore() {
        return visitStore;
    }

    public void destroy() {
        stores.forEach(DataStore::destroy);
    }
}
