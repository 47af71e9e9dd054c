// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The vertex layouts the code names. */
public class DefaultVertexFormat {
    /** ELEMENT_POSITION */
    public static final VertexFormatElement f_85804_ = new VertexFormatElement("Position", 12);
    /** ELEMENT_COLOR */
    public static final VertexFormatElement f_85805_ = new VertexFormatElement("Color", 4);
    /** ELEMENT_UV0 */
    public static final VertexFormatElement f_85806_ = new VertexFormatElement("UV0", 8);
    /** ELEMENT_UV1 (overlay) */
    public static final VertexFormatElement f_85807_ = new VertexFormatElement("UV1", 4);
    /** ELEMENT_UV2 (light) */
    public static final VertexFormatElement f_85808_ = new VertexFormatElement("UV2", 4);
    /** ELEMENT_NORMAL */
    public static final VertexFormatElement f_85809_ = new VertexFormatElement("Normal", 3);
    /** ELEMENT_PADDING */
    public static final VertexFormatElement f_85810_ = new VertexFormatElement("Padding", 1);

    /** BLOCK */
    public static final VertexFormat f_85811_ = new VertexFormat(List.of(f_85804_, f_85805_, f_85806_, f_85808_, f_85809_, f_85810_));
    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat(List.of(f_85804_, f_85805_, f_85806_, f_85807_, f_85808_, f_85809_, f_85810_));
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat(List.of(f_85804_, f_85805_));
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = new VertexFormat(List.of(f_85804_, f_85806_, f_85805_));
    /** POSITION_COLOR_NORMAL */
    public static final VertexFormat f_166851_ = new VertexFormat(List.of(f_85804_, f_85805_, f_85809_, f_85810_));
}
