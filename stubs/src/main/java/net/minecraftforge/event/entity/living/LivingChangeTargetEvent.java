// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent extends net.minecraftforge.eventbus.api.Event {}
