package com.melvora.core.api.hud;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Handle identifying a HUD instance shown to a player. */
public record HudInstanceHandle(UUID player, ResourceLocation definition, ResourceLocation id, long generation) {}
