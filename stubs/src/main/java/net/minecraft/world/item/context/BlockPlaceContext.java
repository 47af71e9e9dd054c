// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(player.m_9236_(), player, hand, stack, hit);
        this.relativePos = hit.m_82425_().m_121945_(hit.m_82434_());
        this.replaceClicked = player.m_9236_().m_8055_(hit.m_82425_()).m_60629_(this);
    }

    public BlockPlaceContext(UseOnContext context) {
        // Minecraft takes the level from the context and accepts a null player. This stub goes
        // through the player's level, so a context without a player fails.
        this(context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    @Override
    public BlockPos m_8083_() {
        return replaceClicked ? super.m_8083_() : relativePos;
    }

    public boolean m_7059_() {
        return replaceClicked || m_43725_().m_8055_(m_8083_()).m_60629_(this);
    }
}
