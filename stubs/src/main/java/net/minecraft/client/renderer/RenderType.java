// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A render layer: name, vertex format, mode, buffer size and state (setup/clear run its shards). */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    /** create(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state) */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode) {
        // Every type built through here shares an empty composite state, buffer size 256 and
        // crumbling and sorting off, so its setup and clear do nothing; the game's types carry
        // their own shader, texture and transparency shards, and some use other sizes and flags.
        // Each name string is built once and then reused.
        return NAMED.computeIfAbsent(name, n -> m_173215_(n, format, mode, 256, false, false, CompositeState.m_110628_().m_110691_(false)));
    }

    /** format */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** bufferSize */
    public int m_110507_() {
        return bufferSize;
    }

    /** entitySolid */
    public static RenderType m_110446_(ResourceLocation texture) {
        return named("entity_solid[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    /** entityCutout */
    public static RenderType m_110452_(ResourceLocation texture) {
        return named("entity_cutout[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return named("entity_cutout_no_cull[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    /** beaconBeam */
    public static RenderType m_110460_(ResourceLocation texture, boolean translucent) {
        return named("beacon_beam[" + texture + "," + translucent + "]", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    /** translucent */
    public static RenderType m_110463_() {
        return named("translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    /** entityTranslucentCull */
    public static RenderType m_110470_(ResourceLocation texture) {
        return named("entity_translucent_cull[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return named("entity_translucent[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    /** entitySmoothCutout */
    public static RenderType m_110497_(ResourceLocation texture) {
        return named("entity_smooth_cutout[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    /** lightning */
    public static RenderType m_110502_() {
        return named("lightning", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS);
    }

    /** lines */
    public static RenderType m_110504_() {
        return named("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES);
    }

    /** debugQuads */
    public static RenderType m_269166_() {
        return named("debug_quads", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS);
    }

    /** debugLineStrip(width) */
    public static RenderType m_269399_(double width) {
        // The game's type uses the debug line strip mode; this stub gives plain LINES.
        return named("debug_line_strip[" + width + "]", DefaultVertexFormat.f_85815_, VertexFormat.Mode.LINES);
    }

    /** gui */
    public static RenderType m_285907_() {
        return named("gui", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS);
    }

    /** The shards a composite render type is made of. */
    public static final class CompositeState {
        final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) {
            this.states = states;
        }

        /** builder */
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }
    }

    public static final class CompositeStateBuilder {
        private final List<RenderStateShard> states = new ArrayList<>();

        /**
         * Each setter appends, so setting one kind twice keeps both shards, while the game's
         * builder replaces the earlier one.
         */
        private CompositeStateBuilder add(RenderStateShard shard) {
            states.add(shard);
            return this;
        }

        /** setShaderState */
        public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shard) {
            return add(shard);
        }

        /** setTransparencyState */
        public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard shard) {
            return add(shard);
        }

        /** setDepthTestState */
        public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard shard) {
            return add(shard);
        }

        /** setCullState */
        public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard shard) {
            return add(shard);
        }

        /** setLayeringState */
        public CompositeStateBuilder m_110669_(RenderStateShard.LayeringStateShard shard) {
            return add(shard);
        }

        /** setLineState */
        public CompositeStateBuilder m_110673_(RenderStateShard.LineStateShard shard) {
            return add(shard);
        }

        /** setOutputState */
        public CompositeStateBuilder m_110675_(RenderStateShard.OutputStateShard shard) {
            return add(shard);
        }

        /** setWriteMaskState */
        public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard shard) {
            return add(shard);
        }

        /** createCompositeState(outline) */
        public CompositeState m_110691_(boolean outline) {
            // The outline flag is ignored and unset kinds get no defaults; the game's composite
            // state records the flag and fills each unset kind with a default shard.
            return new CompositeState(List.copyOf(states));
        }
    }

    private static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
        }
    }
}
