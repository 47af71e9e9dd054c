/*
 * Keeps one item vault per clan in memory, loads them from the SQLite document store, and writes
 * each vault back as a single JSON document after every change, undoing the in-memory delta when a
 * write fails. Players reach a vault through a per-player Portal screen that one of three open
 * methods creates; handle then receives each intent, checks it against the last model sent,
 * re-checks access, runs a deposit, withdraw or batch step, acknowledges the result and pushes
 * fresh models to other viewers of the same clan. load must run before the vaults are used; vaults
 * whose saved row could not be read go into a locked set that blocks every change and every save.
 * A siege reaching BREACHED sets an item budget that attackers draw down through raid withdrawals,
 * and tick flushes grouped raid notices to defenders and drops budgets whose siege no core still
 * references.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.ChampionsBackpacksApi;
import com.melvora.core.api.ChampionsPortalApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.ClanStorageEvent;
import com.melvora.core.api.event.SiegeEvent;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.api.ui.UiRegistration;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.api.ui.UiSessionHandle;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.ui.CoreUiSessions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server owner of clan-wide item vaults, persisted through SQLite. Item operations run only
 * after the portal validates the current intent; a failed save rolls back the operation's delta.
 */
public final class ClanStorageService {
    /**
     * Document kind under which every vault row is loaded and saved in the store.
     */
    public static final String DOC = "clan_storage";
    /**
     * Intent channel id for the Portal registration; handle ignores calls whose screen argument is
     * not this value.
     */
    public static final ResourceLocation INTENT =
            new ResourceLocation("championscore", "clan_storage_intent");
    /**
     * Permission keys checked through the clan service; WITHDRAW is a granted right, while DEPOSIT
     * is only checked as a denial for members.
     */
    public static final String WITHDRAW = "core.storage.withdraw";
    public static final String DEPOSIT = "core.storage.deposit";

    /**
     * Upper bound on distinct stored entries per vault; deposit reports full once it is reached
     * and the item would need a new entry.
     */
    private static final int MAX_ENTRIES = 4096;
    /**
     * Largest batch selection mask: 18 low bits set, 262143, one bit per entry on the current
     * page.
     */
    private static final int MAX_SELECTION = (1 << 18) - 1;
    /**
     * Squared reach for raid access, 8 blocks squared gives 64, so the distance check needs no
     * square root.
     */
    private static final double REACH_SQR = 8D * 8D;

    private final ChampionsCoreServer core;
    private final SqliteStore store;
    /**
     * Loaded vaults keyed by clan id; vault(...) creates an empty one on demand, so a missing key
     * means nothing has been stored yet.
     */
    private final Map<UUID, Vault> vaults = new HashMap<>();
    /**
     * Clans whose saved row failed to parse; usable and save both consult this set so the
     * unreadable row on disk is never overwritten.
     */
    private final Set<UUID> damaged = new HashSet<>();
    /**
     * Open storage screens keyed by player id; a player holds at most one, since open replaces the
     * previous entry.
     */
    private final Map<UUID, Viewer> viewers = new HashMap<>();
    /**
     * Remaining raid allowance per siege id, counted in items, shared by every attacker of that
     * siege.
     */
    private final Map<UUID, Long> raidBudgets = new HashMap<>();
    /**
     * Pending defender notices keyed by defender clan, accumulating raid withdrawals until tick
     * sends them.
     */
    private final Map<UUID, RaidNotice> raidNotices = new LinkedHashMap<>();
    /**
     * The listener is kept in a field so that shutdown can unregister the same instance that the
     * constructor added.
     */
    private final Consumer<SiegeEvent> siegeListener = this::onSiege;

    /**
     * Registers the siege listener at construction, so breach events are seen from then on, even
     * before load runs.
     */
    public ClanStorageService(ChampionsCoreServer core, SqliteStore store) {
        this.core = core;
        this.store = store;
        MinecraftForge.EVENT_BUS.addListener(siegeListener);
    }

    /**
     * Unregisters the siege listener and closes every viewer's Portal registration; an exception
     * from the unregister call is ignored so that the viewers are still closed.
     */
    public void shutdown() {
        try { MinecraftForge.EVENT_BUS.unregister(siegeListener); } catch (RuntimeException ignored) {}
        for (Viewer viewer : viewers.values()) closeRegistration(viewer);
        viewers.clear();
    }

    /**
     * Rebuilds all in-memory vaults from the store, one document per clan; a document that throws
     * anywhere marks its id as damaged instead of aborting the whole load.
     */
    public void load() throws SQLException {
        vaults.clear();
        damaged.clear();
        for (SqliteStore.Document document : store.load(DOC)) {
            try {
                JsonObject json = document.payload().getAsJsonObject();
                Vault vault = new Vault(UUID.fromString(json.get("clan").getAsString()));
                // A negative or absent bonus is read as zero, so capacity never drops below the
                // level-based base.
                vault.bonus = json.has("bonus") ? Math.max(0L, json.get("bonus").getAsLong()) : 0L;
                for (JsonElement element : json.getAsJsonArray("items")) {
                    JsonObject row = element.getAsJsonObject();
                    long amount = row.get("amount").getAsLong();
                    if (amount <= 0) continue;
                    ItemStack prototype;
                    try {
                        // The item is rebuilt from the row's SNBT string; any parse failure falls
                        // back to the empty stack, which routes the row to the dormant list below.
                        prototype = ItemStack.m_41712_(TagParser.m_129359_(row.get("nbt").getAsString()));
                    } catch (Exception itemFailure) {
                        prototype = ItemStack.f_41583_;
                    }
                    if (prototype.m_41619_()) {
                        // Rows whose item cannot be resolved are kept verbatim.
                        vault.dormant.add(row.deepCopy());
                        continue;
                    }
                    // The saved entry id is kept, so ids shown to clients stay stable across
                    // restarts.
                    String entry = row.get("id").getAsString();
                    vault.items.put(entry, new Stored(entry, prototype, amount,
                            row.has("by") ? row.get("by").getAsString() : "",
                            row.has("at") ? row.get("at").getAsLong() : 0));
                }
                if (!vault.dormant.isEmpty()) {
                    System.err.println("[ChampionsCore] Clan storage " + vault.clan
                            + " keeps " + vault.dormant.size()
                            + " unresolved item rows untouched.");
                }
                vaults.put(vault.clan, vault);
            } catch (Exception failure) {
                // The document id is expected to be the clan UUID as written by save; a non-UUID
                // id cannot be locked and is only logged.
                try { damaged.add(UUID.fromString(document.id())); }
                catch (IllegalArgumentException ignored) {}
                System.err.println("[ChampionsCore] Clan storage " + document.id()
                        + " could not be read and is locked (left untouched): " + failure);
            }
        }
    }

    /**
     * Returns false only for clans in the damaged set; a null clan passes, so callers must guard
     * null themselves.
     */
    private boolean usable(UUID clan) {
        if (clan != null && damaged.contains(clan)) {
            System.err.println("[ChampionsCore] Clan storage " + clan
                    + " is locked because its saved data could not be read.");
            return false;
        }
        return true;
    }

    /**
     * A player counts as a ghost only when the death service exists and reports them as one; a
     * null player is never a ghost.
     */
    private boolean ghost(ServerPlayer player) {
        return player != null && core.death() != null && core.death().isGhost(player.m_20148_());
    }

    /**
     * Builds the full JSON document first, resolved items in insertion order followed by dormant
     * rows, then returns false without writing for a locked clan or when the store throws
     * SQLException.
     */
    private boolean save(Vault vault) {
        JsonObject json = new JsonObject();
        json.addProperty("clan", vault.clan.toString());
        json.addProperty("bonus", vault.bonus);
        JsonArray items = new JsonArray();
        for (Stored item : vault.items.values()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", item.id);
            // Each item is stored as the SNBT text of its prototype, the same form that load
            // parses back with TagParser.
            row.addProperty("nbt", item.prototype.m_41739_(new CompoundTag()).toString());
            row.addProperty("amount", item.amount);
            row.addProperty("by", item.by == null ? "" : item.by);
            row.addProperty("at", item.at);
            items.add(row);
        }
        // Rows that could not be deserialized ride along untouched.
        for (JsonObject dormant : vault.dormant) items.add(dormant);
        json.add("items", items);
        // A locked vault is never written over its unreadable saved row.
        if (damaged.contains(vault.clan)) return false;
        try {
            store.save(DOC, vault.clan.toString(), json);
            return true;
        } catch (SQLException failure) {
            System.err.println("[ChampionsCore] Clan storage of " + vault.clan
                    + " could not be saved: " + failure.getMessage());
            return false;
        }
    }

    /**
     * Records who did what on which vault, with the detail as the amount and the item's registry
     * key; audit write failures are swallowed so they never undo an operation.
     */
    private void audit(ServerPlayer actor, String action, Vault vault, ItemStack prototype,
                       long amount) {
        try {
            store.audit(actor == null ? "system" : actor.m_36316_().getName(), action,
                    vault.clan.toString(),
                    amount + "x " + ForgeRegistries.ITEMS.getKey(prototype.m_41720_()));
        } catch (SQLException ignored) {}
    }

    /**
     * Creates and registers an empty vault when none exists, so callers that mutate always get a
     * map-backed instance.
     */
    private Vault vault(UUID clan) { return vaults.computeIfAbsent(clan, Vault::new); }

    public boolean enabled() { return ClanStorageSettings.INSTANCE.enabled(core.config()); }
    /**
     * Level of the clan's base core, or 0 when the clan is null or owns no core.
     */
    public int coreLevel(UUID clan) {
        BaseCoreService.BaseCore core = clan == null ? null : this.core.cores().findForClan(clan);
        return core == null ? 0 : core.level;
    }
    /**
     * Base capacity comes from settings for the core level, zero at level 0 or below, plus the
     * vault bonus; for example a settings capacity of 500 plus a bonus of 100 gives 600.
     */
    public long capacity(UUID clan) {
        int level = coreLevel(clan);
        long base = level <= 0 ? 0 : ClanStorageSettings.INSTANCE.capacity(core.config(), level);
        Vault vault = vaults.get(clan);
        return base + (vault == null ? 0 : vault.bonus);
    }

    /**
     * Total item count across all resolved entries; dormant rows are not counted.
     */
    public long used(UUID clan) {
        Vault vault = vaults.get(clan);
        return vault == null ? 0 : vault.used();
    }

    public long bonus(UUID clan) {
        Vault vault = vaults.get(clan);
        return vault == null ? 0 : vault.bonus;
    }

    /** Sets the vault's extra capacity, clamped to 0..1,000,000,000. */
    public boolean setBonus(UUID clan, long bonus) {
        // The bonus is stored even when the save fails, and viewers are refreshed either way; only
        // the return value reports persistence.
        if (!usable(clan)) return false;
        Vault vault = vault(clan);
        // Clamps both ends, so a bonus of -5 becomes 0 and 2,000,000,000 becomes 1,000,000,000.
        vault.bonus = Math.max(0, Math.min(1_000_000_000L, bonus));
        boolean persisted = save(vault);
        refreshViewers(clan, null);
        return persisted;
    }

    /**
     * Returns an immutable snapshot list, though the Stored objects in it are the live entries.
     */
    public List<Stored> contents(UUID clan) {
        Vault vault = vaults.get(clan);
        return vault == null ? List.of() : List.copyOf(vault.items.values());
    }

    /**
     * Membership is required and a per-member DEPOSIT denial blocks; no positive grant is needed.
     */
    public boolean canDeposit(UUID clan, UUID player) {
        return core.clans().isMember(clan, player)
                && !core.clans().memberDenied(clan, player).contains(DEPOSIT);
    }

    /**
     * Withdrawal requires the clan service to grant WITHDRAW explicitly, unlike deposit.
     */
    public boolean canWithdraw(UUID clan, UUID player) {
        return core.clans().can(clan, player, WITHDRAW);
    }

    /** Stores as much as fits and returns the amount left over. */
    public long insert(UUID clan, ItemStack prototype, long amount, String depositor) {
        // Invalid input returns the amount clamped at zero as leftover, so a negative request
        // reports 0 left.
        if (clan == null || prototype == null || prototype.m_41619_() || amount <= 0)
            return Math.max(0, amount);
        // A locked vault or an item refused by settings returns the whole amount as leftover.
        if (!usable(clan) || !ClanStorageSettings.INSTANCE.accepts(prototype)) return amount;
        Vault vault = vault(clan);
        // Free space is capacity minus used, floored at zero; with capacity 100, used 80 and
        // amount 50, accepted is 20 and 30 is returned.
        long free = Math.max(0, capacity(clan) - vault.used());
        long accepted = Math.min(free, amount);
        if (accepted <= 0) return amount;
        merge(vault, prototype, accepted, depositor == null ? "" : depositor);
        if (!save(vault)) {
            // Only this method's delta is reversed.
            take(vault, find(vault, prototype), accepted);
            return amount;
        }
        refreshViewers(clan, null);
        return amount - accepted;
    }

    /** Removes up to the given amount of an entry as stacks; returns nothing if saving fails. */
    public List<ItemStack> extract(UUID clan, String entry, long amount) {
        // A locked clan, unknown entry or non-positive amount returns an empty list and changes
        // nothing.
        if (!usable(clan)) return List.of();
        Vault vault = vaults.get(clan);
        Stored stored = vault == null ? null : vault.items.get(entry);
        if (stored == null || amount <= 0) return List.of();
        // The request is capped at the stored amount, so asking 500 of an entry holding 120
        // extracts 120.
        long requested = Math.min(amount, stored.amount);
        // The stacks are built before the entry is reduced, since take may remove the entry.
        List<ItemStack> split = split(stored.prototype, requested);
        take(vault, stored, requested);
        if (!save(vault)) {
            // On a failed save the amount is merged back with the original depositor; merge
            // re-finds a matching entry, or creates a new one with a fresh id if take removed the
            // old one.
            merge(vault, stored.prototype, requested, stored.by);
            return List.of();
        }
        refreshViewers(clan, null);
        return split;
    }

    /** Empties the vault, including unresolved rows. */
    public boolean clear(UUID clan) {
        if (!usable(clan)) return false;
        Vault vault = vaults.get(clan);
        if (vault == null) return true;
        // Dormant rows are cleared too, so the next save drops the unresolved rows from the
        // document.
        vault.items.clear();
        vault.dormant.clear();
        boolean persisted = save(vault);
        refreshViewers(clan, null);
        return persisted;
    }

    /**
     * Cuts an amount into stacks no larger than the prototype's m_41741_ value, floored at 1; 100
     * items with a limit of 64 give stacks of 64 and 36.
     */
    private static List<ItemStack> split(ItemStack prototype, long amount) {
        List<ItemStack> result = new ArrayList<>();
        int max = Math.max(1, prototype.m_41741_());
        while (amount > 0) {
            int part = (int) Math.min(amount, max);
            result.add(prototype.m_255036_(part));
            amount -= part;
        }
        return result;
    }

    /**
     * Linear search for an entry whose prototype matches by m_150942_; merging relies on this to
     * keep one entry per distinct item.
     */
    private static Stored find(Vault vault, ItemStack prototype) {
        for (Stored stored : vault.items.values()) {
            if (ItemStack.m_150942_(stored.prototype, prototype)) return stored;
        }
        return null;
    }

    /**
     * Adds to a matching entry and moves its depositor and timestamp to the newest deposit;
     * otherwise appends a new entry under a random 32-character hex id.
     */
    private static void merge(Vault vault, ItemStack prototype, long amount, String depositor) {
        Stored existing = find(vault, prototype);
        long now = System.currentTimeMillis();
        if (existing != null) { existing.amount += amount; existing.by = depositor; existing.at = now; return; }
        String id = UUID.randomUUID().toString().replace("-", "");
        vault.items.put(id, new Stored(id, prototype, amount, depositor, now));
    }

    /**
     * Subtracts and removes the entry once it reaches zero or below; a null entry is ignored so
     * rollbacks can pass the result of find directly.
     */
    private static void take(Vault vault, Stored stored, long amount) {
        if (stored == null) return;
        stored.amount -= amount;
        if (stored.amount <= 0) vault.items.remove(stored.id);
    }

    /**
     * Member access needs the feature enabled, an existing core, a non-ghost player and physical
     * access to that core; a locked vault yields INVALID_STATE after those checks.
     */
    public ResultCode openMember(ServerPlayer player, UUID coreId) {
        if (!enabled()) return ResultCode.INVALID_STATE;
        BaseCoreSnapshot snapshot = coreId == null ? null : core.cores().snapshot(coreId);
        if (snapshot == null || ghost(player)
                || !CoreUiSessions.physicalAccess(core, player, coreId)) {
            return ResultCode.DENIED;
        }
        if (!usable(snapshot.clanId())) return ResultCode.INVALID_STATE;
        return open(player, new Viewer(snapshot.clanId(), ClanStorageEvent.Access.MEMBER,
                coreId, null));
    }

    /** Opens the vault of a breached core for one of its attackers. */
    public ResultCode openRaid(ServerPlayer player, UUID coreId) {
        if (!enabled() || !ClanStorageSettings.INSTANCE.raidEnabled(core.config())) return ResultCode.INVALID_STATE;
        BaseCoreService.BaseCore base = core.cores().find(coreId);
        if (base == null || !raidAccess(player, base)) return ResultCode.DENIED;
        if (!usable(base.clanId)) return ResultCode.INVALID_STATE;
        // The budget is created here only if the breach event has not already set one, computed
        // from the vault contents at this moment.
        raidBudgets.computeIfAbsent(base.breachSourceSiege,
                ignored -> startingBudget(base.clanId, base.breachSourceSiege));
        return open(player, new Viewer(base.clanId, ClanStorageEvent.Access.RAID,
                coreId, base.breachSourceSiege));
    }

    /**
     * Admins can open any clan that still has a snapshot or at least a loaded vault, and may
     * deposit and take without membership.
     */
    public ResultCode openAdmin(ServerPlayer admin, UUID clan) {
        if (admin == null || clan == null || (core.clans().snapshot(clan) == null
                && !vaults.containsKey(clan))) return ResultCode.NOT_FOUND;
        if (!usable(clan)) return ResultCode.INVALID_STATE;
        return open(admin, new Viewer(clan, ClanStorageEvent.Access.ADMIN, null, null));
    }

    /**
     * Replaces any screen the player already has, builds the first model, registers a per-player
     * screen and opens it; the viewer is stored only once the open returns a handle.
     */
    private ResultCode open(ServerPlayer player, Viewer viewer) {
        Viewer old = viewers.remove(player.m_20148_());
        if (old != null) closeRegistration(old);
        try {
            viewer.model = build(player, viewer);
            // The screen id embeds the player's UUID without dashes, giving each player a distinct
            // registration.
            ResourceLocation screen = new ResourceLocation("championscore",
                    "clan_storage_" + player.m_20148_().toString().replace("-", ""));
            viewer.registration = ChampionsPortalApi.register(screen, viewer.model, INTENT, this::handle);
            UiSessionHandle handle = ChampionsPortalApi.open(player.m_20148_(), screen);
            // A null handle means the Portal did not open the screen; the registration is closed
            // so no handler stays attached.
            if (handle == null) {
                closeRegistration(viewer);
                return ResultCode.INVALID_STATE;
            }
            viewer.session = handle.id();
            viewers.put(player.m_20148_(), viewer);
            return ResultCode.SUCCESS;
        } catch (RuntimeException failure) {
            closeRegistration(viewer);
            System.err.println("[ChampionsCore] Clan storage screen could not open for "
                    + player.m_36316_().getName() + ": " + failure);
            return ResultCode.INVALID_STATE;
        }
    }

    /**
     * Idempotent close: exceptions from the registration are ignored and the field is nulled, so
     * repeated calls are harmless.
     */
    private static void closeRegistration(Viewer viewer) {
        if (viewer.registration != null) {
            try { viewer.registration.close(); } catch (RuntimeException ignored) {}
        }
        viewer.registration = null;
    }

    /**
     * Drops and closes a player's viewer; called when access is lost or the player is no longer
     * online.
     */
    public void forget(UUID player) {
        Viewer viewer = viewers.remove(player);
        if (viewer != null) closeRegistration(viewer);
    }

    /**
     * Raid access requires a core breached by a siege, a player for which m_6084_ holds who is not
     * a ghost, permission from the siege service to break this core, the same dimension and a
     * squared distance to the core position within 64.
     */
    private boolean raidAccess(ServerPlayer player, BaseCoreService.BaseCore base) {
        return base != null
                && base.breachSourceSiege != null
                && player.m_6084_()
                && !ghost(player)
                && core.sieges().canAttackerBreak(base.id, player.m_20148_())
                && base.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                && player.m_20238_(base.position.m_252807_()) <= REACH_SQR;
    }
    /**
     * Rechecked before every non-filter intent; admin access never lapses, members must stay
     * members with physical access, raiders must keep raid access to the same core.
     */
    private boolean stillAllowed(ServerPlayer player, Viewer viewer) {
        return switch (viewer.access) {
            case ADMIN -> true;
            case MEMBER -> enabled() && core.clans().isMember(viewer.clan, player.m_20148_())
                    && !ghost(player)
                    // Physical presence is re-proven with every server-owned operation;
                    // an opened Portal session is not a transferable membership proof.
                    && CoreUiSessions.physicalAccess(core, player, viewer.coreId);
            case RAID -> enabled() && ClanStorageSettings.INSTANCE.raidEnabled(core.config())
                    && raidAccess(player, core.cores().find(viewer.coreId));
        };
    }
    /**
     * Only ADMIN and MEMBER viewers may deposit, and members also need canDeposit; raiders never
     * deposit.
     */
    private boolean mayDeposit(ServerPlayer player, Viewer viewer) {
        return viewer.access == ClanStorageEvent.Access.ADMIN
                || viewer.access == ClanStorageEvent.Access.MEMBER
                && canDeposit(viewer.clan, player.m_20148_());
    }
    /**
     * Raid and admin viewers may always take; only members are checked against the WITHDRAW
     * permission.
     */
    private boolean mayTake(ServerPlayer player, Viewer viewer) {
        return viewer.access != ClanStorageEvent.Access.MEMBER
                || canWithdraw(viewer.clan, player.m_20148_());
    }

    // Share of the defender's stored items that raiders of this siege may take.
    private long startingBudget(UUID clan, UUID siege) {
        // Budget is the floor of used items times the configured raid share times the siege's loot
        // factor; 1000 items with share 0.25 and factor 0.8 gives 200.
        return (long) Math.floor(used(clan)
                * ClanStorageSettings.INSTANCE.raidShare(core.config())
                * core.sieges().raidLootFactor(siege));
    }

    // ==== Portal interaction handling ====

    private void handle(ServerPlayer player, UiSession session, ResourceLocation screen, byte[] payload) {
        // Intents are accepted only from the player's current viewer session and only on the
        // INTENT channel; anything else is silently dropped.
        Viewer viewer = viewers.get(player.m_20148_());
        if (viewer == null || session == null || !session.id().equals(viewer.session)
                || !INTENT.equals(screen)) return;
        JsonObject intent;
        try {
            intent = JsonParser.parseString(ChampionsPortalApi.validateIntent(viewer.model,
                    new String(payload, StandardCharsets.UTF_8))).getAsJsonObject();
        } catch (RuntimeException stale) {
            // Rejected intent: resend the current model.
            push(player, viewer);
            return;
        }
        // The request id is read before the access check and is echoed back in the acknowledgement
        // so the client can match it.
        String request = intent.get("requestId").getAsString();
        if (!stillAllowed(player, viewer)) {
            // Access was lost: close the screen before anything is changed.
            core.uiSessions().close(player, "clan_storage_access_lost");
            forget(player.m_20148_());
            player.m_5661_(Component.m_237115_("championscore.clan_storage.closed")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // An intent carrying an operation field is stored whole as the window query used by the
        // next build.
        if (intent.has("operation")) {
            // Filtering only updates the query; no items move.
            viewer.query = intent.toString();
            acknowledge(player, viewer, request, "ok");
            return;
        }
        String action = intent.get("action").getAsString();
        String entry = intent.get("entry").getAsString();
        JsonObject fields = intent.has("fields") ? intent.getAsJsonObject("fields") : new JsonObject();
        String status;
        try {
            // Every branch yields a status word; anything other than "ok" is sent back as a
            // failure with a translation key built from that word.
            status = switch (action) {
                case "browse_stored" -> {
                    viewer.view = "stored";
                    viewer.query = "{}";
                    yield "ok";
                }
                case "browse_inventory" -> {
                    if (!mayDeposit(player, viewer)) yield "denied";
                    viewer.view = "inventory";
                    viewer.query = "{}";
                    yield "ok";
                }
                case "deposit" -> deposit(player, viewer, entry, number(fields, "amount"));
                case "withdraw", "steal" -> withdraw(player, viewer, entry, number(fields, "amount"));
                // The selection is a bit mask over the first 18 entries of the current page.
                case "batch_deposit", "batch_withdraw" ->
                        batch(player, viewer, action, number(fields, "selection"));
                default -> "invalid";
            };
        } catch (RuntimeException failure) {
            System.err.println("[ChampionsCore] Clan storage intent failed for "
                    + player.m_36316_().getName() + ": " + failure);
            status = "invalid";
        }
        acknowledge(player, viewer, request, status);
        // Only successful item movements refresh the other viewers; the acting player already got
        // a new model through acknowledge.
        if (status.equals("ok") && !action.startsWith("browse")) {
            refreshViewers(viewer.clan, player.m_20148_());
        }
    }

    /** Missing yields -1, malformed -2, otherwise the exact integer value. */
    private static long number(JsonObject fields, String key) {
        // Parses through BigDecimal so "12" and "12.0" both give 12, while "1.5" or a value beyond
        // the long range gives -2.
        if (fields == null || !fields.has(key)) return -1L;
        try {
            return new BigDecimal(fields.get(key).getAsString()).longValueExact();
        } catch (RuntimeException malformed) {
            return -2L;
        }
    }

    /**
     * Deposits from one main inventory slot; the intent's entry must name a slot that still holds
     * exactly the stack shown in the last model.
     */
    private String deposit(ServerPlayer player, Viewer viewer, String entry, long requested) {
        if (!mayDeposit(player, viewer)) return "denied";
        // At most two digits are allowed, and the range check below then keeps only slots 0 to 35.
        if (!entry.matches("inventory_[0-9]{1,2}")) return "invalid";
        int slot = Integer.parseInt(entry.substring("inventory_".length()));
        if (slot < 0 || slot > 35) return "invalid";
        var inventory = player.m_150109_();
        ItemStack stack = inventory.m_8020_(slot);
        ItemStack shown = viewer.shown.get(slot);
        // If the slot changed since the model was built, the client view is out of date and the
        // result is stale rather than a wrong deposit.
        if (stack.m_41619_() || shown == null || !ItemStack.m_41728_(stack, shown))
            return "stale";
        // -1 means the whole stack; -2 from a malformed number fails the range check and returns
        // invalid.
        long amount = requested == -1 ? stack.m_41613_() : requested;
        if (amount < 1 || amount > stack.m_41613_()) return "invalid";
        if (!ClanStorageSettings.INSTANCE.accepts(stack)) return "blocked";
        Vault vault = vault(viewer.clan);
        // Capacity is all or nothing here: a deposit that would overflow is refused entirely
        // rather than partly stored.
        if (vault.used() + amount > capacity(viewer.clan)) return "full";
        // A new distinct item needs a fresh entry, so the entry cap applies only when no matching
        // entry exists.
        if (find(vault, stack) == null && vault.items.size() >= MAX_ENTRIES) return "full";
        // A cancelled Deposit event denies the operation before any state changes.
        if (MinecraftForge.EVENT_BUS.post(new ClanStorageEvent.Deposit(player, viewer.clan,
                stack.m_255036_((int) amount), amount, viewer.access))) return "denied";
        // A fresh copy is used for the merge, so the player's stack is changed only after the save
        // succeeds.
        ItemStack prototype = stack.m_255036_((int) amount);
        merge(vault, prototype, amount, player.m_36316_().getName());
        if (!save(vault)) {
            // Roll back only this operation's delta.
            take(vault, find(vault, prototype), amount);
            return "persistence";
        }
        // The slot is shrunk and the inventory and open menu are updated only once the vault is
        // saved, so a failed save never consumes items.
        stack.m_41774_((int) amount); inventory.m_6596_(); player.f_36095_.m_38946_();
        audit(player, "clan_storage.deposit", vault, prototype, amount); return "ok";
    }

    /**
     * Withdraws by entry id; for raid viewers the amount is capped by the siege budget, and the
     * budget is reduced only by what was actually delivered.
     */
    private String withdraw(ServerPlayer player, Viewer viewer, String entry, long requested) {
        if (!mayTake(player, viewer)) return "denied";
        Vault vault = vaults.get(viewer.clan);
        Stored stored = vault == null ? null : vault.items.get(entry);
        if (stored == null) return "stale";
        // -1 takes up to one full stack; with 200 stored and a limit of 64, the default is 64.
        long amount = requested == -1 ? Math.min(stored.amount, stored.prototype.m_41741_()) : requested;
        if (amount < 1 || amount > stored.amount) return "invalid";
        boolean raid = viewer.access == ClanStorageEvent.Access.RAID; long reserved = 0;
        if (raid) {
            // A missing budget counts as zero, so raid withdrawals stop until a breach sets one.
            reserved = raidBudgets.getOrDefault(viewer.siege, 0L);
            if (reserved <= 0) return "raid_budget";
            amount = Math.min(amount, reserved);
        }
        // The event sample is capped at one stack, while the event's amount field carries the full
        // request.
        ItemStack sample = stored.prototype.m_255036_((int) Math.min(amount, stored.prototype.m_41741_()));
        ClanStorageEvent policy = raid
                ? new ClanStorageEvent.Raid(player, viewer.clan, sample, amount, viewer.siege)
                : new ClanStorageEvent.Withdraw(player, viewer.clan, sample, amount, viewer.access);
        if (MinecraftForge.EVENT_BUS.post(policy)) return "denied";
        // The amount is cut to the inventory room; with a request of 64, a raid budget of 40 and
        // room for 30, fit becomes 30.
        long fit = Math.min(amount, room(player, stored.prototype));
        if (fit <= 0) return "no_space";
        // The prototype and depositor are captured before take, because take can remove the entry
        // that holds them.
        ItemStack prototype = stored.prototype.m_41777_();
        String depositor = stored.by;
        take(vault, stored, fit);
        if (!save(vault)) {
            merge(vault, prototype, fit, depositor); // restore the taken amount
            return "persistence";
        }
        // Whatever the inventory did not accept goes back into the vault.
        long delivered = give(player, prototype, fit);
        if (delivered < fit) {
            merge(vault, prototype, fit - delivered, depositor); save(vault);
            fit = delivered; if (fit <= 0) return "no_space";
        }
        audit(player, raid ? "clan_storage.raid" : "clan_storage.withdraw", vault, prototype, fit);
        // The shared siege budget drops by the delivered amount and a defender notice is queued
        // for the next tick flush.
        if (raid) { raidBudgets.merge(viewer.siege, -fit, Long::sum); noteRaid(player, viewer.clan, fit); }
        return "ok";
    }

    /**
     * Room is counted over the 36 main slots: empty slots add a full stack limit and matching
     * stacks add their remaining space.
     */
    private static long room(ServerPlayer player, ItemStack prototype) {
        var inventory = player.m_150109_();
        // The stack limit is the smaller of the item's m_41741_ value and the inventory's m_6893_
        // value, floored at 1.
        int stackLimit = Math.max(1, Math.min(prototype.m_41741_(), inventory.m_6893_()));
        long room = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) room += stackLimit;
            else if (ItemStack.m_150942_(stack, prototype)) {
                room += Math.max(0, stackLimit - stack.m_41613_());
            }
        }
        return room;
    }

    /**
     * Adds the amount to the inventory in stack-sized parts and returns how many were accepted; it
     * stops at the first part that is not fully taken.
     */
    private static long give(ServerPlayer player, ItemStack prototype, long amount) {
        var inventory = player.m_150109_();
        long remaining = amount;
        int max = Math.max(1, prototype.m_41741_());
        while (remaining > 0) {
            int part = (int) Math.min(remaining, max);
            ItemStack stack = prototype.m_255036_(part);
            inventory.m_36054_(stack);
            long accepted = part - stack.m_41613_();
            remaining -= accepted;
            // A leftover in the part means the inventory is full, so further parts would not fit
            // either.
            if (!stack.m_41619_()) break;
        }
        inventory.m_6596_(); player.f_36095_.m_38946_();
        return amount - remaining;
    }

    /**
     * Applies deposit or withdraw to each entry selected by the mask, stopping at the first non-ok
     * status; steps that already succeeded stay applied.
     */
    private String batch(ServerPlayer player, Viewer viewer, String action, long mask) {
        if (mask < 1 || mask > MAX_SELECTION) return "invalid";
        boolean deposit = action.equals("batch_deposit");
        // Batch deposit only works in the inventory view and batch withdraw only in the stored
        // view, since the page ids differ between views.
        if (deposit != viewer.view.equals("inventory")) return "invalid";
        List<String> selected = new ArrayList<>();
        // Bits past the page length are ignored; mask 5 on a page of three entries selects entries
        // 0 and 2.
        for (int i = 0; i < viewer.page.size() && i < 18; i++) {
            if (((mask >> i) & 1L) != 0L) selected.add(viewer.page.get(i));
        }
        // A mask that selects nothing on the current page, such as bit 17 on a short page, is
        // invalid.
        if (selected.isEmpty()) return "invalid";
        if (deposit) {
            long amount = 0;
            for (String entry : selected) {
                int slot = Integer.parseInt(entry.substring("inventory_".length()));
                ItemStack stack = player.m_150109_().m_8020_(slot);
                ItemStack shown = viewer.shown.get(slot);
                if (stack.m_41619_() || shown == null || !ItemStack.m_41728_(stack, shown)) return "stale";
                if (!ClanStorageSettings.INSTANCE.accepts(stack)) return "blocked";
                amount += stack.m_41613_();
            }
            // The combined stack counts are checked against capacity before any slot moves, so an
            // overflowing selection changes nothing.
            if (used(viewer.clan) + amount > capacity(viewer.clan)) return "full";
            for (String entry : selected) {
                String status = deposit(player, viewer, entry, -1L);
                if (!status.equals("ok")) return status;
            }
            return "ok";
        }
        // Each selected withdraw defaults to at most one stack, so one empty slot per selected
        // entry is required up front.
        int free = 0;
        for (int i = 0; i < 36; i++) if (player.m_150109_().m_8020_(i).m_41619_()) free++;
        if (free < selected.size()) return "no_space";
        for (String entry : selected) {
            String status = withdraw(player, viewer, entry, -1L);
            if (!status.equals("ok")) return status;
        }
        return "ok";
    }

    /**
     * Rebuilds the model after the action so the acknowledgement carries the new state; a build or
     * send failure is logged and not rethrown.
     */
    private void acknowledge(ServerPlayer player, Viewer viewer, String request, String status) {
        try {
            viewer.model = build(player, viewer);
            ChampionsPortalApi.acknowledge(player.m_20148_(), viewer.session, viewer.model,
                    INTENT.toString(), request, status.equals("ok") ? "success" : "failure",
                    status.equals("ok") ? "" : "@clan_storage_result_" + status);
        } catch (RuntimeException failure) {
            System.err.println("[ChampionsCore] Clan storage screen could not refresh: " + failure);
        }
    }

    /**
     * Rebuilds and sends the model without an acknowledgement; used for rejected intents and for
     * other viewers after a change.
     */
    private void push(ServerPlayer player, Viewer viewer) {
        try {
            viewer.model = build(player, viewer);
            ChampionsPortalApi.update(player.m_20148_(), viewer.session, viewer.model, INTENT.toString());
        } catch (RuntimeException ignored) {}
    }

    /**
     * Pushes fresh models to every viewer of a clan except the acting player; offline players are
     * forgotten.
     */
    private void refreshViewers(UUID clan, UUID except) {
        // Iterates over a copy because forget removes entries from the viewers map during the
        // loop.
        for (Map.Entry<UUID, Viewer> entry : List.copyOf(viewers.entrySet())) {
            if (!entry.getValue().clan.equals(clan) || entry.getKey().equals(except)) continue;
            ServerPlayer player = core.server().m_6846_().m_11259_(entry.getKey());
            if (player == null) { forget(entry.getKey()); continue; }
            UiSession session = core.uiSessions().active(player);
            // Only a viewer whose active UI session is still this storage session is updated;
            // others keep their entry until their next open or forget.
            if (session != null && session.id().equals(entry.getValue().session)) push(player, entry.getValue());
        }
    }

    // ==== Raids ====

    private void onSiege(SiegeEvent event) {
        // Only a state change into BREACHED starts a raid window; other siege events are ignored.
        if (event.type() != SiegeEvent.Type.STATE_CHANGED || event.snapshot() == null
                || event.snapshot().state() != SiegeState.BREACHED) return;
        SiegeSnapshot siege = event.snapshot();
        if (!enabled() || !ClanStorageSettings.INSTANCE.raidEnabled(core.config())) return;
        // The budget is fixed from the defender's contents at breach time and replaces any earlier
        // value for the same siege.
        long budget = startingBudget(siege.defenderClan(), siege.id());
        // A zero budget is still stored, so raid withdrawals for this siege return raid_budget.
        raidBudgets.put(siege.id(), budget);
        if (budget <= 0) return; // nothing to take, so no notice
        ClanSnapshot defender = core.clans().snapshot(siege.defenderClan());
        Component prompt = Component.m_237110_("championscore.clan_storage.raid_open",
                defender == null ? "?" : defender.tag(), budget).m_130940_(ChatFormatting.GOLD);
        for (UUID member : core.clans().memberIds(siege.attackerClan())) {
            ServerPlayer online = core.server().m_6846_().m_11259_(member);
            if (online != null) online.m_5661_(prompt, false);
        }
    }

    /**
     * Groups all withdrawals against one defender under one notice; the attacker tag comes from
     * whoever created the notice first.
     */
    private void noteRaid(ServerPlayer player, UUID defender, long amount) {
        ClanSnapshot attacker = core.clans().snapshotOf(player.m_20148_());
        RaidNotice notice = raidNotices.computeIfAbsent(defender,
                ignored -> new RaidNotice(defender, attacker == null ? "?" : attacker.tag()));
        notice.amount += amount; notice.lastAt = System.currentTimeMillis();
    }

    /**
     * Runs its work once every 20 server ticks, when the value m_129921_ returns leaves 17 modulo
     * 20.
     */
    public void tick() {
        if (core.server().m_129921_() % 20 != 17) return;
        long now = System.currentTimeMillis();
        var rows = raidNotices.values().iterator();
        while (rows.hasNext()) {
            RaidNotice notice = rows.next();
            // A notice is sent only after 3000 ms with no further raid withdrawals, so a burst of
            // takes becomes one message.
            if (now - notice.lastAt < 3000L) continue;
            rows.remove();
            Component text = Component.m_237110_("championscore.clan_storage.raided",
                    notice.attackerTag, notice.amount).m_130940_(ChatFormatting.RED);
            for (UUID member : core.clans().memberIds(notice.defender)) {
                ServerPlayer online = core.server().m_6846_().m_11259_(member);
                if (online != null) { online.m_5661_(text, false); online.m_5661_(text, true); }
            }
        }
        // A budget survives only while some core still names its siege as breach source; once none
        // does, the siege's budget is removed.
        raidBudgets.keySet().removeIf(siege -> core.cores().snapshots().stream()
                .noneMatch(base -> { var record = core.cores().find(base.id());
                    return record != null && siege.equals(record.breachSourceSiege); }));
    }

    // ==== Projection / selection ====

    private String build(ServerPlayer player, Viewer viewer) {
        // Builds the model sent to the client and, as side effects, records the page entry ids and
        // the inventory stacks shown, which deposit and batch later check against.
        Vault vault = vault(viewer.clan); ClanSnapshot clan = core.clans().snapshot(viewer.clan);
        boolean raid = viewer.access == ClanStorageEvent.Access.RAID;
        boolean canPut = mayDeposit(player, viewer), canTake = mayTake(player, viewer);
        // A viewer that lost deposit rights is moved back to the stored view so no inventory rows
        // are offered.
        if (!canPut && viewer.view.equals("inventory")) viewer.view = "stored";
        List<ClanStorageModel.Row> rows = new ArrayList<>();
        if (viewer.view.equals("inventory")) {
            var inventory = player.m_150109_();
            for (int slot = 0; slot < 36; slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_41619_()) continue;
                rows.add(new ClanStorageModel.Row("inventory_" + slot, stack.m_41786_().getString(),
                        stack.m_41613_(), stack.m_41741_(), "",
                        !ClanStorageSettings.INSTANCE.accepts(stack)));
            }
        } else {
            // Entries are listed in reverse insertion order; merging into an existing entry does
            // not move it.
            List<Stored> newest = new ArrayList<>(vault.items.values());
            Collections.reverse(newest); // newest entries first
            for (Stored stored : newest) rows.add(new ClanStorageModel.Row(stored.id,
                    stored.prototype.m_41786_().getString(), stored.amount,
                    stored.prototype.m_41741_(), stored.by, false));
        }
        long raidSeconds = 0;
        if (raid) {
            BaseCoreService.BaseCore base = core.cores().find(viewer.coreId);
            // Remaining breach time in seconds, from the difference between the core's breach end
            // tick and the current logical tick divided by 20, floored at zero.
            raidSeconds = base == null ? 0
                    : Math.max(0, (base.breachUntilTick - core.logicalTick()) / 20L);
        }
        ClanStorageModel.View view = new ClanStorageModel.View(clan == null ? "?"
                : "[" + clan.tag() + "] " + clan.name(), viewer.access, viewer.view,
                vault.used(), capacity(viewer.clan), coreLevel(viewer.clan), raidSeconds,
                raid ? raidBudgets.getOrDefault(viewer.siege, 0L) : 0, canPut, canTake, rows);
        // The full model is windowed by the stored query into one page; only the entries on that
        // page are tracked below.
        JsonObject page = ClanStorageModel.window(ClanStorageModel.build(view), viewer.query, viewer.view);
        // Both trackers are rebuilt on every build, so the selection bits and stale checks always
        // refer to the latest model sent.
        viewer.page.clear(); viewer.shown.clear();
        for (JsonElement element : page.getAsJsonArray("entries")) {
            JsonObject row = element.getAsJsonObject(); String entryId = row.get("id").getAsString();
            viewer.page.add(entryId); ItemStack stack;
            if (entryId.startsWith("inventory_")) {
                int slot = Integer.parseInt(entryId.substring("inventory_".length()));
                // A copy of the slot is kept so that later changes to the live slot are detected
                // as stale.
                stack = player.m_150109_().m_8020_(slot).m_41777_(); viewer.shown.put(slot, stack.m_41777_());
            } else {
                Stored stored = vault.items.get(entryId); stack = stored == null ? ItemStack.f_41583_ : stored.prototype.m_41777_();
            }
            if (!stack.m_41619_()) row.addProperty("item", ChampionsBackpacksApi.preview(stack));
        }
        return ClanStorageModel.seal(page);
    }

    /**
     * One distinct item in a vault: a prototype plus a separate count, the last depositor name and
     * the last deposit time in epoch milliseconds.
     */
    public static final class Stored {
        final String id; final ItemStack prototype; long amount; String by; long at;
        /**
         * The prototype kept is the result of m_255036_(1) on the given stack, so the amount field
         * alone carries the quantity.
         */
        Stored(String id, ItemStack prototype, long amount, String by, long at) { this.id = id; this.prototype = prototype.m_255036_(1); this.amount = amount; this.by = by; this.at = at; }
        public String id() { return id; } public ItemStack stack() { return prototype.m_41777_(); }
        public long amount() { return amount; } public String depositor() { return by; }
    }
    /**
     * A clan's resolved entries in insertion order, its extra capacity and the raw rows that could
     * not be resolved.
     */
    private static final class Vault {
        final UUID clan; final LinkedHashMap<String, Stored> items = new LinkedHashMap<>();
        long bonus; final List<JsonObject> dormant = new ArrayList<>();
        Vault(UUID clan) { this.clan = clan; }
        /**
         * Sums every entry on each call; there is no cached total.
         */
        long used() { long total = 0; for (Stored stored : items.values()) total += stored.amount; return total; }
    }
    /**
     * Per-player screen state: access mode, current view and query, the last model sent, and its
     * session and registration.
     */
    private static final class Viewer {
        /**
         * coreId is null for admin viewers and siege is set only for raid viewers.
         */
        final UUID clan, coreId, siege; final ClanStorageEvent.Access access; String view = "stored";
        String query = "{}"; String model = ""; UUID session; UiRegistration registration;
        /**
         * page holds entry ids by position for batch masks; shown maps inventory slot numbers to
         * the stacks displayed.
         */
        final List<String> page = new ArrayList<>(); final Map<Integer, ItemStack> shown = new HashMap<>();
        Viewer(UUID clan, ClanStorageEvent.Access access, UUID coreId, UUID siege) {
            this.clan = clan; this.access = access; this.coreId = coreId; this.siege = siege;
        }
    }
    /**
     * Pending defender message: the attacker tag, the total taken so far and the time of the
     * latest take.
     */
    private static final class RaidNotice {
        final UUID defender; final String attackerTag; long amount; long lastAt;
        RaidNotice(UUID defender, String attackerTag) { this.defender = defender; this.attackerTag = attackerTag; }
    }
}
