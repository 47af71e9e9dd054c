// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static ResourceLocation m_182432_(Enchantment enchantment) {
        return enchantment.id;
    }

    /** The level of the enchantment on the stack (0 when absent). */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0;
        ListTag list = tag.m_128437_("Enchantments", 10);
        String id = String.valueOf(enchantment.id);
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.m_128728_(i).m_128461_("id"))) return list.m_128728_(i).m_128451_("lvl");
        }
        return 0;
    }

    /** Whether the stack carries the curse of binding. */
    public static boolean m_44920_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            if ("minecraft:binding_curse".equals(list.m_128728_(i).m_128461_("id"))) return true;
        }
        return false;
    }
}
