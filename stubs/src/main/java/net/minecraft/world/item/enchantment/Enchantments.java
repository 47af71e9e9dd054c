// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    /** sharpness */
    public static final Enchantment f_44977_ = new Enchantment(new ResourceLocation("sharpness"));
    /** silk_touch */
    public static final Enchantment f_44985_ = new Enchantment(new ResourceLocation("silk_touch"));
}
