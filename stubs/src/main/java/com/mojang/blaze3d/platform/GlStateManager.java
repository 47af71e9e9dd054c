// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.platform;

/** GL state calls; no-ops (there is no GL context). */
public class GlStateManager {
    /** _glBindFramebuffer */
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public enum SourceFactor {
        DST_ALPHA(772),
        ONE(1),
        ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE(1),
        ONE_MINUS_SRC_COLOR(769),
        ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
