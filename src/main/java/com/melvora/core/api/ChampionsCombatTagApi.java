/*
 * Tracks short-lived combat tags for players who hurt each other on the server.
 * Player-versus-player damage is queued from the damage event at lowest priority and committed at
 * the end of the server tick. There the attacker gets a deadline measured in System.nanoTime, and
 * so does the target unless its m_21224_() is true. Queries expire tags lazily and each tag call
 * sweeps stale entries. A player's non-canceled death removes their tag, and disabling or server
 * stop drops all state.
 */
package com.melvora.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
/** Server-side combat-tag tracking for players who damage each other. */
public final class ChampionsCombatTagApi {
    /**
     * Player UUID to the nanoTime at which the tag ends; deadlines are absolute, so a later
     * configure change only affects tags written afterwards.
     */
    private static final Map<UUID, Long> UNTIL = new HashMap<>();
    /**
     * Damage events between two players, held until the end of the current server tick.
     */
    private static final List<LivingDamageEvent> PENDING = new ArrayList<>();
    private static int seconds = 30;
    private static boolean enabled = true;

    private ChampionsCombatTagApi() {
    }

    /**
     * False when no server is running as well as when server.m_18695_() is false.
     */
    private static boolean serverThread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_();
    }

    public static void configure(int durationSeconds, boolean active) {
        if (!serverThread()) throw new IllegalStateException("server_thread_required");
        // Bounds are inclusive: 1 and 600 pass, 0 and 601 throw.
        if (durationSeconds < 1 || durationSeconds > 600) throw new IllegalArgumentException("duration_1_to_600");
        seconds = durationSeconds;
        enabled = active;
        // Disabling drops every tag and queued event, so re-enabling starts empty.
        if (!active) {
            UNTIL.clear();
            PENDING.clear();
        }
    }

    public static boolean isTagged(UUID player) {
        // Reads as untagged when disabled or off the server thread, even if an entry exists.
        if (!enabled || !serverThread() || player == null) return false;
        Long until = UNTIL.get(player);
        if (until == null) return false;
        // An expired entry is removed on read, so the map shrinks without waiting for the next tag
        // call.
        if (System.nanoTime() >= until) {
            UNTIL.remove(player);
            return false;
        }
        return true;
    }

    /**
     * Text that is not a UUID counts as untagged instead of throwing.
     */
    public static boolean isTagged(String player) {
        try {
            return isTagged(UUID.fromString(player));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    public static long remainingSeconds(String player) {
        UUID id;
        try {
            id = UUID.fromString(player);
        } catch (IllegalArgumentException invalid) {
            return 0L;
        }
        if (!isTagged(id)) return 0L;
        // Rounds up to whole seconds and never returns 0 while tagged: 1.2 s left gives (1.2e9 +
        // 999,999,999) / 1e9 = 2. The entry is present because isTagged just returned true.
        return Math.max(1L, (UNTIL.get(id) - System.nanoTime() + 999_999_999L) / 1_000_000_000L);
    }

    public static void tag(String player) {
        if (!enabled || !serverThread()) return;
        UUID id = UUID.fromString(player);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Players for which server.m_6846_().m_11259_(id) returns null are not tagged; a malformed
        // string has already thrown from UUID.fromString above.
        if (server.m_6846_().m_11259_(id) == null) return;
        long now = System.nanoTime();
        // Sweeping on every tag keeps entries of players who are never queried again from piling
        // up.
        UNTIL.entrySet().removeIf(e -> e.getValue() <= now);
        // Re-tagging overwrites the deadline, restarting the full duration.
        UNTIL.put(id, now + (long) seconds * 1_000_000_000L);
    }

    public static boolean untag(String player) {
        try {
            return untag(UUID.fromString(player));
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return false;
        }
    }

    public static boolean untag(UUID player) {
        // True only when an entry was present; expiry is not checked, so a lapsed but unswept
        // entry also yields true.
        return player != null && serverThread() && UNTIL.remove(player) != null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled()
                && event.getEntity() instanceof ServerPlayer player
                && serverThread()) {
            UNTIL.remove(player.m_20148_());
        }
    }

    public static void committed(LivingEntity attacker, LivingEntity target) {
        // Self-damage and any pair that is not two players is ignored; a null attacker fails the
        // instanceof check.
        if (attacker == target
                || !(attacker instanceof ServerPlayer)
                || !(target instanceof ServerPlayer)) {
            return;
        }
        tag(attacker.m_20148_().toString());
        if (!target.m_21224_()) tag(target.m_20148_().toString());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        // Lowest priority lets other handlers cancel or change the amount first; NaN, infinite,
        // zero and negative amounts never queue.
        if (!enabled || !serverThread() || event.isCanceled()
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer
                && attacker(event) instanceof ServerPlayer) PENDING.add(event);
    }

    /**
     * Takes the source's m_7639_() and swaps a projectile for its m_19749_(). If that is null and
     * m_7640_() is a projectile, it uses that projectile's m_19749_(). Anything that is not a
     * LivingEntity gives null.
     */
    private static LivingEntity attacker(LivingDamageEvent event) {
        Entity entity = event.getSource().m_7639_();
        if (entity instanceof Projectile projectile) {
            entity = projectile.m_19749_();
        }
        if (entity == null && event.getSource().m_7640_() instanceof Projectile projectile) {
            entity = projectile.m_19749_();
        }
        return entity instanceof LivingEntity living ? living : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The snapshot lets PENDING be emptied before processing, so each queued event is handled
        // at most once.
        List<LivingDamageEvent> pending = List.copyOf(PENDING);
        PENDING.clear();
        for (LivingDamageEvent it : pending) {
            // Checked again because the event may have been canceled or changed after damage()
            // queued it; the attacker is also resolved anew.
            if (!it.isCanceled() && Float.isFinite(it.getAmount()) && it.getAmount() > 0.0F) {
                committed(attacker(it), it.getEntity());
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Restores the defaults so a later server in the same JVM starts unconfigured.
        UNTIL.clear();
        PENDING.clear();
        seconds = 30;
        enabled = true;
    }
}
