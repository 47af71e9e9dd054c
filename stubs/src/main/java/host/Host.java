// Stand-in for the host program (a Forge server and client): the state the launcher shares with the stand-ins.
package host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class Host {
    /** True when the client side runs in this process (single player); false for a dedicated server. */
    public static boolean client = true;
    /** The run folder (server directory); the world lives in {@code runDir/world}. */
    public static Path runDir = Path.of("run");
    /** The running stand-in server, or null. */
    public static net.minecraft.server.MinecraftServer server;
    /** The server player whose client runs in this process (the first to log in), or null. */
    public static net.minecraft.server.level.ServerPlayer localPlayer;
    /** The names of the server's ops (as the real server keeps them by profile); applied at login. */
    public static final Set<String> ops = new HashSet<>();
    /** Where each printed line goes (the console by default; tests add their own). */
    public static final List<Consumer<String>> output = new ArrayList<>(List.of(System.out::println));

    private Host() {
    }

    /** Prints one line, prefixed with the player's name: what a player was sent or what the host did for it. */
    public static void print(String player, String kind, String text) {
        String line = "[" + player + "] " + kind + ": " + text;
        for (Consumer<String> sink : output) {
            sink.accept(line);
        }
    }
}
