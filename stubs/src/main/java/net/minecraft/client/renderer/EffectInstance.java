// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import java.util.HashMap;
import java.util.Map;

/** A post effect program: keeps the uniform values set on it. */
public class EffectInstance {
    private final String name;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    /** safeGetUniform */
    public AbstractUniform m_108960_(String uniform) {
        return uniforms.computeIfAbsent(uniform, u -> new AbstractUniform());
    }
}
