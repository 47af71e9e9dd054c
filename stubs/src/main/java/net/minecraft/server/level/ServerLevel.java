// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.level;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

/** A server level: the level's blocks and entities (kept by Level), its server, chunk tickets and spawn. */
public class ServerLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DamageSources damageSources = new DamageSources();
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public BlockPos m_220360_() { return new BlockPos(0, 64, 0); }
    public float m_220361_() { return 0.0F; }

    public FeatureFlagSet m_246046_() {
        return FeatureFlags.f_244377_;
    }

    /** setBlock: the chunk holds the change; with flag 2 it goes to the clients now, as the chunk holder's block update does. */
    @Override
    public boolean m_6933_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursion) {
        boolean changed = super.m_6933_(pos, state, flags, recursion);
        if (changed) host.ClientWorld.blockChanged(this, pos, (flags & 2) != 0);
        return changed;
    }

    /** sendBlockUpdated: the block and its block entity's data go to the clients. */
    @Override
    public void m_7260_(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        host.ClientWorld.blockChanged(this, pos, true);
    }

    /** Particles are not shown by the stand-in; the count that would have been sent to each viewer. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_6907_().isEmpty() ? 0 : count;
    }

    /** Every chunk counts as loaded, entities included. */
    public boolean m_143319_(long chunk) {
        return true;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public DimensionDataStorage m_8895_() {
        if (dataStorage == null) {
            ResourceLocation id = m_46472_().m_135782_();
            Path world = server.m_129843_(LevelResource.f_78182_);
            Path dir = m_46472_() == Level.f_46428_ ? world : m_46472_() == Level.f_46429_ ? world.resolve("DIM-1")
                    : m_46472_() == Level.f_46430_ ? world.resolve("DIM1") : world.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
            File data = dir.resolve("data").toFile();
            data.mkdirs();
            dataStorage = new DimensionDataStorage(data);
        }
        return dataStorage;
    }

    @Override
    public boolean m_7967_(Entity entity) {
        // Forge asks EntityJoinLevelEvent first; a cancelled join keeps the entity out.
        if (entity.m_213877_() || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this)) || !super.m_7967_(entity)) return false;
        entity.onAddedToWorld();
        return true;
    }

    public Entity m_8791_(UUID id) {
        List<Entity> found = m_6443_(Entity.class, EVERYWHERE, entity -> entity.m_20148_().equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public Iterable<Entity> m_8583_() {
        return m_6443_(Entity.class, EVERYWHERE, entity -> true);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return m_6443_(ServerPlayer.class, EVERYWHERE, player -> true);
    }

    /** One tick: time advances, every block entity with a ticker ticks, and every entity in the level ticks. */
    public void m_8793_(BooleanSupplier hasTime) {
        m_8809_();
        m_46463_();
        for (Entity entity : new ArrayList<>(m_6443_(Entity.class, EVERYWHERE, e -> true))) if (!entity.m_213877_()) entity.m_8119_();
    }
}
