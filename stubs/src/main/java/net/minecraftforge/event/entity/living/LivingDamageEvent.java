// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent extends net.minecraftforge.eventbus.api.Event {}
