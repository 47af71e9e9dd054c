/*
 * Registers one creative mode tab, championscore:champions, whose contents come from the item
 * register in CoreBlocks.
 */
package com.melvora.core.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class CoreCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "championscore");

    /**
     * Icon and display items are suppliers evaluated after registration, so they may call get();
     * the list walks ITEMS.getEntries() in registration order, so each item added to ITEMS, vein
     * BlockItems included, shows up without changes here.
     */
    public static final RegistryObject<CreativeModeTab> CHAMPIONS = TABS.register("champions", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.championscore"))
            .m_257737_(() -> new ItemStack((ItemLike) CoreBlocks.BASE_CORE_ITEM.get()))
            .m_257501_((parameters, output) -> CoreBlocks.ITEMS.getEntries().forEach(item -> output.m_246326_((ItemLike) item.get())))
            .m_257652_());

    public static void register(IEventBus bus) {
        TABS.register(bus);
    }

    private CoreCreativeTabs() {
    }
}
