// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.command;

public class ConfigCommand {}
