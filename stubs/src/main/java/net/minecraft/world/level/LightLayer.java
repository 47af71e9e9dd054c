// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
