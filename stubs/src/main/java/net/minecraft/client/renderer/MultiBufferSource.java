// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;

/** Hands out a vertex consumer per render type. */
@FunctionalInterface
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate */
    static BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(Map.of(), builder);
    }

    /** immediateWithBuffers */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder fallback) {
        return new BufferSource(fallback, fixed);
    }

    /** Buffers by render type; ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return fixedBuffers.getOrDefault(type, builder);
        }

        /** endBatch */
        public void m_109911_() {
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
        }
    }
}
