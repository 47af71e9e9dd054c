// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** The default skins (Steve or Alex, by the UUID's hash). */
public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    /** getDefaultSkin */
    public static ResourceLocation m_118627_(UUID id) {
        return slim(id) ? ALEX : STEVE;
    }

    /** getSkinModelName */
    public static String m_118629_(UUID id) {
        return slim(id) ? "slim" : "default";
    }
}
