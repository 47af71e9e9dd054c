// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    public record ItemDisplayParameters(FeatureFlagSet f_268709_, boolean f_268429_, RegistryAccess f_268485_) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        void m_246342_(ItemStack stack);

        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }
    }

    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.iconGenerator = icon;
        this.displayItemsGenerator = generator;
    }

    /** Forge: a builder for a mod's tab. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builds the tab's contents. */
    public void m_269498_(ItemDisplayParameters parameters) {
        displayItems.clear();
        // Every stack the generator gives is added as it is. Minecraft leaves out items whose
        // features are disabled and throws on a count other than 1 or on a duplicate. Forge then
        // posts its tab-contents event.
        if (displayItemsGenerator != null) displayItemsGenerator.m_257865_(parameters, displayItems::add);
    }

    public Collection<ItemStack> m_260957_() {
        return displayItems;
    }

    public boolean m_257694_(ItemStack stack) {
        for (ItemStack shown : displayItems) if (ItemStack.m_150942_(shown, stack)) return true;
        return false;
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator;

        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }
    }
}
