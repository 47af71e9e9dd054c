// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** The stand-in server: its levels (overworld, nether, end), players, tick count and run folder. */
public class MinecraftServer implements CommandSource {
    private final Path runDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private Commands commands;
    private int tickCount;

    /** Host side: a server whose world lives in {@code runDir/world}. */
    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_));
        this.playerList = new PlayerList(this);
    }

    /** Host side: one server tick, run on the calling thread (which becomes the server thread). */
    public void tick() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = pending.poll()) != null; ) task.run();
        tickCount++;
        for (ServerLevel level : levels.values()) level.m_8793_(() -> true);
    }

    /** Host side: the server stops running (ticks may still be called by nobody). */
    public void halt() {
        running = false;
    }

    public int m_129921_() { return tickCount; }
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    public boolean m_130010_() { return running; }
    public boolean m_129799_() { return true; }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else pending.add(task);
    }

    public PlayerList m_6846_() { return playerList; }
    public String[] m_7641_() { return playerList.m_11314_().stream().map(p -> p.m_36316_().getName()).toArray(String[]::new); }
    public int m_7416_() { return playerList.m_11309_(); }
    public GameProfileCache m_129927_() { return profileCache; }

    public File m_6237_() { return runDir.toFile(); }
    public Path m_129843_(LevelResource resource) { return runDir.resolve("world").resolve(resource.m_78187_()).normalize(); }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public Commands m_129892_() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    /** The console's source: permission level 4, at the overworld spawn. */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, Vec3.m_82539_(overworld.m_220360_()), new Vec2(0.0F, 0.0F), overworld, 4, "Server",
                Component.m_237113_("Server"), this, null);
    }

    @Override public void m_213846_(Component message) { host.Host.print("Server", "message", message.getString()); }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return false; }
}
