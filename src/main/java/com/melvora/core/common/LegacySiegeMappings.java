/*
 * Handles Forge's missing-mappings event so that saved data naming championscore:siege_device
 * resolves to the futuristic energy core block, item and block entity type.
 */
package com.melvora.core.common;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacySiegeMappings {
    private LegacySiegeMappings() {
    }

    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        // Each loop sees only championscore mappings of one registry and compares the path alone;
        // any other missing id is left for Forge's default handling, and because the loops are
        // independent, a save lacking just one of the three entries is still remapped.
        for (MissingMappingsEvent.Mapping<net.minecraft.world.level.block.Block> mapping : event.getMappings(ForgeRegistries.Keys.BLOCKS, "championscore")) {
            if (mapping.getKey().m_135815_().equals("siege_device")) mapping.remap(CoreBlocks.FUTURISTIC_ENERGY_CORE.get());
        }
        for (MissingMappingsEvent.Mapping<net.minecraft.world.item.Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "championscore")) {
            if (mapping.getKey().m_135815_().equals("siege_device")) mapping.remap(CoreBlocks.FUTURISTIC_ENERGY_CORE_ITEM.get());
        }
        for (MissingMappingsEvent.Mapping<net.minecraft.world.level.block.entity.BlockEntityType<?>> mapping : event.getMappings(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, "championscore")) {
            if (mapping.getKey().m_135815_().equals("siege_device")) mapping.remap(CoreBlocks.FUTURISTIC_ENERGY_CORE_BE.get());
        }
    }
}
