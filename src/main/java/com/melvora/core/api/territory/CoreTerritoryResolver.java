/*
 * Maps a dimension name and block position to a territory.
 */
package com.melvora.core.api.territory;

import net.minecraft.core.BlockPos;

@FunctionalInterface public interface CoreTerritoryResolver { CoreTerritory resolve(String dimension, BlockPos pos); }
