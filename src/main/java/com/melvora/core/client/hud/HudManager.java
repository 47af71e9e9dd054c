package com.melvora.core.client.hud;

import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.client.ui.UiFrameClock;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiRenderContext;
import com.melvora.core.client.ui.UiResourceCompass;
import com.melvora.core.client.ui.UiTheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered HUD layer registry.
 */
public final class HudManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Hud");
    /**
     * ORDERED is an immutable snapshot rebuilt on every register and remove, so render iterates
     * without locking.
     */
    private static final Map<ResourceLocation, HudLayer> LAYERS = new ConcurrentHashMap<>();
    private static volatile List<HudLayer> ORDERED = List.of();
    /**
     * Removed layers stay here until their exit animation ends. Copy-on-write lets renderLayers
     * remove entries while iterating.
     */
    private static final CopyOnWriteArrayList<HudLayer> RETIRING = new CopyOnWriteArrayList<>();
    private static final Map<ResourceLocation, Long> LAST_FAILURE_LOG = new ConcurrentHashMap<>();
    /** Render clock supplying the HUD animation deltas. */
    private static final UiFrameClock FRAME_CLOCK = new UiFrameClock();

    // Joint plan from planExternal, reused by the next render at the same screen size.
    private static Map<String, UiRect> externalPlan;
    private static int planWidth;
    private static int planHeight;

    // Time-bounded yield of the floating layers.
    private static volatile boolean floatingYield;
    private static volatile long floatingYieldUntil;
    /**
     * The last consumed return time, so re-entry restarts entrances once per return.
     */
    private static long reentered;

    /** Utility entry point; no instances should exist. */
    private HudManager() {
    }

    /** Registers or replaces a layer by namespaced resource identifier. */
    public static void register(HudLayer layer) {
        if (layer == null) {
            throw new IllegalArgumentException("HUD layer is required");
        }
        HudLayer previous = LAYERS.put(layer.id(), layer);
        // A replaced layer is disposed at once, with no exit animation, unlike remove.
        // Re-registering the same instance keeps it.
        if (previous != null && previous != layer) {
            previous.dispose();
        }
        rebuild();
    }

    /**
     * Registers an addon layer; same as {@link #register}.
     *
     * @param layer add-on owned layer
     */
    public static void registerOverlay(HudLayer layer) {
        register(layer);
    }

    /** Removes a layer if present. */
    public static void remove(ResourceLocation id) {
        HudLayer removed = id == null ? null : LAYERS.remove(id);
        if (removed != null) {
            removed.requestRemoval();
            RETIRING.addIfAbsent(removed);
            rebuild();
        }
    }

    /**
     * Removes an addon layer; same as {@link #remove}.
     *
     * @param id layer identifier
     */
    public static void removeOverlay(ResourceLocation id) {
        remove(id);
    }

    /** Removes and disposes every layer. */
    public static void clear() {
        // Everything, including retiring layers, is disposed without exit animations.
        LAYERS.values().forEach(HudLayer::dispose);
        RETIRING.forEach(HudLayer::dispose);
        RETIRING.clear();
        LAST_FAILURE_LOG.clear();
        LAYERS.clear();
        ORDERED = List.of();
        FRAME_CLOCK.reset();
        beginExternalFrame();
        floatingYield = false;
    }

    /** @return number of registered HUD layers */
    public static int size() {
        return LAYERS.size();
    }

    /** Adds an external HUD rect to the placement constraint set. */
    public static void reserveExternal(String addon, UiRect bounds) {
        HudLayout.reserveExternal(addon, bounds);
    }

    /** Withdraws an external reservation on HUD removal. */
    public static void clearExternalReservation(String addon) {
        HudLayout.clearExternal(addon);
    }

    /** Shows a transient toast message. */
    public static void toast(Component message) {
        HudToastQueue.push(message);
    }

    /** Shows a keyed toast message at a priority; see {@link HudToastQueue}. */
    public static void toast(String key, Component message, int priority) {
        HudToastQueue.push(key, message, priority);
    }

    /** Forgets the current joint plan. */
    public static void beginExternalFrame() {
        externalPlan = null;
    }

    /** Hides the floating (player-following) layers for 150 ms; callers renew it while active. */
    public static void yieldFloating() {
        floatingYieldUntil = System.nanoTime() + 150_000_000L;
        floatingYield = true;
    }

    static boolean floatingYielded() {
        // Compared by subtraction so the check holds across nanoTime wraparound. The flag alone
        // never ends the yield.
        return floatingYield && System.nanoTime() - floatingYieldUntil < 0;
    }

    /** Time-bounded global opacity for our HUD layers. */
    private static volatile float externalOpacity = 1f;
    private static volatile long externalOpacityUntil;

    /** Dims every HUD layer for 150 ms; callers renew it while active. */
    public static void dimExternal(float opacity) {
        // Clamped to 0..1, so 1.7 dims nothing and -0.2 hides everything.
        externalOpacity = Math.max(0f, Math.min(1f, opacity));
        externalOpacityUntil = System.nanoTime() + 150_000_000L;
    }

    static float externalOpacity() {
        return System.nanoTime() - externalOpacityUntil < 0 ? externalOpacity : 1f;
    }

    /** Rectangle the resource compass renders into while the dock is active. */
    private static volatile UiRect resourceDock;
    private static volatile long resourceDockUntil;

    public static void dockResources(int x, int y, int width, int height) {
        dockResources(x, y, width, height, true);
    }

    /** Whether the docked resource compass draws its cells. */
    private static volatile boolean resourceDockCells = true;

    public static void dockResources(int x, int y, int width, int height, boolean cells) {
        resourceDockCells = cells;
        // A non-positive size ends the dock at once, but the cells flag is still updated.
        if (width <= 0 || height <= 0) {
            resourceDockUntil = 0;
            return;
        }
        resourceDock = new UiRect(x, y, width, height);
        resourceDockUntil = System.nanoTime() + 150_000_000L;
    }

    public static UiRect resourceDock() {
        return System.nanoTime() - resourceDockUntil < 0 ? resourceDock : null;
    }

    public static boolean resourceDockDrawsCells() {
        return resourceDockCells;
    }

    /** Resources of the first visible resource compass layer that has any, or an empty list. */
    public static java.util.List<String[]> resourceStrip() {
        Minecraft mc = Minecraft.m_91087_();
        for (HudLayer layer : ORDERED) {
            if (layer.root() instanceof UiResourceCompass compass && layer.visibleWhen().test(mc)) {
                var list = compass.resources();
                if (!list.isEmpty()) return list;
            }
        }
        return java.util.List.of();
    }

    /** Cell count of the first visible resource compass layer that has cells, or 0. */
    public static int resourceStripCells() {
        Minecraft mc = Minecraft.m_91087_();
        for (HudLayer layer : ORDERED) {
            if (layer.root() instanceof UiResourceCompass compass && layer.visibleWhen().test(mc)) {
                int n = compass.cells();
                if (n > 0) return n;
            }
        }
        return 0;
    }

    /**
     * Joint plan for external HUD boxes and our layers. Externals are
     * {@code id -> {x, y, width, height, priority}}, placed top-left-anchored and moved on collision.
     * The plan is kept for the next render at the same screen size.
     */
    public static Map<String, UiRect> planExternal(int screenWidth, int screenHeight,
                                                   Map<String, int[]> external, List<UiRect> absolute) {
        HudLayout.beginFrame();
        reserveVanilla(screenWidth, screenHeight);
        absolute.forEach(HudLayout::reserve);
        ArrayList<HudLayout.Request> requests = new ArrayList<>(
                requests(screenWidth, screenHeight, false));
        external.forEach((id, box) -> {
            // Malformed boxes are skipped. The id must be namespaced with ':' and the box must be
            // exactly {x, y, width, height, priority} with positive width and height.
            if (id == null || !id.contains(":") || box == null || box.length != 5 || box[2] <= 0 || box[3] <= 0) {
                return;
            }
            // An id that matches one of our layers is skipped so it is not placed twice.
            if (requests.stream().anyMatch(request -> request.id().equals(id))) return;
            // A box {100, 50, 80, 20, 3} becomes a TOP_LEFT request at offset 92,42, size 80x20,
            // occupation priority 3, moved on collision.
            var placement = new HudPlacement(HudPlacement.Anchor.TOP_LEFT, box[0] - 8,
                    box[1] - 8, box[2], box[3], 1,
                    "external", HudPlacement.Collision.MOVE, box[4], 0);
            requests.add(new HudLayout.Request(id, box[2], box[3], placement, false));
        });
        externalPlan = plan(screenWidth, screenHeight, requests);
        planWidth = screenWidth;
        planHeight = screenHeight;
        // Callers get an immutable copy, so the cached plan cannot be altered before render reuses
        // it.
        return java.util.Map.copyOf(externalPlan);
    }

    /** Registered layers' requests for one plan level, in (priority, id) order. */
    private static List<HudLayout.Request> requests(int screenWidth, int screenHeight, boolean floating) {
        ArrayList<HudLayout.Request> result = new ArrayList<>();
        for (HudLayer layer : ORDERED) {
            try {
                if (layer.floats() != floating) continue;
                HudLayout.Request request = layer.layoutRequest(screenWidth, screenHeight);
                if (request != null) result.add(request);
            } catch (RuntimeException exception) {
                logFailure(layer, exception);
            }
        }
        return result;
    }

    /**
     * Resolves one frame's placement: the fixed requests first, reserved, then the floating layers around
     * them, keeping the unresolved count of the fixed pass.
     */
    private static Map<String, UiRect> plan(int screenWidth, int screenHeight, List<HudLayout.Request> fixedRequests) {
        HashMap<String, UiRect> result = new HashMap<>(
                HudLayout.resolve(screenWidth, screenHeight, fixedRequests));
        // Fixed rectangles are reserved so the floating layers resolve around them.
        result.values().forEach(HudLayout::reserve);
        List<HudLayout.Request> floating = requests(screenWidth, screenHeight, true);
        if (!floating.isEmpty()) {
            // The second resolve replaces the unresolved count, so the fixed pass's count is saved
            // and carried.
            int earlier = HudLayout.lastUnresolved();
            Map<String, UiRect> near = HudLayout.resolve(screenWidth, screenHeight, floating);
            near.values().forEach(HudLayout::reserve);
            result.putAll(near);
            HudLayout.carryUnresolved(earlier);
        }
        return result;
    }

    /** Seeds the frame's reservation set with vanilla's HUD elements. */
    private static void reserveVanilla(int screenWidth, int screenHeight) {
        HudVanillaReservations.collect(Minecraft.m_91087_(), screenWidth, screenHeight).forEach(HudLayout::reserve);
    }

    /** Renders every layer in deterministic priority order. */
    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight, float ignoredPartialTick) {
        // A zero start time means diagnostics are off, and the frame time is reported as 0.
        long frameStarted = HudDiagnostics.enabled() ? System.nanoTime() : 0L;
        Minecraft minecraft = Minecraft.m_91087_();
        UiRenderContext context = new UiRenderContext(graphics, minecraft.f_91062_, UiTheme.dark(),
                FRAME_CLOCK.advance());
        if (!HudVisibility.visible(minecraft.f_91074_ != null, minecraft.f_91066_.f_92062_,
                minecraft.f_91066_.f_92063_, minecraft.f_91080_ != null)) {
            // Outside the scene, layers only advance their animations.
            beginExternalFrame();
            for (HudLayer layer : ORDERED) {
                try {
                    layer.updateHidden(context.delta());
                } catch (RuntimeException failure) {
                    logFailure(layer, failure);
                }
            }
            // Toasts still render outside the scene.
            HudToastQueue.render(graphics, screenWidth, screenHeight, 0);
            // Outside the scene, retiring layers are disposed without finishing their exit
            // animation.
            RETIRING.forEach(HudLayer::dispose);
            RETIRING.clear();
            return;
        }
        // First in-world frame after returning: restart layer entrances.
        long back = HudSceneClock.returnedAt();
        // Zero means no return has been recorded.
        if (back != 0L && back != reentered) {
            reentered = back;
            for (HudLayer layer : ORDERED) layer.reenter();
        }
        // Dim every layer while an external dim is active.
        float dim = externalOpacity();
        // Only a real dim pushes opacity; 0.999 and above counts as full.
        if (dim < 0.999f) context.pushOpacity(dim);
        try {
            renderLayers(context, minecraft, graphics, screenWidth, screenHeight);
        } finally {
            if (dim < 0.999f) context.popOpacity();
        }
        HudDiagnostics.capture(ORDERED, HudLayout.lastUnresolved(),
                frameStarted == 0 ? 0 : System.nanoTime() - frameStarted);
    }

    private static void renderLayers(UiRenderContext context, Minecraft minecraft, GuiGraphics graphics,
                                     int screenWidth, int screenHeight) {
        HudLayout.beginFrame();
        reserveVanilla(screenWidth, screenHeight);
        // A joint plan is reused only when planExternal ran at this exact screen size.
        boolean joint = externalPlan != null && planWidth == screenWidth && planHeight == screenHeight;
        Map<String, UiRect> placements = joint ? externalPlan
                : plan(screenWidth, screenHeight, requests(screenWidth, screenHeight, false));
        beginExternalFrame();
        // Layers absent from the plan receive null and skip rendering.
        ORDERED.forEach(layer -> layer.planned(placements.get(layer.id().toString())));
        if (joint) placements.values().forEach(HudLayout::reserve);
        for (HudLayer layer : ORDERED) {
            try {
                layer.render(context, minecraft, screenWidth, screenHeight);
            } catch (RuntimeException exception) {
                logFailure(layer, exception);
            }
        }
        // Removed layers render without a plan until their exit animation completes, then are disposed.
        for (HudLayer layer : RETIRING) {
            layer.planned(null);
            try {
                layer.render(context, minecraft, screenWidth, screenHeight);
            } catch (RuntimeException exception) {
                logFailure(layer, exception);
                // A failing retiring layer is disposed at once; later renders of it return early.
                layer.dispose();
            }
            if (layer.removalComplete()) {
                RETIRING.remove(layer);
                layer.dispose();
            }
        }
        // Toasts are offset by what the top-right corner has reserved.
        HudToastQueue.render(graphics, screenWidth, screenHeight,
                HudLayout.reserved(HudLayout.Anchor.TOP_RIGHT));
    }

    private static void logFailure(HudLayer layer, RuntimeException exception) {
        long now = System.nanoTime();
        long previous = LAST_FAILURE_LOG.getOrDefault(layer.id(), Long.MIN_VALUE);
        // At most one log per layer every 5 s. MIN_VALUE marks a layer never logged.
        if (previous == Long.MIN_VALUE || now - previous >= 5_000_000_000L) {
            LAST_FAILURE_LOG.put(layer.id(), now);
            LOGGER.error("HUD layer {} failed", layer.id(), exception);
        }
    }

    /**
     * Synchronized so the last rebuild always reads the latest LAYERS. Ties in priority sort by id
     * string, so the order is deterministic.
     */
    private static synchronized void rebuild() {
        ORDERED = LAYERS.values().stream()
            .sorted(Comparator.comparingInt(HudLayer::priority).thenComparing(layer -> layer.id().toString()))
            .toList();
    }
}
