/*
 * Records pending block removals as documents of type world_cleanup and carries them out on later
 * server ticks. stage writes a JSON target inside a caller's transaction and marks the static
 * cache dirty. tick reloads and parses the documents when the cache is dirty, when a different
 * store is passed, or when the cache is too old. It then walks the intents and deletes each one
 * from the store and the cache once its block no longer matches, its owner differs, or m_7471_
 * returns true. The cache, its store and its load time are static state shared by every call.
 */
package com.melvora.core.server.persistence;

import com.melvora.core.common.blockentity.BaseCoreBlockEntity;
import com.melvora.core.common.blockentity.FuturisticEnergyCoreBlockEntity;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class CoreWorldCleanup {
    private static final String TYPE = "world_cleanup";
    /** Age after which the cached intents are reloaded from the store. */
    private static final long RELOAD_NANOS = 300_000_000_000L;
    /**
     * Starts true so the first tick loads; stage sets it, and a failed reload sets it again so the
     * next tick retries.
     */
    private static volatile boolean dirty = true;
    private static SqliteStore cachedStore;
    /**
     * Always replaced with a new immutable list, never changed in place, which lets tick detect a
     * swap by identity.
     */
    private static List<Intent> cached = List.of();
    private static long loadedAt;
    private CoreWorldCleanup() {}

    /**
     * A null level or expected block marks an entry that tick skips; a non-null failure holds a
     * parse error that tick rethrows.
     */
    private record Intent(String id, ResourceKey<Level> level, BlockPos pos,
                          ResourceLocation expected, java.util.UUID owner, RuntimeException failure) {}

    /**
     * Takes the owner from the id text after the first colon; an id with no colon or no valid UUID
     * there gives a null owner, which turns off the owner check.
     */
    public static void stage(SqliteStore.Transaction tx, String id, String dimension, BlockPos pos, String block) throws SQLException {
        stage(tx, id, dimension, pos, block, ownerId(id));
    }

    public static void stage(SqliteStore.Transaction tx, String id, String dimension, BlockPos pos, String block,
                             java.util.UUID owner) throws SQLException {
        final JsonObject target = new JsonObject();
        target.addProperty("dimension", dimension);
        target.addProperty("position", pos.m_121878_());
        target.addProperty("block", block);
        if (owner != null) target.addProperty("owner", owner.toString());
        tx.save(TYPE, id, target);
        dirty = true;
    }

    /**
     * 300_000_000_000 ns is 300 seconds, so intents are reloaded from the store at least every
     * five minutes.
     */
    public static void tick(SqliteStore store, MinecraftServer server) throws SQLException {
        if (dirty || store != cachedStore || System.nanoTime() - loadedAt > RELOAD_NANOS)
            reload(store);
        if (cached.isEmpty()) return;
        // Works on a snapshot so the finally block can tell whether cached was replaced while the
        // loop ran.
        final List<Intent> intents = cached;
        List<Intent> resolved = null;
        try {
            for (Intent intent : intents) {
                // A broken entry aborts the rest of this pass; intents resolved before it are
                // still pruned in the finally block, and the broken one stays cached.
                if (intent.failure != null) throw intent.failure;
                if (intent.level == null || intent.expected == null) continue;
                final ServerLevel level = server.m_129880_(intent.level);
                final BlockPos pos = intent.pos;
                // Skipped intents stay in the store and cache and are retried on the next tick.
                if (level == null || !level.m_46805_(pos)) continue;
                final ResourceLocation expected = intent.expected;
                final ResourceLocation current = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
                // The block at the position is no longer the expected one, so there is nothing
                // left to remove and the intent counts as done.
                if (!expected.equals(current)) {
                    store.delete(TYPE, intent.id);
                    resolved = add(resolved, intent);
                    continue;
                }
                // An owner mismatch drops the intent without touching the block.
                if (intent.owner != null && !matchesOwner(level, pos, expected, intent.owner)) {
                    store.delete(TYPE, intent.id);
                    resolved = add(resolved, intent);
                    continue;
                }
                // Only a true result from m_7471_ resolves the intent; false keeps it for another
                // attempt.
                if (!level.m_7471_(pos, false)) continue;
                store.delete(TYPE, intent.id);
                resolved = add(resolved, intent);
            }
        } finally {
            // Prunes only if cached still holds the snapshot, so a list loaded in the meantime is
            // not overwritten by a stale copy.
            if (resolved != null && cached == intents) {
                final List<Intent> remaining = new ArrayList<>(intents);
                remaining.removeAll(resolved);
                cached = List.copyOf(remaining);
            }
        }
    }

    /**
     * Allocates the list lazily, so a pass that resolves nothing creates no list and the finally
     * block skips pruning.
     */
    private static List<Intent> add(List<Intent> list, Intent intent) {
        final List<Intent> result = list == null ? new ArrayList<>() : list;
        result.add(intent);
        return result;
    }

    private static void reload(SqliteStore store) throws SQLException {
        // Cleared before loading and restored on failure, so a failed load is retried on the next
        // tick.
        dirty = false;
        final List<Intent> intents = new ArrayList<>();
        try {
            for (SqliteStore.Document entry : store.load(TYPE)) intents.add(parse(entry));
        } catch (SQLException | RuntimeException failure) {
            dirty = true;
            throw failure;
        }
        // cachedStore and loadedAt change only after a complete load.
        cached = List.copyOf(intents);
        cachedStore = store;
        loadedAt = System.nanoTime();
    }

    /**
     * Never throws: a RuntimeException while reading the payload is kept in the Intent and
     * rethrown later by tick, and a null dimension or block name yields an intent that tick skips.
     */
    private static Intent parse(SqliteStore.Document entry) {
        try {
            final JsonObject value = entry.payload().getAsJsonObject();
            final ResourceLocation dimension = ResourceLocation.m_135820_(value.get("dimension").getAsString());
            if (dimension == null) return new Intent(entry.id(), null, null, null, null, null);
            final ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimension);
            final BlockPos pos = BlockPos.m_122022_(value.get("position").getAsLong());
            final ResourceLocation expected = ResourceLocation.m_135820_(value.get("block").getAsString());
            if (expected == null) return new Intent(entry.id(), null, null, null, null, null);
            // Intents that recorded the legacy siege_device id now target futuristic_energy_core.
            final ResourceLocation migratedExpected = expected.toString().equals("championscore:siege_device")
                    ? new ResourceLocation("championscore", "futuristic_energy_core")
                    : expected;
            // Without a stored owner, fall back to the UUID after the colon in the document id.
            final java.util.UUID owner = value.has("owner") ? parseUuid(value.get("owner").getAsString()) : ownerId(entry.id());
            return new Intent(entry.id(), key, pos, migratedExpected, owner, null);
        } catch (RuntimeException failure) {
            return new Intent(entry.id(), null, null, null, null, failure);
        }
    }

    /**
     * Only the paths base_core and futuristic_energy_core are recognised, and only the path is
     * compared, not the namespace; any other block returns false, so its owned intents are deleted
     * without removing the block.
     */
    private static boolean matchesOwner(ServerLevel level, BlockPos pos, ResourceLocation expected, java.util.UUID owner) {
        final BlockEntity blockEntity = level.m_7702_(pos);
        if (expected.m_135815_().equals("base_core") && blockEntity instanceof BaseCoreBlockEntity core)
            return owner.equals(core.coreId());
        if (expected.m_135815_().equals("futuristic_energy_core")
                && blockEntity instanceof FuturisticEnergyCoreBlockEntity device)
            return owner.equals(device.siegeId());
        return false;
    }

    /**
     * For example, "core:123e4567-e89b-12d3-a456-426614174000" yields that UUID; the split is at
     * the first colon.
     */
    private static java.util.UUID ownerId(String id) {
        if (id == null) return null;
        final int separator = id.indexOf(':');
        return separator < 0 ? null : parseUuid(id.substring(separator + 1));
    }

    /**
     * Returns null on malformed text instead of throwing, so a bad owner leaves the owner unset.
     */
    private static java.util.UUID parseUuid(String value) {
        try {
            return java.util.UUID.fromString(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
