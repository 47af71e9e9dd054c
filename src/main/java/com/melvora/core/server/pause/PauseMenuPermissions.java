package com.melvora.core.server.pause;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Responde se um jogador tem um node de permissão.
 *
 * Pergunta primeiro ao Bukkit, se ele estiver presente. Sem Bukkit, usa a
 * {@code PermissionAPI} do Forge quando o node está registrado como booleano;
 * caso contrário, verifica o nível de permissão 2.
 */
public final class PauseMenuPermissions {

    /**
     * Plain static fields with no synchronization; concurrent first calls may each run the lookup,
     * which gives the same result.
     */
    private static boolean searched;
    private static Method bukkitPlayer;
    private static Method hasPermission;

    private PauseMenuPermissions() {}

    public static boolean has(ServerPlayer player, String node) {
        if (player == null || node == null || node.isBlank()) {
            return false;
        }
        // The result is cached, including failure, until reset() clears it.
        if (!searched) {
            // A procura pelo Bukkit é feita uma vez, na primeira chamada.
            searched = true;
            try {
                bukkitPlayer = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class);
                hasPermission = Class.forName("org.bukkit.permissions.Permissible")
                    .getMethod("hasPermission", String.class);
            } catch (ReflectiveOperationException | LinkageError missing) {
                bukkitPlayer = null;
                hasPermission = null;
            }
        }
        if (bukkitPlayer != null && hasPermission != null) {
            try {
                Object online = bukkitPlayer.invoke(null, player.m_20148_());
                // When Bukkit is present it decides alone: a player Bukkit does not know is
                // denied, with no fallback to Forge.
                return online != null && Boolean.TRUE.equals(hasPermission.invoke(online, node));
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // Falha ao consultar o Bukkit: nega.
                return false;
            }
        }
        return forge(player, node);
    }

    @SuppressWarnings("unchecked")
    private static boolean forge(ServerPlayer player, String node) {
        try {
            if (PermissionAPI.getActivePermissionHandler() != null) {
                for (PermissionNode<?> registered : PermissionAPI.getRegisteredNodes()) {
                    // Only boolean nodes are queried; a node with the same name but another type
                    // falls through to the level check.
                    if (registered.getNodeName().equals(node) && registered.getType() == PermissionTypes.BOOLEAN) {
                        return Boolean.TRUE.equals(PermissionAPI.getPermission(
                            player, (PermissionNode<Boolean>) registered));
                    }
                }
                // Node não registrado: cai no nível de permissão.
            }
        } catch (RuntimeException unsupported) {
            // An exception from the handler denies rather than falling back to the permission
            // level.
            return false;
        }
        // Reached with no active handler or no matching node: operators at level 2 pass.
        return player.m_20310_(2);
    }

    /** Esquece o resultado da procura pelo Bukkit; a próxima chamada procura de novo. */
    static void reset() {
        searched = false;
        bukkitPlayer = null;
        hasPermission = null;
    }
}
