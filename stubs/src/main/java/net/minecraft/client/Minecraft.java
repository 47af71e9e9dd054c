// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client: holds the open screen, the local player and level, options, window and font.
 * The launcher creates it with {@link #start(Path)} and sets {@link #f_91074_} / {@link #f_91073_}.
 */
public class Minecraft {
    private static Minecraft instance;

    /** ON_OSX */
    public static final boolean f_91002_ = false;

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_;
    /** font */
    public final Font f_91062_;
    /** screen */
    public Screen f_91080_;
    /** gui */
    public final Gui f_91065_;
    /** gameRenderer */
    public final GameRenderer f_91063_;
    /** mouseHandler */
    public final MouseHandler f_91067_;
    /** keyboardHandler */
    public final KeyboardHandler f_91068_;
    /** gameDirectory */
    public final File f_91069_;
    /** gameMode */
    public MultiPlayerGameMode f_91072_;
    /** hitResult */
    public HitResult f_91077_;
    /** particleEngine */
    public final ParticleEngine f_91061_;

    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager;
    private final SkinManager skinManager = new SkinManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderTarget mainRenderTarget;
    private ClientPacketListener connection;
    /** Client resources: the assets on the class path ("/assets/<namespace>/<path>"). */
    private final ResourceManager resourceManager = id -> {
        java.net.URL url = Minecraft.class.getResource("/assets/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? java.util.Optional.empty() : java.util.Optional.of(new Resource("mod_resources", url::openStream));
    };
    private Entity cameraEntity;
    /** The block the held attack is mining and how far (1 = broken). */
    private net.minecraft.core.BlockPos destroyBlockPos;
    private float destroyProgress;

    private Minecraft(Path gameDirectory) {
        this.f_91069_ = gameDirectory.toFile();
        this.window = new Window(854, 480, 2.0D);
        this.mainRenderTarget = new TextureTarget(854, 480, true, false);
        this.f_91066_ = new Options();
        this.languageManager = new LanguageManager(f_91066_.f_92075_);
        this.f_91062_ = new Font();
        this.f_91065_ = new Gui(this);
        this.f_91063_ = new GameRenderer(this);
        this.f_91067_ = new MouseHandler();
        this.f_91068_ = new KeyboardHandler();
        this.f_91061_ = new ParticleEngine();
    }

    /** For the launcher: creates the client (once); its game folder is the run folder. */
    public static Minecraft start() {
        if (instance == null) instance = new Minecraft(host.Host.runDir);
        return instance;
    }

    /**
     * For the launcher: joins the world as the player with this profile (the server player's):
     * makes the client level, the local player (where the server player is), the connection (listing every player logged in, as
     * the join does) and the game mode.
     */
    public LocalPlayer joinWorld(GameProfile profile) {
        f_91073_ = new ClientLevel(net.minecraft.world.level.Level.f_46428_, new ClientLevel.ClientLevelData(false));
        Connection network = new Connection(PacketFlow.CLIENTBOUND);
        // The login ends with the connection switching to the play protocol.
        network.m_129498_(net.minecraft.network.ConnectionProtocol.PLAY);
        connection = new ClientPacketListener(network);
        connection.addPlayer(new PlayerInfo(profile, false));
        if (host.Host.server != null) {
            for (net.minecraft.server.level.ServerPlayer other : host.Host.server.m_6846_().m_11314_()) {
                connection.addPlayer(new PlayerInfo(other.m_36316_(), false));
            }
        }
        f_91072_ = new MultiPlayerGameMode();
        f_91074_ = new LocalPlayer(f_91073_, profile);
        f_91074_.f_108617_ = connection;
        // The join tells the client where its player is.
        if (host.Host.localPlayer != null) host.WorldActions.positionPacket(host.Host.localPlayer);
        cameraEntity = null;
        host.ClientWorld.clientLevel();
        return f_91074_;
    }

    /**
     * For the launcher: one client tick (first the packets that arrived for the client, then the open screen, the held
     * attack (continueAttack, with no screen open) and the playing sounds).
     */
    public void tickClient() {
        net.minecraftforge.network.simple.SimpleChannel.deliverToClient();
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null && f_91073_ != null) m_91386_(f_91080_ == null && f_91066_.f_92096_.m_90857_());
        soundManager.m_120389_(m_91104_());
    }

    /**
     * continueAttack: while attack is held on the block the player aims at, the player keeps mining it (Forge's
     * CLIENT_HOLD left click first, which may stop it); when the block's progress is full the server breaks it, as
     * finished mining does. Anything else resets the progress.
     */
    private void m_91386_(boolean leftClick) {
        if (!leftClick || !(f_91077_ instanceof net.minecraft.world.phys.BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK
                || f_91073_.m_8055_(hit.m_82425_()).m_60795_()) {
            destroyBlockPos = null;
            destroyProgress = 0.0F;
            return;
        }
        net.minecraft.core.BlockPos pos = hit.m_82425_();
        if (!pos.equals(destroyBlockPos)) {
            destroyBlockPos = pos;
            destroyProgress = 0.0F;
        }
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(
                f_91074_, pos, hit.m_82434_(), net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD))) return;
        destroyProgress += f_91073_.m_8055_(pos).m_60625_(f_91074_, f_91073_, pos);
        if (destroyProgress >= 1.0F && host.Host.localPlayer != null) {
            destroyBlockPos = null;
            destroyProgress = 0.0F;
            host.WorldActions.destroyBlock(host.Host.localPlayer, pos, "hit");
        }
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** useShaderTransparency */
    public static boolean m_91085_() {
        return false;
    }

    /** setScreen: Forge's ScreenEvent.Opening may swap or cancel the new screen; then removes the old one and opens and initialises the new one at the GUI size. */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) {
            screen = new net.minecraft.client.gui.screens.TitleScreen();
        }
        if (screen != null) {
            net.minecraftforge.client.event.ScreenEvent.Opening opening = new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (f_91080_ != null && screen != f_91080_) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            screen.m_274333_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** clearLevel(screen): leaves the world and shows the screen. */
    public void m_91320_(Screen screen) {
        f_91073_ = null;
        f_91074_ = null;
        f_91072_ = null;
        connection = null;
        cameraEntity = null;
        m_91152_(screen);
    }

    /** Runs the task on the client thread (the stand-in has one thread: now). */
    public void execute(Runnable task) {
        task.run();
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** isLocalServer (an integrated server runs in this process) */
    public boolean m_91090_() {
        return host.Host.client && host.Host.server != null;
    }

    /** getCameraEntity */
    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    /** setCameraEntity */
    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    /** isWindowActive */
    public boolean m_91302_() {
        return true;
    }

    /** isPaused */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_() && m_91090_();
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getLanguageManager */
    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** getSkinManager */
    public SkinManager m_91109_() {
        return skinManager;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getEntityModels */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** getFrameTime */
    public float m_91296_() {
        return 0.0F;
    }
}
