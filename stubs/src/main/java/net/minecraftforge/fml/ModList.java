// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.fml;

import java.util.Set;

/** The loaded mods: this one (and Forge and Minecraft themselves); no other mod is present here. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = Set.of("championscore", "forge", "minecraft");

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
