/*
 * Keeps the client-side view of a rewards inbox and turns user gestures into confirmed portal
 * actions. The card grid comes from cards(), which filters and sorts the model's entries and
 * caches the result until the model object, group, effective order, names, source or search
 * change. Selection, typed amounts and marks feed the take, lock, order and page methods, each of
 * which goes through intent() to fill and confirm the action the model advertises.
 * beforeRefresh(old, next) must run before a new model is shown, so it can carry selection over
 * and schedule animations as absolute values of time. advance(dt) moves that clock forward and
 * expires finished animations.
 */
package com.melvora.core.api.portal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client-side state of the rewards inbox: filters, selection, typed amounts
 * and the animations that follow a refresh.
 */
public final class InboxState {
    /**
     * Action ids; intent() looks each one up among the model's advertised actions and returns null
     * when it is absent.
     */
    public static final String TAKE = "take";
    public static final String ALL = "take_all";
    public static final String SEL = "take_sel";
    public static final String LOCK = "lock";
    public static final String ORDER = "order";
    public static final String PAGE = "page";
    public static final String GO = "go";

    public static final int TAB_BOX = 0;
    public static final int TAB_HISTORY = 1;
    /**
     * Visible card grid: scroll counts rows, so card index i sits in row i / COLS and is on screen
     * when scroll <= row < scroll + ROWS.
     */
    public static final int COLS = 3;
    public static final int ROWS = 3;
    public static final int RAIL = 9;
    public static final int HISTORY = 8;

    public static final double FLIGHT = 0.42;
    public static final double BUMP = 0.32;
    public static final double COUNTER = 0.55;
    public static final double ORGANIZE = 0.34;
    public static final double TOAST = 4.2;
    /**
     * Length in seconds of the moment window, used by momentOpen() and by claimed() to start the
     * toast just before it ends.
     */
    public static final double MOMENT = 2.8;
    public static final double GHOST = 0.26;
    /**
     * Caps the flights one claimed() call adds, through its counter n.
     */
    public static final int MAX_FLIGHTS = 12;
    /** Cap on marked entries and on the bits of a selection mask. */
    public static final int MAX_SELECTION = 110;

    /**
     * Amount modes read by quantity(); FIT and any unrecognized string both fall to its default
     * branch, which asks for the entry's whole amount.
     */
    public static final String ONE = "1";
    public static final String STACK = "stack";
    public static final String HALF = "half";
    public static final String FIT = "all";
    public static final String TYPED = "typed";

    /**
     * from is the card's index in the old display list and start is the value of time when the
     * ghost was made.
     */
    public record Ghost(PortalModel.Entry entry, InboxPresentation.Item item, int from, double start) {
    }

    public record Flight(String item, int tier, int from, double start, boolean last) {
    }

    public record Reward(PortalModel.Entry entry, long amount) {
    }

    /**
     * Both conditions are needed; beforeRefresh() skips an unsupported next model and fully resets
     * when the old one is unsupported.
     */
    public static boolean supports(PortalModel model) {
        return model.kind().equals("rewards") && model.inbox().present();
    }

    private static InboxPresentation box(PortalModel model) {
        return model.inbox();
    }

    /** Display names by entry id. */
    public final Map<String, String> names = new HashMap<>();
    public final Map<String, Double> widths = new HashMap<>();
    /**
     * Entry id of the focused card; empty means none, and entry() then returns null.
     */
    public String selected = "";
    public String source = "";
    public String search = "";
    public String anchor = "";
    /**
     * Cache for cards(): the list plus the keys it was built from; nameVersion is bumped when a
     * display name changes, because names feed both the search filter and the name sort.
     */
    private List<PortalModel.Entry> shown = List.of();
    private PortalModel shownModel;
    private String shownSource = "";
    private String shownSearch = "";
    private int shownGroup = -1;
    private int shownOrder = -1;
    private int shownNames = -1;
    private int nameVersion;
    public String mode = FIT;
    public int group;
    /** Negative means "follow the inbox's own order". */
    public int order = -1;
    public int tab = TAB_BOX;
    public int scroll;
    public int rail;
    public int history;
    /**
     * Only read in TYPED mode; pick() and endTyping() keep it at 1 or more.
     */
    public long typed = 1;
    public boolean orderOpen;
    public boolean typing;
    /**
     * Animation clock in seconds, moved only by advance(); every start value below is an absolute
     * reading of it and may lie in the future.
     */
    public double time;

    /** Entry ids marked for a selected take. */
    public final Set<String> marked = new LinkedHashSet<>();

    public final List<Flight> flights = new ArrayList<>();
    public final List<Ghost> ghosts = new ArrayList<>();
    public final Map<String, Double> bumps = new HashMap<>();
    public final Map<String, Double> born = new HashMap<>();
    /**
     * Holds the old and new amount of an entry whose count changed; advance() drops a pair once
     * its bump has expired.
     */
    public final Map<String, long[]> counters = new HashMap<>();
    public final Map<String, Integer> organizeFrom = new HashMap<>();
    /**
     * -99 marks an animation that has not started; units() treats any pillStart below -90 as idle.
     */
    public double organizeStart = -99;
    public double toastStart = -99;
    public double momentStart = -99;
    public double openStart;
    /** Start of the unit count animation. */
    public double pillStart = -99;
    public InboxPresentation.Result toast = InboxPresentation.Result.NONE;
    public final List<Reward> moment = new ArrayList<>();
    public PortalModel.Entry toastEntry;
    public String toastName = "";
    public long unitsFrom;
    public long unitsTo;
    public long momentAmount;
    public long momentLeft;
    public int momentTypes;
    public int momentTier;
    public String lastResult = "";
    public final Set<String> cues = new HashSet<>();

    /**
     * The model is compared by identity, so an equal but new model object still rebuilds the list,
     * while repeated calls between changes return the same immutable instance.
     */
    public List<PortalModel.Entry> cards(PortalModel model) {
        int active = order(model);
        if (shownModel != model || shownGroup != group || shownOrder != active
                || shownNames != nameVersion || !shownSource.equals(source) || !shownSearch.equals(search)) {
            /* Keep the same immutable list while only time or notices change. */
            shown = List.copyOf(filter(model));
            shownModel = model;
            shownGroup = group;
            shownOrder = active;
            shownNames = nameVersion;
            shownSource = source;
            shownSearch = search;
        }
        return shown;
    }

    private List<PortalModel.Entry> filter(PortalModel model) {
        // An out-of-range group index is clamped into GROUP_IDS; an empty group id disables the
        // group filter.
        String wanted = BagState.GROUP_IDS[Math.max(0, Math.min(BagState.GROUP_IDS.length - 1, group))];
        String query = BagState.fold(search).trim();
        ArrayList<PortalModel.Entry> list = new ArrayList<>();
        for (PortalModel.Entry entry : model.entries()) {
            InboxPresentation.Item row = box(model).item(entry.id());
            // A row is skipped when its amount is zero or less, when it is outside the wanted
            // group, when it lacks the source code, or when its folded name does not contain the
            // folded query.
            if (row.amount() <= 0 || !wanted.isEmpty() && !inGroup(row, wanted)
                    || !source.isEmpty() && !row.codes().contains(source)
                    || !query.isEmpty() && !BagState.fold(name(entry)).contains(query)) {
                continue;
            }
            list.add(entry);
        }
        // Order 1 sorts by folded name, 2 by amount and 3 by tier, both descending through
        // negation; anything else uses the inbox rank. Rank and then id break ties, so equal keys
        // still sort in a fixed order.
        Comparator<PortalModel.Entry> comparator = switch (order(model)) {
            case 1 -> Comparator.comparing(entry -> BagState.fold(name(entry)));
            case 2 -> Comparator.comparingLong(entry -> -box(model).item(entry.id()).amount());
            case 3 -> Comparator.comparingInt(entry -> -entry.tier());
            default -> Comparator.comparingInt(entry -> box(model).item(entry.id()).rank());
        };
        list.sort(comparator.thenComparingInt(entry -> box(model).item(entry.id()).rank())
                .thenComparing(PortalModel.Entry::id));
        return list;
    }

    /**
     * Decimal form of an id made of "k." and 24 lowercase hex digits, or an
     * empty string for any other id.
     */
    static String number(String id) {
        // Twenty-four hex digits are 96 bits, too wide for a long, hence BigInteger; for example
        // "k." followed by 22 zeros and "10" gives "16".
        return id.matches("k\\.[0-9a-f]{24}") ? new BigInteger(id.substring(2), 16).toString() : "";
    }

    static boolean inGroup(InboxPresentation.Item row, String group) {
        // Group "s" also accepts rows whose group is "o", matching count(), which adds both for
        // index 4.
        return row.group().equals(group) || group.equals("s") && row.group().equals("o");
    }

    public String name(PortalModel.Entry entry) {
        return names.getOrDefault(entry.id(), entry.title());
    }

    /**
     * Map.put returns the previous name, null on first insert, so the version bumps on any new or
     * changed name and the cards cache rebuilds.
     */
    public void named(String id, String name) {
        if (!name.equals(names.put(id, name))) {
            nameVersion++;
        }
    }

    public int order(PortalModel model) {
        return order < 0 ? box(model).order() : order;
    }

    /**
     * Index 0 gives the number of types and 4 the "s" plus "o" total; other indexes go straight
     * into GROUP_IDS without clamping.
     */
    public int count(PortalModel model, int entry) {
        InboxPresentation rows = box(model);
        return switch (entry) {
            case 0 -> rows.types();
            case 4 -> rows.group("s") + rows.group("o");
            default -> rows.group(BagState.GROUP_IDS[entry]);
        };
    }

    /**
     * Switching to a different entry resets the amount to FIT and typed to 1, so a typed amount
     * does not carry across entries; re-picking the same id keeps it.
     */
    public void pick(String value) {
        if (!value.equals(selected)) {
            mode = FIT;
            typed = 1;
            typing = false;
        }
        selected = value;
    }

    public PortalModel.Entry entry(PortalModel model) {
        return selected.isEmpty() ? null : model.entry(selected);
    }

    public int maxScroll(PortalModel model) {
        // Number of rows past the visible three; for example 10 cards fill 4 rows, giving 1, and 9
        // or fewer give 0.
        return Math.max(0, (cards(model).size() + COLS - 1) / COLS - ROWS);
    }

    public void scrollBy(PortalModel model, int delta) {
        scroll = Math.max(0, Math.min(maxScroll(model), scroll + delta));
    }

    /** Keeps keyboard focus inside the fixed 3x3 window across re-filters. */
    public void reveal(PortalModel model, String selected) {
        int index = index(cards(model), selected);
        if (index < 0) {
            return;
        }
        int row = index / COLS;
        if (row < scroll) {
            scroll = row;
        } else if (row >= scroll + ROWS) {
            scroll = row - ROWS + 1;
        }
    }

    public static int index(List<PortalModel.Entry> entries, String id) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The mode picks a requested count, which is then clamped to the entry's amount and to what
     * fits in free space. For example, amount 40 in STACK mode with stack 16 and fits 10 gives 10,
     * and HALF of an amount of 1 asks for max(1, 0) = 1.
     */
    public long quantity(PortalModel model) {
        PortalModel.Entry entry = entry(model);
        if (entry == null) {
            return 0;
        }
        InboxPresentation.Item item = box(model).item(entry.id());
        long fits = item.fits(box(model).free());
        long requested = switch (mode) {
            case ONE -> 1;
            case STACK -> item.stack();
            case HALF -> Math.max(1, item.amount() / 2);
            case TYPED -> Math.max(1, typed);
            default -> item.amount();
        };
        return Math.max(0, Math.min(Math.min(requested, item.amount()), fits));
    }

    /** The typed amount clamped only to what the entry holds, not to free space. */
    public long wanted(PortalModel model) {
        PortalModel.Entry entry = entry(model);
        if (entry == null) {
            return 0;
        }
        return !mode.equals(TYPED) ? quantity(model)
                : Math.min(Math.max(0, typed), box(model).item(entry.id()).amount());
    }

    /**
     * Counts from the effective quantity rather than the raw typed value, then clamps to what
     * fits, but never below 1; for example quantity 5 with delta -10 gives 1.
     */
    public void step(PortalModel model, int delta) {
        typed = Math.max(1, Math.max(0, quantity(model)) + delta);
        mode = TYPED;
        PortalModel.Entry entry = entry(model);
        if (entry != null) {
            typed = Math.max(1, Math.min(typed, Math.max(1, box(model).item(entry.id()).fits(box(model).free()))));
        }
    }

    /**
     * The limit is the entry's amount, or 1 with nothing selected. Capping at 9e12 before
     * multiplying keeps typed * 10 + 9 inside a long; for example typed 12 then digit 3 gives 123,
     * cut to 100 when the entry holds 100.
     */
    public void digit(PortalModel model, char number) {
        if (number < '0' || number > '9') {
            return;
        }
        PortalModel.Entry entry = entry(model);
        long limit = entry == null ? 1 : box(model).item(entry.id()).amount();
        if (!mode.equals(TYPED) || !typing) {
            /* The first typed digit replaces the previous value instead of
             * being appended to it. */
            typed = 0;
            mode = TYPED;
            typing = true;
        }
        typed = Math.min(limit, Math.min(9_000_000_000_000L, typed) * 10 + (number - '0'));
    }

    /**
     * Drops the last digit by integer division, so 7 becomes 0; endTyping() later lifts it back to
     * 1.
     */
    public void erase() {
        mode = TYPED;
        typed /= 10;
    }

    /**
     * Clearing typing makes the next digit start a new value instead of appending.
     */
    public void endTyping() {
        typing = false;
        if (mode.equals(TYPED) && typed < 1) {
            typed = 1;
        }
    }

    public void choose(String value) {
        typing = false;
        mode = value;
    }

    /** Preview of how much of each marked entry fits, smallest entries first. */
    public Map<String, Long> plan(PortalModel model) {
        ArrayList<String> ids = new ArrayList<>();
        for (PortalModel.Entry entry : model.entries()) {
            if (marked.contains(entry.id())) {
                ids.add(entry.id());
            }
        }
        /* Ties fall back to the entry's first slot. */
        ids.sort(Comparator.comparingLong((String id) -> box(model).item(id).slotsFor(box(model).item(id).amount()))
                .thenComparingInt(id -> box(model).item(id).first()));
        Map<String, Long> result = new LinkedHashMap<>();
        long free = box(model).free();
        for (String id : ids) {
            InboxPresentation.Item item = box(model).item(id);
            long granted = item.fits((int) free);
            result.put(id, granted);
            free -= item.slotsFor(granted);
        }
        return result;
    }

    /**
     * Toggles the mark; adding stops at MAX_SELECTION, yet the anchor still moves to this id. An
     * id missing from the model changes nothing.
     */
    public void mark(PortalModel model, String selected) {
        if (model.entry(selected) == null) {
            return;
        }
        if (!marked.remove(selected) && marked.size() < MAX_SELECTION) {
            marked.add(selected);
        }
        anchor = selected;
    }

    /** Shift selects the displayed range between the anchor and the given id. */
    public void markRange(PortalModel model, String selected) {
        List<PortalModel.Entry> cards = cards(model);
        int from = index(cards, anchor);
        int to = index(cards, selected);
        if (from < 0 || to < 0) {
            mark(model, selected);
            return;
        }
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            if (marked.size() >= MAX_SELECTION) {
                return;
            }
            marked.add(cards.get(i).id());
        }
    }

    /**
     * Adds the displayed cards in order until the cap is reached; ids already marked do not grow
     * the set.
     */
    public void markAll(PortalModel model) {
        for (PortalModel.Entry entry : cards(model)) {
            if (marked.size() >= MAX_SELECTION) {
                return;
            }
            marked.add(entry.id());
        }
    }

    public void dropGone(PortalModel model) {
        marked.removeIf(id -> model.entry(id) == null);
    }

    /**
     * Returns null for an id not in the "k." form, for an amount below 1, or for an entry missing
     * from the model.
     */
    public String take(PortalState portal, String id, long amount) {
        String item = number(id);
        return item.isEmpty() || amount < 1 || portal.model().entry(id) == null ? null
                : intent(portal, TAKE, Map.of("item", item, "amount", Long.toString(amount)));
    }

    /**
     * Asks for what fits in free space; when nothing fits the amount is 0 and take() returns null.
     */
    public String takeFit(PortalState portal, String id) {
        return take(portal, id, box(portal.model()).item(id).fits(box(portal.model()).free()));
    }

    public String takeSelected(PortalState portal) {
        return take(portal, selected, quantity(portal.model()));
    }

    public String takeAll(PortalState portal) {
        return box(portal.model()).all() > 0 ? intent(portal, ALL, Map.of()) : null;
    }

    /**
     * Bit i stands for the model's i-th entry, in model order rather than display order, and only
     * the first MAX_SELECTION entries can be encoded; for example marks on entries 0 and 2 send
     * "5". The inbox stamp travels with it.
     */
    public String takeMarked(PortalState portal) {
        PortalModel model = portal.model();
        dropGone(model);
        BigInteger mask = BigInteger.ZERO;
        for (int i = 0; i < model.entries().size() && i < MAX_SELECTION; i++) {
            if (marked.contains(model.entries().get(i).id())) {
                mask = mask.setBit(i);
            }
        }
        return mask.signum() == 0 ? null
                : intent(portal, SEL, Map.of("selection", mask.toString(), "stamp",
                Long.toString(box(model).stamp())));
    }

    public String lock(PortalState portal, String id) {
        String item = number(id);
        return item.isEmpty() || portal.model().entry(id) == null ? null
                : intent(portal, LOCK, Map.of("item", item));
    }

    /**
     * The local order is set even when no request is sent, which happens when the inbox already
     * uses that order; beforeRefresh() later drops the override once the inbox order matches it.
     */
    public String chooseOrder(PortalState portal, int next) {
        order = Math.max(0, Math.min(3, next));
        orderOpen = false;
        scroll = 0;
        return box(portal.model()).order() == order ? null
                : intent(portal, ORDER, Map.of("value", Integer.toString(order)));
    }

    /**
     * Out-of-range pages and the current page send nothing.
     */
    public String page(PortalState portal, int next) {
        InboxPresentation rows = box(portal.model());
        if (next < 0 || next >= rows.pages() || next == rows.page()) {
            return null;
        }
        return intent(portal, PAGE, Map.of("value", Integer.toString(next)));
    }

    public String go(PortalState portal, int delta) {
        return intent(portal, GO, Map.of("value", Integer.toString(delta)));
    }

    /** Confirms the action only when the current model advertises it. */
    private String intent(PortalState portal, String id, Map<String, String> values) {
        if (portal.pending) {
            return null;
        }
        PortalModel.Action advertised = portal.model().actions().stream().filter(action -> action.id().equals(id))
                .findFirst().orElse(null);
        if (advertised == null) {
            return null;
        }
        String savedSelection = portal.selected;
        String savedInput = portal.input;
        portal.selected = "";
        portal.confirmation = id;
        portal.fields.clear();
        for (PortalModel.Field field : advertised.fields()) {
            /* Given values override the field defaults. */
            portal.fields.put(field.id(), values.getOrDefault(field.id(), field.value()));
        }
        String result = portal.confirm();
        portal.confirmation = "";
        portal.selected = savedSelection;
        portal.input = savedInput;
        if (result == null) {
            portal.fields.clear();
        }
        return result;
    }

    /** Carries selection and animations over from the previous model to the next one. */
    public void beforeRefresh(PortalModel old, PortalModel next) {
        if (!supports(next)) {
            return;
        }
        if (!supports(old) || old == next) {
            names.clear();
            nameVersion++;
            openStart = time;
            lastResult = box(next).result().id();
            unitsFrom = unitsTo = box(next).units();
            marked.clear();
            selected = "";
            order = -1;
            history = 0;
            rail = 0;
            scroll = 0;
            tab = TAB_BOX;
            group = 0;
            source = "";
            mode = FIT;
            flights.clear();
            ghosts.clear();
            bumps.clear();
            born.clear();
            counters.clear();
            organizeFrom.clear();
            organizeStart = -99;
            pillStart = -99;
            toastStart = -99;
            momentStart = -99;
            return;
        }
        // The local order override is dropped when the inbox order changed or already equals it.
        if (box(old).order() != box(next).order() || box(next).order() == order) {
            order = -1;
        }
        // Old display positions are computed under the current filters; they drive the organize
        // animation, ghosts, flights and reselection.
        List<PortalModel.Entry> oldCards = cards(old);
        Map<String, Integer> oldIndex = new HashMap<>();
        for (int i = 0; i < oldCards.size(); i++) {
            oldIndex.put(oldCards.get(i).id(), i);
        }
        InboxPresentation.Result result = box(next).result();
        // Comparing with lastResult makes a result that repeats across refreshes animate only
        // once.
        boolean claim = result.present() && !result.id().equals(lastResult);
        if (box(old).units() != box(next).units()) {
            unitsFrom = box(old).units();
            unitsTo = box(next).units();
            pillStart = time;
        }
        if (claim) {
            lastResult = result.id();
            claimed(old, next, result, oldIndex);
        }
        if (names.keySet().removeIf(id -> next.entry(id) == null)) {
            nameVersion++;
        }
        Set<String> flown = new HashSet<>();
        if (claim) {
            for (InboxPresentation.Got got : result.items()) {
                flown.add(got.entry());
            }
        }
        // Amount changes are compared only within the same page. A new entry gets a birth 0.05 s
        // ahead only when units grew without a claim, and a changed one gets a bump, 0.10 s later
        // if it was claimed, plus a counter pair.
        if (box(old).page() == box(next).page()) {
            for (PortalModel.Entry entry : next.entries()) {
                PortalModel.Entry before = old.entry(entry.id());
                long oldAmount = box(old).item(entry.id()).amount();
                long newAmount = box(next).item(entry.id()).amount();
                if (before == null) {
                    if (!claim && box(next).units() > box(old).units()) {
                        born.put(entry.id(), time + .05);
                    }
                } else if (oldAmount != newAmount) {
                    bumps.put(entry.id(), time + (flown.contains(entry.id()) ? .10 : 0));
                    counters.put(entry.id(), new long[]{oldAmount, newAmount});
                }
            }
        }
        organizeFrom.clear();
        organizeFrom.putAll(oldIndex);
        organizeStart = time + (claim ? .12 : 0);
        // After a claim a vanished selection moves to the card now at its old index, clamped to
        // the last card; for example old slot 7 with 5 cards left selects index 4. Without a claim
        // the selection is cleared.
        if (!selected.isEmpty() && next.entry(selected) == null) {
            List<PortalModel.Entry> cards = cards(next);
            Integer slot = oldIndex.get(selected);
            selected = claim && slot != null && !cards.isEmpty()
                    ? cards.get(Math.min(slot, cards.size() - 1)).id()
                    : "";
            mode = FIT;
            typing = false;
        }
        // Claimed entries are unmarked along with vanished ones.
        marked.removeIf(id -> next.entry(id) == null || flown.contains(id));
        scroll = Math.max(0, Math.min(maxScroll(next), scroll));
    }

    /** Sets up the toast, the moment, ghosts and flights for a claim result. */
    private void claimed(PortalModel old, PortalModel next, InboxPresentation.Result result,
                         Map<String, Integer> oldIndex) {
        // The toast opens 0.15 s after the claim unless a moment pushes it later.
        toast = result;
        toastStart = time + .15;
        toastEntry = null;
        toastName = "";
        moment.clear();
        momentTier = 0;
        int n = 0;
        for (InboxPresentation.Got got : result.items()) {
            /* The old model is preferred, as a fully taken entry is gone from the new one. */
            PortalModel.Entry known = old.entry(got.entry()) == null ? next.entry(got.entry())
                    : old.entry(got.entry());
            if (known == null || got.taken() <= 0) {
                continue;
            }
            if (toastEntry == null) {
                toastEntry = known;
                toastName = name(known);
            }
            momentTier = Math.max(momentTier, known.tier());
            // The moment lists at most 8 rewards, but momentTier still covers every taken item.
            if (moment.size() < 8) {
                moment.add(new Reward(known, got.taken()));
            }
            /* Entries without a previous card have nothing to animate from. */
            Integer slot = oldIndex.get(got.entry());
            if (slot == null) {
                continue;
            }
            /* Only cards in the visible rows get ghosts and flights. */
            int startRow = slot / COLS - scroll;
            if (startRow < 0 || startRow >= ROWS) {
                continue;
            }
            if (got.left() <= 0 && next.entry(got.entry()) == null) {
                /* A fully taken entry leaves a ghost of its old card behind. */
                ghosts.add(new Ghost(known, box(old).item(known.id()), slot, time));
            }
            /* Flights are capped per claim. */
            if (n < MAX_FLIGHTS && !known.item().isEmpty()) {
                // Each flight starts 0.06 s after the previous one, so the fourth starts at time +
                // 0.18.
                flights.add(new Flight(known.item(), known.tier(), slot, time + .06 * n++, false));
            }
        }
        momentAmount = result.amount();
        momentLeft = box(next).units();
        momentTypes = result.types();
        /* The moment plays for a varied take or for a high-tier item. */
        boolean workthy = !result.mode().equals("one") && result.types() >= 3;
        boolean notable = momentTier >= 4;
        if (result.amount() > 0 && (workthy || notable)) {
            // Waits 0.45 s when flights were queued so they land first, otherwise 0.1 s.
            momentStart = time + (flights.isEmpty() ? .1 : .45);
        }
        if (momentStart > time) {
            /* Chain the receipt after its moment instead of opening behind it. */
            toastStart = momentStart + MOMENT - .1;
        }
    }

    /**
     * Open during [momentStart, momentStart + MOMENT); the -99 sentinel keeps it closed.
     */
    public boolean momentOpen() {
        double age = time - momentStart;
        return age >= 0 && age < MOMENT;
    }

    /** Skips the moment straight to its receipt. */
    public void skipMoment() {
        if (momentOpen()) {
            momentStart = -99;
            toastStart = time;
        }
    }

    /** Unit count for the capacity pill, eased from the old count to the new one. */
    public long units(PortalModel model) {
        double age = (time - pillStart - .10) / .55;
        return age >= 1 || pillStart < -90 ? box(model).units()
                : Math.round(unitsFrom + (unitsTo - unitsFrom) * ease(Math.max(0, age)));
    }

    /**
     * Cubic ease-out on a clamped input: 0 gives 0, 0.5 gives 0.875, and 1 gives 1.
     */
    static double ease(double delta) {
        return 1 - Math.pow(1 - Math.max(0, Math.min(1, delta)), 3);
    }

    /**
     * Entries with future starts give a negative age and survive; the time limits are fixed per
     * kind, and counters go when their bump does.
     */
    public void advance(double dt) {
        time += dt;
        flights.removeIf(value -> time - value.start() > 0.47);
        ghosts.removeIf(ghost -> time - ghost.start() > 0.31);
        bumps.values().removeIf(start -> time - start > 1.8);
        born.values().removeIf(start -> time - start > 1.4);
        counters.keySet().removeIf(id -> !bumps.containsKey(id));
    }

    /**
     * Bumps and births are not counted, so only flights, ghosts, the 0.54 s organize window and an
     * open moment keep this true.
     */
    public boolean animating() {
        return !flights.isEmpty() || !ghosts.isEmpty() || time - organizeStart < 0.54 || momentOpen();
    }
}
