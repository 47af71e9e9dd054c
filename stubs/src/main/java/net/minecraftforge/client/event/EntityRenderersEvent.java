// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.client.event;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {}
