/*
 * Carries a player's cosmetic loadout change as a Forge event: the loadouts before and after, a
 * revision number and a cause label. Listeners can ask which categories differ between the two
 * loadouts, or look up the new selection for one category. The player entity may be null, but the
 * player's UUID is always set.
 */
package com.melvora.core.api.event;

import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public final class CosmeticEquipEvent extends Event {
    private final UUID playerId;
    @Nullable private final ServerPlayer player;
    private final Cosmetics.Loadout before;
    private final Cosmetics.Loadout after;
    private final long revision;
    private final String cause;

    public CosmeticEquipEvent(UUID playerId, @Nullable ServerPlayer player, Cosmetics.Loadout before,
            Cosmetics.Loadout after, long revision, String cause) {
        this.playerId = Objects.requireNonNull(playerId);
        this.player = player;
        this.before = Objects.requireNonNull(before);
        this.after = Objects.requireNonNull(after);
        this.revision = revision;
        // A null cause becomes "player", so cause() never returns null.
        this.cause = cause == null ? "player" : cause;
    }

    public UUID playerId() { return playerId; }
    @Nullable public ServerPlayer player() { return player; }
    public Cosmetics.Loadout before() { return before; }
    public Cosmetics.Loadout after() { return after; }
    public long revision() { return revision; }
    public String cause() { return cause; }

    /**
     * Builds the sorted union of category keys from both loadouts, then drops every category whose
     * selection is equal on both sides. Example: before {hat:A, cape:B} and after {hat:A, wings:C}
     * give the union [cape, hat, wings]; hat matches, so the result is [cape, wings]. A category
     * found on only one side is compared against null, so it is kept unless its stored selection
     * is itself null.
     */
    public Set<String> changedCategories() {
        Set<String> out = new TreeSet<>(before.equipment().keySet());
        out.addAll(after.equipment().keySet());
        out.removeIf(category -> Objects.equals(before.equipment().get(category), after.equipment().get(category)));
        return out;
    }

    /**
     * Reads only the after loadout, so a category that was unequipped returns null.
     */
    @Nullable
    public Cosmetics.Selection selection(String category) { return after.equipment().get(category); }

    /**
     * These getter-style aliases return the same fields as playerId(), player() and cause().
     */
    public UUID getPlayerId() { return playerId; }
    @Nullable public ServerPlayer getPlayer() { return player; }
    public String getCause() { return cause; }
}
