package com.melvora.core.cosmetics.api;

import java.util.UUID;

/** Validation gate for cosmetic selections and loadout changes. */
public interface CosmeticProvider {
    String id();
    Cosmetics.ProviderStatus status(UUID player);

    /** Returns a machine-readable denial, or null. */
    default String validate(UUID player, Cosmetics.Item item, Cosmetics.Selection selection) { return null; }

    /** Prepares a loadout change that can later be committed or rolled back. */
    default Prepared prepare(UUID player, Cosmetics.Catalog catalog, Cosmetics.Loadout before,
        Cosmetics.Loadout after) throws Exception { return Prepared.NONE; }

    /**
     * Each step does nothing by default, so providers override only the steps they need.
     */
    interface Prepared {
        Prepared NONE = new Prepared() {};
        default void commit() throws Exception {}
        default void rollback() throws Exception {}
        default void afterSave() {}
    }
}
