// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.registries;

public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {}
