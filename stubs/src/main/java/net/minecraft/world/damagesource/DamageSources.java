// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.damagesource;

import java.util.Set;

/** The damage sources a level hands out. */
public class DamageSources {
    private final DamageSource generic = new DamageSource(new DamageType("generic", Set.of()), null, null);

    /** playerAttack: the damage a player's hit does, caused by that player */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(new DamageType("player", Set.of()), player, player);
    }

    /** generic damage */
    public DamageSource m_269264_() {
        return generic;
    }
}
