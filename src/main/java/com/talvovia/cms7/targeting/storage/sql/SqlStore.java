/*
 * Base for the SQL stores. Each call borrows a connection from the data source, binds every value
 * through a PreparedStatement and closes both afterwards. Subclasses pass their table DDL to the
 * constructor, which runs it immediately, and implement deleteOlderThan, which deleteExpired calls
 * with a cutoff computed from the retention. Every SQLException, and in query any exception at
 * all, surfaces as DataStoreTimeoutException.
 */
package com.talvovia.cms7.targeting.storage.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;

/**
 * JDBC access shared by the SQL stores: every value goes in as a statement parameter.
 */
abstract class SqlStore {

    /**
     * Maps the current row. It may throw anything, since query wraps every exception.
     */
    interface RowReader<T> {
        T read(ResultSet row) throws Exception;
    }

    private final DataSource dataSource;
    final ObjectMapper objectMapper;
    final long maxAgeMillis;

    SqlStore(final DataSource dataSource, final ObjectMapper objectMapper, final long maxAgeDays, final String createTable) {
        this.dataSource = dataSource;
        this.objectMapper = objectMapper;
        // Converts days to milliseconds in long arithmetic: 30 days gives 2,592,000,000 ms, which
        // is beyond int range.
        this.maxAgeMillis = maxAgeDays * 24L * 3600L * 1000L;
        update(createTable);
    }

    final void update(final String sql, final Object... parameters) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, parameters)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataStoreTimeoutException(e);
        }
    }

    /**
     * Runs the statements in one transaction.
     */
    final void updateAll(final List<String> sql, final List<Object[]> parameters) {
        // sql and parameters are paired by index and must have the same size.
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (int i = 0; i < sql.size(); i++) {
                    try (PreparedStatement statement = prepare(connection, sql.get(i), parameters.get(i))) {
                        statement.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                // Undoes the partial batch before rethrowing, so the outer catch wraps the
                // original error.
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataStoreTimeoutException(e);
        }
    }

    final <T> List<T> query(final String sql, final int maxRows, final RowReader<T> reader, final Object... parameters) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, parameters)) {
            // Caps the result at maxRows; JDBC treats 0 as no limit.
            statement.setMaxRows(maxRows);
            final List<T> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(reader.read(result));
                }
            }
            return rows;
        } catch (Exception e) {
            throw new DataStoreTimeoutException(e);
        }
    }

    private static PreparedStatement prepare(final Connection connection, final String sql, final Object[] parameters) throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            // JDBC parameters are numbered from 1.
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    public void deleteExpired() {
        if (maxAgeMillis > 0) {
            // With maxAgeMillis of 86,400,000 (one day), rows older than the current time minus
            // one day are removed.
            deleteOlderThan(System.currentTimeMillis() - maxAgeMillis);
        }
    }

    abstract void deleteOlderThan(long timestamp);

    public void destroy() {
    }
}
