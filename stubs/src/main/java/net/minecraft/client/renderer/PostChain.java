// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

/** A post-processing chain: its name and passes (no drawing). */
public class PostChain {
    private final String name;
    private final List<PostPass> passes = new ArrayList<>();

    public PostChain(String name) {
        this.name = name;
    }

    /** getName */
    public String m_110022_() {
        return name;
    }
}
