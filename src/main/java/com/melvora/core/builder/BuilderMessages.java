/*
 * Defines the builder editor's network messages as records, each with a write method and a static
 * read that must visit the same fields in the same order, plus shared helpers for lengths, bounded
 * strings, enums, byte arrays, option maps, position lists and string lists. Readers reject bad
 * list lengths and enum ordinals with a DecoderException. Some readers also clamp or mask values.
 * Lists come back as immutable copies and option maps as unmodifiable views. Writers turn null
 * strings, lists and maps into empty values, but they do not apply the readers' list caps.
 */
package com.melvora.core.builder;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Builder payload records, each with its own write/read, plus the shared wire helpers.
 */
public final class BuilderMessages {

    /**
     * Everything here is static helpers or nested records, so no instance is ever made.
     */
    private BuilderMessages() {
    }

    /**
     * Every bounded list, byte array and size reader calls this before allocating anything, so a
     * hostile length prefix cannot force a huge allocation. A negative value or one above max
     * throws a DecoderException. For example, with max 64 a prefix of 65 is rejected and 64 is
     * accepted.
     */
    static int count(FriendlyByteBuf buf, int max) {
        int n = buf.m_130242_();
        if (n < 0 || n > max) {
            throw new DecoderException("Builder list length " + n + " > " + max);
        }
        return n;
    }

    /**
     * String fields are read with a bound of 256, and path fields below with 512. These are the
     * same bounds the writers clip to, so each side agrees on the limit.
     */
    static String str(FriendlyByteBuf buf) {
        return buf.m_130136_(256);
    }

    static String path(FriendlyByteBuf buf) {
        return buf.m_130136_(512);
    }

    /**
     * The value is clipped to 256 characters before it is written, so an over-long name is
     * shortened instead of failing the write.
     */
    static void str(FriendlyByteBuf buf, String value) {
        buf.m_130072_(clip(value, 256), 256);
    }

    /**
     * Path fields get a wider 512-character bound than plain strings.
     */
    static void path(FriendlyByteBuf buf, String value) {
        buf.m_130072_(clip(value, 512), 512);
    }

    /**
     * Null becomes the empty string, and longer text keeps its first max chars. For example, a
     * 300-char value with max 256 keeps its first 256 chars. substring counts UTF-16 units, so a
     * surrogate pair at the cut can be split.
     */
    private static String clip(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * The enum is sent as its ordinal, so the order of the constants is part of the wire format.
     * Reordering or inserting constants changes the meaning of every value already in flight
     * between the two sides. An ordinal outside 0..length-1 throws.
     */
    static <E extends Enum<E>> E readEnum(FriendlyByteBuf buf, Class<E> type) {
        int ordinal = buf.m_130242_();
        E[] values = type.getEnumConstants();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("Bad " + type.getSimpleName() + " " + ordinal);
        }
        return values[ordinal];
    }

    static void writeEnum(FriendlyByteBuf buf, Enum<?> value) {
        buf.m_130130_(value.ordinal());
    }

    /**
     * The length is checked against max by count, and then exactly that many bytes are consumed.
     */
    static byte[] bytes(FriendlyByteBuf buf, int max) {
        int n = count(buf, max);
        byte[] data = new byte[n];
        buf.readBytes(data);
        return data;
    }

    /**
     * No cap is applied on this side. The reading message's own limit decides whether a large
     * array is accepted.
     */
    static void bytes(FriendlyByteBuf buf, byte[] data) {
        buf.m_130130_(data.length);
        buf.writeBytes(data);
    }

    /**
     * Reads up to 64 key/value pairs, key first, into a LinkedHashMap so the sender's order
     * survives. A repeated key keeps the later value. Callers get an unmodifiable view.
     */
    static Map<String, String> options(FriendlyByteBuf buf) {
        int n = count(buf, 64);
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            map.put(str(buf), str(buf));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Null is sent as an empty map. The prefix is capped at 64 and the loop stops after 64 pairs,
     * so the count always matches what follows. For example, 70 entries produce a prefix of 64 and
     * only the first 64 pairs.
     */
    static void options(FriendlyByteBuf buf, Map<String, String> map) {
        Map<String, String> safe = map == null ? Map.of() : map;
        buf.m_130130_(Math.min(64, safe.size()));
        int written = 0;
        for (Map.Entry<String, String> entry : safe.entrySet()) {
            if (written++ >= 64) {
                break;
            }
            str(buf, entry.getKey());
            str(buf, entry.getValue());
        }
    }

    /**
     * The caller supplies the cap. The result is an immutable copy, and List.copyOf rejects null
     * elements.
     */
    static List<BlockPos> positions(FriendlyByteBuf buf, int max) {
        int n = count(buf, max);
        List<BlockPos> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(buf.m_130135_());
        }
        return List.copyOf(list);
    }

    /**
     * Null is sent as an empty list, with no cap on this side.
     */
    static void positions(FriendlyByteBuf buf, List<BlockPos> list) {
        List<BlockPos> safe = list == null ? List.of() : list;
        buf.m_130130_(safe.size());
        for (BlockPos pos : safe) {
            buf.m_130064_(pos);
        }
    }

    /**
     * Each element goes through str, so each is bounded to 256 characters, and the list length is
     * bounded by max.
     */
    static List<String> strings(FriendlyByteBuf buf, int max) {
        int n = count(buf, max);
        List<String> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(str(buf));
        }
        return List.copyOf(list);
    }

    /**
     * Null list becomes empty; each element is clipped and a null element is sent as the empty
     * string.
     */
    static void strings(FriendlyByteBuf buf, List<String> list) {
        List<String> safe = list == null ? List.of() : list;
        buf.m_130130_(safe.size());
        for (String value : safe) {
            str(buf, value);
        }
    }

    /** A weighted set of block states. */
    public record PatternSpec(BuilderProtocol.PatternMode mode, List<PatternSpec.Entry> entries,
                              float scale) {
        /**
         * One block state with its relative weight. The reader clamps the weight to 1..10000.
         */
        public record Entry(String state, int weight) {
        }

        /**
         * Random mode, no entries and scale 1.0, used as the empty pattern.
         */
        public static final PatternSpec EMPTY = new PatternSpec(
                BuilderProtocol.PatternMode.RANDOM, List.of(), 1.0F);

        /**
         * A one-entry pattern of weight 1 in random mode with scale 1.0.
         */
        public static PatternSpec single(String state) {
            return new PatternSpec(BuilderProtocol.PatternMode.RANDOM,
                    List.of(new Entry(state, 1)), 1.0F);
        }

        /**
         * Null-safe, so a pattern built with null entries also counts as empty.
         */
        public boolean isEmpty() {
            return entries == null || entries.isEmpty();
        }

        /**
         * Layout is mode, entry count, then state and weight pairs, then the float scale. This
         * must mirror read exactly.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, mode);
            buf.m_130130_(entries.size());
            for (Entry entry : entries) {
                str(buf, entry.state());
                buf.m_130130_(entry.weight());
            }
            buf.writeFloat(scale);
        }

        /**
         * Reads at most 64 entries. Each weight is clamped into 1..10000, so 0 becomes 1 and 50000
         * becomes 10000. A NaN or infinite scale becomes 1.0 before the final clamp to 0.01..1000,
         * so 5000 becomes 1000 and 0 becomes 0.01.
         */
        public static PatternSpec read(FriendlyByteBuf buf) {
            BuilderProtocol.PatternMode mode = readEnum(buf, BuilderProtocol.PatternMode.class);
            int n = count(buf, 64);
            List<Entry> entries = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                entries.add(new Entry(str(buf), Math.max(1, Math.min(10_000, buf.m_130242_()))));
            }
            float scale = buf.readFloat();
            if (!Float.isFinite(scale)) {
                scale = 1.0F;
            }
            return new PatternSpec(mode, List.copyOf(entries),
                    Math.max(0.01F, Math.min(1000.0F, scale)));
        }
    }

    /** A block-id mask spec. */
    public record MaskSpec(BuilderProtocol.MaskMode mode, List<String> blocks) {
        /**
         * No mask mode with an empty block list.
         */
        public static final MaskSpec NONE = new MaskSpec(BuilderProtocol.MaskMode.NONE, List.of());

        /**
         * Mode ordinal, then the block id list. A null list is sent as empty.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, mode);
            strings(buf, blocks);
        }

        /**
         * Accepts at most 64 block ids.
         */
        public static MaskSpec read(FriendlyByteBuf buf) {
            return new MaskSpec(readEnum(buf, BuilderProtocol.MaskMode.class), strings(buf, 64));
        }
    }

    /** An inclusive selection box with a subtract flag. */
    public record Box(BlockPos min, BlockPos max, boolean subtract) {
        /**
         * Min corner, max corner, then the subtract flag. Read relies on Java evaluating
         * constructor arguments left to right to take them back in that order.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130064_(min);
            buf.m_130064_(max);
            buf.writeBoolean(subtract);
        }

        public static Box read(FriendlyByteBuf buf) {
            return new Box(buf.m_130135_(), buf.m_130135_(), buf.readBoolean());
        }

        /**
         * Uses the absolute difference plus one on each axis, so swapped corners give the same
         * result and a single block counts 1. The long cast on the first factor makes the later
         * products long, so large boxes do not overflow int. Corners (0,0,0) and (2,3,4) give
         * 3*4*5 = 60.
         */
        public long volume() {
            return (long) (Math.abs(max.m_123341_() - min.m_123341_()) + 1)
                    * (Math.abs(max.m_123342_() - min.m_123342_()) + 1)
                    * (Math.abs(max.m_123343_() - min.m_123343_()) + 1);
        }
    }

    /** Carries the client's protocol version. */
    public record Hello(int clientVersion) {
        /**
         * A single int, with no bound checked on read.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(clientVersion);
        }

        public static Hello read(FriendlyByteBuf buf) {
            return new Hello(buf.m_130242_());
        }
    }

    /** Whether the editor is allowed, with the server's limits and supported formats. */
    public record Capability(boolean allowed, String reason, String serverVersion, long maxVolume,
                             int maxBrushRadius, int maxHistory, long maxUpload, long maxClipboard,
                             int features, List<String> formats) {
        /**
         * A refusal carrying only the reason. Version and formats are empty and every limit and
         * feature bit is zero.
         */
        public static Capability denied(String reason) {
            return new Capability(false, reason, "", 0, 0, 0, 0, 0, 0, List.of());
        }

        /**
         * Field order here must match the argument order in read.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(allowed);
            str(buf, reason);
            str(buf, serverVersion);
            buf.m_130103_(maxVolume);
            buf.m_130130_(maxBrushRadius);
            buf.m_130130_(maxHistory);
            buf.m_130103_(maxUpload);
            buf.m_130103_(maxClipboard);
            buf.m_130130_(features);
            strings(buf, formats);
        }

        /**
         * Java evaluates these constructor arguments left to right, which is what makes the inline
         * reads consume fields in write order. The format list is capped at 32.
         */
        public static Capability read(FriendlyByteBuf buf) {
            return new Capability(buf.readBoolean(), str(buf), str(buf), buf.m_130258_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130258_(), buf.m_130258_(),
                    buf.m_130242_(), strings(buf, 32));
        }

        /**
         * Tests a bit in the features mask. With features 0b101, has(4) is true and has(2) is
         * false. has(0) is always false.
         */
        public boolean has(int feature) {
            return (features & feature) != 0;
        }
    }

    /**
     * Carries one flag, whether the editor is active.
     */
    public record EditorState(boolean active) {
        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(active);
        }

        public static EditorState read(FriendlyByteBuf buf) {
            return new EditorState(buf.readBoolean());
        }
    }

    /** A selection edit of the given kind. */
    public record SelectionOp(BuilderProtocol.SelectionKind kind, BlockPos a, BlockPos b,
                              int direction, int amount,
                              Map<String, String> options) {
        /**
         * Kind ordinal, both corners, the shifted direction, amount and options, in the order read
         * expects.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, kind);
            buf.m_130064_(a);
            buf.m_130064_(b);
            // sent shifted by one so that -1 stays non-negative on the wire
            buf.m_130130_(direction + 1);
            buf.m_130130_(amount);
            BuilderMessages.options(buf, options);
        }

        /**
         * Subtracting one undoes the shift in write. A direction of -1 travels as 0 and comes back
         * as -1.
         */
        public static SelectionOp read(FriendlyByteBuf buf) {
            return new SelectionOp(readEnum(buf, BuilderProtocol.SelectionKind.class),
                    buf.m_130135_(), buf.m_130135_(), buf.m_130242_() - 1,
                    buf.m_130242_(), BuilderMessages.options(buf));
        }
    }

    /** Selection snapshot: boxes plus an optional mask, with volume and bounds. */
    public record SelectionSync(int revision, List<Box> boxes, MaskData mask, long volume,
                                BlockPos min, BlockPos max) {
        /**
         * No boxes, no mask and zero volume, with both bounds at the same constant position. The
         * caller's revision is kept.
         */
        public static SelectionSync empty(int revision) {
            return new SelectionSync(revision, List.of(), null, 0, BlockPos.f_121853_, BlockPos.f_121853_);
        }

        /**
         * Empty only when there are no boxes and no mask as well. A mask alone keeps the selection
         * non-empty.
         */
        public boolean isEmpty() {
            return boxes.isEmpty() && mask == null;
        }

        /**
         * The boolean before the mask tells read whether mask bytes follow. Volume and bounds come
         * last.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(revision);
            buf.m_130130_(boxes.size());
            for (Box box : boxes) {
                box.write(buf);
            }
            buf.writeBoolean(mask != null);
            if (mask != null) {
                mask.write(buf);
            }
            buf.m_130103_(volume);
            buf.m_130064_(min);
            buf.m_130064_(max);
        }

        /**
         * Accepts at most 256 boxes and reads the mask only when the presence flag is set. The
         * trailing volume and two corners are taken from the inline constructor arguments in write
         * order.
         */
        public static SelectionSync read(FriendlyByteBuf buf) {
            int revision = buf.m_130242_();
            int count = count(buf, 256);
            List<Box> boxes = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                boxes.add(Box.read(buf));
            }
            MaskData mask = buf.readBoolean() ? MaskData.read(buf) : null;
            return new SelectionSync(revision, List.copyOf(boxes), mask,
                    buf.m_130258_(), buf.m_130135_(), buf.m_130135_());
        }
    }

    /** A compressed mask over an area of the given size, starting at {@code origin}. */
    public record MaskData(BlockPos origin, int sizeX, int sizeY, int sizeZ, byte[] compressed) {
        /**
         * Origin, three sizes, then the compressed bytes with their length prefix.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130064_(origin);
            buf.m_130130_(sizeX);
            buf.m_130130_(sizeY);
            buf.m_130130_(sizeZ);
            bytes(buf, compressed);
        }

        /**
         * Each size goes through count, so it must lie in 0..4096 and a negative size is rejected.
         * The compressed data is capped at 524224 bytes.
         */
        public static MaskData read(FriendlyByteBuf buf) {
            BlockPos origin = buf.m_130135_();
            int sizeX = count(buf, 4096);
            int sizeY = count(buf, 4096);
            int sizeZ = count(buf, 4096);
            return new MaskData(origin, sizeX, sizeY, sizeZ, bytes(buf, 524224));
        }
    }

    /** One-shot tool operation with its points, options, pattern and mask. */
    public record ToolRequest(String tool, List<BlockPos> points, int face,
                              Map<String, String> options, PatternSpec pattern,
                              MaskSpec mask) {
        /**
         * The face is shifted by one like the direction in SelectionOp. Pattern and mask are
         * written without a null check, so they must be non-null. PatternSpec.EMPTY and
         * MaskSpec.NONE serve as the empty values.
         */
        public void write(FriendlyByteBuf buf) {
            str(buf, tool);
            positions(buf, points);
            buf.m_130130_(face + 1);
            BuilderMessages.options(buf, options);
            pattern.write(buf);
            mask.write(buf);
        }

        /**
         * Accepts up to 512 points and undoes the face shift. The nested pattern and mask readers
         * apply their own clamps.
         */
        public static ToolRequest read(FriendlyByteBuf buf) {
            return new ToolRequest(str(buf), positions(buf, 512),
                    buf.m_130242_() - 1, BuilderMessages.options(buf), PatternSpec.read(buf), MaskSpec.read(buf));
        }
    }

    /** One phase of a tool stroke with the points it covers. */
    public record StrokeRequest(BuilderProtocol.StrokePhase phase, int strokeId, String tool, int face,
                                Map<String, String> options, PatternSpec pattern,
                                MaskSpec mask, List<BlockPos> points) {
        /**
         * Unlike ToolRequest, the points come last here, so the two layouts are not
         * interchangeable.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, phase);
            buf.m_130130_(strokeId);
            str(buf, tool);
            buf.m_130130_(face + 1);
            BuilderMessages.options(buf, options);
            pattern.write(buf);
            mask.write(buf);
            positions(buf, points);
        }

        /**
         * Points are capped at 256 here, half the ToolRequest limit.
         */
        public static StrokeRequest read(FriendlyByteBuf buf) {
            return new StrokeRequest(readEnum(buf, BuilderProtocol.StrokePhase.class),
                    buf.m_130242_(), str(buf), buf.m_130242_() - 1, BuilderMessages.options(buf),
                    PatternSpec.read(buf), MaskSpec.read(buf),
                    positions(buf, 256));
        }
    }

    /** A clipboard operation. */
    public record ClipboardOp(BuilderProtocol.ClipboardKind kind, String path, int flags) {
        /**
         * The path goes through the 512-character path helper, not the 256 one.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, kind);
            BuilderMessages.path(buf, path);
            buf.m_130130_(flags);
        }

        public static ClipboardOp read(FriendlyByteBuf buf) {
            return new ClipboardOp(readEnum(buf, BuilderProtocol.ClipboardKind.class), BuilderMessages.path(buf),
                    buf.m_130242_());
        }
    }

    /** Places a preview at an anchor with rotation (quarter turns), mirror and flip. */
    public record PlaceRequest(int previewId, BlockPos anchor, int rotation,
                               BuilderProtocol.Mirror mirror, boolean flipY, int flags,
                               MaskSpec mask) {
        /**
         * rotation & 3 keeps quarter turns in 0..3, so 5 becomes 1 and -1 becomes 3. Read masks
         * again, so any received value also lands in 0..3.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(previewId);
            buf.m_130064_(anchor);
            buf.m_130130_(rotation & 3);
            writeEnum(buf, mirror);
            buf.writeBoolean(flipY);
            buf.m_130130_(flags);
            mask.write(buf);
        }

        public static PlaceRequest read(FriendlyByteBuf buf) {
            return new PlaceRequest(buf.m_130242_(), buf.m_130135_(), buf.m_130242_() & 3,
                    readEnum(buf, BuilderProtocol.Mirror.class), buf.readBoolean(), buf.m_130242_(),
                    MaskSpec.read(buf));
        }
    }

    /**
     * The index is shifted by one on the wire, so -1 can be sent and comes back as -1 after read
     * subtracts one.
     */
    public record HistoryOp(BuilderProtocol.HistoryKind kind, int index) {
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, kind);
            buf.m_130130_(index + 1);
        }

        public static HistoryOp read(FriendlyByteBuf buf) {
            return new HistoryOp(readEnum(buf, BuilderProtocol.HistoryKind.class), buf.m_130242_() - 1);
        }
    }

    /** Block count summary with per-state entries. */
    public record Analysis(long total, long air, long distinct, List<Analysis.Entry> entries) {
        public record Entry(String state, long count) {
        }

        /**
         * Totals first, then count, then each state with its long count.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130103_(total);
            buf.m_130103_(air);
            buf.m_130103_(distinct);
            buf.m_130130_(entries.size());
            for (Entry entry : entries) {
                str(buf, entry.state());
                buf.m_130103_(entry.count());
            }
        }

        /**
         * At most 1024 per-state entries are accepted. The three totals are not checked against
         * the entries.
         */
        public static Analysis read(FriendlyByteBuf buf) {
            long total = buf.m_130258_();
            long air = buf.m_130258_();
            long distinct = buf.m_130258_();
            int n = count(buf, 1024);
            List<Entry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(new Entry(str(buf), buf.m_130258_()));
            }
            return new Analysis(total, air, distinct, List.copyOf(list));
        }
    }

    /** A library request with path, name and save format. */
    public record LibraryRequest(BuilderProtocol.LibraryKind kind, String path, String name,
                                 BuilderProtocol.SaveFormat format, boolean fromClipboard) {
        /**
         * Kind, path with the 512 bound, name with the 256 bound, format ordinal, then the
         * clipboard flag.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, kind);
            BuilderMessages.path(buf, path);
            str(buf, name);
            writeEnum(buf, format);
            buf.writeBoolean(fromClipboard);
        }

        public static LibraryRequest read(FriendlyByteBuf buf) {
            return new LibraryRequest(readEnum(buf, BuilderProtocol.LibraryKind.class), BuilderMessages.path(buf),
                    str(buf), readEnum(buf, BuilderProtocol.SaveFormat.class), buf.readBoolean());
        }
    }

    /** One slice of an upload, with its offset and CRC. */
    public record UploadPart(BuilderProtocol.UploadKind kind, int uploadId, String name,
                             long total, long offset, byte[] data, int crc) {
        /**
         * Null data is sent as a zero-length array. The crc is written as a fixed four-byte int
         * after the bytes and is not checked here.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, kind);
            buf.m_130130_(uploadId);
            str(buf, name);
            buf.m_130103_(total);
            buf.m_130103_(offset);
            bytes(buf, data == null ? new byte[0] : data);
            buf.writeInt(crc);
        }

        /**
         * Each part may carry at most 24576 bytes. The total and offset are not checked against
         * each other here.
         */
        public static UploadPart read(FriendlyByteBuf buf) {
            return new UploadPart(readEnum(buf, BuilderProtocol.UploadKind.class),
                    buf.m_130242_(), str(buf), buf.m_130258_(), buf.m_130258_(),
                    bytes(buf, 24576), buf.readInt());
        }
    }

    /** Progress and result of an operation. */
    public record OperationStatus(long opId, String label, String arg, BuilderProtocol.OperationState state,
                                  float progress, long done, long total, String message) {
        /**
         * Progress is sent as a raw float, and neither side clamps it here.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130103_(opId);
            str(buf, label);
            str(buf, arg);
            writeEnum(buf, state);
            buf.writeFloat(progress);
            buf.m_130103_(done);
            buf.m_130103_(total);
            str(buf, message);
        }

        /**
         * Reads in the order id, label, arg, state, progress, done, total, message, matching
         * write.
         */
        public static OperationStatus read(FriendlyByteBuf buf) {
            return new OperationStatus(buf.m_130258_(), str(buf), str(buf),
                    readEnum(buf, BuilderProtocol.OperationState.class), buf.readFloat(),
                    buf.m_130258_(), buf.m_130258_(), str(buf));
        }
    }

    /**
     * Only a row of HistorySync, which serializes its fields inline.
     */
    public record HistoryEntry(int id, String label, String arg, long blocks, long time) {
    }

    public record HistorySync(List<HistoryEntry> entries, int cursor) {
        /**
         * Entries are written first and the cursor last, so read can only take the cursor once
         * every entry is consumed.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(entries.size());
            for (HistoryEntry e : entries) {
                buf.m_130130_(e.id());
                str(buf, e.label());
                str(buf, e.arg());
                buf.m_130103_(e.blocks());
                buf.m_130103_(e.time());
            }
            buf.m_130130_(cursor);
        }

        /**
         * At most 512 entries. The cursor is not checked against the list size.
         */
        public static HistorySync read(FriendlyByteBuf buf) {
            int n = count(buf, 512);
            List<HistoryEntry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(new HistoryEntry(buf.m_130242_(), str(buf), str(buf), buf.m_130258_(), buf.m_130258_()));
            }
            return new HistorySync(List.copyOf(list), buf.m_130242_());
        }
    }

    /** Clipboard state summary. */
    public record ClipboardInfo(boolean present, String name, int sizeX, int sizeY, int sizeZ,
                                long blocks, BlockPos origin, String format, int previewId,
                                int previewParts, int blockEntities, int entities,
                                int unknownBlocks) {
        /**
         * Absent clipboard: empty strings, zero sizes and counts, origin at the shared constant
         * position.
         */
        public static ClipboardInfo none() {
            return new ClipboardInfo(false, "", 0, 0, 0, 0, BlockPos.f_121853_, "", 0, 0, 0, 0, 0);
        }

        /**
         * Thirteen fields in a fixed order. The inline reads in read depend on the same sequence.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(present);
            str(buf, name);
            buf.m_130130_(sizeX);
            buf.m_130130_(sizeY);
            buf.m_130130_(sizeZ);
            buf.m_130103_(blocks);
            buf.m_130064_(origin);
            str(buf, format);
            buf.m_130130_(previewId);
            buf.m_130130_(previewParts);
            buf.m_130130_(blockEntities);
            buf.m_130130_(entities);
            buf.m_130130_(unknownBlocks);
        }

        /**
         * Only the strings are bounded. The sizes and counts are taken as sent.
         */
        public static ClipboardInfo read(FriendlyByteBuf buf) {
            return new ClipboardInfo(buf.readBoolean(), str(buf), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130258_(), buf.m_130135_(), str(buf),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_());
        }
    }

    /** One part of a fragmented preview. */
    public record PreviewPart(int previewId, int index, int count, byte[] data) {
        /**
         * Preview id, this part's index, the total part count, then the data.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(previewId);
            buf.m_130130_(index);
            buf.m_130130_(count);
            bytes(buf, data);
        }

        /**
         * The total goes through count, so a negative or over-65536 total is rejected. The index
         * is not checked against it, and the data is capped at 524288 bytes.
         */
        public static PreviewPart read(FriendlyByteBuf buf) {
            return new PreviewPart(buf.m_130242_(), buf.m_130242_(),
                    BuilderMessages.count(buf, 65536),
                    bytes(buf, 524288));
        }
    }

    /**
     * Only a row of LibraryList, which serializes its fields inline.
     */
    public record LibraryEntry(String name, boolean directory, long size, long modified,
                               String format, int sizeX, int sizeY, int sizeZ, long blocks) {
    }

    public record LibraryList(String path, boolean writable, List<LibraryEntry> entries) {
        /**
         * Each entry is name, directory flag, size, modified time, format, then the shifted sizes
         * and block count.
         */
        public void write(FriendlyByteBuf buf) {
            BuilderMessages.path(buf, path);
            buf.writeBoolean(writable);
            buf.m_130130_(entries.size());
            for (LibraryEntry e : entries) {
                str(buf, e.name());
                buf.writeBoolean(e.directory());
                buf.m_130103_(e.size());
                buf.m_130103_(e.modified());
                str(buf, e.format());
                // sizes and block count are shifted by one so -1 stays non-negative on the wire
                buf.m_130130_(e.sizeX() + 1);
                buf.m_130130_(e.sizeY() + 1);
                buf.m_130130_(e.sizeZ() + 1);
                buf.m_130103_(e.blocks() + 1);
            }
        }

        /**
         * At most 4096 entries. Subtracting one undoes the write shift, so an unknown size sent as
         * -1 travels as 0 and returns as -1.
         */
        public static LibraryList read(FriendlyByteBuf buf) {
            String path = BuilderMessages.path(buf);
            boolean writable = buf.readBoolean();
            int n = count(buf, 4096);
            List<LibraryEntry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(new LibraryEntry(str(buf), buf.readBoolean(), buf.m_130258_(), buf.m_130258_(),
                        str(buf), buf.m_130242_() - 1, buf.m_130242_() - 1, buf.m_130242_() - 1,
                        buf.m_130258_() - 1));
            }
            return new LibraryList(path, writable, List.copyOf(list));
        }
    }

    /** One part of a thumbnail for a library path. */
    public record ThumbnailPart(String path, int index, int count, byte[] data) {
        /**
         * Thumbnail parts are keyed by library path instead of a numeric id.
         */
        public void write(FriendlyByteBuf buf) {
            BuilderMessages.path(buf, path);
            buf.m_130130_(index);
            buf.m_130130_(count);
            bytes(buf, data);
        }

        public static ThumbnailPart read(FriendlyByteBuf buf) {
            // The part total is bounded to 64 here, far below the preview limit, while each part
            // may still carry up to 524288 bytes.
            return new ThumbnailPart(BuilderMessages.path(buf), buf.m_130242_(), BuilderMessages.count(buf, 64),
                    bytes(buf, 524288));
        }
    }

    /** A user notice with a message key and arguments. */
    public record Notice(BuilderProtocol.NoticeLevel level, String key, List<String> args) {
        /**
         * Level ordinal, message key, then the argument list.
         */
        public void write(FriendlyByteBuf buf) {
            writeEnum(buf, level);
            str(buf, key);
            strings(buf, args);
        }

        /**
         * At most 8 arguments are accepted, each bounded like any other string.
         */
        public static Notice read(FriendlyByteBuf buf) {
            return new Notice(readEnum(buf, BuilderProtocol.NoticeLevel.class), str(buf), strings(buf, 8));
        }
    }

    /**
     * Reports an upload's state by id with the byte count received so far and a message.
     */
    public record UploadStatus(int uploadId, BuilderProtocol.UploadState state, long received, String message) {
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(uploadId);
            writeEnum(buf, state);
            buf.m_130103_(received);
            str(buf, message);
        }

        public static UploadStatus read(FriendlyByteBuf buf) {
            return new UploadStatus(buf.m_130242_(), readEnum(buf, BuilderProtocol.UploadState.class),
                    buf.m_130258_(), str(buf));
        }
    }

    /**
     * Fly speed travels as a raw float, and no range or finiteness check is made here.
     */
    public record SettingsRequest(float flySpeed, boolean nightVision) {
        public void write(FriendlyByteBuf buf) {
            buf.writeFloat(flySpeed);
            buf.writeBoolean(nightVision);
        }

        public static SettingsRequest read(FriendlyByteBuf buf) {
            return new SettingsRequest(buf.readFloat(), buf.readBoolean());
        }
    }

    /** Fly speed and night vision settings. */
    public record SettingsSync(float flySpeed, boolean nightVision) {
        /**
         * Same layout as SettingsRequest, a float then a boolean.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeFloat(flySpeed);
            buf.writeBoolean(nightVision);
        }

        public static SettingsSync read(FriendlyByteBuf buf) {
            return new SettingsSync(buf.readFloat(), buf.readBoolean());
        }
    }

    /** Clipboard history slot list. */
    public record ClipboardHistory(List<ClipboardHistory.Entry> entries) {
        /**
         * Slot index, name, three sizes and block count, all sent as is.
         */
        public record Entry(int index, String name, int sizeX, int sizeY, int sizeZ, long blocks) {
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(entries.size());
            for (Entry entry : entries) {
                buf.m_130130_(entry.index());
                str(buf, entry.name());
                buf.m_130130_(entry.sizeX());
                buf.m_130130_(entry.sizeY());
                buf.m_130130_(entry.sizeZ());
                buf.m_130103_(entry.blocks());
            }
        }

        /**
         * At most 64 slots are accepted.
         */
        public static ClipboardHistory read(FriendlyByteBuf buf) {
            int n = count(buf, 64);
            List<Entry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(new Entry(buf.m_130242_(), str(buf), buf.m_130242_(),
                        buf.m_130242_(), buf.m_130242_(), buf.m_130258_()));
            }
            return new ClipboardHistory(List.copyOf(list));
        }
    }

    /** Named positions in a dimension. */
    public record Bookmarks(List<Bookmarks.Entry> entries) {
        /**
         * A name and dimension string with a position.
         */
        public record Entry(String name, String dimension, BlockPos pos) {
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(entries.size());
            for (Entry entry : entries) {
                str(buf, entry.name());
                str(buf, entry.dimension());
                buf.m_130064_(entry.pos());
            }
        }

        /**
         * At most 256 bookmarks are accepted.
         */
        public static Bookmarks read(FriendlyByteBuf buf) {
            int n = count(buf, 256);
            List<Entry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(new Entry(str(buf), str(buf), buf.m_130135_()));
            }
            return new Bookmarks(List.copyOf(list));
        }
    }

    /** Header of a selection preview that is sent in parts. */
    public record SelectionPreviewInfo(int previewId, int revision, BlockPos min, int sizeX, int sizeY,
                                       int sizeZ, int parts) {
        /**
         * The part count is written last. PreviewPart messages carry the data for this preview id.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(previewId);
            buf.m_130130_(revision);
            buf.m_130064_(min);
            buf.m_130130_(sizeX);
            buf.m_130130_(sizeY);
            buf.m_130130_(sizeZ);
            buf.m_130130_(parts);
        }

        /**
         * The part count goes through count with the same 65536 bound that PreviewPart applies to
         * its own total. The sizes are not bounded here.
         */
        public static SelectionPreviewInfo read(FriendlyByteBuf buf) {
            return new SelectionPreviewInfo(buf.m_130242_(), buf.m_130242_(), buf.m_130135_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    count(buf, 65536));
        }
    }

    /** Cancels a running operation. */
    public record Cancel(long opId) {
        /**
         * Only the operation id, as a long.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130103_(opId);
        }

        public static Cancel read(FriendlyByteBuf buf) {
            return new Cancel(buf.m_130258_());
        }
    }
}
