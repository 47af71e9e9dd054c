// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.common.util;

/** Named by ServerPlayer.changeDimension(ServerLevel, ITeleporter), a mixin's target. */
public interface ITeleporter {}
