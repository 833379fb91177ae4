/*
 * Factory for SQL-backed visitor and request log stores that share one data source found through
 * JNDI. initialize must run first: it resolves the data source and the retention, and every create
 * and schedule method reads both. Statistics get a dummy store, and visit cleanup does nothing.
 */
package com.talvovia.cms7.targeting.storage.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.AbstractDataStoreFactory;
import com.talvovia.cms7.targeting.storage.DataExpirationEnabledStore;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.DummyStatisticsStore;
import com.talvovia.cms7.targeting.storage.FixedDelayJob;
import com.talvovia.cms7.targeting.storage.JobScheduler;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.StatisticsStore;
import com.talvovia.cms7.targeting.storage.StoreStateMonitor;
import com.talvovia.cms7.targeting.storage.VisitorStore;

import org.hippoecm.hst.site.HstServices;

/**
 * Stores visitor data and request logs in the SQL database of the container's data source, named
 * by the {@code dataSource} property (JNDI name below {@code java:comp/env}). Rows older than
 * {@code maxAgeDays} (when above 0) are removed hourly.
 */
public class DelegatingSqlStoreFactory extends AbstractDataStoreFactory {

    public static final String DATA_SOURCE_PROP = "dataSource";

    private DataSource dataSource;
    private long maxAgeDays;

    @Override
    public void initialize(final Map<String, Object> properties) throws DataStoreCreationException {
        super.initialize(properties);
        // A missing dataSource property fails initialization before any JNDI lookup.
        final String name = getProperty(DATA_SOURCE_PROP)
                .orElseThrow(() -> new DataStoreCreationException("Missing required property '" + DATA_SOURCE_PROP + "'"));
        try {
            // The name is resolved relative to java:comp/env, so a property value of
            // jdbc/targeting looks up java:comp/env/jdbc/targeting.
            dataSource = (DataSource) ((Context) new InitialContext().lookup("java:comp/env")).lookup(name);
        } catch (NamingException e) {
            throw new DataStoreCreationException("Failed to lookup the SQL Store DataSource: " + name, e);
        }
        // 0L is the fallback passed for an absent property. A value of 0 or less turns off
        // scheduling here and deletion in SqlStore.deleteExpired.
        maxAgeDays = getProperty("maxAgeDays", 0L);
    }

    @Override
    public StoreStateMonitor createStoreStateMonitor() {
        return new StoreStateMonitor() {
            public boolean isUp() {
                try (Connection connection = dataSource.getConnection()) {
                    // Opens a fresh connection for each check and asks the driver to validate it
                    // within 5 seconds. The try-with-resources closes it again, and any
                    // SQLException reports the store as down.
                    return connection.isValid(5);
                } catch (SQLException e) {
                    return false;
                }
            }
        };
    }

    @Override
    public VisitorStore createVisitorStore(final ObjectMapper objectMapper) {
        // The store constructor runs its CREATE TABLE IF NOT EXISTS at once, so this call already
        // needs a working database.
        return new SqlVisitorStore(dataSource, objectMapper, maxAgeDays);
    }

    @Override
    public void scheduleVisitorCleanup(final VisitorStore visitorStore) {
        scheduleCleanup(visitorStore);
    }

    @Override
    public RequestLogStore createRequestLogStore(final ObjectMapper objectMapper) {
        return new SqlRequestLogStore(dataSource, objectMapper, maxAgeDays);
    }

    @Override
    public void scheduleRequestLogCleanup(final RequestLogStore requestLogStore) {
        scheduleCleanup(requestLogStore);
    }

    @Override
    public StatisticsStore createStatisticsStore(final String nodeId) {
        // No statistics are kept in SQL; the dummy fills the statistics slot.
        return new DummyStatisticsStore();
    }

    @Override
    public void scheduleVisitCleanup(final com.talvovia.cms7.targeting.storage.VisitStore visitStore) {
        // visits are not kept in SQL
    }

    private void scheduleCleanup(final DataExpirationEnabledStore store) {
        if (maxAgeDays > 0) {
            // Registers a repeating job under the store's own job name that calls deleteExpired,
            // with 10000 and one hour in milliseconds as its timing arguments; with maxAgeDays 0
            // nothing is scheduled.
            JobScheduler.lookup(HstServices.getComponentManager()).addJob(new FixedDelayJob(store.getExpirationJobName(),
                    store::deleteExpired, 10000L, Duration.ofHours(1).toMillis()));
        }
    }
}
