/*
 * Registers the corpse entity type as championscore:corpse in the MISC category, built from
 * CorpseEntity::new.
 */
package com.melvora.core.common;

import com.melvora.core.common.entity.CorpseEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CoreEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "championscore");

    /**
     * 1.8f and 0.45f go to m_20699_, and the string given to m_20712_ matches the namespace and
     * path of this registration, so renaming one means updating the other.
     */
    public static final RegistryObject<EntityType<CorpseEntity>> CORPSE = ENTITIES.register("corpse", () -> EntityType.Builder.m_20704_(CorpseEntity::new, MobCategory.MISC)
            .m_20699_(1.8f, 0.45f)
            .m_20702_(10)
            .m_20717_(20)
            .m_20719_()
            .m_20698_()
            .m_20712_("championscore:corpse"));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }

    private CoreEntities() {
    }
}
