/*
 * Defines the validated, immutable records of the cosmetics model: the catalog of categories and
 * items, a player's loadout and presets, apply requests and results, resolved items, and the
 * player snapshot with its wire form. Each record checks its fields in its compact constructor
 * through id() and text(), which throw IllegalArgumentException with a short code. Collections are
 * copied with Map.copyOf, Set.copyOf or List.copyOf, so they are unmodifiable and reject null
 * entries with NullPointerException. SnapshotWire stores only item ids per resolution, and
 * snapshot() joins them back to the catalog's Item records.
 */
package com.melvora.core.cosmetics.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Cosmetics {
    private Cosmetics() {
    }

    public static final int MAX_SLOTS = 16;
    public static final int MAX_ITEMS = 512;
    public static final int MAX_PRESETS = 8;
    public static final int MAX_PACKET = 196_608;
    public static final int MAX_SNAPSHOT = 327_680;

    /**
     * The namespace is 1 to 32 characters from lowercase letters, digits, underscore, dot and
     * hyphen, then a colon, then a path of 1 to 96 characters that also allows slashes; for
     * example "a:b/c" matches.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,96}");

    /**
     * Returns the value unchanged. The pattern alone would accept "a:b/../c" or "a:b//c", so ".."
     * and "//" are rejected separately. Null also throws.
     */
    public static String id(String value) {
        if (value == null || !ID.matcher(value).matches() || value.contains("..") || value.contains("//"))
            throw new IllegalArgumentException("invalid_resource_id");
        return value;
    }

    /**
     * Length is counted in UTF-16 chars. Any char below 32 is rejected, including tab and newline.
     * An empty string passes, and the input is returned unchanged.
     */
    public static String text(String value, int maximum) {
        if (value == null || value.length() > maximum || value.chars().anyMatch(c -> c < 32))
            throw new IllegalArgumentException("invalid_text");
        return value;
    }

    /**
     * Every text field is required: a null label, icon or description throws through text().
     */
    public record Category(String id, String label, String icon, String description, boolean enabled) {
        public Category {
            id = Cosmetics.id(id);
            label = text(label, 64);
            icon = text(icon, 160);
            description = text(description, 512);
        }
    }

    public record Item(String id, String name, String categoryId, String provider, String description,
                       boolean enabled, boolean tintable, String permission,
                       Set<String> occupiedSlots, Map<String, String> assets) {
        public Item {
            id = Cosmetics.id(id);
            name = text(name, 96);
            categoryId = Cosmetics.id(categoryId);
            provider = Cosmetics.id(provider);
            description = text(description, 512);
            permission = text(permission, 128);
            // A null set or map, or a null element, throws NullPointerException here rather than
            // an IllegalArgumentException.
            occupiedSlots = Set.copyOf(occupiedSlots);
            if (occupiedSlots.size() > MAX_SLOTS) throw new IllegalArgumentException("too_many_slots");
            occupiedSlots.forEach(Cosmetics::id);
            assets = Map.copyOf(assets);
            if (assets.size() > 32) throw new IllegalArgumentException("too_many_asset_fields");
            assets.forEach((k, v) -> {
                text(k, 48);
                text(v, 512);
            });
            // Beyond the generic 512-char check, these five asset keys must hold resource ids.
            // Other keys only need to pass text().
            for (String key : List.of("geo", "texture", "glow", "animation", "particleTexture"))
                if (assets.containsKey(key)) Cosmetics.id(assets.get(key));
        }
    }

    public record Selection(String itemId, boolean visible, String tint) {
        public Selection {
            itemId = id(itemId);
            // Null means no tint. Otherwise the value must be "#" plus six hex digits, stored
            // uppercase, so "#a1b2c3" becomes "#A1B2C3".
            if (tint != null && !tint.matches("#[0-9a-fA-F]{6}"))
                throw new IllegalArgumentException("invalid_tint");
            if (tint != null) tint = tint.toUpperCase(Locale.ROOT);
        }
    }

    public record Loadout(Map<String, Selection> equipment) {
        public Loadout {
            // The size is checked before copying, and a null map is reported with the same
            // too_many_slots code. Keys are slot ids, and each Selection has already validated its
            // own item id.
            if (equipment == null || equipment.size() > MAX_SLOTS)
                throw new IllegalArgumentException("too_many_slots");
            equipment = Map.copyOf(equipment);
            equipment.keySet().forEach(Cosmetics::id);
        }

        public static Loadout empty() {
            return new Loadout(Map.of());
        }
    }

    public record Preset(String id, String name, Loadout loadout) {
        public Preset {
            id = Cosmetics.id(id);
            name = text(name, 40);
            Objects.requireNonNull(loadout);
        }
    }

    public record State(long revision, Loadout loadout, Map<String, Preset> presets) {
        public State {
            // Unlike Catalog, a state revision of 0 is allowed, which is what empty() uses.
            if (revision < 0) throw new IllegalArgumentException("negative_revision");
            Objects.requireNonNull(loadout);
            // A null presets map throws NullPointerException. Each preset must be stored under its
            // own id.
            presets = Map.copyOf(presets);
            if (presets.size() > MAX_PRESETS) throw new IllegalArgumentException("too_many_presets");
            presets.forEach((key, preset) -> {
                if (!key.equals(preset.id())) throw new IllegalArgumentException("preset_key_mismatch");
            });
        }

        public static State empty() {
            return new State(0, Loadout.empty(), Map.of());
        }
    }

    public record Catalog(long revision, Map<String, Category> categories, Map<String, Item> items) {
        public Catalog {
            // The limits are read before the maps are copied, so null maps throw
            // NullPointerException here. Catalog revisions start at 1, and at most MAX_SLOTS (16)
            // categories are allowed.
            if (revision < 1 || categories.size() > MAX_SLOTS || items.size() > MAX_ITEMS)
                throw new IllegalArgumentException("catalog_limit");
            categories = Map.copyOf(categories);
            items = Map.copyOf(items);
            for (var e : categories.entrySet()) if (!e.getKey().equals(e.getValue().id()))
                throw new IllegalArgumentException("category_key_mismatch");
            // Each item must sit under its own id and name a category present in this catalog.
            // Both failures use the same item_category_missing code.
            for (var e : items.entrySet()) if (!e.getKey().equals(e.getValue().id())
                    || !categories.containsKey(e.getValue().categoryId()))
                throw new IllegalArgumentException("item_category_missing");
        }
    }

    public record ApplyRequest(long catalogRevision, long expectedRevision, Loadout loadout) {
        public ApplyRequest {
            // The catalog revision follows the same lower bound of 1 that Catalog enforces, while
            // the expected state revision may be 0.
            if (catalogRevision < 1 || expectedRevision < 0)
                throw new IllegalArgumentException("negative_revision");
            Objects.requireNonNull(loadout);
        }
    }

    public enum Code {
        OK,
        UNCHANGED,
        STALE_STATE,
        STALE_CATALOG,
        RATE_LIMIT,
        ITEM_UNKNOWN,
        CATEGORY_DISABLED,
        WRONG_CATEGORY,
        ITEM_DISABLED,
        FORBIDDEN,
        PROVIDER_UNAVAILABLE,
        SLOT_CONFLICT,
        INVALID_TINT,
        PRESET_LIMIT,
        PRESET_UNKNOWN,
        PROVIDER_ERROR,
        PERSISTENCE_ERROR,
        INVALID_REQUEST
    }

    public record Result(Code code, String detail, State state) {
        public Result {
            Objects.requireNonNull(code);
            detail = text(detail, 256);
            Objects.requireNonNull(state);
        }

        /**
         * UNCHANGED counts as accepted alongside OK. Every other code is a rejection.
         */
        public boolean accepted() {
            return code == Code.OK || code == Code.UNCHANGED;
        }
    }

    public record ProviderStatus(boolean available, String reason) {
        public ProviderStatus {
            reason = text(reason, 256);
        }
    }

    /**
     * The reason must be non-null here, whereas Resolution maps a null reason to "". In both
     * records a null policy falls back to the free policy.
     */
    public record ResolvedItem(Item item, boolean unlocked, String reason,
                               CosmeticsAdmin.ItemPolicy policy, boolean owned) {
        public ResolvedItem {
            Objects.requireNonNull(item);
            reason = Cosmetics.text(reason, 256);
            if (policy == null) policy = CosmeticsAdmin.ItemPolicy.free();
        }

        /** Convenience with a free policy; the item counts as owned when unlocked. */
        public ResolvedItem(Item item, boolean unlocked, String reason) {
            // Here ownership simply mirrors unlocked.
            this(item, unlocked, reason, CosmeticsAdmin.ItemPolicy.free(), unlocked);
        }
    }

    public record Snapshot(UUID player, Catalog catalog, State state, Map<String, ProviderStatus> providers,
                           List<ResolvedItem> resolvedItems) {
        public Snapshot {
            // Player, catalog and state are not null-checked in this record, but null providers or
            // resolvedItems throw NullPointerException from the copy.
            providers = Map.copyOf(providers);
            resolvedItems = List.copyOf(resolvedItems);
        }
    }

    public record Resolution(String itemId, boolean unlocked, String reason,
                             CosmeticsAdmin.ItemPolicy policy, boolean owned) {
        public Resolution {
            itemId = id(itemId);
            reason = text(reason == null ? "" : reason, 256);
            if (policy == null) policy = CosmeticsAdmin.ItemPolicy.free();
        }
    }

    public record SnapshotWire(UUID player, Catalog catalog, State state,
                               Map<String, ProviderStatus> providers, List<Resolution> resolved,
                               String balanceLumens, List<CosmeticBundles.Offer> bundles) {
        public SnapshotWire {
            Objects.requireNonNull(player); Objects.requireNonNull(catalog);
            Objects.requireNonNull(state); providers = Map.copyOf(providers);
            resolved = List.copyOf(resolved);
            // An empty balance means no balance is sent. Null is normalized to empty before
            // validation.
            balanceLumens = balanceLumens == null ? "" : balanceLumens;
            // A non-empty balance must be a non-negative decimal with no leading zeros and at most
            // 2048 digits. For example "0" and "1500" pass, while "015" and "-5" fail.
            if (!balanceLumens.isEmpty() && (balanceLumens.length() > 2_048
                    || !balanceLumens.matches("0|[1-9][0-9]*")))
                throw new IllegalArgumentException("invalid_balance");
            // Bundle offers are capped at CosmeticBundles.MAX_BUNDLES (32), the same limit the
            // bundle config uses.
            bundles = bundles == null ? List.of() : List.copyOf(bundles);
            if (bundles.size() > CosmeticBundles.MAX_BUNDLES)
                throw new IllegalArgumentException("too_many_bundles");
        }

        /** Convenience without balance and bundles. */
        public SnapshotWire(UUID player, Catalog catalog, State state,
                            Map<String, ProviderStatus> providers, List<Resolution> resolved) {
            this(player, catalog, state, providers, resolved, "", List.of());
        }

        /** Convenience without bundles. */
        public SnapshotWire(UUID player, Catalog catalog, State state,
                            Map<String, ProviderStatus> providers,
                            List<Resolution> resolved, String balanceLumens) {
            this(player, catalog, state, providers, resolved, balanceLumens, List.of());
        }

        public static SnapshotWire of(Snapshot snapshot) { return of(snapshot, ""); }

        public static SnapshotWire of(Snapshot snapshot, String balanceLumens) {
            return of(snapshot, balanceLumens, List.of());
        }

        public static SnapshotWire of(Snapshot snapshot, String balanceLumens,
                                      List<CosmeticBundles.Offer> bundles) {
            // Keeps the order of resolvedItems and reduces each entry to its item id. Resolution
            // re-validates that id and the reason.
            ArrayList<Resolution> resolved = new ArrayList<>(snapshot.resolvedItems().size());
            for (ResolvedItem entry : snapshot.resolvedItems())
                resolved.add(new Resolution(entry.item().id(), entry.unlocked(),
                        entry.reason(), entry.policy(), entry.owned()));
            return new SnapshotWire(snapshot.player(), snapshot.catalog(), snapshot.state(),
                    snapshot.providers(), resolved, balanceLumens, bundles);
        }

        /**
         * This is the inverse of of(), except that the balance and bundle offers do not exist on
         * Snapshot and are lost. A reason that Resolution normalized to "" still passes text() in
         * ResolvedItem.
         */
        public Snapshot snapshot() {
            ArrayList<ResolvedItem> items = new ArrayList<>(resolved.size());
            for (Resolution entry : resolved) {
                Item item = catalog.items().get(entry.itemId());
                // Resolutions for items missing from the catalog are dropped.
                if (item != null) items.add(new ResolvedItem(
                        item, entry.unlocked(), entry.reason(), entry.policy(), entry.owned()));
            }
            return new Snapshot(player, catalog, state, providers, items);
        }
    }
}
