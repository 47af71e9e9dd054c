/*
 * Keeps the latest per-player carry masks from DragonCarriersPacket and lazily resolves seven ball
 * item stacks for badges. Each packet replaces the whole map. logout clears both the map and the
 * icon cache, so the next session resolves icons again.
 */
package com.melvora.core.client;

import com.melvora.core.network.DragonCarriersPacket;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Client copy of which dragon balls each player carries, with cached ball icons. */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class DragonCarrierPresentation {
    private static Map<UUID, Integer> masks = Map.of();
    private static final ItemStack[] icons = new ItemStack[7];

    private DragonCarrierPresentation() {}

    public static void accept(DragonCarriersPacket p) {
        masks = p.masks();
    }

    public static int mask(UUID player) {
        // Players missing from the latest packet count as carrying nothing.
        return masks.getOrDefault(player, 0);
    }

    public static int badgeWidth(int mask) {
        // Only the low seven bits count, at 10 units each: mask 0b1010011 has four set bits,
        // giving a width of 40.
        return Integer.bitCount(mask & 0x7F) * 10;
    }

    public static ItemStack icon(int star) {
        if (star < 1 || star > 7) {
            return ItemStack.f_41583_;
        }
        // Each star is looked up once; a missing item is cached as the empty stack, so the lookup
        // is not repeated.
        if (icons[star - 1] == null) {
            ResourceLocation id = new ResourceLocation("dragonminez", "dball" + star);
            Item item = ForgeRegistries.ITEMS.getValue(id);
            icons[star - 1] = item == null ? ItemStack.f_41583_ : new ItemStack(item);
        }
        return icons[star - 1];
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        masks = Map.of();
        Arrays.fill(icons, null);
    }
}
