/*
 * Exposes private members of PlayerTabOverlay so other code can build its own tab list from the
 * overlay's data: the header and footer text, the player list, and the per-UUID health-state map.
 * It also exposes the ping-icon and score renderers. Callers cast an overlay instance to this
 * interface, and Mixin supplies the bodies.
 */
package com.melvora.core.client.mixin;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerTabOverlay.class)
public interface ChampionsTabListMixin {
    @Accessor("header") Component championsCore$header();
    @Accessor("footer") Component championsCore$footer();
    /**
     * The map's value type is a wildcard, so callers can use its UUID keys but see its values only
     * as Object.
     */
    @Accessor("healthStates") Map<UUID, ?> championsCore$healthStates();
    @Invoker("getPlayerInfos") List<PlayerInfo> championsCore$players();
    @Invoker("renderPingIcon") void championsCore$ping(GuiGraphics graphics, int width, int x, int y, PlayerInfo player);
    @Invoker("renderTablistScore") void championsCore$score(Objective objective, int y, String username, int x, int columnWidth, UUID userId, GuiGraphics graphics);
}
