// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/**
 * This stub stores both arguments but exposes neither, unlike Minecraft's getType() and getItem().
 */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack;
    }
}
