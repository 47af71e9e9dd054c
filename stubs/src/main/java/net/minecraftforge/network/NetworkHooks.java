// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.network;

import java.util.function.Consumer;

import host.Host;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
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
        } finally {
            extraData.release();
        }
    }
}
