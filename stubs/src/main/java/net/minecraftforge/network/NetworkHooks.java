// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.network;

import java.util.function.Consumer;

import host.Host;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    private static int containerCounter;

    /**
     * Opens a menu for the player: builds the server menu, makes it the player's open menu and sends the open-screen
     * packet (its extra data really written; the player is shown the packet's name).
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        try {
            extraDataWriter.accept(extraData);
            containerCounter = containerCounter % 100 + 1;
            AbstractContainerMenu menu = containerSupplier.m_7208_(containerCounter, player.m_150109_(), player);
            if (menu == null) return;
            player.f_36096_ = menu;
            Host.print(player.m_36316_().getName(), "packet", "OpenScreen " + containerSupplier.m_5446_().getString());
            if (Host.client && player == Host.localPlayer) openOnClient(menu, extraData, containerSupplier.m_5446_());
        } finally {
            extraData.release();
        }
    }

    /** The client's side of the open-screen packet: the menu built from the extra data, its contents synced, its screen opened. */
    private static void openOnClient(AbstractContainerMenu served, FriendlyByteBuf extraData, Component title) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null) return;
        AbstractContainerMenu menu = served.m_6772_().create(served.f_38840_, local.m_150109_(), extraData);
        for (int slot = 0; slot < Math.min(menu.f_38839_.size(), served.f_38839_.size()); slot++) {
            menu.m_38853_(slot).m_5852_(served.m_38853_(slot).m_7993_().m_41777_());
        }
        if (MenuScreens.open(served.m_6772_(), menu, local.m_150109_(), title)) local.f_36096_ = menu;
    }
}
