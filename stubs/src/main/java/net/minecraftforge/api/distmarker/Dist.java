// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.api.distmarker;

/** The physical side: CLIENT runs the game client (with its integrated server), DEDICATED_SERVER a server alone. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
