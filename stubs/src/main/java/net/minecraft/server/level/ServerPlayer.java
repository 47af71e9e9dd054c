// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.common.util.ITeleporter;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    /** Host side: everything this player was sent (chat, action bar, titles), oldest first. */
    public final List<Component> received = new ArrayList<>();
    private int permissionLevel;
    private boolean disconnected;
    private boolean changingDimension;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private boolean respawnForced;
    /** Host side: each name's own loopback address (127.0.0.1, 127.0.0.2, ... in the order of first login), kept for the process. */
    private static final Map<String, String> ADDRESSES = new HashMap<>();
    private final String address;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        int n = ADDRESSES.size() + 1;
        // Minecraft reads the address from the connection; here n is the count of names so far
        // plus one, so the 300th new name gets 127.0.1.44.
        this.address = ADDRESSES.computeIfAbsent(profile.getName(), name -> "127.0." + n / 256 + "." + n % 256);
    }

    /** Host side: the permission level (0 player, 2 op for commands, 4 owner). */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    /** Host side: marks the player as gone (logout). */
    public void m_9230_() {
        this.disconnected = true;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public boolean m_9232_() { return disconnected; }
    public String m_9239_() { return address; }
    public boolean m_8958_() { return changingDimension; }
    /**
     * Fixed here; Minecraft reports the language the client last sent.
     */
    public String getLanguage() { return "en_us"; }

    /**
     * Reads the value from setPermissionLevel, which is 0 until set; Minecraft asks the server for
     * the profile's level.
     */
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    // --- what the player is sent
    @Override
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    public void m_5661_(Component message, boolean actionBar) {
        received.add(message);
        host.Host.print(m_36316_().getName(), actionBar ? "actionbar" : "message", message.getString());
    }

    @Override
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), new Vec2(m_146909_(), m_146908_()), m_284548_(), permissionLevel,
                m_36316_().getName(), m_5446_(), f_8924_, this);
    }

    // --- respawn point
    public BlockPos m_8961_() { return respawnPosition; }
    public float m_8962_() { return respawnAngle; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public boolean m_8964_() { return respawnForced; }

    // --- moving between levels
    /** teleportTo(x, y, z): within the player's level */
    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);
    }

    /** changeDimension (Forge): to the level, at the same position */
    public Entity changeDimension(ServerLevel level, ITeleporter teleporter) {
        m_264318_(level, m_20185_(), m_20186_(), m_20189_(), Set.of(), m_146908_(), m_146909_());
        return this;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_264318_(level, x, y, z, Set.of(), yRot, xRot);
    }

    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        changingDimension = level != m_9236_();
        try {
            boolean moved = super.m_264318_(level, x, y, z, relative, yRot, xRot);
            host.WorldActions.positionPacket(this);
            return moved;
        } finally {
            changingDimension = false;
        }
    }

    /** die: the living entity's death, then what the host does for a dead player (the death message, the death screen or a respawn). */
    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        boolean wasDead = f_20890_;
        super.m_6667_(source);
        if (f_20890_ && !wasDead) host.WorldActions.died(this, source);
    }

    private int containerCounter;

    @Override
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        // Minecraft also initialises the menu and, under Forge, posts an open event; here only the
        // screen packet is printed.
        f_36096_ = menu;
        host.Host.print(m_36316_().getName(), "packet", "ClientboundOpenScreenPacket " + provider.m_5446_().getString());
        return OptionalInt.of(containerCounter);
    }

    /** Drops the stack in front of the player. */
    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean thrower) {
        // The thrower flag is ignored; Minecraft uses it to name the thrower and to count drop
        // statistics.
        return m_36176_(stack, randomly);
    }

    @Override
    public void m_6915_() {
        // Minecraft also sends the client a close packet; none is sent here.
        if (f_36096_ != f_36095_) f_36096_.m_6877_(this);
        super.m_6915_();
    }
}
