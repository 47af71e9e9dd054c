/*
 * Manages soul technique vouchers and the techniques a soul learns and equips. create persists a
 * voucher under an id derived from an operation string and returns an item tagged with that id.
 * learn finds a matching unused voucher in the player's inventory and, in one store transaction,
 * marks it used and stages the learned technique through SoulProgressionService. The vouchers map
 * mirrors the soul_voucher table, so load must run before vouchers already in the store are
 * recognised, and the map changes only after a successful write.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.ResultCode;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class SoulSkillService {
    public record Technique(String id, int tier, SoulProgression.Role role) {
    }

    /**
     * Every technique is tier 1 and tied to one role; the key is the technique id checked by
     * create, learn, equip and the Voucher constructor.
     */
    public static final Map<String, Technique> KIT = Map.of(
            "championscore:kamehameha", new Technique("championscore:kamehameha", 1, SoulProgression.Role.COMBAT),
            "championscore:heal", new Technique("championscore:heal", 1, SoulProgression.Role.SUPPORT),
            "championscore:production", new Technique("championscore:production", 1, SoulProgression.Role.COLLECTION));

    private static final Gson JSON = new Gson();
    private final SqliteStore store;
    private final SoulProgressionService progression;

    private record Voucher(String technique, UUID learnedBy) {
        Voucher {
            if (!KIT.containsKey(technique)) {
                throw new IllegalArgumentException("unknown_technique");
            }
        }
    }

    /**
     * Keyed by voucher id; an entry with learnedBy set is spent and can no longer be reissued or
     * learned.
     */
    private final Map<UUID, Voucher> vouchers = new HashMap<>();

    public SoulSkillService(SqliteStore store, SoulProgressionService progression) {
        this.store = store;
        this.progression = progression;
    }

    public void load() throws SQLException {
        for (SqliteStore.Document row : store.load("soul_voucher")) {
            vouchers.put(UUID.fromString(row.id()), JSON.fromJson(row.payload(), Voucher.class));
        }
        // Valid rows are already in the map when this throws, so a failed load leaves the map
        // partly filled.
        if (!store.invalidDocuments("soul_voucher").isEmpty()) {
            throw new SQLException("Invalid Soul vouchers");
        }
    }

    public ItemStack create(String technique, String operation) {
        if (!KIT.containsKey(technique) || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,128}")) {
            return ItemStack.f_41583_;
        }
        // The id is a name-based UUID of the operation, so the same operation always maps to the
        // same voucher. Repeating create for an unused voucher of the same technique reissues an
        // item, while a different technique or a spent voucher yields f_41583_.
        UUID id = UUID.nameUUIDFromBytes(("soul-voucher:" + operation).getBytes(StandardCharsets.UTF_8));
        Voucher voucher = vouchers.get(id);
        if (voucher != null && (!voucher.technique().equals(technique) || voucher.learnedBy() != null)) {
            return ItemStack.f_41583_;
        }
        if (voucher == null) {
            voucher = new Voucher(technique, null);
            try {
                // Saved before caching so the map never holds a voucher the store lacks; a failed
                // save returns f_41583_ without touching the map.
                store.save("soul_voucher", id.toString(), JSON.toJsonTree(voucher));
            } catch (SQLException failure) {
                return ItemStack.f_41583_;
            }
            vouchers.put(id, voucher);
        }
        ItemStack stack = new ItemStack(CoreBlocks.SOUL_TECHNIQUE.get());
        stack.m_41784_().m_128362_("SoulVoucher", id);
        stack.m_41784_().m_128359_("SoulTechnique", technique);
        // For example, championscore:heal gets the translation key technique.championscore.heal.
        stack.m_41714_(Component.m_237115_("technique." + technique.replace(':', '.')));
        return stack;
    }

    public ResultCode learn(ServerPlayer player, SoulRecord soul, String technique) {
        if (!KIT.containsKey(technique)) {
            return ResultCode.INVALID;
        }
        if (soul.state() == SoulRecord.State.CONSUMED) {
            return ResultCode.INVALID_STATE;
        }
        if (progression.pending(soul.id())) {
            return ResultCode.CONFLICT;
        }
        SoulProgression before = progression.snapshot(soul);
        if (before.learned().contains(technique)) {
            return ResultCode.ALREADY_EXISTS;
        }
        ItemStack item = ItemStack.f_41583_;
        UUID token = null;
        // Takes the first inventory stack whose SoulVoucher id names an unused voucher for this
        // technique. The SoulTechnique tag is not read; the cached voucher decides the technique.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (!candidate.m_150930_(CoreBlocks.SOUL_TECHNIQUE.get()) || !candidate.m_41782_()
                    || !candidate.m_41783_().m_128403_("SoulVoucher")) {
                continue;
            }
            UUID id = candidate.m_41783_().m_128342_("SoulVoucher");
            Voucher voucher = vouchers.get(id);
            if (voucher != null && voucher.learnedBy() == null && voucher.technique().equals(technique)) {
                item = candidate;
                token = id;
                break;
            }
        }
        if (token == null) {
            return ResultCode.NOT_FOUND;
        }
        // token is reassigned in the loop, so it is copied to a final local that the lambda can
        // capture.
        UUID id = token;
        Voucher used = new Voucher(technique, soul.id());
        try {
            // Crash boundary: the one-way voucher and staged soul learn commit before either
            // in-memory state changes or consumable inventory disappears.
            Runnable publish = store.transaction(tx -> {
                tx.save("soul_voucher", id.toString(), JSON.toJsonTree(used));
                tx.audit(player.m_20148_().toString(), "soul.learn", soul.id().toString(), technique);
                return progression.stage(tx, soul.id(), before.learn(technique));
            });
            // Runs only after the commit; if the transaction throws, neither the map, the
            // progression nor the inventory changes.
            vouchers.put(id, used);
            publish.run();
            item.m_41774_(1);
            player.m_150109_().m_6596_();
            return ResultCode.SUCCESS;
        } catch (SQLException failure) {
            return ResultCode.PERSISTENCE_FAILURE;
        }
    }

    public ResultCode equip(SoulRecord soul, int slot, String technique, int coreLevel, CoreConfiguration config) {
        if (slot < 0 || slot >= config.soulTechniqueSlots(coreLevel)) {
            return ResultCode.LIMIT_REACHED;
        }
        SoulProgression value = progression.snapshot(soul);
        // A blank technique skips the learned and tier checks and goes straight to value.equip;
        // only null is rejected here.
        if (technique == null) {
            return ResultCode.INVALID;
        }
        if (!technique.isBlank()) {
            Technique entry = KIT.get(technique);
            if (entry == null || !value.learned().contains(technique)) {
                return ResultCode.NOT_FOUND;
            }
            if (entry.tier() > config.soulTechniqueTier(coreLevel)) {
                return ResultCode.LIMIT_REACHED;
            }
        }
        try {
            // An IllegalArgumentException from equip or save is reported as CONFLICT instead of
            // propagating.
            return progression.save(soul, value.equip(slot, technique), "technique.equip");
        } catch (IllegalArgumentException failure) {
            return ResultCode.CONFLICT;
        }
    }

    /**
     * Keeps only equipped techniques that the core level still allows by slot and tier and whose
     * role matches the soul's role. For example, championscore:heal in slot 0 counts for a SUPPORT
     * soul but not for a COMBAT one. The returned set is unmodifiable.
     */
    public static Set<String> active(SoulProgression value, int coreLevel, CoreConfiguration config) {
        Set<String> active = new HashSet<>();
        value.equipped().forEach((slot, id) -> {
            Technique entry = KIT.get(id);
            if (entry != null && slot < config.soulTechniqueSlots(coreLevel)
                    && entry.tier() <= config.soulTechniqueTier(coreLevel)
                    && entry.role() == value.role()) {
                active.add(id);
            }
        });
        return Set.copyOf(active);
    }
}
