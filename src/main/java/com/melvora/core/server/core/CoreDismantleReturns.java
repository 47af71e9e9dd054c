/*
 * Keeps a durable queue of items owed to players after their core is dismantled, and places them
 * in the owner's inventory while the owner is online. The constructor loads the configured item
 * and every queued return from the store, and fails on any malformed entry. stage records a new
 * return inside the caller's transaction and returns a callback that adds it to memory. tick works
 * through a few returns per call, moving each from pending to dispatching to delivered. A receipt
 * flag in the player's saved data lets a delivery interrupted before completion be recognised,
 * instead of the item being given again.
 */
package com.melvora.core.server.core;

import com.melvora.core.client.mixin.PlayerDataSaveInvoker;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Durable outbox for items returned to owners after a core is dismantled. */
public final class CoreDismantleReturns {
    /**
     * TYPE holds open returns keyed by core id, CONFIG holds the single configured item under the
     * key "item", and HISTORY keeps delivered records.
     */
    private static final String TYPE = "core_dismantle_return"; private static final String CONFIG = "core_dismantle_return_config";
    private static final String HISTORY = "core_dismantle_return_completed";
    private final SqliteStore store; private final MinecraftServer server;

    /**
     * stack is the item as SNBT text, where empty means no item; state is pending, dispatching or
     * uncertain while queued, and delivered only in history.
     */
    public record Return(UUID core, UUID player, String stack, String state) {}

    /**
     * Insertion-ordered and keyed by core, so there is at most one return per core; tick rotates
     * entries to the end.
     */
    private final Gson gson = new Gson(); private final Map<UUID, Return> pending = new LinkedHashMap<>();
    /**
     * Holds a nanoTime before which a core's return is skipped; cores with no entry are always
     * eligible.
     */
    private final Map<UUID, Long> retryAfter = new HashMap<>();
    /**
     * SNBT of the item each new dismantle returns; when it is empty, stage queues nothing.
     */
    private String configured = "";

    public CoreDismantleReturns(SqliteStore store, MinecraftServer server) throws Exception {
        this.store = store; this.server = server;
        // The stored item is parsed only to validate it, and a parse exception stops construction.
        JsonElement loaded = store.loadOne(CONFIG, "item"); if (loaded != null) { configured = loaded.getAsString(); if (!configured.isEmpty()) TagParser.m_129359_(configured); }
        // Missing ids, an unknown state, a row id that differs from its core, or an unparsable
        // stack all throw, so the queue is never loaded only in part.
        for (var doc : store.load(TYPE)) { var value = gson.fromJson(doc.payload(), Return.class); if (value == null || value.core() == null || value.player() == null || !Set.of("pending","dispatching","uncertain").contains(value.state())) throw new IllegalStateException("invalid_core_return"); if (!doc.id().equals(value.core().toString())) throw new IllegalStateException("core_return_key_mismatch"); TagParser.m_129359_(value.stack()); pending.put(value.core(), value); }
        // Rows the store itself could not read also abort construction.
        if (!store.invalidDocuments(TYPE).isEmpty()) throw new IllegalStateException("corrupt_core_returns");
    }

    private static ItemStack parse(String snbt) throws CommandSyntaxException {
        // An empty string yields ItemStack.f_41583_ without calling the parser.
        return snbt.isEmpty() ? ItemStack.f_41583_ : ItemStack.m_41712_(TagParser.m_129359_(snbt));
    }

    public void configure(ItemStack stack) throws SQLException {
        // A stack that fails the m_41619_ check must have a count from 1 to m_41741_; otherwise it
        // is rejected.
        var copy = stack.m_41777_(); if (!copy.m_41619_() && (copy.m_41613_() < 1 || copy.m_41613_() > copy.m_41741_())) throw new IllegalArgumentException("one_stack_maximum");
        // An encoding over 65,536 chars is refused; the store is written before the field, so a
        // failed save keeps the old item.
        String encoded = copy.m_41619_() ? "" : copy.m_41739_(new CompoundTag()).toString(); if (encoded.length() > 65_536) throw new IllegalArgumentException("item_too_large");
        store.save(CONFIG, "item", new JsonPrimitive(encoded)); configured = encoded;
    }

    public Runnable stage(SqliteStore.Transaction tx, UUID core, UUID player) throws SQLException {
        if (configured.isEmpty()) return () -> {}; var value = new Return(core, player, configured, "pending");
        // The row and its audit entry go into the caller's transaction, so they commit or roll
        // back together with it.
        tx.save(TYPE, core.toString(), gson.toJsonTree(value)); tx.audit(player.toString(), "core.return.queued", core.toString(), "owner_dismantle");
        // The callback messages an online owner only when m_36062_ gives a negative slot, the same
        // value that makes tick wait.
        return () -> { pending.put(core, value); var online = server == null ? null : server.m_6846_().m_11259_(player); if (online != null && online.m_150109_().m_36062_() < 0) online.m_213846_(Component.m_237115_("championscore.core.return.pending")); };
    }

    /**
     * The row is written first, so a store failure leaves the in-memory entry unchanged.
     */
    private void state(Return old, String next) throws SQLException { var value = new Return(old.core(), old.player(), old.stack(), next); store.save(TYPE, old.core().toString(), gson.toJsonTree(value)); pending.put(old.core(), value); }
    /**
     * History insert and queue delete share one transaction, and memory and backoff are cleared
     * only after it succeeds.
     */
    private void complete(Return value) throws SQLException { store.transaction(tx -> { tx.save(HISTORY, value.core().toString(), gson.toJsonTree(new Return(value.core(), value.player(), value.stack(), "delivered"))); tx.delete(TYPE, value.core().toString()); tx.audit(value.player().toString(), "core.return.delivered", value.core().toString(), ""); return null; }); pending.remove(value.core()); retryAfter.remove(value.core()); }

    public void tick() {
        // Caps work at 8 attempts per call; skipped or offline returns do not count.
        int attempts = 0;
        // Iterates over a copy because the loop removes and re-adds map entries.
        for (var value : List.copyOf(pending.values())) {
            // Re-insert to rotate the entry to the back of the queue.
            if (attempts >= 8) break; pending.remove(value.core()); pending.put(value.core(), value); if (System.nanoTime() < retryAfter.getOrDefault(value.core(), Long.MIN_VALUE)) continue;
            var player = server.m_6846_().m_11259_(value.player()); if (player == null) continue;
            try {
            var data = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
            var receipts = data.m_128469_("championscore_dismantle_receipts");
            // A receipt in live data means the item was already placed; completion waits until the
            // file on disk shows it too, retried at most every 10 s (10,000,000,000 ns).
            if (receipts.m_128471_(value.core().toString())) { attempts++; retryAfter.put(value.core(), System.nanoTime() + 10_000_000_000L); if (!saveAndVerify(player, value.core())) continue; complete(value); continue; }
            // A dispatching return without a receipt may or may not have been handed over, so it
            // becomes uncertain; uncertain returns are only settled through resolve.
            if (!value.state().equals("pending")) { if (value.state().equals("dispatching")) state(value, "uncertain"); continue; }
            int slot = player.m_150109_().m_36062_(); if (slot < 0) continue;
            // The backoff is set before parsing, so a parse exception also waits 10 s.
            attempts++; retryAfter.put(value.core(), System.nanoTime() + 10_000_000_000L); var stack = parse(value.stack());
            // A parsed empty item cannot be delivered and is marked uncertain.
            if (stack.m_41619_()) { state(value, "uncertain"); continue; }
            // dispatching is persisted before the item is placed, and the receipt is set in the
            // same persisted data, so an interrupted delivery leaves evidence of itself.
            state(value, "dispatching"); player.m_150109_().m_6836_(slot, stack); receipts.m_128379_(value.core().toString(), true); data.m_128365_("championscore_dismantle_receipts", receipts); player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, data); player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
            // If the save is not verified, the return stays dispatching with a receipt, and the
            // receipt branch finishes it later.
            if (!saveAndVerify(player, value.core())) continue; complete(value); player.m_5661_(Component.m_237115_("championscore.core.return.delivered"), true);
        } catch (Exception exception) { retryAfter.put(value.core(), System.nanoTime() + 10_000_000_000L); LoggerFactory.getLogger("ChampionsCore").warn("Core return {} deferred; inspect pending returns", value.core(), exception); } }
    }

    /**
     * Forces a save of the player, then reads the .dat file back and looks for the receipt under
     * ForgeData; it returns false when the file is absent.
     */
    private boolean saveAndVerify(ServerPlayer player, UUID receipt) throws IOException {
        ((PlayerDataSaveInvoker) server.m_6846_()).championsCore$saveRecipient(player);
        Path path = server.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat");
        if (!Files.isRegularFile(path)) return false;
        var saved = NbtIo.m_128937_(path.toFile());
        var receipts = saved.m_128469_("ForgeData").m_128469_(Player.PERSISTED_NBT_TAG).m_128469_("championscore_dismantle_receipts");
        return receipts.m_128471_(receipt.toString());
    }

    public List<Return> pending() { return List.copyOf(pending.values()); }
    /** Manually resolves a non-pending return; a found receipt blocks requeueing it. */
    public boolean resolve(UUID id, boolean delivered) throws SQLException {
        // Unknown ids and pending returns are refused; only dispatching or uncertain ones can be
        // resolved.
        var value = pending.get(id); if (value == null || value.state().equals("pending")) return false;
        // Requeueing a return whose receipt exists would hand the item over twice, so this throws.
        if (!delivered && hasReceipt(value)) throw new IllegalStateException("core_return_receipt_conflict");
        if (delivered) complete(value); else state(value, "pending"); return true;
    }

    private boolean hasReceipt(Return value) {
        if (server == null) return false;
        var online = server.m_6846_().m_11259_(value.player());
        // Checks the live player data first, then the saved file.
        if (online != null && online.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_("championscore_dismantle_receipts").m_128471_(value.core().toString())) return true;
        Path path = server.m_129843_(LevelResource.f_78176_).resolve(value.player() + ".dat");
        try {
            // An unreadable file throws instead of counting as no receipt.
            return Files.isRegularFile(path) && NbtIo.m_128937_(path.toFile()).m_128469_("ForgeData")
                    .m_128469_(Player.PERSISTED_NBT_TAG).m_128469_("championscore_dismantle_receipts")
                    .m_128471_(value.core().toString());
        } catch (IOException exception) { throw new IllegalStateException("core_return_receipt_unreadable", exception); }
    }
}
