package com.melvora.core.common.block.vein;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Veio de minério encostado numa face. Quebrado com a ferramenta certa, entrega QUANTIDADE vezes
 * o fragmento; com toque de seda, volta como item guardando a quantidade. Sem o suporte, some sem
 * deixar nada. Quanto maior o veio, mais devagar ele cede.
 */
public final class OreVeinBlock extends Block {
    /** The face the vein looks out of; its support is the block behind it. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final EnumProperty<OreVeinForm> FORMA = EnumProperty.m_61587_("forma", OreVeinForm.class);
    public static final EnumProperty<OreVeinRock> ROCHA = EnumProperty.m_61587_("rocha", OreVeinRock.class);
    public static final IntegerProperty QUANTIDADE = IntegerProperty.m_61631_("quantidade", OreVeinYield.MIN, OreVeinYield.MAX);

    private final Supplier<Item> shard;
    private final OreVeinRock rock;

    public OreVeinBlock(BlockBehaviour.Properties properties, Supplier<Item> shard, OreVeinRock rock) {
        super(properties);
        this.shard = shard;
        this.rock = rock;
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.UP).m_61124_(FORMA, OreVeinForm.AGLOMERADO)
                .m_61124_(ROCHA, rock).m_61124_(QUANTIDADE, OreVeinYield.MIN));
    }

    /** The shard this vein pays out, looked up when asked (the dragonminez items load late). */
    public Item popShard() {
        return shard.get();
    }

    /** Accent colour of the vein's mineral, as 0xRRGGBB; unknown veins use their rock's colour. */
    public static int cor(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        String path = id == null ? "" : id.m_135815_();
        return switch (path) {
            case "veia_carvao" -> 0x4A4A4A;
            case "veia_ferro" -> 0xD8AF93;
            case "veia_cobre" -> 0xE0733A;
            case "veia_ouro" -> 0xF5D23B;
            case "veia_redstone" -> 0xE3261F;
            case "veia_lapis" -> 0x2F5FD0;
            case "veia_diamante" -> 0x5CE6E0;
            case "veia_esmeralda" -> 0x2FD16A;
            case "veia_kikono" -> 0x7FE3C0;
            case "veia_gete" -> 0xB0452C;
            default -> switch (state.m_61143_(ROCHA)) {
                case PEDRA -> 0x9A9A9A;
                case ARDOSIA -> 0x5E5E66;
                case NAMEK -> 0x6FBF73;
            };
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, FORMA, ROCHA, QUANTIDADE);
    }

    /**
     * Placed against the clicked face; the rock follows the support (deepslate gives ARDOSIA,
     * stone PEDRA, anything else the vein's own rock).
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_43719_();
        BlockState support = context.m_43725_().m_8055_(context.m_8083_().m_121945_(facing.m_122424_()));
        OreVeinRock rocha = support.m_60713_(Blocks.f_152550_) ? OreVeinRock.ARDOSIA
                : support.m_60713_(Blocks.f_50069_) ? OreVeinRock.PEDRA : rock;
        BlockState state = m_49966_().m_61124_(FACING, facing).m_61124_(ROCHA, rocha);
        return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        BlockPos support = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(support).m_60783_(level, support, facing);
    }

    /** Losing the support turns the vein into air; the drops that follow are empty (no harvester). */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                              BlockPos pos, BlockPos neighborPos) {
        if (direction == state.m_61143_(FACING).m_122424_() && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OreVeinShapes.shape(state.m_61143_(FACING), state.m_61143_(FORMA));
    }

    /** Hardness stays the block's; only the mining progress slows with the quantity. */
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return super.m_5880_(state, player, level, pos) / OreVeinYield.breakTime(state.m_61143_(QUANTIDADE));
    }

    /**
     * Floor and ceiling strips and diagonals swap on a quarter turn; on a wall the form is seen
     * from the front and stays.
     */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction facing = state.m_61143_(FACING);
        BlockState turned = state.m_61124_(FACING, rotation.m_55954_(facing));
        if (facing.m_122434_().m_122479_() || rotation == Rotation.NONE || rotation == Rotation.CLOCKWISE_180) return turned;
        OreVeinForm form = switch (state.m_61143_(FORMA)) {
            case VEIA_X -> OreVeinForm.VEIA_Z;
            case VEIA_Z -> OreVeinForm.VEIA_X;
            case DIAGONAL_A -> OreVeinForm.DIAGONAL_B;
            case DIAGONAL_B -> OreVeinForm.DIAGONAL_A;
            default -> state.m_61143_(FORMA);
        };
        return turned.m_61124_(FORMA, form);
    }

    /**
     * Only a player's harvest with a tool pays out. Silk touch returns the vein itself with its
     * quantity in BlockStateTag; otherwise QUANTIDADE shards per ore, split into full stacks.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        Entity harvester = builder.m_287159_(LootContextParams.f_81455_);
        ItemStack tool = builder.m_287159_(LootContextParams.f_81463_);
        if (!(harvester instanceof Player) || tool == null || tool.m_41619_()) return List.of();
        int quantidade = state.m_61143_(QUANTIDADE);
        if (EnchantmentHelper.m_44843_(Enchantments.f_44985_, tool) > 0) {
            ItemStack vein = new ItemStack(this);
            CompoundTag properties = new CompoundTag();
            properties.m_128359_("quantidade", String.valueOf(quantidade));
            vein.m_41700_("BlockStateTag", properties);
            return List.of(vein);
        }
        Item item = popShard();
        if (item == null || item == Items.f_41852_) return List.of();
        List<ItemStack> drops = new ArrayList<>();
        for (int size : OreVeinYield.stacks(OreVeinYield.total(1, quantidade), item.m_41459_())) {
            drops.add(new ItemStack(item, size));
        }
        return drops;
    }
}
