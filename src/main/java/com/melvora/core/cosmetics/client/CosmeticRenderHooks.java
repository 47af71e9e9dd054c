package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The render query service consulted by renderer hooks to decide which items a player draws.
 * It reads the preview-scoped loadout and keeps only visible, enabled entries; results are
 * cached per player and invalidated when the player's appearance changes.
 */
public final class CosmeticRenderHooks {
    private CosmeticRenderHooks() {}

    /** A visible equipped item and the per-instance tint/scale/animation preference to render it with. */
    public record RenderEntry(Cosmetics.Item item, Cosmetics.Selection selection) {}

    private static final int MAX_CACHED_PLAYERS = 2048;
    /**
     * Access-ordered map, so each lookup refreshes a player and the least recently queried player
     * is evicted once more than 2048 are held.
     */
    private static final Map<UUID, AppearanceCache> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, AppearanceCache> eldest) {
            return size() > MAX_CACHED_PLAYERS;
        }
    };

    private static final class AppearanceCache {
        Cached world;
        Cached preview;
    }

    /**
     * A null player means every player's appearance changed, so the whole cache is dropped.
     */
    private static void invalidate(UUID player) {
        if (player == null) {
            CACHE.clear();
        } else {
            CACHE.remove(player);
        }
    }

    /**
     * Catalog and loadout are kept to compare by identity; a new catalog or loadout instance
     * forces a rebuild.
     */
    private record Cached(Cosmetics.Catalog catalog, Cosmetics.Loadout loadout, List<RenderEntry> entries) {}

    static {
        // Registered once at class load, so any appearance change reported by the client API
        // evicts that player's cached entries.
        CosmeticsClientApi.addListener(CosmeticRenderHooks::invalidate);
    }

    /** Returns the visible equipped entries for {@code player}, in stable category order. */
    public static List<RenderEntry> visible(UUID player, Cosmetics.Catalog catalog, Cosmetics.State authoritative) {
        Cosmetics.Loadout loadout = CosmeticPreviewScope.resolve(player, authoritative.loadout());
        boolean preview = CosmeticPreviewScope.active(player);
        AppearanceCache cache = CACHE.computeIfAbsent(player, ignored -> new AppearanceCache());
        // Preview and world results are cached separately so toggling a preview does not discard
        // the other result.
        Cached cached = preview ? cache.preview : cache.world;
        if (cached != null && cached.catalog() == catalog && cached.loadout() == loadout) {
            return cached.entries();
        }
        var entries = new ArrayList<RenderEntry>();
        for (var e : loadout.equipment().entrySet()) {
            var item = catalog.items().get(e.getValue().itemId());
            // An entry is dropped if its item is unknown, disabled, filed under another category,
            // hidden, or its category is disabled.
            if (item != null && item.enabled() && item.categoryId().equals(e.getKey())
                    && e.getValue().visible() && catalog.categories().get(e.getKey()).enabled()) {
                entries.add(new RenderEntry(item, e.getValue()));
            }
        }
        // Sorting by category id gives a stable order regardless of the loadout map's iteration
        // order.
        entries.sort(Comparator.comparing(entry -> entry.item().categoryId()));
        // The cached list is immutable, so callers sharing it cannot alter what later calls
        // return.
        var visible = List.copyOf(entries);
        cached = new Cached(catalog, loadout, visible);
        if (preview) cache.preview = cached; else cache.world = cached;
        return visible;
    }
}
