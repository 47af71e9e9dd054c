// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Item.Properties properties) {
        super(properties);
    }
}
