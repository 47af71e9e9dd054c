/*
 * Exposes recovery data and actions from two sources: timer-related core ids and their
 * confirmation go to the core service, while unparseable stored documents come from the optional
 * store.
 */
package com.melvora.core.server.persistence;

import com.melvora.core.api.ResultCode;
import com.melvora.core.server.core.BaseCoreService;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class CoreRecoveryService {
    private final BaseCoreService cores;
    private final SqliteStore store;

    public CoreRecoveryService(BaseCoreService cores) { this(cores, null); }

    public CoreRecoveryService(BaseCoreService cores, SqliteStore store) {
        this.cores = cores;
        this.store = store;
    }

    public Collection<UUID> pendingLegacyTimers() { return cores.legacyTimerCoreIds(); }

    /**
     * Returns an empty list when the store is null (the one-argument constructor passes null) or
     * the type is null or blank; otherwise the result reflects only the store's most recent load
     * of that type.
     */
    public List<SqliteStore.InvalidDocument> pendingInvalidDocuments(String type) {
        return store == null || type == null || type.isBlank()
                ? List.of() : store.invalidDocuments(type);
    }

    public ResultCode confirm(UUID coreId, long billingTicks, long stateTicks) {
        return cores.confirmLegacyTimers(coreId, billingTicks, stateTicks);
    }
}
