// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem(Item.Properties properties) {
        super(properties);
    }
}
