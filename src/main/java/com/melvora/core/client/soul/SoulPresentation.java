/*
 * Builds a local display Mob for a Soul from profile JSON. Registered factories are tried in
 * sorted id order and the first acceptable result is used; a Villager is the last resort. Each
 * result passes through prepare() before it is returned. The factory registry is a concurrent
 * sorted map, so registration and lookup may happen on different threads.
 */
package com.melvora.core.client.soul;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;

import org.slf4j.LoggerFactory;

/** Client-only adapters that turn profile JSON into a local display Mob, falling back to a Villager. */
public final class SoulPresentation {
    @FunctionalInterface
    public interface Factory { Mob create(ClientLevel world, String profileJson, String name, int level); }

    private static final ConcurrentSkipListMap<String, Factory> FACTORIES = new ConcurrentSkipListMap<>();

    private SoulPresentation() {}

    public static void register(String id, Factory factory) {
        // A null or blank id is rejected before registering, since it would also be hard to report
        // in the failure log.
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Presentation adapter id is required");
        FACTORIES.put(id, Objects.requireNonNull(factory));
    }

    public static void unregister(String id) { if (id != null) FACTORIES.remove(id); }

    /** Returns a never-added local display Mob; adapters are tried in id order. */
    public static Mob create(ClientLevel world, String profileJson, String name, int level) {
        Objects.requireNonNull(world);
        for (Map.Entry<String, Factory> adapter : FACTORIES.entrySet()) {
            try {
                // A null profile reaches factories as "{}", so adapters never get null JSON.
                Mob candidate = adapter.getValue().create(world, profileJson == null ? "{}" : profileJson, name, level);
                // A result is accepted only if its m_9236_() is the given world and it has not
                // been added to a world. Otherwise the next adapter is tried.
                if (candidate != null && candidate.m_9236_() == world && !candidate.isAddedToWorld()) {
                    return prepare(candidate, name);
                }
            } catch (RuntimeException failure) {
                LoggerFactory.getLogger(SoulPresentation.class)
                        .warn("Soul presentation adapter {} failed", adapter.getKey(), failure);
            }
        }
        Villager fallback = EntityType.f_20492_.m_20615_(world);
        return prepare(Objects.requireNonNull(fallback), name);
    }

    private static Mob prepare(Mob mob, String name) {
        // Every returned Mob, adapter-made or fallback, gets the same flags and a custom name,
        // defaulting to "Soul" when name is null.
        mob.m_21557_(true); mob.m_20242_(true); mob.m_20225_(true); mob.f_19794_ = true;
        mob.m_6593_(Component.m_237113_(name == null ? "Soul" : name)); mob.m_20340_(false);
        return mob;
    }
}
