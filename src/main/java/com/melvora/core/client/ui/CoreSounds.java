/*
 * Looks up sound events by path in Forge's sound registry under one fixed namespace and plays them
 * on the client, either as a non-positional sound or at a block position in the current client
 * level. A path with no registered event, or no loaded level, makes the call do nothing.
 */
package com.melvora.core.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

public final class CoreSounds {
    private CoreSounds() {}

    public static SoundEvent dmz(String path) {
        return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("dragonminez", path));
    }

    public static void ui(String path, float pitch, float volume) {
        SoundEvent sound = dmz(path);
        if (sound != null) {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
        }
    }

    /**
     * Takes volume before pitch, the reverse of ui's parameter order.
     */
    public static void at(BlockPos pos, String path, SoundSource source, float volume, float pitch) {
        SoundEvent sound = dmz(path);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (sound != null && level != null) {
            level.m_245747_(pos, sound, source, volume, pitch, false);
        }
    }
}
