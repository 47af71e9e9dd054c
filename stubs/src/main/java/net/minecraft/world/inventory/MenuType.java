// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    /** generic_9x1 */
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>((id, inventory) -> new ChestMenu(MenuType.f_39957_, id, inventory, new net.minecraft.world.SimpleContainer(9), 1), null);

    /** generic_9x3 */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>((id, inventory) -> new ChestMenu(MenuType.f_39959_, id, inventory, new net.minecraft.world.SimpleContainer(27), 3), null);

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int window, Inventory inventory);
    }

    private final MenuSupplier<T> constructor;
    /**
     * Never read here; Minecraft's MenuType gives this set out through requiredFeatures() and
     * builds its vanilla types with the vanilla flag set, where this stub passes null.
     */
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T m_39985_(int window, Inventory inventory) {
        return constructor.m_39994_(window, inventory);
    }

    /** Forge's IForgeMenuType#create: the client's menu, built from the extra data the server wrote when opening it. */
    public T create(int window, Inventory inventory, net.minecraft.network.FriendlyByteBuf extraData) {
        return constructor instanceof net.minecraftforge.network.IContainerFactory<T> factory
            ? factory.create(window, inventory, extraData) : m_39985_(window, inventory);
    }
}
