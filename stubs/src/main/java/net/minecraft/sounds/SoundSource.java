// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    BLOCKS,
    PLAYERS;
}
