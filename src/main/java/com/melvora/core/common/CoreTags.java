/*
 * Holds the block tag key championscore:siege_breakable; the key only names the tag, and its
 * member blocks come from data pack tag files.
 */
package com.melvora.core.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class CoreTags {
    public static final TagKey<net.minecraft.world.level.block.Block> SIEGE_BREAKABLE = TagKey.m_203882_(
            Registries.f_256747_,
            new ResourceLocation("championscore", "siege_breakable"));

    private CoreTags() {
    }
}
