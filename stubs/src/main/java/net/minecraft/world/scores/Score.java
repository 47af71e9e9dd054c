// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.scores;

public class Score {
    private final String owner;
    private int score;

    public Score(String owner) {
        this.owner = owner;
    }

    public String m_83405_() { return owner; }
    public int m_83400_() { return score; }
}
