/*
 * Keeps the client's cosmetics editing session: the last accepted server snapshot as the baseline,
 * an editable draft loadout, a wallet balance string, bundle offers and held purchase intents.
 * Snapshots arrive through receive, and select, tryCollection and usePreset edit only the draft.
 * apply, sendPurchase and requestPresetChange each set pending and send once; the matching receipt
 * handler clears it and may update the baseline. While pending, or while conflict() is true, most
 * further actions are refused. disconnected resets every field so the next snapshot counts as a
 * first one.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.CosmeticsText;
import com.melvora.core.cosmetics.api.CosmeticBundles;
import com.melvora.core.cosmetics.api.CosmeticCollections;
import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Client-side Locker state machine. Applies leave only through the injected transport and the
 * class has no dependency on Minecraft screens. Snapshots older than the current state revision
 * of the same player are ignored; newer ones replace the baseline, keep an unfinished draft and
 * mark it as conflicting when the server baseline changed meanwhile.
 */
public final class CosmeticClientController {
    /**
     * Called synchronously by apply with the complete draft; if it throws, apply rolls back the
     * pending state and rethrows.
     */
    private final Consumer<Cosmetics.ApplyRequest> transport;
    /**
     * Null before the first snapshot and after disconnected; editing methods then return early and
     * the purchase-request builders throw.
     */
    private Cosmetics.Snapshot snapshot;
    private Cosmetics.Loadout draft = Cosmetics.Loadout.empty();
    /**
     * Set by apply, sendPurchase and requestPresetChange and blocks the other edits and sends
     * until a matching receipt, a failed send, unavailable or disconnected clears it.
     */
    private boolean pending;
    /**
     * Cleared by cancel, but recoveryRequired is not, so conflict() can stay true after a cancel.
     */
    private boolean conflict;
    /**
     * Set by a result whose detail asks for external recovery, or by unavailable; only an accepted
     * snapshot or disconnected clears it.
     */
    private boolean recoveryRequired;
    /**
     * One of "apply", "purchase", "preset" or empty; purchase and preset receipts clear pending
     * only when this names their own kind.
     */
    private String pendingOperation = "";
    private String message = "";
    /**
     * Kept as a decimal string and never parsed, so an arbitrarily large wallet value is never
     * truncated or overflowed; empty means unknown.
     */
    private String balanceLumens = "";
    private CosmeticPurchase.Result purchaseResult;
    private List<CosmeticBundles.Offer> bundles = List.of();
    /**
     * Keyed by item id for item purchases and by bundle id for bundle purchases, in one shared
     * map; a held request is returned again on later calls, so retries reuse its requestId.
     */
    private final Map<String, CosmeticPurchase.Request> purchaseIntents = new HashMap<>();
    /**
     * Request ids already handed to sendPurchase; discardUnsentPurchase refuses to drop these.
     */
    private final Set<UUID> sentPurchaseIntents = new HashSet<>();

    public CosmeticClientController(Consumer<Cosmetics.ApplyRequest> transport) {
        this.transport = Objects.requireNonNull(transport);
    }

    public Cosmetics.Snapshot snapshot() { return snapshot; }
    public Cosmetics.Loadout draft() { return draft; }
    public boolean pending() { return pending; }
    /**
     * Folding recoveryRequired in makes a required recovery block apply, purchases, preset changes
     * and collections exactly as a stale conflict does.
     */
    public boolean conflict() { return conflict || recoveryRequired; }
    public String message() { return message; }
    public String balanceLumens() { return balanceLumens; }
    /** Bundle offers of the last accepted snapshot, already priced for this player. */
    public List<CosmeticBundles.Offer> bundles() { return bundles; }
    /**
     * False with no snapshot; otherwise uses Loadout equality, so a draft built anew with the same
     * equipment is not dirty.
     */
    public boolean dirty() { return snapshot != null && !draft.equals(snapshot.state().loadout()); }

    /** Accepts a server snapshot without interpreting economic balance as catalog state. */
    public void receive(Cosmetics.Snapshot incoming) {
        // The empty balance and empty offer list still overwrite the held balance and bundles once
        // the snapshot is accepted.
        receive(incoming, "");
    }

    /** Accepts an authoritative catalog snapshot with its exact wallet value as one boundary. */
    public void receive(Cosmetics.Snapshot incoming, String balanceLumens) {
        receive(incoming, balanceLumens, List.of());
    }

    /** Same boundary, with the bundle offers carried by the same payload. */
    public void receive(Cosmetics.Snapshot incoming, String balanceLumens, List<CosmeticBundles.Offer> offers) {
        // Null counts as unknown; anything else must be a canonical decimal of at most 2048
        // characters, so "0" and "150" pass while "007", "-5" or "1.5" throw. This check runs
        // before the revision check, so even a stale snapshot with a bad balance throws.
        String normalizedBalance = balanceLumens == null ? "" : balanceLumens;
        if (!normalizedBalance.isEmpty() && (normalizedBalance.length() > 2_048
                || !normalizedBalance.matches("0|[1-9][0-9]*"))) {
            throw new IllegalArgumentException("invalid_balance");
        }
        // Stale-snapshot rule only for the same player; an equal revision is accepted as a refresh
        // and a different player always replaces the baseline.
        if (snapshot != null && snapshot.player().equals(incoming.player())
                && incoming.state().revision() < snapshot.state().revision()) return;
        this.balanceLumens = normalizedBalance;
        // List.copyOf detaches the held offers from the caller's list and rejects null elements.
        this.bundles = offers == null ? List.of() : List.copyOf(offers);
        // Must run before snapshot is replaced, since dirty() compares the draft with the old
        // baseline.
        boolean edited = dirty();
        boolean first = snapshot == null || !snapshot.player().equals(incoming.player());
        // Content comparison only: a snapshot that bumps the revision but keeps loadout,
        // categories and items equal does not count as changed.
        boolean changed = !first
                && (!snapshot.state().loadout().equals(incoming.state().loadout())
                || !snapshot.catalog().categories().equals(incoming.catalog().categories())
                || !snapshot.catalog().items().equals(incoming.catalog().items()));
        snapshot = incoming;
        recoveryRequired = false;
        // The server loadout replaces the draft on a first snapshot, an untouched draft, or a
        // draft that already matches it. Otherwise an edited draft is kept: it is marked
        // conflicting only if the server content changed, and if nothing changed the existing
        // conflict flag is left as it was. Example: the user edits a hat, then revision 5 changes
        // shoes, so the conflict flag is set; a revision 5 with identical content keeps the hat
        // edit silently.
        if (first || !edited || draft.equals(incoming.state().loadout())) {
            draft = incoming.state().loadout();
            conflict = false;
            // For the same player an in-flight operation keeps waiting for its receipt; only a
            // player switch drops it.
            if (first) { pending = false; pendingOperation = ""; }
        } else if (changed) {
            conflict = true;
            message = CosmeticsText.key("msg.server_changed");
        }
    }

    /** Local equip/unequip says nothing until the server accepts the complete Apply. */
    public void select(String categoryId, Cosmetics.Selection selection) {
        // Silently ignored with no snapshot or while pending; an unknown category throws, and a
        // null selection unequips the category.
        if (snapshot == null || pending) return;
        if (!snapshot.catalog().categories().containsKey(categoryId)) {
            throw new IllegalArgumentException("unknown_category");
        }
        if (selection != null) {
            Cosmetics.Item item = snapshot.catalog().items().get(selection.itemId());
            if (item == null || !item.categoryId().equals(categoryId)) {
                throw new IllegalArgumentException("wrong_category");
            }
            // An item's unlock state comes from the first resolved item with the same id; a
            // missing entry blocks the selection.
            Optional<Cosmetics.ResolvedItem> access = snapshot.resolvedItems().stream()
                    .filter(candidate -> candidate.item().id().equals(item.id()))
                    .findFirst();
            // Shop items still awaiting purchase may enter the draft as a preview, but apply later
            // rejects any selection that is not unlocked.
            boolean shopPreview = access.isPresent()
                    && access.get().policy().access() == CosmeticsAdmin.AccessMode.SHOP
                    && "purchase_required".equals(access.get().reason());
            // The condition reads missing OR (locked AND not a shop preview); a missing entry is
            // described as "item_unavailable", which describeReason maps to its generic key.
            if (access.isEmpty() || !access.get().unlocked() && !shopPreview) {
                message = describeReason(access.map(Cosmetics.ResolvedItem::reason)
                        .orElse("item_unavailable"));
                return;
            }
        }
        // The copy keeps insertion order: replacing a category keeps its position, and a new
        // category is appended.
        LinkedHashMap<String, Cosmetics.Selection> equipment =
                new LinkedHashMap<>(draft.equipment());
        if (selection == null) equipment.remove(categoryId);
        else equipment.put(categoryId, selection);
        draft = new Cosmetics.Loadout(equipment);
        message = "";
    }

    /** Adds a complete collection to the editable draft; server Apply remains the only commit. */
    public boolean tryCollection(String collectionId) {
        // Unlike select, also refuses while conflict() is true.
        if (snapshot == null || pending || conflict()) return false;
        CosmeticCollections.Collection collection = CosmeticCollections.read(snapshot.catalog())
                .stream().filter(candidate -> candidate.id().equals(collectionId)).findFirst().orElse(null);
        if (collection == null) {
            message = CosmeticsText.key("msg.collection_missing");
            return false;
        }
        // Shop items still awaiting purchase may be tried on; Apply remains authoritative.
        for (Cosmetics.Item item : collection.items()) {
            Cosmetics.Category category = snapshot.catalog().categories().get(item.categoryId());
            Cosmetics.ResolvedItem access = snapshot.resolvedItems().stream()
                    .filter(candidate -> candidate.item().id().equals(item.id())).findFirst().orElse(null);
            boolean trial = access != null && access.policy().access() == CosmeticsAdmin.AccessMode.SHOP
                            && "purchase_required".equals(access.reason());
            // Besides the unlock or shop-trial rule used by select, disabled items, disabled
            // categories and categories absent from the catalog also reject the whole collection.
            if (!item.enabled() || category == null || !category.enabled()
                    || access == null || !access.unlocked() && !trial) {
                message = CosmeticsText.key("msg.collection_piece_unavailable");
                return false;
            }
        }
        LinkedHashMap<String, Cosmetics.Selection> equipment =
                new LinkedHashMap<>(draft.equipment());
        // Each piece overwrites its own category and other categories are kept; if two pieces
        // share a category, the later one in collection order wins.
        for (Cosmetics.Item item : collection.items()) {
            equipment.put(item.categoryId(), new Cosmetics.Selection(item.id(), true, null));
        }
        draft = new Cosmetics.Loadout(equipment);
        message = CosmeticsText.key("msg.collection_in_draft");
        return true;
    }

    /** Reuses a preset only when every item exists in its category and is unlocked. */
    public void usePreset(Cosmetics.Preset preset) {
        // Unlike tryCollection, there is no conflict check, and shop previews are not allowed:
        // every piece must resolve as unlocked.
        if (snapshot == null || pending) return;
        for (Map.Entry<String, Cosmetics.Selection> entry
                : preset.loadout().equipment().entrySet()) {
            Cosmetics.Item item = snapshot.catalog().items().get(entry.getValue().itemId());
            // The preset's map key must equal the item's current category, so a preset saved
            // before an item moved category is rejected.
            if (item == null || !item.categoryId().equals(entry.getKey())) {
                message = CosmeticsText.key("msg.preset_items_missing");
                return;
            }
            if (snapshot.resolvedItems().stream().noneMatch(candidate ->
                    candidate.item().id().equals(item.id()) && candidate.unlocked())) {
                message = CosmeticsText.key("msg.preset_items_locked");
                return;
            }
        }
        // Replaces the draft wholesale, so categories absent from the preset become empty; an
        // empty preset clears the draft.
        draft = preset.loadout();
        message = "";
    }

    /** Enters the pending state and sends exactly one complete desired-state Apply. */
    public boolean apply() {
        // Nothing is sent unless the draft differs from the baseline.
        if (snapshot == null || pending || conflict() || !dirty()) return false;
        // Never rely on server rejection for an obvious lock.
        for (Cosmetics.Selection selection : draft.equipment().values()) {
            if (snapshot.resolvedItems().stream().noneMatch(candidate ->
                    candidate.item().id().equals(selection.itemId()) && candidate.unlocked())) {
                message = CosmeticsText.key("msg.unlock_before_apply");
                return false;
            }
        }
        // State is set before the transport call; a RuntimeException restores it and propagates,
        // so the user can retry.
        pending = true;
        pendingOperation = "apply";
        message = CosmeticsText.key("msg.applying");
        try {
            // Carries the baseline's catalog and state revisions, which let the server answer
            // STALE_CATALOG or STALE_STATE; receive(Result) turns those into a conflict.
            transport.accept(new Cosmetics.ApplyRequest(
                    snapshot.catalog().revision(), snapshot.state().revision(), draft));
        } catch (RuntimeException ex) {
            pending = false;
            pendingOperation = "";
            message = CosmeticsText.key("msg.no_connection");
            throw ex;
        }
        return true;
    }

    public CosmeticPurchase.Result purchaseResult() { return purchaseResult; }

    /** Removes a prepared-but-unsent button intent when local UI validation returns before send. */
    public void discardUnsentPurchase(String itemId, UUID requestId) {
        // Drops the held intent only when it is still the same request and was never sent; sent
        // intents stay until a final receipt.
        CosmeticPurchase.Request intent = purchaseIntents.get(itemId);
        if (intent != null && intent.requestId().equals(requestId)
                && !sentPurchaseIntents.contains(requestId)) {
            purchaseIntents.remove(itemId);
        }
    }

    /**
     * Builds the next user-initiated purchase intent from the current authoritative catalog.
     * The request is held until {@link #requestPurchase(String, Runnable)} accepts it for one send;
     * local state never unlocks anything before an accepted reliable receipt.
     */
    public CosmeticPurchase.Request purchaseRequest(String itemId) {
        // Returns the held request unchanged even if the catalog has changed since, so its price
        // and revision are those of the first call. An unknown item id throws
        // NoSuchElementException, and a non-shop or owned item throws.
        if (snapshot == null) throw new IllegalStateException("snapshot_missing");
        CosmeticPurchase.Request existing = purchaseIntents.get(itemId);
        if (existing != null) return existing;
        Cosmetics.ResolvedItem item = snapshot.resolvedItems().stream()
                .filter(candidate -> candidate.item().id().equals(itemId))
                .findFirst().orElseThrow();
        if (item.policy().access() != CosmeticsAdmin.AccessMode.SHOP || item.owned()) {
            throw new IllegalArgumentException("not_for_sale");
        }
        // The request captures catalog revision and price, which lets the server answer
        // STALE_CATALOG or PRICE_CHANGED instead of charging a changed amount.
        CosmeticPurchase.Request request = new CosmeticPurchase.Request(
                itemId, snapshot.catalog().revision(),
                item.policy().priceLumens(), UUID.randomUUID());
        purchaseIntents.put(itemId, request);
        return request;
    }

    /**
     * Purchase intent for a bundle, priced from its current offer; held like
     * {@link #purchaseRequest(String)} until {@link #requestBundlePurchase(String, Runnable)} sends it.
     */
    public CosmeticPurchase.Request bundleRequest(String bundleId) {
        if (snapshot == null) throw new IllegalStateException("snapshot_missing");
        CosmeticPurchase.Request existing = purchaseIntents.get(bundleId);
        if (existing != null) return existing;
        // An unknown bundle id throws NoSuchElementException; price and revision come from the
        // offer, not the catalog.
        CosmeticBundles.Offer offer = bundles.stream()
                .filter(candidate -> candidate.id().equals(bundleId))
                .findFirst().orElseThrow();
        if (!offer.forSale()) throw new IllegalArgumentException("not_for_sale");
        CosmeticPurchase.Request request = new CosmeticPurchase.Request(
                bundleId, offer.revision(), offer.priceLumens(), UUID.randomUUID());
        purchaseIntents.put(bundleId, request);
        return request;
    }

    /** User-initiated bundle purchase: like {@link #requestPurchase(String, Runnable)}, for an offer on sale. */
    public boolean requestBundlePurchase(String bundleId, Runnable send) {
        // Does not build an intent itself: call bundleRequest first so sendPurchase can mark the
        // held request as sent.
        if (snapshot == null || pending || conflict()) return false;
        CosmeticBundles.Offer offer = bundles.stream()
                .filter(candidate -> candidate.id().equals(bundleId))
                .findFirst().orElse(null);
        if (offer == null || !offer.forSale()) return false;
        return sendPurchase(bundleId, send);
    }

    /** User-initiated purchase: triggers one transaction without changing any local grant state. */
    public boolean requestPurchase(String itemId, Runnable send) {
        if (snapshot == null || pending || conflict()) return false;
        Cosmetics.ResolvedItem item = snapshot.resolvedItems().stream()
                .filter(candidate -> candidate.item().id().equals(itemId))
                .findFirst().orElse(null);
        // The item must be unowned, sold in the shop, and blocked exactly by "purchase_required".
        if (item == null || item.owned()
                || item.policy().access() != CosmeticsAdmin.AccessMode.SHOP
                || !"purchase_required".equals(item.reason())) return false;
        return sendPurchase(itemId, send);
    }

    private boolean sendPurchase(String itemId, Runnable send) {
        CosmeticPurchase.Request intent = purchaseIntents.get(itemId);
        // Marked as sent before send.run and left marked even if it throws, so
        // discardUnsentPurchase cannot drop a request that may have reached the server.
        if (intent != null) sentPurchaseIntents.add(intent.requestId());
        pending = true;
        pendingOperation = "purchase";
        // Clears the last receipt so the UI shows no stale outcome while this purchase is pending.
        purchaseResult = null;
        message = CosmeticsText.key("msg.purchase_confirming");
        try { send.run(); } catch (RuntimeException error) {
            pending = false; pendingOperation = "";
            message = CosmeticsText.key("msg.purchase_unconfirmed");
            throw error;
        }
        return true;
    }

    /** Applies the single reliable economic receipt; only final results drop the held purchase intent. */
    public void receivePurchase(CosmeticPurchase.Result result) {
        // The balance is taken from the receipt without the format check applied in receive, and
        // no request id is matched before state changes.
        balanceLumens = result.balanceLumens();
        purchaseResult = result;
        // Any receipt clears a pending purchase.
        if (pendingOperation.equals("purchase")) { pending = false; pendingOperation = ""; }
        // Review, rate limit and request conflict keep the intent, so a retry sends the same
        // requestId; all other codes drop it.
        if (result.code() != CosmeticPurchase.Code.REVIEW_REQUIRED
                && result.code() != CosmeticPurchase.Code.RATE_LIMIT
                && result.code() != CosmeticPurchase.Code.REQUEST_CONFLICT) {
            purchaseIntents.remove(result.itemId());
            sentPurchaseIntents.remove(result.requestId());
        }
        // The switch has no default, so it must name every purchase code or it will not compile.
        message = switch (result.code()) {
            case PURCHASED -> CosmeticsText.key("msg.purchase.purchased");
            case ALREADY_OWNED -> CosmeticsText.key("msg.purchase.already_owned");
            case STALE_CATALOG, PRICE_CHANGED -> CosmeticsText.key("msg.purchase.offer_changed");
            case INSUFFICIENT -> CosmeticsText.key("msg.purchase.insufficient");
            case REFUNDED -> CosmeticsText.key("msg.purchase.refunded");
            case REVIEW_REQUIRED, REQUEST_CONFLICT -> CosmeticsText.key("msg.purchase.review");
            case RATE_LIMIT -> CosmeticsText.key("msg.purchase.rate_limit");
            case UNAVAILABLE -> CosmeticsText.key("msg.purchase.unavailable");
            case FORBIDDEN, NOT_FOR_SALE -> CosmeticsText.key("msg.purchase.not_for_sale");
            case PERSISTENCE_ERROR -> CosmeticsText.key("msg.purchase.persistence");
        };
    }

    /** The caller supplies the host transport so this class never owns or bypasses networking. */
    public boolean requestPresetChange(Runnable send) {
        // Only gatekeeping and pending state live here; the Runnable does the actual sending.
        if (snapshot == null || pending || conflict()) return false;
        pending = true;
        pendingOperation = "preset";
        message = CosmeticsText.key("msg.preset_updating");
        try {
            send.run();
        } catch (RuntimeException ex) {
            pending = false;
            pendingOperation = "";
            message = CosmeticsText.key("msg.no_connection");
            throw ex;
        }
        return true;
    }

    /** Treats the terminal receipt as the result of an Apply. */
    public void receive(Cosmetics.Result result) { receive(result, true); }

    /** The caller identifies which pending operation this terminal receipt completes. */
    public void receive(Cosmetics.Result result, boolean appliedLoadout) {
        // Set before branching, so every receipt kind can require recovery.
        if (result.detail().equals("external_state_recovery_required")) recoveryRequired = true;
        if (!appliedLoadout) {
            // A preset receipt leaves an in-flight apply or purchase pending.
            if (pendingOperation.equals("preset")) { pending = false; pendingOperation = ""; }
            // The baseline state advances on an equal or newer revision, but the draft is kept, so
            // dirty() may now be true.
            if (snapshot != null && result.state().revision() >= snapshot.state().revision()) {
                snapshot = new Cosmetics.Snapshot(
                        snapshot.player(), snapshot.catalog(), result.state(),
                        snapshot.providers(), snapshot.resolvedItems());
            }
            if (result.code() == Cosmetics.Code.STALE_STATE
                    || result.code() == Cosmetics.Code.STALE_CATALOG) {
                conflict = true;
            }
            message = result.accepted()
                    ? CosmeticsText.key("msg.preset_updated")
                    : describe(result);
            return;
        }
        // Any apply receipt clears pending, whatever operation was recorded.
        pending = false;
        pendingOperation = "";
        message = result.accepted()
                ? CosmeticsText.key("msg.applied")
                : describe(result);
        if (snapshot == null) return;
        // Older results still clear pending and set the message but leave the baseline alone.
        if (result.state().revision() < snapshot.state().revision()) return;
        snapshot = new Cosmetics.Snapshot(
                snapshot.player(), snapshot.catalog(), result.state(),
                snapshot.providers(), snapshot.resolvedItems());
        // Acceptance makes the draft match the new baseline; a rejection other than stale keeps
        // the draft so the user can adjust and retry.
        if (result.accepted()) {
            draft = result.state().loadout();
            conflict = false;
        } else if (result.code() == Cosmetics.Code.STALE_STATE
                || result.code() == Cosmetics.Code.STALE_CATALOG) {
            conflict = true;
        }
    }

    /** Cancel is the non-action for stale choices; it never sends authority. */
    public void cancel() {
        // Refused while pending, so the draft an Apply is waiting on cannot be swapped out.
        if (pending) return;
        draft = snapshot == null ? Cosmetics.Loadout.empty() : snapshot.state().loadout();
        conflict = false;
        message = recoveryRequired
                ? CosmeticsText.key("msg.recovery_required") : "";
    }

    public void unavailable(String reason) {
        // Keeps snapshot and draft but sets recoveryRequired, blocking apply, purchases and preset
        // changes until an accepted snapshot arrives.
        balanceLumens = "";
        pending = false;
        pendingOperation = "";
        recoveryRequired = true;
        message = CosmeticsText.key("msg.state_unavailable");
    }

    public void disconnected() {
        // The held purchase intents are cleared too, so after reconnecting any retry builds a new
        // request id.
        balanceLumens = "";
        snapshot = null;
        draft = Cosmetics.Loadout.empty();
        pending = false;
        pendingOperation = "";
        conflict = false;
        recoveryRequired = false;
        message = "";
        purchaseResult = null;
        bundles = List.of();
        purchaseIntents.clear();
        sentPurchaseIntents.clear();
    }

    /**
     * Returns the text for "reason.<key>": provider failures share "provider_unavailable", listed
     * lock reasons keep their own key, and anything else, including null, uses "unavailable".
     * Example: "workshop_whitelist_not_configured" gives "reason.provider_unavailable".
     */
    public static String describeReason(String reason) {
        String key = switch (reason == null ? "" : reason) {
            case "provider_not_registered", "provider_unavailable", "workshop_whitelist_not_configured",
                    "workshop_wardrobe_unavailable" -> "provider_unavailable";
            case "cosmetic_locked", "grant_required", "purchase_required", "access_revoked",
                    "ownership_service_unavailable", "workshop_slot_locked",
                    "workshop_skin_not_approved", "permission_service_unavailable" -> reason;
            default -> "unavailable";
        };
        return CosmeticsText.key("reason." + key);
    }

    private static String describe(Cosmetics.Result result) {
        // The recovery detail overrides the result code.
        if (result.detail().equals("external_state_recovery_required")) return CosmeticsText.key("msg.result.recovery");
        return switch (result.code()) {
            case STALE_STATE, STALE_CATALOG -> CosmeticsText.key("msg.result.stale");
            case RATE_LIMIT -> CosmeticsText.key("msg.result.rate_limit");
            // These two codes carry a specific reason in detail, so the text comes from
            // describeReason.
            case FORBIDDEN, PROVIDER_UNAVAILABLE ->
                    describeReason(result.detail());
            case SLOT_CONFLICT -> CosmeticsText.key("msg.result.slot_conflict");
            case INVALID_TINT -> CosmeticsText.key("msg.result.invalid_tint");
            case PRESET_LIMIT -> CosmeticsText.key("msg.result.preset_limit");
            case PRESET_UNKNOWN -> CosmeticsText.key("msg.result.preset_unknown");
            case PROVIDER_ERROR -> CosmeticsText.key("msg.result.provider_error");
            case PERSISTENCE_ERROR -> CosmeticsText.key("msg.result.persistence");
            default -> CosmeticsText.key("msg.result.failed");
        };
    }
}
