// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Only copy() is imitated; Minecraft's serializers also write and read values on the network.
 */
public class EntityDataSerializers {
    private EntityDataSerializers() {}

    /** INT. */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {};
    /** STRING. */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {};
    /** ITEM_STACK. */
    public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>() {
        public ItemStack m_7020_(ItemStack value) { return value.m_41777_(); }
    };
    /** OPTIONAL_UUID. */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = new EntityDataSerializer<>() {};
    /** COMPOUND_TAG. */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>() {
        public CompoundTag m_7020_(CompoundTag value) { return value.m_6426_(); }
    };
}
