/*
 * Keeps the client-side state of one portal screen whose content comes from a server-built
 * PortalModel. The state covers selection, category, paging, filters, confirmation fields, the
 * in-flight request and many animation clocks. Input arrives through activate, navigate, type and
 * backspace. These change the view and may return a JSON request built by confirm or queryIntent;
 * both mark the state pending and remember a random request id. refresh(next) then swaps the
 * model, matches the server's action result to that id to end the pending operation and set
 * feedback, starts claim and purchase moments, and clamps every page index to the new data.
 * advance is called once per frame to age timers and ease presses, highlights, bars, scroll and
 * popups toward their targets.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public final class PortalState {
  /**
   * Replaced only inside refresh, after the old and new models have been compared; every getter
   * below reads whichever model is current.
   */
  private PortalModel model;
  public final RewardFeed rewardFeed = new RewardFeed();
  /**
   * Language key handed to the model's media lookup in text(), so search and labels follow the
   * same language.
   */
  public String language = "pt_br";
  /**
   * By default nothing is wrapped: List::of turns the whole string into a one-line list until a
   * caller installs a real wrapper.
   */
  public java.util.function.Function<String, java.util.List<String>> wrapText =
      java.util.List::of;
  public java.util.function.Function<String, java.util.List<String>> wrapReview =
      java.util.List::of;

  /**
   * Resolves a media source to display text for the current language; filtered() searches this
   * resolved text, not the raw keys.
   */
  public String text(final String source) {
    return model.media().text(source, language);
  }

  /**
   * Pass entries whose reward turned claimed during a refresh; advance keeps only ids still
   * present in claimStarts, so each stays here about 1.6 scaled seconds.
   */
  public final Set<String> newlyClaimed = new HashSet<>();
  /**
   * Ages that start at 99 read as "long finished", so their one-shot effects stay idle until
   * refresh resets them to zero.
   */
  public double claimAge = 99.0;
  public double openAge;
  public double detailAge;
  public double modalAge;
  public double unlockAge = 99.0;
  public double levelAge = 99.0;
  public String unlockEvent = "";
  /**
   * The committed* fields copy the pending entry, request and artifact operation once a
   * correlated, non-query result reports success, and committedAge restarts.
   */
  public String committedEntry = "";
  public String committedRequest = "";
  public String committedArtifactOperation = "";
  public String committedArtifactSlot = "";
  /**
   * Set by confirm from the artifact action link matching the confirmed action, or empty when
   * there is none, and promoted to the committed pair on success.
   */
  private String pendingArtifactOperation = "";
  private String pendingArtifactSlot = "";
  public double committedAge = 99.0;
  /**
   * Request ids already committed, in insertion order; a result that repeats an id is not
   * committed twice, and the set is trimmed to 256 by evicting the oldest.
   */
  private final Set<String> committedRequests = new LinkedHashSet<>();
  /**
   * Request id of the operation in flight; a server result whose requestId equals it counts as
   * correlated in refresh.
   */
  public String pendingRequest = "";
  public String pendingEntry = "";
  public String pendingAction = "";
  public String feedback = "";
  public String pressed = "";
  /**
   * Marks a root-action submission so that a successful completion is handled like navigation and
   * its feedback text is blanked.
   */
  public boolean pendingNav;
  /**
   * Set by queryIntent; together with pendingCursor it lets refresh tell a query response apart
   * from an action result and choose the page to land on.
   */
  private boolean pendingQuery;
  private String pendingCursor = "";
  public boolean feedbackError;
  public double pendingAge;
  /**
   * Clock time at which each claimed entry's animation began; advance removes entries older than
   * 1.6 times the motion duration scale.
   */
  private final Map<String, Double> claimStarts = new LinkedHashMap<>();
  /**
   * Eased press amount per key, from 0 to 1; keys fade out and are removed once below 0.001.
   */
  private final Map<String, Double> presses = new HashMap<>();
  /**
   * Counter shared by all claims; each newly claimed entry receives the next value, so later
   * claims always get larger numbers.
   */
  private long claimSequence;

  /**
   * Returns 0 for entries never claimed in this state or pruned by refresh because they left the
   * model.
   */
  public long claimSequence(final String id) {
    return claimSequences.getOrDefault(id, 0L);
  }

  private final Map<String, Long> claimSequences = new HashMap<>();
  private final Set<String> unlockEvents = new LinkedHashSet<>();

  /**
   * Seconds since the entry's claim started, measured on the unscaled clock time; 99.0 once
   * advance has expired the start or if there is none.
   */
  public double claimTime(final String id) {
    return claimStarts.containsKey(id) ? time - claimStarts.get(id) : 99.0;
  }

  /**
   * Current eased press value for a key, 0.0 when it is not tracked.
   */
  public double press(final String key) {
    return presses.getOrDefault(key, 0.0);
  }

  /**
   * Slide distance in pixels for the navigation offset; advance decays it exponentially toward
   * zero and sets it to zero under reduced motion.
   */
  private double slide = 16.0;

  /**
   * Scales the decaying slide by the motion style's movement and rounds it, e.g. slide 16 with
   * movement 0.5 gives 8; dragon screens and reduced motion always get 0.
   */
  public int navigationOffset() {
    return model.kind().equals("dragon") || model.reducedMotion()
        ? 0
        : (int) Math.round(slide * model.motionStyle().movement());
  }

  /**
   * Restarts the general age clock that drives enter animations after a view change.
   */
  private void transition() {
    age = 0.0;
  }

  /**
   * Rows of the page being left, kept only while the cross-fade runs; advance empties it once
   * pageAge reaches 0.26 or motion is reduced.
   */
  private java.util.List<PortalModel.Entry> outgoingPage = java.util.List.of();
  private double pageAge = 1.0;

  public java.util.List<PortalModel.Entry> outgoingPage() {
    return outgoingPage;
  }

  /**
   * Cross-fade progress: the easing of pageAge / 0.26, so at pageAge 0.13 it is ease(0.5); reduced
   * motion jumps straight to 1.0.
   */
  public double pageBlend(final boolean reduced) {
    return reduced || model.reducedMotion() ? 1.0 : PresentationMotion.ease(pageAge / 0.26);
  }

  /**
   * True only while there is an outgoing page and its blend has not finished.
   */
  public boolean changingPage() {
    return !outgoingPage.isEmpty() && pageBlend(false) < 1.0;
  }

  public String category = "";
  public String selected = "";
  public String riftRoom = "";
  public String confirmation = "";
  public String query = "";
  public String input = "";
  public final ProgressionState progression = new ProgressionState();
  public final ConvergenceBrowseState convergence = new ConvergenceBrowseState();
  public final BagState bag = new BagState();
  public final InboxState inbox = new InboxState();
  /**
   * sort is 0 for server order, 1 for ascending sortValue and 2 for descending; the page indices
   * are clamped in refresh and by their prev/next keys.
   */
  public int page, categoryPage, detailPage, actionPage, requirementPage, riftRewardPage, riftRoomPage, sort;
  public int storageActionPage;
  /**
   * Entry ids picked for a storage batch action, in pick order; refresh clears them every time the
   * model changes.
   */
  public final Set<String> storageSelection = new LinkedHashSet<>();
  public boolean storageSelecting;
  /**
   * Batch actions are offered only when the model has at most 18 entries, which matches the 18-bit
   * mask built for storage-batch in activate; returns the first root batch action id or "".
   */
  public String storageBatchAction() {
    if (model.entries().size() > 18) return "";
    return model.actions().stream().map(PortalModel.Action::id)
        .filter(id -> id.equals("batch_deposit") || id.equals("batch_withdraw"))
        .findFirst().orElse("");
  }
  /**
   * An entry is selectable when it has the single-entry counterpart of the batch action ("deposit"
   * for batch_deposit, otherwise "withdraw") and the model permits it.
   */
  public boolean storageSelectable(final PortalModel.Entry e) {
    final String action = storageBatchAction().equals("batch_deposit") ? "deposit" : "withdraw";
    return e != null && e.actions().stream().anyMatch(a -> a.id().equals(action) && model.permitted(e, a));
  }
  public boolean marketInventory() {
    return model.kind().equals("market") && model.initialCategory().equals("inventory");
  }
  public String shopTab = "details";
  public int shopReviewPage;
  /**
   * When set, the first digit or dot typed into a field replaces the prefilled value instead of
   * being appended; type clears it after that first replacement.
   */
  private boolean replaceField;
  public boolean artifactCatalog;
  public int artifactCollectionPage;
  public String artifactTargetSlot = "";
  public double artifactPopupAge;

  /**
   * Entries carrying any equip_ action that are not already equipped in a slot, in model order;
   * this list backs the collection popup and its 8-per-page paging.
   */
  public java.util.List<PortalModel.Entry> artifactEntries() {
    final java.util.Set<String> equipped = new java.util.HashSet<>();
    for (final ArtifactPresentation.Slot slot : model.artifact().slots()) {
      if (!slot.entryId().isEmpty()) equipped.add(slot.entryId());
    }
    return model.entries().stream()
        .filter(e -> !equipped.contains(e.id()) && e.actions().stream().anyMatch(a -> a.id().startsWith("equip_")))
        .toList();
  }

  /**
   * The current entry, but only when it appears in the equippable list; otherwise null.
   */
  public PortalModel.Entry artifactSelection() {
    final PortalModel.Entry e = entry();
    return e != null && artifactEntries().stream().anyMatch(v -> v.id().equals(e.id())) ? e : null;
  }

  /**
   * Opens the collection popup and restarts its animations, then picks an entry for it.
   */
  private void openArtifactCollection(final String slot) {
    artifactCatalog = true;
    artifactTargetSlot = slot;
    artifactCollectionPage = 0;
    artifactPopupAge = 0.0;
    modalAge = 0.0;
    final java.util.List<PortalModel.Entry> items = artifactEntries();
    // For a target slot, the first item permitted to use "equip_" plus the slot id without its
    // first five characters is chosen, e.g. slot "slot_ring" gives "equip_ring", falling back to
    // the first item; with no slot an existing valid selection is kept.
    if (!slot.isEmpty() && !items.isEmpty()) {
      final String actionId = "equip_" + slot.substring(5);
      selected = items.stream()
          .filter(e -> e.actions().stream().anyMatch(a -> a.id().equals(actionId) && model.permitted(e, a)))
          .findFirst()
          .orElse(items.get(0))
          .id();
    } else if (artifactSelection() == null) {
      selected = items.isEmpty() ? "" : items.get(0).id();
    }
  }
  public String artifactStat = "";
  public String workshopOperation = "";
  public String artifactSub = "";
  public final java.util.Set<String> changedSubattributes = new java.util.HashSet<>();
  public int workshopCostPage;
  public int workshopComparisonPage;
  public int artifactTab, artifactPage;
  /**
   * Page count of the artifact view, 1 unless set from outside; artifact-next clamps artifactPage
   * to it.
   */
  public int artifactPages = 1;
  public boolean pending, filterOpen, rewardsOpen;
  public int rewardsPage;
  public double rewardsAge;
  public String seller = "", minPrice = "", maxPrice = "";
  /**
   * -1 means no tier filter; the filter-tier key cycles -1, 0, ... 6 and back to -1.
   */
  public int tier = -1;
  public String marketGroup = "", marketOrder = "recent";
  /**
   * marketSeal is a bit mask toggled by xor (1 official, 2 renamed); marketMinTier is -1 for none
   * and is clamped to at most 6.
   */
  public int marketSeal, marketMinTier = -1, marketTab;
  /**
   * Preview rotation in degrees, stepped by 45 by the yaw keys.
   */
  public double marketYaw = 24.0;
  public PortalModel.Entry marketMoment;
  /**
   * Snapshot of the bought entry's listing and the pre-purchase balance, taken from the model
   * before the swap so they survive the entry leaving the new data.
   */
  public MarketPresentation.Listing marketMomentListing = MarketPresentation.Listing.EMPTY;
  public String marketFeedbackSeen = "";
  public double marketFeedbackAge;
  public String marketMomentBalance = "";
  public double marketMomentAge = 99.0;
  /**
   * Cues already fired for the current purchase moment; cleared whenever a new moment starts.
   */
  public final Set<Integer> marketCues = new HashSet<>();
  public long marketHoldStart;
  /**
   * detailScroll eases toward detailScrollTarget, and advance clamps the target to the range 0 to
   * detailScrollMax on every frame.
   */
  public double detailScroll, detailScrollTarget, detailScrollMax;
  public final double[] detailScrollBox = new double[4];
  public String detailScrollFor = "";
  /**
   * storeQty stays between 1 and the offer's pack count; storePendingPacks records the packs sent
   * by confirm and becomes storeMomentPacks on success.
   */
  public int storeQty = 1, storeTab, storePendingPacks = 1, storeMomentPacks = 1;
  public double storeYaw = 24.0;
  public boolean storeReceipts;
  public PortalModel.Entry storeMoment;
  public StorePresentation.Offer storeMomentOffer = StorePresentation.Offer.EMPTY;
  public String storeMomentStore = "";
  public double storeMomentAge = 99.0;
  public final Set<Integer> storeCues = new HashSet<>();
  public long storeHoldStart;

  /**
   * Offer for the selected entry, or the EMPTY offer when nothing is selected.
   */
  public StorePresentation.Offer storeOffer() {
    final PortalModel.Entry e = entry();
    return e == null ? StorePresentation.Offer.EMPTY : model.store().offer(e.id());
  }

  /**
   * Cycle order for mkt-order; price_up maps to sort 1, price_down to sort 2 and the rest to 0.
   */
  public static final String[] MARKET_ORDERS = {"recent", "price_up", "price_down", "rarity"};

  /**
   * Market keys that change the server query; navigateNow ignores them while a request is pending.
   */
  public boolean marketQueryKey(String key) {
    return model.kind().equals("market") && (key.startsWith("mkt-group:") || key.startsWith("mkt-tier:") || key.startsWith("mkt-seal:") || key.equals("mkt-order"));
  }

  private void resetMarketFilters() {
    marketGroup = "";
    marketOrder = "recent";
    marketSeal = 0;
    marketMinTier = -1;
  }

  /**
   * time, eventAge and claimAge run on the unscaled clock; age is capped and scaled; cooldownAge
   * counts real seconds since the cooldown last changed; passProgress eases toward the pass ratio.
   */
  public double age, time, eventAge, passProgress, cooldownAge;

  /**
   * Uses the longer of the page-wide and the entry cooldown, minus elapsed time, floored at zero;
   * e.g. 30 and 45 seconds with 10 elapsed leaves 35.
   */
  public double cooldownRemaining(PortalModel.Entry e) {
    final double configured = model.cooldownSeconds();
    final double announced = e == null ? 0.0 : e.cooldownSeconds();
    return Math.max(0.0, Math.max(configured, announced) - cooldownAge);
  }

  public String cooldownLabel(PortalModel.Entry e) {
    final double remaining = cooldownRemaining(e);
    // At zero, a cooldown that still exists means the countdown ended before the server refreshed,
    // so the waiting text is shown instead of the ready text.
    if (remaining <= 0.0) {
      return model.cooldownSeconds() > 0.0 || (e != null && e.cooldownSeconds() > 0.0)
          ? "Aguardando atualização do servidor"
          : "PRONTO PARA VIAJAR";
    }
    // Rounds up to whole seconds and formats as minutes:seconds, e.g. 65.2 remaining becomes 66
    // and "@cooldown|01:06".
    final long seconds = (long) Math.ceil(remaining);
    return "@cooldown|" + String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
  }

  /**
   * Text value per field of the open action, in field order; seeded with defaults when an action
   * opens and sent as the "fields" object by confirm.
   */
  public final Map<String, String> fields = new LinkedHashMap<>();
  /**
   * Eased hover/focus amount per key, pruned once below 0.001.
   */
  private final Map<String, Double> highlights = new HashMap<>();
  /**
   * Eased bar values keyed "root:<req>", "<entry>:<req>", "storage-selection:<id>" and
   * "artifact:<id>"; refresh clears them when the screen kind changes.
   */
  private final Map<String, Double> progress = new HashMap<>();
  public long marketUsarNs; // instante do último "USAR" do preço médio (flash no campo)

  /**
   * Lets bag and inbox see the same model as both old and new, syncs the reward feed, and runs the
   * convergence, rift and market defaults in the same order that ends refresh.
   */
  public PortalState(final PortalModel value) {
    model = value;
    bag.beforeRefresh(value, value);
    inbox.beforeRefresh(value, value);
    rewardFeed.sync(value);
    if (model.isShop()) category = model.initialCategory();
    selectConvergence();
    selectRift();
    selectMarket();
  }

  /**
   * Only fills an empty market category: the model's initial category when set, otherwise the
   * catalog category.
   */
  private void selectMarket() {
    if (!model.kind().equals("market") || !category.isEmpty()) return;
    category = model.initialCategory().isEmpty() ? marketCatalogCategory() : model.initialCategory();
  }

  /**
   * Prefers "active", then "all", else "" when neither category exists.
   */
  private String marketCatalogCategory() {
    return model.categories().stream().anyMatch(c -> c.id().equals("active")) ? "active"
        : model.categories().stream().anyMatch(c -> c.id().equals("all")) ? "all" : "";
  }

  /**
   * The three management categories show the player's own listings instead of the catalog.
   */
  public boolean marketManagement() { return model.kind().equals("market") && java.util.Set.of("mine","expired","sold").contains(category); }
  public boolean marketScopeKey(String key) { return model.kind().equals("market") && (key.equals("market-manage") || key.equals("market-catalog") || key.startsWith("market-tab:")); }

  /**
   * Case-insensitive match; such categories are never picked as the convergence default, and their
   * entries cannot be selected by entry or info keys.
   */
  public static boolean isConvergenceArtifactCategory(final String id) {
    return "artifact".equalsIgnoreCase(id) || "artifacts".equalsIgnoreCase(id);
  }

  private String firstConvergenceCategory() {
    return model.categories().stream()
        .map(PortalModel.Category::id)
        .filter(id -> !isConvergenceArtifactCategory(id))
        .findFirst()
        .orElse("");
  }

  /**
   * Repairs the convergence category in order: unknown or hidden ids are dropped, and then an
   * empty or artifact category gets a default.
   */
  private void selectConvergence() {
    if (!model.kind().equals("convergence")) return;
    if (!category.isEmpty() && model.categories().stream().noneMatch(c -> c.id().equals(category))) {
      category = "";
    }
    if (ConvergenceHierarchy.hidden(model, category)) category = "";
    if ((category.isEmpty() || isConvergenceArtifactCategory(category)) && !model.categories().isEmpty()) {
      final String initial = model.initialCategory();
      // The visible initial category wins; otherwise the category of the first visible entry
      // holding either free-example fact; otherwise the first non-artifact category.
      category = !initial.isEmpty() && !ConvergenceHierarchy.hidden(model, initial) ? initial
          : model.entries().stream()
              .filter(e -> !ConvergenceHierarchy.hidden(model, e.category()))
              .filter(e -> e.facts().contains("@convergence_free_example")
                  || e.facts().contains("@convergence_free_ten"))
              .findFirst()
              .map(PortalModel.Entry::category)
              .orElse(firstConvergenceCategory());
    }
    // The category is then narrowed through ConvergenceHierarchy.leaf, and type choosing is turned
    // off when that category has no types.
    category = ConvergenceHierarchy.leaf(model, category);
    if (ConvergenceHierarchy.types(model, category).isEmpty()) convergence.choosingType = false;
    // A selection already inside the category is kept; otherwise the initial entry if it belongs
    // there, else the first filtered row, else "".
    if (entry() != null && entry().category().equals(category)) return;
    final PortalModel.Entry initial = model.entry(model.initialEntry());
    selected = initial != null && !isConvergenceArtifactCategory(initial.category())
        && initial.category().equals(category) ? initial.id()
        : filtered().stream().findFirst().map(PortalModel.Entry::id).orElse("");
  }

  /**
   * Defaults the rift category, then keeps the selection only when its entry is in that category,
   * and otherwise clears selection, room and room page.
   */
  private void selectRift() {
    if (!model.isRift()) return;
    if (category.isEmpty() && !model.categories().isEmpty()) {
      category = !model.initialCategory().isEmpty() ? model.initialCategory() : model.categories().get(0).id();
    }
    if (model.entry(selected) != null && (model.entry(selected) == null
        || model.entry(selected).category().equals(category))) {
      final PortalModel.RiftInfo info = model.entry(selected).rift();
      // "new" stays chosen only while the entry has room capacity; otherwise an unlisted room
      // falls back to the first listed room, or to the entry's roomId if none are listed.
      final boolean canCreate = info.roomsCurrent() < info.roomsMax();
      final boolean selectedNew = riftRoom.equals("new") && canCreate;
      if (!selectedNew && info.rooms().stream().noneMatch(room -> room.id().equals(riftRoom))) {
        riftRoom = info.rooms().isEmpty() ? info.roomId() : info.rooms().get(0).id();
      }
      // Room choices are the listed rooms plus one "new" slot when capacity remains, e.g. 5 rooms
      // plus new with a page size of 4 caps the page at (6 - 1) / 4 = 1.
      final int choices = info.rooms().size() + (canCreate ? 1 : 0);
      final int pageSize = model.presentation().roomPageSize();
      riftRoomPage = Math.min(riftRoomPage, Math.max(0, (choices - 1) / pageSize));
      return;
    }
    selected = "";
    riftRoom = "";
    riftRoomPage = 0;
  }

  public PortalModel model() {
    return model;
  }

  /**
   * Null when nothing matching is selected; refresh resets selected to "" when its entry is gone.
   */
  public PortalModel.Entry entry() {
    return model.entry(selected);
  }

  /**
   * Actions of the selected entry, or the page-level actions when nothing is selected.
   */
  public List<PortalModel.Action> actions() {
    return entry() == null ? model.actions() : entry().actions();
  }

  /**
   * The action whose id equals the open confirmation, or null when none matches.
   */
  public PortalModel.Action action() {
    return actions().stream().filter(a -> a.id().equals(confirmation)).findFirst().orElse(null);
  }

  /**
   * Requires no pending request, permission for the selected entry, and every field accepting its
   * current text, with a missing value checked as "".
   */
  public boolean canConfirm() {
    final PortalModel.Action a = action();
    return !pending
        && model.permitted(entry(), a)
        && a.fields().stream().allMatch(f -> f.accepts(fields.getOrDefault(f.id(), "")));
  }

  /**
   * With server search, the server has already applied query, filters and sort; otherwise
   * everything below runs locally on the model's entries.
   */
  public List<PortalModel.Entry> filtered() {
    if (model.serverSearch()) {
      // The server already applied the query; only the category scope is checked locally.
      if (model.kind().equals("market") && !model.initialCategory().isEmpty() && !category.equals(model.initialCategory())) return List.of();
      // Shops show results only on their initial category; any other category gets an empty list.
      if (model.isShop() && !category.equals(model.initialCategory())) return List.of();
      if (!model.kind().equals("convergence")) return model.entries();
      return model.entries().stream().filter(e -> !ConvergenceHierarchy.hidden(model, e.category())).toList();
    }
    // Local search folds accents and case on both sides and matches a substring of the title,
    // subtitle, description and facts joined with spaces, so "Poção" is found by "pocao".
    Stream<PortalModel.Entry> stream = model.entries().stream()
        .filter(e -> !model.kind().equals("convergence") || !ConvergenceHierarchy.hidden(model, e.category()))
        .filter(e -> (category.isEmpty() || category.equals(e.category()))
            && fold(text(e.title()) + " " + text(e.subtitle()) + " " + text(e.description()) + " "
                    + String.join(" ", e.facts().stream().map(this::text).toList()))
                .contains(fold(query)));
    // Each filter applies only if the model enables it; tier -1 matches every tier, and an
    // unparsable price excludes the entry.
    if (model.hasFilters()) {
      stream = stream.filter(e -> (!model.filters().seller() || fold(e.seller()).contains(fold(seller)))
          && (!model.filters().tier() || tier < 0 || e.tier() == tier)
          && (!model.filters().price() || inPriceRange(e)));
    }
    if (sort == 1) stream = stream.sorted(Comparator.comparing(PortalModel.Entry::sortValue));
    else if (sort == 2) stream = stream.sorted(Comparator.comparing(PortalModel.Entry::sortValue).reversed());
    return stream.toList();
  }

  /**
   * Position of the row with the id, or -1 when absent.
   */
  private static int indexOf(final List<PortalModel.Entry> rows, final String id) {
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).id().equals(id)) return i;
    }
    return -1;
  }

  /**
   * NFD decomposition followed by removal of combining marks and root-locale lowercasing, e.g.
   * "Ação" becomes "acao".
   */
  private static String fold(final String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  /**
   * An empty bound is open; a bound that fails to parse makes the entry fail the filter instead of
   * throwing.
   */
  private boolean inPriceRange(final PortalModel.Entry e) {
    try {
      return (minPrice.isEmpty()
              || e.sortValue().compareTo(PortalModel.decimal(minPrice)) >= 0)
          && (maxPrice.isEmpty()
              || e.sortValue().compareTo(PortalModel.decimal(maxPrice)) <= 0);
    } catch (final RuntimeException ex) {
      return false;
    }
  }

  /**
   * Empty bounds pass; otherwise both must be non-negative and min must not exceed max, so min
   * "10" and max "5" is invalid, as is any text the decimal parser rejects.
   */
  public boolean validPriceRange() {
    try {
      return (minPrice.isEmpty()
              || maxPrice.isEmpty()
              || PortalModel.decimal(minPrice).compareTo(PortalModel.decimal(maxPrice)) <= 0)
          && (minPrice.isEmpty() || PortalModel.decimal(minPrice).signum() >= 0)
          && (maxPrice.isEmpty() || PortalModel.decimal(maxPrice).signum() >= 0);
    } catch (final RuntimeException e) {
      return false;
    }
  }

  /**
   * Applies a new server model. Results are matched against the old model and the pending request
   * first, the model is swapped at the single assignment, and everything after clamps and
   * reselects against the new data.
   */
  public void refresh(final PortalModel next) {
    // An equal model changes nothing, so a repeated identical push keeps timers, selection and the
    // pending state.
    if (model.equals(next)) return;
    bag.beforeRefresh(model, next);
    inbox.beforeRefresh(model, next);
    // When neither bag nor inbox supports the new model, only storage and market inventory screens
    // drop the open confirmation; with support, confirmation and fields always clear but input is
    // kept.
    if (!(BagState.supports(next) || InboxState.supports(next))) {
      if (model.isStorage() || marketInventory()) {
        confirmation = "";
        input = "";
        fields.clear();
      }
    } else {
      confirmation = "";
      fields.clear();
    }
    storageSelection.clear();
    storageSelecting = false;
    // Progression state resets when support appears or disappears, or when mastery differs between
    // two supported models.
    final boolean progressionChanged =
        ProgressionModel.supports(model) != ProgressionModel.supports(next)
            || ProgressionModel.supports(model)
                && ProgressionModel.supports(next)
                && new ProgressionModel(model).mastery() != new ProgressionModel(next).mastery();
    if (progressionChanged) progression.reset();
    outgoingPage = java.util.List.of();
    pageAge = 1.0;
    final boolean newEvent = !next.eventId().equals(model.eventId());
    final boolean changedKind = !next.kind().equals(model.kind());
    // Only entries present before and turning claimed now animate; each gets a start time on the
    // state clock and the next claim sequence number.
    if (!changedKind && next.isPass()) {
      for (final PortalModel.Entry e : next.entries()) {
        final PortalModel.Entry old = model.entry(e.id());
        if (old != null && !old.passReward().state().equals("claimed")
            && e.passReward().state().equals("claimed")) {
          newlyClaimed.add(e.id());
          claimStarts.put(e.id(), time);
          claimSequences.put(e.id(), claimSequence += 1L);
          claimAge = 0.0;
        }
      }
    }
    // The unlock effect plays once per event id; unlockEvents keeps at most 256 ids, evicting the
    // oldest.
    if (!changedKind && next.isPass() && !model.pass().owned()
        && next.pass().owned() && !next.eventId().isBlank()
        && unlockEvents.add(next.eventId())) {
      unlockAge = 0.0;
      unlockEvent = next.eventId();
      if (unlockEvents.size() > 256) unlockEvents.remove(unlockEvents.iterator().next());
    }
    if (!changedKind && next.isPass() && next.pass().level() > model.pass().level()) {
      levelAge = 0.0;
    }
    final PortalActionResult result = next.actionResult();
    // A result is correlated only while a request is in flight and its requestId matches exactly.
    final boolean correlated = !pendingRequest.isEmpty()
        && result.requestId().equals(pendingRequest);
    // Successful equip, unequip, upgrade, reveal or reroll on the artifacts screen returns the
    // view to the equipment overview after the swap.
    final boolean returnToEquipment = !changedKind
        && model.kind().equals("artifacts") && correlated && result.outcome().equals("success")
        && (pendingAction.startsWith("equip_") || pendingAction.equals("unequip")
            || java.util.Set.of("equip", "unequip", "upgrade", "reveal", "reroll")
                .contains(pendingArtifactOperation));
    // A pending query is answered by its correlated result or by any revision change.
    final boolean queryResponse = pendingQuery
        && (correlated || !next.revision().equals(model.revision()));
    // When the query asked for the old model's previous cursor, the view lands on the last page of
    // the new batch.
    final boolean previousBatch = queryResponse
        && !pendingCursor.isEmpty()
        && pendingCursor.equals(model.previousCursor());
    // The add call fails for an already committed id, so the commit block runs once per request.
    if (correlated && !pendingQuery && result.outcome().equals("success")
        && committedRequests.add(result.requestId())) {
      committedEntry = pendingEntry;
      committedRequest = result.requestId();
      committedAge = 0.0;
      committedArtifactOperation = pendingArtifactOperation;
      committedArtifactSlot = pendingArtifactSlot;
      changedSubattributes.clear();
      final ArtifactPresentation.Selected before = model.artifact().selected();
      final ArtifactPresentation.Selected after = next.artifact().selected();
      // Only when the same artifact stays selected, each new subattribute with no equal
      // counterpart before is marked as changed.
      if (before != null && after != null && before.id().equals(after.id())) {
        for (final ArtifactPresentation.Subattribute sub : after.subattributes()) {
          if (before.subattributes().stream().noneMatch(prior -> prior.equals(sub))) {
            changedSubattributes.add(sub.id());
          }
        }
      }
      if (committedRequests.size() > 256) committedRequests.remove(committedRequests.iterator().next());
    }
    final PortalModel.Entry claimed = next.entry(pendingEntry);
    // A pass claim counts as done once the claimed entry shows the claimed state, even without a
    // correlated result.
    final boolean legacyClaim = next.isPass()
        && pendingAction.equals("claim") && claimed != null
        && claimed.passReward().state().equals("claimed");
    // A correlated result ends the operation unless it is a successful pass claim whose entry
    // exists but is not claimed yet; then the state keeps waiting for the claimed state.
    final boolean terminal = correlated && (result.outcome().equals("error")
        || !next.isPass() || !pendingAction.equals("claim")
        || claimed == null || legacyClaim);
    // These kinds only finish a pending operation on a correlated result.
    final boolean strictAcknowledgement = model.isChallenge()
        || model.isShop()
        || model.isRift() || model.kind().equals("artifacts") || model.kind().equals("market");
    if (pending && (terminal || legacyClaim || queryResponse
        || !strictAcknowledgement && result.requestId().isEmpty() && (next.status().equals("error")
        || next.status().equals("success") && newEvent))) {
      // Navigation-like operations show no text on success; errors keep their message.
      final boolean navegacao = queryResponse || pendingNav || navegacao(pendingEntry, pendingAction);
      pendingNav = false;
      pending = false;
      pendingQuery = false;
      pendingRequest = "";
      // Feedback comes from the correlated result when there is one, otherwise from the model's
      // own message and status.
      feedback = correlated ? result.message() : next.message();
      feedbackError = correlated
          ? result.outcome().equals("error") : next.status().equals("error");
      confirmation = "";
      input = "";
      fields.clear();
      if (navegacao && !feedbackError) feedback = "";
    }
    // Cooldown restarts on a kind change, a new page-wide cooldown, or any entry that is new or
    // whose cooldown differs.
    final boolean cooldownChanged = changedKind || model.cooldownSeconds() != next.cooldownSeconds()
        || next.entries().stream().anyMatch(e ->
            model.entry(e.id()) == null || model.entry(e.id()).cooldownSeconds() != e.cooldownSeconds());
    // On rewards screens, the selected row's index in the old list is remembered so a vanished
    // selection can move to the row now at that position.
    final int rewardCursor = changedKind || !model.kind().equals("rewards") || selected.isEmpty()
        ? -1 : indexOf(filtered(), selected);
    // A confirmed purchase captures the bought entry from the pre-refresh model.
    if (correlated && !pendingQuery && result.outcome().equals("success")
        && model.kind().equals("market") && pendingAction.equals("buy")) {
      // The bought entry, its listing and the balance are read from the old model, so the moment
      // still shows if the purchase removed the entry.
      final PortalModel.Entry bought = model.entry(pendingEntry);
      if (bought != null) {
        marketMoment = bought;
        marketMomentListing = model.market().listing(bought.id());
        marketMomentBalance = model.market().balance();
        marketMomentAge = 0.0;
        marketCues.clear();
      }
    }
    // A successful store purchase copies the packs confirm sent and resets the quantity picker to
    // 1.
    if (correlated && !pendingQuery && result.outcome().equals("success")
        && model.store().present() && pendingAction.equals("buy")) {
      final PortalModel.Entry bought = model.entry(pendingEntry);
      if (bought != null) {
        storeMoment = bought;
        storeMomentOffer = model.store().offer(bought.id());
        storeMomentStore = model.store().store();
        storeMomentPacks = storePendingPacks;
        storeMomentAge = 0.0;
        storeCues.clear();
        storeQty = 1;
      }
    }
    // Switching to another store within the same kind resets the store view to the new store's
    // initial category.
    final boolean storeSwitched = !changedKind && model.store().present() && next.store().present()
        && !model.store().store().equals(next.store().store());
    // From here on, every model read sees the new data.
    model = next;
    rewardFeed.sync(next);
    if (cooldownChanged) cooldownAge = 0.0;
    if (storeSwitched) {
      category = next.initialCategory();
      selected = "";
      query = "";
      page = 0;
      storeQty = 1;
      storeTab = 0;
      storeReceipts = false;
      storeMoment = null;
    }
    // Entering a market hub takes the server's category and clears local filters.
    if (correlated && next.kind().equals("market")
        && java.util.Set.of("browse_market", "browse_inventory", "browse_manage").contains(pendingAction)) {
      // Market hub navigation adopts the server's category and clears every local filter, sort and
      // page.
      category = next.initialCategory(); selected = ""; maxPrice = ""; minPrice = ""; seller = "";
      query = ""; tier = -1; actionPage = 0; detailPage = 0; page = 0; sort = 0;
      resetMarketFilters(); marketTab = 0;
    }
    // A committed equipment operation returns to the equipment overview.
    if (returnToEquipment) {
      selected = ""; artifactCatalog = false; artifactTargetSlot = ""; actionPage = 0;
      artifactStat = ""; artifactPage = 0;
      // Upgrade, reveal and reroll also switch to artifact tab 2.
      if (java.util.Set.of("upgrade", "reveal", "reroll").contains(pendingArtifactOperation)) {
        artifactTab = 2;
      }
    }
    // Sequence numbers are dropped for entries no longer in the model.
    claimSequences.keySet().removeIf(id -> model.entry(id) == null);
    if (newEvent) eventAge = 0.0;
    // A different screen kind resets selection, filters, moments, animations and any pending
    // request.
    if (changedKind) {
      storeMoment = null;
      storeReceipts = false;
      storeQty = 1;
      storeTab = 0;
      resetMarketFilters();
      marketTab = 0;
      marketMoment = null;
      rewardsOpen = false;
      rewardsPage = 0;
      selected = "";
      category = "";
      query = "";
      page = 0;
      riftRewardPage = 0;
      progress.clear();
      eventAge = 0.0;
      filterOpen = false;
      maxPrice = "";
      minPrice = "";
      seller = "";
      tier = -1;
      modalAge = 0.0;
      detailAge = 0.0;
      openAge = 0.0;
      age = 0.0;
      newlyClaimed.clear();
      claimStarts.clear();
      pending = false;
      pendingRequest = "";
      confirmation = "";
    }
    // A selection whose entry vanished is cleared here, before the rewards cursor may pick a
    // replacement.
    if (model.entry(selected) == null) selected = "";
    if (rewardCursor >= 0 && selected.isEmpty()) {
      final List<PortalModel.Entry> rows = filtered();
      if (!rows.isEmpty()) {
        // The same index is clamped to the new list, e.g. old index 3 with 2 rows left selects row
        // 1, and the detail animation restarts.
        selected = rows.get(Math.min(rewardCursor, rows.size() - 1)).id();
        detailAge = 0.0;
      }
    }
    if (changedKind) {
      artifactCatalog = false;
      artifactTargetSlot = "";
      artifactPopupAge = 0.0;
      workshopOperation = "";
      artifactSub = "";
      artifactStat = "";
      workshopComparisonPage = 0;
      workshopCostPage = 0;
      artifactCollectionPage = 0;
      artifactPage = 0;
      artifactTab = 0;
      changedSubattributes.clear();
    }
    // Collection pages hold 8 entries, so 17 entries allow pages 0 to 2.
    artifactCollectionPage = Math.min(artifactCollectionPage,
        Math.max(0, (artifactEntries().size() - 1) / 8));
    if (model.artifact().stats().stream().noneMatch(v -> v.id().equals(artifactStat))) artifactStat = "";
    if (model.categories().stream().noneMatch(c -> c.id().equals(category))) category = "";
    // Clamps to the last page of the filtered list, e.g. 25 rows with a page size of 10 allow
    // pages 0 to 2; an empty list gives 0.
    page = Math.min(page, Math.max(0, (filtered().size() - 1) / model.pageSize()));
    final int categoryPageSize = model.presentation().categoryPageSize();
    categoryPage = Math.min(categoryPage, Math.max(0, (model.categories().size() - 1) / categoryPageSize));
    final int rewardPageSize = model.presentation().rewardPageSize();
    // Reward pages are ceil(count / size), e.g. 7 rewards at 3 per page give 3 pages, so the index
    // stays in 0..2; no entry gives 0 and the clamp gives 0.
    final int rewardPages = entry() == null ? 0
        : (entry().riftRewards().size() + rewardPageSize - 1) / rewardPageSize;
    riftRewardPage = Math.min(riftRewardPage, Math.max(0, rewardPages - 1));
    // A successful query response goes to page 0, or to the last page when it fetched the previous
    // batch; an error leaves the page alone.
    if (queryResponse && !result.outcome().equals("error")) {
      page = previousBatch ? Math.max(0, (filtered().size() - 1) / model.pageSize()) : 0;
    }
    // A confirmation whose action no longer exists is closed with its fields.
    if (!confirmation.isEmpty() && action() == null) {
      confirmation = "";
      fields.clear();
    }
    if (changedKind) {
      convergence.choosingType = false;
      convergence.typePage = convergence.entryPage = convergence.rootPage = 0;
      if (model.isShop()) {
        category = model.initialCategory();
      }
    }
    // Defaults run last and in the constructor's order, so they see the fully repaired category
    // and selection.
    selectConvergence();
    selectRift();
    selectMarket();
  }

  public void advance(double delta, final String hover, final String focus, boolean reduced) {
    // committedAge advances on the clamped, duration-scaled step, and only for usable deltas.
    if (Double.isFinite(delta) && delta >= 0.0) committedAge += Math.min(0.25, delta) / model.motionStyle().durationScale();
    // Non-finite or negative steps are ignored.
    if (!Double.isFinite(delta) || delta < 0.0) {
      return;
    }
    // Steps are capped at 0.25 s so a long stall does not jump every animation to its end.
    bag.advance(Math.min(0.25, delta));
    inbox.advance(Math.min(0.25, delta));
    final double raw = Math.min(0.25, delta);
    // visual is the capped step divided by the motion duration scale, e.g. 0.1 s at scale 2
    // advances visual clocks by 0.05.
    final double visual = raw / model.motionStyle().durationScale();
    // These ages are capped at 2.0; unlockAge and levelAge grow without limit.
    age = Math.min(2.0, age + visual);
    openAge = Math.min(2.0, openAge + visual);
    detailAge = Math.min(2.0, detailAge + visual);
    modalAge = Math.min(2.0, modalAge + visual);
    rewardsAge = Math.min(2.0, rewardsAge + visual);
    unlockAge += visual;
    levelAge += visual;
    time += raw;
    eventAge += raw;
    claimAge += raw;
    // The cooldown uses the uncapped delta so the countdown keeps to real time after a long frame.
    cooldownAge += delta;
    marketMomentAge += raw;
    storeMomentAge += raw;
    // The market feedback age restarts whenever the feedback text changes, and otherwise counts
    // up.
    if (!Objects.equals(feedback, marketFeedbackSeen)) {
      marketFeedbackSeen = feedback;
      marketFeedbackAge = 0.0;
    } else {
      marketFeedbackAge += raw;
    }
    // The model can force reduced motion even when the caller does not.
    reduced |= model.reducedMotion();
    rewardFeed.advance(model, raw, reduced);
    pageAge += visual;
    // The outgoing page is dropped once its 0.26 s blend is over.
    if (reduced || pageAge >= 0.26) outgoingPage = java.util.List.of();
    // Slide decays by exp(-22 × visual) each frame, e.g. visual 0.05 keeps about a third, so 16
    // becomes about 5.3.
    slide = reduced ? 0.0 : slide * Math.exp(-visual * 22.0);
    final double popupTarget = artifactCatalog ? 1.0 : 0.0;
    // The collection popup eases toward 1 when open and 0 when closed at rate 16, or jumps there
    // under reduced motion.
    artifactPopupAge = reduced ? popupTarget : artifactPopupAge
        + (popupTarget - artifactPopupAge) * (1.0 - Math.exp(-visual * 16.0));
    detailScrollTarget = Math.max(0.0, Math.min(detailScrollMax, detailScrollTarget));
    // Scroll snaps to the target when within 0.3 pixels or under reduced motion, otherwise eases
    // at rate 14 on the unscaled step.
    detailScroll = reduced || Math.abs(detailScrollTarget - detailScroll) < 0.3 ? detailScrollTarget
        : detailScroll + (detailScrollTarget - detailScroll) * (1.0 - Math.exp(-raw * 14.0));
    // Claim starts expire 1.6 × duration scale seconds after they began, which also removes them
    // from newlyClaimed.
    claimStarts.entrySet().removeIf(e -> time - e.getValue() > 1.6 * model.motionStyle().durationScale());
    newlyClaimed.retainAll(claimStarts.keySet());
    // After 15 real seconds without an answer a warning replaces the feedback; the request stays
    // pending.
    if (pending) {
      pendingAge += delta;
      if (pendingAge >= 15.0) {
        feedback = "Servidor ainda não confirmou. Não repita a operação.";
        feedbackError = true;
      }
    }
    // The pressed key eases toward 1 with a 0.025 s time constant and released keys fall toward 0
    // with 0.045 s; e.g. a 0.025 s frame covers about 63% of the gap.
    final java.util.HashSet<String> pressKeys = new java.util.HashSet<>(presses.keySet());
    pressKeys.add(pressed);
    for (final String k : pressKeys) {
      if (k.isEmpty()) continue;
      final double target = k.equals(pressed) ? 1.0 : 0.0;
      double v = presses.getOrDefault(k, 0.0);
      v += (target - v) * (reduced ? 1.0 : 1.0 - Math.exp(-raw / (target > 0.0 ? 0.025 : 0.045)));
      if (v < 0.001 && target == 0.0) presses.remove(k); else presses.put(k, v);
    }
    // Hovered or focused keys ease toward 1 and others toward 0 at rate 15; empty keys are
    // skipped.
    final java.util.Set<String> keys = new java.util.HashSet<>(highlights.keySet());
    keys.add(hover);
    keys.add(focus);
    for (final String k : keys) {
      if (k.isEmpty()) continue;
      final double target = k.equals(hover) || k.equals(focus) ? 1.0 : 0.0;
      double v = highlights.getOrDefault(k, 0.0);
      v += (target - v) * (reduced ? 1.0 : 1.0 - Math.exp(-raw * 15.0));
      if (v < 0.001 && target == 0.0) highlights.remove(k); else highlights.put(k, v);
    }
    // Pass progress eases toward the model's ratio at rate 9.
    passProgress = reduced ? model.pass().ratio() : passProgress
        + (model.pass().ratio() - passProgress) * (1.0 - Math.exp(-raw * 9.0));
    if (model.isStorage()) {
      // Bars of entries that left the model are dropped; 18 is the length of the
      // "storage-selection:" prefix.
      progress.keySet().removeIf(k -> k.startsWith("storage-selection:")
          && model.entry(k.substring(18)) == null);
      for (final PortalModel.Entry e : model.entries()) {
        // Selection bars move at twice the visual step, so they settle faster than requirement
        // bars.
        animateProgress("storage-selection:" + e.id(),
            storageSelection.contains(e.id()) ? 1.0 : 0.0, visual * 2.0, reduced);
      }
    }
    // Page-level requirement bars, followed by the selected entry's requirement bars.
    for (final PortalModel.Requirement r : model.requirements()) {
      animateProgress("root:" + r.id(), r.ratio(), raw, reduced);
    }
    if (entry() != null) {
      for (final PortalModel.Requirement r : entry().requirements()) {
        animateProgress(selected + ":" + r.id(), r.ratio(), raw, reduced);
      }
    }
    // Evolution progress is level / maxLevel, e.g. 3 of 10 gives 0.3; a maxLevel of 0 gives 0.
    final var artifact = model.artifact().selected();
    if (artifact != null) {
      final var evolution = artifact.evolution();
      animateProgress("artifact:" + artifact.id(),
          evolution.maxLevel() > 0 ? (double) evolution.level() / evolution.maxLevel() : 0.0,
          raw, reduced);
    }
  }

  /**
   * Exponential approach at rate 9 from the stored value, starting at 0 for a new key, or the
   * target itself under reduced motion.
   */
  private void animateProgress(final String key, final double target, final double dt, final boolean reduced) {
    final double v = progress.getOrDefault(key, 0.0);
    progress.put(key, reduced ? target : v + (target - v) * (1.0 - Math.exp(-dt * 9.0)));
  }

  public double progress(final String key) {
    return progress.getOrDefault(key, 0.0);
  }

  public double highlight(final String key) {
    return highlights.getOrDefault(key, 0.0);
  }

  public void navigate(final String key) {
    // On bag screens, bg- keys go to the bag first and stop here when it handles them.
    if (BagState.supports(model) && key.startsWith("bg-") && bag.navigate(this, key)) return;
    // While the rewards popup is open it takes every key, and it closes itself if the selected
    // entry disappeared.
    if (rewardsOpen) {
      if (key.equals("back") || key.equals("rewards-close")) {
        rewardsOpen = false;
        rewardsPage = 0;
      } else if (key.equals("rewards-next")) {
        rewardsPage++;
      } else if (key.equals("rewards-prev")) {
        rewardsPage = Math.max(0, rewardsPage - 1);
      }
      if (entry() == null) rewardsOpen = false;
      return;
    }
    // The rewards popup opens only for an entry that has rift rewards.
    if (key.equals("rewards-open")) {
      if (entry() != null && !entry().riftRewards().isEmpty()) {
        rewardsOpen = true;
        rewardsPage = 0;
        rewardsAge = 0;
        input = "";
      }
      return;
    }
    // Convergence state gets the next chance; on convergence screens, keys are then dropped while
    // pending or when they target a blocked category.
    if (convergence.navigate(this, key)) return;
    if (model.kind().equals("convergence")) {
      if (pending) return;
      if (key.startsWith("entry:")) {
        final PortalModel.Entry target = model.entry(key.substring(6));
        if (target != null && ConvergenceHierarchy.blocked(model, target.category())) return;
      }
      if (key.startsWith("category:")) {
        final String id = key.substring(9);
        if (ConvergenceHierarchy.blocked(model, id)) return;
        // Type choosing starts only for a root category that has types.
        convergence.choosingType = ConvergenceHierarchy.root(model, id).equals(id)
            && !ConvergenceHierarchy.types(model, id).isEmpty();
        convergence.typePage = convergence.entryPage = 0;
      }
    }
    if (progression.navigate(this, key)) return;
    // Any action key on a progression screen starts a review before normal handling.
    if (ProgressionModel.supports(model) && key.startsWith("action:") && !pending) {
      progression.beginReview();
    }
    // The pets and artifact categories are not real convergence categories for this list, so their
    // keys end here.
    if (model.kind().equals("convergence") && (key.equals("category:pets")
        || key.startsWith("category:") && isConvergenceArtifactCategory(key.substring(9)))) return;
    // Keep the page being left so it can cross-fade into the new one.
    final boolean paging = !model.kind().equals("reward") && !model.kind().equals("limit");
    final boolean pageKey = key.equals("next") || key.equals("prev") || key.startsWith("category:");
    // Rows of the current page are captured before navigation so they can fade out.
    final java.util.List<PortalModel.Entry> before = paging && pageKey
        ? filtered().stream().skip((long) page * model.pageSize()).limit(model.pageSize()).toList()
        : java.util.List.of();
    final int oldPage = page;
    final String oldCategory = category;
    navigateNow(key);
    selectConvergence();
    selectRift();
    // The fade starts only when the page number or the category really changed.
    if (paging && pageKey && (oldPage != page || !oldCategory.equals(category))) {
      outgoingPage = java.util.List.copyOf(before);
      pageAge = 0.0;
    }
  }

  private void navigateNow(final String key) {
    // Market scope keys are refused while pending and accept only the catalog category or one of
    // the three management categories; "market-tab:" is 11 characters.
    if (marketScopeKey(key)) {
      if (pending) return;
      final String next = key.equals("market-manage") ? "mine"
          : key.equals("market-catalog") ? marketCatalogCategory() : key.substring(11);
      if (!next.equals(marketCatalogCategory()) && !java.util.Set.of("mine","expired","sold").contains(next)) return;
      // Changing scope clears every filter, the search, paging and any open confirmation or
      // selection.
      category = next; input = ""; confirmation = ""; selected = ""; maxPrice = ""; minPrice = ""; seller = ""; query = "";
      tier = -1; actionPage = 0; detailPage = 0; page = 0; sort = 0; filterOpen = false;
      modalAge = 0; resetMarketFilters(); return;
    }
    // Every mkt- key ends here, handled or not, and query-changing ones are refused while pending.
    if (model.kind().equals("market") && key.startsWith("mkt-")) {
      if (pending && marketQueryKey(key)) return;
      // "all" clears the group; choosing the current tier again clears it and a non-number is
      // ignored; seals toggle bits 1 and 2; order steps through MARKET_ORDERS and maps to sort,
      // e.g. recent becomes price_up with sort 1.
      if (key.startsWith("mkt-group:")) { String g = key.substring(10); marketGroup = g.equals("all") ? "" : g; page = 0; selected = ""; }
      else if (key.startsWith("mkt-tier:")) { try { int n = Integer.parseInt(key.substring(9)); marketMinTier = marketMinTier == n ? -1 : Math.max(-1, Math.min(6, n)); } catch (NumberFormatException ignored) {} page = 0; selected = ""; }
      else if (key.equals("mkt-seal:official")) { marketSeal ^= 1; page = 0; selected = ""; }
      else if (key.equals("mkt-seal:renamed")) { marketSeal ^= 2; page = 0; selected = ""; }
      else if (key.equals("mkt-order")) { final int i = java.util.Arrays.asList(MARKET_ORDERS).indexOf(marketOrder); marketOrder = MARKET_ORDERS[(i + 1) % MARKET_ORDERS.length]; sort = marketOrder.equals("price_up") ? 1 : marketOrder.equals("price_down") ? 2 : 0; page = 0; }
      else if (key.equals("mkt-tab:item")) marketTab = 0;
      else if (key.equals("mkt-tab:char")) marketTab = 1;
      else if (key.equals("mkt-yaw:-")) marketYaw -= 45;
      else if (key.equals("mkt-yaw:+")) marketYaw += 45;
      else if (key.equals("mkt-price:min")) input = "filter:min";
      else if (key.equals("mkt-price:max")) input = "filter:max";
      else if (key.equals("mkt-moment:close")) marketMoment = null;
      else if (key.startsWith("mkt-qty:") && action() != null) {
        // Quantity keys step the amount field by one or jump to its maximum, then clamp it to the
        // field's bounds.
        final PortalModel.Field f = action().fields().stream().filter(x -> x.id().equals("amount")).findFirst().orElse(null);
        if (f != null) {
          BigDecimal v = f.min();
          // An unparsable current amount falls back to the field minimum before the step.
          try { v = PortalModel.decimal(fields.getOrDefault("amount", f.value())); } catch (IllegalArgumentException ignored) {}
          if (key.equals("mkt-qty:max")) v = f.max(); else if (key.equals("mkt-qty:+")) v = v.add(BigDecimal.ONE); else if (key.equals("mkt-qty:-")) v = v.subtract(BigDecimal.ONE);
          fields.put("amount", v.max(f.min()).min(f.max()).toPlainString()); input = "";
        }
      } else if (key.equals("mkt-price:use") && action() != null && entry() != null) {
        final MarketPresentation.Listing l = model.market().listing(entry().id());
        // The average price is scaled by the chosen amount relative to the maximum amount.
        final PortalModel.Field f = action().fields().stream().filter(x -> x.id().equals("price")).findFirst().orElse(null);
        // Needs price history and a price field; e.g. an average of 1000 with amount 3 of a
        // maximum of 10 gives 300.
        if (l.hasHistory() && f != null) {
          BigDecimal base = new BigDecimal(l.avg());
          final PortalModel.Field qtd = action().fields().stream().filter(x -> x.id().equals("amount")).findFirst().orElse(null);
          if (qtd != null && qtd.max().signum() > 0) {
            // Scaling is skipped when the amount field is missing or its maximum is not positive,
            // and an unparsable amount keeps the plain average.
            try { base = base.multiply(PortalModel.decimal(fields.getOrDefault("amount", qtd.value()))).divide(qtd.max(), 8, RoundingMode.HALF_UP); } catch (IllegalArgumentException ignored) {}
          }
          // The price is rounded to a whole number and clamped to the price field's bounds;
          // marketUsarNs stamps the moment for the field flash.
          fields.put("price", base.setScale(0, RoundingMode.HALF_UP).max(f.min()).min(f.max()).toPlainString());
          input = ""; marketUsarNs = System.nanoTime();
        }
      }
      return;
    }
    // Storage root actions are paged 3 at a time.
    if (key.equals("storage-actions-prev")) { storageActionPage = Math.max(0, storageActionPage - 1); return; }
    if (key.equals("storage-actions-next")) { storageActionPage = Math.min(storageActionPage + 1, Math.max(0, (model.actions().size() - 1) / 3)); return; }
    // "workshop-operation:" is 19 characters; choosing an operation restarts its cost paging.
    if (key.startsWith("workshop-operation:")) { workshopOperation = key.substring(19); workshopCostPage = 0; return; }
    // Opening a subattribute also preselects the first workshop operation linked to it, when one
    // exists.
    if (key.startsWith("artifact-sub:")) { artifactSub = key.substring(13); artifactPage = 0; model.artifact().actions().stream().filter(link -> link.subattributeId().equals(artifactSub)).findFirst().ifPresent(link -> { workshopOperation = link.id(); workshopCostPage = 0; }); transition(); return; }
    if (key.equals("artifact-sub-back")) { artifactSub = ""; artifactPage = 0; transition(); return; }
    if (key.equals("workshop-cost-next")) { workshopCostPage++; return; }
    if (key.equals("workshop-cost-prev")) { workshopCostPage = Math.max(0, workshopCostPage - 1); return; }
    if (key.equals("workshop-comparison-next")) { workshopComparisonPage++; return; }
    if (key.equals("workshop-comparison-prev")) { workshopComparisonPage = Math.max(0, workshopComparisonPage - 1); return; }
    // Both keys toggle the collection popup, opening it without a target slot.
    if (key.equals("artifact-catalog") || key.equals("artifact-pick")) {
      if (artifactCatalog) {
        artifactCatalog = false;
        artifactTargetSlot = "";
      } else {
        openArtifactCollection("");
      }
      return;
    }
    if (key.startsWith("artifact-slot:")) {
      final String id = key.substring(14);
      final ArtifactPresentation.Slot slot = model.artifact().slots().stream()
          .filter(s -> s.id().equals(id)).findFirst().orElse(null);
      if (slot == null) return;
      // An occupied slot selects its equipped entry; an empty unlocked slot opens the collection
      // for that slot; locked slots do nothing.
      if (slot.occupied()) { selected = slot.entryId(); artifactCatalog = false; artifactTargetSlot = ""; }
      else if (!slot.locked()) openArtifactCollection(id);
      return;
    }
    if (key.equals("artifact-collection-prev")) { artifactCollectionPage = Math.max(0, artifactCollectionPage - 1); return; }
    // Collection pages hold 8 entries.
    if (key.equals("artifact-collection-next")) { artifactCollectionPage = Math.min(Math.max(0, (artifactEntries().size() - 1) / 8), artifactCollectionPage + 1); return; }
    if (key.startsWith("artifact-stat:")) { artifactStat = key.substring(14); artifactPage = 0; transition(); return; }
    if (key.equals("artifact-stat-back")) { artifactStat = ""; artifactPage = 0; transition(); return; }
    if (key.startsWith("artifact-tab:")) { artifactTab = Integer.parseInt(key.substring(13)); artifactPage = 0; artifactStat = ""; artifactSub = ""; transition(); return; }
    if (key.equals("artifact-prev")) { artifactPage = Math.max(0, artifactPage - 1); return; }
    if (key.equals("artifact-next")) { artifactPage = Math.min(Math.max(0, artifactPages - 1), artifactPage + 1); return; }
    if (key.equals("artifact-actions-prev")) { actionPage = Math.max(0, actionPage - 1); return; }
    if (key.equals("artifact-actions-next")) { actionPage = Math.min(actionPage + 1, Math.max(0, (model.artifact().actions().size() - 1) / 3)); return; }
    // While a request is pending, action, claim and field keys are ignored; the view-only keys
    // above still work.
    if (pending && (key.startsWith("action:") || key.startsWith("claim:") || key.startsWith("field:"))) return;
    if (key.equals("filters")) { filterOpen = true; modalAge = 0; input = ""; transition(); return; }
    // While the filter modal is open, only its own keys act; apply is refused for an invalid price
    // range, while back closes without checking.
    if (filterOpen) {
      if (key.equals("back") || key.equals("apply-filters")) {
        if (!key.equals("back") && !validPriceRange()) return;
        filterOpen = false;
        input = "";
        page = 0;
        age = 0;
      } else if (key.equals("clear-filters")) { minPrice = ""; maxPrice = ""; seller = ""; tier = -1; query = ""; page = 0; }
      else if (key.equals("filter-tier")) { tier = tier == 6 ? -1 : tier + 1; page = 0; }
      else if (key.startsWith("filter:")) input = key;
      return;
    }
    // Back unwinds one layer at a time: the confirmation, then the collection popup, then a
    // subattribute or stat view, and finally the selection with its rift room and pages.
    if (key.equals("back")) {
      if (!confirmation.isEmpty()) {
        final boolean inventorySale = marketInventory() && confirmation.equals("sell_inventory");
        confirmation = "";
        // While pending, the confirmation closes but its fields are kept; leaving an inventory
        // sale also drops the selection.
        if (!pending) { fields.clear(); if (inventorySale) selected = ""; }
      } else if (artifactCatalog) {
        artifactCatalog = false; artifactTargetSlot = "";
      } else if (selected.isEmpty() && !artifactSub.isEmpty()) {
        artifactSub = ""; artifactPage = 0;
      } else if (selected.isEmpty() && !artifactStat.isEmpty()) {
        artifactStat = ""; artifactPage = 0;
      } else {
        selected = ""; riftRoom = ""; riftRewardPage = 0; riftRoomPage = 0;
      }
      input = ""; detailAge = 0; transition();
      return;
    }
    // With a confirmation open, only review paging, field focus and quantity steps act; every
    // other key is ignored.
    if (!confirmation.isEmpty()) {
      if (model.isShop() && key.equals("shop-review-prev")) {
        shopReviewPage = Math.max(0, shopReviewPage - 1);
      } else if (model.isShop() && key.equals("shop-review-next")) {
        shopReviewPage++;
      } else if (key.startsWith("field:")) {
        input = key.substring(6);
        // On storage, shop and market screens, the first digit typed into a freshly focused field
        // replaces its value.
        replaceField = model.isStorage() || model.isShop() || model.kind().equals("market");
      } else if (!pending && key.startsWith("quantity:")
          && (model.isStorage() || model.isShop() || model.kind().equals("market")) && action() != null
          && action().fields().size() == 1) {
        // Quantity steps apply only to an action whose single field is an integer amount, clamped
        // to the field's bounds.
        final PortalModel.Field f = action().fields().get(0);
        if (f.id().equals("amount") && f.integer()) {
          BigDecimal value = f.min();
          try { value = PortalModel.decimal(fields.getOrDefault("amount", f.value())); }
          catch (IllegalArgumentException ignored) {}
          if (key.equals("quantity:max")) value = f.max();
          else if (key.equals("quantity:plus")) value = value.add(BigDecimal.ONE);
          else if (key.equals("quantity:minus")) value = value.subtract(BigDecimal.ONE);
          fields.put("amount", value.max(f.min()).min(f.max()).toPlainString());
          input = "";
          replaceField = false;
        }
      }
      return;
    }
    // Only the details and terms tabs exist; other shop-tab keys are swallowed.
    if (model.isShop() && key.startsWith("shop-tab:") && !pending) {
      if (key.equals("shop-tab:details") || key.equals("shop-tab:terms")) {
        shopTab = key.substring(9); detailPage = 0;
      }
      return;
    }
    if (model.isShop() && key.startsWith("entry:")) {
      shopTab = "details"; shopReviewPage = 0;
      // Picking a different entry resets the store quantity and tab; the same entry keeps them.
      if (!key.substring(6).equals(selected)) { storeQty = 1; storeTab = 0; }
    }
    if (model.store().present() && key.startsWith("st-")) {
      // Store view keys; the quantity is capped to the offer's packs.
      final StorePresentation.Offer o = storeOffer();
      // The quantity is capped at the offer's packs with a minimum of 1, so with 3 packs x5 gives
      // 3.
      final int max = Math.max(1, o.packs());
      if (key.equals("st-qty:-")) storeQty = Math.max(1, storeQty - 1);
      else if (key.equals("st-qty:+")) storeQty = Math.min(max, storeQty + 1);
      else if (key.equals("st-qty:x5")) storeQty = Math.min(max, 5);
      else if (key.equals("st-qty:max")) storeQty = max;
      else if (key.equals("st-tab:item")) storeTab = 0;
      else if (key.equals("st-tab:char")) storeTab = 1;
      else if (key.equals("st-yaw:-")) storeYaw -= 45.0;
      else if (key.equals("st-yaw:+")) storeYaw += 45.0;
      else if (key.equals("st-receipts")) { storeReceipts = true; selected = ""; }
      else if (key.equals("st-shop")) storeReceipts = false;
      else if (key.equals("st-moment:close")) storeMoment = null;
      return;
    }
    // Picking a category leaves the receipts view.
    if (model.store().present() && key.startsWith("category:")) storeReceipts = false;
    if (key.equals("search")) {
      input = "search";
      return;
    }
    // Any other key ends text entry.
    input = "";
    if (key.startsWith("category:")) {
      category = key.substring(9);
      page = 0;
      selected = "";
      riftRoom = "";
      riftRoomPage = 0;
    } else if (key.startsWith("rift-room:")) {
      final String id = key.substring(10);
      // A room is accepted when it is listed, or when it is "new" and the entry still has
      // capacity.
      if (entry() != null && (id.equals("new") && entry().rift().roomsCurrent() < entry().rift().roomsMax()
          || entry().rift().rooms().stream().anyMatch(room -> room.id().equals(id)))) {
        riftRoom = id;
        transition();
      }
      return;
    } else if (key.equals("rift-rooms-next")) {
      // Room choices count the listed rooms plus the "new" slot when capacity remains.
      final int choices = entry() == null ? 0 : entry().rift().rooms().size()
          + (entry().rift().roomsCurrent() < entry().rift().roomsMax() ? 1 : 0);
      final int pageSize = model.presentation().roomPageSize();
      riftRoomPage = Math.min(riftRoomPage + 1, Math.max(0, (choices - 1) / pageSize));
      return;
    } else if (key.equals("rift-rooms-prev")) {
      riftRoomPage = Math.max(0, riftRoomPage - 1);
      return;
    } else if (key.startsWith("entry:") || key.startsWith("info:")) {
      // entry: and info: keys both select; entries in convergence artifact categories are skipped,
      // and the transition is held back while the collection popup is open.
      final String id = key.substring(key.indexOf(':') + 1);
      final PortalModel.Entry target = model.entry(id);
      if (target != null && (!model.kind().equals("convergence")
          || !isConvergenceArtifactCategory(target.category()))) {
        selected = id;
        riftRoom = "";
        riftRoomPage = 0;
        riftRewardPage = 0;
        requirementPage = 0;
        actionPage = 0;
        detailPage = 0;
        detailAge = 0;
        if (!artifactCatalog) transition();
      }
      return;
    } else if (key.equals("next")) page = Math.min(page + 1, Math.max(0, (filtered().size() - 1) / model.pageSize()));
    else if (key.equals("prev")) page = Math.max(0, page - 1);
    else if (key.equals("categories-next")) categoryPage = Math.min(categoryPage + 1,
        Math.max(0, (model.categories().size() - 1) / model.presentation().categoryPageSize()));
    else if (key.equals("categories-prev")) categoryPage = Math.max(0, categoryPage - 1);
    else if (key.equals("rift-rewards-next")) { final int pageSize = model.presentation().rewardPageSize();
      // Reward pages follow the entry's rift rewards; no entry gives a single page.
      riftRewardPage = Math.min(riftRewardPage + 1, Math.max(0, ((entry() == null ? 0 : entry().riftRewards().size()) - 1) / pageSize));
    } else if (key.equals("rift-rewards-prev")) riftRewardPage = Math.max(0, riftRewardPage - 1);
    else if (key.equals("detail-next")) detailPage++;
    else if (key.equals("detail-prev")) detailPage = Math.max(0, detailPage - 1);
    else if (key.equals("requirements-next")) {
      final int pageSize = model.presentation().requirementPageSize();
      requirementPage = Math.min(requirementPage + 1, Math.max(0, (model.requirements().size() - 1) / pageSize));
    } else if (key.equals("requirements-prev")) requirementPage = Math.max(0, requirementPage - 1);
    else if (key.equals("actions-next")) {
      final int pageSize = model.presentation().actionPageSize();
      // Action pages are based on actions(), so they follow the selected entry or the root
      // actions.
      actionPage = Math.min(actionPage + 1, Math.max(0, (actions().size() - 1) / pageSize));
    } else if (key.equals("actions-prev")) actionPage = Math.max(0, actionPage - 1);
    else if (key.equals("sort")) {
      // Sort cycles 0, 1, 2 and returns to the first page.
      sort = (sort + 1) % 3;
      page = 0;
    } else if (key.startsWith("action:")) {
      final PortalModel.Action a = actions().stream()
          .filter(x -> x.id().equals(key.substring(7))).findFirst().orElse(null);
      // A permitted action opens its confirmation with default field values; in a store, packs is
      // prefilled from the chosen quantity.
      if (model.permitted(entry(), a)) {
        confirmation = a.id();
        modalAge = 0;
        fields.clear();
        a.fields().forEach(field -> fields.put(field.id(), field.value()));
        if (model.store().present() && fields.containsKey("packs")) {
          fields.put("packs", Integer.toString(Math.max(1, storeQty)));
        }
      }
    }
    // Keys that reach this point restart the age clock, including ones matched by no branch.
    transition();
  }

  /**
   * Control characters and the section sign are rejected, and nothing is typed while pending.
   */
  public void type(final char c) {
    if (pending || Character.isISOControl(c) || c == '§') return;
    // The pending replace clears the field only when a digit or dot arrives, so other characters
    // leave the prefilled value in place.
    if (replaceField && fields.containsKey(input)
        && (c >= '0' && c <= '9' || c == '.')) {
      fields.put(input, "");
      replaceField = false;
    }
    // The seller filter takes any character up to 64; price bounds take digits and dots up to 48;
    // search takes up to 64; action fields take digits and dots up to 48.
    if (input.equals("filter:seller")) {
      if (seller.length() < 64) seller += c;
      page = 0;
    } else if (input.equals("filter:min") || input.equals("filter:max")) {
      if ((c >= '0' && c <= '9') || c == '.') {
        if (input.endsWith("min") && minPrice.length() < 48) minPrice += c;
        if (input.endsWith("max") && maxPrice.length() < 48) maxPrice += c;
      }
      page = 0;
    } else if (input.equals("search")) {
      if (query.length() < 64) {
        query += c;
        page = 0;
      }
    } else if (action() != null && action().fields().stream().anyMatch(f -> f.id().equals(input))) {
      final String v = fields.getOrDefault(input, "");
      if (v.length() < 48 && ((c >= '0' && c <= '9') || c == '.')) fields.put(input, v + c);
    }
  }

  /**
   * Removes the last character of the focused text; with no focused text, it acts as back.
   */
  public void backspace() {
    if (pending) return;
    if (input.equals("filter:seller")) {
      if (!seller.isEmpty()) seller = seller.substring(0, seller.length() - 1);
      page = 0;
    } else if (input.equals("filter:min")) {
      if (!minPrice.isEmpty()) minPrice = minPrice.substring(0, minPrice.length() - 1);
      page = 0;
    } else if (input.equals("filter:max")) {
      if (!maxPrice.isEmpty()) maxPrice = maxPrice.substring(0, maxPrice.length() - 1);
      page = 0;
    } else if (input.equals("search")) {
      // Search deletes a whole code point, so a surrogate pair is removed in one step.
      if (!query.isEmpty()) query = query.substring(0, query.offsetByCodePoints(query.length(), -1));
      page = 0;
    } else if (fields.containsKey(input)) {
      final String v = fields.get(input);
      if (!v.isEmpty()) fields.put(input, v.substring(0, v.length() - 1));
    } else navigate("back");
  }

  /**
   * Returns null unless canConfirm holds; otherwise builds the action request, marks it pending,
   * and returns the JSON text.
   */
  public String confirm() {
    if (!canConfirm()) return null;
    // The artifact operation and slot are remembered so refresh can report and react to what the
    // commit changed.
    final ArtifactPresentation.ActionLink artifactLink = model.artifact().actions().stream()
        .filter(l -> l.entryId().equals(selected) && l.actionId().equals(confirmation))
        .findFirst().orElse(null);
    pendingArtifactOperation = artifactLink == null ? "" : artifactLink.operation();
    pendingArtifactSlot = artifactLink == null ? "" : artifactLink.slotId();
    final JsonObject p = new JsonObject();
    p.addProperty("revision", model.revision());
    p.addProperty("kind", model.kind());
    p.addProperty("entry", selected);
    p.addProperty("action", confirmation);
    // A fresh random id identifies this request; refresh matches the server's result by it.
    p.addProperty("requestId", UUID.randomUUID().toString());
    // The chosen room is sent only on rift screens and only when one is set.
    if (model.isRift() && !riftRoom.isBlank()) p.addProperty("room", riftRoom);
    final JsonObject data = new JsonObject();
    fields.forEach(data::addProperty);
    p.add("fields", data);
    pendingNav = false;
    // Pending blocks further actions until refresh ends the operation or the 15-second warning
    // appears.
    pending = true;
    pendingAge = 0;
    input = "";
    pendingQuery = false;
    pendingRequest = p.get("requestId").getAsString();
    pendingEntry = selected;
    pendingAction = confirmation;
    storePendingPacks = 1;
    // The packs field is parsed for the purchase moment, falling back to 1 when missing or
    // unparsable.
    try { storePendingPacks = Math.max(1, Integer.parseInt(fields.getOrDefault("packs", "1"))); }
    catch (final NumberFormatException ignored) {}
    feedback = "";
    feedbackError = false;
    return p.toString();
  }

  /**
   * Dispatches a UI key; returns the JSON request when the key leads straight to a submission,
   * otherwise null after updating the view.
   */
  public String activate(final String key) {
    // Picking another entry during an inventory sale cancels that sale first.
    if (marketInventory() && !pending && confirmation.equals("sell_inventory")
        && key.startsWith("entry:") && !key.equals("entry:" + selected)) {
      confirmation = ""; input = ""; fields.clear(); selected = "";
    }
    // In market inventory, picking an entry opens its sell action right away when permitted.
    if (marketInventory() && !pending && confirmation.isEmpty() && key.startsWith("entry:")) {
      navigate(key);
      return entry() != null && entry().actions().stream().anyMatch(a -> a.id().equals("sell_inventory")
          && model.permitted(entry(), a)) ? activate("action:sell_inventory") : null;
    }
    // Storage batch handling applies only with a batch action available, no confirmation open and
    // nothing pending.
    if (model.isStorage() && !pending && confirmation.isEmpty() && !storageBatchAction().isEmpty()) {
      if (key.equals("storage-select")) { storageSelecting = !storageSelecting; storageSelection.clear(); return null; }
      if (key.equals("storage-select-page")) {
        // Toggles every selectable entry on the current page.
        final java.util.List<PortalModel.Entry> pageEntries = filtered().stream()
            .skip((long) page * model.pageSize()).limit(model.pageSize())
            .filter(this::storageSelectable).toList();
        // If every selectable row on the page is already chosen, the whole selection is cleared;
        // otherwise the page's rows are added.
        if (pageEntries.stream().allMatch(e -> storageSelection.contains(e.id()))) {
          storageSelection.clear();
        } else {
          pageEntries.forEach(e -> storageSelection.add(e.id()));
        }
        return null;
      }
      if (storageSelecting && key.startsWith("entry:")) {
        final PortalModel.Entry e = model.entry(key.substring(6));
        // Tapping a selected entry removes it, and tapping an unselected selectable entry adds it.
        if (storageSelectable(e) && !storageSelection.remove(e.id())) storageSelection.add(e.id());
        return null;
      }
      if (key.equals("storage-batch") && !storageSelection.isEmpty()) {
        // Bit i marks entry i among the first 18 entries, e.g. choosing entries 0 and 2 gives mask
        // 5.
        long mask = 0L;
        for (int i = 0; i < Math.min(18, model.entries().size()); i++)
          if (storageSelection.contains(model.entries().get(i).id())) mask |= 1L << i;
        selected = "";
        navigate("action:" + storageBatchAction());
        // The mask is attached only when the batch action actually opened a confirmation.
        if (!confirmation.isEmpty()) fields.put("selection", Long.toString(mask));
        return null;
      }
    }
    if (ProgressionModel.supports(model) && key.startsWith("action:") && !pending) {
      progression.beginReview();
    }
    // Footer actions run as page-level actions without a selected entry.
    if (key.startsWith("root-action:") && (model.isStorage()
        || model.kind().equals("market") || model.kind().equals("rewards"))) {
      // The root action runs with no selection; the old selection comes back unless a confirmation
      // is now open, and an immediate submit is marked as navigation.
      if (pending) return null;
      final String previous = selected;
      selected = "";
      final String result = activate("action:" + key.substring(12));
      if (confirmation.isEmpty()) selected = previous;
      if (pending && result != null) pendingNav = true;
      return result;
    }
    if (key.startsWith("act:")) {
      // "act:<entryId>|<actionId>"
      if (pending) return null;
      // Without a '|' separator the key is ignored; an empty entry id runs the action at page
      // level.
      final int bar = key.indexOf('|', 4);
      if (bar < 0) return null;
      final String entryId = key.substring(4, bar);
      final String actionId = key.substring(bar + 1);
      if (!entryId.isEmpty() && model.entry(entryId) == null) return null;
      final String previous = selected;
      selected = entryId;
      final String result = activate("action:" + actionId);
      // The previous selection returns only when nothing opened and nothing was sent.
      if (confirmation.isEmpty() && result == null) selected = previous;
      return result;
    }
    if (key.equals("nav-back")) {
      // Back navigation is refused while pending, when the model hides it, or while an entry is
      // open on rift, shop or farms screens.
      if (pending || !model.navigation().showBack()
          || entry() != null && (model.isRift() || model.isShop() || model.kind().equals("farms"))) return null;
      final PortalModel.Action a = model.actions().stream().filter(v -> v.id().equals(model.navigation().backAction())).findFirst().orElse(null);
      if (!model.permitted(null, a)) return null;
      final String previous = selected; selected = ""; confirmation = a.id(); modalAge = 0;
      fields.clear(); a.fields().forEach(f -> fields.put(f.id(), f.value()));
      // An action without confirmation or fields is sent at once, and the view returns to its
      // previous selection.
      if (!a.requiresConfirmation() && a.fields().isEmpty()) {
        final String payload = confirm(); confirmation = ""; selected = previous; return payload;
      }
      // Otherwise its confirmation stays open while the previous selection is restored.
      selected = previous; return null;
    }
    if (key.startsWith("rift-room:")) {
      if (pending) return null;
      navigate(key);
      // Choosing the new room also opens the enter action's confirmation when it is permitted.
      if (key.equals("rift-room:new") && entry() != null) {
        final PortalModel.Action a = actions().stream().filter(v -> v.id().equals("enter")).findFirst().orElse(null);
        if (a != null && model.permitted(entry(), a)) {
          confirmation = a.id(); modalAge = 0; fields.clear();
          a.fields().forEach(f -> fields.put(f.id(), f.value()));
        }
      }
      return null;
    }
    // Artifact action links select their own entry and reset its pages before running the linked
    // action.
    if (key.startsWith("artifact-action:")) {
      if (pending) return null;
      final ArtifactPresentation.ActionLink link = model.artifact().actions().stream()
          .filter(l -> l.id().equals(key.substring(16))).findFirst().orElse(null);
      if (link == null) return null;
      // Enter the equipment's own detail page before the operation.
      selected = link.entryId(); detailPage = 0; actionPage = 0; detailAge = 0;
      return activate("action:" + link.actionId());
    }
    if (key.startsWith("claim:") || key.startsWith("action:")) {
      if (pending) return null;
      final String previous = selected;
      final boolean card = key.startsWith("claim:");
      // claim:<id> selects that card and uses its "claim" action; an unknown id is ignored.
      if (card) {
        if (model.entry(key.substring(6)) == null) return null;
        selected = key.substring(6);
      }
      final PortalModel.Action a = actions().stream()
          .filter(v -> v.id().equals(card ? "claim" : key.substring(7))).findFirst().orElse(null);
      // An action that is not permitted restores the earlier selection and sends nothing.
      if (!model.permitted(entry(), a)) { selected = previous; return null; }
      confirmation = a.id();
      modalAge = 0;
      fields.clear();
      a.fields().forEach(f -> fields.put(f.id(), f.value()));
      if (model.store().present() && fields.containsKey("packs")) {
        fields.put("packs", Integer.toString(Math.max(1, storeQty)));
      }
      // Actions without confirmation or fields submit immediately and restore the earlier
      // selection.
      if (!a.requiresConfirmation() && a.fields().isEmpty()) {
        final String payload = confirm();
        confirmation = "";
        selected = previous;
        return payload;
      }
      return null;
    }
    // Any other key is plain navigation.
    navigate(key);
    return null;
  }

  /**
   * Results of these entries or actions count as navigation, e.g. "browse_market" or "page_2", so
   * a successful result shows no feedback.
   */
  static boolean navegacao(final String entry, final String action) {
    final String e = entry == null ? "" : entry;
    final String a = action == null ? "" : action;
    return e.equals("cc_nav_prev") || e.equals("cc_nav_next")
        || a.equals("previous") || a.equals("next") || a.equals("menu_back")
        || a.equals("query") || a.startsWith("browse_") || a.startsWith("page_") || a.startsWith("tab_");
  }

  /**
   * Builds a server search request, or returns null when pending, not ready, searching locally, or
   * when the price range is invalid.
   */
  public String queryIntent(final String cursor) {
    if (pending || !model.ready() || !model.serverSearch() || !validPriceRange()) return null;
    // An empty cursor starts a fresh query; any other cursor must be the model's next or previous
    // cursor.
    if (!cursor.isEmpty() && !cursor.equals(model.nextCursor())
        && !cursor.equals(model.previousCursor())) return null;
    final JsonObject p = new JsonObject();
    p.addProperty("operation", "query");
    p.addProperty("revision", model.revision());
    p.addProperty("kind", model.kind());
    p.addProperty("requestId", UUID.randomUUID().toString());
    p.addProperty("cursor", cursor);
    p.addProperty("query", query);
    p.addProperty("category", category);
    // Filters the model disables are sent as neutral values: empty text or tier -1.
    p.addProperty("seller", model.filters().seller() ? seller : "");
    p.addProperty("tier", model.filters().tier() ? tier : -1);
    p.addProperty("minPrice", model.filters().price() ? minPrice : "");
    p.addProperty("maxPrice", model.filters().price() ? maxPrice : "");
    p.addProperty("sort", sort);
    if (model.kind().equals("market")) {
      p.addProperty("group", marketGroup);
      p.addProperty("seal", marketSeal);
      p.addProperty("minTier", marketMinTier);
      p.addProperty("order", marketOrder);
    }
    // Empty pending entry and action keep the commit logic in refresh out of query responses.
    pending = true;
    pendingAge = 0;
    pendingQuery = true;
    pendingCursor = cursor;
    pendingAction = "";
    pendingEntry = "";
    pendingRequest = p.get("requestId").getAsString();
    input = "";
    return p.toString();
  }
}
