// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.resources.sounds;

/** A sound to play (nothing is heard). */
public interface SoundInstance {
    enum Attenuation {
        NONE,
        LINEAR
    }
}
