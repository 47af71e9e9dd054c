// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

/** A named piece of render state with its setup and clear actions (GL calls are no-ops). */
public abstract class RenderStateShard {
    /** LIGHTNING_TRANSPARENCY */
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> {
    }, () -> {
    });
    /** TRANSLUCENT_TRANSPARENCY */
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {
    }, () -> {
    });
    /** POSITION_COLOR_SHADER */
    protected static final ShaderStateShard f_173091_ = new ShaderStateShard("position_color");
    /** RENDERTYPE_LINES_SHADER */
    protected static final ShaderStateShard f_173095_ = new ShaderStateShard("rendertype_lines");
    /** POSITION_COLOR_LIGHTMAP_SHADER (translucent position-colour geometry) */
    protected static final ShaderStateShard f_173104_ = new ShaderStateShard("position_color_lightmap");
    /** NO_CULL */
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    /** NO_DEPTH_TEST */
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    /** COLOR_WRITE */
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    /** VIEW_OFFSET_Z_LAYERING */
    protected static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", () -> {
    }, () -> {
    });
    /** ITEM_ENTITY_TARGET */
    protected static final OutputStateShard f_110129_ = new OutputStateShard("item_entity_target", () -> {
    }, () -> {
    });

    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** setupRenderState */
    public void m_110185_() {
        setupState.run();
    }

    /** clearRenderState */
    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /**
     * In this stub the shader, cull, depth-test, write-mask and line shards get empty setup and
     * clear actions, so applying them changes no state, whereas the game's shards make
     * RenderSystem calls.
     */
    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shader) {
            super("shader[" + shader + "]", () -> {
            }, () -> {
            });
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull[" + cull + "]", () -> {
            }, () -> {
            });
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * The function code is ignored here; the game's shard uses it to set up depth testing.
         */
        public DepthTestStateShard(String name, int function) {
            super("depth_test[" + name + "]", () -> {
            }, () -> {
            });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask[color=" + writeColor + ", depth=" + writeDepth + "]", () -> {
            }, () -> {
            });
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]", () -> {
            }, () -> {
            });
        }
    }
}
