/*
 * Keeps request log entries in the targeting_requestlog table, each serialized to JSON with the
 * shared object mapper. The visitor id, visit id and millisecond timestamp are also stored as
 * plain columns for filtering and ordering. Writes go through SqlStore's transactional batch, and
 * reads map each row's JSON back to RequestLogEntryImpl.
 */
package com.talvovia.cms7.targeting.storage.sql;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;
import com.talvovia.cms7.targeting.storage.RequestLogStore;

/**
 * Request log entries as JSON, one row per request, with the visitor, visit and time to select on.
 */
public class SqlRequestLogStore extends SqlStore implements RequestLogStore {

    SqlRequestLogStore(final DataSource dataSource, final ObjectMapper objectMapper, final long maxAgeDays) {
        super(dataSource, objectMapper, maxAgeDays, "CREATE TABLE IF NOT EXISTS targeting_requestlog (visitor_id VARCHAR(64), "
                + "visit_id VARCHAR(64), request_time BIGINT, entry CLOB)");
    }

    @Override
    public void storeLogEntry(final RequestLogEntry entry) {
        // A single entry takes the same transactional path as a batch.
        storeLogEntries(List.of(entry));
    }

    @Override
    public void storeLogEntries(final List<RequestLogEntry> entries) {
        final List<String> sql = new ArrayList<>();
        final List<Object[]> parameters = new ArrayList<>();
        // All entries are serialized before any SQL runs, so a JSON failure leaves the table
        // untouched. An empty list runs an empty transaction.
        for (RequestLogEntry entry : entries) {
            try {
                sql.add("INSERT INTO targeting_requestlog (visitor_id, visit_id, request_time, entry) VALUES (?, ?, ?, ?)");
                // The visit_id column is filled from the entry's session id, and the timestamp is
                // stored as epoch milliseconds.
                parameters.add(new Object[]{entry.getVisitorId(), entry.getSessionId(), entry.getTimestamp().getTime(),
                        objectMapper.writeValueAsString(entry)});
            } catch (JsonProcessingException e) {
                throw new DataStoreTimeoutException(e);
            }
        }
        updateAll(sql, parameters);
    }

    /**
     * The entries of the visit made at or before the start time, the latest first.
     */
    @Override
    public Iterable<RequestLogEntry> retrieveLogEntries(final String visitId, final long start, final int limit) {
        // limit becomes the JDBC max-rows setting, so 0 means no cap.
        return query("SELECT entry FROM targeting_requestlog WHERE visit_id = ? AND request_time <= ? ORDER BY request_time DESC",
                limit, row -> read(row.getString(1)), visitId, start);
    }

    @Override
    public List<RequestLogEntry> retrieveInterval(final long start, final long end, final int limit) {
        // Half-open interval: with start 1000 and end 2000, an entry at 1000 is returned and one
        // at 2000 is not.
        return query("SELECT entry FROM targeting_requestlog WHERE request_time >= ? AND request_time < ? ORDER BY request_time",
                limit, row -> read(row.getString(1)), start, end);
    }

    @Override
    public long getFirstRequestTime() {
        final List<Long> first = query("SELECT MIN(request_time) FROM targeting_requestlog", 1, row -> row.getLong(1));
        // MIN over an empty table yields SQL NULL, which getLong reads as 0, so an empty log
        // reports 0.
        return first.get(0);
    }

    @Override
    void deleteOlderThan(final long timestamp) {
        update("DELETE FROM targeting_requestlog WHERE request_time < ?", timestamp);
    }

    @Override
    public String getExpirationJobName() {
        return "targeting-requestlog-cleanup";
    }

    private RequestLogEntry read(final String json) throws JsonProcessingException {
        return objectMapper.readValue(json, RequestLogEntryImpl.class);
    }
}
