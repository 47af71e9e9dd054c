/*
 * Hosts a gacha reveal as a clickable, focusable stage node. It either plays a standard
 * presentation through GachaPlayback or, when ConvergenciaReveal.de yields a reveal, hands phases,
 * hit-testing, sound cues and drawing to that reveal. Each frame, updateSelf advances playback and
 * fires sound cues, and renderSelf draws into a 960x540 virtual frame scaled into the node.
 * Clicks, hover and keys step the reveal, skip it, or send the configured return action once
 * through ClientUiSessions. Every sound the stage starts is tracked, so advancing, skipping,
 * muting, a new reveal or disposal can stop them together.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaAudioTimeline;
import com.melvora.core.api.gacha.GachaPlayback;
import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class UiGachaStage extends UiNode {
    /**
     * Holds the parsed presentation and its timing; presentation() updates this object in place,
     * so playback() always returns the same instance.
     */
    private final GachaPlayback playback;
    /** Reveal de convergência; {@code null} sinaliza a cena padrão. */
    private ConvergenciaReveal conv;
    /**
     * Last pointer position seen by mouseClicked or updateHover; the click handler receives no
     * coordinates, so convClique hit-tests against these.
     */
    private double convX;
    private double convY;
    /** @return o reveal de convergência ativo, ou {@code null}. */
    ConvergenciaReveal convReveal() { return conv; }
    /**
     * Shared with the render canvas and prepared each frame from the presentation's image list;
     * closed on dispose.
     */
    private final RemoteIconCache remoteIcons = new RemoteIconCache();
    /**
     * Static, so the M and R toggles apply to every stage instance and carry over when a stage is
     * rebuilt.
     */
    private static boolean locallyMuted;
    private static boolean locallyReduced;
    /**
     * Replaced with a fresh timeline when the reveal id or idle flag changes, so cues start over
     * for the new reveal.
     */
    private GachaAudioTimeline audio = new GachaAudioTimeline();
    private ResourceLocation returnAction;
    /**
     * Set once the return action is sent, which blocks any second send from clicks or Enter.
     */
    private boolean returnRequested;
    private PortalState convergenceSource;
    /**
     * Also forwarded to the current convergence reveal; the standard scene receives it at draw
     * time instead.
     */
    void convergenceSource(PortalState source) {
        convergenceSource = source;
        if (conv != null) conv.source(source);
    }
    /**
     * Selects viewport-based scaling in renderSelf; true only for that exact return id.
     */
    boolean convergenceStage() {
        return returnAction != null && returnAction.toString().equals("champions:convergence_return");
    }
    boolean reducedMotion() { return reduced(); }

    /**
     * Parses a namespaced id and returns this stage so the call can be chained after construction.
     */
    public UiGachaStage returnAction(String id) {
        returnAction = ResourceLocation.m_135820_(id);
        return this;
    }
    /**
     * Every instance started by sound or convSom, kept so stopSounds can halt them all at once.
     */
    private final List<SimpleSoundInstance> activeSounds = new ArrayList<>();
    /**
     * Item stacks cached by the canvas across frames, emptied when the reveal changes or on
     * dispose.
     */
    private final Map<String, ItemStack> itemCache = new HashMap<>();

    public UiGachaStage(JsonObject presentation) {
        playback = new GachaPlayback(GachaPresentation.parse(presentation));
        conv = ConvergenciaReveal.de(presentation, playback.presentation());
        // A cena é um palco: nada que a exceda pode aparecer fora dela.
        clip(true);
        // The click argument is unused: convergence clicks use the stored pointer, and other
        // clicks go through the click-to-advance check.
        onClick(ignored -> {
            if (conv != null) convClique(); else advanceOrReturn(true);
        });
    }
    private void convClique() {
        // Until the reveal reaches its summary, a click only moves to the next step; only the
        // summary has clickable actions.
        if (!conv.noResumo()) { conv.proxima(); return; }
        // O acerto converte as coordenadas da tela pelo viewport do palco.
        PortalViewport vp = PortalViewport.fit(
                bounds().x(), bounds().y(), bounds().width(), bounds().height());
        // An empty string means the point hit no action.
        String action = conv.acao(vp.localX(convX), vp.localY(convY));
        if (!action.isEmpty()) convAcao(action);
    }
    private void convAcao(String action) {
        // Without a return action nothing is sent, and any repeat after the first send is dropped.
        if (returnAction == null || returnRequested) {
            return;
        }
        returnRequested = true;
        stopSounds();
        // "voltar" vai como bytes vazios; qualquer outra ação vai em UTF-8.
        ClientUiSessions.action(returnAction,
            action.equals("voltar") ? new byte[0]
                : action.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Records the pointer before the base class dispatches the click, so convClique sees this
     * click's position.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { convX = x; convY = y; return super.mouseClicked(x, y, button); }
    @Override public void updateHover(double x, double y) {
        super.updateHover(x, y);
        convX = x; convY = y;
        if (conv != null) {
            PortalViewport vp = PortalViewport.fit(
                    bounds().x(), bounds().y(), bounds().width(), bounds().height());
            // Hover uses the same viewport conversion and hit-test as a click, so the highlighted
            // action is the one a click at this point would fire.
            conv.hover = conv.acao(vp.localX(x), vp.localY(y));
        }
    }
    /**
     * click is true for mouse clicks and false for Enter; only clicks are gated by the
     * presentation's clickToAdvance control.
     */
    private void advanceOrReturn(boolean click) {
        // Once playback is complete and a return action is set, the first call sends it with an
        // empty payload and stops sounds; later calls do nothing.
        if (playback.complete() && returnAction != null) {
            if (!returnRequested) {
                returnRequested = true;
                ClientUiSessions.action(returnAction, new byte[0]);
                stopSounds();
            }
        } else if ((!click || playback.presentation().controls().clickToAdvance()) && playback.requestNext()) {
            stopSounds();
        }
    }
    public void presentation(JsonObject value) {
        GachaPresentation next = GachaPresentation.parse(value);
        // A different reveal id or a flipped idle flag counts as a new reveal: sounds stop, cached
        // items are dropped and audio cues restart; otherwise the running timeline continues.
        if (!next.revealId().equals(playback.presentation().revealId()) || next.idle() != playback.presentation().idle()) {
            stopSounds();
            itemCache.clear();
            audio = new GachaAudioTimeline();
        }
        playback.update(next);
        // The convergence reveal is rebuilt only when it is missing or its id differs from the new
        // reveal, so updates to the same reveal keep its current phase.
        if (conv == null || !conv.p.revealId().equals(next.revealId())) {
            conv = ConvergenciaReveal.de(value, playback.presentation());
        }
    }
    public GachaPlayback playback() { return playback; }
    @Override public boolean focusable() { return true; }
    /**
     * Preferred size is 480x270, half the 960x540 frame that renderSelf draws, clamped by the
     * constraints.
     */
    @Override public UiSize measure(UiConstraints c) { return new UiSize(c.clampWidth(480), c.clampHeight(270)); }

    /**
     * Reduced motion is on if the local R toggle, the global motion style or the presentation asks
     * for it.
     */
    private boolean reduced() {
        return locallyReduced || UiMotionStyle.reducedMotion() || playback.presentation().reducedMotion();
    }
    @Override protected void updateSelf(float delta) {
        // Playback time advances first, so the cues and drawing below use this frame's time.
        playback.advance(delta);
        GachaPresentation p = playback.presentation();
        remoteIcons.prepare(p.media().images().values());
        // Um reveal de convergência avança as próprias fases e devolve os sons
        // a tocar; a cena padrão não é atualizada nesse caso.
        if (conv != null) {
            for (ConvergenciaReveal.Cue c : conv.advance(delta, reduced(), locallyMuted || p.muted())) convSom(c);
            return;
        }
        // An idle presentation plays no cues and is never auto-skipped.
        if (p.idle()) return;
        // With reduced motion, a presentation that allows skipping jumps straight to its end.
        if (reduced() && p.controls().allowSkip()) playback.skip();
        // A skipped reveal stays silent, as do local and presentation mutes; while silent, any
        // sound still playing is cut on every frame.
        boolean silent = playback.skipped() || locallyMuted || p.muted();
        if (silent) stopSounds();
        // The silence check above runs before this return, so mutes still take effect during a
        // transition.
        if (playback.transitioning()) return;
        for (GachaAudioTimeline.Cue cue : audio.advance(p, playback.time(), silent)) {
            // An interrupting cue stops everything already playing before its own sound starts.
            if (cue.interrupt()) stopSounds();
            sound(cue.sound(), cue.gain());
        }
    }
    /**
     * Plays a convergence cue at its own pitch and volume; an empty sound id is ignored.
     */
    private void convSom(ConvergenciaReveal.Cue cue) {
        if (cue.som().isEmpty()) return;
        SimpleSoundInstance sound = SimpleSoundInstance.m_119755_(
            SoundEvent.m_262824_(new ResourceLocation(cue.som())), cue.pitch(), cue.vol());
        activeSounds.add(sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }
    /**
     * Volume is the presentation volume times the cue gain, at pitch 1; e.g. volume 0.8 with gain
     * 0.5 gives 0.4.
     */
    private void sound(String id, float gain) {
        if (id.isEmpty()) return;
        SimpleSoundInstance sound = SimpleSoundInstance.m_119755_(
            SoundEvent.m_262824_(new ResourceLocation(id)), 1f,
            (float)playback.presentation().volume() * gain);
        activeSounds.add(sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }
    /**
     * Stops each tracked sound through the client sound manager and then forgets them, so repeated
     * calls do nothing.
     */
    private void stopSounds() {
        if (activeSounds.isEmpty()) return;
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        activeSounds.forEach(manager::m_120399_);
        activeSounds.clear();
    }
    @Override protected void disposeSelf() { stopSounds(); itemCache.clear(); remoteIcons.close(); }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // M and R are checked before any mode-specific key and toggle the static flags for every
        // stage; turning mute on also stops current sounds.
        if (key == GLFW.GLFW_KEY_M) {
            locallyMuted = !locallyMuted;
            if (locallyMuted) stopSounds();
            return true;
        }
        if (key == GLFW.GLFW_KEY_R) { locallyReduced = !locallyReduced; return true; }
        if (conv != null && key == GLFW.GLFW_KEY_SPACE) { conv.pular(); stopSounds(); return true; }
        // Enter, including keypad Enter, sends the summary's return as "voltar" with an empty
        // payload; before the summary it steps forward instead.
        if (conv != null && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            if (conv.noResumo()) convAcao("voltar"); else conv.proxima();
            return true;
        }
        // In the standard scene, Space stops sounds only if playback accepted the skip; the key is
        // consumed either way.
        if (key == GLFW.GLFW_KEY_SPACE) { if (playback.requestSkip()) stopSounds(); return true; }
        // Enter passes click=false, so it can advance even when clickToAdvance is off.
        if (key == GLFW.GLFW_KEY_ENTER) { advanceOrReturn(false); return true; }
        return false;
    }

    /**
     * Joins title, cost, pity, odds, hints and the control help with ". "; rewards are listed only
     * after playback completes, e.g. "Sword ×2, Gem ×5".
     */
    @Override public Component accessibilityText() {
        GachaPresentation p = playback.presentation();
        return Component.m_237113_(p.title() + ". " + p.cost()
            + ". " + p.pity() + ". " + p.odds()
            + (playback.complete()
                ? ". " + p.rewards().stream()
                .map(r -> r.title() + " \u00d7" + r.quantity()).collect(Collectors.joining(", "))
                : "")
            + ". " + p.controls().hints() + ". " + I18n.m_118938_("championscore.gacha.accessibility.controls")); }

    @Override protected void renderSelf(UiRenderContext context) {
        GuiGraphics graphics = context.graphics();
        int virtualWidth = 960;
        int virtualHeight = 540;
        // Na convergência a escala vem do viewport do palco; na cena padrão,
        // o quadro 960x540 encolhe para caber inteiro nos limites do nó.
        PortalViewport viewport = convergenceStage()
            ? PortalViewport.fit(
                bounds().x(), bounds().y(), bounds().width(), bounds().height()) : null;
        // Standard-scene example: bounds of 1000x540 give scale min(1.04, 1) = 1 and a horizontal
        // offset of (1000 - 960) / 2 = 20; bounds of 480x270 give scale 0.5 and no offset.
        float scale = viewport == null
            ? Math.min(bounds().width() / (float)virtualWidth, bounds().height() / (float)virtualHeight)
            : (float)viewport.scale();
        // Zero-sized bounds give a zero scale, and nothing is drawn.
        if (scale <= 0) return;
        graphics.m_280168_().m_85836_();
        try {
            // Centers the scaled frame in the bounds; the pose saved just above is restored in
            // finally, including on the early convergence return.
            graphics.m_280168_().m_252880_(
                bounds().x() + (bounds().width() - virtualWidth * scale) / 2f,
                bounds().y() + (bounds().height() - virtualHeight * scale) / 2f, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            PresentationCanvas canvas = new PresentationCanvas(
                new GachaGuiCanvas(context, itemCache, playback.presentation().theme().font()).remoteIcons(remoteIcons),
                playback.presentation().media(),
                ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_()));
            if (conv != null) {
                // A área da tela inteira, convertida para coordenadas locais do
                // palco pelo mesmo deslocamento e escala aplicados acima.
                double tx = bounds().x() + (bounds().width() - virtualWidth * scale) / 2f;
                double ty = bounds().y() + (bounds().height() - virtualHeight * scale) / 2f;
                // E.g. tx = 20 at scale 0.5 puts the screen's left edge at -40 in stage
                // coordinates.
                conv.tela(-tx / scale, -ty / scale,
                    graphics.m_280182_() / scale, graphics.m_280206_() / scale);
                conv.draw(canvas, reduced());
                graphics.m_280262_();
                // Returning here skips the focus ring below, while the finally block still
                // restores the pose.
                return;
            }
            GachaScene.drawPlayback(canvas, playback, reduced(), locallyMuted, convergenceSource);
            // The return prompt is drawn at x 480, the middle of the 960-wide frame, near its
            // bottom edge.
            if (playback.complete() && returnAction != null) {
                canvas.text("@summon_return", 480, 483, 11, playback.presentation().theme().text(), true, 870);
            }
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
        // The ring is drawn after the pose is restored, so it uses the unscaled node bounds.
        if (focused()) context.focusRing(bounds(), 0xFF65E5FF);
    }
}
