// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.eventbus.api.Event {}
