// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A level: a map of block states by position (where none is kept: flat ground below y 64, as a superflat
 * world has it, and air above), the block entities of
 * entity blocks, the entities in it, its game time, rules and border. Every chunk counts as loaded.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    private static final ResourceKey<Registry<DimensionType>> DIMENSION_TYPE = ResourceKey.m_135788_(new ResourceLocation("dimension_type"));

    public final boolean f_46443_;
    /** Forge: whether block changes are being captured as snapshots (item placement turns it on). */
    public boolean captureBlockSnapshots;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** The dimension type: the vanilla dimensions have their own, any other is named like its dimension. */
    public ResourceKey<DimensionType> m_220362_() {
        return ResourceKey.m_135785_(DIMENSION_TYPE, dimension.m_135782_());
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /** Advances game time and day time by one tick (the server level calls this each tick). */
    protected void m_8809_() {
        gameTime++;
        // Day time always advances here; Minecraft's server level holds day time still when the
        // daylight-cycle rule is off.
        dayTime++;
    }

    /** registryAccess(): the built-in registries. */
    public RegistryAccess m_9598_() {
        return RegistryAccess.m_206197_(BuiltInRegistries.f_257047_);
    }

    public Scoreboard m_6188_() {
        return scoreboard;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        int y = pos.m_123342_();
        // Unset positions are derived from y alone, with no chunk storage or world generation
        // behind them.
        return (y >= 64 || y < m_141937_() ? Blocks.f_50016_ : y == 63 ? Blocks.f_50440_ : Blocks.f_50069_).m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) tickers.remove(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    /**
     * Sets the state: the old block is told it was replaced (which drops its block entity), an entity
     * block gets its block entity, and unless flag 16 is set the six neighbours get a shape update
     * (a neighbour that turns into air is destroyed, dropping its items unless flag 32 is set).
     */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
        if (m_151570_(pos)) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        if (state.m_60795_() && key.m_123342_() >= 64) blocks.remove(key);
        else blocks.put(key, state);
        if (!f_46443_) old.m_60734_().m_6810_(old, this, key, state, false);
        else if (!old.m_60713_(state.m_60734_())) m_46747_(key);
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity be = blockEntities.get(key);
            if (be == null || !be.m_58903_().m_155262_(state)) {
                be = entityBlock.m_142194_(key, state);
                if (be != null) {
                    be.m_142339_(this);
                    blockEntities.put(key, be);
                    BlockEntityTicker<?> ticker = entityBlock.m_142354_(this, state, be.m_58903_());
                    if (ticker != null) tickers.put(key, ticker);
                    else tickers.remove(key);
                }
            } else {
                be.m_155250_(state);
            }
        }
        // Only the neighbours' shapes are updated; Minecraft also calls the new state's onPlace,
        // sends neighbour-changed updates under flag 1 and updates light, none of which happens
        // here.
        if ((flags & 16) == 0 && recursion > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = key.m_121945_(direction);
                BlockState neighbour = m_8055_(neighbourPos);
                if (neighbour.m_60795_()) continue;
                BlockState updated = neighbour.m_60734_().m_7417_(neighbour, direction.m_122424_(), state, this, neighbourPos, key);
                if (updated == neighbour) continue;
                if (updated.m_60795_()) m_7740_(neighbourPos, (flags & 32) == 0, null, recursion - 1);
                else m_6933_(neighbourPos, updated, flags & ~32, recursion - 1);
            }
        }
        return true;
    }

    /** Removes the block; a fluid source stays as its fluid block. */
    public boolean m_7471_(BlockPos pos, boolean moving) {
        BlockState state = m_8055_(pos);
        boolean fluid = !state.m_60819_().m_76178_();
        // Keeps the whole state when it holds any fluid, so a waterlogged block is not removed at
        // all; Minecraft places the fluid's own block instead.
        return m_7731_(pos, fluid ? state : Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursion) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, ItemStack.f_41583_);
        // The block always becomes air; Minecraft leaves the block's fluid in place and plays the
        // break effect.
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursion);
    }

    /**
     * Empty body: block changes are not passed on to clients or renderers.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();

    /** Runs the ticker of every block entity that has one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void m_46463_() {
        for (Map.Entry<BlockPos, BlockEntityTicker<?>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) ((BlockEntityTicker) e.getValue()).m_155252_(this, e.getKey(), be.m_58900_(), be);
        }
    }

    public boolean m_46805_(BlockPos pos) {
        return !m_151570_(pos);
    }

    public boolean m_46749_(BlockPos pos) {
        return true;
    }

    public boolean m_46832_(BlockPos from, BlockPos to) {
        return true;
    }

    public LevelChunk m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public LevelChunk m_6325_(int x, int z) {
        // A fresh chunk object on each call, where Minecraft returns the same loaded chunk.
        return new LevelChunk(this, new ChunkPos(x, z));
    }

    /** One above the highest block of the column that counts for the heightmap type. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // Scans the column from the top on every call; Minecraft reads heightmaps kept per chunk.
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (state.m_60795_()) continue;
            boolean counts = switch (type) {
                case WORLD_SURFACE -> true;
                case OCEAN_FLOOR -> !state.m_60812_(this, pos).m_83281_();
                case MOTION_BLOCKING -> !state.m_60812_(this, pos).m_83281_() || !state.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> (!state.m_60812_(this, pos).m_83281_() || !state.m_60819_().m_76178_()) && !state.m_60713_(Blocks.f_50050_);
            };
            if (counts) return y + 1;
        }
        return m_141937_();
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** Whether the player may change the block at pos (the server level adds spawn protection). */
    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    @Override
    public int m_141928_() {
        return 384;
    }

    @Override
    public int m_141937_() {
        return -64;
    }

    // ---- light and tint (no light engine, no biomes) ----

    @Override
    public float m_7717_(Direction direction, boolean shade) {
        // Client-side values for dimensions without constant ambient light; Minecraft's server
        // level returns 1 for every face.
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }

    @Override
    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    /** The stand-in world has no biomes; every position gets the plains grass tint. */
    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        return 0x91BD59;
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** The entities still in this level. */
    private List<Entity> live() {
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        return new ArrayList<>(entities);
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : live()) if (e instanceof Player p) players.add(p);
        return players;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : live()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6443_(Entity.class, box, e -> e != except);
    }

    public Entity m_6815_(int id) {
        for (Entity e : live()) if (e.m_19879_() == id) return e;
        return null;
    }

    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    // ---- collisions ----

    /** The collision shapes of the blocks that reach into box, in world coordinates. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60734_().m_5939_(state, this, pos, context).m_83216_(x, y, z);
                    if (shape.m_83299_().stream().anyMatch(b -> b.m_82381_(box))) shapes.add(shape);
                }
        return shapes;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Entity collisions, such as with boats, are not checked; Minecraft's noCollision also
        // rejects a box that meets one.
        return !m_186434_(entity, box).iterator().hasNext() && m_6857_().m_61935_(box);
    }

    public boolean m_46855_(AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_6425_(new BlockPos(x, y, z)).m_76178_()) return true;
        return false;
    }

    /** No other entity stands in this entity's box. */
    public boolean m_45786_(Entity entity) {
        // Every other entity counts as an obstruction; Minecraft counts only entities that block
        // building, so item entities, for instance, do not.
        return m_45933_(entity, entity.m_20191_()).isEmpty();
    }

    /** No entity (other than the context's) stands where the state's collision shape would be. */
    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60734_().m_5939_(state, this, pos, context).m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        for (AABB b : shape.m_83299_()) {
            // Same difference: any entity in the way blocks placement here.
            for (Entity e : m_6443_(Entity.class, b, e -> e != context.entity())) {
                return false;
            }
        }
        return true;
    }

    // ---- effects (no sound or particles in the stand-in) ----

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_245747_(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
