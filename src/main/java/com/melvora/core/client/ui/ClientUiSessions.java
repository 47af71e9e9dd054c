/*
 * Tracks the single server-owned UI session the client has open and the actions it sends to it.
 * open builds a screen through ClientUiRegistry and resets per-session state. update and the ACK
 * messages raise the revision, settle the in-flight action and pass payloads on, while close and
 * closeFromScreen end the session. Actions wait in a bounded FIFO queue, and pump sends them one
 * at a time, spacing sends and resending on tick() until an acknowledgement matching the queue
 * head arrives. All fields are static and shared, and clearLocal resets them without contacting
 * the server.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.client.soul.SoulEditClient;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.UiSessionPackets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client state for server-owned UI sessions. */
public final class ClientUiSessions {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("ChampionsCore/UiSessionClient");

    /**
     * Session id the client currently accepts messages for; null means no session, which makes
     * update, close, action and pump return early.
     */
    private static UUID activeId;
    private static ResourceLocation activeType;
    /**
     * Last sequence number handed out; the first action after open gets 1.
     */
    private static long nextSequence;
    /**
     * Highest sequence the server has confirmed; queued actions up to it are dropped.
     */
    private static long acknowledgedSequence;
    /**
     * Highest server revision seen; it is sent with each action, and updates below it are ignored.
     */
    private static long activeRevision;
    /**
     * Counts tick() calls since open; all send timing is measured in these ticks.
     */
    private static long clientTick;
    /**
     * Long.MIN_VALUE means nothing has been sent since the last reset, which lets the first action
     * go out at once.
     */
    private static long lastSentTick = Long.MIN_VALUE;
    /**
     * Sequence of the action awaiting acknowledgement, or -1 when none is in flight.
     */
    private static long inFlightSequence = -1L;
    /**
     * Set only while replaceScreen installs a screen, so the old screen's close path does not end
     * the session.
     */
    private static UUID switchingId;
    /**
     * System.nanoTime() deadline for a screen kept after a "replaced" close; 0 means no deadline.
     */
    private static long replacementDeadline;
    /**
     * Resends of the in-flight action so far, capped at 2.
     */
    private static int inFlightRetries;

    private record QueuedAction(long sequence, ResourceLocation action, byte[] payload) {}

    private static final Deque<QueuedAction> actionQueue = new ArrayDeque<>();

    private ClientUiSessions() {}

    public static void open(UiSessionPackets.OpenS2C message) {
        // Malformed messages are dropped without telling the server.
        if (message == null || message.sessionId() == null || message.type() == null) return;
        // Drop client-local soul edit state at every session boundary.
        SoulEditClient.clearLocal();
        ClientUiRegistry.Factory factory = ClientUiRegistry.find(message.type());
        // Types with no registered factory are built as declarative screens.
        if (factory == null) factory = DeclarativeUiFactory::screen;
        Screen screen;
        // A factory that throws or returns null makes failOpen send a close for this session and
        // clear all local state, including any session that was active before.
        try {
            screen = factory.create(message.sessionId(), message.payload());
        } catch (RuntimeException exception) {
            failOpen(message, "factory_exception", exception);
            return;
        }
        if (screen == null) {
            failOpen(message, "factory_returned_null", null);
            return;
        }
        // State is reset only once a screen exists, so the counters always start fresh for the new
        // session id.
        activeId = message.sessionId();
        activeType = message.type();
        nextSequence = 0L;
        acknowledgedSequence = 0L;
        activeRevision = 0L;
        clientTick = 0L;
        actionQueue.clear();
        lastSentTick = Long.MIN_VALUE;
        inFlightSequence = -1L;
        inFlightRetries = 0;
        try {
            // A convergence screen being replaced hands its state to the incoming session screen.
            if (screen instanceof UiSessionScreen next
                    && Minecraft.m_91087_().f_91080_ instanceof UiSessionScreen old
                    && old.isConvergence()) {
                next.inheritConvergence(old);
            }
            // Clears any pending replacement timeout so tick does not close the screen being
            // installed.
            replacementDeadline = 0L;
            Minecraft.m_91087_().m_91152_(screen);
        } catch (RuntimeException exception) {
            failOpen(message, "screen_install_failed", exception);
        }
    }

    public static void update(UiSessionPackets.UpdateS2C message) {
        if (message == null || activeId == null || !activeId.equals(message.sessionId())) return;
        // Negative revisions skip the ordering check; otherwise older revisions are dropped and
        // equal ones pass. With activeRevision 7, revision 6 is dropped, while 7 and -1 are
        // applied, and -1 leaves the stored revision unchanged.
        if (message.revision() >= 0L && message.revision() < activeRevision) return;
        if (message.revision() >= 0L) activeRevision = message.revision();
        // The payload may carry the ACK for the in-flight action.
        acknowledge(message);
        if (message == null || activeId == null || !activeId.equals(message.sessionId())) {
            return;
        }
        // Soul Editor projections consume the payload directly.
        if (SoulEditClient.projection(message.sessionId(), message.payload())) {
            return;
        }
        if (message == null || activeId == null || !activeId.equals(message.sessionId())) {
            return;
        }
        // Payloads not taken by the soul editor go to the UiSessionScreen held by the client, if
        // any.
        if (Minecraft.m_91087_().f_91080_ instanceof UiSessionScreen screen) {
            screen.sessionPayload(message.payload());
        }
    }

    public static void close(UiSessionPackets.CloseS2C message) {
        if (message == null || activeId == null || !activeId.equals(message.sessionId())) return;
        // Only the id and type are cleared here; the queue and counters stay until the next open
        // or clearLocal, and pump does nothing meanwhile.
        activeId = null;
        activeType = null;
        // A "replaced" close on a convergence screen keeps that screen for 500,000,000 ns, half a
        // second, waiting for the next open; tick closes it if no session has opened by then.
        if (message.reason().equals("replaced")
                && Minecraft.m_91087_().f_91080_ instanceof UiSessionScreen screen
                && screen.isConvergence()) {
            screen.awaitReplacement();
            replacementDeadline = System.nanoTime() + 500_000_000L;
            return;
        }
        if (Minecraft.m_91087_().f_91080_ instanceof UiSessionScreen) {
            Minecraft.m_91087_().m_91152_(null);
        }
        SoulEditClient.clearLocal();
    }

    public static void closeFromClient() {
        closeFromScreen(activeId);
    }

    /** Closes the active session unless its screen is being swapped or preserved. */
    public static void closeFromScreen(UUID sessionId) {
        // Closes triggered during replaceScreen or for a session the soul editor preserves are
        // ignored, as are ids that are not the active one.
        if (sessionId != null && sessionId.equals(switchingId)) return;
        if (SoulEditClient.preservesSession(sessionId)) return;
        if (sessionId == null || activeId == null || !activeId.equals(sessionId)) return;
        // clearLocal runs in finally, so local state is cleared even when sending the close fails.
        try {
            NetworkHandler.sendToServer(new UiSessionPackets.CloseC2S(sessionId));
        } catch (RuntimeException exception) {
            LOGGER.debug("Could not close UI session {} during disconnect", sessionId, exception);
        } finally {
            clearLocal();
        }
    }

    /** Clear client-authored UI state without contacting a disconnected server. */
    public static void clearLocal() {
        replacementDeadline = 0L;
        activeId = null;
        activeType = null;
        nextSequence = 0L;
        acknowledgedSequence = 0L;
        activeRevision = 0L;
        actionQueue.clear();
        lastSentTick = Long.MIN_VALUE;
        inFlightSequence = -1L;
        inFlightRetries = 0;
        SoulEditClient.clearLocal();
        Minecraft minecraft = Minecraft.m_91087_();
        // Guards against a null client instance before checking its screen.
        if (minecraft != null && minecraft.f_91080_ instanceof UiSessionScreen) {
            minecraft.m_91152_(null);
        }
    }

    public static long action(ResourceLocation action, byte[] payload) {
        // Returns -1 with nothing queued when there is no session, the action is null or 32
        // actions are already waiting; otherwise it returns the new sequence, such as 1, 2, 3
        // after an open.
        if (activeId == null || action == null) return -1L;
        if (actionQueue.size() >= 32) return -1L;
        long sequence = ++nextSequence;
        // The payload is cloned so later changes by the caller do not alter what is sent; null
        // becomes an empty array.
        actionQueue.addLast(new QueuedAction(sequence, action,
                payload == null ? new byte[0] : payload.clone()));
        // pump may send at once if nothing is in flight and the spacing allows it.
        pump();
        return sequence;
    }

    public static void tick() {
        clientTick++;
        // Once the half-second replacement wait expires with no new session, a leftover
        // UiSessionScreen is closed.
        if (replacementDeadline != 0L && System.nanoTime() >= replacementDeadline) {
            replacementDeadline = 0L;
            if (activeId == null && Minecraft.m_91087_().f_91080_ instanceof UiSessionScreen) {
                Minecraft.m_91087_().m_91152_(null);
            }
        }
        pump();
    }

    public static int queuedActions() {
        return actionQueue.size();
    }

    public static long acknowledgedSequence() {
        return acknowledgedSequence;
    }

    public static long activeRevision() {
        return activeRevision;
    }

    public static UUID activeId() {
        return activeId;
    }

    public static ResourceLocation activeType() {
        return activeType;
    }

    /** Swap screens without sending a close packet for the server-owned session. */
    public static void replaceScreen(UiSessionScreen screen) {
        // Only a screen for the active session is installed; switchingId is cleared in finally
        // even if installing throws.
        if (screen == null || activeId == null || !activeId.equals(screen.sessionId())) return;
        switchingId = activeId;
        try {
            Minecraft.m_91087_().m_91152_(screen);
        } finally {
            switchingId = null;
        }
    }

    public static void acknowledge(UiSessionPackets.AckS2C message) {
        if (message == null || activeId == null || !activeId.equals(message.sessionId())) return;
        if (message.revision() >= 0L) {
            // Revisions only move forward here; unlike update, an ACK with an older revision is
            // still processed.
            activeRevision = Math.max(activeRevision, message.revision());
        }
        completeAcknowledgement(message.sequence(), message.action().toString(),
                message.status());
        // A null status counts as a failure; the screen hears of every non-success ACK for its
        // session, even one that did not match the in-flight action.
        String status = message.status() == null ? "" : message.status();
        if (!status.equalsIgnoreCase("success")
                && Minecraft.m_91087_().f_91080_ instanceof UiSessionScreen screen
                && message.sessionId().equals(screen.sessionId())) {
            screen.actionRejected(message.sequence(), message.action().toString(), status);
        }
    }

    /**
     * Reads ACK fields embedded in an update payload; a payload that is not a JSON object or lacks
     * the fields is ignored.
     */
    private static void acknowledge(UiSessionPackets.UpdateS2C message) {
        if (message == null || activeId == null || !activeId.equals(message.sessionId())) return;
        try {
            JsonObject root = JsonParser
                    .parseString(new String(message.payload(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Overview sessions carry ACK fields at the payload root; other types carry them in a
            // nested "session" object.
            JsonObject meta = CoreMenuProtocol.OVERVIEW
                    .equals(activeType) ? root :
                    root.has("session") && root.get("session").isJsonObject()
                    ? root.getAsJsonObject("session") : null;
            if (meta == null || !meta.has("ackAction") || !meta.has("ackSequence")) return;
            String action = meta.get("ackAction").getAsString();
            long sequence = meta.get("ackSequence").getAsLong();
            // A missing status is taken as success.
            String status = meta.has("ackStatus") ? meta.get("ackStatus").getAsString()
                    : "success";
            completeAcknowledgement(sequence, action, status);
        } catch (RuntimeException ignored) {
            // Payloads without ACK metadata in the expected shape are ignored.
        }
    }

    private static void completeAcknowledgement(long sequence, String action, String status) {
        // Only an ACK whose sequence equals the in-flight one and whose action name matches the
        // queue head completes it; anything else is ignored.
        if (inFlightSequence < 0L || sequence != inFlightSequence) return;
        QueuedAction expected = actionQueue.peekFirst();
        if (expected == null || !expected.action().toString().equals(action)) return;
        acknowledgedSequence = Math.max(acknowledgedSequence, sequence);
        // Drops every queued action at or below the acknowledged sequence; with 5 and 6 queued and
        // an ACK for 5, only 6 remains and pump sends it.
        while (!actionQueue.isEmpty()
                && actionQueue.peekFirst().sequence() <= acknowledgedSequence) {
            actionQueue.removeFirst();
        }
        inFlightSequence = -1L;
        inFlightRetries = 0;
        if (!"success".equalsIgnoreCase(status)) {
            // A failed action drops every action queued after it.
            actionQueue.clear();
            HudManager.toast(rejection(status));
        }
        pump();
    }

    public static Component rejection(String status) {
        // The status is trimmed and lowercased, so " Busy " looks up
        // screen.championscore.ack.busy; an empty status or a key that fails the I18n check falls
        // back to the generic action_failed key.
        String code = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        String key = "screen.championscore.ack." + code;
        if (!code.isEmpty() && I18n.m_118936_(key)) return Component.m_237115_(key);
        return Component.m_237115_("championscore.ui.action_failed");
    }

    private static void pump() {
        // One action is in flight at a time, and it is always the queue head.
        if (activeId == null || actionQueue.isEmpty()) return;
        QueuedAction next = actionQueue.peekFirst();
        if (inFlightSequence >= 0L) {
            // Resend the unacknowledged action a limited number of times, then give up
            // and close the session.
            if (inFlightRetries >= 2 && clientTick - lastSentTick >= 100L) {
                HudManager.toast(
                        Component.m_237115_("screen.championscore.soul_editor.timeout"));
                closeFromClient();
                return;
            }
            if (clientTick - lastSentTick < 40L || inFlightRetries >= 2) return;
            inFlightRetries++;
        } else if (lastSentTick != Long.MIN_VALUE && clientTick - lastSentTick < 10L) {
            return;
        }
        // Each send carries the current activeRevision, the latest revision the client has seen.
        NetworkHandler.sendToServer(new UiSessionPackets.ActionC2S(activeId,
                next.action(), next.sequence(), activeRevision, next.payload()));
        lastSentTick = clientTick;
        inFlightSequence = next.sequence();
    }

    /**
     * Handles a failed open: logs the reason, tells the server the session is closed, and clears
     * local state in finally even if that send fails.
     */
    private static void failOpen(UiSessionPackets.OpenS2C message, String reason, Throwable cause) {
        if (cause == null) {
            LOGGER.warn("UI session {} rejected locally ({})", message.type(), reason);
        } else {
            LOGGER.warn("UI session {} rejected locally ({}) {}", message.type(),
                    reason, cause.toString());
        }
        try {
            NetworkHandler.sendToServer(new UiSessionPackets.CloseC2S(message.sessionId()));
        } catch (RuntimeException sendFailure) {
            LOGGER.debug("Could not acknowledge rejected UI session {}",
                    message.type(), sendFailure);
        } finally {
            clearLocal();
        }
    }

}
