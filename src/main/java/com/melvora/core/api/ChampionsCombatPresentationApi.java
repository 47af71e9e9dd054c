package com.melvora.core.api;

import com.melvora.core.api.combat.CombatNotice;
import com.melvora.core.network.CombatNoticePacket;
import com.melvora.core.network.NetworkHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Death claims, killer lookup and local combat notices for players. */
@Mod.EventBusSubscriber(modid = "championscore")
public final class ChampionsCombatPresentationApi {
	/**
	 * Holds players whose death has been claimed. It is touched only on the server thread, through
	 * player() and the event handlers.
	 */
	private static final Set<UUID> DEATHS = new HashSet<>();

	private ChampionsCombatPresentationApi() {
	}

	static ServerPlayer player(String name) {
		var s = ServerLifecycleHooks.getCurrentServer();
		// Null off the server thread. Every public method therefore returns its neutral value when
		// called from elsewhere.
		return s != null && s.m_18695_() && name != null ? s.m_6846_().m_11255_(name) : null;
	}

	/** Returns a fresh token the first time a dead player is claimed; respawn, logout and server stop reset it. */
	public static String claimDeath(String victimName) {
		var p = player(victimName);
		// The add() fails for a second claim of the same death, so only the first caller gets a
		// token.
		if (p == null || !p.m_21224_() || !DEATHS.add(p.m_20148_())) return "";
		return UUID.randomUUID().toString();
	}

	/** Name of the player who killed the victim; empty for environment/unknown. */
	public static String killerName(String victimName) {
		var victim = player(victimName);
		if (victim == null || !victim.m_21224_()) return "";
		var killer = victim.m_21232_();
		// Self-kills and non-player killers both report an empty name.
		return killer instanceof ServerPlayer p && p != victim ? p.m_36316_().getName() : "";
	}

	public static String dimension(String playerName) {
		var p = player(playerName);
		return p == null ? "" : p.m_9236_().m_46472_().m_135782_().toString();
	}

	/** Sends a combat notice to one viewer in the same dimension and within 128 blocks. */
	public static boolean show(String viewerName, String json) {
		var p = player(viewerName);
		if (p == null) return false;
		try {
			var n = CombatNotice.parse(json);
			// A notice for another dimension is dropped, since coordinates from different
			// dimensions are not comparable.
			if (!p.m_9236_().m_46472_().m_135782_().toString().equals(n.dimension())) return false;
			// 16384 is 128 squared, compared against the squared distance so no square root is
			// needed.
			if (p.m_20275_(n.x(), n.y(), n.z()) > 16384) return false;
			// The raw JSON is forwarded unchanged after parse() has checked it.
			NetworkHandler.sendTo(p, new CombatNoticePacket(json));
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
		// Respawning clears the claim, so the next death can be claimed again.
		DEATHS.remove(e.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		DEATHS.remove(e.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		// Clears claims so a restarted server in the same JVM starts with none.
		DEATHS.clear();
	}
}
