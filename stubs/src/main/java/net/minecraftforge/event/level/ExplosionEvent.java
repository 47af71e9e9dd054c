// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event.level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {}
