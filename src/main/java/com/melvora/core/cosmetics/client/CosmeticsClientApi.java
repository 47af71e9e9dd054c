/*
 * Exposes the client's cosmetic state to other code: catalog and authoritative appearance come
 * from CosmeticClientState, render-ready entries from CosmeticRenderHooks, and preview-aware
 * equipment lookups go through CosmeticPreviewScope. Appearance changes are broadcast by fire to
 * registered listeners, and CosmeticRenderHooks registers its cache invalidation here once it is
 * loaded. Portrait drawing is routed through a replaceable runner that by default runs the draw
 * inline.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.client.ChampionsClientUiApi;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.client.animation.CosmeticsPortraitPose;
import com.melvora.core.cosmetics.client.animation.NumericPoseSampler;
import com.melvora.core.cosmetics.client.render.CosmeticNativePreviewScope;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stable client read/query surface for cosmetics. */
public final class CosmeticsClientApi {
    private CosmeticsClientApi() {}

    @FunctionalInterface public interface Listener { void changed(UUID player); }
    /**
     * Copy-on-write lets a listener remove itself while fire is iterating; the loop walks the
     * snapshot taken when it started, so a removed listener still gets that one call.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The default runner calls the draw directly on the calling thread.
     */
    private static Consumer<Runnable> portraitRunner = Runnable::run;

    /** Appearance listeners may register from mod construction and remove themselves. */
    public static void addListener(Listener listener) { LISTENERS.add(Objects.requireNonNull(listener)); }
    public static void removeListener(Listener listener) { LISTENERS.remove(listener); }
    /**
     * The player is passed through unchanged; CosmeticRenderHooks' listener treats null as
     * clearing every player's cached entries.
     */
    static void fire(UUID player) {
        for (Listener listener : LISTENERS) {
            // A throwing listener is skipped so the remaining listeners still receive the change.
            try { listener.changed(player); } catch (RuntimeException ignored) {}
        }
    }

    public static Cosmetics.Catalog catalog() { return CosmeticClientState.catalog(); }
    /**
     * Reports 0 until a catalog has been received.
     */
    public static long catalogRevision() { var c = catalog(); return c == null ? 0 : c.revision(); }
    /** Last accepted authoritative appearance. */
    public static Cosmetics.State appearance(UUID player) { return CosmeticClientState.appearance(player); }
    public static long revision(UUID player) { return appearance(player).revision(); }
    /** Preview-scoped visible entries in stable category order. */
    public static List<CosmeticRenderHooks.RenderEntry> visible(UUID player) {
        Cosmetics.Catalog catalog = catalog();
        // Empty before a catalog arrives or for a null player; otherwise CosmeticRenderHooks
        // returns its cached list while the catalog and resolved loadout are the same instances.
        if (catalog == null || player == null) return List.of();
        return CosmeticRenderHooks.visible(player, catalog, appearance(player));
    }
    /** First visible native item whose {@code kind} asset matches. */
    public static Optional<CosmeticRenderHooks.RenderEntry> visibleKind(UUID player, String kind) {
        for (var entry : visible(player)) {
            // The provider check is written from the constant side so a missing provider just
            // fails the match. Because entries are sorted by category id, the first hit is the one
            // in the lowest category id.
            if ("champions:native".equals(entry.item().provider()) && kind.equals(entry.item().assets().get("kind"))) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }
    /** Preview-scoped equipped selection for one category, including hidden equipments. */
    public static Optional<Cosmetics.Selection> equipped(UUID player, String categoryId) {
        // Unlike visible, this applies no catalog or visibility filter, so hidden, disabled or
        // unknown items are still returned.
        var loadout = CosmeticPreviewScope.resolve(player, appearance(player).loadout());
        return Optional.ofNullable(loadout.equipment().get(categoryId));
    }
    public static Optional<String> tint(UUID player, String categoryId) {
        return equipped(player, categoryId).map(Cosmetics.Selection::tint);
    }
    public static boolean shown(UUID player, String categoryId) {
        // A category with nothing equipped counts as not shown.
        return equipped(player, categoryId).map(Cosmetics.Selection::visible).orElse(false);
    }
    /** Mod-owned customizer preview for cross-mod native renderers. */
    public static boolean previewActive(UUID player) {
        return CosmeticPreviewScope.active(player);
    }
    /** Current native preview scope options. */
    public static Optional<CosmeticNativePreviewScope.Options> previewOptions(UUID player) {
        return CosmeticNativePreviewScope.current(player);
    }
    public static Optional<CosmeticsPortraitPose> portraitPose(UUID player) {
        return CosmeticsPortraitPose.current(player);
    }
    public static NumericPoseSampler.Pose emptyPose() { return NumericPoseSampler.Pose.empty(); }
    /** Installs the runner that wraps portrait draw calls. */
    public static void portraitRunner(Consumer<Runnable> runner) {
        // Null is rejected so runPortrait always has a runner to call.
        portraitRunner = Objects.requireNonNull(runner);
    }
    public static void runPortrait(Runnable draw) { portraitRunner.accept(draw); }
    public static boolean reducedMotion() { return ChampionsClientUiApi.reducedMotion(); }
}
