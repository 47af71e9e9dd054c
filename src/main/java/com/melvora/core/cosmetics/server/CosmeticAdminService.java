/*
 * Holds the live administration config loaded from the DiskStore and applies admin operations to
 * it, to CosmeticService and to CosmeticOwnershipService. Catalog changes go through commit, which
 * writes the document via save before the service gets the new catalog and every player is
 * refreshed; ownership and equipment changes touch only the target player. perform dispatches on
 * the request's operation string and turns failures into result codes, and each result carries a
 * snapshot rebuilt from the view remembered for the actor's name. The purchase side and the access
 * listener are plugged in after construction.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.CosmeticsText;
import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Administration of the cosmetics: the catalog and its access policies (kept in one durable
 * document), grants and revocations, equipment of a player, purchase reconciliation, and the
 * snapshot the admin screen and commands read. Every entry point checks the actor's authority
 * afresh and runs on the server thread.
 */
public final class CosmeticAdminService {
    /** Known players: resolves one by id, and searches by name or id prefix. */
    public interface Directory {
        /**
         * Callers treat a null result as an unknown player and refuse the operation.
         */
        CosmeticsAdmin.Target known(UUID uuid);
        /**
         * build passes an empty string when there is no query.
         */
        List<CosmeticsAdmin.Target> search(String query);
    }

    /** The purchase side, read for the target panel and driven by reconcile_purchase. */
    public interface Purchases {
        List<CosmeticsAdmin.PurchaseAudit> history(UUID player) throws IOException;
        /**
         * The request id arrives in the admin request's query field and is parsed as a UUID before
         * this is called.
         */
        CosmeticPurchase.Result reconcile(UUID player, UUID request) throws IOException;
        String balance(UUID player);
    }

    /** Told of every grant, revoke and access reset that changed ownership. */
    @FunctionalInterface
    public interface AccessListener {
        /**
         * Called only after ownership.change reports a real change; a runtime exception from it is
         * passed to the error sink and does not undo the change.
         */
        void changed(UUID player, String itemId, String operation, CosmeticsAdmin.Actor actor);
    }

    /**
     * The administration document on disk. A missing file yields the given defaults (the bundled
     * catalog and prices); a malformed one fails closed and is kept for repair.
     */
    public static final class DiskStore {
        /**
         * Compared with the file size and with the encoded length in bytes; 4 * 1024 * 1024 is
         * 4,194,304.
         */
        private static final int MAX_CHARS = 4 * 1024 * 1024;
        private final Path file;
        private final CosmeticsAdmin.Config defaults;

        public DiskStore(Path file, CosmeticsAdmin.Config defaults) {
            // An absolute path gives save a parent folder even when a bare file name was passed
            // in.
            this.file = file.toAbsolutePath().normalize();
            // Also the source of the rollback_catalog operation, which reads it directly.
            this.defaults = Objects.requireNonNull(defaults);
        }

        public CosmeticsAdmin.Config load() throws IOException {
            if (!Files.exists(file)) return defaults;
            // Checked before reading, so an oversized document is refused without being loaded
            // into memory.
            if (Files.size(file) > MAX_CHARS) throw new IOException("cosmetics_admin_document_too_large");
            try {
                return CosmeticJson.read(Files.readString(file, StandardCharsets.UTF_8), CosmeticsAdmin.Config.class, MAX_CHARS);
            } catch (RuntimeException corrupt) {
                throw new IOException("cosmetics_admin_document_corrupt_preserved", corrupt);
            }
        }

        public void save(CosmeticsAdmin.Config config) throws IOException {
            byte[] data = CosmeticJson.GSON.toJson(config).getBytes(StandardCharsets.UTF_8);
            if (data.length > MAX_CHARS) throw new IOException("cosmetics_admin_document_too_large");
            Path folder = file.getParent();
            // The folder must exist before writeAtomically creates its temporary file there.
            Files.createDirectories(folder);
            // Forced temp file in the same folder, moved atomically over the document.
            CosmeticOwnershipService.DiskStore.writeAtomically(file, "administracao-", data);
        }
    }

    /** What an actor last looked at, so results after a change reopen the same view. */
    private record View(String query, UUID target) {}

    private final DiskStore store;
    private final CosmeticService service;
    private final CosmeticOwnershipService ownership;
    private final Directory directory;
    private final Predicate<CosmeticsAdmin.Actor> authority;
    private final Runnable assertServerThread;
    private final LongSupplier millis;
    private final Runnable refreshAll;
    private final Consumer<UUID> refreshPlayer;
    private final Consumer<Throwable> errors;
    /**
     * Keyed by actor name; an entry is replaced whenever an actor searches, selects or opens a
     * snapshot.
     */
    private final Map<String, View> views = new HashMap<>();
    /**
     * Swapped only inside save, after the document is written.
     */
    private CosmeticsAdmin.Config config;
    /**
     * A no-op default lets access call the listener without a null check.
     */
    private AccessListener accessListener = (player, item, operation, actor) -> {};
    /**
     * Null until set: reconcile answers UNAVAILABLE, and snapshots carry an empty balance and no
     * purchase history.
     */
    private Purchases purchases;

    public CosmeticAdminService(DiskStore store, CosmeticService service, CosmeticOwnershipService ownership,
                                Directory directory, Predicate<CosmeticsAdmin.Actor> authority,
                                Runnable assertServerThread, LongSupplier millis, Runnable refreshAll,
                                Consumer<UUID> refreshPlayer, Consumer<Throwable> errors) throws IOException {
        this.store = Objects.requireNonNull(store);
        this.service = Objects.requireNonNull(service);
        this.ownership = Objects.requireNonNull(ownership);
        this.directory = Objects.requireNonNull(directory);
        this.authority = Objects.requireNonNull(authority);
        this.assertServerThread = Objects.requireNonNull(assertServerThread);
        this.millis = Objects.requireNonNull(millis);
        this.refreshAll = Objects.requireNonNull(refreshAll);
        this.refreshPlayer = Objects.requireNonNull(refreshPlayer);
        this.errors = Objects.requireNonNull(errors);
        // A document that is too large or malformed throws here, so no service exists that could
        // overwrite it.
        this.config = store.load();
    }

    /** A translation key (with arguments) for an admin message, as the client decodes it. */
    public static String message(String code, Object... args) {
        // For example, message("done") yields the key admin.done with no arguments.
        return CosmeticsText.key("admin." + code, args);
    }

    /**
     * Only the thread is checked here, not any actor's authority.
     */
    public void accessListener(AccessListener listener) { assertServerThread.run(); accessListener = Objects.requireNonNull(listener); }

    public void purchases(Purchases value) { assertServerThread.run(); purchases = Objects.requireNonNull(value); }

    public CosmeticsAdmin.Config config() { return config; }

    /** Explicit policy first, then the bundled default (GRANT when none). */
    public CosmeticsAdmin.ItemPolicy policy(String item) { return config.policy(item); }

    /**
     * A null actor is refused, and an authority check that throws counts as a refusal after the
     * failure is reported.
     */
    private boolean allowed(CosmeticsAdmin.Actor actor) {
        try {
            return actor != null && authority.test(actor);
        } catch (RuntimeException failure) {
            errors.accept(failure);
            return false;
        }
    }

    private void requireAllowed(CosmeticsAdmin.Actor actor) {
        assertServerThread.run();
        // Raised out of snapshot, replace and importConfig; perform uses allowed directly and
        // answers FORBIDDEN instead.
        if (!allowed(actor)) throw new SecurityException("admin_permission_required");
    }

    public CosmeticsAdmin.AdminSnapshot snapshot(CosmeticsAdmin.Actor actor, String query, UUID target) throws IOException {
        requireAllowed(actor);
        // A null query is remembered as an empty one; results of later operations rebuild this
        // view.
        views.put(actor.name(), new View(query == null ? "" : query, target));
        return build(query, target);
    }

    /** Replaces the whole catalog (addon registration, reload); its revision must be newer. */
    public void replace(CosmeticsAdmin.Actor actor, Cosmetics.Catalog catalog) throws IOException {
        requireAllowed(actor);
        Objects.requireNonNull(catalog);
        // Strictly newer only: with the current revision at 7, a catalog at 7 is refused and one
        // at 8 is accepted.
        if (catalog.revision() <= config.catalog().revision()) throw new IllegalArgumentException("catalog_revision_must_increase");
        // Current policies go along; commit drops those of items the new catalog lacks.
        commit(actor, catalog, config.policies(), "replace_catalog", "", "revision=" + catalog.revision());
    }

    /** Imports a whole administration document; the catalog gets the next revision. */
    public void importConfig(CosmeticsAdmin.Actor actor, CosmeticsAdmin.Config imported) throws IOException {
        requireAllowed(actor);
        Objects.requireNonNull(imported);
        // The imported revision is ignored: with the current one at 7, the import becomes 8
        // whatever it carried.
        Cosmetics.Catalog next = new Cosmetics.Catalog(config.catalog().revision() + 1,
                imported.catalog().categories(), imported.catalog().items());
        // Only the imported catalog and policies are used; the audit carried forward is the
        // current one.
        commit(actor, next, imported.policies(), "import_config", "", "items=" + next.items().size());
    }

    public CosmeticsAdmin.AdminResult perform(CosmeticsAdmin.Actor actor, CosmeticsAdmin.AdminRequest request) {
        assertServerThread.run();
        // These early refusals skip result, so they carry no snapshot.
        if (actor == null || request == null) return new CosmeticsAdmin.AdminResult(false, "INVALID_REQUEST", message("invalid_request"), null);
        if (!allowed(actor)) return new CosmeticsAdmin.AdminResult(false, "FORBIDDEN", message("permission_lost"), null);
        String operation = request.operation();
        // An actor with no stored view starts from an empty query and no target; this default is
        // not stored.
        View view = views.getOrDefault(actor.name(), new View("", null));
        try {
            // Searching and selecting change only the remembered view, so they run before the
            // catalog revision check.
            if (operation.equals("search_players")) {
                view = new View(request.query() == null ? "" : request.query(), view.target());
                views.put(actor.name(), view);
                return result(true, "OK", "", view);
            }
            if (operation.equals("select_player")) {
                if (request.target() == null || directory.known(request.target()) == null)
                    return result(false, "UNKNOWN_PLAYER", message("unknown_player"), view);
                view = new View(view.query(), request.target());
                views.put(actor.name(), view);
                return result(true, "OK", "", view);
            }
            // Every change is made against the catalog the actor saw.
            if (request.expectedCatalogRevision() != config.catalog().revision())
                return result(false, "STALE_CATALOG", message("stale_catalog"), view);
            // The request's target is used for this result's snapshot but is not written back to
            // views.
            if (request.target() != null) view = new View(view.query(), request.target());
            return switch (operation) {
                case "grant", "revoke", "reset_access" -> access(actor, request, view);
                case "set_policy" -> setPolicy(actor, request, view);
                case "upsert_item" -> upsertItem(actor, request, view);
                case "remove_item" -> removeItem(actor, request, view);
                case "upsert_category" -> upsertCategory(actor, request, view);
                case "rollback_catalog" -> {
                    CosmeticsAdmin.Config defaults = store.defaults;
                    // Rollback installs the bundled categories, items and policies under the next
                    // revision, keeping the current audit.
                    commit(actor, new Cosmetics.Catalog(config.catalog().revision() + 1, defaults.catalog().categories(),
                            defaults.catalog().items()), defaults.policies(), "rollback_catalog", "", "bundled_catalog");
                    yield result(true, "OK", message("done"), view);
                }
                case "reconcile_purchase" -> reconcile(request, view);
                case "equip_player", "unequip_category" -> equip(request, view);
                default -> result(false, "INVALID_REQUEST", message("unknown_operation"), view);
            };
        } catch (IllegalArgumentException invalid) {
            return result(false, "INVALID_REQUEST", message("invalid_request_detail", String.valueOf(invalid.getMessage())), view);
        } catch (IOException | RuntimeException failure) {
            // Everything else, including write failures, is reported and answered as
            // PERSISTENCE_ERROR, with the view rebuilt from whatever config is live.
            errors.accept(failure);
            return result(false, "PERSISTENCE_ERROR", message("persistence_error"), view);
        }
    }

    private CosmeticsAdmin.AdminResult access(CosmeticsAdmin.Actor actor, CosmeticsAdmin.AdminRequest request, View view) throws IOException {
        String item = request.itemId();
        if (item == null || !config.catalog().items().containsKey(item)) return result(false, "ITEM_UNKNOWN", message("item_unknown"), view);
        UUID target = request.target();
        if (target == null || directory.known(target) == null) return result(false, "UNKNOWN_PLAYER", message("unknown_player"), view);
        boolean changed;
        try {
            // An IllegalStateException from the ownership change is taken to mean the actor's
            // target revision is stale.
            changed = ownership.change(target, request.expectedTargetRevision(), item, request.operation(), actor);
        } catch (IllegalStateException stale) {
            return result(false, "STALE_TARGET", message("stale_target"), view);
        }
        // UNCHANGED still counts as accepted; no listener call or refresh follows.
        if (!changed) return result(true, "UNCHANGED", message("unchanged"), view);
        try { accessListener.changed(target, item, request.operation(), actor); }
        catch (RuntimeException failure) { errors.accept(failure); }
        // The player's equipment is reconciled against the new ownership on refresh.
        refreshPlayer.accept(target);
        return result(true, "OK", message("done"), view);
    }

    private CosmeticsAdmin.AdminResult setPolicy(CosmeticsAdmin.Actor actor, CosmeticsAdmin.AdminRequest request, View view) throws IOException {
        String item = request.itemId();
        if (item == null || !config.catalog().items().containsKey(item)) return result(false, "ITEM_UNKNOWN", message("item_unknown"), view);
        if (request.policy() == null) return result(false, "INVALID_REQUEST", message("invalid_request"), view);
        // Compared with the explicit policy only, so setting a policy equal to the default still
        // stores it explicitly.
        if (request.policy().equals(config.policies().get(item))) return result(true, "UNCHANGED", message("unchanged"), view);
        Map<String, CosmeticsAdmin.ItemPolicy> policies = new LinkedHashMap<>(config.policies());
        // Policy changes leave the catalog and its revision as they are, so they go through save,
        // not commit.
        policies.put(item, request.policy());
        save(actor, new CosmeticsAdmin.Config(config.catalog(), policies, config.audit()), "set_policy", item,
                request.policy().access() + " " + request.policy().priceLumens());
        refreshAll.run();
        return result(true, "OK", message("done"), view);
    }

    private CosmeticsAdmin.AdminResult upsertItem(CosmeticsAdmin.Actor actor, CosmeticsAdmin.AdminRequest request, View view) throws IOException {
        Cosmetics.Item item = request.item();
        // The item id in the request is optional, but when present it must match the item's own
        // id.
        if (item == null || request.itemId() != null && !request.itemId().equals(item.id()))
            return result(false, "INVALID_REQUEST", message("invalid_request"), view);
        Cosmetics.Catalog old = config.catalog();
        // UNCHANGED only when the item is identical and the request either has no policy or
        // repeats the explicit one.
        if (item.equals(old.items().get(item.id()))
                && (request.policy() == null || request.policy().equals(config.policies().get(item.id()))))
            return result(true, "UNCHANGED", message("unchanged"), view);
        Map<String, Cosmetics.Item> items = new LinkedHashMap<>(old.items());
        items.put(item.id(), item);
        Map<String, CosmeticsAdmin.ItemPolicy> policies = new LinkedHashMap<>(config.policies());
        if (request.policy() != null) policies.put(item.id(), request.policy());
        // Any real change bumps the catalog revision by one, which makes requests built on the old
        // revision stale.
        commit(actor, new Cosmetics.Catalog(old.revision() + 1, old.categories(), items), policies, "upsert_item", item.id(), "");
        return result(true, "OK", message("done"), view);
    }

    private CosmeticsAdmin.AdminResult removeItem(CosmeticsAdmin.Actor actor, CosmeticsAdmin.AdminRequest request, View view) throws IOException {
        String item = request.itemId();
        Cosmetics.Catalog old = config.catalog();
        if (item == null || !old.items().containsKey(item)) return result(false, "ITEM_UNKNOWN", message("item_unknown"), view);
        Map<String, Cosmetics.Item> items = new LinkedHashMap<>(old.items());
        items.remove(item);
        // commit drops the removed item's policy along with it.
        commit(actor, new Cosmetics.Catalog(old.revision() + 1, old.categories(), items), config.policies(), "remove_item", item, "");
        return result(true, "OK", message("done"), view);
    }

    private CosmeticsAdmin.AdminResult upsertCategory(CosmeticsAdmin.Actor actor, CosmeticsAdmin.AdminRequest request, View view) throws IOException {
        Cosmetics.Category category = request.category();
        if (category == null) return result(false, "INVALID_REQUEST", message("invalid_request"), view);
        Cosmetics.Catalog old = config.catalog();
        // Categories are keyed by their own id, so an upsert replaces any category with the same
        // id.
        if (category.equals(old.categories().get(category.id()))) return result(true, "UNCHANGED", message("unchanged"), view);
        Map<String, Cosmetics.Category> categories = new LinkedHashMap<>(old.categories());
        categories.put(category.id(), category);
        commit(actor, new Cosmetics.Catalog(old.revision() + 1, categories, old.items()), config.policies(), "upsert_category", category.id(), "");
        return result(true, "OK", message("done"), view);
    }

    private CosmeticsAdmin.AdminResult reconcile(CosmeticsAdmin.AdminRequest request, View view) throws IOException {
        if (purchases == null) return result(false, "UNAVAILABLE", message("purchases_unavailable"), view);
        UUID target = request.target();
        if (target == null || directory.known(target) == null) return result(false, "UNKNOWN_PLAYER", message("unknown_player"), view);
        // The query field carries the purchase request id; a malformed one throws from
        // UUID.fromString and becomes INVALID_REQUEST.
        if (request.query() == null) return result(false, "INVALID_REQUEST", message("invalid_request"), view);
        CosmeticPurchase.Result outcome = purchases.reconcile(target, UUID.fromString(request.query()));
        refreshPlayer.accept(target);
        // Accepted whatever the reconciliation decided; its code name becomes the result code and
        // goes into the message.
        return result(true, outcome.code().name(), message("reconciled", outcome.code().name(), outcome.detail()), view);
    }

    private CosmeticsAdmin.AdminResult equip(CosmeticsAdmin.AdminRequest request, View view) throws IOException {
        UUID target = request.target();
        CosmeticsAdmin.Target known = target == null ? null : directory.known(target);
        if (known == null) return result(false, "UNKNOWN_PLAYER", message("unknown_player"), view);
        String category = request.categoryId();
        if (category == null || !config.catalog().categories().containsKey(category))
            return result(false, "INVALID_REQUEST", message("invalid_request"), view);
        // equip_player puts one selection into the category; unequip_category removes the
        // category's entry.
        boolean equip = request.operation().equals("equip_player");
        // The selection must be present exactly when equipping: equip with no selection gives true
        // == true, unequip with one gives false == false, and both are refused.
        if (equip == (request.selection() == null)) return result(false, "INVALID_REQUEST", message("invalid_request"), view);
        Cosmetics.Result outcome;
        try {
            Cosmetics.State state = service.state(target);
            LinkedHashMap<String, Cosmetics.Selection> equipment = new LinkedHashMap<>(state.loadout().equipment());
            // The change starts from a copy of the target's current equipment, so other categories
            // stay as they were.
            if (equip) equipment.put(category, request.selection()); else equipment.remove(category);
            // The expected revision is the one the actor saw; the service refuses a stale one.
            outcome = service.applyTrusted(target, new Cosmetics.ApplyRequest(config.catalog().revision(),
                    request.expectedEquipmentRevision(), new Cosmetics.Loadout(equipment)));
        } finally {
            // An offline player's state was only loaded for this change.
            if (!known.online()) service.logout(target);
        }
        // An accepted outcome other than OK is reported with the unchanged message.
        if (outcome.accepted()) return result(true, outcome.code().name(),
                message(outcome.code() == Cosmetics.Code.OK ? "done" : "unchanged"), view);
        return result(false, outcome.code().name(), message("equip_refused", outcome.detail()), view);
    }

    /** Saves a new catalog with its policies, then serves it and refreshes every player. */
    private void commit(CosmeticsAdmin.Actor actor, Cosmetics.Catalog catalog, Map<String, CosmeticsAdmin.ItemPolicy> policies,
                        String action, String item, String detail) throws IOException {
        // Policies of items no longer in the catalog are dropped with them.
        Map<String, CosmeticsAdmin.ItemPolicy> kept = new LinkedHashMap<>();
        // Example: policies for a, b and c, with b removed from the catalog, keep only a and c.
        policies.forEach((id, policy) -> { if (catalog.items().containsKey(id)) kept.put(id, policy); });
        save(actor, new CosmeticsAdmin.Config(catalog, kept, config.audit()), action, item, detail);
        // The service sees the new catalog only after the document is written; a failed save
        // leaves both the service and config as they were.
        service.replaceCatalog(catalog);
        refreshAll.run();
    }

    /** Appends the audit entry and writes the document; the live config changes only once it is durable. */
    private void save(CosmeticsAdmin.Actor actor, CosmeticsAdmin.Config next, String action, String item, String detail) throws IOException {
        List<CosmeticsAdmin.AuditEntry> audit = new ArrayList<>(next.audit());
        // Each entry gets a fresh random event id and the current time from millis; the detail is
        // cut to its first 256 characters.
        audit.add(new CosmeticsAdmin.AuditEntry(UUID.randomUUID(), millis.getAsLong(), actor.name(), action, "",
                item == null ? "" : item, detail.length() > 256 ? detail.substring(0, 256) : detail));
        // The document keeps the newest 256 entries.
        while (audit.size() > 256) audit.remove(0);
        CosmeticsAdmin.Config updated = new CosmeticsAdmin.Config(next.catalog(), next.policies(), audit);
        store.save(updated);
        // Assigned only after store.save returns, so a failed write leaves the live config
        // unchanged.
        config = updated;
    }

    private CosmeticsAdmin.AdminResult result(boolean accepted, String code, String message, View view) {
        CosmeticsAdmin.AdminSnapshot snapshot;
        try {
            // Rebuilt from the current config, so the snapshot already shows the operation's
            // effect.
            snapshot = build(view.query(), view.target());
        } catch (IOException | RuntimeException failure) {
            // The operation's outcome stands; the client keeps its previous view.
            errors.accept(failure);
            snapshot = null;
        }
        return new CosmeticsAdmin.AdminResult(accepted, code, message, snapshot);
    }

    private CosmeticsAdmin.AdminSnapshot build(String query, UUID target) throws IOException {
        Cosmetics.Catalog catalog = config.catalog();
        // The screen shows each item's effective policy, so defaults are filled in.
        Map<String, CosmeticsAdmin.ItemPolicy> policies = new LinkedHashMap<>();
        // config.policy fills in defaults, so every catalog item appears, including those without
        // an explicit policy.
        for (String id : catalog.items().keySet()) policies.put(id, config.policy(id));
        List<CosmeticsAdmin.Target> players = directory.search(query == null ? "" : query);
        CosmeticsAdmin.TargetDetail detail = null;
        List<CosmeticsAdmin.PurchaseAudit> history = List.of();
        Map<UUID, CosmeticsAdmin.AuditEntry> audit = new LinkedHashMap<>();
        // Entries are merged by event id, so an entry present in more than one source appears
        // once, in the version put last.
        config.audit().forEach(entry -> audit.put(entry.eventId(), entry));
        ownership.recentAudit().forEach(entry -> audit.put(entry.eventId(), entry));
        CosmeticsAdmin.Target who = target == null ? null : directory.known(target);
        if (who != null) {
            CosmeticOwnershipService.GrantSnapshot grants = ownership.snapshot(target);
            Cosmetics.State state;
            // Loading the state of an offline target for display is undone by logout right after.
            try { state = service.state(target); }
            finally { if (!who.online()) service.logout(target); }
            String balance = purchases == null ? "" : purchases.balance(target);
            detail = new CosmeticsAdmin.TargetDetail(who, grants.revision(), grants.grants(), grants.revoked(),
                    state.loadout(), state.revision(), balance);
            if (purchases != null) history = purchases.history(target);
            ownership.audit(target).forEach(entry -> audit.put(entry.eventId(), entry));
        }
        // Newest first by time, capped at 256 across all merged sources.
        List<CosmeticsAdmin.AuditEntry> newest = audit.values().stream()
                .sorted(Comparator.comparingLong(CosmeticsAdmin.AuditEntry::timeMillis).reversed())
                .limit(256).toList();
        return new CosmeticsAdmin.AdminSnapshot(catalog, policies, players, detail, newest, history);
    }
}
