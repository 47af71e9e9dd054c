// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.permission.events;

public class PermissionGatherEvent extends net.minecraftforge.eventbus.api.Event {}
