// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.player;

import java.util.Optional;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    /** Forge: the key under the persistent data that survives death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    private Component displayName;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        // The game derives an offline UUID when the profile lacks one; this stub uses the id as
        // given.
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("XpTotal", f_36079_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        f_36079_ = tag.m_128451_("XpTotal");
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }

    public abstract boolean m_7500_();

    @Override
    public abstract boolean m_5833_();

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public Component m_5446_() {
        return m_7755_();
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    /** Forge: the name shown for this player (recomputed by refreshDisplayName). */
    public Component getDisplayName() {
        if (displayName == null) displayName = m_5446_();
        return displayName;
    }

    public void refreshDisplayName() {
        displayName = m_5446_();
    }

    public boolean m_36298_(BlockState state) { return !state.m_60834_() || inventory.m_36056_().m_41735_(state); }

    /**
     * The game scales this by held tool, enchantments, effects, water and footing; here it is
     * fixed.
     */
    public float m_36281_(BlockState state) { return 1.0F; }

    /** Where a player with this respawn point reappears: the point itself when forced, else nowhere (no beds). */
    public static Optional<Vec3> m_36130_(ServerLevel level, BlockPos pos, float angle, boolean forced, boolean keepSpawn) {
        // The game also handles beds and respawn anchors, and checks that a forced point has room
        // to stand; that is skipped here.
        return pos != null && forced ? Optional.of(new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.1D, pos.m_123343_() + 0.5D)) : Optional.empty();
    }

    public OptionalInt m_5893_(MenuProvider provider) { return OptionalInt.empty(); }

    public boolean m_36326_() { return abilities.f_35938_; }

    public boolean m_36204_(BlockPos pos, Direction side, ItemStack stack) { return abilities.f_35938_; }

    public boolean m_36170_(PlayerModelPart part) { return true; }

    public void m_6885_() { }

    public void m_6915_() { f_36096_ = f_36095_; }

    public void m_6756_(int points) {
        f_36079_ += points;
        // The game's levels cost more points each; here the level is the total divided by a flat
        // 17.
        f_36078_ = f_36079_ / 17;
    }

    /** Drops the stack at the player's feet as an item entity. */
    public ItemEntity m_36176_(ItemStack stack, boolean randomly) {
        if (stack.m_41619_()) return null;
        // The game gives the drop a throw velocity, random when randomly is true; this stub
        // ignores randomly and adds none.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (captureDrops() != null) captureDrops().add(item);
        else m_9236_().m_7967_(item);
        return item;
    }

    /** dropEquipment (on death): the whole inventory, unless the keepInventory rule holds. */
    @Override
    protected void m_5907_() {
        if (!m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) inventory.m_36071_();
    }

    public double m_20188_() { return m_20186_() + m_20192_(); }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }
}
