/*
 * Holds a player corpse whose state lives entirely in synced entity data. create fills the
 * identity fields, status and armor(List) update the counters and the four armor slots, and the
 * getters read them back. One static Handler, shared by every corpse, decides validity and
 * interaction. Where f_46443_ is false, the tick re-checks the corpse with that handler and calls
 * m_146870_ once the id or the handler is missing or the id is rejected. Where f_46443_ is true,
 * the tick only spawns occasional particles and interaction never reaches the handler.
 */
package com.melvora.core.common.entity;

import com.melvora.core.common.CoreEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Entity that represents the body of a fallen player. Whether the corpse is still valid and what happens
 * when a player interacts with it is decided by the server-side {@link Handler}.
 */
public final class CorpseEntity extends Entity {
    /**
     * Receives the corpse UUID parsed by corpseId, never the entity itself, so the implementation
     * looks state up by id.
     */
    public interface Handler {
        boolean valid(UUID corpse);

        void interact(ServerPlayer player, UUID corpse, boolean sneaking);
    }

    /**
     * Each accessor here is registered against CorpseEntity.class and gets its starting value in
     * m_8097_; CORPSE keeps the corpse UUID as text.
     */
    private static final EntityDataAccessor<String> CORPSE =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> SKIN =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135030_);
    /**
     * EXPIRES_IN starts at -1 while PUBLIC_IN and ITEMS start at 0, and all three change only
     * through status.
     */
    private static final EntityDataAccessor<Integer> EXPIRES_IN =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PUBLIC_IN =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ITEMS =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> APPEARANCE =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Four slots whose array order is the list order used by both armor() and armor(List).
     */
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<ItemStack>[] ARMOR = new EntityDataAccessor[]{
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135033_),
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135033_),
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135033_),
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135033_)
    };

    /**
     * Volatile so that a value set through handler(...) on one thread is seen by ticking corpses;
     * while it is null, every corpse calls m_146870_ on its next check and interactions do
     * nothing.
     */
    private static volatile Handler handler;

    public static void handler(Handler value) {
        handler = value;
    }

    public CorpseEntity(EntityType<? extends CorpseEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Owner may be null (stored as an empty Optional) and null names or skins become empty
     * strings; without an appearance tag the empty default tag set in m_8097_ stays.
     */
    public static CorpseEntity create(Level level, UUID id, UUID owner, String ownerName, String skin,
                                      CompoundTag appearance) {
        CorpseEntity corpse = new CorpseEntity(CoreEntities.CORPSE.get(), level);
        corpse.f_19804_.m_135381_(CORPSE, id.toString());
        corpse.f_19804_.m_135381_(OWNER, Optional.ofNullable(owner));
        corpse.f_19804_.m_135381_(OWNER_NAME, ownerName == null ? "" : ownerName);
        corpse.f_19804_.m_135381_(SKIN, skin == null ? "" : skin);
        if (appearance != null) corpse.f_19804_.m_135381_(APPEARANCE, appearance.m_6426_());
        return corpse;
    }

    /**
     * Starting values for every synced field, including all four armor slots set to
     * ItemStack.f_41583_.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(CORPSE, "");
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(OWNER_NAME, "");
        f_19804_.m_135372_(SKIN, "");
        f_19804_.m_135372_(EXPIRES_IN, -1);
        f_19804_.m_135372_(PUBLIC_IN, 0);
        f_19804_.m_135372_(ITEMS, 0);
        f_19804_.m_135372_(APPEARANCE, new CompoundTag());
        for (EntityDataAccessor<ItemStack> slot : ARMOR) f_19804_.m_135372_(slot, ItemStack.f_41583_);
    }

    /**
     * Any stored text that is not a UUID, including the empty default before create sets it,
     * yields null, which both the tick and interaction treat as no corpse.
     */
    public UUID corpseId() {
        try { return UUID.fromString(f_19804_.m_135370_(CORPSE)); }
        catch (IllegalArgumentException invalid) { return null; }
    }

    public UUID owner() { return f_19804_.m_135370_(OWNER).orElse(null); }
    public String ownerName() { return f_19804_.m_135370_(OWNER_NAME); }
    public String skin() { return f_19804_.m_135370_(SKIN); }
    public int expiresIn() { return f_19804_.m_135370_(EXPIRES_IN); }
    public int publicIn() { return f_19804_.m_135370_(PUBLIC_IN); }
    public int items() { return f_19804_.m_135370_(ITEMS); }
    public CompoundTag appearance() { return f_19804_.m_135370_(APPEARANCE); }

    /**
     * Always returns a fresh list of four entries, one per slot.
     */
    public List<ItemStack> armor() {
        List<ItemStack> armor = new ArrayList<>(ARMOR.length);
        for (EntityDataAccessor<ItemStack> slot : ARMOR) armor.add(f_19804_.m_135370_(slot));
        return armor;
    }

    /**
     * Missing or null entries are padded with ItemStack.f_41583_, so a two-item list fills slots 0
     * and 1 and empties slots 2 and 3, and a null list empties all four. A slot is rewritten, with
     * m_41777_ of the stack, only when m_41728_ reports a difference.
     */
    public void armor(List<ItemStack> armor) {
        for (int i = 0; i < ARMOR.length; i++) {
            ItemStack stack = armor == null || i >= armor.size() || armor.get(i) == null
                    ? ItemStack.f_41583_ : armor.get(i);
            if (!ItemStack.m_41728_(f_19804_.m_135370_(ARMOR[i]), stack)) {
                f_19804_.m_135381_(ARMOR[i], stack.m_41777_());
            }
        }
    }

    /**
     * For example, status(-1, 0, 0) on a fresh corpse writes nothing, since all three equal the
     * defaults.
     */
    public void status(int expiresIn, int publicIn, int items) {
        // Only write values that changed, to avoid redundant entity-data updates.
        if (f_19804_.m_135370_(EXPIRES_IN) != expiresIn) f_19804_.m_135381_(EXPIRES_IN, expiresIn);
        if (f_19804_.m_135370_(PUBLIC_IN) != publicIn) f_19804_.m_135381_(PUBLIC_IN, publicIn);
        if (f_19804_.m_135370_(ITEMS) != items) f_19804_.m_135381_(ITEMS, items);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the level where f_46443_ is true, the method stops after the particle step and the
        // handler is never consulted.
        if (m_9236_().f_46443_) {
            // One draw in 28 spawns a particle, offset (r − 0.5) × 1.2 on both horizontal axes, so
            // r = 0.75 gives +0.3. It rises at 0.015 + r × 0.010, so r = 0.5 gives 0.02.
            if (f_19796_.m_188503_(28) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123746_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5D) * 1.2D,
                        m_20186_() + 0.25D,
                        m_20189_() + (f_19796_.m_188500_() - 0.5D) * 1.2D,
                        0.0D,
                        0.015D + f_19796_.m_188500_() * 0.010D,
                        0.0D);
            }
            return;
        }
        // Validity is checked only when f_19797_ is a multiple of 20, e.g. 0, 20, 40, rather than
        // on every call.
        if (f_19797_ % 20 == 0) {
            UUID id = corpseId();
            // Reading the volatile field once keeps the null check and the valid call on the same
            // handler.
            Handler current = handler;
            if (id == null || current == null || !current.valid(id)) m_146870_();
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Off-hand use passes, so one click does not call the handler twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            UUID id = corpseId();
            Handler current = handler;
            // m_6144_ of the player is passed as the sneaking flag.
            if (id != null && current != null) current.interact(serverPlayer, id, player.m_6144_());
        }
        // The same m_19078_ result is returned on both sides, whether or not a handler ran.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /**
     * Fixed answers: the corpse stays pickable until m_213877_ is true, and m_6469_ refuses all
     * damage.
     */
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_7313_(Entity attacker) { return true; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6090_() { return true; }
    @Override public boolean m_6051_() { return false; }
    /**
     * Both tag hooks ignore the tag, so none of the synced fields is written to or read from it.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
