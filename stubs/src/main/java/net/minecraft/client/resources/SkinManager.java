// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.resources.ResourceLocation;

/** Skin downloads: none are made here, so the callback is never called. */
public class SkinManager {
    /** registerSkins */
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
    }

    @FunctionalInterface
    public interface SkinTextureCallback {
        /** onSkinTextureAvailable */
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
