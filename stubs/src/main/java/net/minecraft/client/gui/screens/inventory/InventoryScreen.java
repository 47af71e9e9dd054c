// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

/** The player inventory screen; here only its entity-preview helpers are used (they draw nothing). */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private InventoryScreen() {
        super(null, null, null);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /** renderEntityInInventoryFollowsMouse */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
            LivingEntity entity) {
    }

    /** renderEntityInInventory */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
            Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
