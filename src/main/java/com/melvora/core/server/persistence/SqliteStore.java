package com.melvora.core.server.persistence;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;

public final class SqliteStore implements AutoCloseable {
    private final Connection connection;
    /**
     * Keyed by document type; each load of a type first discards that type's previous entries.
     */
    private final Map<String, List<InvalidDocument>> invalidDocuments = new HashMap<>();

    SqliteStore(Connection connection) throws SQLException {
        this.connection = connection;
        // With auto-commit off, every statement joins a transaction that must be committed
        // explicitly.
        this.connection.setAutoCommit(false);
    }

    public static SqliteStore open(MinecraftServer server) throws Exception {
        final Path root = server.m_6237_().toPath().resolve("championscore").resolve("data");
        Files.createDirectories(root);
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");
        final Connection connection = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("championscore.db"));
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("PRAGMA foreign_keys=ON");
        } catch (Exception exception) {
            connection.close();
            throw exception;
        }
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            // schema_version holds one row; a new database gets the row with version 0.
            statement.execute("CREATE TABLE IF NOT EXISTS schema_version (version INTEGER NOT NULL)");
            try (ResultSet rows = statement.executeQuery("SELECT version FROM schema_version LIMIT 1")) {
                if (!rows.next()) statement.execute("INSERT INTO schema_version(version) VALUES(0)");
            }
            final int version;
            // Re-reads after the possible insert, so a new database reads 0 and runs the version 1
            // step.
            try (ResultSet rows = statement.executeQuery("SELECT version FROM schema_version LIMIT 1")) {
                version = rows.next() ? rows.getInt(1) : 0;
            }
            // The step raises the version in the same transaction as the table creation, so it
            // runs only once.
            if (version < 1) {
                // The (type,id) primary key is the conflict target that the upsert in
                // Transaction.save relies on.
                statement.execute("CREATE TABLE IF NOT EXISTS documents (type TEXT NOT NULL, id TEXT NOT NULL, payload TEXT NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(type,id))");
                statement.execute("CREATE TABLE IF NOT EXISTS audit (id INTEGER PRIMARY KEY AUTOINCREMENT, actor TEXT, action TEXT NOT NULL, target TEXT, detail TEXT, created_at INTEGER NOT NULL)");
                statement.execute("UPDATE schema_version SET version=1");
            }
            // Schema setup commits as one unit; on any failure it is rolled back and the
            // connection is closed before rethrowing.
            connection.commit();
        } catch (Exception exception) {
            connection.rollback();
            connection.close();
            throw exception;
        }
        connection.setAutoCommit(false);
        return new SqliteStore(connection);
    }

    public record Document(String id, JsonElement payload) {}

    public record InvalidDocument(String id, String rawPayload, String reason) {}

    @FunctionalInterface

    public interface TransactionWork<T> {
        T apply(Transaction transaction) throws SQLException;
    }

    /**
     * Handle given to TransactionWork; its methods run statements on the shared connection but
     * never commit, leaving that to transaction. The private constructor means only the store
     * creates one.
     */
    public static final class Transaction {
        private final Connection connection;

        private Transaction(Connection connection) { this.connection = connection; }

        public void save(String type, String id, JsonElement payload) throws SQLException {
            Objects.requireNonNull(type); Objects.requireNonNull(id); Objects.requireNonNull(payload);
            // Upsert: inserts a new row, or for an existing (type,id) replaces only the payload
            // and the timestamp.
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO documents(type,id,payload,updated_at) VALUES(?,?,?,?) ON CONFLICT(type,id) DO UPDATE SET payload=excluded.payload,updated_at=excluded.updated_at")) {
                statement.setString(1, type); statement.setString(2, id); statement.setString(3, payload.toString());
                statement.setLong(4, System.currentTimeMillis()); statement.executeUpdate();
            }
        }

        public void delete(String type, String id) throws SQLException {
            // Deleting an id that does not exist affects zero rows and raises no error.
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM documents WHERE type=? AND id=?")) {
                statement.setString(1, type); statement.setString(2, id); statement.executeUpdate();
            }
        }

        public void audit(String actor, String action, String target, String detail) throws SQLException {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO audit(actor,action,target,detail,created_at) VALUES(?,?,?,?,?)")) {
                statement.setString(1, actor); statement.setString(2, action); statement.setString(3, target); statement.setString(4, detail);
                // created_at is epoch milliseconds, the same scale latestAudit compares against
                // sinceMillis.
                statement.setLong(5, System.currentTimeMillis()); statement.executeUpdate();
            }
        }
    }

    /**
     * Wraps one write in its own transaction, so it commits at once.
     */
    public synchronized void save(String type, String id, JsonElement payload) throws SQLException {
        transaction(transaction -> {
            transaction.save(type, id, payload);
            return null;
        });
    }

    /**
     * Returns null when no row matches; unlike load, a malformed payload here throws from the
     * parser.
     */
    public synchronized JsonElement loadOne(String type, String id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT payload FROM documents WHERE type=? AND id=?")) {
            statement.setString(1, type); statement.setString(2, id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? JsonParser.parseString(rows.getString(1)) : null;
            }
        }
    }

    public synchronized List<Document> load(String type) throws SQLException {
        final List<Document> result = new ArrayList<>();
        // Cleared before the query, so even if the query fails the type has no stale invalid
        // entries left.
        invalidDocuments.remove(type);
        try (PreparedStatement statement = connection.prepareStatement("SELECT id,payload FROM documents WHERE type=?")) {
            statement.setString(1, type);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    final String id = rows.getString(1);
                    final String raw = rows.getString(2);
                    try {
                        result.add(new Document(id, JsonParser.parseString(raw)));
                    } catch (RuntimeException failure) {
                        invalidDocuments.computeIfAbsent(type, ignored -> new ArrayList<>())
                                .add(new InvalidDocument(id, raw, failure.getMessage()));
                    }
                }
            }
        }
        return result;
    }

    public synchronized List<InvalidDocument> invalidDocuments(String type) {
        final List<InvalidDocument> values = invalidDocuments.get(type);
        // Returns a copy, so callers cannot change the recorded list.
        return values == null ? List.of() : List.copyOf(values);
    }

    public synchronized void delete(String type, String id) throws SQLException {
        transaction(transaction -> {
            transaction.delete(type, id);
            return null;
        });
    }

    public synchronized void audit(String actor, String action, String target, String detail) throws SQLException {
        transaction(transaction -> {
            transaction.audit(actor, action, target, detail);
            return null;
        });
    }

    /**
     * Commits after work returns; on a RuntimeException, Error or SQLException it rolls back and
     * rethrows the original, with any rollback error attached as suppressed. Because the method
     * synchronizes on the store, calls from different threads cannot interleave their statements.
     */
    public synchronized <T> T transaction(TransactionWork<T> work) throws SQLException {
        Objects.requireNonNull(work, "transaction work");
        try {
            final T result = work.apply(new Transaction(connection));
            connection.commit();
            return result;
        } catch (RuntimeException | Error failure) {
            rollback(failure);
            throw failure;
        } catch (SQLException failure) {
            rollback(failure);
            throw failure;
        }
    }

    public record AuditLatest(String actor, String action, String target, String detail, long at) {}

    /**
     * Null or empty actions return an empty list without a query. Each distinct actor, action,
     * target and detail combination comes back once with its latest created_at. For three actions
     * the IN list is "?,?,?" and sinceMillis binds at index 4.
     */
    public synchronized List<AuditLatest> latestAudit(Collection<String> actions, long sinceMillis) throws SQLException {
        final List<AuditLatest> result = new ArrayList<>();
        if (actions == null || actions.isEmpty()) return result;
        final String marks = String.join(",", Collections.nCopies(actions.size(), "?"));
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT actor,action,target,detail,MAX(created_at) FROM audit WHERE action IN (" + marks
                        + ") AND created_at>=? GROUP BY actor,action,target,detail")) {
            int i = 1;
            for (String action : actions) statement.setString(i++, action);
            // After the loop i equals actions.size() + 1, the slot for the created_at bound.
            statement.setLong(i, sinceMillis);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) result.add(new AuditLatest(
                        rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getLong(5)));
            }
        }
        return result;
    }

    /**
     * Commits on its own rather than through transaction; only an SQLException triggers the
     * rollback.
     */
    public synchronized int pruneAudit(String action) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM audit WHERE action=?")) {
            statement.setString(1, action);
            final int removed = statement.executeUpdate();
            connection.commit();
            return removed;
        } catch (SQLException failure) {
            rollback(failure);
            throw failure;
        }
    }

    /**
     * Keeps the original exception as the one thrown; a rollback failure is only attached to it.
     */
    private void rollback(Throwable original) {
        try { connection.rollback(); }
        catch (SQLException rollbackFailure) { original.addSuppressed(rollbackFailure); }
    }

    @Override
    public synchronized void close() throws SQLException { connection.close(); }
}
