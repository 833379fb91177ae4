/*
 * Persists one row per visitor in targeting_visitors, with the latest visit id, last access time
 * and log entry count as columns. The collected targeting data goes into a JSON object keyed by
 * collector id. Each collector's value is written with its concrete class name and read back by
 * loading that class, so the data keeps its runtime types. Writes replace whole rows inside one
 * transaction, and reads rebuild VisitorData from columns 2 to 5.
 */
package com.talvovia.cms7.targeting.storage.sql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.storage.VisitorStore;

/**
 * Visitor data in one table row per visitor; the targeting data is kept as JSON with the class of
 * each collector's data, so it reads back as it was collected.
 */
public class SqlVisitorStore extends SqlStore implements VisitorStore {

    /**
     * Shared by the insert and both selects, so the readers' column indices 1 to 5 follow this
     * order.
     */
    private static final String COLUMNS = "visitor_id, latest_visit_id, last_access, num_log_entries, data";

    SqlVisitorStore(final DataSource dataSource, final ObjectMapper objectMapper, final long maxAgeDays) {
        super(dataSource, objectMapper, maxAgeDays, "CREATE TABLE IF NOT EXISTS targeting_visitors (visitor_id VARCHAR(64) PRIMARY KEY, "
                + "latest_visit_id VARCHAR(64), last_access BIGINT, num_log_entries INT, data CLOB)");
    }

    @Override
    public void storeVisitorData(final String visitorId, final VisitorData visitorData) {
        // A single visitor goes through the batch path and its transaction.
        storeVisitorData(List.of(visitorId), List.of(visitorData));
    }

    @Override
    public void storeVisitorData(final List<String> visitorIds, final List<VisitorData> visitorData) {
        final List<String> sql = new ArrayList<>();
        final List<Object[]> parameters = new ArrayList<>();
        // visitorIds and visitorData are paired by index; an id without data at the same index
        // fails before any SQL runs.
        for (int i = 0; i < visitorIds.size(); i++) {
            final VisitorData data = visitorData.get(i);
            // Delete followed by insert replaces the row for the primary key. If the same id
            // appears twice in a batch, the later data wins.
            sql.add("DELETE FROM targeting_visitors WHERE visitor_id = ?");
            parameters.add(new Object[]{visitorIds.get(i)});
            sql.add("INSERT INTO targeting_visitors (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?)");
            parameters.add(new Object[]{visitorIds.get(i), data.getLatestVisitId(), data.getLastAccessTime(),
                    data.getNumLogEntries(), writeData(data.getData())});
        }
        // All visitors of the batch commit together or roll back together.
        updateAll(sql, parameters);
    }

    @Override
    public VisitorData retrieveVisitorData(final String visitorId) {
        final List<VisitorData> rows = query("SELECT " + COLUMNS + " FROM targeting_visitors WHERE visitor_id = ?", 1,
                row -> readVisitorData(row.getString(2), row.getLong(3), row.getInt(4), row.getString(5)), visitorId);
        // Null when the visitor has no row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The visitors last seen at or before the timestamp, the most recent first.
     */
    @Override
    public Map<String, VisitorData> retrieveLatestVisitors(final long timestamp, final int limit) {
        final Map<String, VisitorData> visitors = new LinkedHashMap<>();
        // The reader fills the ordered map as rows arrive, and query's own result list is not
        // used. The map keeps the rows in descending last_access order.
        query("SELECT " + COLUMNS + " FROM targeting_visitors WHERE last_access <= ? ORDER BY last_access DESC", limit,
                row -> visitors.put(row.getString(1), readVisitorData(row.getString(2), row.getLong(3), row.getInt(4), row.getString(5))),
                timestamp);
        return visitors;
    }

    @Override
    void deleteOlderThan(final long timestamp) {
        update("DELETE FROM targeting_visitors WHERE last_access < ?", timestamp);
    }

    @Override
    public String getExpirationJobName() {
        return "targeting-visitors-cleanup";
    }

    private String writeData(final Map<String, TargetingData> data) {
        final ObjectNode json = objectMapper.createObjectNode();
        if (data != null) {
            // Each collector becomes {"<collector id>": {"type": <class name>, "data": {...}}};
            // null data gives {}.
            data.forEach((collectorId, targetingData) -> json.putObject(collectorId)
                    .put("type", targetingData.getClass().getName())
                    .set("data", objectMapper.valueToTree(targetingData)));
        }
        return json.toString();
    }

    private VisitorData readVisitorData(final String latestVisitId, final long lastAccess, final int numLogEntries,
                                        final String json) throws IOException, ClassNotFoundException {
        final VisitorData visitorData = new VisitorData();
        visitorData.setLatestVisitId(latestVisitId);
        visitorData.setLastAccessTime(lastAccess);
        visitorData.setNumLogEntries(numLogEntries);
        final Map<String, TargetingData> data = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> fields = objectMapper.readTree(json).fields(); fields.hasNext(); ) {
            final Map.Entry<String, JsonNode> field = fields.next();
            // The class must be loadable here; a ClassNotFoundException or a JSON error ends in
            // query's DataStoreTimeoutException.
            final Class<?> type = Class.forName(field.getValue().get("type").asText());
            data.put(field.getKey(), (TargetingData) objectMapper.treeToValue(field.getValue().get("data"), type));
        }
        visitorData.setData(data);
        return visitorData;
    }
}
