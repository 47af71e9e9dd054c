// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    final ResourceLocation id;

    Enchantment(ResourceLocation id) {
        this.id = id;
    }
}
