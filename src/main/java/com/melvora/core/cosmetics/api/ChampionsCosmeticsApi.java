package com.melvora.core.cosmetics.api;

import com.melvora.core.cosmetics.server.CosmeticService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/** In-process addon surface over the cosmetic service. */
public final class ChampionsCosmeticsApi {
    private final CosmeticService service;
    private final Consumer<Cosmetics.Catalog> catalogWriter;

    public ChampionsCosmeticsApi(CosmeticService service) {
        // By default, registrations write straight back to the service catalog.
        this(service, service::replaceCatalog);
    }

    public ChampionsCosmeticsApi(CosmeticService service, Consumer<Cosmetics.Catalog> catalogWriter) {
        this.service = Objects.requireNonNull(service);
        this.catalogWriter = Objects.requireNonNull(catalogWriter);
    }

    public Cosmetics.Snapshot inspect(UUID player) throws IOException { return service.snapshot(player); }
    public void registerProvider(CosmeticProvider provider) { service.register(provider); }
    /**
     * Reads the catalog, copies it and writes the result while holding this object's lock, so
     * registrations through this API run one at a time and keep each other's change.
     */
    public synchronized void registerCategory(Cosmetics.Category category) {
        Cosmetics.Catalog old = service.catalog();
        LinkedHashMap<String, Cosmetics.Category> categories = new LinkedHashMap<>(old.categories());
        // Duplicate ids throw, and the existing catalog is left as it was.
        if (categories.putIfAbsent(category.id(), category) != null) throw new IllegalArgumentException("duplicate_category");
        // Publish a new catalog revision containing the added category.
        catalogWriter.accept(new Cosmetics.Catalog(old.revision()+1, categories, old.items()));
    }
    public synchronized void registerItem(Cosmetics.Item item) {
        Cosmetics.Catalog old = service.catalog();
        LinkedHashMap<String, Cosmetics.Item> items = new LinkedHashMap<>(old.items());
        if (items.putIfAbsent(item.id(), item) != null) throw new IllegalArgumentException("duplicate_item");
        catalogWriter.accept(new Cosmetics.Catalog(old.revision()+1, old.categories(), items));
    }
    /** Convenience mutation API for addons. Passing null removes the category entry. */
    public Cosmetics.Result equip(UUID player, String category, Cosmetics.Selection selection) throws IOException {
        // The expected state revision comes from this read, so a change made between the read and
        // apply is caught by the service as stale.
        Cosmetics.State old = service.state(player);
        LinkedHashMap<String, Cosmetics.Selection> equipment = new LinkedHashMap<>(old.loadout().equipment());
        if (selection == null) equipment.remove(category); else equipment.put(category, selection);
        // Build the new loadout against the current catalog before calling the
        // service's apply path.
        return service.apply(player, new Cosmetics.ApplyRequest(service.catalog().revision(), old.revision(),
            new Cosmetics.Loadout(equipment)));
    }
    public Cosmetics.Result apply(UUID player, Cosmetics.ApplyRequest request) throws IOException {
        return service.apply(player, request);
    }
    public Cosmetics.Result savePreset(UUID player, long expectedRevision, Cosmetics.Preset preset) throws IOException {
        return service.savePreset(player, expectedRevision, preset);
    }
    public Cosmetics.Result deletePreset(UUID player, long expectedRevision, String presetId) throws IOException {
        return service.deletePreset(player, expectedRevision, presetId);
    }
    /**
     * An unknown preset id returns PRESET_UNKNOWN along with the current state, with nothing
     * thrown.
     */
    public Cosmetics.Result applyPreset(UUID player, long expectedRevision, String presetId) throws IOException {
        // Replays a saved preset through the normal apply path.
        Cosmetics.Preset preset = service.state(player).presets().get(presetId);
        if (preset == null) return new Cosmetics.Result(Cosmetics.Code.PRESET_UNKNOWN, presetId, service.state(player));
        // The preset's loadout is checked against the current catalog revision, not the one it was
        // saved under.
        return service.apply(player, new Cosmetics.ApplyRequest(service.catalog().revision(), expectedRevision, preset.loadout()));
    }
}
