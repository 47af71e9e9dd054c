// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** The world renderer's front: the main camera and the current post effect (no drawing). */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    private final Camera mainCamera = new Camera();
    private PostChain postEffect;

    public GameRenderer(Minecraft minecraft) {
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** currentEffect */
    public PostChain m_109149_() {
        return postEffect;
    }

    /** shutdownEffect */
    public void m_109086_() {
        postEffect = null;
    }

    /** loadEffect (reached through the project's invoker) */
    private void m_109128_(ResourceLocation location) {
        postEffect = new PostChain(location.toString());
    }

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    /** getPositionTexShader */
    public static ShaderInstance m_172820_() {
        return POSITION_TEX;
    }

    /** getPositionTexColorShader */
    public static ShaderInstance m_172646_() {
        return POSITION_TEX_COLOR;
    }
}
