/*
 * Tracks one client-side attempt to break the core of a breached siege by holding attack, with all
 * state held in static fields shared by the input hooks, the tick loop and the packet handler. A
 * press on a matching core sends a start request and enters a pending phase. A server STARTED
 * reply supplies the attempt id and moves the attempt to active, where tick sends heartbeats while
 * the attack stays held. Releasing the attack, losing held input or a pending timeout cancels the
 * attempt. Progress packets update the counters and end the attempt on CANCELLED or COMPLETED.
 */
package com.melvora.core.client;

import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.SiegePackets;
import com.melvora.core.network.StatePackets;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class BreachDestroyClientState
{
    /**
     * Held-attack state for this attempt; tick asks it each tick whether the hold still continues.
     */
    private static final HeldAttackInput physicalAttack = new HeldAttackInput();
    /**
     * Stays null until a matching STARTED reply arrives; non-null means the attempt is active.
     */
    private static UUID attemptId;
    private static UUID siegeId;
    private static BlockPos position;
    private static int progressTicks;
    /**
     * Fallback duration, restored by clear and replaced by the server's value on every accepted
     * message.
     */
    private static int durationTicks = 40;
    private static int ticksSinceHeartbeat;
    private static int ticksSinceStart;
    /**
     * True from the start request until the server answers with STARTED or CANCELLED.
     */
    private static boolean pending;
    private static boolean releaseRequested;

    private BreachDestroyClientState() {}

    /**
     * Returning true consumes the attack press and false leaves it to normal handling; while an
     * attempt is pending or active, every further press is swallowed.
     */
    public static boolean onAttackPressed()
    {
        Minecraft m = Minecraft.m_91087_();
        if (m == null || m.f_91074_ == null || m.f_91073_ == null || m.f_91080_ != null || !m.m_91302_()) return false;
        if (blockingInput()) return true;
        // Only a block hit on a base core block belonging to a BREACHED siege can start an
        // attempt.
        if (!(m.f_91077_ instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) return false;
        if (!m.f_91073_.m_8055_(hit.m_82425_()).m_60713_(CoreBlocks.BASE_CORE.get())) return false;
        SiegeTarget target = targetAt(hit.m_82425_());
        if (target == null) return false;
        physicalAttack.press();
        siegeId = target.id();
        position = hit.m_82425_().m_7949_();
        pending = true;
        releaseRequested = false;
        ticksSinceStart = 0;
        // No attempt id exists yet, so later cancels and heartbeats wait for the STARTED reply.
        NetworkHandler.sendToServer(new SiegePackets.BreachDestroyStartC2S(siegeId, position));
        return true;
    }

    /**
     * Always releases the held state, but passes the release through (false) when no attempt is
     * running; while still pending, no cancel packet is sent and the state is only cleared
     * locally.
     */
    public static boolean onAttackReleased()
    {
        physicalAttack.release();
        if (!blockingInput()) return false;
        UUID currentAttempt = attemptId;
        UUID currentSiege = siegeId;
        releaseRequested = true;
        if (currentAttempt != null && currentSiege != null)
            NetworkHandler.sendToServer(new SiegePackets.BreachDestroyCancelC2S(currentAttempt, currentSiege));
        cancelLocal(SiegePackets.BreachDestroyStatus.CANCELLED);
        return true;
    }

    public static void tick()
    {
        Minecraft m = Minecraft.m_91087_();
        if (m == null || m.f_91074_ == null || m.f_91073_ == null) { clear(); return; }
        if (!blockingInput()) return;
        // Counts ticks since the press; a start left unanswered is dropped on the 21st tick, when
        // the count reaches 21, with no packet sent because no attempt id exists.
        ticksSinceStart++;
        if (!physicalAttack.continueIn(true, m.f_91080_ == null, m.m_91302_()))
        {
            if (attemptId != null) NetworkHandler.sendToServer(new SiegePackets.BreachDestroyCancelC2S(attemptId, siegeId));
            cancelLocal(SiegePackets.BreachDestroyStatus.CANCELLED);
            return;
        }
        // Give up locally if the server never confirms the start
        if (pending) { if (ticksSinceStart > 20) cancelLocal(SiegePackets.BreachDestroyStatus.CANCELLED); return; }
        // The counter restarts at 0 on STARTED, so heartbeats go out on the 5th, 10th, 15th tick
        // and so on of the active phase.
        ticksSinceHeartbeat++;
        if (ticksSinceHeartbeat >= 5)
        {
            ticksSinceHeartbeat = 0;
            NetworkHandler.sendToServer(new SiegePackets.BreachDestroyHeartbeatC2S(attemptId, siegeId, position));
        }
    }

    public static void receive(SiegePackets.BreachDestroyProgressS2C message)
    {
        if (message == null) return;
        if (message.status() == SiegePackets.BreachDestroyStatus.STARTED)
        {
            // A STARTED reply for another siege or position, or one arriving after the pending
            // phase ended, is ignored.
            if (!pending || !message.siegeId().equals(siegeId) || !message.position().equals(position)) return;
            attemptId = message.attemptId(); durationTicks = message.durationTicks(); progressTicks = message.progressTicks(); pending = false; ticksSinceHeartbeat = 0;
            // If the attack is no longer held when the confirmation arrives, the new attempt is
            // cancelled on the server at once.
            if (releaseRequested || !physicalAttack.held())
            {
                NetworkHandler.sendToServer(new SiegePackets.BreachDestroyCancelC2S(attemptId, siegeId));
                cancelLocal(SiegePackets.BreachDestroyStatus.CANCELLED);
            }
            return;
        }
        // A refusal of the pending start request carries no usable attempt id, so it is matched by
        // siege and position instead.
        if (pending && message.status() == SiegePackets.BreachDestroyStatus.CANCELLED && message.siegeId().equals(siegeId) && message.position().equals(position))
        {
            HudManager.toast(cancellationMessage(message.reason()));
            clear();
            return;
        }
        // All other updates must match both the current siege and the current attempt id.
        if (siegeId == null || !siegeId.equals(message.siegeId()) || attemptId == null || !attemptId.equals(message.attemptId())) return;
        progressTicks = message.progressTicks(); durationTicks = message.durationTicks();
        if (message.status() == SiegePackets.BreachDestroyStatus.CANCELLED && message.reason() != null && !message.reason().isBlank())
            HudManager.toast(cancellationMessage(message.reason()));
        if (message.status() == SiegePackets.BreachDestroyStatus.CANCELLED || message.status() == SiegePackets.BreachDestroyStatus.COMPLETED) clear();
    }

    /**
     * True in both the pending and the active phase, which is what makes press, release and tick
     * treat an attempt as running.
     */
    public static boolean blockingInput() { return pending || attemptId != null; }
    public static boolean active() { return attemptId != null; }
    public static boolean pending() { return pending; }
    public static int progressTicks() { return progressTicks; }
    public static int durationTicks() { return durationTicks; }
    public static UUID siegeId() { return siegeId; }
    public static BlockPos position() { return position; }

    public static void clear()
    {
        physicalAttack.release();
        attemptId = null; siegeId = null; position = null; progressTicks = 0; durationTicks = 40; ticksSinceHeartbeat = 0; ticksSinceStart = 0; pending = false; releaseRequested = false;
    }

    private static void cancelLocal(SiegePackets.BreachDestroyStatus ignored) { clear(); }

    /**
     * Tests are checked in order and the first match wins; e.g. "TARGET_OUT_OF_RANGE" becomes
     * "range", giving key championscore.breach.cancel.range, while a null or unmatched reason
     * gives "interrupted".
     */
    private static Component cancellationMessage(String reason)
    {
        String value = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        String key = value.contains("out_of_range") ? "range" : value.contains("line_of_sight") ? "sight" : value.contains("roster") || value.contains("clan") ? "permission" : value.contains("anchor") || value.contains("not_found") || value.contains("reference") ? "target" : value.contains("external_veto") ? "protected" : value.contains("expired") || value.contains("phase") ? "expired" : value.contains("persistence") || value.contains("pre_event_failed") ? "server" : "interrupted";
        return Component.m_237115_("championscore.breach.cancel." + key);
    }

    /**
     * Returns the first BREACHED siege snapshot whose core position equals pos, or null; snapshots
     * whose state ordinal falls outside SiegeState's range are skipped.
     */
    private static SiegeTarget targetAt(BlockPos pos)
    {
        for (StatePackets.SiegeSnapshotS2C value : CoreClientState.sieges().values())
        {
            SiegeState[] states = SiegeState.values();
            if (value.state() < 0 || value.state() >= states.length || states[value.state()] != SiegeState.BREACHED) continue;
            if (value.corePosition() != null && value.corePosition().equals(pos)) return new SiegeTarget(value.id());
        }
        return null;
    }

    private record SiegeTarget(UUID id) {}
}
