// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(Block::m_49966_, BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    @Override
    public Item m_5456_() {
        return Item.f_41373_.getOrDefault(this, Items.f_41852_);
    }

    public String m_7705_() {
        ResourceLocation id = id();
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    /** This block's registry name. */
    private ResourceLocation id() {
        return BuiltInRegistries.f_256975_.m_7981_(this);
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        LootParams.Builder builder = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, net.minecraft.world.phys.Vec3.m_82512_(pos))
                .m_287286_(LootContextParams.f_81463_, tool)
                .m_287289_(LootContextParams.f_81455_, entity)
                .m_287289_(LootContextParams.f_81462_, blockEntity)
                .m_287286_(LootContextParams.f_81461_, state);
        return state.m_60734_().m_49635_(state, builder);
    }

    /** Drops what breaking the state yields as item entities at pos. */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack stack : m_49874_(state, server, pos, blockEntity, entity, tool)) {
                if (stack.m_41619_()) continue;
                // Unlike Minecraft, the doTileDrops rule is not checked, each stack spawns exactly
                // at the block centre without random offset or pickup delay, and no experience
                // drops.
                ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack);
                level.m_7967_(item);
            }
        }
    }

    @Override
    public String toString() {
        return "Block{" + id() + "}";
    }
}
