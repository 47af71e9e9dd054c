// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

/** One pass of a post chain. */
public class PostPass {
    private final EffectInstance effect;

    public PostPass(String name) {
        this.effect = new EffectInstance(name);
    }

    /** getEffect */
    public EffectInstance m_110074_() {
        return effect;
    }
}
