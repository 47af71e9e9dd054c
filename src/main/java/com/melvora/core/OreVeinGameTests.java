/*
 * One game test checks every block in CoreBlocks.ORE_VEINS in turn. Each vein is placed on a stone
 * support, and the test checks its state count, pickaxe tag and tiers, and drops with a plain
 * pickaxe, with silk touch and with no tool. It repeats the check for a quantity of 10, then
 * removes the support and expects the vein gone with no items nearby. After the loop it checks
 * redstone vein light, hand placement against a wall, the rotation of a floor strip, and that
 * every registered item appears in the creative tab. The same two positions serve every iteration,
 * so each pass starts by restoring the support.
 */
package com.melvora.core;

import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.CoreCreativeTabs;
import com.melvora.core.common.block.vein.OreVeinBlock;
import com.melvora.core.common.block.vein.OreVeinForm;
import com.melvora.core.common.block.vein.OreVeinRock;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Verifica, para cada veia registrada, a colheita por tier de picareta, o toque de seda com a
 * quantidade no blockstate, a queda sem itens quando o suporte some, a colocação à mão, a rotação
 * e a presença dos itens na tab criativa.
 */
@GameTestHolder(Reference.MOD_ID)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = Reference.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OreVeinGameTests {
    private OreVeinGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) { event.register(OreVeinGameTests.class); }

    @GameTest(templateNamespace = Reference.MOD_ID, template = "empty")
    public static void oreVeinsHarvestByTierAndPopWithoutLootWhenTheirSupportGoes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A fixed profile gives the same fake player on every run.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("5d0c7e1a-3f7b-4a59-9c11-0f6b2a7e9d42"), "OreVeinTest"));
        BlockPos support = new BlockPos(1, 1, 1);
        // The vein sits directly above the support; both positions are relative, and the absolute
        // one is needed for direct level and drop calls.
        BlockPos at = support.m_7494_();
        ItemStack pickaxe = new ItemStack(Items.f_42395_);
        // Copied before enchanting, so the plain pickaxe stays unenchanted.
        ItemStack silk = pickaxe.m_41777_();
        ItemStack stonePickaxe = new ItemStack(Items.f_42427_);
        silk.m_41663_(Enchantments.f_44985_, 1);
        // Veins a stone pickaxe must harvest; the equality check below also fails if a stone
        // pickaxe can harvest any vein outside this set.
        Set<String> stoneTier = Set.of("veia_carvao", "veia_ferro", "veia_cobre", "veia_lapis");

        for (RegistryObject<OreVeinBlock> vein : CoreBlocks.ORE_VEINS) {
            OreVeinBlock block = vein.get();
            String id = ForgeRegistries.BLOCKS.getKey(block).m_135815_();
            helper.m_246336_(block.m_49965_().m_61056_().size() == 972, id + " states");
            // The previous iteration ended with air here, so stone is put back first.
            helper.m_177245_(support, Blocks.f_50069_);
            BlockState state = block.m_49966_();
            helper.m_177252_(at, state);
            helper.m_177208_(block, at);
            BlockPos absolute = helper.m_177449_(at);
            helper.m_246336_(state.m_204336_(BlockTags.f_144282_), id + " is not mineable with a pickaxe");
            helper.m_246336_(stonePickaxe.m_41735_(state) == stoneTier.contains(id),
                id + " stone pickaxe tier");
            helper.m_246336_(pickaxe.m_41735_(state), id + " netherite pickaxe tier");
            // Kept for the final check that none of these items lie on the ground after the vein
            // pops.
            List<ItemStack> drops = Block.m_49874_(state, level, absolute, null, player, pickaxe);
            helper.m_246336_(!drops.isEmpty() && drops.stream().noneMatch(s -> s.m_150930_(block.m_5456_())),
                id + " ore drops " + drops);
            List<ItemStack> silkDrops = Block.m_49874_(state, level, absolute, null, player, silk);
            helper.m_246336_(silkDrops.size() == 1 && silkDrops.get(0).m_150930_(block.m_5456_()),
                id + " silk touch " + silkDrops);
            // With no entity and an empty tool, no drops may come out.
            helper.m_246336_(Block.m_49874_(state, level, absolute, null, null, ItemStack.f_41583_).isEmpty(),
                id + " pays out without a harvest");
            // Com quantidade 10, a colheita rende múltiplos de dez e o toque de seda guarda a quantidade.
            BlockState big = state.m_61124_(OreVeinBlock.QUANTIDADE, 10);
            // Summed over all stacks, so 20 spread over two stacks passes, while 15 fails the
            // multiple-of-ten check.
            int total = Block.m_49874_(big, level, absolute, null, player, pickaxe).stream().mapToInt(ItemStack::m_41613_).sum();
            helper.m_246336_(total >= 10 && total % 10 == 0, id + " ten-ore drop " + total);
            List<ItemStack> silkBig = Block.m_49874_(big, level, absolute, null, player, silk);
            // The quantity travels as the string "10" in the item's block state tag.
            helper.m_246336_(silkBig.size() == 1 && "10".equals(silkBig.get(0).m_41737_("BlockStateTag").m_128461_("quantidade")),
                id + " silk quantity " + silkBig);
            // Quantity must not change how hard the block is to break.
            helper.m_246336_(big.m_60800_(level, absolute) == state.m_60800_(level, absolute),
                id + " hardness");
            // Sem suporte, a veia some sem deixar itens no chão.
            helper.m_177245_(support, Blocks.f_50016_);
            helper.m_177341_(block, at);
            // Radius 2 and count 0: no vein item, and none of the earlier drops, may be within two
            // blocks.
            helper.m_177198_(block.m_5456_(), at, 2.0, 0);
            for (ItemStack drop : drops) helper.m_177198_(drop.m_41720_(), at, 2.0, 0);
        }

        helper.m_246336_(CoreBlocks.REDSTONE_VEIN.get().m_49966_().m_60791_() == 5, "redstone light");
        // The support becomes the wall block; the expected rock below is ARDOSIA, taken from this
        // wall.
        helper.m_177245_(support, Blocks.f_152550_);
        BlockPos side = helper.m_177449_(support);
        ItemStack stack = new ItemStack(CoreBlocks.IRON_VEIN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Mira na face leste do suporte.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(side).m_82520_(0.5D, 0.0D, 0.0D), Direction.EAST, side, false);
        // The hit point is the support's centre shifted 0.5 along x, which lies on its east face,
        // so the block should land on the east neighbour facing east.
        stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        BlockState placed = level.m_8055_(side.m_122029_());
        helper.m_246336_(placed.m_60713_(CoreBlocks.IRON_VEIN.get()) && placed.m_61143_(OreVeinBlock.FACING) == Direction.EAST
            && placed.m_61143_(OreVeinBlock.ROCHA) == OreVeinRock.ARDOSIA,
            "hand placement on a deepslate wall: " + placed);
        BlockState strip = CoreBlocks.IRON_VEIN.get().m_49966_().m_61124_(OreVeinBlock.FORMA, OreVeinForm.VEIA_X);
        // A clockwise quarter turn must turn an x-axis strip into a z-axis strip.
        helper.m_246336_(strip.m_60717_(Rotation.CLOCKWISE_90).m_61143_(OreVeinBlock.FORMA) == OreVeinForm.VEIA_Z,
            "rotated floor strip");

        // Todo item registrado deve aparecer na tab criativa.
        CreativeModeTab tab = CoreCreativeTabs.CHAMPIONS.get();
        // Builds the tab's display items first, so the contains checks below see its contents.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(
            level.m_246046_(), false, level.m_9598_()));
        for (RegistryObject<Item> item : CoreBlocks.ITEMS.getEntries())
            helper.m_246336_(tab.m_257694_(new ItemStack(item.get())),
                "creative tab misses " + item.getId());
        helper.m_177412_();
    }
}
