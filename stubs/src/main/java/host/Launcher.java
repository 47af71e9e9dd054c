// Stand-in for the host program (Forge's loader, a dedicated or integrated server and the client): does the host's part and no more.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.mixin.MixinLoader;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.joml.Matrix4f;

/**
 * Loads the mod as Forge would, starts the stand-in server (and, unless {@code --server}, the client of the
 * first player to log in, as single player does) and reads console lines:
 * {@code login <name>}, {@code logout <name>}, {@code op <name>}, {@code <name> /<command>}, {@code tick [n]}, {@code screen},
 * {@code click <x> <y>}, {@code scroll <x> <y> <amount>}, {@code key <mapping>|<GLFW key name> [ticks held]},
 * {@code keydown <key>}, {@code keyup <key>}, {@code type <text>}, {@code wait <ms>}, {@code quit},
 * and the lines for players' actions in the world and for the world itself ({@link WorldActions}).
 */
public final class Launcher {
    private static final String MOD_PACKAGE = "com.melvora.core";
    private static final String MIXIN_PACKAGE = MOD_PACKAGE + ".client.mixin.";
    /** About 60 frames a second, as the game draws them. */
    private static final long FRAME_MS = 16;
    /** The client's own commands (Forge's client command dispatcher), filled at login by RegisterClientCommandsEvent. */
    private static CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        boolean client = true;
        Path runDir = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--server")) client = false;
            else if (args[i].equals("--run") && i + 1 < args.length) runDir = Path.of(args[++i]);
        }
        // As Forge does, the game runs inside the class loader that applies the mixins.
        if (!(Launcher.class.getClassLoader() instanceof MixinLoader)) {
            MixinLoader.launch(Launcher.class.getName(), args, client);
            return;
        }
        start(runDir, client);
        // The console is read on its own thread; while the next line has not come, the client draws frames as the game does.
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                System.out.println("error: " + e);
            }
            lines.add(Optional.empty());
        }, "console");
        console.setDaemon(true);
        console.start();
        for (Optional<String> line; (line = lines.poll(FRAME_MS, TimeUnit.MILLISECONDS)) == null || line.isPresent(); ) {
            try {
                if (line == null) unseenFrame();
                else if (!handle(line.get())) break;
            } catch (RuntimeException | LinkageError e) {
                // A line that fails prints its error; the console goes on.
                System.out.println("error: " + e);
            }
        }
        stop();
    }

    /** Loads the mod and starts the server, as the host does before any player joins. */
    public static void start(Path runDir, boolean client) {
        if (!MixinLoader.applied(Launcher.class, client)) throw new IllegalStateException("the launcher must run in host.mixin.MixinLoader");
        Host.client = client;
        Host.runDir = runDir;
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) construct(type);
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !runsHere(subscriber.value())) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
        modBus.post(new RegisterEvent());
        if (client) {
            Minecraft minecraft = Minecraft.start();
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            modBus.post(keys);
            minecraft.f_91066_.f_92059_ = Stream.concat(Stream.of(minecraft.f_91066_.f_92059_), keys.mappings().stream())
                .toArray(KeyMapping[]::new);
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterClientReloadListenersEvent());
            modBus.post(new FMLClientSetupEvent());
        }
        RegisterGameTestsEvent gameTests = new RegisterGameTestsEvent();
        modBus.post(gameTests);
        System.out.println("Game tests registered: " + gameTests.classes().size() + " classes");
        MinecraftServer server = new MinecraftServer(runDir);
        Host.server = server;
        PermissionAPI.initializePermissionAPI();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        System.out.println("Champions Core started (" + (client ? "client and integrated server" : "dedicated server")
            + ", run folder " + runDir.toAbsolutePath() + ")");
    }

    /** Stops the server with its events. */
    public static void stop() {
        MinecraftServer server = Host.server;
        if (server == null) return;
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) logout(player);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.halt();
        for (ServerLevel level : server.m_129785_()) level.m_8895_().m_78151_();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        Host.server = null;
        Host.localPlayer = null;
    }

    /** Runs one console line; false on {@code quit}. */
    public static boolean handle(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        MinecraftServer server = Host.server;
        // As the client's loop does before it takes input, the packets waiting for the client are run first.
        if (Host.client) SimpleChannel.deliverToClient();
        switch (words[0]) {
            case "" -> {
            }
            case "quit" -> {
                return false;
            }
            case "login" -> login(rest);
            case "logout" -> logout(player(rest));
            case "op" -> {
                Host.ops.add(rest);
                player(rest).setPermissionLevel(4);
            }
            case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "wait" -> waitFor(Long.parseLong(rest));
            case "screen" -> printScreen();
            case "click" -> click(rest);
            case "key" -> key(rest);
            case "setblock", "block", "explode", "piston", "fluid" -> WorldActions.world(words[0], rest);
            case "type" -> Input.type(words.length > 1 ? words[1] : "");
            case "keydown" -> Input.keyDown(rest);
            case "keyup" -> Input.keyUp(rest);
            case "scroll" -> scroll(rest);
            default -> {
                if (!rest.startsWith("/")) {
                    WorldActions.act(line, words[0], rest);
                } else {
                    ServerPlayer player = player(words[0]);
                    // As Forge's client command handler does: the client's own commands run on the client, others go to the server.
                    if (player == Host.localPlayer && clientCommands.getRoot().getChildren().stream()
                            .anyMatch(node -> node.getName().equals(rest.substring(1).split(" ")[0]))) {
                        try {
                            clientCommands.execute(rest.substring(1), player.m_20203_());
                        } catch (CommandSyntaxException e) {
                            player.m_20203_().m_81352_(Component.m_237113_(e.getMessage()));
                        }
                    } else {
                        server.m_129892_().m_230957_(player.m_20203_(), rest);
                    }
                }
            }
        }
        return true;
    }

    /** Logs a player in; the first one is the player of this process's client. */
    public static ServerPlayer login(String name) {
        MinecraftServer server = Host.server;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        if (Host.ops.contains(name)) player.setPermissionLevel(4);
        server.m_6846_().add(player);
        if (Host.client && Host.localPlayer == null) {
            Host.localPlayer = player;
            Minecraft.m_91087_().joinWorld(player.m_36316_());
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            clientCommands = new CommandDispatcher<>();
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Host.server.m_6846_().remove(player);
        if (player == Host.localPlayer) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Host.localPlayer = null;
        }
    }

    /** Runs n server ticks (and client ticks when the client runs), START and END, as the host's loop does. */
    public static void tick(int n) {
        MinecraftServer server = Host.server;
        for (int i = 0; i < n; i++) {
            for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                if (phase == TickEvent.Phase.END) server.tick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase, server));
                for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, player));
                }
                if (Host.client) {
                    if (phase == TickEvent.Phase.END) Minecraft.m_91087_().tickClient();
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
                }
            }
        }
    }

    /**
     * The open screen's class and the text it drew, one line each, then the HUD's text ("hud: x,y text"). The game draws
     * frames all the time and what a player sees is never a screen's first frame, so one frame is drawn unseen first.
     */
    public static List<String> screen() {
        List<String> lines = new ArrayList<>();
        if (!Host.client) {
            lines.add("no screen");
            return lines;
        }
        unseenFrame();
        GuiGraphics hud = new GuiGraphics(Minecraft.m_91087_());
        GuiGraphics graphics = new GuiGraphics(Minecraft.m_91087_());
        List<String> world = Minecraft.m_91087_().f_91062_.drawn;
        Screen screen = frame(hud, graphics);
        Input.framed(screen);
        lines.add(screen == null ? "no screen" : screen.getClass().getName());
        lines.addAll(graphics.drawn);
        for (String text : hud.drawn) lines.add("hud: " + text);
        for (String text : world) lines.add("world: " + text);
        world.clear();
        return lines;
    }

    /** One frame as the game renders it: the level's stages and the HUD with its layers (in a world), then the open screen. */
    private static Screen frame(GuiGraphics hud, GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        // The client handles the packets waiting for it before each frame.
        SimpleChannel.deliverToClient();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0f));
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            ClientWorld.renderBlockEntities(minecraft.f_91063_.m_109153_(), 0f);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), new Matrix4f(), 0f,
                    minecraft.f_91063_.m_109153_()));
            }
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, hud, 0f))) {
                for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                    if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, hud, 0f, overlay.type()))) {
                        if (overlay == VanillaGuiOverlay.CHAT_PANEL) minecraft.f_91065_.m_93076_().m_280165_(hud, 0, 0, 0);
                        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, hud, 0f, overlay.type()));
                    }
                }
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, hud, 0f));
            }
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            screen.m_88315_(graphics, 0, 0, 0f);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0f));
        return screen;
    }

    /** A frame nobody reads (while the client waits for the next line, before a frame that is read, before the mouse acts): the screen's and the HUD's clocks go on. */
    private static void unseenFrame() {
        if (!Host.client) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Input.framed(frame(new GuiGraphics(minecraft), new GuiGraphics(minecraft)));
        minecraft.f_91062_.drawn.clear();
    }

    /** That much time passes as a pause of the player's does: frames are drawn, no tick runs. */
    private static void waitFor(long ms) {
        long until = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        for (long left; (left = until - System.nanoTime()) > 0; ) {
            unseenFrame();
            LockSupport.parkNanos(Math.min(left, TimeUnit.MILLISECONDS.toNanos(FRAME_MS)));
        }
    }

    private static void printScreen() {
        for (String line : screen()) System.out.println("screen: " + line);
    }

    private static void click(String rest) {
        String[] xy = rest.split("\\s+");
        Screen screen = framedScreen();
        if (screen == null) return;
        double x = Double.parseDouble(xy[0]);
        double y = Double.parseDouble(xy[1]);
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
        Input.changed();
    }

    /** Turns the mouse wheel over the open screen at x, y by the amount. */
    private static void scroll(String rest) {
        String[] xyAmount = rest.split("\\s+");
        Screen screen = framedScreen();
        if (screen == null) return;
        screen.m_6050_(Double.parseDouble(xyAmount[0]), Double.parseDouble(xyAmount[1]), Double.parseDouble(xyAmount[2]));
        Input.changed();
    }

    /** The open screen, after drawing a frame of it when it has drawn none since it opened or changed, as the game always has before the mouse acts. */
    private static Screen framedScreen() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null && Input.needsFrame(minecraft.f_91080_)) {
            unseenFrame();
        }
        return minecraft.f_91080_;
    }

    /**
     * As the keyboard handler does: the key (a mapping's name or GLFW's name: enter, backspace, tab, escape, a letter, a
     * digit, an arrow) goes down (the open screen's keyPressed, else its mappings, or for {@code escape} the game pauses),
     * Forge's key event, n ticks held (1 by default), release.
     */
    private static void key(String rest) {
        String[] words = rest.split("\\s+");
        Input.Key key = Input.key(words[0]);
        if (key == null) return;
        Input.press(key);
        tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
        Input.release(key);
    }

    private static ServerPlayer player(String name) {
        ServerPlayer player = Host.server.m_6846_().m_11255_(name);
        return player != null ? player : login(name);
    }

    private static boolean runsHere(Dist[] sides) {
        for (Dist side : sides) {
            if (side == Dist.CLIENT ? Host.client : true) return true;
        }
        return false;
    }

    private static void construct(Class<?> type) {
        try {
            type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + type.getName(), e);
        }
    }

    /** The mod's classes, found by scanning the compiled classes as FML scans a mod file. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> classes = new ArrayList<>();
        try {
            Path root = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path base = root.resolve(MOD_PACKAGE.replace('.', '/'));
            try (Stream<Path> files = Files.walk(base)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    // Mixin classes are never loaded as classes (FML's scan reads them without loading).
                    if (name.startsWith(MIXIN_PACKAGE)) continue;
                    classes.add(Class.forName(name, false, Launcher.class.getClassLoader()));
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot scan the mod's classes", e);
        }
        return classes;
    }
}
