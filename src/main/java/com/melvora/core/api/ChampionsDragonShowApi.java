/*
 * Holds at most one optional presentation provider that the dragon cycle can call for effects and
 * menus, together with the records passed to it. `register` replaces any earlier provider, `clear`
 * removes it, and `show()` returns the current one or null. Because the field is volatile, a
 * provider registered on one thread is visible to others. The `choose` methods forward a player's
 * menu selection to `DragonCycleMenu`.
 */
package com.melvora.core.api;

import com.melvora.core.server.dragon.DragonCycle;
import com.melvora.core.server.dragon.DragonCycleMenu;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsDragonShowApi {
    /**
     * The only provider slot; each `register` overwrites the previous provider.
     */
    private static volatile Show show;

    private ChampionsDragonShowApi() {
    }

    /**
     * Optional presentation hooks; every method defaults to doing nothing.
     */
    public interface Show {
        default void fallWarning(String set, DragonCycle.Position shrine, long inMillis) {
        }

        default void fall(String set, DragonCycle.Position shrine,
                          List<DragonCycle.Position> spots, long fallMillis) {
        }

        default void radar(ServerPlayer player, String set, View view) {
        }

        /** Return true when the provider opened its own wish menu. */
        default boolean wishMenu(ServerPlayer player, Menu menu) {
            return false;
        }

        default void ended(String set, DragonCycle.Position shrine, long restMillis) {
        }

        default void picked(ServerPlayer player, int star, int held) {
        }

        default void granted(ServerPlayer player, String wishId,
                             String title, String category) {
        }

        default void altarChannel(ServerPlayer player, DragonCycle.Position altar,
                                  long durationMillis, int state) {
        }
    }

    /**
     * One marker on the radar `View`: a star number, a position and a kind label.
     */
    public record Mark(int star, DragonCycle.Position position, String kind) {
    }

    public record View(List<Mark> marks, List<DragonCycle.Position> glows,
                       long restMillis, boolean falling) {
    }

    public record Entry(String id, String category, String title, String description, String icon,
                        boolean enabled, String reason, List<String> details) {
    }

    public record Ball(int star, String kind, String where) {
    }

    /**
     * `slots` sits beside `entries` and `balls`; the shorter constructor fixes it at 1.
     */
    public record Menu(String set, boolean selecting, long remainingMillis,
                       List<Entry> entries, List<Ball> balls, long restMillis,
                       List<String> history, int slots) {
        /** Menu with a single slot. */
        public Menu(String set, boolean selecting, long remainingMillis,
                    List<Entry> entries, List<Ball> balls, long restMillis,
                    List<String> history) {
            this(set, selecting, remainingMillis, entries, balls, restMillis, history, 1);
        }
    }

    /**
     * `register(null)` has the same effect as `clear()`.
     */
    public static void register(Show provider) {
        show = provider;
    }

    public static void clear() {
        show = null;
    }

    public static Show show() {
        return show;
    }

    public static String choose(ServerPlayer player, String primaryId) {
        return DragonCycleMenu.choose(player, primaryId);
    }

    /**
     * The list form goes to `chooseAll`; the single-id form above goes to `choose`.
     */
    public static String choose(ServerPlayer player, List<String> selectedIds) {
        return DragonCycleMenu.chooseAll(player, selectedIds);
    }
}
