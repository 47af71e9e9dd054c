/*
 * Client screen for the clan finder, driven by a JSON projection that the server pushes into the
 * UI session. Clicks from UiClanFinder reach act, which either changes the shared ClanFinderState
 * only or sends a protocol action through send; a waiting send sets pending, which blocks further
 * actions until an acknowledgement with a sequence at or past the request arrives in
 * onSessionUpdate, a rejection arrives, or the 8-second timeout passes in the tick. Withdraw and
 * decline need a second press within 3.5 seconds through arm. New acknowledgements are turned into
 * toasts by announce, once each.
 */
package com.melvora.core.client;

import com.melvora.core.api.ui.ClanCooldownText;
import com.melvora.core.api.ui.ClanFinderProtocol;
import com.melvora.core.client.ui.ClanFinderLanguage;
import com.melvora.core.client.ui.ClanFinderState;
import com.melvora.core.client.ui.ClanHubModel;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.client.ui.UiAbsolute;
import com.melvora.core.client.ui.UiClanFinder;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiSessionScreen;
import com.melvora.core.client.ui.UiTheme;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ClanFinderScreen extends UiSessionScreen {
    /**
     * How long a waiting action may go unacknowledged before the tick releases it with a timeout
     * toast.
     */
    private static final long PENDING_TIMEOUT_MS = 8000L;
    private final ClanFinderState state = new ClanFinderState();
    private UiClanFinder finder;
    private JsonObject projection = new JsonObject();
    /**
     * True while a waiting action is unacknowledged; act then ignores every key except close and
     * the detail and card keys.
     */
    private boolean pending;
    /**
     * Holds -1 when nothing is in flight, otherwise the sequence that ClientUiSessions.action
     * returned.
     */
    private long pendingSequence = -1L;
    private long pendingSince;
    private String pendingAction = "";
    /**
     * Holds the key of the action awaiting its confirming second press, or "" when none is armed;
     * armedAt is when it was armed.
     */
    private String armed = "";
    private long armedAt;
    /**
     * JSON text of the last acknowledgement handled, so the same ack repeated in later projections
     * is not announced again.
     */
    private String seenAck = "";

    public ClanFinderScreen(UUID session, byte[] projection) {
        super(session, projection, Component.m_237115_("screen.championscore.finder.title"), UiTheme.championsClan());
        this.projection = parse(projection);
        // Recording the ack already present when the screen opens keeps it from counting as fresh
        // on the first update.
        this.seenAck = ClanHubModel.object(this.projection, "ack").toString();
    }

    @Override
    protected UiNode createRoot() {
        UiAbsolute root = new UiAbsolute();
        // A new finder is built each time, but it shares the screen's state object, so the fields
        // a user has typed are kept across rebuilds.
        finder = new UiClanFinder(state, this::act);
        root.place(finder, new UiRect(0, 0, f_96543_, f_96544_));
        finder.update(projection, pending);
        return root;
    }

    @Override
    protected void onSessionUpdate() {
        projection = parse(sessionPayload());
        JsonObject ack = ClanHubModel.object(projection, "ack");
        long sequence = ClanHubModel.number(ack, "sequence");
        // fresh needs a non-empty ack whose text differs from the last one seen; an update with no
        // new ack leaves pending alone.
        boolean fresh = ack.size() > 0 && !ack.toString().equals(seenAck);
        // Pending clears only for an ack of this request or a later one: waiting on 12, an ack
        // with sequence 11 keeps waiting, while 12 or 13 clears it.
        if (pending && pendingSequence >= 0 && fresh && sequence >= pendingSequence) {
            pending = false;
            pendingSequence = -1L;
            String action = ClanHubModel.string(ack, "action");
            boolean ok = "SUCCESS".equals(ClanHubModel.string(ack, "status"));
            // On success, the dirty flag or typed message belonging to the acknowledged action is
            // reset.
            if (ok && action.equals(ClanFinderProtocol.PUBLISH.toString())) state.draftDirty = false;
            if (ok && action.equals(ClanFinderProtocol.PITCH.toString())) state.noticeDirty = false;
            if (ok && action.equals(ClanFinderProtocol.RECRUIT.toString())) {
                state.message = "";
                if (state.field.equals("message")) state.field = "";
            }
        }
        // Every fresh ack is announced, even one that did not end the pending request.
        if (fresh) {
            seenAck = ack.toString();
            state.ackSeen = sequence;
            announce(ack);
        }
        // finder is null until createRoot has run.
        if (finder != null) finder.update(projection, pending);
    }

    private void announce(JsonObject ack) {
        String status = ClanHubModel.string(ack, "status"), reason = ClanHubModel.string(ack, "reason");
        boolean ok = "SUCCESS".equals(status);
        // The reason key wins, then "done" on success, then the lower-cased status: status
        // "DENIED" with no reason uses screen.championscore.result.denied.
        String key = !reason.isBlank() ? "screen.championscore.finder.reason." + reason
                : ok ? "screen.championscore.finder.reason.done" :
                "screen.championscore.result." + status.toLowerCase(Locale.ROOT);
        long wait = ClanHubModel.number(ack, "waitMs");
        // The "_wait" variant, with the formatted wait, is used only when that translation exists;
        // otherwise the plain key is shown.
        if (wait > 0 && I18n.m_118936_(key + "_wait"))
            state.toast = Component.m_237110_(key + "_wait", ClanCooldownText.format(wait)).getString();
        else state.toast = Component.m_237115_(key).getString();
        state.toastKind = ok ? "success" : "error";
        state.toastAge = 0;
        if (ok && reason.equals("joined")) state.welcome = true;
    }

    @Override
    protected void onActionRejected(long sequence, String action, String ackStatus) {
        // A rejection is ignored when nothing is pending or when its sequence is older than the
        // pending request.
        if (!pending || pendingSequence >= 0 && sequence < pendingSequence) return;
        release(Component.m_237115_("screen.championscore.ack." + ackStatus.toLowerCase(Locale.ROOT)).getString());
    }

    /**
     * Clears the pending state and tells the finder; a null message skips the toast.
     */
    private void release(String message) {
        pending = false;
        pendingSequence = -1L;
        if (message != null) {
            state.toast = message;
            state.toastKind = "error";
            state.toastAge = 0;
        }
        if (finder != null) finder.pending(false);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Checked every tick, so a lost acknowledgement unblocks the screen after
        // PENDING_TIMEOUT_MS.
        if (pending && System.currentTimeMillis() - pendingSince > PENDING_TIMEOUT_MS)
            release(Component.m_237115_("screen.championscore.ack.timeout").getString());
        // Arming expires after the same 3500 ms window that arm checks.
        if (!armed.isEmpty() && System.currentTimeMillis() - armedAt > 3500L) armed = "";
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Returning true while input is not accepted consumes the key, so nothing else handles it.
        if (!acceptsInput()) return true;
        if (finder != null && root() != null) {
            // The finder is focused before each key so it sees keys first; keys it leaves
            // unhandled go to the superclass.
            focusNode(finder);
            if (finder.keyPressed(key, scan, modifiers)) return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char value, int modifiers) {
        if (!acceptsInput()) return true;
        return (finder != null && finder.charTyped(value, modifiers)) || super.m_5534_(value, modifiers);
    }

    private void act(String key) {
        // These keys are handled before the pending check, so closing and browsing detail still
        // work during a wait.
        if (key.equals("close")) { m_7379_(); return; }
        if (key.startsWith("clan:")) {
            state.detail = key.substring(5);
            state.overlayAge = 0;
            return;
        }
        if (key.startsWith("card:")) {
            state.detail = key.substring(5);
            state.overlayAge = 0;
            state.message = "";
            // Opening a card also sends a non-waiting VIEW with the clan id, while a "clan:" key
            // only changes local state.
            send(ClanFinderProtocol.VIEW, false, state.detail);
            return;
        }
        if (key.equals("detail-close")) {
            boolean recruiter = finder != null && finder.model().recruiter();
            state.detail = "";
            if (state.field.equals("message")) state.field = "";
            // Only a recruiter sends VIEW with an empty id when the detail view closes.
            if (recruiter) send(ClanFinderProtocol.VIEW, false, "");
            return;
        }
        if (pending) return;
        switch (key) {
            case "hub", "hub-open" -> send(ClanFinderProtocol.HUB, true);
            case "publish" -> send(ClanFinderProtocol.PUBLISH, true, String.join(",", state.roles),
                    state.motivation.strip(), String.join(",", state.periods),
                    ClanFinderLanguage.current(), String.join(",", state.hidden));
            case "pause" -> send(ClanFinderProtocol.PAUSE, true, "true");
            case "resume" -> send(ClanFinderProtocol.PAUSE, true, "false");
            case "withdraw" -> {
                // Withdraw is sent only on the second press within 3.5 seconds.
                if (arm(key, "confirm_withdraw")) send(ClanFinderProtocol.WITHDRAW, true);
            }
            case "recruit" -> {
                if (!state.detail.isEmpty())
                    send(ClanFinderProtocol.RECRUIT, true, state.detail, state.message.strip());
            }
            case "pitch-save" -> send(ClanFinderProtocol.PITCH, true, Boolean.toString(state.noticeOpen),
                    state.pitch.strip(), String.join(",", state.noticeRoles));
            default -> {
                if (key.startsWith("interest:")) {
                    String clan = key.substring(9);
                    // The interest is toggled, sending "true" when the clan is not yet in the
                    // model's interests, or whenever finder is null.
                    boolean on = finder == null || !finder.model().interests().contains(clan);
                    send(ClanFinderProtocol.INTEREST, true, clan, Boolean.toString(on));
                } else if (key.startsWith("accept:") && (finder == null
                        || finder.model().rejoinWait(System.currentTimeMillis()) <= 0))
                    send(ClanFinderProtocol.ACCEPT, true, key.substring(7));
                else if (key.startsWith("decline:")) {
                    if (arm(key, "confirm_decline"))
                        send(ClanFinderProtocol.DECLINE, true, key.substring(8));
                } else if (key.startsWith("accept:") && finder != null
                        && finder.model().rejoinWait(System.currentTimeMillis()) > 0) {
                    // Reached only for accept keys while a rejoin wait remains, since the earlier
                    // accept branch handles a wait of zero or less; the toast shows the time left.
                    state.toast = Component.m_237110_("screen.championscore.result.clan_cooldown_wait",
                            ClanCooldownText.format(finder.model().rejoinWait(System.currentTimeMillis()))).getString();
                    state.toastKind = "error";
                    state.toastAge = 0;
                }
            }
        }
    }

    /**
     * The first press, a press of a different key, or a press after 3500 ms records the key, shows
     * a warning and returns false; a second press of the same key within the window disarms and
     * returns true. E.g. decline at 0 ms warns, and again at 2000 ms sends; for decline with
     * declineMinutes 30, the toast shows 1,800,000 ms formatted.
     */
    private boolean arm(String key, String message) {
        if (!key.equals(armed) || System.currentTimeMillis() - armedAt > 3500L) {
            armed = key;
            armedAt = System.currentTimeMillis();
            long declineMinutes = finder == null ? 0 : finder.model().declineMinutes();
            state.toast = "confirm_decline".equals(message) && declineMinutes > 0
                    ? Component.m_237110_("screen.championscore.finder.reason.confirm_decline_wait",
                    ClanCooldownText.format(declineMinutes * 60_000L)).getString()
                    : Component.m_237115_("screen.championscore.finder.reason." + message).getString();
            state.toastKind = "warning";
            state.toastAge = 0;
            return false;
        }
        armed = "";
        return true;
    }

    private void send(ResourceLocation action, boolean waits, String... fields) {
        // Nothing is sent, and nothing becomes pending, when this screen's session is no longer
        // the active one.
        if (!sessionId().equals(ClientUiSessions.activeId())) return;
        byte[] payload = fields == null || fields.length == 0 ? new byte[0] :
                String.join("\u001F", fields).getBytes(StandardCharsets.UTF_8);
        long sequence = ClientUiSessions.action(action, payload);
        // A negative sequence means the action was not sent, and non-waiting sends never block
        // further input.
        if (!waits || sequence < 0) return;
        pending = true;
        pendingSequence = sequence;
        pendingSince = System.currentTimeMillis();
        pendingAction = action.toString();
        if (finder != null) finder.pending(true);
    }

    /**
     * Null, empty, malformed or non-object input all become an empty object, so callers never get
     * null.
     */
    private static JsonObject parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return new JsonObject();
        try {
            JsonElement value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            return value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException invalid) {
            return new JsonObject();
        }
    }
}
