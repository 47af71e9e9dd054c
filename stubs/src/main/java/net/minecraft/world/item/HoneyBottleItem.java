// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

public class HoneyBottleItem extends Item {
    public HoneyBottleItem(Item.Properties properties) {
        super(properties);
    }
}
