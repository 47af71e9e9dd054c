// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla items the project names, registered under their ids. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41905_ = register("stone", new BlockItem(net.minecraft.world.level.block.Blocks.f_50069_, new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_151050_ = register("raw_iron", new Item(new Item.Properties()));
    public static final Item f_151051_ = register("raw_copper", new Item(new Item.Properties()));
    public static final Item f_151053_ = register("raw_gold", new Item(new Item.Properties()));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /**
     * These swords have no attack modifiers and no cobweb mining, unlike Minecraft's tiered
     * SwordItem.
     */
    public static final Item f_42383_ = register("iron_sword", new SwordItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(new Item.Properties().m_41503_(1561)));
    /**
     * As plain DiggerItems these pickaxes answer m_8096_ false for every block, whereas
     * Minecraft's pickaxes answer by tier and mineable tag.
     */
    public static final Item f_42427_ = register("stone_pickaxe", new DiggerItem(new Item.Properties().m_41503_(131)));
    public static final Item f_42395_ = register("netherite_pickaxe", new DiggerItem(new Item.Properties().m_41503_(2031)));
    public static final Item f_42587_ = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("magma_cream", new Item(new Item.Properties()));
    /**
     * COMMON and unfoiled here; Minecraft's nether star is UNCOMMON and glints.
     */
    public static final Item f_42686_ = register("nether_star", new Item(new Item.Properties()));

    static {
        // Named by id only: a production soul's default item, and a log in the code's own text.
        register("iron_nugget", new Item(new Item.Properties()));
        register("oak_log", new BlockItem(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("oak_log")), new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return Registry.m_122961_(BuiltInRegistries.f_257033_, new ResourceLocation(id), item);
    }
}
