/*
 * Runs work inside a single store transaction, with an optional action run once the work has
 * committed.
 */
package com.melvora.core.server.persistence;

import java.sql.SQLException;
import java.util.Objects;

public final class CoreUnitOfWork {
    private final SqliteStore store;

    public CoreUnitOfWork(SqliteStore store) { this.store = Objects.requireNonNull(store, "store"); }

    public <T> T execute(SqliteStore.TransactionWork<T> work) throws SQLException {
        return store.transaction(Objects.requireNonNull(work, "work"));
    }

    /**
     * publish runs only after execute returns, so only after a successful commit; if the work or
     * the commit throws, publish never runs.
     */
    public <T> T execute(SqliteStore.TransactionWork<T> work, Runnable publish) throws SQLException {
        final T result = execute(work);
        if (publish != null) publish.run();
        return result;
    }
}
