/*
 * Registers a boolean admin.duels permission node with Forge and decides whether a player holds
 * it, using Bukkit's permission check when Bukkit classes can be loaded and Forge's PermissionAPI
 * otherwise. It also handles player deaths at lowest priority, removing the dead player from duels
 * through the running core.
 */
package com.melvora.core.server.duel;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.Diagnostics;

import java.sql.SQLException;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/** Adapts Forge's permission API to optional Bukkit permissions without requiring a hard dependency. */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DuelPermissions {

  /**
   * Default resolver: grants the node only to a non-null player for whom m_20310_(2) is true.
   */
  private static final PermissionNode<Boolean> ADMIN = new PermissionNode<>(
      "admin", "duels", PermissionTypes.BOOLEAN,
      (player, playerId, context) -> player != null && player.m_20310_(2));

  private DuelPermissions() {}

  @SubscribeEvent
  public static void gather(PermissionGatherEvent.Nodes event) {
    // Skips ADMIN if a node named admin.duels is already gathered, so the name is never registered
    // twice.
    if (event.getNodes().stream().noneMatch(node -> node.getNodeName().equals("admin.duels"))) {
      event.addNodes(ADMIN);
    }
  }

  /** Checks admin.duels through Bukkit when present, otherwise through Forge's permission handler. */
  @SuppressWarnings("unchecked")
  public static boolean allowed(UUID player) {
    try {
      // Class.forName throws ClassNotFoundException when Bukkit is absent, which selects the Forge
      // branch; reflection avoids a compile-time Bukkit dependency.
      Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
      Object online = bukkit.getMethod("getPlayer", UUID.class).invoke(null, player);
      if (online == null) return false;
      return Boolean.TRUE.equals(Class.forName("org.bukkit.permissions.Permissible")
          .getMethod("hasPermission", String.class).invoke(online, "admin.duels"));
    } catch (ClassNotFoundException ignored) {
      ServerPlayer online = ChampionsCoreServer.get().server()
          .m_6846_().m_11259_(player);
      // With no online player or no active handler, the answer is always false.
      if (online == null || PermissionAPI.getActivePermissionHandler() == null) return false;
      // Looks the node up by name and boolean type, so whatever node holds that name is queried,
      // even one that is not ADMIN.
      for (var node : PermissionAPI.getRegisteredNodes()) {
        if (node.getNodeName().equals("admin.duels") && node.getType() == PermissionTypes.BOOLEAN) {
          return PermissionAPI.getPermission(online, (PermissionNode<Boolean>) node);
        }
      }
      return false;
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * LOWEST priority lets earlier handlers cancel the death first; cancelled deaths and non-player
   * entities are ignored.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void death(LivingDeathEvent event) {
    if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
    ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
    if (core != null) {
      try {
        core.duels().leave(player.m_20148_());
      } catch (SQLException persistenceFailure) {
        // A persistence failure is only recorded in diagnostics, so the death event still
        // completes.
        Diagnostics.transition("DUEL", "death_persistence_failure");
      }
    }
  }
}
