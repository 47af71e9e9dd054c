// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    HAT
}
