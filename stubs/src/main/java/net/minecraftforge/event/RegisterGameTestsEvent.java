// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event;

public class RegisterGameTestsEvent extends net.minecraftforge.eventbus.api.Event {}
