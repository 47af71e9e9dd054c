// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }
}
