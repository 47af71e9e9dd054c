/*
 * Holds the client's copy of the death state sent by server packets. accept() takes the recurring
 * state, death() the details of a single death, resurrect() the start or end of a resurrection
 * hold, and presence() the set of visible ghosts. Durations arrive as remaining milliseconds and
 * are turned into local wall-clock deadlines when the packet is received, so readers compare them
 * with System.currentTimeMillis(). Fields are static volatiles, and accept() and death() also
 * switch between the vanilla death screen and GhostDeathScreen.
 */
package com.melvora.core.client.death;

import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.network.DeathPackets;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;

/** Client-side mirror of the server's death and resurrection state. */
public final class DeathClientState {

    /** @param expiresAt local-clock expiry (-1 = none), rebuilt from the remaining-ms wire values */
    public record Corpse(UUID id, String dimension, double x, double y, double z,
                         long expiresAt, long publicAt, int items) {}

    /** Local metadata captured when death info arrives. */
    public record DeathInfo(String killer, boolean corpse, String dimension, int x, int y, int z,
                            long expiresAt, long releaseAt, int items, int respawnMode, long receivedAt) {}

    /**
     * presence() replaces this set wholesale rather than merging into it.
     */
    private static final Set<UUID> VISIBLE = ConcurrentHashMap.newKeySet();

    private static volatile boolean ghost;
    private static volatile boolean pending;
    private static volatile boolean screenEffects = true;
    private static volatile boolean soundEffects = true;
    private static volatile long spiritReadyAt;
    private static volatile long penaltyEndsAt;
    private static volatile long stateAt;
    private static volatile int respawnMode;
    private static volatile int holdTicks;
    private static volatile int penaltyPercent;
    private static volatile int penaltySeconds;
    private static volatile double radius = 8.0;
    /**
     * Replaced with a new list on each accept() and never modified in place, so a reader holding
     * the old reference keeps a consistent snapshot.
     */
    private static volatile List<Corpse> corpses = List.of();
    private static volatile DeathInfo death;

    private DeathClientState() {}

    public static void accept(DeathPackets.StateS2C packet) {
        long now = System.currentTimeMillis();
        boolean wasGhost = ghost;
        ghost = packet.ghost();
        pending = packet.pending();
        respawnMode = packet.respawnMode();
        radius = packet.radius();
        holdTicks = packet.holdTicks();
        penaltyPercent = packet.penaltyPercent();
        penaltySeconds = packet.penaltySeconds();
        // spiritReadyAt is set even when the remaining time is zero or negative, so it then falls
        // at or before now. penaltyEndsAt uses 0 to mean no penalty: penaltyEndsIn 30_000 at now
        // 1_000_000 gives 1_030_000.
        spiritReadyAt = now + packet.spiritReadyIn();
        penaltyEndsAt = packet.penaltyEndsIn() > 0L ? now + packet.penaltyEndsIn() : 0L;
        screenEffects = packet.screenEffects();
        soundEffects = packet.soundEffects();
        corpses = packet.corpses().stream().map(entry -> new Corpse(entry.id(), entry.dimension(),
                entry.x(), entry.y(), entry.z(),
                entry.expiresIn() < 0L ? -1L : now + entry.expiresIn(),
                entry.publicIn() < 0L ? -1L : now + entry.publicIn(),
                entry.items())).toList();
        stateAt = now;
        // These act only on a change of ghost status. Becoming a ghost stamps ghostSince, which
        // starts the ghost card, and drops stale death info. Leaving ghost status stamps revivedAt
        // and cancels any hold. Repeated packets with an unchanged ghost flag leave both stamps as
        // they were.
        if (ghost && !wasGhost) { ghostSince = now; death = null; }
        if (!ghost && wasGhost) { revivedAt = now; holdMode = -1; }

        // Leave the ghost death screen once the player is neither a ghost nor pending.
        Minecraft minecraft = Minecraft.m_91087_();
        // Requiring death != null limits this to a death whose info arrived. Clearing it before
        // the screen switch stops the next packet from switching again.
        if (!ghost && !pending && death != null && minecraft.f_91080_ instanceof GhostDeathScreen) {
            death = null;
            minecraft.m_91152_(new DeathScreen(null, hardcore()));
        }
    }

    public static void presence(List<UUID> ghosts) {
        VISIBLE.clear();
        VISIBLE.addAll(ghosts);
    }

    public static void death(DeathPackets.DeathInfoS2C packet) {
        long now = System.currentTimeMillis();
        death = new DeathInfo(packet.killer(), packet.corpse(), packet.dimension(), packet.x(), packet.y(),
                packet.z(), packet.expiresIn() < 0L ? -1L : now + packet.expiresIn(),
                now + packet.releaseDelay() * 1000L, packet.items(), packet.respawnMode(), now);
        Minecraft minecraft = Minecraft.m_91087_();
        // Only an open vanilla death screen in a non-hardcore world is replaced, and the cause
        // last recorded through cause() is passed in.
        if (minecraft.f_91080_ instanceof net.minecraft.client.gui.screens.DeathScreen && !hardcore())
            minecraft.m_91152_(new GhostDeathScreen(lastCause));
    }

    private static volatile long holdStartedAt;
    private static volatile int holdMode = -1;
    private static volatile int holdTotalTicks;

    private static volatile Component lastCause;
    /**
     * A null cause is ignored, so the earlier one is kept.
     */
    static void cause(Component value) { if (value != null) lastCause = value; }
    static Component lastCause() { return lastCause; }

    private static volatile long releasedAt;
    static void markReleased() { releasedAt = System.currentTimeMillis(); }
    /**
     * True for 5 seconds after markReleased(). With releasedAt at 0 the difference is the whole
     * clock value, so the result is false.
     */
    static boolean releasing() { return System.currentTimeMillis() - releasedAt < 5_000L; }
    static void clearDeath() { lastCause = null; releasedAt = 0L; }

    public static void resurrect(DeathPackets.ResurrectS2C packet) {
        // State 0 starts a hold and stamps its local start time. Any other state ends the hold,
        // and -1 is the "no hold" value that holdProgress() checks.
        if (packet.state() == 0) {
            holdStartedAt = System.currentTimeMillis();
            holdMode = packet.mode();
            holdTotalTicks = packet.ticks();
        } else {
            holdMode = -1;
        }
    }

    public static void reset() {
        VISIBLE.clear();
        ghost = false;
        pending = false;
        corpses = List.of();
        death = null;
        holdMode = -1;
        penaltyEndsAt = 0L;
        ghostSince = 0L;
        revivedAt = 0L;
        lastCause = null;
        releasedAt = 0L;
    }
    static boolean hardcore() {
        Minecraft minecraft = Minecraft.m_91087_();
        // There is no level before joining a world, so in that case this returns false.
        return minecraft.f_91073_ != null && minecraft.f_91073_.m_6106_().m_5466_();
    }

    public static boolean visibleGhost(UUID id) { return id != null && VISIBLE.contains(id); }

    public static boolean ghost() { return ghost; }
    public static boolean pending() { return pending; }
    public static boolean screenEffects() { return screenEffects; }
    public static boolean soundEffects() { return soundEffects; }
    public static long spiritReadyAt() { return spiritReadyAt; }
    public static long penaltyEndsAt() { return penaltyEndsAt; }
    public static int penaltyPercent() { return penaltyPercent; }
    public static int penaltySeconds() { return penaltySeconds; }
    public static int respawnMode() { return respawnMode; }
    public static double radius() { return radius; }
    public static int holdTicks() { return holdTicks; }
    public static List<Corpse> corpses() { return corpses; }
    public static DeathInfo deathInfo() { return death; }
    private static volatile long ghostSince;
    private static volatile long revivedAt;

    public static long ghostSince() { return ghostSince; }

    public static long revivedAt() { return revivedAt; }
    public static int holdMode() { return holdMode; }
    /** 0..1 elapsed fraction of the local resurrection hold, for a determinate progress bar. */
    public static float holdProgress() {
        // Without a hold the result is 0, and a hold with no positive length counts as complete.
        // For example, 40 ticks is 2000 ms, so after 1000 ms at a rate of 1.0 the result is 0.5,
        // and it is capped at 1.
        if (holdMode < 0) return 0f;
        if (holdTotalTicks <= 0) return 1f;
        // Wall-clock time scaled by the server's rate, measured against the hold length at 50 ms per tick.
        double elapsed = (System.currentTimeMillis() - holdStartedAt)
                * CorePresentationClock.serverRate();
        return (float) Math.min(1.0, elapsed / (holdTotalTicks * 50.0));
    }
}
