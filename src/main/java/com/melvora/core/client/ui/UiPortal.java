/*
 * Hosts one server-driven portal screen inside the UI tree. It parses the JSON model into a
 * PortalState, lets the scene helpers bind to it, advances that state every update, plays sound
 * cues timed by the model, and turns mouse, wheel and keyboard input into string control keys.
 * Those keys funnel through perform, which offers each key to the active scene handlers in a fixed
 * order before the generic market, storage, query and navigation branches. Any payload that comes
 * back goes to the server through send on the node's action. Drawing goes through a translated and
 * scaled viewport. Hover, focus and pressed keys are local cursor state that survives model
 * refreshes.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ChampionsCantoClient;
import com.melvora.core.api.portal.BagState;
import com.melvora.core.api.portal.MainDashboardModel;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.RewardFeed;
import com.melvora.core.api.portal.RewardTimeline;
import com.melvora.core.client.ClientKeyBindings;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.visual.MarkerPreferences;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Dedicated adapter from the typed PortalModel tree into the root-owned immediate-draw scene. */
public final class UiPortal extends UiNode {
    /**
     * Single state object shared with every scene helper; model() refreshes it in place and never
     * replaces it.
     */
    private final PortalState state;
    /**
     * Icon cache prepared from the state on each update, handed to the canvas at draw time and
     * closed in disposeSelf.
     */
    private final RemoteIconCache remoteIcons = new RemoteIconCache();
    /**
     * Channel id used by send; it is null when the node has no action field, and then every
     * payload is dropped.
     */
    private ResourceLocation action;
    /**
     * Control keys under the cursor, holding keyboard focus and pressed with the left button; an
     * empty string means none. focus reaches state advance and drawing only while this node is
     * focused.
     */
    private String hover = "", focus = "", pressed = "";
    /**
     * Event id of the last one-shot reward sound, so the same non-stacking event does not restart
     * its sound on later frames.
     */
    private String playedEvent = "";
    /**
     * The long one-shot reward sound, kept apart from the short cues so stopSound can stop it on
     * an event change, on mute or at the end of the timeline.
     */
    private SimpleSoundInstance sound;
    /**
     * Highest reward card index already announced in the non-stacking timeline; -1 means none, and
     * it goes back to -1 on each new event.
     */
    private int soundedReward = -1;
    /**
     * Entry ids of stacking-feed cards that already played their reveal sound; insertion order
     * lets the oldest be evicted once the set passes 512.
     */
    private final Set<String> soundedCards = new LinkedHashSet<>();
    /**
     * The last unlock event and the last committed request that played a cue; each is compared by
     * equality, so a cue fires once per new value.
     */
    private String soundedUnlock = "";
    private String soundedCommit = "";
    /**
     * Claim keys of the form id:sequence, so claiming the same id again with a new sequence sounds
     * again.
     */
    private final Set<String> claimSounds = new LinkedHashSet<>();
    /**
     * Short cues still tracked so stopSound can stop them; pruned on each update by the sound
     * manager check.
     */
    private final List<SimpleSoundInstance> rewardSounds = new ArrayList<>();
    /**
     * Item stacks for the canvas, cleared on each model refresh and on dispose.
     */
    private final Map<String, ItemStack> items = new HashMap<>();
    /**
     * Entity previews passed to the canvas; cleared only on dispose.
     */
    private final Map<String, LivingEntity> masterPreviews = new HashMap<>();
    /**
     * Set once the retired artifacts redirect has been queued; after that renderSelf draws
     * nothing.
     */
    private boolean aposentadoRedirecionado;

    public UiPortal(JsonObject node) {
        // The node must carry a model object; the state is built once here and only refreshed
        // afterwards.
        state = new PortalState(PortalModel.parse(node.getAsJsonObject("model")));
        // action is optional; when present, its string is parsed into a resource id.
        action = node.has("action") ? ResourceLocation.m_135820_(node.get("action").getAsString()) : null;
        clip(true);
        // Each scene helper binds to the same state and raw node; model() repeats this binding
        // sequence after every refresh.
        PassPortalScene.bind(state, node);
        ClubPortalScene.bind(state, node);
        BestiarioPortalScene.bind(state, node);
        ConvergenciaScene.bind(state, node);
        BossPortalScene.bind(state, node);
    }

    /** O modelo antigo de artefatos fecha a tela e é redirecionado uma única vez
     *  para o comando "artefatos"; nunca é renderizado. */
    private boolean aposentado() {
        // Only the artifacts kind is retired; every other kind returns false and proceeds
        // normally.
        if (!state.model().kind().equals("artifacts")) return false;
        var mc = Minecraft.m_91087_();
        // While either checked client reference is null nothing is queued and the check repeats on
        // the next update, yet the method still returns true, so the model stays inert.
        if (!aposentadoRedirecionado && mc != null && mc.f_91074_ != null && mc.m_91403_() != null) {
            aposentadoRedirecionado = true;
            // The work is deferred to the client executor, which runs it outside the current
            // update; the connection is checked again inside because it may be gone by then.
            mc.execute(() -> {
                mc.m_91152_(null);
                if (mc.m_91403_() != null) mc.m_91403_().m_246623_("artefatos");
            });
        }
        return true;
    }

    /** Applies a fresh server snapshot to the same dedicated portal, preserving only local visual cursor state. */
    public void model(JsonObject node) {
        // The new snapshot is parsed before the state is touched, so the old kind and event id are
        // still available for the comparison below.
        PortalModel m = PortalModel.parse(node.getAsJsonObject("model"));
        // Sound stops when the kind changes, or when a non-pass, non-stacking model arrives with a
        // different event id, for example one reward event replaced by another. Stacking feeds and
        // passes keep their sounds across refreshes.
        if (!m.kind().equals(state.model().kind())
                || (!m.isPass() && !m.rewardStyle().stacking() && !m.eventId().equals(state.model().eventId())))
            stopSound();
        // refresh keeps the same state object, so selection and other local fields held in it are
        // not reset here.
        state.refresh(m);
        PassPortalScene.bind(state, node);
        ClubPortalScene.bind(state, node);
        BestiarioPortalScene.bind(state, node);
        ConvergenciaScene.bind(state, node);
        BossPortalScene.bind(state, node);
        // Cached stacks are dropped, so none from the previous snapshot remain for the canvas.
        items.clear();
        // The action may change or disappear between snapshots; without it, send drops payloads.
        action = node.has("action") ? ResourceLocation.m_135820_(node.get("action").getAsString()) : null;
    }

    /** Navigable session products participate in keyboard focus/narration; transient animations do not. */
    @Override public boolean focusable() { return !state.model().kind().equals("reward"); }

    /** Accessibility signal carried by the model. */
    boolean reducedMotion() { return state.model().reducedMotion(); }

    /** Only the reward feed is a decorative, message-transparent projection. */
    boolean floatingMenu() { return !state.model().kind().equals("reward"); }

    /** A motion-clock-independent Lab sample for cheap V-travel capture frames. */
    PortalState convergenceSnapshot() {
        // Returns null for every kind other than convergence, so callers must check the result.
        if (!state.model().kind().equals("convergence")) return null;
        // The copy takes over selection, category and language and is forced past its opening with
        // openAge 2.0. It then advances once by 0.25 with no hover or focus and with reduced
        // motion on. Finally time is restored, so the sample does not run the clock ahead of the
        // live state.
        PortalState copy = new PortalState(state.model());
        copy.selected = state.selected; copy.category = state.category;
        copy.language = state.language; copy.openAge = 2.0;
        copy.advance(0.25, "", "", true); copy.time = state.time;
        ConvergenciaScene.copia(state, copy);
        return copy;
    }

    /**
     * Maps screen space to scene space. Floating menus fit the whole node bounds. The reward feed
     * instead uses scale 1.0 and an offset that places the scene's top row just inside the node's
     * top-left area.
     */
    private PortalViewport viewport() {
        if (floatingMenu())
            return PortalViewport.fit(bounds().x(), bounds().y(), bounds().width(), bounds().height());
        PortalModel model = state.model();
        PortalModel.RewardStyle style = model.rewardStyle();
        UiRect box = bounds();
        RewardTimeline.Frame frame = RewardTimeline.sample(model, state.eventAge,
                UiMotionStyle.reducedMotion() || model.reducedMotion());
        // Stacking feeds always reserve style.visible rows. Timelines use the rows in the sampled
        // frame and fall back to visibleRows when the frame has none.
        int rows = style.stacking() ? style.visible()
                : frame.count() > 0 ? frame.count() : RewardTimeline.visibleRows(model);
        double baseX = RewardTimeline.baseX(model);
        // With a header, the local top is lifted by 31 scaled units; for example, scale 1.5 lifts
        // it by 46.5.
        double localTop = RewardTimeline.top(model, rows) - (style.showHeader() ? 31 * style.scale() : 0);
        // The x inset is 8 when the anchor is right and 40 otherwise. Subtracting baseX and
        // localTop puts the scene's first row at that inset and 8 px below the top of the bounds.
        return new PortalViewport(box.x() + (style.anchor().equals("right") ? 8 : 40) - baseX,
                box.y() + 8 - localTop, 1.0);
    }

    /**
     * Prefers 640 by 360, clamped to the parent constraints.
     */
    @Override public UiSize measure(UiConstraints c) { return new UiSize(c.clampWidth(640), c.clampHeight(360)); }

    /**
     * Runs once per frame. It advances the state, lets the scene helpers queue cues and payloads,
     * and then plays the sounds timed by the model. The state is advanced before any of the age
     * checks below read it.
     */
    @Override protected void updateSelf(float delta) {
        // A retired model skips all updating; the redirect itself is queued inside aposentado.
        if (aposentado()) return;
        state.advance(delta, hover, focused() ? focus : "", UiMotionStyle.reducedMotion());
        PortalModel m = state.model();
        if (m.kind().equals("market")) MarketPortalScene.cues(state, m.muted());
        if (StorePortalScene.supports(m)) StorePortalScene.cues(state, m.muted());
        if (BagPortalScene.supports(m)) { BagPortalScene.cues(state, m.muted());
            // Whatever the bag pump returns goes straight to send, which ignores null.
            send(state.bag.pump(state)); }
        if (InboxPortalScene.supports(m)) InboxPortalScene.cues(state, m.muted());
        if (ClubPortalScene.active(state)) ClubPortalScene.cues(state, m.muted());
        if (PassPortalScene.active(state)) PassPortalScene.cues(state, m.muted());
        // The convergence tick may return a payload on any frame.
        if (ConvergenciaScene.active(state)) send(ConvergenciaScene.tick(state, delta));
        // Muting stops both the long sound and every tracked cue, on each frame the model stays
        // muted.
        if (m.muted()) stopSound();
        remoteIcons.prepare(state);
        // Commit cue: it applies to challenges outside the store, or to artifacts, once per
        // committed request and only while the commit age is between 0.16 and 1.4. soundedCommit
        // is set only inside that window, so a request never seen within it never sounds.
        if ((m.isChallenge() && !StorePortalScene.supports(m) || m.kind().equals("artifacts")) && state.committedAge >= 0.16 && state.committedAge < 1.4
                && !state.committedRequest.equals(soundedCommit)) {
            // The request is recorded even when muted, so unmuting later does not replay an old
            // commit.
            soundedCommit = state.committedRequest;
            if (!m.muted() && !m.sound().isEmpty()) {
                SimpleSoundInstance cue = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(new ResourceLocation(m.sound())),
                        m.kind().equals("artifacts")
                                ? ArtifactFeedback.pitch(state.committedArtifactOperation) : 1.0F, (float) m.volume());
                rewardSounds.add(cue);
                Minecraft.m_91087_().m_91106_().m_120367_(cue);
            }
        }
        // The unlock cue follows the same once-per-value rule within the 0.7 to 2.4 window, at a
        // fixed pitch of 0.8.
        if (state.unlockAge >= 0.7 && state.unlockAge < 2.4 && !state.unlockEvent.equals(soundedUnlock)) {
            soundedUnlock = state.unlockEvent;
            if (!m.muted() && !m.passStyle().unlockSound().isEmpty()) {
                SimpleSoundInstance cue = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(new ResourceLocation(
                        m.passStyle().unlockSound())), 0.8F, (float) m.volume());
                rewardSounds.add(cue);
                Minecraft.m_91087_().m_91106_().m_120367_(cue);
            }
        }
        boolean claimCue = false;
        // A claim counts once its age reaches 0.12 times the motion duration scale, for example
        // 0.24 at scale 2. Several claims maturing in the same frame still produce a single cue.
        for (String id : state.newlyClaimed) {
            if (state.claimTime(id) >= 0.12 * m.motionStyle().durationScale()
                    && claimSounds.add(id + ':' + state.claimSequence(id)))
                claimCue = true;
        }
        while (claimSounds.size() > 256) claimSounds.remove(claimSounds.iterator().next());
        if (claimCue && !m.muted() && !m.passStyle().claimSound().isEmpty()) {
            SimpleSoundInstance cue = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(new ResourceLocation(
                    m.passStyle().claimSound())), 1.12F, (float) (m.volume() * 0.65));
            rewardSounds.add(cue);
            Minecraft.m_91087_().m_91106_().m_120367_(cue);
        }
        // Keeps only the cues the sound manager check still accepts, so the list does not hold
        // every cue ever played.
        rewardSounds.removeIf(cue -> !Minecraft.m_91087_().m_91106_().m_120403_(cue));
        // The language is read again every frame, so text follows a change without reopening the
        // screen.
        state.language = ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_());
        // One-shot reward sound: it covers non-stacking reward kinds, and any non-pass model with
        // status success, whenever the event id is new. Earlier sounds are stopped and the
        // timeline index is reset first.
        if (!m.rewardStyle().stacking() && (m.kind().equals("reward") || (!m.isPass() && m.status().equals("success"))) && !m.eventId().equals(playedEvent)) {
            stopSound();
            soundedReward = -1;
            playedEvent = m.eventId();
            // The model owns this server timing key, while the client clock only measures age.
            if (!m.muted() && !m.sound().isEmpty()) {
                sound = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(new ResourceLocation(m.sound())), 1.0F,
                        (float) m.volume());
                Minecraft.m_91087_().m_91106_().m_120367_(sound);
            }
        }
        // Stacking feed: a card sounds once its age reaches 0.10. The id set both filters and
        // records, so an entry sounds at most once while its id stays in the set.
        if (m.kind().equals("reward") && m.rewardStyle().stacking()) {
            List<RewardFeed.Visual> fresh = state.rewardFeed.sample(m,
                    UiMotionStyle.reducedMotion() || m.reducedMotion()).stream()
                    .filter(v -> v.card().age() >= 0.10 && soundedCards.add(v.entry().id())).toList();
            while (soundedCards.size() > 512) soundedCards.remove(soundedCards.iterator().next());
            if (!fresh.isEmpty() && !m.muted() && !m.rewardStyle().revealSound().isEmpty()) {
                SimpleSoundInstance cue = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(
                        new ResourceLocation(m.rewardStyle().revealSound())),
                        (float) (1.0 + Math.min(3, soundedCards.size() - 1) * 0.045),
                        (float) (m.volume() * 0.45));
                rewardSounds.add(cue);
                Minecraft.m_91087_().m_91106_().m_120367_(cue);
            }
        } else if (m.kind().equals("reward")) {
            RewardTimeline.Frame frame = RewardTimeline.sample(m, state.eventAge,
                    UiMotionStyle.reducedMotion() || m.reducedMotion());
            int newest = frame.cards().stream().filter(card -> card.age() >= 0.12)
                    .mapToInt(RewardTimeline.Card::index).max().orElse(-1);
            if (newest > soundedReward) {
                soundedReward = newest;
                if (!m.muted() && !m.rewardStyle().revealSound().isEmpty()) {
                    SimpleSoundInstance cue = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(
                            new ResourceLocation(m.rewardStyle().revealSound())),
                            (float) (0.92 + newest % 4 * 0.045
                                    + m.entries().get(newest).animationLevel() * 0.06),
                            (float) (m.volume() * 0.45));
                    rewardSounds.add(cue);
                    Minecraft.m_91087_().m_91106_().m_120367_(cue);
                }
            }
        }
        // Once the timeline has run its full duration, the long sound is stopped even if the sound
        // itself is longer.
        if (m.kind().equals("reward") && !m.rewardStyle().stacking()
                && state.eventAge >= RewardTimeline.duration(m)) stopSound();
    }

    /**
     * Returns the first scene control that contains the point in scene coordinates, or null
     * outside the viewport; the order of PortalScene.controls therefore decides overlaps.
     */
    private PortalScene.Hit hit(double x, double y) {
        PortalViewport viewport = viewport();
        if (!viewport.contains(x, y)) return null;
        double px = viewport.localX(x), py = viewport.localY(y);
        return PortalScene.controls(state).stream().filter(h -> h.contains(px, py)).findFirst().orElse(null);
    }
    @Override public void updateHover(double x, double y) {
        super.updateHover(x, y);
        PortalScene.Hit h = hit(x, y);
        // hover becomes empty when no control is under the cursor.
        hover = h == null ? "" : h.key();
    }

    /**
     * Bag gesture state. bagPress is the control key at the last press, and bagPressX/Y is its
     * screen position for the 4 px drag threshold. bagDownX/Y is the start point for the 3 px
     * paint threshold. The bagLast and inboxLast fields hold the last clicked id and its nanoTime,
     * used for double clicks.
     */
    private String bagPress = "", bagLastClick = ""; private double bagPressX, bagPressY; private long bagLastAt;
    private boolean bag() { return BagPortalScene.supports(state.model()); }
    private String inboxLastClick = ""; private long inboxLastAt; private double bagDownX, bagDownY;
    /**
     * bagRightDown marks a right-button gesture in progress; bagSkipChar swallows the character
     * event that follows a digit swap key.
     */
    private boolean bagRightDown, bagSkipChar; private boolean inbox() { return InboxPortalScene.supports(state.model()); }

    /**
     * Handles a release on the same inbox card that was pressed; any other release returns false,
     * so the generic handling runs.
     */
    private boolean inboxRelease(String pressed, PortalScene.Hit h) {
        if (!pressed.startsWith("ib-card:") || h == null || !h.key().equals(pressed)) return false;
        String id = pressed.substring("ib-card:".length());
        // Two releases on the same card within 300 ms count as a double click.
        long now = System.nanoTime(); boolean twice = id.equals(inboxLastClick)
                && now - inboxLastAt < 300_000_000L; inboxLastClick = id; inboxLastAt = now;
        boolean ctrl = Screen.m_96637_(), shift = Screen.m_96638_();
        // ctrl wins, with shift turning a mark into a range; then the third modifier stars the
        // card, then shift or a double click quick-takes it, and a plain single click performs the
        // card key. Clearing the last id after a double click makes a third click start a new
        // pair.
        if (ctrl) perform((shift ? "ib-range:" : "ib-mark:") + id);
        else if (Screen.m_96639_()) perform("ib-star:" + id);
        else if (shift) perform("ib-quick:" + id);
        else if (twice) { inboxLastClick = ""; perform("ib-quick:" + id); }
        else perform(pressed);
        return true;
    }

    /**
     * Tries the market scroll first, then performs the scroll key the inbox scene computes; an
     * empty key leaves the wheel unconsumed.
     */
    private boolean inboxScrolled(double x, double y, double delta) {
        PortalViewport v = viewport();
        if (!v.contains(x, y)) return false;
        double lx = v.localX(x), ly = v.localY(y);
        if (MarketPortalScene.scrolled(state, lx, ly, delta)) return true;
        String key = InboxPortalScene.scrollKey(state, lx, ly, delta);
        if (!key.isEmpty()) perform(key);
        return !key.isEmpty();
    }

    private boolean inboxKey(int key, int modifiers) {
        // Modifier bit 2 is ctrl, and both 257 and 335 count as enter.
        boolean ctrl = (modifiers & 2) != 0, enter = key == 257 || key == 335;
        // While a moment is open it captures every key except 258, and only 256, enter or 32 skip
        // it.
        if (state.inbox.momentOpen()) {
            if (key == 256 || enter || key == 32) state.inbox.skipMoment();
            return key != 258;
        }
        // Backspace edits the amount field or the search, and is consumed even with no input, so
        // keyPressed does not also apply it.
        if (key == 259) {
            if (state.input.equals("inbox:amount")) state.inbox.erase();
            else if (state.input.equals("search")) state.backspace();
            return true;
        }
        if (key == 256) return InboxPortalScene.esc(state);
        if (ctrl && enter) { perform("ib-all"); return true; }
        // Key 65 with ctrl marks all entries, and only on tab 0.
        if (ctrl && key == 65 && state.inbox.tab == 0) { perform("ib-marks-all"); return true; }
        // A typed amount is committed by ending input and typing before ib-take is performed.
        if (enter && state.input.equals("inbox:amount")) {
            state.input = ""; state.inbox.endTyping(); perform("ib-take"); return true;
        }
        if (enter && state.input.equals("search")) { state.input = ""; return true; }
        // On tab 0 with no input, enter first sends the marked entries; otherwise it takes the
        // current entry when focus is empty or on a card.
        if (enter && state.input.isEmpty() && state.inbox.tab == 0) {
            if (!state.inbox.marked.isEmpty()) { perform("ib-marks-go"); return true; }
            if ((focus.isEmpty() || focus.startsWith("ib-card:"))
                    && state.inbox.entry(state.model()) != null) { perform("ib-take"); return true; }
        }
        // Arrow keys become steps of -1 or +1. They walk only with no active input, and a
        // successful walk clears focus.
        int dx = key == 263 ? -1 : key == 262 ? 1 : 0, dy = key == 265 ? -1 : key == 264 ? 1 : 0;
        if ((dx != 0 || dy != 0) && state.input.isEmpty() && InboxPortalScene.walk(state, dx, dy))
            { focus = ""; return true; }
        /* PgUp/PgDn percorrem a grade/lista de qualquer aba. */
        if (key == 267 || key == 266) {
            String to = InboxPortalScene.pageKey(state, key == 267);
            // Paging repeats the page key 3 times on tab 0 and 8 times on other tabs.
            for (int i = 0; i < (state.inbox.tab == 0 ? 3 : 8); i++) perform(to);
            return true;
        }
        return false;
    }

    /**
     * Painting is allowed only on tab 0, while nothing is being sent, and only over the bag or
     * inventory area.
     */
    private boolean bagPaintable(double lx, double ly) {
        return state.bag.tab == 0 && !BagPortalScene.sending(state)
                && (BagPortalScene.overBag(lx, ly) || BagPortalScene.overInv(lx, ly));
    }

    /**
     * Starts a bag gesture on press. It returns false when the press is not a bag gesture, so
     * mouseClicked continues with its normal path.
     */
    private boolean bagDown(double x, double y, int button) {
        // No gesture starts while a confirmation is shown.
        if (!visible() || !enabled() || !state.confirmation.isEmpty()) return false;
        PortalViewport v = viewport();
        if (!v.contains(x, y)) return false;
        double lx = v.localX(x), ly = v.localY(y);
        PortalScene.Hit h = hit(x, y);
        if (button == 1) {
            /* nos slots do inventário o botão direito prepara o arraste de meia
             * pilha ou a marcação do slot, em vez de começar a pintura. */
            if (h != null && h.key().startsWith("bg-slot:inventory_")) {
                bagRightDown = true;
                bagPress = h.key(); bagPressX = x; bagPressY = y; bagDownX = x; bagDownY = y;
                return true;
            }
            // Anywhere else, the right button paints over the bag or inventory, even over a
            // control; the control key is kept so a release without movement can toggle its mark.
            if (!bagPaintable(lx, ly)) return false;
            bagRightDown = true;
            bagPress = h == null ? "" : h.key(); bagDownX = x; bagDownY = y;
            state.bag.paintBegin(lx, ly); return true;
        }
        // The left button paints only on empty space with no control hit, and not when the bag is
        // locked; presses on controls fall through to the normal press path.
        if (button != 0 || h != null || !bagPaintable(lx, ly) || state.bag.locked(state.model())) return false;
        state.bag.paintBegin(lx, ly); return true;
    }

    /**
     * Updates the paint rectangle or a right-button drag, and returns true while either is active.
     */
    private boolean bagMoved(double x, double y, int button) {
        PortalViewport v = viewport();
        double lx = v.localX(x), ly = v.localY(y);
        if (state.bag.painting) {
            // The painted set is rebuilt from scratch on every move, so shrinking the rectangle
            // removes slots from it again.
            state.bag.paintX1 = lx; state.bag.paintY1 = ly; state.bag.painted.clear();
            // Right-button paint covers nothing until the pointer moves more than 3 px from the
            // press, so a right click stays a click; left-button paint covers at once.
            if (Math.hypot(x - bagDownX, y - bagDownY) > 3 || !bagRightDown)
                state.bag.painted.addAll(BagPortalScene.paintCovers(state));
            return true;
        }
        if (button == 1 && bagRightDown && bagPress.startsWith("bg-slot:inventory_")) {
            // A right drag from an inventory slot starts after more than 4 px and carries half the
            // stack rounded up: 5 items gives 3. With a single item, dragQty is not set.
            if (state.bag.dragging.isEmpty() && Math.hypot(x - bagPressX, y - bagPressY) > 4 && !state.bag.locked(state.model())) {
                String id = bagPress.substring("bg-slot:".length());
                PortalModel.Entry e = BagPortalScene.viewModel(state).entry(id);
                // A missing entry starts no drag but still consumes the move.
                if (e == null) return true;
                long n = BagState.amount(e); if (n > 1) state.bag.dragQty = (n + 1) / 2;
                state.bag.dragging = id;
            }
            if (!state.bag.dragging.isEmpty()) { state.bag.dragX = lx; state.bag.dragY = ly; }
            return true;
        }
        return false;
    }

    /**
     * Ends paint or right-drag gestures; other releases return false and go to the normal path in
     * mouseReleased.
     */
    private boolean bagUp(double x, double y, int button) {
        BagState bag = state.bag; PortalViewport v = viewport();
        if (bag.painting) {
            bag.painting = false; PortalModel m = BagPortalScene.viewModel(state);
            java.util.ArrayList<String> c = new java.util.ArrayList<>(bag.painted); bag.painted.clear();
            boolean moved = Math.hypot(x - bagDownX, y - bagDownY) > 3;
            // Painted ids are merged into the marks. Existing marks are cleared first when they
            // are on the other side (inventory versus bag), so painting onto the other side starts
            // fresh. The last painted id becomes the range anchor, and the selection is cleared.
            if (!c.isEmpty()) { if (!bag.marked.isEmpty() && bag.marked.iterator().next().startsWith("inventory_") != c.get(0).startsWith("inventory_")) bag.marked.clear(); bag.marked.addAll(c); bag.anchor = c.get(c.size() - 1); bag.selected = ""; }
            else if (button == 1 && !moved && bagPress.startsWith("bg-slot:")) bag.mark(m, bagPress.substring("bg-slot:".length()));
            // Both the press key and the right-button flag are reset whenever painting ends.
            bagPress = ""; bagRightDown = false; return true;
        }
        if (button == 1 && bagRightDown) {
            bagRightDown = false; String press = bagPress; bagPress = "";
            // A right drag drops its half-stack quantity; without a drag, the release toggles the
            // mark on the pressed slot.
            if (!bag.dragging.isEmpty()) { String id = bag.dragging; bag.dragging = ""; long qty = bag.dragQty; bag.dragQty = 0; bagDrop(id, v.localX(x), v.localY(y), qty); }
            else if (press.startsWith("bg-slot:")) bag.mark(BagPortalScene.viewModel(state), press.substring("bg-slot:".length()));
            return true;
        }
        return false;
    }

    /**
     * Only inventory items can target a numbered drop slot; bag items get -1 and can only be
     * dropped onto the inventory area.
     */
    private void bagDrop(String id, double lx, double ly, long qty) {
        boolean fromInv = id.startsWith("inventory_");
        int to = fromInv ? BagPortalScene.dropSlot(lx, ly) : -1, from = BagState.slotOf(id);
        // A slot move sends source, target and quantity, with 64 when no quantity was chosen; for
        // example, a left drag from slot 3 to slot 7 sends bg-slots:3:7:64.
        if (to >= 0 && to != from) perform("bg-slots:" + from + ":" + to + ":" + (qty > 0 ? qty : 64));
        else if (to < 0 && ((fromInv && from < 36 && BagPortalScene.overBag(lx, ly)) || (!fromInv && BagPortalScene.overInv(lx, ly)))) perform("bg-drop:" + id);
    }

    /* troca por números e marcação total na mala */
    private boolean bagKey(int key, int modifiers) {
        // Bag shortcuts apply only with no input, no confirmation, tab 0 and nothing being sent.
        if (!state.input.isEmpty() || !state.confirmation.isEmpty() || state.bag.tab != 0 || BagPortalScene.sending(state)) return false;
        // Mark-all targets the inventory side when the cursor is over an inventory slot, and the
        // bag otherwise.
        if (key == 65 && (modifiers & 2) != 0) { state.bag.markAll(BagPortalScene.viewModel(state), hover.startsWith("bg-slot:inventory_")); return true; }
        // Keys 49 to 57 over an inventory slot move it to slots 0 to 8 (key minus 49), and set
        // bagSkipChar so the matching character does not start a search. The key is consumed even
        // when source and target are equal.
        if (key >= 49 && key <= 57 && hover.startsWith("bg-slot:inventory_")) {
            int from = BagState.slotOf(hover.substring("bg-slot:".length())), to = key - 49; bagSkipChar = true;
            if (from >= 0 && from != to) perform("bg-slots:" + from + ":" + to + ":64"); return true;
        }
        return false;
    }

    /**
     * A left drag on the pass ruler moves it. Bag gestures come next, and then a left drag from a
     * bag slot starts dragging after 4 px.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (PassPortalScene.active(state) && button == 0 && "ps-ruler".equals(pressed)) {
            // Only the x coordinate in scene space is used.
            PassPortalScene.ruler(state, viewport().localX(x));
            return true;
        }
        // Right-button bag gestures and painting take priority over slot dragging.
        if (bag() && bagMoved(x, y, button)) return true;
        if (bag() && button == 0 && bagPress.startsWith("bg-slot:")) {
            PortalViewport v = viewport();
            /* só inicia o arraste se o mouse andar mais de 4px — um clique com
             * mouse que treme não pode mover o item nem desarmar o duplo clique. */
            if (state.bag.dragging.isEmpty() && Math.hypot(x - bagPressX, y - bagPressY) > 4
                    && !state.bag.locked(state.model())) state.bag.dragging = bagPress.substring("bg-slot:".length());
            // The drag position is kept in scene coordinates for drawing.
            if (!state.bag.dragging.isEmpty()) { state.bag.dragX = v.localX(x); state.bag.dragY = v.localY(y); }
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    /**
     * Handlers are tried in a fixed order: pass, inbox, bag, market, then shop. Pass, inbox and
     * bag either consume the wheel or reject it without falling through.
     */
    @Override public boolean mouseScrolled(double x, double y, double delta) {
        if (PassPortalScene.active(state)) {
            PortalViewport area = viewport();
            if (!area.contains(x, y)) return false;
            // A negative delta scrolls forward with ps-scroll+.
            perform(delta < 0 ? "ps-scroll+" : "ps-scroll-");
            return true;
        }
        if (inbox()) return inboxScrolled(x, y, delta);
        if (bag()) { PortalViewport v = viewport();
            if (!v.contains(x, y)) return false;
            if (MarketPortalScene.scrolled(state, v.localX(x), v.localY(y), delta)) return true;
            // Over the bag area the wheel scrolls the bag; elsewhere in the bag view it is not
            // consumed.
            if (BagPortalScene.overBag(v.localX(x), v.localY(y))) { perform(delta < 0 ? "bg-scroll+" : "bg-scroll-"); return true; }
            return false; }
        if (state.model().kind().equals("market")) {
            PortalViewport v = viewport();
            if (v.contains(x, y) && MarketPortalScene.scrolled(state, v.localX(x), v.localY(y), delta)) return true;
        }
        return shopScrolled(x, y, delta);
    }

    /**
     * A right click on an inbox card toggles its mark at once. Bag presses are offered next, and
     * everything else needs the left button on an enabled control.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (inbox() && button == 1 && visible() && enabled()) {
            PortalScene.Hit c = hit(x, y);
            if (c != null && c.key().startsWith("ib-card:"))
                { perform("ib-mark:" + c.key().substring("ib-card:".length())); return true; }
        }
        if (bag() && bagDown(x, y, button)) { bagDownX = x; bagDownY = y; return true; }
        if (!visible() || !enabled() || button != 0) return false;
        PortalScene.Hit h = hit(x, y);
        if (h == null || !h.enabled()) return false;
        // pressed, focus and the state's pressed key all take the control key, so the press is
        // drawn and the release can be matched to it.
        pressed = focus = state.pressed = h.key();
        // Confirm in the market, store or bag records a hold start, and the hold check on release
        // compares against it.
        if (h.key().equals("confirm") && state.model().kind().equals("market")) state.marketHoldStart = System.nanoTime();
        if (h.key().equals("confirm") && StorePortalScene.supports(state.model())) state.storeHoldStart = System.nanoTime();
        if (bag()) { if (h.key().equals("confirm")) state.bag.holdStart = System.nanoTime();
            // bagPress and its position feed drag detection and bagRelease.
            bagPress = h.key(); bagPressX = x; bagPressY = y; }
        return true;
    }

    /**
     * Release order: bag gestures first, then the final position of the pass ruler, then the
     * convergence capture, then the pressed control.
     */
    @Override public boolean mouseReleased(double x, double y, int button) {
        if (bag() && bagUp(x, y, button)) return true;
        if (PassPortalScene.active(state) && button == 0 && "ps-ruler".equals(pressed))
            PassPortalScene.ruler(state, viewport().localX(x));
        /* solta o capturado em qualquer ramo; `pressed` zera antes dos ramos,
         * então um confirm sem segurar o suficiente não o mantém. */
        if (ConvergenciaScene.active(state)) ConvergenciaScene.soltouMouse(state);
        String target = pressed;
        state.pressed = pressed = "";
        PortalScene.Hit h = hit(x, y);
        // Only a left release after a press on a control goes further; every other release has
        // still cleared pressed above.
        if (button != 0 || target.isEmpty()) return false;
        if (bag() && bagRelease(x, y, target, h)) return true;
        if (inbox() && inboxRelease(target, h)) return true;
        // held is true unless the target is confirm and the active market, store or bag hold check
        // fails. For the bag, the check uses the entry named by the bag's send item.
        boolean held = (!target.equals("confirm") || !state.model().kind().equals("market") || MarketPortalScene.holdSatisfied(state))
                && (!target.equals("confirm") || !StorePortalScene.supports(state.model()) || StorePortalScene.holdSatisfied(state))
                && (!target.equals("confirm") || !bag()
                        || state.bag.holdSatisfied(state.model(), state.model().entry(state.model().bag().sendItem())));
        // Hold timers reset on every left release, satisfied or not, so the next confirm must be
        // held again from the start.
        state.marketHoldStart = state.storeHoldStart = 0;
        state.bag.holdStart = 0;
        // The release must land on the same enabled control that was pressed; a mismatch is still
        // consumed.
        if (h == null || !h.enabled() || !h.key().equals(target) || !held) return true;
        perform(target);
        return true;
    }

    /**
     * Left-button bag release. An active drag drops with quantity 0, which bagDrop turns into 64;
     * otherwise a release on the pressed slot counts as a click.
     */
    private boolean bagRelease(double x, double y, String target, PortalScene.Hit h) {
        String press = bagPress; bagPress = "";
        if (!state.bag.dragging.isEmpty()) { PortalViewport v = viewport(); double lx = v.localX(x), ly = v.localY(y); String id = state.bag.dragging;
            state.bag.dragging = ""; state.bag.dragQty = 0; bagDrop(id, lx, ly, 0); return true; }
        if (!target.startsWith("bg-slot:") || h == null || !h.key().equals(target)) return false;
        String id = target.substring("bg-slot:".length());
        // Same 300 ms double-click rule as the inbox, tracked separately.
        long now = System.nanoTime(); boolean dbl = id.equals(bagLastClick) && now - bagLastAt < 300_000_000L;
        bagLastClick = id; bagLastAt = now;
        boolean ctrl = Screen.m_96637_(), shift = Screen.m_96638_();
        // ctrl with shift selects a range, ctrl alone marks, the third modifier stars, and shift
        // quick-moves. A double click moves all, and a plain click selects.
        if (ctrl && shift) perform("bg-range:" + id);
        else if (ctrl) perform("bg-mark:" + id);
        else if (Screen.m_96639_()) perform("bg-star:" + id);
        else if (Screen.m_96638_()) perform("bg-quick:" + id);
        else if (dbl) { bagLastClick = ""; perform("bg-all:" + id); }
        else perform("bg-sel:" + id);
        return true;
    }

    /**
     * Payloads are sent as UTF-8 bytes; a null payload or a missing action sends nothing.
     */
    private void send(String payload) {
        if (payload != null && action != null)
            ClientUiSessions.action(action, payload.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Non-shop models and store-supported shops fall back to the parent scroll. A computed key is
     * performed only when an enabled control with that key exists, yet any non-empty key consumes
     * the wheel.
     */
    private boolean shopScrolled(double x, double y, double delta) {
        if (!state.model().isShop() || StorePortalScene.supports(state.model())) return super.mouseScrolled(x, y, delta);
        PortalViewport area = viewport();
        if (!area.contains(x, y)) return false;
        String key = ShopPortalScene.scrollKey(state, area.localX(x), area.localY(y), delta);
        if (key.isEmpty()) return false;
        if (PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(key) && h.enabled())) perform(key);
        return true;
    }
    private void perform(String key) {
        /* atalho de teclado e clique passam por aqui. */
        if (PassPortalScene.active(state)) {
            // Each scene handler returns null to decline the key, passing it to the next handler,
            // or a string to take it. After a scene takes the key, focus is cleared if its control
            // no longer exists.
            String passe = PassPortalScene.perform(state, key);
            if (passe != null) { if (!passe.isEmpty()) send(passe); // "" = só local (scroll/régua)
                if (!PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(focus))) focus = ""; return; }
        }
        if (ConvergenciaScene.active(state)) {
            String conv = ConvergenciaScene.perform(state, key);
            if (conv != null) { if (!conv.isEmpty()) send(conv);
                if (!PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(focus))) focus = ""; return; }
        }
        if (BossPortalScene.active(state)) {
            String boss = BossPortalScene.perform(state, key);
            if (boss != null) { if (!boss.isEmpty()) send(boss);
                if (!PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(focus))) focus = ""; return; }
        }
        if (BestiarioPortalScene.active(state)) {
            String fb = BestiarioPortalScene.perform(state, key);
            if (fb != null) { if (!fb.isEmpty()) send(fb);
                if (!PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(focus))) focus = ""; return; }
        }
        // The club handler reports whether it consumed the key and sends nothing from here.
        if (ClubPortalScene.supports(state.model()) && ClubPortalScene.perform(state, key)) return;
        // The markers key cycles the marker preferences locally and shows the new label as
        // feedback.
        if (key.equals("markers")) { MarkerPreferences.cycle(); state.feedback = MarkerPreferences.label(); return; }
        // During an animated page change, entry, info and claim keys are ignored; with reduced
        // motion they go through.
        if (!UiMotionStyle.reducedMotion() && state.changingPage() && (key.startsWith("entry:")
                || key.startsWith("info:") || key.startsWith("claim:"))) return;
        // Close first calls origemDoV(false), then closes the current screen when one is open.
        if (key.equals("close")) {
            ChampionsCantoClient.origemDoV(false);
            var screen = Minecraft.m_91087_().f_91080_; if (screen != null) screen.m_7379_(); return; }
        if (inbox() && key.startsWith("ib-")) { send(InboxPortalScene.perform(state, key));
            if (!PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(focus))) focus = ""; return; }
        if (bag() && key.startsWith("bg-")) { send(BagPortalScene.perform(state, key));
            if (!PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(focus))) focus = ""; return; }
        // Generic routing tries confirm, dashboard navigation, market scope, server actions,
        // server-side paging or query, and finally local navigation; each branch sends at most one
        // payload.
        if (key.equals("confirm")) send(state.confirm());
        else if (MainDashboardModel.isNavigationKey(key)) send(MainDashboardModel.activate(state, key));
        else if (state.marketScopeKey(key)) {
            // Scope changes are ignored while a request is pending; with server search, a fresh
            // query with an empty cursor follows.
            if (!state.pending) { state.navigate(key); if (state.model().serverSearch()) send(state.queryIntent("")); }
        } else if (key.startsWith("storage-") || ((key.startsWith("entry:") && (state.model().isStorage() || state.marketInventory()))) || key.startsWith("claim:")
                || key.startsWith("action:") || key.startsWith("root-action:") || key.startsWith("artifact-action:")
                || key.startsWith("act:") || key.startsWith("rift-room:") || key.equals("nav-back"))
            send(state.activate(key));
        else if (state.model().serverSearch() && (key.equals("query") || key.equals("apply-filters")
                || (key.equals("next") && (state.page + 1) * state.model().pageSize() >= state.filtered().size())
                || (key.equals("prev") && state.page == 0))) {
            // Server paging happens only at the edges. next pages on the server when the current
            // page already reaches the end of the filtered list, e.g. page 1 with size 10 and 20
            // filtered entries; prev pages on the server on page 0. Inner pages navigate locally.
            state.filterOpen = false;
            send(state.queryIntent(key.equals("next") ? state.model().nextCursor()
                    : key.equals("prev") ? state.model().previousCursor() : ""));
        } else {
            // Local navigation; with server search, category, sort and market query keys also send
            // a new query.
            state.navigate(key); if (state.model().serverSearch() &&
                (key.startsWith("category:") || key.equals("sort") || state.marketQueryKey(key))) send(state.queryIntent(""));
        }
        // Focus is dropped when the action removed its control.
        if (!PortalScene.controls(state).stream().anyMatch(h -> h.key().equals(focus))) focus = "";
    }

    /**
     * A pending skip swallows exactly one character. In the bag or inbox, a letter or digit with
     * no input opens search, and the inbox amount field takes digits directly.
     */
    @Override public boolean charTyped(char c, int modifiers) {
        if (bagSkipChar) { bagSkipChar = false; return true; }
        // Bag search starts by itself only on tabs other than 2 and only without a confirmation.
        if (state.input.isEmpty() && bag() && state.confirmation.isEmpty() && state.bag.tab != 2 && Character.isLetterOrDigit(c)) { state.input = "search"; state.bag.searching = true; }
        if (inbox()) {
            if (state.input.equals("inbox:amount"))
                { state.inbox.digit(state.model(), c); return true; }
            if (state.input.isEmpty() && InboxPortalScene.searchable(state) && Character.isLetterOrDigit(c))
                state.input = "search";
            // Every typed search character resets the inbox scroll to the top.
            if (state.input.equals("search") && InboxPortalScene.searchable(state)) state.inbox.scroll = 0;
        }
        // The character is left unconsumed when no field is active.
        if (state.input.isEmpty()) return false;
        state.type(c); return true;
    }
    /**
     * Branches run from the most specific context to the most general, so earlier ones win:
     * markers, inbox, backspace, escape on input, bag shortcuts, nested escapes, return to the V,
     * then focus movement and activation.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (state.model().kind().equals("dragon") && ClientKeyBindings.MARKERS.m_90832_(key, scan))
            { perform("markers"); return true; }
        if (inbox() && inboxKey(key, modifiers)) return true;
        // Backspace is consumed even with no input.
        if (key == 259) { state.backspace(); return true; }
        if (key == 256 && !state.input.isEmpty()) { state.input = ""; return true; }
        // Any key that gets this far clears a leftover skip, so only the character right after a
        // digit move is swallowed.
        bagSkipChar = false;
        if (bag() && bagKey(key, modifiers)) return true;
        // Escape in the bag first cancels an order menu, drag or paint, then clears marks, then
        // clears a search query and sends a new query.
        if (bag() && key == 256 && (state.bag.orderOpen || !state.bag.dragging.isEmpty() || state.bag.painting))
            { state.bag.orderOpen = false; state.bag.dragging = ""; state.bag.dragQty = 0; state.bag.painting = false; state.bag.painted.clear(); return true; }
        if (bag() && key == 256 && !state.bag.marked.isEmpty()) { state.bag.marked.clear(); return true; }
        if (bag() && (key == 257 || key == 335) && !state.bag.marked.isEmpty() && state.input.isEmpty()
                && state.confirmation.isEmpty()) { perform("bg-marks-go"); return true; }
        if (bag() && key == 256 && !state.query.isEmpty() && state.confirmation.isEmpty())
            { state.query = ""; send(state.queryIntent("")); return true; }
        // Enter moves items when the bag scene reports that enter applies.
        if (bag() && (key == 257 || key == 335) && BagPortalScene.enterMoves(state))
            { perform("bg-go"); return true; }
        // Escape removes one layer at a time: storage selection, convergence type choice, then any
        // filter, confirmation, artifact view or selection. A convergence selection is left to the
        // later handlers.
        if (key == 256 && state.storageSelecting && state.confirmation.isEmpty())
            { state.activate("storage-select"); return true; }
        if (key == 256 && state.model().kind().equals("convergence") && state.convergence.choosingType)
            { state.navigate("back"); return true; }
        if (key == 256 && (state.filterOpen || !state.confirmation.isEmpty() || state.artifactCatalog
                || !state.selected.isEmpty() && !state.model().kind().equals("convergence")
                || !state.artifactStat.isEmpty() || !state.artifactSub.isEmpty()))
            { state.navigate("back"); return true; }
        /* boss: ESC executa a ação de recuo que a cena oferecer */
        if (key == 256 && BossPortalScene.active(state)) {
            String boss = BossPortalScene.esc(state);
            if (boss != null) { perform(boss); return true; }
        }
        if (key == 256 && BestiarioPortalScene.active(state)) {
            String fb = BestiarioPortalScene.esc(state);
            if (fb != null) { perform(fb); return true; }
        }
        // In market management, escape returns to the catalog.
        if (key == 256 && state.marketManagement())
            { perform("market-catalog"); return true; }
        // vindo do V, ESC usa a ação de voltar do modelo quando ela existe;
        // senão retorna ao V.
        if (key == 256 && ChampionsCantoClient.veioDoV()
                && state.confirmation.isEmpty()) {
            PortalModel.Navigation nav = state.model().navigation();
            if (nav.showBack() && state.model().actions().stream()
                    .anyMatch(a -> a.id().equals(nav.backAction())))
                { perform("nav-back"); return true; }
            ChampionsCantoClient.voltar();
            return true;
        }

        // Only enabled controls take part in keyboard focus, in scene order.
        List<PortalScene.Hit> hits = PortalScene.controls(state).stream()
                .filter(PortalScene.Hit::enabled).toList();
        if (key != 258 && key != 263 && key != 262 && key != 265 && key != 264) {
            // Keys other than 257, or 32 with no input, are left unconsumed.
            if (key != 257 && !(key == 32 && state.input.isEmpty())) return false;
            // With a field active, activation only ends the input; a search field, or a market
            // filter field, then queries the server when search is server-side.
            if (!state.input.isEmpty()) {
                boolean search = state.input.equals("search")
                        || state.model().kind().equals("market") && state.input.startsWith("filter:");
                state.input = "";
                if (search && state.model().serverSearch()) perform("query");
                return true;
            }
            // With no focus, activation targets the first enabled control; a stale focus key
            // performs nothing but the key is still consumed.
            if (focus.isEmpty() && !hits.isEmpty()) focus = hits.get(0).key();
            String selected = focus;
            if (hits.stream().anyMatch(h -> h.key().equals(selected))) perform(selected);
            return true;
        }
        if (hits.isEmpty()) return true;
        // Moving focus cancels any active input; if keys repeat, the last matching index wins.
        state.input = ""; int index = -1;
        for (int i = 0; i < hits.size(); i++) if (hits.get(i).key().equals(focus)) index = i;
        // Left, up and 258 with modifier bit 1 move back; everything else moves forward. From no
        // focus (-1), forward lands on the first control and back on the last.
        int delta = key == 263 || key == 265 || key == 258 && (modifiers & 1) != 0 ? -1 : 1;
        focus = hits.get(UiFocusManager.step(index, delta, hits.size())).key();
        return true;
    }

    /**
     * Narration joins the title, the message and the focused control's label, each through the
     * state's text lookup; the label is empty when nothing is focused.
     */
    @Override public Component accessibilityText() {
        String selected = PortalScene.controls(state).stream().filter(h -> h.key().equals(focus))
                .map(PortalScene.Hit::label).findFirst().orElse("");
        return Component.m_237113_(state.text(state.model().title()) + ". "
                + state.text(state.model().message()) + ". " + state.text(selected));
    }
    /**
     * Stops the long sound and every tracked cue; the long sound is null-checked, so this also
     * works when nothing plays.
     */
    private void stopSound() {
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        if (sound != null) { manager.m_120399_(sound); sound = null; }
        rewardSounds.forEach(manager::m_120399_);
        rewardSounds.clear();
    }
    /**
     * Releases sounds, cached stacks, previews and remote icons when the node is removed.
     */
    @Override protected void disposeSelf() { stopSound(); items.clear(); masterPreviews.clear(); remoteIcons.close(); }

    /**
     * Draws nothing after the retired redirect, or when the scale is not positive.
     */
    @Override protected void renderSelf(UiRenderContext c) {
        if (aposentadoRedirecionado) return;
        GuiGraphics g = c.graphics();
        PortalViewport viewport = viewport();
        float scale = (float) viewport.scale();
        if (scale <= 0) return;
        // Pushing before the try and popping in finally keep the pose and opacity stacks balanced
        // even if drawing throws.
        g.m_280168_().m_85836_();
        // rtp models fade by the travel overlay's menu opacity; all others draw fully opaque.
        c.pushOpacity(state.model().kind().equals("rtp") ? PortalTravelOverlay.menuOpacity() : 1.0f);
        try {
            g.m_280168_().m_85837_(viewport.x(), viewport.y(), 0);
            g.m_280168_().m_85841_(scale, scale, 1.0f);
            // The canvas is created each frame over the shared items and previews maps and the
            // remote icons; focus is drawn only while the node is focused.
            PortalScene.draw(new GachaGuiCanvas(c, items, state.model().theme().font())
                    .remoteIcons(remoteIcons).masters(masterPreviews), state, hover,
                    focused() ? focus : "", UiMotionStyle.reducedMotion());
            g.m_280262_();
        } finally {
            c.popOpacity();
            g.m_280168_().m_85849_();
        }
    }
}
