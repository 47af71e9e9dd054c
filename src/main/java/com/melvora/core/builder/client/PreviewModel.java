/*
 * Holds a decoded structure as sparse 16×16×16 sections of palette indices and serves it to block
 * rendering. decode runs the codec: its header callback builds the palette and the model, and its
 * run callback writes each visible run through fill. get resolves a cell back to a state, and
 * getter wraps get in a BlockAndTintGetter whose light is fixed and whose tint comes from one
 * sampled position. Cells never written, outside the size, or holding index 0 or an unparsed entry
 * all read as AIR, so get never returns null.
 */
package com.melvora.core.builder.client;

import com.melvora.core.builder.BuilderPreviewCodec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A decoded structure for client-side preview rendering.
 *
 * <p>Storage is sparse: only populated 16³ sections are kept, and cells in
 * missing sections read as air. Rendering goes through the small
 * {@link #getter(BlockAndTintGetter, BlockPos)} adapter.
 */
public final class PreviewModel {
    /**
     * Cap on allocated sections. Once it is reached, cells that would need a new section are
     * dropped and truncated is set, while cells in sections that already exist are still written.
     */
    private static final int MAX_SECTIONS = 12_288;

    /**
     * Fallback that get returns for every empty, out-of-range or unresolved cell.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    public final int previewId, sizeX, sizeY, sizeZ;
    private BlockState[] palette = new BlockState[0];
    private boolean[] visible = new boolean[0];
    /**
     * Maps a section key from key() to 4096 palette indices, laid out as y << 8 | z << 4 | x
     * within the section; an index of 0 means empty.
     */
    private final Long2ObjectOpenHashMap<short[]> sections = new Long2ObjectOpenHashMap<>();
    /**
     * Counts cell writes, so a cell written twice is counted twice.
     */
    private long blocks;
    /**
     * Lowest and highest written y. The starting values mark that nothing has been written yet.
     */
    private int bottomY = Integer.MAX_VALUE, topY = -1;
    private boolean truncated;

    private PreviewModel(int previewId, int x, int y, int z) {
        this.previewId = previewId;
        sizeX = x;
        sizeY = y;
        sizeZ = z;
    }

    /**
     * Packs three section coordinates into 21-bit fields, with x highest. Example: key(1, 2, 3) is
     * (1 << 42) | (2 << 21) | 3, and keyY of it gives back 2. A value only round-trips if it lies
     * in 0..2,097,151.
     */
    public static long key(int sx, int sy, int sz) {
        return ((long) sx << 42) | ((long) sy << 21) | sz;
    }

    public static int keyX(long key) {
        return (int) (key >>> 42) & 0x1FFFFF;
    }

    public static int keyY(long key) {
        return (int) (key >>> 21) & 0x1FFFFF;
    }

    public static int keyZ(long key) {
        return (int) key & 0x1FFFFF;
    }

    /**
     * The one-element holder lets the header lambda hand the model to the run lambda and to the
     * return, so the result is null if the header callback never runs. The palette is capped at
     * 0xFFFF entries because indices are stored as shorts and read back with & 0xFFFF. Entry 0 is
     * never parsed, so its visible flag stays false and runs of index 0 are never stored.
     */
    public static PreviewModel decode(int previewId, byte[] data, long maxVolume) {
        final PreviewModel[] holder = new PreviewModel[1];
        BuilderPreviewCodec.decode(data, maxVolume, head -> {
            var model = new PreviewModel(previewId, head.sizeX(), head.sizeY(), head.sizeZ());
            int paletteSize = Math.min(head.palette().size(), 0xFFFF);
            model.palette = new BlockState[paletteSize];
            model.visible = new boolean[paletteSize];
            for (int i = 1; i < paletteSize; i++) {
                BlockState state = parse(head.palette().get(i));
                model.palette[i] = state;
                model.visible[i] = state != null && !state.m_60795_();
            }
            holder[0] = model;
        }, (start, length, paletteIndex) -> {
            PreviewModel model = holder[0];
            // Runs whose index is beyond the palette, or whose state is unparsed or not visible,
            // are skipped and leave their cells at 0.
            if (paletteIndex >= model.visible.length || !model.visible[paletteIndex]) return;
            model.fill(start, length, (short) paletteIndex);
        });
        return holder[0];
    }

    /**
     * Returns null for null or empty text and for any text the parser rejects, so one bad palette
     * entry only hides its own blocks.
     */
    private static BlockState parse(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return BlockStateParser
                    .m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false).f_234748_();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Cells are numbered y-major, then z, then x. Example: with sizeX 10 and sizeZ 4, cell 57
     * gives y = 57 / 40 = 1, remainder 17, z = 1 and x = 7. It lands in section (0, 0, 0) at slot
     * (1 << 8) | (1 << 4) | 7.
     */
    private void fill(int start, int length, short paletteIndex) {
        int zSize = sizeX * sizeZ;
        int end = start + length;
        for (int cell = start; cell < end; cell++) {
            int y = cell / zSize;
            int remainder = cell - y * zSize;
            int z = remainder / sizeX;
            int x = remainder - z * sizeX;
            long key = key(x >> 4, y >> 4, z >> 4);
            short[] section = sections.get(key);
            if (section == null) {
                if (sections.size() >= MAX_SECTIONS) {
                    truncated = true;
                    continue;
                }
                section = new short[16 * 16 * 16];
                sections.put(key, section);
            }
            section[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)] = paletteIndex;
            blocks++;
            if (y < bottomY) bottomY = y;
            if (y > topY) topY = y;
        }
    }

    public long blocks() {
        return blocks;
    }

    public boolean truncated() {
        return truncated;
    }

    /**
     * With nothing written, bottomY and topY report the full range 0 to sizeY - 1 instead of the
     * sentinels.
     */
    public int bottomY() {
        return topY < 0 ? 0 : bottomY;
    }

    public int topY() {
        return topY < 0 ? sizeY - 1 : topY;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change what get reads.
     */
    public Long2ObjectOpenHashMap<short[]> sections() {
        return sections;
    }

    /**
     * Bounds are checked before packing, so negative coordinates never reach key().
     */
    public BlockState get(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) return AIR;
        short[] section = sections.get(key(x >> 4, y >> 4, z >> 4));
        if (section == null) return AIR;
        // The mask undoes sign extension of the short, so indices from 32768 to 65534 stay
        // positive.
        int palette = section[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)] & 0xFFFF;
        BlockState state = palette == 0 || palette >= this.palette.length
                ? null : this.palette[palette];
        return state == null ? AIR : state;
    }

    /** Rendering adapter: the real biome tint still comes from {@code tintSource}. */
    public BlockAndTintGetter getter(BlockAndTintGetter tintSource, BlockPos tintAt) {
        // The adapter keeps no snapshot: each block and fluid query calls get, so it sees the
        // model as it is at query time.
        PreviewModel model = this;
        return new BlockAndTintGetter() {
            @Override
            public float m_7717_(Direction direction, boolean shade) {
                // Fixed per-face shading: 1 when shading is off, otherwise 0.5 down, 1 up, 0.8 on
                // north and south, and 0.6 on the remaining faces.
                if (!shade) return 1.0F;
                return switch (direction) {
                    case DOWN -> 0.5F;
                    case UP -> 1.0F;
                    case NORTH, SOUTH -> 0.8F;
                    default -> 0.6F;
                };
            }

            @Override
            public LevelLightEngine m_5518_() {
                return tintSource.m_5518_();
            }

            // Both brightness queries return 15 for every position and layer, so preview blocks
            // are lit evenly wherever they sit.
            @Override
            public int m_45517_(LightLayer layer, BlockPos pos) {
                return 15;
            }

            @Override
            public int m_45524_(BlockPos pos, int skipSky) {
                return 15;
            }

            @Override
            public int m_6171_(BlockPos pos, ColorResolver resolver) {
                // Every position is tinted with the colour sampled at tintAt, so the whole preview
                // shares one tint.
                return tintSource.m_6171_(tintAt, resolver);
            }

            @Override
            public BlockEntity m_7702_(BlockPos pos) {
                // No block entity is supplied for any position.
                return null;
            }

            @Override
            public BlockState m_8055_(BlockPos pos) {
                return model.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            }

            @Override
            public FluidState m_6425_(BlockPos pos) {
                BlockState state = model.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                return state == null ? Fluids.f_76191_.m_76145_() : state.m_60819_();
            }

            // These two return fixed values that do not depend on the model's size.
            @Override
            public int m_141928_() {
                return 4096;
            }

            @Override
            public int m_141937_() {
                return -2048;
            }
        };
    }
}
