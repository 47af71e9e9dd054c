package com.melvora.core.api.portal;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Client-side state of the backpack page: tabs, selection, filters, marks, the optimistic move queue
 * and the animation timeline. The server truth is {@link PortalModel}; queued moves are predicted
 * locally on top of it until the server answers.
 */
public final class BagState {

    public static final String MOVE = "bag_move";
    public static final String MOVES = "bag_moves";
    public static final String PICK = "bag_send_pick";
    public static final String BULK = "bag_bulk";
    public static final String SORT = "bag_sort";
    public static final String NAV = "bag_nav";
    public static final String CONSENT = "consent";
    public static final String SEND = "send";
    /** Inventory slot and favorite action id. */
    public static final String INV = "bag_inv";

    /** Page tabs. */
    public static final int TAB_BAG = 0;
    public static final int TAB_SEND = 1;
    public static final int TAB_HISTORY = 2;

    /** Local motion timings in seconds. */
    public static final double FLIGHT = 0.22;
    public static final double BUMP = 0.32;
    public static final double COUNTER = 0.32;
    public static final double ORGANIZE = 0.34;
    public static final double TOAST = 3.2;
    public static final double HOLD = 0.4;

    /** Renderer-owned row maps may translate an entry id for presentation. */
    public final Map<String, String> names = new HashMap<>();
    public final Map<String, Double> widths = new HashMap<>();
    public Function<PortalModel.Entry, String> name = e -> names.getOrDefault(e.id(), e.title());

    public String recipient = "";
    public int recipientPage;
    public long sendQty = 1;
    public boolean character;
    public String selected = "";
    public String search = "";
    /** Drag source; empty when no drag is armed. */
    public String dragging = "";

    public int group;
    /**
     * -1 follows the server's sort order.
     */
    public int order = -1;
    public int tab = TAB_BAG;
    public int qty = 64;
    public int scroll;
    public boolean orderOpen;
    public boolean searching;
    /** Cursor position of the current drag. */
    public double dragX;
    public double dragY;
    /** Animation clock in seconds, advanced by the renderer. */
    public double time;
    public long holdStart;

    /** One queued change. {@code to} empty means a move between bag and inventory; otherwise a slot move. */
    public record Op(long id, String entry, long amount, String item, String to) {
        public Op(long id, String entry, long amount, String item) { this(id, entry, amount, item, ""); }
        public boolean slots() { return !to.isEmpty(); }
    }

    /** Optimistic move queue, applied on top of the server model. */
    public final List<Op> ops = new ArrayList<>();
    /** Ids of the ops delivered as the in-flight batch; a loss drops exactly these. */
    public final Set<Long> inflight = new HashSet<>();
    /**
     * Op ids start at 1 and only grow, so they also order the predicted entries.
     */
    private long nextOp = 1;
    private String inflightRequest = "";
    /** Deferred follow-up action, run once the queue is empty. */
    public String later = "";

    /** One animated item flight between two entries. */
    public record Flight(String from, String to, String item, int tier, double start, boolean toBag) {}

    /** Active flights and per-entry animation start times. */
    public final List<Flight> flights = new ArrayList<>();
    public final Map<String, Double> bumps = new HashMap<>();
    public final Map<String, Double> born = new HashMap<>();
    public final Map<String, Double> glow = new HashMap<>();
    public final Map<String, long[]> counters = new HashMap<>();
    public final Map<String, Integer> organizeFrom = new HashMap<>();
    /** Whether the current relayout came from a model change rather than a manual order change. */
    public boolean organizeQuiet;
    /**
     * -99 lies far in the past, so nothing shows until a start time is set.
     */
    public double organizeStart = -99;
    public double capStart = -99;
    public double toastStart = -99;
    public double upgradeStart = -99;
    public double sendStart = -99;
    public double openStart;
    public long capFrom;
    public long capTo;
    public String toastTitle = "";
    public String toastSub = "";
    public String toastKind = "";
    public String sendItem = "";
    public String sendTarget = "";
    public String lastResult = "";
    public String seenUpgrade = "";
    public int sendTier;
    /** Cue guards for one-shot feedback, cleared with the layer they belong to. */
    public final Set<String> cues = new HashSet<>();

    /** A backpack view belongs to this state only when the card declared one. */
    public static boolean supports(PortalModel model) {
        return model.kind().equals("backpacks") && model.bag().present();
    }

    /** The stored items of the current view, filtered and sorted. */
    public List<PortalModel.Entry> stored(PortalModel model) {
        var out = new ArrayList<PortalModel.Entry>();
        // Matching ignores case and accents on both sides. It checks the shown name together with
        // the entry title.
        var needle = fold(search);
        for (var entry : model.entries()) {
            if (!entry.category().equals("stored")) continue;
            var item = model.bag().item(entry.id());
            if (group > 0 && !item.group().equals(GROUP_IDS[group])) continue;
            if (!needle.isEmpty() && !fold(name.apply(entry) + " " + entry.title()).contains(needle))
                continue;
            out.add(entry);
        }
        // An order of -1 follows the server's order. Any local choice wins from then on.
        var by = order < 0 ? model.bag().order() : order;
        // this.name is the naming function; the local comparator reuses the name.
        Comparator<PortalModel.Entry> name = Comparator.comparing(e -> fold(this.name.apply(e)));
        // Modes: 0 is ascending recent, 1 is name, 2 is amount descending, 3 is tier descending.
        // Every mode breaks ties by folded name, so the grid order is deterministic.
        if (by == 0)
            out.sort(Comparator.<PortalModel.Entry>comparingInt(e -> model.bag().item(e.id()).recent())
                    .thenComparing(name));
        else if (by == 1) out.sort(name);
        else if (by == 2) out.sort(Comparator.<PortalModel.Entry, Long>comparing(BagState::amount)
                .reversed().thenComparing(name));
        else out.sort(Comparator.<PortalModel.Entry>comparingInt(e -> -e.tier()).thenComparing(name));
        return out;
    }

    /** Group filter ids; index 0 shows every group. */
    public static final String[] GROUP_IDS = {"", "c", "e", "m", "s"};

    /** Inventory slot indexes: 0-8 hotbar, 9-35 main, 36-39 feet..head, 40 offhand. */
    public static final int HOTBAR = 9;
    public static final int FEET = 36;
    public static final int LEGS = 37;
    public static final int CHEST = 38;
    public static final int HEAD = 39;
    public static final int OFFHAND = 40;
    /**
     * Slots 0-40 are valid, so 41 is the exclusive bound.
     */
    public static final int SLOTS = 41;

    /** One inventory slot's entry; {@code null} means empty. */
    public static PortalModel.Entry slot(PortalModel model, int index) {
        return model.entry("inventory_" + index);
    }

    /** Recipient entries of the send view. */
    public static List<PortalModel.Entry> recipients(PortalModel model) {
        return model.entries().stream().filter(e -> e.category().equals("recipients")).toList();
    }

    /**
     * A missing entry counts as zero.
     */
    public static long amount(PortalModel.Entry item) { return item == null ? 0 : item.sortValue().longValue(); }

    /** Stored entries in a group, before the search filter. */
    public int count(PortalModel model, int group) {
        int n = 0;
        for (var e : model.entries())
            if (e.category().equals("stored")
                    && (group == 0 || model.bag().item(e.id()).group().equals(GROUP_IDS[group])))
                n++;
        return n;
    }

    /** Inventory units matching a stored item. */
    public static long inInventory(PortalModel model, String storedId) {
        long n = 0;
        // Only slots 0-35 are summed; armor and the offhand never count.
        for (int i = 0; i < 36; i++) {
            var slot = slot(model, i);
            if (slot != null && model.bag().item(slot.id()).match().equals(storedId))
                n += amount(slot);
        }
        return n;
    }

    /** Units of a stored entry that fit into the inventory right now. */
    public static long fitsInventory(PortalModel model, PortalModel.Entry stored) {
        if (stored == null) return 0;
        int stack = model.bag().item(stored.id()).stack();
        // Only slots 0-35 count. An empty slot adds a full stack and a matching slot adds what it
        // still lacks. For example, with a stack of 64, two empty slots and one slot holding 40
        // give 64 + 64 + 24 = 152.
        long fits = 0;
        for (int i = 0; i < 36; i++) {
            var slot = slot(model, i);
            if (slot == null) fits += stack;
            else if (model.bag().item(slot.id()).match().equals(stored.id()))
                fits += Math.max(0, stack - amount(slot));
        }
        return fits;
    }

    /** Empty inventory slots outside armor and offhand. */
    public static int freeSlots(PortalModel model) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (slot(model, i) == null) n++;
        return n;
    }

    /** A main inventory slot whose item can be stashed onto a matching stored entry. */
    public static boolean sameMatch(PortalModel model, int slot) {
        var entry = slot(model, slot);
        // Only main slots 9-35 qualify, never the hotbar, armor or offhand. Blocked and favorite
        // items never qualify.
        if (entry == null || slot < HOTBAR || slot > 35) return false;
        var item = model.bag().item(entry.id());
        return !item.blocked() && !item.fav() && !item.match().isEmpty();
    }

    /** A main inventory slot whose item can be stashed at all. */
    public static boolean allMatch(PortalModel model, int slot) {
        var entry = slot(model, slot);
        return entry != null && slot >= HOTBAR && slot <= 35
                && !model.bag().item(entry.id()).blocked() && !model.bag().item(entry.id()).fav();
    }

    /** Queue a move of one entry between bag and inventory, shown at once in the predicted view. */
    public String move(PortalState state, String storedId, long plan) {
        return move(state, storedId, plan, true);
    }

    /** Queue a move of one entry between bag and inventory; send pumps the queue. */
    public String move(PortalState state, String storedId, long plan, boolean send) {
        var server = state.model();
        var model = view(server);
        var stored = model.entry(storedId);
        // The result is null when the entry is gone, combat locks the bag, the queue already holds
        // 64 ops, or nothing can move.
        if (stored == null || locked(model) || ops.size() >= MAX_OPS) return null;
        long amount = movable(model, stored, plan);
        if (amount <= 0) return null;
        var before = model;
        // The op records the item, so pump can tell when the entry later holds something else.
        ops.add(new Op(nextOp++, storedId, amount, stored.item()));
        var after = rebuild(server);
        // The view before the op is diffed against the rebuilt one, so the move animates before
        // the server answers.
        transition(before, after, false, Map.of());
        if (after.entry(selected) == null) selected = "";
        return send ? pump(state) : null;
    }

    /** Queue one slot move; the destination may be occupied for a full two-way swap. Send pumps. */
    public String slotMove(PortalState state, int from, int to, long plan, boolean send) {
        var server = state.model();
        var model = view(server);
        var entry = slot(model, from);
        if (entry == null || from == to || to < 0 || to >= SLOTS || locked(model) || ops.size() >= MAX_OPS)
            return null;
        // The amount is at least one and at most what the slot holds.
        var op = new Op(nextOp++, entry.id(), Math.max(1, Math.min(plan, amount(entry))),
                entry.item(), "inventory_" + to);
        // The op is tried on a copy first, so a move that cannot apply never enters the queue and
        // only shows feedback.
        var probe = new ArrayList<>(model.entries());
        var items = new HashMap<>(model.bag().items());
        if (!applySlots(probe, items, op)) {
            feedbackKey = "@bag_no_move";
            feedbackAt = time;
            return null;
        }
        var before = model;
        ops.add(op);
        var after = rebuild(server);
        transition(before, after, false, Map.of());
        if (after.entry(selected) == null) selected = "";
        return send ? pump(state) : null;
    }

    public static final int PER_FIELD = 6;
    /**
     * BATCH equals two fields of PER_FIELD pairs.
     */
    public static final int BATCH = 12;
    public static final int MAX_OPS = 64;
    /**
     * MAX_AMOUNT is the largest value that fits five packed amount digits.
     */
    public static final long MAX_AMOUNT = 99_999L;

    /** The selected entry, when it still exists in the rendered model. */
    public PortalModel.Entry selectedEntry(PortalModel model) { return model.entry(selected); }

    public boolean locked(PortalModel model) { return model.bag().combat() > 0; }

    /** Apply one navigation key locally. Returns whether the key belonged to this page's state. */
    public boolean navigate(PortalState state, String key) {
        var model = view(state.model());
        if (key.startsWith("bg-sel:")) {
            // "bg-sel:" is seven characters long. Selecting an entry clears the marks, since a
            // selection and marks never coexist.
            var id = key.substring(7);
            if (model.entry(id) != null) {
                selected = id;
                marked.clear();
                resetQty(model);
            }
            return true;
        }
        if (key.startsWith("bg-group:")) {
            // The group is clamped to the GROUP_IDS indexes 0-4.
            group = Math.max(0, Math.min(4, Integer.parseInt(key.substring(9))));
            scroll = 0;
            return true;
        }
        if (key.equals("bg-order")) { orderOpen = !orderOpen; return true; }
        if (key.startsWith("bg-order:")) {
            setOrder(model, Integer.parseInt(key.substring(9)));
            orderOpen = false;
            return true;
        }
        if (key.equals("bg-search")) { state.input = "search"; searching = true; return true; }
        if (key.startsWith("bg-qty:")) { qty(model, key.substring(7)); return true; }
        if (key.startsWith("bg-tab:")) {
            // The tab is clamped to TAB_BAG..TAB_HISTORY.
            tab = Math.max(0, Math.min(TAB_HISTORY, Integer.parseInt(key.substring(7))));
            orderOpen = false;
            toastStart = -99;
            marked.clear();
            return true;
        }
        if (key.equals("bg-scroll+")) { scroll++; return true; }
        if (key.equals("bg-scroll-")) { scroll = Math.max(0, scroll - 1); return true; }
        if (key.equals("bg-toast")) { toastStart = -99; return true; }
        return false;
    }

    /** Change the sort mode, recording where each entry stands so the new order relays out. */
    public void setOrder(PortalModel model, int to) {
        // Positions are recorded under the old order before it changes, so the relayout animates
        // from where entries stood.
        organizeFrom.clear();
        var before = stored(model);
        for (int i = 0; i < before.size(); i++) organizeFrom.put(before.get(i).id(), i);
        order = Math.max(0, Math.min(3, to));
        organizeStart = time;
        organizeQuiet = false;
    }

    public void resetQtyPublic(PortalModel model) {
        resetQty(model);
    }

    /** Clamp the send quantity to the available amount. */
    public void clampSend(PortalModel model) {
        // The result is always at least one, even when the bag reports nothing to send.
        sendQty = Math.max(1, Math.min(Math.max(1, model.bag().sendHave()), sendQty));
    }

    /** Reset the transfer count to one stack, or less when fewer are stored. */
    void resetQty(PortalModel model) {
        var selected = model.entry(this.selected);
        if (selected == null) return;
        var stack = model.bag().item(selected.id()).stack();
        // For example, 20 stored with a stack of 64 gives 20, 200 stored gives 64, and an empty
        // entry gives 1.
        qty = (int) Math.max(1, Math.min(amount(selected), stack));
    }

    /** Largest transfer amount for the selected entry, never below one. */
    public long maxQty(PortalModel model) {
        var selected = model.entry(this.selected);
        if (selected == null) return 1;
        return Math.max(1, amount(selected));
    }

    void qty(PortalModel model, String to) {
        var max = maxQty(model);
        var selected = model.entry(this.selected);
        var stack = selected == null ? 64 : model.bag().item(selected.id()).stack();
        var value = switch (to) {
            case "-" -> this.qty - 1;
            case "+" -> this.qty + 1;
            case "1" -> 1L;
            case "stack" -> stack;
            // Half of the maximum, at least one: a maximum of 37 gives 18.
            case "half" -> Math.max(1, max / 2);
            case "all" -> max;
            default -> this.qty;
        };
        // The result always lies in 1..max, so "+" at the maximum stays put.
        this.qty = (int) Math.max(1, Math.min(max, value));
    }

    /** Largest amount of an entry that can move to the other side right now. */
    public long movable(PortalModel model, PortalModel.Entry stored, long plan) {
        if (stored == null) return 0;
        var have = amount(stored);
        // A stored entry is bounded by the room in the inventory, an inventory entry by the free
        // room the bag reports.
        var capacity = stored.category().equals("stored") ? fitsInventory(model, stored) : model.bag().free();
        return Math.max(0, Math.min(Math.min(have, plan), capacity));
    }

    /** Ask the server for a bulk move in the given mode. */
    public String bulk(PortalState state, int mode) {
        var model = state.model();
        if (state.pending || locked(model)) return null;
        // A bulk move opens a batch with no count and no local toast, so undo still covers the
        // server's result.
        beginBatch(model, 0, false);
        return intent(state, BULK, Map.of("mode", Integer.toString(mode)));
    }

    /** Ask the server to apply the current sort order. */
    public String sortIntent(PortalState state) {
        if (state.pending) return null;
        return intent(state, SORT, Map.of("order", Integer.toString(order < 0 ? state.model().bag().order() : order)));
    }

    /** Ask the server to switch the visible layer. */
    public String nav(PortalState state, int target) {
        if (state.pending) return null;
        return intent(state, NAV, Map.of("target", Integer.toString(target)));
    }

    /** Pick the entry to send, by its index in the model. */
    public String pick(PortalState state, String friendlyId) {
        var model = state.model();
        if (state.pending || model.entry(friendlyId) == null || locked(model)) return null;
        return intent(state, PICK, Map.of("index", Integer.toString(index(model, friendlyId))));
    }

    /** Send the consent action. */
    public String consent(PortalState state) {
        return state.pending ? null : intent(state, CONSENT, Map.of());
    }

    /**
     * Deliver the queue as one payload once the round trip is idle. Ops the server truth no longer
     * supports are dropped and the view snaps back to the truth.
     */
    public String pump(PortalState state) {
        if (state.pending) return null;
        var server = state.model();
        if (!supports(server)) return null;
        // An earlier batch got no answer: drop its ops and resync the sort order.
        if (!inflight.isEmpty()) {
            correct(server, op -> inflight.contains(op.id()));
            inflight.clear();
            return sortIntent(state);
        }
        if (ops.isEmpty()) {
            settle(server);
            return later(state);
        }
        // In combat nothing is sent; the queue snaps back.
        if (locked(server)) {
            correct(server, op -> true);
            return null;
        }
        // The multi-move fields are used only when the server model lists that action. Otherwise a
        // request carries a single index and amount.
        boolean batch = server.actions().stream().anyMatch(action -> action.id().equals(MOVES));
        if (ops.get(0).slots()) return pumpSlots(state, server);
        var pairs = new ArrayList<long[]>();
        var delivered = new ArrayList<Long>();
        var dropped = new ArrayList<Long>();
        var sim = server;
        // Ops that fail before anything is delivered are dropped. A failure after that ends the
        // batch, so the remaining ops keep their order and wait for the next pump.
        for (var op : ops) {
            // A batch stops at twelve ops when the server offers the multi-move action, and at one
            // op otherwise. It also stops at the first slot op, which waits for an inventory
            // payload of its own.
            if (delivered.size() == (batch ? BATCH : 1) || op.slots()) break;
            var truth = server.entry(op.entry());
            var local = sim.entry(op.entry());
            // An op still applies when the server entry holds the planned item in the same
            // category as the simulated entry. An inventory entry must also keep its amount, which
            // means no earlier op in this batch has touched that slot.
            var ok = truth != null && local != null && truth.item().equals(op.item())
                    && truth.category().equals(local.category())
                    && (truth.category().equals("stored") || amount(truth) == amount(local));
            if (ok) {
                // The amount is capped at 99,999 so it fits the five amount digits of a packed
                // pair.
                var plan = Math.min(Math.min(op.amount(), amount(local)), MAX_AMOUNT);
                int index = index(server, op.entry());
                // An index above 999 or a plan of zero leaves the simulated model as it was, so
                // the check below drops the op. Every delivered index therefore fits the three
                // index digits of a packed pair.
                var predicted = plan <= 0 || index > 999
                        ? sim : predict(sim, List.of(new Op(op.id(), op.entry(), plan, op.item())));
                // A move that would change nothing is dropped like a vanished entry.
                if (predicted.bag().used() == sim.bag().used()) {
                    dropped.add(op.id());
                    continue;
                }
                pairs.add(new long[] {index, plan});
                delivered.add(op.id());
                // Later ops in the batch are checked against the model with the earlier ones
                // already applied.
                sim = predicted;
            } else if (delivered.isEmpty()) dropped.add(op.id());
            else break;
        }
        if (!dropped.isEmpty()) correct(server, op -> dropped.contains(op.id()));
        if (delivered.isEmpty()) return null;
        var fields = batch
                ? Map.of("m0", pack(pairs, 0), "m1", pack(pairs, PER_FIELD))
                : Map.of("index", Long.toString(pairs.get(0)[0]), "amount", Long.toString(pairs.get(0)[1]));
        var payload = intent(state, batch ? MOVES : MOVE, fields);
        if (payload == null) { // nothing sent: snap back
            correct(server, op -> delivered.contains(op.id()));
            return null;
        }
        // Ops count as in flight only once a payload went out. They are tied to the request id
        // that beforeRefresh compares with the answer.
        inflight.addAll(delivered);
        inflightRequest = state.pendingRequest;
        return payload;
    }

    /** Encode up to six pairs of 3-digit index and 5-digit amount into one fixed-width field. */
    static String pack(List<long[]> pairs, int from) {
        // Each pair becomes eight digits. For example, index 7 with amount 64 gives "00700064".
        // Two fields of six pairs carry one full batch of twelve, and a field with no pairs is
        // sent as "0".
        var out = new StringBuilder();
        for (int i = from; i < Math.min(from + PER_FIELD, pairs.size()); i++)
            out.append(String.format(Locale.ROOT, "%03d%05d", pairs.get(i)[0], pairs.get(i)[1]));
        return out.length() == 0 ? "0" : out.toString();
    }

    private String later(PortalState state) {
        // Queued favorites go out one per idle pump, before the deferred action. The deferred
        // action runs only if its tab and send mode still fit.
        if (!favQueue.isEmpty()) {
            var id = favQueue.iterator().next();
            favQueue.remove(id);
            return sendFavorite(state, id);
        }
        if (later.isEmpty()) return null;
        var key = later;
        later = "";
        var model = state.model();
        if (key.startsWith("pick:"))
            return tab == TAB_SEND && !model.bag().sending() && model.entry(key.substring(5)) != null
                    ? pick(state, key.substring(5)) : null;
        if (key.equals("nav:0")) return tab == TAB_BAG && model.bag().sending() ? nav(state, 0) : null;
        return null;
    }

    // --- optimistic layer ---

    private PortalModel shown;
    /** Cached prediction for the last server model. */
    private PortalModel viewCache;
    private PortalModel viewServer;

    /** The model the grid renders: the server truth with the queued moves applied locally. */
    public PortalModel view(PortalModel server) {
        if (ops.isEmpty() || !supports(server)) return server;
        // The cache is keyed on the identity of the server model. Every queue change calls rebuild
        // directly, so a cache hit always reflects the current queue.
        if (viewCache != null && viewServer == server) return viewCache;
        return rebuild(server);
    }

    private PortalModel rebuild(PortalModel server) {
        viewServer = server;
        viewCache = ops.isEmpty() ? server : predict(server, ops);
        // shown holds what the grid last rendered. Transitions diff against it rather than against
        // the previous server model.
        shown = viewCache;
        return viewCache;
    }

    /** Drop the matching ops and snap the view to the server truth with the rest re-applied. */
    private void correct(PortalModel server, Predicate<Op> dropped) {
        var before = shown == null ? view(server) : shown;
        if (!ops.removeIf(dropped)) return; // nothing to drop
        var after = rebuild(server);
        transition(before, after, true, Map.of());
        if (after.entry(selected) == null) selected = "";
    }

    static int index(PortalModel model, String id) {
        for (int i = 0; i < model.entries().size(); i++)
            if (model.entries().get(i).id().equals(id)) return i;
        return -1;
    }

    private String intent(PortalState state, String id, Map<String, String> fields) {
        var model = state.model();
        // The tab is recorded before the lookup, even when no action is found.
        actionTab = tab;
        var action = model.actions().stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
        if (action == null) return null;
        // Confirm the action with the given field values, leaving the page selection untouched.
        var selection = state.selected;
        // The page selection is cleared while confirming and restored afterwards. Fields missing
        // from the map take the action's default values.
        state.selected = "";
        state.confirmation = id;
        state.fields.clear();
        for (var field : action.fields()) state.fields.put(field.id(), fields.getOrDefault(field.id(), field.value()));
        var result = state.confirm();
        state.confirmation = "";
        state.selected = selection;
        // A failed confirm leaves no field values behind.
        if (result == null) state.fields.clear();
        return result;
    }

    /**
     * Carry the page state over to a new server model: keep the prediction for ops still pending and
     * animate the difference to what was shown before.
     */
    public void beforeRefresh(PortalModel old, PortalModel next) {
        if (!supports(next)) return;
        names.clear();
        // A newly armed send resets the quantity and picks the first accepting recipient.
        if (next.bag().sending() && (recipient.isEmpty() || next.entry(recipient) == null
                || !old.bag().sending() || !old.bag().sendItem().equals(next.bag().sendItem()))) {
            var armed = next.entry(next.bag().sendItem());
            // The quantity is one stack at most: 300 stored with a stack of 64 gives 64.
            sendQty = armed == null ? 1 : Math.max(1, Math.min(amount(armed),
                    next.bag().item(armed.id()).stack()));
            recipient = recipients(next).stream()
                    .filter(r -> next.bag().item(r.id()).accept())
                    .map(PortalModel.Entry::id).findFirst().orElse("");
            recipientPage = 0;
            tab = TAB_SEND;
        }
        // Leaving send mode returns to the bag tab.
        if (!next.bag().sending() && old.bag().sending()) tab = TAB_BAG;
        // Entering pick mode shows the send tab.
        if (next.bag().picking() && (old == next || !old.bag().picking())) tab = TAB_SEND;
        if (supports(old) && old != next) {
            // Toggles already sent are now reflected in the server model, so only the toggles
            // still queued keep a local flip.
            favFlip.clear();
            favFlip.addAll(favQueue);
            // A batch counts as answered only when the new model's action result carries the
            // request id it was sent with. Otherwise its ops stay queued and in flight, and the
            // next pump drops them.
            var answered = !inflight.isEmpty()
                    && next.actionResult().requestId().equals(inflightRequest);
            if (answered) {
                ops.removeIf(op -> inflight.contains(op.id()));
                inflight.clear();
                inflightRequest = "";
            }
            // Diff against what the player last saw, not the previous server model.
            var before = shown == null ? old : shown;
            // Predicted "pred:" ids are renamed to their real ids before the rebuild. This way the
            // queue, the animations and the selection follow the entry instead of losing it.
            var alias = aliases(before, next);
            if (!alias.isEmpty()) rename(alias);
            var after = rebuild(next);
            transition(before, after, answered, alias);
            if (after.entry(selected) == null) selected = "";
            return;
        }
        // First model of this view: reset the queue and all per-view state.
        openStart = time;
        lastResult = next.bag().result().id();
        var first = next.bag().upgrade();
        // The key "from>to" makes each upgrade animation play once, even across views.
        if (first.present() && !seenUpgrade.equals(first.from() + ">" + first.to())) {
            seenUpgrade = first.from() + ">" + first.to();
            upgradeStart = time;
        }
        ops.clear();
        inflight.clear();
        inflightRequest = "";
        later = "";
        shown = next;
        viewCache = null;
        viewServer = null;
        marked.clear();
        painted.clear();
        batchBefore = null;
        undo.clear();
        favFlip.clear();
        favQueue.clear();
        dragQty = 0;
    }

    /** Maps predicted stored ids to the real entries that replaced them. */
    private static Map<String, String> aliases(PortalModel old, PortalModel next) {
        // Each vanished predicted entry maps to the first new stored entry of the same item that
        // was absent before. A real id is used at most once, so two predictions never collapse
        // onto one entry.
        var alias = new HashMap<String, String>();
        for (var entry : old.entries())
            if (!entry.category().equals("stored") || !entry.id().startsWith("pred:")
                    || next.entry(entry.id()) != null) continue;
            else for (var fresh : next.entries())
                if (fresh.category().equals("stored") && old.entry(fresh.id()) == null
                        && !alias.containsValue(fresh.id()) && fresh.item().equals(entry.item())) {
                    alias.put(entry.id(), fresh.id());
                    break;
                }
        return alias;
    }

    /** Diff the rendered bag before and the arrived one and fire the applicable animations. */
    private void transition(PortalModel old, PortalModel next, boolean own, Map<String, String> alias) {
        if (old.bag().used() != next.bag().used() || old.bag().capacity() != next.bag().capacity()) {
            capFrom = old.bag().used();
            capTo = next.bag().used();
            capStart = time;
        }
        var oldAmounts = new HashMap<String, Long>();
        // Old amounts are keyed by their aliased id. A prediction replaced by its real entry then
        // counts as unchanged, not as one entry gone and another new.
        for (var entry : old.entries())
            if (entry.category().equals("stored"))
                oldAmounts.put(alias.getOrDefault(entry.id(), entry.id()), amount(entry));
        var grew = new ArrayList<String>();
        var shrank = new ArrayList<String>();
        for (var entry : next.entries()) {
            if (!entry.category().equals("stored")) continue;
            var was = oldAmounts.getOrDefault(entry.id(), 0L);
            var now = amount(entry);
            if (now > was) {
                grew.add(entry.id());
                counters.put(entry.id(), new long[] {was, now});
                // A newly appearing entry starts its birth animation when the incoming flight
                // lands, FLIGHT seconds from now.
                if (was == 0) born.put(entry.id(), time + FLIGHT);
            } else if (now < was) {
                shrank.add(entry.id());
                counters.put(entry.id(), new long[] {was, now});
            }
        }
        // Entries that vanished entirely also count as shrunk.
        for (var id : oldAmounts.keySet()) if (next.entry(id) == null) shrank.add(id);

        // A send counts only for a "sent" result whose id differs from the last one seen, so the
        // same result arriving twice never replays.
        boolean sent = next.bag().result().kind().equals("sent")
                && !next.bag().result().id().equals(lastResult);
        // Only slots changed: animate slot-to-slot travel.
        var slotsOnly = grew.isEmpty() && shrank.isEmpty() && !sent;
        if (slotsOnly) slotFlights(old, next);
        int n = 0;
        if (!slotsOnly)
        // Inventory slots that lost items fly into the bag.
        for (int i = 0; i < 36; i++) {
            var before = slot(old, i);
            if (before == null) continue;
            var after = slot(next, i);
            var left = after == null ? 0 : amount(after);
            if (left >= amount(before)) continue;
            // A flight targets the slot's stored match, renamed through the aliases, or else the
            // first entry that did not exist before.
            var target = alias.getOrDefault(old.bag().item(before.id()).match(),
                    old.bag().item(before.id()).match());
            if (target.isEmpty() || next.entry(target) == null)
                target = grew.stream().filter(id -> !oldAmounts.containsKey(id)).findFirst().orElse("");
            if (target.isEmpty()) continue; // no reachable target: amounts only
            // Flights start 0.035 s apart, so the fourth one leaves 0.105 s after the first.
            flights.add(new Flight(before.id(), target, before.item(), before.tier(), time + n * 0.035, true));
            bumps.put(target, time + n * 0.035 + FLIGHT);
            n++;
        }
        // Inventory slots that gained items fly out of the bag, unless a send happened.
        if (!sent && !slotsOnly) for (int i = 0; i < 36; i++) {
            var after = slot(next, i);
            if (after == null) continue;
            var before = slot(old, i);
            if (before != null && amount(before) >= amount(after)) continue;
            var source = next.bag().item(after.id()).match();
            // When the match did not shrink, the flight starts from the first shrunk entry.
            if (source.isEmpty() || !shrank.contains(source)) source = shrank.isEmpty() ? "" : shrank.get(0);
            if (source.isEmpty()) continue; // no known source: no flight
            flights.add(new Flight(source, after.id(), after.item(), after.tier(), time + n * 0.035, false));
            n++;
        }
        if (n == 0 && !sent && !own) for (var id : grew) glow.put(id, time); // growth not caused here
        // Entries that grew with no flights bump at once. With flights, they bump when the first
        // flight would land.
        for (var id : grew) if (!bumps.containsKey(id)) bumps.put(id, time + (n > 0 ? FLIGHT : 0.0));

        var result = next.bag().result();
        // For example, three flights delay the toast by 0.2 + 0.105 = 0.305 s. This delay never
        // exceeds 0.6 s, and a send waits 0.8 s.
        if (result.present() && !result.id().equals(lastResult)) {
            lastResult = result.id();
            toastKind = result.kind();
            // Toasts wait for the flights; off the bag tab only sends show one.
            toastStart = result.kind().equals("sent") || tab == TAB_BAG
                    ? time + (result.kind().equals("sent") ? 0.8 : Math.min(0.6, 0.2 + n * 0.035)) : -99;
            if (sent) {
                sendStart = time;
                sendTarget = result.target();
                var item = old.entry(shrank.isEmpty() ? "" : shrank.get(0));
                sendItem = item == null ? "" : item.item();
                sendTier = item == null ? 0 : item.tier();
            }
        }
        var up = next.bag().upgrade();
        if (up.present() && !seenUpgrade.equals(up.from() + ">" + up.to())) {
            seenUpgrade = up.from() + ">" + up.to();
            upgradeStart = time;
        }

        // Relayout when the rendered order changed.
        var oldList = stored(old);
        var newList = stored(next);
        var prev = new HashMap<String, Integer>();
        for (int i = 0; i < oldList.size(); i++) prev.put(alias.getOrDefault(oldList.get(i).id(), oldList.get(i).id()), i);
        boolean moved = false;
        for (int i = 0; i < newList.size() && !moved; i++) {
            var was = prev.get(newList.get(i).id());
            if (was != null && was != i) moved = true;
        }
        // A relayout starts only once the previous one has run its 0.34 s, so a burst of changes
        // does not restart it every frame.
        if (moved && time - organizeStart >= ORGANIZE) {
            organizeFrom.clear();
            organizeFrom.putAll(prev);
            organizeStart = time;
            organizeQuiet = true;
        }
        // Reset the per-change cues.
        cues.removeIf(cue -> cue.startsWith("f:") || cue.startsWith("b:") || cue.startsWith("c:"));
    }

    private void rename(Map<String, String> alias) {
        for (int i = 0; i < ops.size(); i++) {
            var op = ops.get(i);
            if (alias.containsKey(op.entry()))
                ops.set(i, new Op(op.id(), alias.get(op.entry()), op.amount(), op.item(), op.to()));
        }
        if (later.startsWith("pick:") && alias.containsKey(later.substring(5)))
            later = "pick:" + alias.get(later.substring(5));
        for (var map : List.of(bumps, born, glow))
            for (var rename : alias.entrySet()) {
                var value = map.remove(rename.getKey());
                if (value != null) map.put(rename.getValue(), value);
            }
        for (var rename : alias.entrySet()) {
            var value = counters.remove(rename.getKey());
            if (value != null) counters.put(rename.getValue(), value);
        }
        for (int i = 0; i < flights.size(); i++) {
            var flight = flights.get(i);
            var from = alias.getOrDefault(flight.from(), flight.from());
            var to = alias.getOrDefault(flight.to(), flight.to());
            if (!from.equals(flight.from()) || !to.equals(flight.to()))
                flights.set(i, new Flight(from, to, flight.item(), flight.tier(), flight.start(), flight.toBag()));
        }
        if (alias.containsKey(selected)) selected = alias.get(selected);
    }

    /**
     * Apply queued ops to a copy of the server model: stored entries move into inventory slots (same-item
     * slots first, then empty ones), inventory entries merge into their stored match or a predicted
     * entry while capacity allows, slot ops move between slots.
     */
    static PortalModel predict(PortalModel server, List<Op> ops) {
        var entries = new ArrayList<>(server.entries());
        var items = new HashMap<>(server.bag().items());
        long used = server.bag().used();
        long capacity = server.bag().capacity();
        for (var op : ops) {
            if (op.slots()) {
                applySlots(entries, items, op);
                continue;
            }
            int at = find(entries, op.entry());
            if (at < 0) continue; // unknown entry: skip
            var entry = entries.get(at);
            var item = items.getOrDefault(entry.id(), BagPresentation.Item.EMPTY);
            if (entry.category().equals("stored")) {
                long amount = Math.min(op.amount(), amount(entry));
                // A stored move applies only in full. If the inventory cannot take the whole
                // amount, the op changes nothing and the used count stays the same.
                if (amount <= 0 || amount > roomFor(entries, items, entry.id(), item.stack())) continue;
                long left = amount;
                for (int i = 0; i < 36 && left > 0; i++) { // fill existing same-item slots, then empty
                    int si = find(entries, "inventory_" + i);
                    if (si < 0 || !items.getOrDefault("inventory_" + i, BagPresentation.Item.EMPTY).match()
                            .equals(entry.id())) continue;
                    long take = Math.min(left, item.stack() - amount(entries.get(si)));
                    if (take <= 0) continue;
                    entries.set(si, with(entries.get(si), entries.get(si).id(), "inventory", amount(entries.get(si)) + take));
                    left -= take;
                }
                for (int i = 0; i < 36 && left > 0; i++) if (find(entries, "inventory_" + i) < 0) {
                    long take = Math.min(left, item.stack());
                    entries.add(with(entry, "inventory_" + i, "inventory", take));
                    // A slot filled from a stored entry gets that entry as its match, so later
                    // lookups and stash moves find the same entry.
                    items.put("inventory_" + i, itemWith(item, entry.id(), Integer.MAX_VALUE));
                    left -= take;
                }
                if (amount(entry) - amount > 0) entries.set(at, with(entry, entry.id(), "stored", amount(entry) - amount));
                else entries.remove(at);
                used -= amount;
            } else if (entry.category().equals("inventory")) {
                long amount = Math.min(op.amount(), amount(entry));
                // Moves into the bag are skipped for blocked items and whenever used would exceed
                // capacity. Used accumulates across the ops, so earlier ops reduce the room left
                // for later ones.
                if (amount <= 0 || item.blocked() || used + amount > capacity) continue;
                // matching stored entry, an earlier predicted one of the same item, or a new one
                String position = item.match().isEmpty() ? "" : item.match();
                int ti = position.isEmpty() ? -1 : find(entries, position);
                if (ti < 0) {
                    ti = -1;
                    for (int i = 0; i < entries.size(); i++) {
                        var candidate = entries.get(i);
                        if (candidate.id().startsWith("pred:") && candidate.item().equals(entry.item())) {
                            ti = i;
                            break;
                        }
                    }
                }
                // Sort order 0 is ascending by recent, so negating the op id puts newer predicted
                // moves first: op 5 gives -5, ahead of op 3 at -3. The cap at 2^30-1 keeps the
                // cast to int from wrapping.
                int recent = -(int) Math.min(op.id(), 1073741823L);
                if (ti < 0) {
                    String id = "pred:" + op.id();
                    entries.add(with(entry, id, "stored", amount));
                    items.put(id, itemWith(item, "", recent));
                } else {
                    var target = entries.get(ti);
                    entries.set(ti, with(target, target.id(), "stored", amount(target) + amount));
                    items.put(target.id(), itemWith(items.getOrDefault(target.id(), item), items.getOrDefault(target.id(), item).match(),
                            recent));
                }
                // The source is looked up again because the list changed while the target was
                // placed.
                at = find(entries, entry.id());
                if (amount(entry) - amount > 0) entries.set(at, with(entry, entry.id(), "inventory", amount(entry) - amount));
                else entries.remove(at);
                used += amount;
            }
        }
        var bag = server.bag();
        // The predicted bag copies every server field except used and items. Capacity stays the
        // server's value.
        var predicted = new BagPresentation(bag.present(), used, bag.capacity(), bag.rank(), bag.accept(),
                bag.combat(), bag.order(), bag.view(), bag.sendItem(), bag.sendHave(), bag.upgrade(), bag.result(),
                bag.history(), Collections.unmodifiableMap(items), bag.total());
        return new PortalModel(server.kind(), server.revision(), server.title(), server.subtitle(),
                server.status(), server.message(), server.theme(), server.artwork(), server.successArtwork(),
                server.categories(), entries, server.requirements(), server.actions(), server.eventId(),
                server.level(), server.duration(), server.sound(), server.volume(), server.reducedMotion(),
                server.muted(), server.filters(), server.serverSearch(), server.nextCursor(),
                server.previousCursor(), server.rewardStyle(), server.media(), server.pass(),
                server.cooldownSeconds(), server.passStyle(), server.rtpStyle(), server.motionStyle(),
                server.actionResult(), server.artifact(), server.initialCategory(), server.initialEntry(),
                server.riftStyle(), server.navigation(), server.presentation(), server.market(), server.store(), predicted);
    }

    private static int find(List<PortalModel.Entry> entries, String id) {
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(id)) return i;
        return -1;
    }

    private static long roomFor(List<PortalModel.Entry> entries, Map<String, BagPresentation.Item> items,
            String storedId, int stack) {
        long room = 0;
        for (int i = 0; i < 36; i++) {
            int si = find(entries, "inventory_" + i);
            if (si < 0) room += stack;
            else if (items.getOrDefault("inventory_" + i, BagPresentation.Item.EMPTY).match().equals(storedId))
                room += Math.max(0, stack - amount(entries.get(si)));
        }
        return room;
    }

    // Copy of an entry under a new id, category and amount; actions survive only within the same category.
    private static PortalModel.Entry with(PortalModel.Entry e, String id, String category, long amount) {
        return new PortalModel.Entry(id, category, e.title(), e.subtitle(), e.description(), e.artwork(),
                e.icon(), e.item(), e.tier(), e.animationLevel(), e.badge(), e.seller(), big(amount),
                e.facts(), e.requirements(), category.equals(e.category()) ? e.actions() : List.of(),
                e.iconUrl(), e.showIcon(), e.iconSize(), e.passReward(), e.cooldownSeconds(),
                e.rift(), e.riftRewards());
    }

    private static BagPresentation.Item itemWith(BagPresentation.Item i, String match, int recent) {
        return new BagPresentation.Item(i.group(), i.stack(), i.named(), i.lore(), recent, match,
                i.block(), i.clan(), i.accept(), i.free(), i.preview(), i.fav(), i.armor(), i.tough(), i.detail());
    }

    /** Advance the animation clock and drop finished animations. */
    public void advance(double dt) {
        time += dt;
        // Lifetimes in seconds: a flight lasts FLIGHT (0.22) and is kept until 0.27, a bump lasts
        // 0.72, a birth 1.2 and a glow 6.
        flights.removeIf(f -> time - f.start() > 0.27);
        bumps.values().removeIf(t -> time - t > 0.72);
        born.values().removeIf(t -> time - t > 1.2);
        glow.values().removeIf(t -> time - t > 6.0);
        // Counters stay until the capacity animation is over two seconds old and their entry has
        // no bump pending.
        counters.entrySet().removeIf(e -> time - capStart > 2.0 && !bumps.containsKey(e.getKey()));
    }

    public boolean animating() {
        // Windows in seconds: a relayout runs 0.54, an upgrade 3 and a send 1.4.
        return !flights.isEmpty() || time - organizeStart < 0.54 || time - upgradeStart < 3.0 || time - sendStart < 1.4;
    }

    /** Items of tier 2 and above need the button held for {@link #HOLD} seconds. */
    public boolean holdSatisfied(PortalModel model, PortalModel.Entry item) {
        if (item == null || item.tier() < 2) return true;
        // holdStart is a System.nanoTime reading, and 0 means no press. For example, a press held
        // 0.5 s passes the 0.4 s HOLD.
        return holdStart != 0 && (System.nanoTime() - holdStart) / 1E09 >= HOLD;
    }

    public double held() {
        return holdStart == 0 ? 0.0 : (System.nanoTime() - holdStart) / 1E09;
    }

    /** Slot number of an inventory entry id, or -1. */
    public static int slotOf(String id) {
        if (!id.startsWith("inventory_")) return -1;
        try {
            // "inventory_" is ten characters long, so "inventory_12" gives 12. A non-numeric tail
            // gives -1.
            return Integer.parseInt(id.substring(10));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean armorSlot(int n) { return n >= FEET && n <= HEAD; }

    /** Armor slot an item is worn in, or -1. */
    public static int wornSlot(String preview) {
        return switch (preview) {
            case "head" -> HEAD;
            case "chest" -> CHEST;
            case "legs" -> LEGS;
            case "feet" -> FEET;
            default -> -1;
        };
    }

    public static boolean fitsSlot(BagPresentation.Item it, int n) {
        // A non-armor slot takes any item; an armor slot takes only its worn piece.
        return !armorSlot(n) || wornSlot(it.preview()) == n;
    }

    /** First empty slot, main inventory before the hotbar, or -1. */
    public static int firstFree(PortalModel model) {
        // The main slots 9-35 are searched before the hotbar.
        for (int i = HOTBAR; i < 36; i++) if (slot(model, i) == null) return i;
        for (int i = 0; i < HOTBAR; i++) if (slot(model, i) == null) return i;
        return -1;
    }

    /** Apply one slot op to an entry/item map; returns whether it applied. */
    static boolean applySlots(List<PortalModel.Entry> entries, Map<String, BagPresentation.Item> items, Op op) {
        int from = slotOf(op.entry());
        int to = slotOf(op.to());
        int si = find(entries, op.entry());
        int di = find(entries, op.to());
        // Both ids must parse as inventory slots and must differ. A source slot that no longer
        // exists means the op no longer applies.
        if (from < 0 || to < 0 || from == to || si < 0) return false;
        var src = entries.get(si);
        var srcItem = items.getOrDefault(src.id(), BagPresentation.Item.EMPTY);
        // the source slot must still hold the planned item, and it must fit the destination
        if (!src.item().equals(op.item()) || !fitsSlot(srcItem, to)) return false;
        long plan = Math.min(amount(src), op.amount());
        if (armorSlot(to)) plan = Math.min(plan, 1); // armor slots hold a single item
        if (plan <= 0) return false;
        if (di < 0) {
            entries.add(with(src, op.to(), "inventory", plan));
            items.put(op.to(), srcItem);
            leave(entries, items, si, src, amount(src), plan);
            return true;
        }
        var dst = entries.get(di);
        var dstItem = items.getOrDefault(dst.id(), BagPresentation.Item.EMPTY);
        if (dst.item().equals(src.item()) && srcItem.stack() > 1) { // same stackable item: merge
            long merge = Math.min(plan, Math.max(0, srcItem.stack() - amount(dst)));
            if (merge <= 0) return false;
            entries.set(di, with(dst, dst.id(), "inventory", amount(dst) + merge));
            leave(entries, items, si, src, amount(src), merge);
            return true;
        }
        // two-way swap: all of source trades with all of destination; armor refuses foreign items
        if (plan < amount(src) || !fitsSlot(dstItem, from)) return false;
        // The slot ids stay where they are while the contents and the item data trade places.
        entries.set(si, with(dst, src.id(), "inventory", amount(dst)));
        entries.set(di, with(src, dst.id(), "inventory", amount(src)));
        items.put(src.id(), dstItem);
        items.put(dst.id(), srcItem);
        return true;
    }

    private static void leave(List<PortalModel.Entry> entries, Map<String, BagPresentation.Item> items,
            int si, PortalModel.Entry src, long before, long moved) {
        // An emptied source also loses its item data, so later lookups treat the slot as empty.
        if (before > moved) entries.set(si, with(src, src.id(), "inventory", before - moved));
        else {
            entries.remove(si);
            items.remove(src.id());
        }
    }

    /** Deliver the leading slot ops as one inventory payload. */
    private String pumpSlots(PortalState state, PortalModel server) {
        var pairs = new ArrayList<long[]>();
        var delivered = new ArrayList<Long>();
        var dropped = new ArrayList<Long>();
        // Replay over a scratch copy so consecutive moves see each other and every packed op applies.
        var entries = new ArrayList<>(server.entries());
        var items = new HashMap<>(server.bag().items());
        for (var op : ops) {
            // At most twelve slot ops go in one payload, stopping at the first bag move.
            if (!op.slots() || delivered.size() == BATCH) break;
            // The scratch copy starts from the server truth, not from the predicted view.
            if (applySlots(entries, items, op)) {
                pairs.add(new long[] {slotOf(op.entry()), slotOf(op.to()), op.amount()});
                delivered.add(op.id());
            } else if (delivered.isEmpty()) dropped.add(op.id());
            else break;
        }
        if (!dropped.isEmpty()) correct(server, op -> dropped.contains(op.id()));
        if (delivered.isEmpty()) return null;
        var payload = intent(state, INV, Map.of("op", "0", "m0", packSlots(pairs, 0),
                "m1", packSlots(pairs, PER_FIELD)));
        if (payload == null) {
            correct(server, op -> delivered.contains(op.id()));
            return null;
        }
        inflight.addAll(delivered);
        inflightRequest = state.pendingRequest;
        return payload;
    }

    /** Up to six 7-digit packets per field: from and to slot (two digits each), amount (three). */
    static String packSlots(List<long[]> pairs, int from) {
        // Each packet is seven digits. For example, a move from slot 12 to slot 3 with 64 units
        // gives "1203064". Slot numbers stay below 41, so two digits hold them.
        var out = new StringBuilder();
        for (int i = from; i < Math.min(from + PER_FIELD, pairs.size()); i++)
            out.append(String.format(Locale.ROOT, "%02d%02d%03d", pairs.get(i)[0], pairs.get(i)[1], pairs.get(i)[2]));
        return out.length() == 0 ? "0" : out.toString();
    }

    /** Turn a slot-only change into flights from the slots that lost an item to those that gained it. */
    private void slotFlights(PortalModel old, PortalModel next) {
        int n = 0;
        var used = new HashSet<Integer>();
        for (int i = 0; i < SLOTS; i++) {
            var after = slot(next, i);
            var before = slot(old, i);
            if (after == null) continue;
            // only slots that gained or changed items
            if (before != null && before.item().equals(after.item()) && amount(before) >= amount(after))
                continue;
            for (int j = 0; j < SLOTS; j++) {
                var from = slot(old, j);
                var now = slot(next, j);
                if (j == i || used.contains(j) || from == null || !from.item().equals(after.item())) continue;
                if (now != null && now.item().equals(from.item()) && amount(now) >= amount(from)) continue;
                flights.add(new Flight(from.id(), after.id(), after.item(), after.tier(), time + n++ * 0.035, false));
                used.add(j);
                break;
            }
        }
    }

    // --- marks, painting and undo ---

    /** Entries marked for a batch move; all from one side. */
    public final Set<String> marked = new LinkedHashSet<>();
    /** Entries covered by the current paint drag. */
    public final Set<String> painted = new LinkedHashSet<>();
    /** Per-item favorite flip since the last sync, shown before the server answers. */
    public final Set<String> favFlip = new HashSet<>();
    /** Last plainly marked entry: the base of the shift range marking. */
    public String anchor = "";
    /** Key of the last local feedback message. */
    public String feedbackKey = "";
    /** Tab the last intent was sent from. */
    public int actionTab;
    public double feedbackAt = -99;
    /** Corners of the paint rectangle. */
    public double paintX0, paintY0, paintX1, paintY1;

    public static final double UNDO = 8;
    /** Time until which the last batch can be undone. */
    public double undoUntil = -99;
    public boolean painting;
    public long dragQty;
    /** One undoable move of the last batch. */
    public record Undo(String id, long amount, String item) {}
    public final List<Undo> undo = new ArrayList<>();
    /** Model at the batch start plus the entry count, for the local batch report. */
    private PortalModel batchBefore;
    private int batchCount;
    private boolean batchLocal;
    /** End-of-batch summary without a server answer: one toast. */
    public String localTitle = "";
    public String localSub = "";
    public boolean localPartial;

    /** Blocked entries are not markable; stored entries and hotbar/main inventory slots are. */
    public static boolean markable(PortalModel model, String id) {
        var entry = model.entry(id);
        if (entry == null || model.bag().item(id).blocked()) return false;
        int slot = slotOf(id);
        return entry.category().equals("stored")
                || entry.category().equals("inventory") && slot >= 0 && slot < 36;
    }

    /** Toggle a mark; marking the other side clears the old marks, and the selection is dropped. */
    public void mark(PortalModel model, String id) {
        if (!markable(model, id)) return;
        // Sides are told apart by the "inventory_" prefix. A mark on the other side starts a new
        // set.
        if (!marked.isEmpty()
                && marked.iterator().next().startsWith("inventory_") != id.startsWith("inventory_"))
            marked.clear();
        if (!marked.remove(id)) marked.add(id);
        anchor = id;
        selected = "";
    }

    /** Ids of one side in the rendered order. */
    public List<String> sideIds(PortalModel model, boolean inventory) {
        var out = new ArrayList<String>();
        if (inventory) {
            for (int i = 0; i < 36; i++) if (slot(model, i) != null) out.add("inventory_" + i);
        } else for (var entry : stored(model)) out.add(entry.id());
        return out;
    }

    public void markRange(PortalModel model, String id) {
        boolean inventory = id.startsWith("inventory_");
        // Without an anchor on this side, or when either end is not listed, this falls back to a
        // single toggle.
        if (anchor.isEmpty() || anchor.startsWith("inventory_") != inventory) {
            mark(model, id);
            return;
        }
        var ids = sideIds(model, inventory);
        int from = ids.indexOf(anchor);
        int to = ids.indexOf(id);
        if (from < 0 || to < 0) {
            mark(model, id);
            return;
        }
        if (!marked.isEmpty() && marked.iterator().next().startsWith("inventory_") != inventory)
            marked.clear();
        // The anchor stays, so repeated range marking extends from the same base. Unmarkable
        // entries in the range are skipped.
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++)
            if (markable(model, ids.get(i))) marked.add(ids.get(i));
        selected = "";
    }

    public void markAll(PortalModel model, boolean inventory) {
        marked.clear();
        // Favorites, including local flips, and hotbar slots are left out of mark-all.
        for (var id : sideIds(model, inventory))
            if (markable(model, id) && !isFav(model, id)
                    && (!inventory || slotOf(id) >= HOTBAR))
                marked.add(id);
        selected = "";
    }

    /** Marks of vanished entries leave the set. */
    public void dropGoneMarks(PortalModel model) { marked.removeIf(id -> model.entry(id) == null); }

    /** Effective favorite including the local flips since the last sync. */
    public boolean isFav(PortalModel model, String id) {
        // A flip inverts the server value, and two flips cancel.
        return model.bag().item(id).fav() != favFlip.contains(id);
    }

    /** Amount one mark moves: a stored entry at most one stack, an inventory slot in full. */
    public long markAmount(PortalModel model, String id) {
        var entry = model.entry(id);
        if (entry == null) return 0;
        return entry.category().equals("stored")
                ? Math.min(amount(entry), model.bag().item(id).stack()) : amount(entry);
    }

    /** Number of marks that would move when applied in order. */
    public int marksFit(PortalModel model) {
        var walk = model;
        int fits = 0;
        for (var id : marked) {
            var entry = walk.entry(id);
            if (entry == null) continue;
            long before = walk.bag().used();
            // The probe op id -1 never enters the queue. A mark counts only if it changes the used
            // count, and later marks see the earlier ones applied.
            var next = predict(walk, List.of(new Op(-1, id, markAmount(walk, id), entry.item())));
            if (next.bag().used() != before) {
                fits++;
                walk = next;
            }
        }
        return fits;
    }

    /** Queue a move for every mark and pump the queue. */
    public String marksGo(PortalState state) {
        var model = view(state.model());
        if (marked.isEmpty() || locked(model)) return null;
        beginBatch(model, marked.size(), true);
        // Each move reads a fresh view because the previous move changed the queue. Sending waits
        // so one pump can batch the moves together.
        for (var id : new ArrayList<>(marked)) move(state, id, markAmount(view(state.model()), id), false);
        marked.clear();
        anchor = "";
        return pump(state);
    }

    /** Amount to take from each stored entry to fill the hotbar slots matching it. */
    public Map<String, Long> restockPlan(PortalModel model) {
        var plan = new LinkedHashMap<String, Long>();
        for (int i = 0; i < HOTBAR; i++) {
            var slot = slot(model, i);
            if (slot == null) continue;
            var item = model.bag().item(slot.id());
            var source = item.match().isEmpty() ? null : model.entry(item.match());
            if (source == null || item.fav()) continue;
            long missing = item.stack() - amount(slot);
            if (missing <= 0) continue;
            // several hotbar slots of one item draw from the same source entry
            long take = Math.min(amount(source) - plan.getOrDefault(source.id(), 0L), missing);
            if (take > 0) plan.merge(source.id(), take, Long::sum);
        }
        return plan;
    }

    /** Hotbar slots the restock would fill. */
    public int restockCount(PortalModel model) {
        int n = 0;
        for (int i = 0; i < HOTBAR; i++) {
            var slot = slot(model, i);
            if (slot == null) continue;
            var item = model.bag().item(slot.id());
            var source = item.match().isEmpty() ? null : model.entry(item.match());
            // Every short hotbar slot with a matching source is counted, whatever the source still
            // holds.
            if (source != null && !item.fav() && amount(slot) < item.stack()) n++;
        }
        return n;
    }

    public String restock(PortalState state) {
        var model = view(state.model());
        var plan = restockPlan(model);
        if (plan.isEmpty() || locked(model)) return null;
        beginBatch(model, plan.size(), true);
        for (var move : plan.entrySet()) move(state, move.getKey(), move.getValue(), false);
        return pump(state);
    }

    public boolean undoOpen() { return !undo.isEmpty() && time < undoUntil; }

    /** One-shot inverse of the last batch: each item moves back only if it still stands where it went. */
    public String undoGo(PortalState state) {
        if (!undoOpen()) return null;
        var moves = new ArrayList<>(undo);
        // Undo is one-shot and is cleared before anything is queued.
        undo.clear();
        toastStart = -99;
        var model = view(state.model());
        if (locked(model)) return null;
        for (var move : moves) {
            var entry = model.entry(move.id());
            if (entry == null || !entry.item().equals(move.item())) continue; // place changed: skip
            // Each undo id names where the units went, so moving that id sends them back to the
            // other side.
            move(state, move.id(), move.amount(), false);
        }
        return pump(state);
    }

    /** Favorite toggles waiting for an idle round trip. */
    public final Set<String> favQueue = new LinkedHashSet<>();

    /**
     * Toggle a favorite. The flip shows at once; while a request or queued moves are pending it is
     * queued and sent later.
     */
    public String favorite(PortalState state, String id) {
        if (state.pending || !ops.isEmpty()) {
            // a second toggle of a queued id cancels it
            if (!favQueue.remove(id)) favQueue.add(id);
            if (!favFlip.remove(id)) favFlip.add(id);
            return null;
        }
        var payload = sendFavorite(state, id);
        // The flip is shown only once a payload actually went out.
        if (payload != null && !favFlip.remove(id)) favFlip.add(id);
        return payload;
    }

    /** Send one favorite toggle for an entry index. */
    private String sendFavorite(PortalState state, String id) {
        var model = state.model();
        int index = index(model, id);
        // Indexes above 999 are not sent, the same limit as for bag moves.
        if (index < 0 || index > 999) return null;
        return intent(state, INV, Map.of("op", "1", "m0", Integer.toString(index), "m1", "0"));
    }

    /** Start the report window for the batch about to be queued. */
    private void beginBatch(PortalModel before, int entries, boolean local) {
        batchBefore = before;
        batchCount = entries;
        batchLocal = local;
        // Undo only covers the last batch, so a new batch clears it.
        undo.clear(); // undo only covers the last batch
    }

    /** Build the report once the batch is fully applied (empty queue, no round trip in flight). */
    private void settle(PortalModel server) {
        // This runs only with a batch open and no request in flight, so the report compares the
        // batch start with the final server truth.
        if (batchBefore == null || !inflight.isEmpty()) return;
        var before = batchBefore;
        batchBefore = null;
        var oldAmounts = new HashMap<String, Long>();
        for (var entry : before.entries()) if (entry.category().equals("stored")) oldAmounts.put(entry.id(), amount(entry));
        long moved = 0;
        int kinds = 0;
        boolean backpack = false;
        undo.clear();
        for (var entry : server.entries()) {
            if (!entry.category().equals("stored")) continue;
            // A stored gain means units went into the bag, and undo takes them back out.
            long gain = amount(entry) - oldAmounts.getOrDefault(entry.id(), 0L);
            if (gain <= 0) continue;
            undo.add(new Undo(entry.id(), gain, entry.item()));
            moved += gain;
            kinds++;
            backpack = true;
        }
        for (var entry : before.entries()) {
            if (!entry.category().equals("stored")) continue;
            var now = server.entry(entry.id());
            // Stored losses count as moved but are not undone from here.
            long gain = amount(entry) - (now == null ? 0 : amount(now));
            if (gain > 0) {
                moved += gain;
                kinds++;
            }
        }
        // inventory slots that gained items can be moved back as well
        for (int i = 0; i < 36; i++) {
            var old = slot(before, i);
            var now = slot(server, i);
            if (now == null) continue;
            // A slot whose item changed counts in full.
            long gain = old == null || !old.item().equals(now.item()) ? amount(now) : amount(now) - amount(old);
            if (gain <= 0) continue;
            undo.add(new Undo(now.id(), gain, now.item()));
        }
        if (moved == 0) undo.clear(); // nothing moved: nothing to undo
        else undoUntil = time + UNDO;
        if (!batchLocal || tab != TAB_BAG) return;
        // For example, 5 marks that changed 3 entries give 2 skipped.
        int skipped = Math.max(0, batchCount - kinds);
        if (moved == 0 && skipped == 0) return;
        localPartial = skipped > 0;
        // Toast keys carry their arguments after "|".
        localTitle = moved == 0 ? "@bag_toast_none"
                : (backpack ? "@bag_toast_stacks|" : "@bag_toast_taken|") + kinds + "|" + moved;
        localSub = skipped > 0 ? "@bag_toast_skipped_n|" + skipped
                : backpack ? "@bag_toast_marks_sub" : "@bag_toast_taken_sub";
        toastKind = "local";
        toastStart = time + 0.1;
    }

    /** Start the paint drag at a fresh press. */
    public void paintBegin(double x, double y) {
        painting = true;
        paintX0 = paintX1 = x;
        paintY0 = paintY1 = y;
        painted.clear();
    }

    static String fold(String value) {
        // Accents are decomposed, combining marks are stripped and the text is lower-cased in the
        // root locale, so "Épée" folds to "epee". Null folds to an empty string.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** BigDecimal form of a count, as entries carry it. */
    static BigDecimal big(long value) { return BigDecimal.valueOf(value); }
}
