// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    ;
}
