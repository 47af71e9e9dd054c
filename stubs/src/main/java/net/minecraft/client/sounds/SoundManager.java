// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

/**
 * Plays nothing. A one-shot sound ends at once; a tickable sound stays active, ticked with the
 * client, until it stops or is stopped. As the game's sound engine does, it opens the default
 * OpenAL device and makes a context on it current (no device: no context, as the game goes on silent).
 */
public class SoundManager {
    private final List<TickableSoundInstance> tickable = new ArrayList<>();

    public SoundManager() {
        long device = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
        if (device == 0L) return;
        long context = ALC10.alcCreateContext(device, (java.nio.IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    /** play */
    public void m_120367_(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance t && !t.m_7801_() && !tickable.contains(t)) tickable.add(t);
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return sound instanceof TickableSoundInstance t && tickable.contains(t) && !t.m_7801_();
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        tickable.remove(sound);
    }

    /** tick: ticks the playing tickable sounds and drops the stopped ones */
    public void m_120389_(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance sound : List.copyOf(tickable)) {
            if (!sound.m_7801_()) sound.m_7788_();
            if (sound.m_7801_()) tickable.remove(sound);
        }
    }
}
