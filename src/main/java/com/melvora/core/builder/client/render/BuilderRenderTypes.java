/*
 * Builds four render-type constants at class initialisation through RenderType's protected factory
 * and composite-state builder, which is why the class extends RenderType. FACES and FACES_XRAY
 * take quads in the same vertex format and share their first four state calls. Where FACES makes a
 * call with f_110119_, the X-ray type makes a different call with f_110111_. LINES_XRAY repeats
 * every LINES state, adds that same f_110111_ call and narrows the line width from 2.5 to 1.5. All
 * four use a 65536 size and end their state with false.
 */
package com.melvora.core.builder.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Custom render types for the builder's face meshes and outline lines. The XRay variants skip the
 * depth test. Subclasses {@link RenderType} to reach its protected factory and state shards.
 */
public final class BuilderRenderTypes extends RenderType {

    /**
     * Java requires a subclass constructor that reaches a superclass constructor. Because this one
     * is private, nothing outside the class can create instances.
     */
    private BuilderRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size,
            boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        // Passes each argument through in the same order and adds no state of its own.
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /** Position/colour face quads, depth-tested. */
    public static final RenderType FACES = RenderType.m_173215_("championsbuilder_faces",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110669_(RenderStateShard.f_110119_)
                    .m_110691_(false));

    /** Same faces with the depth test disabled. */
    public static final RenderType FACES_XRAY = RenderType.m_173215_("championsbuilder_faces_xray",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173104_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110663_(RenderStateShard.f_110111_)
                    .m_110691_(false));

    /** Lines 2.5 wide, depth-tested. */
    public static final RenderType LINES = RenderType.m_173215_("championsbuilder_lines",
            DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 65536, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173095_)
                    .m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.of(2.5)))
                    .m_110669_(RenderStateShard.f_110119_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110675_(RenderStateShard.f_110129_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110691_(false));

    /** Lines 1.5 wide with the depth test disabled. */
    public static final RenderType LINES_XRAY = RenderType.m_173215_("championsbuilder_lines_xray",
            DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 65536, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderStateShard.f_173095_)
                    .m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.of(1.5)))
                    .m_110669_(RenderStateShard.f_110119_)
                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110675_(RenderStateShard.f_110129_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110663_(RenderStateShard.f_110111_)
                    .m_110691_(false));
}
