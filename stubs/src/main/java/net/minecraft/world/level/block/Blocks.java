// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The vanilla blocks this project names. */
public final class Blocks {
    private static final List<Block> ALL = new ArrayList<>();
    public static final Block f_50016_ = register("air", new Block(props().m_60996_().m_280170_().m_60910_()));
    public static final Block f_50069_ = register("stone", new Block(props().m_60913_(1.5F, 6.0F).m_60999_().m_284180_(MapColor.f_283947_)));
    public static final Block f_152550_ = register("deepslate", new Block(props().m_60913_(3.0F, 6.0F).m_60999_().m_284180_(MapColor.f_283947_)));
    public static final Block f_50440_ = register("grass_block", new Block(props().m_60913_(0.6F, 0.6F)));
    public static final Block f_50705_ = register("oak_planks", new Block(props().m_60913_(2.0F, 3.0F)));
    public static final Block f_50050_ = register("oak_leaves", new Block(props().m_60913_(0.2F, 0.2F).m_60955_()));
    public static final Block f_50450_ = register("magma_block", new Block(props().m_60913_(0.5F, 0.5F).m_60999_().m_60953_(s -> 3)));
    public static final Block f_50375_ = register("barrier", new Block(props().m_60913_(-1.0F, 3600000.8F).m_222994_().m_60955_()));
    /**
     * Only the outline shape is narrowed here, and collision falls back to it, so this cactus
     * collides at full height, while Minecraft's cactus collides only up to 15/16 of a block.
     */
    public static final Block f_50128_ = register("cactus", new Block(props().m_60913_(0.4F, 0.4F)) {
        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.m_83048_(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 1, 15 / 16.0);
        }
    });
    public static final Block f_50147_ = register("white_stained_glass", new Block(props().m_60913_(0.3F, 0.3F).m_60955_()));
    public static final Block f_50203_ = register("pink_stained_glass", new Block(props().m_60913_(0.3F, 0.3F).m_60955_()));
    public static final Block f_50209_ = register("magenta_stained_glass", new Block(props().m_60913_(0.3F, 0.3F).m_60955_()));
    public static final Block f_50214_ = register("purple_stained_glass", new Block(props().m_60913_(0.3F, 0.3F).m_60955_()));
    public static final Block f_50034_ = register("grass", new BushBlock(props().m_60910_().m_280170_()));
    public static final Block f_50035_ = register("fern", new BushBlock(props().m_60910_().m_280170_()));
    public static final Block f_50112_ = register("poppy", new BushBlock(props().m_60910_()));
    public static final Block f_50070_ = register("wither_rose", new BushBlock(props().m_60910_()));
    public static final Block f_50746_ = register("oak_sapling", new BushBlock(props().m_60910_()));
    public static final Block f_50685_ = register("sweet_berry_bush", new BushBlock(props().m_60910_()));
    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock(props().m_60910_().m_280170_()));
    public static final Block f_50081_ = register("torch", new Block(props().m_60910_().m_60953_(s -> 14)));
    public static final Block f_50083_ = register("fire", new Block(props().m_60910_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_50084_ = register("soul_fire", new Block(props().m_60910_().m_280170_().m_60953_(s -> 10)));
    /**
     * Light is 15 in every state here, while Minecraft lights a campfire only while it burns; the
     * soul campfire's 10 is likewise always on.
     */
    public static final Block f_50683_ = register("campfire", new Block(props().m_60913_(2.0F, 2.0F).m_60955_().m_60953_(s -> 15)));
    public static final Block f_50684_ = register("soul_campfire", new Block(props().m_60913_(2.0F, 2.0F).m_60955_().m_60953_(s -> 10)));
    /**
     * No entity collides with it here, while Minecraft's powder snow can hold up some entities,
     * such as ones wearing leather boots.
     */
    public static final Block f_152499_ = register("powder_snow", new Block(props().m_60913_(0.25F, 0.25F).m_60910_()));
    /**
     * The push reaction keeps its default NORMAL here, while Minecraft sets water and lava to
     * DESTROY.
     */
    public static final Block f_49990_ = register("water", new Block(props().m_60910_().m_280170_().m_60913_(100.0F, 100.0F).m_222994_()) {
        @Override
        public FluidState m_5888_(BlockState state) {
            return Fluids.f_76193_.m_76145_();
        }
    });
    public static final Block f_49991_ = register("lava", new Block(props().m_60910_().m_280170_().m_60913_(100.0F, 100.0F).m_222994_().m_60953_(s -> 15)) {
        @Override
        public FluidState m_5888_(BlockState state) {
            return Fluids.f_76195_.m_76145_();
        }
    });
    public static final Block f_50142_ = register("nether_portal", new Block(props().m_60910_().m_60913_(-1.0F, -1.0F).m_60953_(s -> 11)));
    public static final Block f_50257_ = register("end_portal", new Block(props().m_60910_().m_60913_(-1.0F, 3600000.0F).m_60953_(s -> 15)));
    public static final Block f_50446_ = register("end_gateway", new Block(props().m_60910_().m_60913_(-1.0F, 3600000.0F).m_60953_(s -> 15)));
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(props().m_60913_(2.0F, 3.0F)));
    public static final Block f_50087_ = register("chest", new ChestBlock(props().m_60913_(2.5F, 2.5F).m_60955_()));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(props().m_60913_(2.5F, 2.5F)));
    static {
        // Named by id only, in the code's own text.
        register("oak_log", new Block(props().m_60913_(2.0F, 2.0F)));
    }

    /** Every vanilla block above, in declaration order. */
    public static final List<Block> VANILLA = Collections.unmodifiableList(ALL);

    private Blocks() {}

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static Block register(String id, Block block) {
        ALL.add(block);
        return Registry.m_122961_(BuiltInRegistries.f_256975_, new ResourceLocation(id), block);
    }
}
