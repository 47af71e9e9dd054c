/*
 * Declares the mod's four key mappings in one shared category, three with fixed GLFW keys and the
 * backpack with the code of InputConstants.f_84822_, and registers them when register is given the
 * Forge key-mapping event.
 */
package com.melvora.core.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

public final class ClientKeyBindings {
    /**
     * ClientEvents matches this mapping against key events and drains its queued presses.
     */
    public static final KeyMapping OPEN_CORE = new KeyMapping(
            "key.championscore.open", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K, "key.categories.championscore");

    private ClientKeyBindings() {}
    public static final KeyMapping MARKERS = new KeyMapping(
            "key.championscore.markers", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8, "key.categories.championscore");
    public static final KeyMapping RESURRECT = new KeyMapping(
            "key.championscore.resurrect", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Y, "key.categories.championscore");
    public static final KeyMapping BACKPACK = new KeyMapping(
            "key.championscore.backpack", InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(), "key.categories.championscore");

    /**
     * Registers each of the four mappings once; ClientEvents reads OPEN_CORE and BACKPACK.
     */
    public static void register(RegisterKeyMappingsEvent e) {
        e.register(OPEN_CORE);
        e.register(MARKERS);
        e.register(RESURRECT);
        e.register(BACKPACK);
    }
}
