// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {}
