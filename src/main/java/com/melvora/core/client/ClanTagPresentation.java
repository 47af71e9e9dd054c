package com.melvora.core.client;

import com.melvora.core.network.PlayerTagsPacket;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clan tag presentation sourced from the server-built cache
 * {@link PlayerTagsPacket}. Receipt stores one prefix string per player, which
 * is applied to player chat (when native chat is enabled) and to player
 * nameplates.
 */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClanTagPresentation {

    /**
     * Starts empty so lookups before the first packet, or after logout, find no prefix instead of
     * failing on null.
     */
    private static Map<UUID, String> prefixes = Map.of();
    private static boolean nativeChat;

    private ClanTagPresentation() {
    }

    /**
     * Replaces the whole map and the chat flag at once; the packet's map is stored as given, so
     * any later change to it shows here.
     */
    public static void accept(final PlayerTagsPacket packet) {
        prefixes = packet.prefixes();
        nativeChat = packet.nativeChat();
    }

    /**
     * Native clan chat may prefix the sender. Otherwise the original component
     * is returned untouched.
     */
    public static Component chat(final UUID player, final Component original) {
        if (!nativeChat) {
            return original;
        }
        return decorate(player, original);
    }

    /**
     * A player with no entry, or with an empty prefix, gets the original component back unchanged.
     */
    private static Component decorate(final UUID player, final Component original) {
        final String prefix = prefixes.getOrDefault(player, "");
        return prefix.isEmpty()
                ? original
                : Component.m_237113_(prefix + " ").m_130940_(ChatFormatting.AQUA).m_7220_(original.m_6881_());
    }

    /**
     * Prepends the clan prefix to the nameplate of visible players.
     */
    @SubscribeEvent
    public static void name(final RenderNameTagEvent event) {
        // Only players are decorated, and a player for whom m_20145_ is true keeps the plain
        // nameplate.
        if (!(event.getEntity() instanceof Player) || event.getEntity().m_20145_()) {
            return;
        }
        event.setContent(decorate(event.getEntity().m_20148_(), event.getContent()));
    }

    /**
     * Resets to the empty state so prefixes from one server never decorate players on the next.
     */
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        prefixes = Map.of();
        nativeChat = false;
    }
}
