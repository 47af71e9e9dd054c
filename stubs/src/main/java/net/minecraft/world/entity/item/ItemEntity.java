// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    /** The host's "item" entity type. */
    static final EntityType<ItemEntity> TYPE = new EntityType<>((type, level) -> new ItemEntity(type, level), net.minecraft.world.entity.MobCategory.MISC,
            net.minecraft.world.entity.EntityDimensions.m_20398_(0.25F, 0.25F), "minecraft:item");

    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The game adds a small random throw velocity here; this leaves the item still.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        m_20334_(dx, dy, dz);
    }

    public ItemStack m_32055_() { return item; }
    public void m_32010_(int ticks) { this.pickupDelay = ticks; }
    public boolean m_32063_() { return pickupDelay > 0; }
    public void m_149678_() { this.unlimitedLifetime = true; }
    /** Makes the item one nobody can pick up that disappears after a second. */
    public void m_32060_() { this.pickupDelay = 32767; this.age = 5999 - 20; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike the game, there is no gravity, movement or stack merging; only the counters tick.
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!unlimitedLifetime && ++age >= 6000) m_146870_();
    }
}
