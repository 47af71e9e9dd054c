/*
 * Runs a server-side cosmetic purchase as a journaled state machine: a request is checked against
 * a fresh quote, saved as PREPARED, charged through the economy with a key derived from the entry,
 * then granted through Ownership or undone with a refund. Every phase move goes through change,
 * which appends an Event and saves the Entry before the next outside step. That lets buy,
 * reconcile or attachReviewedTransaction pick a purchase up again from the journal, all through
 * resume. An outcome that can't be confirmed is parked as REVIEW, or kept REFUND_PENDING, rather
 * than guessed. Every Result carries a clamped price and a balance string that is blanked unless
 * it is a plain non-negative decimal.
 */
package com.melvora.core.cosmetics.server.economy;

import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.api.Cosmetics;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Cosmetic purchases coordinated through the Lumens ledger. */
public final class CosmeticPurchaseService {
  /**
   * The authority's answer for one item: validateQuote treats a non-empty deniedReason as
   * FORBIDDEN, and a false shop flag or a price outside 1..MAX_PRICE as NOT_FOR_SALE.
   */
  public record Quote(long catalogRevision, long priceLumens, boolean shop, String deniedReason) {}
  @FunctionalInterface public interface Authority {
    /**
     * A null quote is read as an item the authority doesn't know, reported as NOT_FOR_SALE with
     * detail item_unknown.
     */
    Quote quote(UUID actor, String itemId) throws IOException;
  }
  /**
   * A grant found for a receipt; active false is handled as a grant that didn't take, which sends
   * the purchase to refund.
   */
  public record Proof(String itemId, boolean active) {}
  public interface Ownership {
    boolean owns(UUID actor, String itemId) throws IOException;
    /**
     * Grant lookup, grant and rollback are all keyed by the economy transaction id, so the receipt
     * ties money and item together; null means no grant is recorded for that receipt.
     */
    Proof purchase(UUID actor, UUID transactionId) throws IOException;
    void grantPurchase(UUID actor, String itemId, UUID transactionId) throws IOException;
    void rollbackPurchase(UUID actor, UUID transactionId) throws IOException;
  }
  /**
   * pending() counts PREPARED, CHARGED, REFUND_PENDING and REVIEW as unfinished; GRANTED, REFUNDED
   * and DECLINED are final and are replayed from the journal without calling the economy again.
   */
  public enum Phase { PREPARED, CHARGED, GRANTED, REFUND_PENDING, REFUNDED, DECLINED, REVIEW }
  public record Event(long time, Phase phase, String detail) {
    public Event { if (time < 0) throw new IllegalArgumentException("invalid_time"); Objects.requireNonNull(phase); detail = Cosmetics.text(detail, 256); }
  }
  /**
   * One journal row per actor and request id, rebuilt as a new value on each phase change; the
   * constructor enforces the invariants below, so a broken row can't be built or saved.
   */
  public record Entry(UUID actor, CosmeticPurchase.Request request, UUID operationId, long priceLumens,
      UUID transactionId, Phase phase, CosmeticPurchase.Code result, long createdAt, long updatedAt, List<Event> events) {
    public Entry { Objects.requireNonNull(actor); Objects.requireNonNull(request); Objects.requireNonNull(operationId); Objects.requireNonNull(phase); Objects.requireNonNull(result); events = List.copyOf(events);
      // The recorded price must equal the price the client expected, and the history holds at most
      // 64 events, which is the cap change checks before appending.
      if (priceLumens <= 0 || priceLumens > CosmeticPurchase.MAX_PRICE || priceLumens != request.expectedPriceLumens() || createdAt < 0 || updatedAt < createdAt || events.size() > 64)
      throw new IllegalArgumentException("invalid_purchase_entry");
      // Only PREPARED, DECLINED and REVIEW may lack a receipt; CHARGED, GRANTED, REFUND_PENDING
      // and REFUNDED must name the transaction they rest on.
      if ((phase != Phase.PREPARED && phase != Phase.DECLINED && phase != Phase.REVIEW) && transactionId == null) throw new IllegalArgumentException("missing_purchase_transaction");
      // History must open with the PREPARED event at createdAt and close with an event whose phase
      // and time match the entry's current phase and updatedAt.
      if (events.isEmpty() || events.get(0).phase() != Phase.PREPARED || events.get(0).time() != createdAt
          || events.get(events.size() - 1).phase() != phase || events.get(events.size() - 1).time() != updatedAt) throw new IllegalArgumentException("invalid_purchase_history");
      // Event times must not go backwards and must stay within createdAt..updatedAt.
      long last = createdAt; for (Event event : events) { if (event.time() < last || event.time() > updatedAt) throw new IllegalArgumentException("purchase_history_order"); last = event.time(); }
    }
    public boolean pending() { return phase == Phase.PREPARED || phase == Phase.CHARGED || phase == Phase.REFUND_PENDING || phase == Phase.REVIEW; }
    public String detail() { return events.isEmpty() ? "" : events.get(events.size() - 1).detail(); }
    /**
     * Used as the charge key and, through purchaseReason, as the reason every receipt is matched
     * against. Because operationId is fixed when the entry is prepared, each retry of the same
     * entry reuses the same key.
     */
    public String operationKey() { return "cosmetic_purchase:" + actor + ":" + operationId; }
  }
  public interface Journal {
    Entry load(UUID actor, UUID requestId) throws IOException;
    Collection<Entry> entries(UUID actor) throws IOException;
    void save(Entry entry) throws IOException;
  }
  private final Authority authority;
  private final Ownership ownership;
  private final LumensEconomy economy;
  private final Journal journal;
  private final Runnable assertServerThread;
  private final LongSupplier millis;
  private final Consumer<Throwable> errors;
  /**
   * Per actor, the times of accepted purchase attempts in the last second; it is read by limited
   * and cleared by logout.
   */
  private final Map<UUID, ArrayDeque<Long>> windows = new HashMap<>();
  public CosmeticPurchaseService(Authority authority, Ownership ownership, LumensEconomy economy, Journal journal,
      Runnable assertServerThread, LongSupplier millis, Consumer<Throwable> errors) {
    this.authority = Objects.requireNonNull(authority); this.ownership = Objects.requireNonNull(ownership);
    this.economy = Objects.requireNonNull(economy); this.journal = Objects.requireNonNull(journal);
    this.assertServerThread = Objects.requireNonNull(assertServerThread); this.millis = Objects.requireNonNull(millis); this.errors = Objects.requireNonNull(errors);
  }
  /**
   * Buys at whatever price the authority quotes right now. A request id already in the journal
   * replays its stored request, so the price and revision can't shift on a retry. Negative quote
   * values are clamped to zero, and buy then quotes again, so a price change between the two
   * quotes comes back as PRICE_CHANGED.
   */
  public CosmeticPurchase.Result buyServerQuoted(UUID actor, String itemId, UUID requestId) {
    assertServerThread.run(); Objects.requireNonNull(actor); Cosmetics.id(itemId); Objects.requireNonNull(requestId);
    try { Entry prior = journal.load(actor, requestId);
      if (prior != null) {
        // The same request id reused for a different item is refused instead of resuming the
        // stored purchase.
        if (!prior.request().itemId().equals(itemId)) return result(CosmeticPurchase.Code.REQUEST_CONFLICT, actor, new CosmeticPurchase.Request(itemId,0,0,requestId), null, 0, "request_id_reused_for_other_item");
        return buy(actor, prior.request());
      }
      Quote initial = authority.quote(actor, itemId);
      if (initial == null) return result(CosmeticPurchase.Code.NOT_FOR_SALE, actor, new CosmeticPurchase.Request(itemId,0,0,requestId), null, 0, "item_unknown");
      return buy(actor, new CosmeticPurchase.Request(itemId, Math.max(0,initial.catalogRevision()), Math.max(0,initial.priceLumens()), requestId));
    } catch (IOException | RuntimeException fault) { errors.accept(fault); return result(CosmeticPurchase.Code.PERSISTENCE_ERROR, actor, new CosmeticPurchase.Request(itemId,0,0,requestId), null, 0, "purchase_preflight_unavailable"); }
  }

  public CosmeticPurchase.Result buy(UUID actor, CosmeticPurchase.Request request) {
    assertServerThread.run(); Objects.requireNonNull(actor); Objects.requireNonNull(request);
    // The limit is checked before the journal lookup, so retries of an existing request also count
    // toward the two-per-second window.
    if (limited(actor)) return result(CosmeticPurchase.Code.RATE_LIMIT, actor, request, null, 0, "two_purchase_requests_per_second");
    Entry state = null;
    try { state = journal.load(actor, request.requestId());
      if (state != null) {
        // The same request id with a payload that isn't equal to the stored one is refused rather
        // than resumed under different terms.
        if (!state.request().equals(request)) return result(CosmeticPurchase.Code.REQUEST_CONFLICT, actor, request, state.transactionId(), state.priceLumens(), "request_payload_changed");
        if (!state.pending()) return terminal(state);
        return resume(state, false);
      }
      // Only one pending purchase per item at a time.
      for (Entry other : journal.entries(actor)) if (other.pending() && other.request().itemId().equals(request.itemId()))
        return result(CosmeticPurchase.Code.REVIEW_REQUIRED, actor, request, other.transactionId(), other.priceLumens(), "pending_request:" + other.request().requestId());
      Quote quote = authority.quote(actor, request.itemId());
      CosmeticPurchase.Code invalid = validateQuote(actor, request, quote);
      // The quote may hold any price, so it is clamped before reporting; a null quote reports zero
      // and item_unknown.
      if (invalid != null) return result(invalid, actor, request, null, quote == null ? 0 : safePrice(quote.priceLumens()), quote == null ? "item_unknown" : quote.deniedReason());
      // Refund support is required before charging because a failed or withdrawn grant is undone
      // by refund.
      if (!economy.supportsRefund()) return result(CosmeticPurchase.Code.UNAVAILABLE, actor, request, null, quote.priceLumens(), "refundable_lumens_provider_unavailable");
      String balance = economy.balance(actor);
      // The precheck only applies to a plain decimal balance of at most 2048 characters, compared
      // as a BigInteger so balances above long still work. A null or unparseable balance skips it
      // and leaves the decision to charge.
      if (balance != null && balance.length() <= 2048 && balance.matches("0|[1-9][0-9]*") && new BigInteger(balance).compareTo(BigInteger.valueOf(quote.priceLumens())) < 0)
        return result(CosmeticPurchase.Code.INSUFFICIENT, actor, request, null, quote.priceLumens(), "insufficient_lumens");
      long now = Math.max(0, millis.getAsLong());
      // A pending entry's result stays REVIEW_REQUIRED, so if the flow stops before a final phase
      // the entry reports review. The price check in Entry passes because validateQuote already
      // matched the quote to the expected price.
      Entry prepared = new Entry(actor, request, UUID.randomUUID(), quote.priceLumens(), null, Phase.PREPARED, CosmeticPurchase.Code.REVIEW_REQUIRED, now, now,
          List.of(new Event(now, Phase.PREPARED, "server_quote_accepted")));
      // Saved before charging so that, after a crash, the journal holds the operationKey needed to
      // find any debit that was made.
      journal.save(prepared);
      state = prepared;
      // True skips resume's second quote, since this one was just validated.
      return resume(state, true);
    } catch (IOException | RuntimeException fault) { errors.accept(fault);
      // Once an entry exists the charge may have happened, so a fault is reported as
      // REVIEW_REQUIRED rather than a plain persistence error.
      return result(state == null ? CosmeticPurchase.Code.PERSISTENCE_ERROR : CosmeticPurchase.Code.REVIEW_REQUIRED, actor, request,
          state == null ? null : state.transactionId(), state == null ? 0 : state.priceLumens(), "purchase_requires_reconciliation"); }
  }

  /**
   * Check order decides the code. For example, a quote with a new revision and a new price gives
   * STALE_CATALOG, and an owned item that is also denied gives ALREADY_OWNED. Returns null only
   * when the item can be bought as requested.
   */
  private CosmeticPurchase.Code validateQuote(UUID actor, CosmeticPurchase.Request request, Quote quote) throws IOException {
    if (quote == null) return CosmeticPurchase.Code.NOT_FOR_SALE;
    if (request.expectedCatalogRevision() != quote.catalogRevision()) return CosmeticPurchase.Code.STALE_CATALOG;
    if (request.expectedPriceLumens() != quote.priceLumens()) return CosmeticPurchase.Code.PRICE_CHANGED;
    if (ownership.owns(actor, request.itemId())) return CosmeticPurchase.Code.ALREADY_OWNED;
    if (quote.deniedReason() != null && !quote.deniedReason().isEmpty()) return CosmeticPurchase.Code.FORBIDDEN;
    if (!quote.shop() || quote.priceLumens() <= 0 || quote.priceLumens() > CosmeticPurchase.MAX_PRICE) return CosmeticPurchase.Code.NOT_FOR_SALE;
    return null;
  }

  /**
   * Advances an entry from its stored phase: charge if no receipt exists, verify the receipt,
   * record CHARGED, then grant or compensate. Each step re-reads outside state, so calling it
   * again on the same entry continues rather than repeats.
   */
  private CosmeticPurchase.Result resume(Entry state, boolean initialQuoteWasFresh) throws IOException {
    if (state.phase() == Phase.REFUND_PENDING) return refund(state);
    LumensEconomy.Transaction transaction = state.transactionId() == null ? null : economy.transaction(state.transactionId());
    // A stored receipt id that the economy can't find can't be judged either way.
    if (state.transactionId() != null && transaction == null) return review(state, "core_receipt_missing");
    if (transaction == null) {
      // On a replay from the journal the item is quoted again, and any change since PREPARED parks
      // the entry instead of charging on stale terms.
      if (!initialQuoteWasFresh) {
        Quote quote = authority.quote(state.actor(), state.request().itemId());
        if (validateQuote(state.actor(), state.request(), quote) != null) return review(state, "prepared_purchase_changed_review_core_ledger");
      }
      if (!economy.supportsRefund()) return review(state, "refundable_provider_unavailable");
      try {
        transaction = economy.charge(state.actor(), state.priceLumens(), state.operationKey());
      } catch (RuntimeException uncertain) {
        errors.accept(uncertain); return review(state, "core_charge_outcome_unknown");
      }
      if (transaction == null) return review(state, "core_charge_returned_no_receipt");
      // The receipt id is journaled first, before any further check, so a later crash still knows
      // which transaction to inspect; the phase is left as it was.
      state = change(state, state.phase(), CosmeticPurchase.Code.REVIEW_REQUIRED, transaction.id(), "core_receipt_received");
      LumensEconomy.Transaction durable = economy.transaction(transaction.id());
      // The stored receipt is preferred over charge's return value when the lookup finds one.
      if (durable != null) transaction = durable;
    }
    if (economy.uncertain(transaction.id())) return review(state, "core_transaction_uncertain");
    // A receipt already refunded is checked against this purchase, then any grant is rolled back
    // and the entry closes as REFUNDED.
    if (transaction.refunded()) {
      if (!state.actor().equals(transaction.actor()) || state.priceLumens() != transaction.amount()
          || !LumensEconomy.purchaseReason(state.operationKey()).equals(transaction.reason()))
        return review(state, "refunded_receipt_does_not_match_intention");
      ownership.rollbackPurchase(state.actor(), transaction.id());
      return terminal(change(state, Phase.REFUNDED, CosmeticPurchase.Code.REFUNDED, transaction.id(), "core_refund_already_committed"));
    }
    // An UNAVAILABLE decision isn't final, so it goes to review rather than being closed as
    // declined.
    if (transaction.decision() == LumensEconomy.Decision.UNAVAILABLE) return review(state, "provider_outcome_unavailable_review_ledger");
    if (transaction.decision() != LumensEconomy.Decision.APPROVED) {
      // Only INSUFFICIENT and DENIED can reach here; INSUFFICIENT maps to INSUFFICIENT and DENIED
      // to FORBIDDEN, with detail such as debit_denied.
      CosmeticPurchase.Code code = transaction.decision() == LumensEconomy.Decision.INSUFFICIENT
          ? CosmeticPurchase.Code.INSUFFICIENT : CosmeticPurchase.Code.FORBIDDEN;
      return terminal(change(state, Phase.DECLINED, code, transaction.id(), "debit_" + transaction.decision().name().toLowerCase(Locale.ROOT)));
    }
    if (!state.actor().equals(transaction.actor()) || state.priceLumens() != transaction.amount())
      return review(state, "core_receipt_identity_or_amount_mismatch");
    if (!LumensEconomy.purchaseReason(state.operationKey()).equals(transaction.reason()))
      return review(state, "core_receipt_operation_mismatch");
    // CHARGED is saved before granting, so a crash between debit and grant resumes at the grant
    // and keeps the receipt.
    state = change(state, Phase.CHARGED, CosmeticPurchase.Code.REVIEW_REQUIRED, transaction.id(), "lumens_debit_confirmed");
    // A grant already recorded for this receipt by an earlier attempt is reused instead of
    // granting again.
    Proof owned = ownership.purchase(state.actor(), transaction.id());
    if (owned != null) {
      if (!owned.itemId().equals(state.request().itemId())) return review(state, "grant_receipt_item_mismatch");
      if (owned.active()) return terminal(change(state, Phase.GRANTED, CosmeticPurchase.Code.PURCHASED, transaction.id(), "durable_grant_confirmed"));
      return refund(change(state, Phase.REFUND_PENDING, CosmeticPurchase.Code.REVIEW_REQUIRED, transaction.id(), "grant_receipt_inactive"));
    }
    // Only availability is rechecked, not price, since the debit already happened at the journaled
    // price. Because && binds tighter than ||, a null quote, a non-empty denial or shop false each
    // send the purchase to refund.
    Quote current = authority.quote(state.actor(), state.request().itemId());
    if (current == null || current.deniedReason() != null && !current.deniedReason().isEmpty() || !current.shop())
      return refund(change(state, Phase.REFUND_PENDING, CosmeticPurchase.Code.REVIEW_REQUIRED, transaction.id(), "item_unavailable_after_debit"));
    try {
      ownership.grantPurchase(state.actor(), state.request().itemId(), transaction.id());
    } catch (IOException | RuntimeException fault) {
      errors.accept(fault);
      // A grant write that throws may still have landed, so the grant is read back before
      // deciding.
      Proof afterFailure = ownership.purchase(state.actor(), transaction.id());
      if (afterFailure != null && afterFailure.active() && afterFailure.itemId().equals(state.request().itemId())) // write committed before return path failed
        return terminal(change(state, Phase.GRANTED, CosmeticPurchase.Code.PURCHASED, transaction.id(), "grant_committed_despite_write_exception"));
      if (afterFailure != null && !afterFailure.itemId().equals(state.request().itemId()))
        return review(state, "grant_identity_mismatch_after_failure");
      // Reached when no grant exists, or when one exists for this item but is inactive; the money
      // is then returned.
      return refund(change(state, Phase.REFUND_PENDING, CosmeticPurchase.Code.REVIEW_REQUIRED, transaction.id(), "grant_failed_compensation_started"));
    }
    // A grant call that returns normally isn't taken as proof; only an active grant for this item,
    // read back, closes the purchase.
    Proof committed = ownership.purchase(state.actor(), transaction.id());
    if (committed != null && committed.active() && committed.itemId().equals(state.request().itemId()))
      return terminal(change(state, Phase.GRANTED, CosmeticPurchase.Code.PURCHASED, transaction.id(), "purchase_committed"));
    return review(state, "grant_not_durably_confirmed");
  }

  /**
   * Checks that the receipt is this purchase's approved debit, rolls back the grant and confirms
   * it is gone, and only then refunds, so money isn't returned while the item is still held.
   */
  private CosmeticPurchase.Result refund(Entry state) throws IOException {
    if (state.transactionId() == null) return review(state, "cannot_refund_without_receipt");
    LumensEconomy.Transaction receipt = economy.transaction(state.transactionId());
    // This returns a result without rewriting the entry, so its phase is kept and a later
    // reconcile tries again.
    if (receipt == null || economy.uncertain(state.transactionId())) return result(CosmeticPurchase.Code.REVIEW_REQUIRED, state, "refund_receipt_missing_or_uncertain");
    if (!state.actor().equals(receipt.actor()) || receipt.amount() != state.priceLumens())
      return review(state, "refund_identity_or_amount_mismatch");
    if (!LumensEconomy.purchaseReason(state.operationKey()).equals(receipt.reason()))
      return review(state, "refund_operation_mismatch");
    if (receipt.decision() != LumensEconomy.Decision.APPROVED)
      return review(state, "refund_debit_not_approved");
    ownership.rollbackPurchase(state.actor(), state.transactionId());
    Proof after = ownership.purchase(state.actor(), state.transactionId());
    if (after != null && after.active()) return review(state, "grant_still_active_refund_blocked");
    // The provider already shows the money returned, so only the journal needs closing.
    if (receipt.refunded())
      return terminal(change(state, Phase.REFUNDED, CosmeticPurchase.Code.REFUNDED, state.transactionId(), "refund_confirmed"));
    boolean refunded;
    try {
      refunded = economy.refund(state.transactionId());
    } catch (RuntimeException uncertain) {
      errors.accept(uncertain); return result(CosmeticPurchase.Code.REVIEW_REQUIRED, state, "refund_outcome_unknown");
    }
    // A false refund leaves the entry REFUND_PENDING, unchanged, for a later reconcile.
    if (!refunded) return result(CosmeticPurchase.Code.REVIEW_REQUIRED, state, "refund_pending_provider_review");
    return terminal(change(state, Phase.REFUNDED, CosmeticPurchase.Code.REFUNDED, state.transactionId(), "refund_committed"));
  }

  /**
   * Returns the entry unchanged when nothing differs, so repeated retries with the same detail
   * don't fill the 64-event history. Time is taken as the larger of updatedAt and the clock, so
   * history stays ordered even if the clock goes back.
   */
  private Entry change(Entry state, Phase phase, CosmeticPurchase.Code result, UUID transactionId, String detail) throws IOException {
    if (state.phase() == phase && state.result() == result && Objects.equals(state.transactionId(), transactionId) && state.detail().equals(detail)) return state;
    long now = Math.max(state.updatedAt(), millis.getAsLong()); List<Event> events = new java.util.ArrayList<>(state.events());
    // At 64 events a new one would break Entry's limit; the IOException reaches each caller's
    // catch, which reports review.
    if (events.size() >= 64) throw new IOException("purchase_audit_limit_requires_review");
    events.add(new Event(now, phase, detail));
    Entry next = new Entry(state.actor(), state.request(), state.operationId(), state.priceLumens(), transactionId, phase, result, state.createdAt(), now, events);
    journal.save(next); return next;
  }

  private CosmeticPurchase.Result review(Entry state, String detail) throws IOException {
    // An entry that is REFUND_PENDING stays so, so resume keeps routing it to refund; any other
    // phase becomes REVIEW.
    Phase phase = state.phase() == Phase.REFUND_PENDING ? Phase.REFUND_PENDING : Phase.REVIEW;
    Entry saved = change(state, phase, CosmeticPurchase.Code.REVIEW_REQUIRED, state.transactionId(), detail);
    return result(CosmeticPurchase.Code.REVIEW_REQUIRED, saved, detail);
  }
  private CosmeticPurchase.Result terminal(Entry state) { return result(state.result(), state, state.detail()); }
  private CosmeticPurchase.Result result(CosmeticPurchase.Code code, Entry state, String message) { return result(code, state.actor(), state.request(), state.transactionId(), state.priceLumens(), message); }
  private CosmeticPurchase.Result result(CosmeticPurchase.Code code, UUID actor, CosmeticPurchase.Request request, UUID transactionId, long price, String message) {
    // A balance lookup that throws is reported to errors and shown as empty instead of failing the
    // result.
    String display; try { display = economy.balance(actor); } catch (RuntimeException fault) { errors.accept(fault); display = ""; }
    if (display == null || display.length() > 2048 || !display.matches("0|[1-9][0-9]*")) display = "";
    return new CosmeticPurchase.Result(code, request.itemId(), request.requestId(), transactionId, safePrice(price), display, message);
  }

  /**
   * Clamps into 0..MAX_PRICE; for example, -5 becomes 0 and MAX_PRICE + 1 becomes MAX_PRICE.
   */
  private static long safePrice(long price) { return Math.max(0, Math.min(CosmeticPurchase.MAX_PRICE, price)); }
  public List<Entry> pending(UUID actor) throws IOException { assertServerThread.run(); return journal.entries(actor).stream().filter(Entry::pending).toList(); }
  public List<Entry> history(UUID actor) throws IOException { assertServerThread.run();
    // Newest 50 entries only.
    return journal.entries(actor).stream().sorted(java.util.Comparator.comparingLong(Entry::updatedAt).reversed()).limit(50).toList();
  }
  /**
   * Retries a stored purchase from its journaled phase. An unknown request, or any fault before an
   * entry is loaded, is thrown as IllegalStateException because there is no entry to report on.
   */
  public CosmeticPurchase.Result reconcile(UUID actor, UUID requestId) {
    assertServerThread.run(); Entry state = null;
    try { state = journal.load(actor, requestId); if (state == null) throw new IllegalArgumentException("purchase_request_unknown");
      if (!state.pending()) return terminal(state);
      // resume would start a fresh charge for an entry without a receipt, so it is parked instead
      // until the receipt is found by its operation key.
      if (state.transactionId() == null) return review(state, "find_core_receipt_by_operation_key_before_reconcile");
      return resume(state, false);
    } catch (IOException | RuntimeException fault) { errors.accept(fault); if (state == null) throw new IllegalStateException("purchase_receipt_unavailable", fault);
      return result(CosmeticPurchase.Code.REVIEW_REQUIRED, state, "reconciliation_requires_review"); }
  }
  /**
   * Links a receipt found during review to a pending entry, after checking its actor, amount and
   * reason against the entry, then reconciles. The receipt's decision is judged later, in resume.
   */
  public CosmeticPurchase.Result attachReviewedTransaction(UUID actor, UUID requestId, UUID transactionId) {
    assertServerThread.run(); Entry state = null;
    try { state = journal.load(actor, requestId); if (state == null) throw new IllegalArgumentException("purchase_request_unknown");
      if (!state.pending()) return terminal(state);
      if (state.transactionId() != null && !state.transactionId().equals(transactionId)) return review(state, "purchase_already_links_another_receipt");
      LumensEconomy.Transaction receipt = economy.transaction(transactionId);
      if (receipt == null || !actor.equals(receipt.actor()) || receipt.amount() != state.priceLumens()
          || !LumensEconomy.purchaseReason(state.operationKey()).equals(receipt.reason()))
        return review(state, "reviewed_receipt_does_not_match_intention");
      if (economy.uncertain(transactionId)) return review(state, "core_transaction_uncertain");
      // The link is journaled first, because reconcile reloads the entry from the journal rather
      // than using this value.
      state = change(state, state.phase(), CosmeticPurchase.Code.REVIEW_REQUIRED, transactionId, "operator_attached_matching_core_receipt");
      return reconcile(actor, requestId);
    } catch (IOException | RuntimeException fault) { errors.accept(fault); if (state == null) throw new IllegalStateException("purchase_receipt_unavailable", fault);
      return result(CosmeticPurchase.Code.REVIEW_REQUIRED, state, "receipt_link_requires_review"); }
  }

  public void logout(UUID actor) { assertServerThread.run(); windows.remove(actor); }
  /**
   * Sliding one-second window allowing two attempts. With attempts at 0 and 400 accepted, one at
   * 900 is refused; at 1000 the first drops out, one remains, and the attempt is accepted. Refused
   * attempts aren't recorded, so they don't extend the wait.
   */
  private boolean limited(UUID actor) {
    long now = millis.getAsLong(); ArrayDeque<Long> times = windows.computeIfAbsent(actor, ignored -> new ArrayDeque<>());
    while (!times.isEmpty() && now - times.peekFirst() >= 1000) times.removeFirst();
    if (times.size() >= 2) return true; times.addLast(now); return false;
  }
}
