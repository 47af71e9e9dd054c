// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent extends net.minecraftforge.eventbus.api.Event {}
