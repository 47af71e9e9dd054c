// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.common.util;

/** Named by a mixin's target signature (Entity.changeDimension(ServerLevel, ITeleporter)). */
public interface ITeleporter {}
