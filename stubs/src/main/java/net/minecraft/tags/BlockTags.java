// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    private BlockTags() {}

    /** LEAVES. */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** SAPLINGS. */
    public static final TagKey<Block> f_13104_ = create("saplings");
    /** REPLACEABLE_BY_TREES. */
    public static final TagKey<Block> f_278411_ = create("replaceable_by_trees");
    /** MINEABLE_WITH_PICKAXE. */
    public static final TagKey<Block> f_144282_ = create("mineable/pickaxe");

    private static TagKey<Block> create(String name) { return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name)); }
}
