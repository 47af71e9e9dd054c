/*
 * Holds runtime overrides for clan storage in one shared INSTANCE, using volatile fields and a
 * concurrent map. Each getter that takes a CoreConfiguration returns the override when one is set,
 * otherwise the config value, otherwise a default: enabled and raid on, raid share 1.0, capacity
 * 0. reset removes every override at once. accepts decides whether a stack may go into storage.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.ChampionsDragonScriptApi;
import com.melvora.core.api.ChampionsSoulApi;
import com.melvora.core.server.CoreConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntToLongFunction;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class ClanStorageSettings {
    public static final ClanStorageSettings INSTANCE = new ClanStorageSettings();
    volatile Boolean enabled;
    volatile Boolean raidEnabled;
    volatile Double raidShare;
    final Map<Integer, Long> capacityByLevel = new ConcurrentHashMap<>();
    volatile IntToLongFunction capacityResolver;
    volatile Predicate<ItemStack> itemFilter;

    private ClanStorageSettings() {}

    public void enabled(Boolean value) { enabled = value; }

    public void raidEnabled(Boolean value) { raidEnabled = value; }

    public void raidShare(Double value) {
        // Clamped to the 0 to 1 range: 1.5 becomes 1.0 and -0.2 becomes 0.0; null removes the
        // override.
        raidShare = value == null ? null : Math.max(0D, Math.min(1D, value));
    }

    public void capacity(int coreLevel, Long capacity) {
        // Levels start at 1; a capacity is clamped to 0 through 1,000,000,000, and null removes
        // that level's override.
        if (coreLevel < 1) throw new IllegalArgumentException("Core level starts at 1");
        if (capacity == null) capacityByLevel.remove(coreLevel);
        else capacityByLevel.put(coreLevel, Math.max(0L, Math.min(1_000_000_000L, capacity)));
    }

    public void capacityResolver(IntToLongFunction resolver) { capacityResolver = resolver; }

    public void itemFilter(Predicate<ItemStack> filter) { itemFilter = filter; }

    public void reset() {
        enabled = null;
        raidEnabled = null;
        raidShare = null;
        capacityByLevel.clear();
        capacityResolver = null;
        itemFilter = null;
    }

    public boolean enabled(CoreConfiguration config) {
        // The volatile field is read once into a local, so the null check and the returned value
        // see the same value.
        Boolean override = enabled;
        return override != null ? override : config == null || config.clanStorageEnabled;
    }

    public boolean raidEnabled(CoreConfiguration config) {
        Boolean override = raidEnabled;
        return override != null ? override : config == null || config.clanStorageRaidEnabled;
    }

    public double raidShare(CoreConfiguration config) {
        Double override = raidShare;
        return override != null ? override : config == null ? 1.0
                : config.clanStorageRaidShare;
    }

    /**
     * Capacity is taken from the resolver first, then an exact override, then the config's exact
     * level, then the config's highest level at or below coreLevel. With config {1:100, 5:500},
     * level 3 gives 100, level 7 gives 500 and level 0 gives 0. A negative resolver result becomes
     * 0, and a resolver that throws is logged and falls through to the other sources.
     */
    public long capacity(CoreConfiguration config, int coreLevel) {
        IntToLongFunction resolver = capacityResolver;
        if (resolver != null) try {
            return Math.max(0L, resolver.applyAsLong(coreLevel));
        } catch (RuntimeException failure) {
            System.err.println("[ChampionsCore] Clan storage capacity resolver failed: " + failure);
        }
        Long exact = capacityByLevel.get(coreLevel);
        if (exact != null) return exact;
        if (config == null || config.clanStorageCapacityByLevel == null) return 0L;
        Integer configured = config.clanStorageCapacityByLevel.get(coreLevel);
        if (configured != null) return configured;
        return config.clanStorageCapacityByLevel.entrySet().stream()
                .filter(entry -> entry.getKey() <= coreLevel)
                .max(java.util.Map.Entry.comparingByKey())
                .map(entry -> (long) entry.getValue())
                .orElse(0L);
    }

    public boolean accepts(ItemStack stack) {
        // Null stacks and stacks for which m_41619_() is true are rejected before any other check.
        if (stack == null || stack.m_41619_()) return false;
        if (!ChampionsDragonScriptApi.canStoreExternally(stack)) return false;
        // Redeemed items are not accepted in storage.
        if (ChampionsSoulApi.isRedeemedItem(stack)) return false;
        Predicate<ItemStack> filter = itemFilter;
        try {
            // The filter is given the result of m_41777_(), and any runtime exception it throws
            // rejects the item.
            return filter == null || filter.test(stack.m_41777_());
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
