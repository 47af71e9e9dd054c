/*
 * Registers the corpse menu type, whose instances are built through CorpseMenu::client.
 */
package com.melvora.core.common;

import com.melvora.core.common.menu.CorpseMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CoreMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "championscore");

    /**
     * IForgeMenuType.create takes a factory that also receives a FriendlyByteBuf, so
     * CorpseMenu::client must fit the window id, inventory and buffer signature to build the
     * client menu from data the server sends.
     */
    public static final RegistryObject<MenuType<CorpseMenu>> CORPSE = MENUS.register("corpse", () -> IForgeMenuType.create(CorpseMenu::client));

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    private CoreMenus() {
    }
}
