/*
 * Declares the mod's blocks, items and block entity types under the championscore namespace
 * through three DeferredRegister instances, each entry held as a lazily resolved RegistryObject.
 * Item and block-entity suppliers call get() on block objects, so they rely on blocks being
 * registered first. The ten ore veins come from the vein helper, which registers a block plus a
 * plain BlockItem under one id. ORE_VEINS gathers the vein blocks, and register must be given the
 * mod event bus before any entry exists.
 */
package com.melvora.core.common;

import com.melvora.core.common.block.BaseCoreBlock;
import com.melvora.core.common.block.DragonAltarBlock;
import com.melvora.core.common.block.DragonPedestalBlock;
import com.melvora.core.common.block.FuturisticEnergyCoreBlock;
import com.melvora.core.common.block.vein.OreVeinBlock;
import com.melvora.core.common.block.vein.OreVeinRock;
import com.melvora.core.common.blockentity.BaseCoreBlockEntity;
import com.melvora.core.common.blockentity.DragonAltarBlockEntity;
import com.melvora.core.common.blockentity.DragonPedestalBlockEntity;
import com.melvora.core.common.blockentity.FuturisticEnergyCoreBlockEntity;
import com.melvora.core.common.item.BaseCoreBlockItem;
import com.melvora.core.common.item.FuturisticEnergyCoreBlockItem;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CoreBlocks {
    /**
     * All three registers use championscore, so a path such as base_core becomes
     * championscore:base_core and may appear once in each register, as base_core does here.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "championscore");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "championscore");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "championscore");

    /**
     * The supplier runs only when Forge fires the block registry event, so no block is built at
     * class load; this block passes 20.0F and 1200.0F to m_60913_, the energy core 8.0F and
     * 120.0F.
     */
    public static final RegistryObject<Block> BASE_CORE = BLOCKS.register("base_core", () -> new BaseCoreBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(20.0F, 1200.0F).m_60999_().m_60955_()));
    public static final RegistryObject<Block> FUTURISTIC_ENERGY_CORE = BLOCKS.register("futuristic_energy_core", () -> new FuturisticEnergyCoreBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(8.0F, 120.0F).m_60999_().m_60955_()));
    /**
     * BASE_CORE.get() works inside the supplier only because blocks register before items; called
     * during field initialisation it would throw, as the block is not yet present.
     */
    public static final RegistryObject<Item> BASE_CORE_ITEM = ITEMS.register("base_core", () -> new BaseCoreBlockItem(BASE_CORE.get(), new Item.Properties()));
    public static final RegistryObject<Item> SOUL_ITEM = ITEMS.register("soul", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Block> DRAGON_PEDESTAL = BLOCKS.register("dragon_pedestal", () -> new DragonPedestalBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283942_).m_60913_(4.0F, 12.0F).m_60955_()));
    public static final RegistryObject<Item> DRAGON_PEDESTAL_ITEM = ITEMS.register("dragon_pedestal", () -> new BlockItem(DRAGON_PEDESTAL.get(), new Item.Properties()));
    /**
     * The builder binds this block entity type to the DRAGON_PEDESTAL block alone, and every block
     * entity type in this class passes null to m_58966_.
     */
    public static final RegistryObject<BlockEntityType<DragonPedestalBlockEntity>> DRAGON_PEDESTAL_BE = BLOCK_ENTITIES.register("dragon_pedestal", () -> BlockEntityType.Builder.m_155273_(DragonPedestalBlockEntity::new, DRAGON_PEDESTAL.get()).m_58966_(null));
    /**
     * The altar alone passes -1.0F and 3600000.0F to m_60913_, adds m_222994_, and its state
     * function returns 6 for every state.
     */
    public static final RegistryObject<Block> DRAGON_ALTAR = BLOCKS.register("dragon_altar", () -> new DragonAltarBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283757_).m_60913_(-1.0F, 3600000.0F).m_60955_().m_222994_().m_60953_(state -> 6)));
    public static final RegistryObject<Item> DRAGON_ALTAR_ITEM = ITEMS.register("dragon_altar", () -> new BlockItem(DRAGON_ALTAR.get(), new Item.Properties().m_41487_(1)));
    public static final RegistryObject<BlockEntityType<DragonAltarBlockEntity>> DRAGON_ALTAR_BE = BLOCK_ENTITIES.register("dragon_altar", () -> BlockEntityType.Builder.m_155273_(DragonAltarBlockEntity::new, DRAGON_ALTAR.get()).m_58966_(null));
    public static final RegistryObject<Item> SOUL_TECHNIQUE = ITEMS.register("soul_technique", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FUTURISTIC_ENERGY_CORE_ITEM = ITEMS.register("futuristic_energy_core", () -> new FuturisticEnergyCoreBlockItem(FUTURISTIC_ENERGY_CORE.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<BaseCoreBlockEntity>> BASE_CORE_BE = BLOCK_ENTITIES.register("base_core", () -> BlockEntityType.Builder.m_155273_(BaseCoreBlockEntity::new, BASE_CORE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FuturisticEnergyCoreBlockEntity>> FUTURISTIC_ENERGY_CORE_BE = BLOCK_ENTITIES.register("futuristic_energy_core", () -> BlockEntityType.Builder.m_155273_(FuturisticEnergyCoreBlockEntity::new, FUTURISTIC_ENERGY_CORE.get()).m_58966_(null));
    /**
     * Arguments are id, shard item supplier, crystal flag, rock kind, light and hardness; the
     * vanilla suppliers just read a static field of Items.
     */
    public static final RegistryObject<OreVeinBlock> COAL_VEIN = vein("veia_carvao", () -> Items.f_42413_, false, OreVeinRock.PEDRA, 0, 3.0f);
    public static final RegistryObject<OreVeinBlock> IRON_VEIN = vein("veia_ferro", () -> Items.f_151050_, false, OreVeinRock.PEDRA, 0, 3.0f);
    public static final RegistryObject<OreVeinBlock> COPPER_VEIN = vein("veia_cobre", () -> Items.f_151051_, false, OreVeinRock.PEDRA, 0, 3.0f);
    public static final RegistryObject<OreVeinBlock> GOLD_VEIN = vein("veia_ouro", () -> Items.f_151053_, false, OreVeinRock.PEDRA, 0, 3.0f);
    public static final RegistryObject<OreVeinBlock> REDSTONE_VEIN = vein("veia_redstone", () -> Items.f_42451_, true, OreVeinRock.PEDRA, 5, 3.0f);
    public static final RegistryObject<OreVeinBlock> LAPIS_VEIN = vein("veia_lapis", () -> Items.f_42534_, false, OreVeinRock.PEDRA, 0, 3.0f);
    public static final RegistryObject<OreVeinBlock> DIAMOND_VEIN = vein("veia_diamante", () -> Items.f_42415_, true, OreVeinRock.ARDOSIA, 0, 3.0f);
    public static final RegistryObject<OreVeinBlock> EMERALD_VEIN = vein("veia_esmeralda", () -> Items.f_42616_, true, OreVeinRock.PEDRA, 0, 3.0f);
    /**
     * Kikono and gete take their item from another namespace through dragonMineZItem, and gete's
     * hardness of 25.0f is passed as both m_60913_ arguments.
     */
    public static final RegistryObject<OreVeinBlock> KIKONO_VEIN = vein("veia_kikono", () -> dragonMineZItem("kikono_shard"), true, OreVeinRock.NAMEK, 6, 3.5f);
    public static final RegistryObject<OreVeinBlock> GETE_VEIN = vein("veia_gete", () -> dragonMineZItem("gete_debris_ore"), true, OreVeinRock.ARDOSIA, 4, 25.0f);
    /**
     * List.of rejects nulls and keeps declaration order, so this line must stay below the vein
     * fields; moved above them, it would see those fields still null and throw during static
     * initialisation.
     */
    public static final List<RegistryObject<OreVeinBlock>> ORE_VEINS = List.of(COAL_VEIN, IRON_VEIN, COPPER_VEIN, GOLD_VEIN, REDSTONE_VEIN, LAPIS_VEIN, DIAMOND_VEIN, EMERALD_VEIN, KIKONO_VEIN, GETE_VEIN);

    /**
     * Returns only the block object; the item RegistryObject is dropped, so it is reachable only
     * through ITEMS.getEntries. light and hardness are captured by the supplier and used when
     * Forge later builds the block.
     */
    private static RegistryObject<OreVeinBlock> vein(String id, java.util.function.Supplier<net.minecraft.world.item.Item> popShard, boolean crystal, OreVeinRock rock, int light, float hardness) {
        // For REDSTONE_VEIN, crystal is true so SoundType.f_154655_ is chosen and the state
        // function returns 5 for each state; popShard is passed on unevaluated.
        RegistryObject<OreVeinBlock> block = BLOCKS.register(id, () -> new OreVeinBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(hardness, hardness).m_60999_().m_60955_().m_60918_(crystal ? net.minecraft.world.level.block.SoundType.f_154655_ : net.minecraft.world.level.block.SoundType.f_56742_).m_60953_(state -> light).m_278166_(net.minecraft.world.level.material.PushReaction.DESTROY), popShard, rock));
        ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /**
     * Looks the item up by namespace dragonminez and the given path; since it is called only
     * inside vein suppliers, the lookup happens when the supplier is invoked, not at class load.
     */
    private static net.minecraft.world.item.Item dragonMineZItem(String path) {
        return ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("dragonminez", path));
    }

    /**
     * The order of these three calls does not set registry order; Forge fires blocks before items
     * and block entity types.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    private CoreBlocks() {
    }
}
