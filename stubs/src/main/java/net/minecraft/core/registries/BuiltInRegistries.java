// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The built-in registries; content gets in through Registry.m_122961_ (vanilla stand-ins and Forge's registration). */
public class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** REGISTRY: the registry of registries (RegistryAccess.m_206197_ reads it). */
    public static final Registry<Registry<?>> f_257047_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")), null);

    /** SOUND_EVENT. */
    public static final Registry<SoundEvent> f_256894_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("sound_event")), null);
    /** ENTITY_TYPE (default pig). */
    public static final Registry<EntityType<?>> f_256780_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("entity_type")), new ResourceLocation("pig"));
    /** BLOCK (default air). */
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_, new ResourceLocation("air"));
    /** ITEM (default air). */
    public static final Registry<Item> f_257033_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("item")), new ResourceLocation("air"));
    /** CREATIVE_MODE_TAB. */
    public static final Registry<CreativeModeTab> f_279662_ = new MappedRegistry<>(Registries.f_279569_, null);

    static {
        for (Registry<?> r : java.util.List.<Registry<?>>of(f_256894_, f_256780_, f_256975_, f_257033_, f_279662_,
                new MappedRegistry<>(Registries.f_256952_, null)))
            Registry.m_122961_(f_257047_, r.m_123023_().m_135782_(), r);
        // The vanilla blocks and items register themselves as their classes load (as Bootstrap does): load them now.
        for (String vanilla : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items"}) {
            try {
                Class.forName(vanilla, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }
}
