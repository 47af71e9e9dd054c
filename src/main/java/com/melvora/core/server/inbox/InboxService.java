/*
 * Connects the inbox claim logic to a live server player. blocked decides whether a claim may go
 * ahead by combining the player's state with two per-player maps. One holds recent op ids and
 * refuses replays; the other holds the time of the last clicked claim and spaces clicks 120 ms
 * apart. GamePlayer exposes the 36 main inventory slots, the persisted compound that holds
 * receipts, and a save step that forces the player file to disk and reads it back. claim bundles
 * these into an InboxClaim, and forget clears a player's entries from both maps.
 */
package com.melvora.core.server.inbox;

import com.melvora.core.api.ChampionsDeathApi;
import com.melvora.core.client.mixin.PlayerDataSaveInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Item inbox delivered into the recipient's own inventory; a claim holds once the player's saved data has its receipt. */
public final class InboxService {
    public static final Logger LOG = LoggerFactory.getLogger("ChampionsInbox");
    /**
     * Eight characters from a random UUID, fixed while this class stays loaded; each claim
     * receives it as its run value.
     */
    public static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    public static final long GAP_NANOS = 120_000_000L;
    /**
     * Number of recent op ids remembered per player; when a 33rd arrives the oldest is dropped and
     * could be accepted again.
     */
    private static final int OPS = 32;
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final Map<UUID, Deque<String>> DONE = new HashMap<>();

    private InboxService() {}

    /**
     * Checks run in order and the first one that fails decides the reason; an empty string means
     * the player may claim.
     */
    public static String blocked(MinecraftServer server, ServerPlayer player) {
        if (player == null || player.m_9232_() || player.m_213877_()
                || server.m_6846_().m_11259_(player.m_20148_()) != player) return "offline";
        if (!player.m_6084_() || player.m_21224_()) return "dead";
        try {
            // If the death API call throws, the ghost check is skipped rather than blocking the
            // claim.
            if (ChampionsDeathApi.isGhost(player.m_20148_())) return "ghost";
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (player.m_5833_()) return "spectator";
        if (player.m_8958_()) return "moving";
        return "";
    }

    static final class GamePlayer implements InboxClaim.Player<InboxStacks.Unit> {
        private final MinecraftServer server;
        private final ServerPlayer player;
        private final boolean clicked;
        private final String op;

        GamePlayer(MinecraftServer server, ServerPlayer player, String op, boolean clicked) {
            this.server = server;
            this.player = player;
            this.op = op;
            this.clicked = clicked;
        }

        @Override public String blocked() {
            if (!server.m_18695_()) return "thread";
            String reason = InboxService.blocked(server, player);
            if (!reason.isEmpty()) return reason;
            // The op is recorded only after every check passes, so a call refused with "wait" or a
            // player-state reason leaves no replay entry and may be retried.
            Deque<String> sent = DONE.computeIfAbsent(player.m_20148_(), key -> new ArrayDeque<>());
            if (sent.contains(op)) return "replay";
            if (clicked) {
                long now = System.nanoTime();
                Long last = LAST.get(player.m_20148_());
                // A second click 50 ms after the first gets "wait" and does not move LAST, so the
                // gap still counts from the first click. Calls that are not clicks skip pacing and
                // never update LAST.
                if (last != null && now - last < GAP_NANOS) return "wait";
                LAST.put(player.m_20148_(), now);
            }
            sent.addLast(op);
            while (sent.size() > OPS) sent.removeFirst();
            return "";
        }

        @Override public List<InboxStacks.Unit> slots() { return InboxService.slots(player); }
        @Override public void set(int slot, InboxStacks.Unit value) {
            // A null value clears the slot to the empty stack.
            player.m_150109_().f_35974_.set(slot, value == null ? ItemStack.f_41583_ : value.stack());
        }
        @Override public CompoundTag persisted() { return InboxService.persisted(player); }

        /**
         * The claim holds only if the file read back from disk already has a receipt for op under
         * ForgeData and then PlayerPersisted. A missing file or any exception returns false and is
         * logged.
         */
        @Override public boolean save(String op) {
            try {
                player.m_150109_().m_6596_();
                ((PlayerDataSaveInvoker) server.m_6846_()).championsCore$saveRecipient(player);
                Path file = server.m_129843_(LevelResource.f_78176_).resolve(player.m_20149_() + ".dat");
                if (!Files.isRegularFile(file)) return false;
                CompoundTag tag = NbtIo.m_128937_(file.toFile());
                return InboxReceipts.has(tag.m_128469_("ForgeData").m_128469_("PlayerPersisted"), op);
            } catch (Exception ex) {
                LOG.warn("Resgate de {} nao foi salvo; inventario e caixa ficam como estavam",
                        player.m_36316_().getName(), ex);
                return false;
            }
        }

        @Override public void changed() {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            // The open container is refreshed as well when it is not the inventory menu already
            // handled above.
            if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
        }
    }

    public static List<InboxStacks.Unit> slots(ServerPlayer player) {
        // 36 main inventory slots, hotbar included
        List<InboxStacks.Unit> out = new ArrayList<>(36);
        NonNullList<ItemStack> raw = player.m_150109_().f_35974_;
        for (int i = 0; i < 36; i++) {
            // Slots past the end of the list are padded with empty stacks, so the result always
            // has 36 entries.
            out.add(new InboxStacks.Unit(i < raw.size() ? raw.get(i) : ItemStack.f_41583_, null));
        }
        return out;
    }

    /**
     * Creates the PlayerPersisted compound on first use, so callers always get a compound to write
     * to; save later looks for receipts under this same name inside ForgeData.
     */
    public static CompoundTag persisted(ServerPlayer player) {
        CompoundTag forge = player.getPersistentData();
        if (!forge.m_128425_("PlayerPersisted", 10)) {
            forge.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return forge.m_128469_("PlayerPersisted");
    }

    public static InboxClaim<InboxStacks.Unit> claim(
            MinecraftServer server, ServerPlayer player, String op, boolean active) {
        return new InboxClaim<>(InboxStacks.GOODS, InboxStacks.CODEC,
                new GamePlayer(server, player, op, active), op, RUN, System.currentTimeMillis());
    }

    /**
     * Order-sensitive hash over every slot of the main list. Each step multiplies by 31; empty
     * slots add 0, and other slots mix the item's identity hash, the count times 131 and the tag
     * hash. Because identityHashCode is used, values are only comparable within one running
     * server.
     */
    public static int fingerprint(ServerPlayer player) {
        int value = 1;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            value = 31 * value + (stack.m_41619_() ? 0 : System.identityHashCode(stack.m_41720_()) * 31
                    + stack.m_41613_() * 131 + (stack.m_41783_() == null ? 0 : stack.m_41783_().hashCode()));
        }
        return value;
    }

    /**
     * Without this call both maps keep an entry for every player that ever claimed.
     */
    public static void forget(UUID id) { LAST.remove(id); DONE.remove(id); }
}
