// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server;

import host.Host;
import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    public static MinecraftServer getCurrentServer() {
        return Host.server;
    }
}
