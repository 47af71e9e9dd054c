// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private RemovalReason removalReason;
    private boolean onGround, noGravity, silent, invulnerable, invisible, glowing, customNameVisible;
    private Component customName;
    private int airSupply = 300;
    private int remainingFireTicks;
    private boolean addedToWorld;
    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    public float f_19789_;
    public double f_19790_, f_19791_, f_19792_;
    public boolean f_19794_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    protected final SynchedEntityData f_19804_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    // --- host hooks overridden by subclasses
    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    /**
     * Minecraft's tick also runs fire, water, portal and other per-tick logic; this stub only
     * stores the previous position and rotation and counts the tick.
     */
    public void m_8119_() {
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_6097_() { return true; }
    public boolean m_7313_(Entity attacker) { return false; }
    /**
     * Unlike Minecraft, whose base hurt always returns false, this stub returns true whenever the
     * entity is not invulnerable, with no exception for damage that bypasses invulnerability, and
     * LivingEntity's hurt builds on that result.
     */
    public boolean m_6469_(DamageSource source, float amount) { return !invulnerable; }
    public boolean m_142391_() { return true; }
    public boolean m_6090_() { return false; }
    public boolean m_6051_() { return false; }

    /**
     * Gives null in this stub, where Minecraft builds a spawn packet for the entity.
     */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    /** Saves what the host keeps for every entity (UUID, tags, persistent data, the subclass's data). */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Unlike Minecraft, this stub writes no position, motion, rotation, fire, air or ground
        // state.
        tag.m_128362_("UUID", uuid);
        ListTag list = new ListTag();
        for (String t : tags) list.add(net.minecraft.nbt.StringTag.m_129297_(t));
        tag.m_128365_("Tags", list);
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** Loads what the host keeps for every entity (UUID, position, tags, the subclass's data). */
    public void m_20258_(CompoundTag tag) {
        // Unlike Minecraft, this stub reads no Pos, Motion or Rotation, so a loaded entity keeps
        // the position it already had.
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128441_("ForgeData")) {
            CompoundTag saved = tag.m_128469_("ForgeData");
            for (String key : saved.m_128431_()) persistentData.m_128365_(key, saved.m_128423_(key));
        }
        m_7378_(tag);
    }

    // --- identity
    public UUID m_20148_() { return uuid; }
    public String m_20149_() { return uuid.toString(); }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public int m_19879_() { return id; }
    public EntityType<?> m_6095_() { return type; }
    public Set<String> m_19880_() { return tags; }
    public CompoundTag getPersistentData() { return persistentData; }
    public Component m_7755_() { return customName != null ? customName : Component.m_237113_(type == null ? "entity" : type.toString()); }
    public Component m_5446_() { return m_7755_(); }
    public String m_6302_() { return m_20149_(); }
    public void m_6593_(Component name) { this.customName = name; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    // --- level and removal
    public Level m_9236_() { return level; }
    public MinecraftServer m_20194_() { return level == null || level.f_46443_ ? null : host.Host.server; }
    public boolean isAddedToWorld() { return addedToWorld; }
    /** Forge: collects the items this entity drops instead of adding them to the level (null stops); the previous list. */
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> previous = capturedDrops;
        capturedDrops = drops;
        return previous;
    }
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops() { return capturedDrops; }
    public void onAddedToWorld() { addedToWorld = true; }
    public void onRemovedFromWorld() { addedToWorld = false; }
    public void m_146870_() { m_142467_(RemovalReason.DISCARDED); }
    /**
     * This stub only records the first reason, where Minecraft also dismounts passengers and tells
     * the level the entity is gone.
     */
    public void m_142467_(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    public boolean m_6084_() { return !m_213877_(); }

    // --- position and rotation
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), m_146904_(), m_146907_()); }
    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial, f_19856_ + (z - f_19856_) * partial);
    }
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_20248_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
        // Minecraft moves an entity to another level by copying it there and removing this one;
        // this stub moves the same instance and adds it to the new level without taking it out of
        // the old one.
        if (level != this.level) {
            this.level = level;
            level.m_7967_(this);
        }
        return true;
    }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public float m_6080_() { return 0.0F; }
    /** getLookAngle. */
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }
    /** getViewVector(partialTick). */
    public Vec3 m_20252_(float partial) { return Vec3.m_82498_(f_19860_ + (xRot - f_19860_) * partial, f_19859_ + (yRot - f_19859_) * partial); }
    public Direction m_6350_() { return Direction.m_122364_(yRot); }
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    // --- size and distance
    public EntityDimensions m_6972_(Pose pose) { return type == null ? EntityDimensions.m_20398_(0.6F, 1.8F) : type.m_20680_(); }
    public float m_20205_() { return m_6972_(Pose.STANDING).f_20377_; }
    public float m_20206_() { return m_6972_(Pose.STANDING).f_20378_; }
    public float m_20192_() { return m_20206_() * 0.85F; }
    public Vec3 m_146892_() { return new Vec3(x, y + m_20192_(), z); }
    /** getEyePosition(partialTick). */
    public Vec3 m_20299_(float partial) { return m_20318_(partial).m_82520_(0.0D, m_20192_(), 0.0D); }
    public AABB m_20191_() { return m_6972_(Pose.STANDING).m_20393_(m_20182_()); }
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 point) { return m_20275_(point.f_82479_, point.f_82480_, point.f_82481_); }
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    // --- flags
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void m_146915_(boolean glowing) { this.glowing = glowing; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    /**
     * Unlike Minecraft, this stub ignores the viewer and does not check spectators or teams.
     */
    public boolean m_20177_(Player viewer) { return invisible; }
    public boolean m_20077_() { return false; }
    public void m_20095_() { remainingFireTicks = 0; }
    public void m_20301_(int air) { this.airSupply = air; }
    public boolean m_20159_() { return false; }
    public boolean m_20160_() { return false; }
    public boolean m_5833_() { return false; }
    /** Host side: whether the sneak key is held (the host sets it from the client's input). */
    public boolean sneaking;
    public boolean m_6144_() { return sneaking; }
    public RandomSource m_217043_() { return f_19796_; }
    /** playSound: the stand-in plays no sound. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) { }

    // --- commands
    public boolean m_20310_(int level) { return false; }
    public CommandSourceStack m_20203_() {
        ServerLevel at = level instanceof ServerLevel server ? server : null;
        return new CommandSourceStack(this, m_20182_(), new Vec2(xRot, yRot), at, 0, m_5446_().getString(), m_5446_(), m_20194_(), this);
    }
    @Override public void m_213846_(Component message) { }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }
}
