// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance implements SoundInstance {}
