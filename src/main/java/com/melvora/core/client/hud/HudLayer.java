package com.melvora.core.client.hud;

import com.melvora.core.api.hud.HudDensity;
import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.ui.UiComboHud;
import com.melvora.core.client.ui.UiConstraints;
import com.melvora.core.client.ui.UiMotionStyle;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiRenderContext;
import com.melvora.core.client.ui.UiResourceCompass;
import com.melvora.core.client.ui.UiSize;
import com.mojang.blaze3d.platform.Window;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Registered gameplay HUD layer. */
public final class HudLayer {
    /**
     * Layout is cached by size: -1 means no layout yet, so the next render always lays out the
     * root.
     */
    private final ResourceLocation id;
    private final int priority;
    private UiNode root;
    private final Predicate<Minecraft> visibleWhen;
    private int layoutWidth = -1;
    private int layoutHeight = -1;
    private final HudPresence presence = new HudPresence();
    private boolean desiredVisible;
    private boolean visibilityInitialized;
    private boolean removalRequested;
    private boolean disposed;
    private HudPlacement placement;
    private UiRect planned;
    private float visualX;
    private float visualY;
    private float renderScale = 1;
    private final ComboCameraAnchor comboAnchor = new ComboCameraAnchor();

    public HudLayer(ResourceLocation id, int priority, UiNode root, Predicate<Minecraft> visibleWhen) {
        this(id, priority, root, visibleWhen, null);
    }

    public HudLayer(ResourceLocation id, int priority, UiNode root, Predicate<Minecraft> visibleWhen,
                    HudPlacement placement) {
        // A null visibleWhen becomes an always-true predicate, so visibleWhen is never null.
        if (id == null || root == null) throw new IllegalArgumentException("HUD layer id/root is required");
        this.id = id;
        this.priority = priority;
        this.root = root;
        this.visibleWhen = visibleWhen == null ? minecraft -> true : visibleWhen;
        this.placement = placement;
    }

    public ResourceLocation id() { return id; }
    public int priority() { return priority; }
    public UiNode root() { return root; }
    public Predicate<Minecraft> visibleWhen() { return visibleWhen; }
    /** True for a placed combo HUD that follows the player; it is planned after the fixed layers. */
    public boolean floats() {
        return placement != null && root instanceof UiComboHud combo && combo.followsPlayer();
    }

    public void replaceRoot(UiNode value) {
        if (value == null || value == root) return;
        UiNode old = root;
        root = value;
        // The old root is disposed only after the swap. The cached size is cleared so the new root
        // is laid out even at an unchanged size.
        old.dispose();
        layoutHeight = -1;
        layoutWidth = -1;
    }

    public void requestRemoval() {
        removalRequested = true;
        // Removal only starts the exit animation. The layer counts as removed once presence
        // reaches DISPOSED, as reported by removalComplete.
        presence.hide();
    }

    public boolean removalComplete() { return removalRequested && presence.state() == HudPresence.State.DISPOSED; }

    public void dispose() {
        // Repeat calls are ignored, so presence and root are disposed once.
        if (disposed) return;
        disposed = true;
        presence.dispose();
        root.dispose();
    }

    /**
     * This layer's placement request for the frame, or null when it is disposed, unplaced, being removed,
     * hidden, docked, or a floating combo HUD without room near the player.
     */
    public HudLayout.Request layoutRequest(int screenWidth, int screenHeight) {
        if (disposed || placement == null || removalRequested || !visibleWhen.test(Minecraft.m_91087_())) return null;
        if (root instanceof UiResourceCompass && HudManager.resourceDock() != null) return null;
        // The measure constraint is the screen less 16 px per axis, never below 1. A 320x240
        // screen gives 304x224.
        UiSize measured = root.measure(UiConstraints.loose(Math.max(1, screenWidth - 16),
            Math.max(1, screenHeight - 16)));
        int logicalWidth = placement.preferredWidth() > 0 ? placement.preferredWidth() : measured.width();
        int logicalHeight = placement.preferredHeight() > 0 ? placement.preferredHeight() : measured.height();
        Window window = Minecraft.m_91087_().m_91268_();
        float density = HudDensity.factor(window.m_85449_(), window.m_85441_(), window.m_85442_());
        // The drawn size carries both density and placement scale; offsets carry density only. A
        // logical 100x20 at density 1.5 and scale 0.8 gives renderScale 1.2 and a 120x24 request.
        // The derived placement therefore uses size 0x0 and scale 1.
        renderScale = density * placement.scale();
        var scaled = new HudPlacement(placement.anchor(), Math.round(placement.offsetX() * density),
            Math.round(placement.offsetY() * density), 0, 0, 1, placement.stackGroup(), placement.collision(),
            placement.occupationPriority(), placement.zIndex());
        int width = Math.max(1, (int) Math.ceil(logicalWidth * renderScale));
        int height = Math.max(1, (int) Math.ceil(logicalHeight * renderScale));
        if (root instanceof UiComboHud combo && combo.followsPlayer()) {
            // A yielded combo HUD keeps its request while it fades out, and drops it only once
            // fully hidden.
            if (HudManager.floatingYielded() && presence.state() == HudPresence.State.DISPOSED) return null;
            var stable = comboAnchor.rectangle(screenWidth, screenHeight, width, height,
                HudLayout.reservations());
            if (stable == null) return null;
            // Shifted by 8 like the external boxes in HudManager.planExternal, and set to OVERLAP
            // so it stays at the anchor's rectangle.
            scaled = new HudPlacement(HudPlacement.Anchor.TOP_LEFT, stable.x() - 8,
                stable.y() - 8, 0, 0, 1, placement.stackGroup(), HudPlacement.Collision.OVERLAP,
                placement.occupationPriority(), placement.zIndex());
        }
        return new HudLayout.Request(id.toString(), width, height, scaled, false);
    }

    /** Receives this layer's planned rectangle; {@code null} means no rectangle was planned this frame. */
    public void planned(UiRect value) {
        // RETIRING layers get null every frame. A removed combo HUD keeps its last rectangle so
        // its exit animation still draws in place.
        if (value == null && removalRequested && root instanceof UiComboHud) return;
        planned = value;
    }

    /** Explicit placement, or null while the layer has no declared anchor. */
    public HudPlacement placement() { return placement; }

    /** Declares (or clears) an explicit placement at runtime and forces a fresh layout. */
    public void placement(HudPlacement value) {
        placement = value;
        layoutHeight = -1;
        layoutWidth = -1;
    }

    /** Restarts the entrance animation when the world is re-entered. */
    void reenter() {
        // Only layers still meant to be shown replay their entrance.
        if (!disposed && !removalRequested && desiredVisible) presence.restart();
    }

    /** Advances animations for frames where gameplay HUD is out of scope. */
    void updateHidden(float delta) {
        if (disposed) return;
        presence.update(delta);
        // A removed layer only advances its exit animation; its root is frozen.
        if (!removalRequested) root.update(delta);
    }

    public void render(UiRenderContext context, Minecraft minecraft, int screenWidth, int screenHeight) {
        if (disposed) return;
        if (!HudVisibility.visible(minecraft.f_91074_ != null, minecraft.f_91066_.f_92062_,
            minecraft.f_91066_.f_92063_, minecraft.f_91080_ != null)) {
            updateHidden(context.delta());
            return;
        }
        if (ChampionsTabList.ownsHud() || DeathCards.ownsHud()) {
            updateHidden(context.delta());
            return;
        }
        // The resource compass renders into the docked rectangle while a dock is active.
        if (root instanceof UiResourceCompass) {
            UiRect dock = HudManager.resourceDock();
            if (dock != null) {
                planned = dock;
                // The dock rectangle is already in screen pixels, so no scale is applied.
                renderScale = 1;
            }
        }
        // Declared placement with no planned rectangle this frame (hidden, or outside the plan): skip.
        if (placement != null && planned == null) {
            updateHidden(context.delta());
            return;
        }
        // A yielded floating combo HUD hides like a removed one and shows again when the yield ends.
        boolean visible = !removalRequested && visibleWhen.test(minecraft)
            && !(floats() && HudManager.floatingYielded());
        // The first render always issues show or hide; after that, only changes do.
        if (!visibilityInitialized || visible != desiredVisible) {
            visibilityInitialized = true;
            desiredVisible = visible;
            if (visible) presence.show(); else presence.hide();
        }
        presence.update(context.delta());
        // A layer that finished hiding but is visible again starts showing in the same frame.
        if (presence.state() == HudPresence.State.DISPOSED && visible) presence.show();
        if (presence.state() == HudPresence.State.DISPOSED) return;
        root.update(context.delta());
        // An unplaced layer lays out over the whole screen at scale 1.
        UiRect target = planned == null ? new UiRect(0, 0, screenWidth, screenHeight) : planned;
        if (planned != null) {
            if (layoutWidth < 0 || UiMotionStyle.reducedMotion()) {
                visualX = target.x();
                visualY = target.y();
            } else {
                visualX = target.x();
                visualY = target.y();
            }
            target = new UiRect(Math.round(visualX), Math.round(visualY), target.width(), target.height());
        }
        // The transform scales by renderScale, so the root lays out in un-scaled space to end up at the
        // planned size; the reservation model keeps the scaled rectangle.
        if (planned != null) target = new UiRect(target.x(), target.y(),
            (int) Math.ceil(target.width() / renderScale), (int) Math.ceil(target.height() / renderScale));
        // Here the target is in unscaled units: a planned 120x24 at renderScale 1.2 lays out as
        // 100x20.
        if (root.dirty() || layoutWidth != target.width() || layoutHeight != target.height() ||
            !root.bounds().equals(target)) {
            root.layout(target.x(), target.y(), target.width(), target.height());
            layoutWidth = target.width();
            layoutHeight = target.height();
        }
        float opacity = presence.eased();
        context.pushTransform(0, 0, planned == null ? 1 : renderScale, target.x(), target.y());
        context.pushOpacity(opacity);
        // The scissor uses the planned screen-space rectangle, not the unscaled target.
        if (planned != null) context.pushScreenScissor(planned);
        // Pending draws are flushed before the clip transform, scissor and pose are popped.
        context.hudClipTransform(target.x(), target.y(), planned == null ? 1 : renderScale);
        // Pops run in reverse push order even when the root throws, so the context stays balanced
        // for the next layer.
        try {
            root.render(context);
        } finally {
            context.graphics().m_280262_();
            context.hudClipTransform(0, 0, 1);
            if (planned != null) context.popScissor();
            context.popOpacity();
            context.popTransform();
        }
    }
}
