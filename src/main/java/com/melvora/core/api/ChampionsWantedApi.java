/*
 * Keeps one WANTED mark per target player in a static map with a tick-based expiry. set and clear
 * change the map. tick removes expired or offline targets and re-sends live marks to viewers that
 * pass every visibility check. logout and server stop drop state, and a packet with empty JSON
 * tells all online players to remove a target's mark.
 */
package com.melvora.core.api;

import com.melvora.core.api.combat.WantedMark;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.WantedMarkPacket;
import com.melvora.core.server.visual.FloatingTextService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Server-owned WANTED markers, re-sent every 10 ticks to viewers within 48 blocks in the same dimension. */
@Mod.EventBusSubscriber(modid = "championscore")
public final class ChampionsWantedApi {
private ChampionsWantedApi() {}
/**
 * generation stays the same while the JSON is unchanged and is regenerated on any change; expires
 * is an absolute value of the tick counter.
 */
private static final class Entry { final String json; final UUID generation; final long expires;
 Entry(String json, UUID generation, long expires) { this.json = json; this.generation = generation; this.expires = expires; } }
private static final Map<UUID, Entry> marks = new HashMap<>();
private static long ticks;

public static boolean set(String target, String json) {
ServerPlayer p = ChampionsCombatPresentationApi.player(target); if (p == null) return false;
// Parsing comes first, so invalid JSON returns false without touching the map. The 256-target cap
// blocks only new targets, so an already marked target can still be replaced.
try { WantedMark mark = WantedMark.parse(json); if (!marks.containsKey(p.m_20148_()) && marks.size() >= 256) return false;
 Entry previous = marks.get(p.m_20148_());
 UUID generation = previous != null && previous.json.equals(json) ? previous.generation : UUID.randomUUID();
 // Expiry counts ticks at 20 per second: a 30-second mark set at tick 1,000 expires at tick 1,600.
 marks.put(p.m_20148_(), new Entry(json, generation, ticks + mark.seconds() * 20L)); return true; }
catch (RuntimeException ex) { return false; } }

public static boolean clear(String target) { ServerPlayer p = ChampionsCombatPresentationApi.player(target); if (p == null) return false;
marks.remove(p.m_20148_()); removeForAll(p.m_20148_()); return true; }

private static void removeForAll(UUID target) { MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
 // The target UUID doubles as the generation in the removal packet, which goes to every online
 // player, not just those in range.
 if (s != null) for (ServerPlayer viewer : s.m_6846_().m_11314_()) NetworkHandler.sendTo(viewer, new WantedMarkPacket(target, target, "")); }

@SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
 // The counter advances once per END phase, and marks are processed on every 10th tick.
 if (e.phase != TickEvent.Phase.END) return; ticks++; if (ticks % 10L != 0L) return; if (marks.isEmpty()) return;
 MinecraftServer s = ServerLifecycleHooks.getCurrentServer(); if (s == null) return;
 Iterator<Map.Entry<UUID, Entry>> iterator = marks.entrySet().iterator();
 while (iterator.hasNext()) { Map.Entry<UUID, Entry> item = iterator.next(); ServerPlayer target = s.m_6846_().m_11259_(item.getKey()); Entry entry = item.getValue();
  if (target == null || ticks >= entry.expires) { removeForAll(item.getKey()); iterator.remove(); continue; }
  for (ServerPlayer viewer : s.m_6846_().m_11314_()) {
   // The squared distance is compared with 48 × 48 = 2,304, so a viewer exactly 48 blocks away
   // still qualifies; the target never receives its own mark.
   boolean visible = viewer != target && viewer.m_9236_() == target.m_9236_() && !target.m_5833_() && !target.m_21224_()
           && !target.m_20177_(viewer) && !(viewer.m_20280_(target) > 48.0 * 48.0) && viewer.m_142582_(target)
           && FloatingTextService.canViewEntity(viewer, target);
   if (visible) NetworkHandler.sendTo(viewer, new WantedMarkPacket(target.m_20148_(), entry.generation, entry.json)); } } }

@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { UUID id = e.getEntity().m_20148_(); marks.remove(id); removeForAll(id); }
/**
 * Resetting ticks along with the map means a later server run starts its expiry counting from
 * zero.
 */
@SubscribeEvent public static void stop(ServerStoppedEvent e) { marks.clear(); ticks = 0L; }
}
