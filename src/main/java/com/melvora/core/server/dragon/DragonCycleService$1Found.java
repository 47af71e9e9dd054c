package com.melvora.core.server.dragon;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

/**
 * A located stack with its holder, position and a callback that replaces it.
 */
record Found(ItemStack stack, String holder, DragonCycle.Position position,
        Consumer<ItemStack> replace) {}
