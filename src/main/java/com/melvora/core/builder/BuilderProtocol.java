/*
 * Collects the constants both ends of the Builder channel share: the channel version, byte limits,
 * operation ids for each direction, flag bits, enums of request kinds and states, and string keys
 * for tools and options. Client-to-server ids run from 1 to 12 and server-to-client ids from 101
 * to 117, so the two ranges do not overlap. None of these types hold state, and the nested classes
 * with private constructors only group string keys.
 */
package com.melvora.core.builder;

/**
 * Builder wire protocol constants: channel version, payload limits, operation ids, flags and the
 * tool and option keys.
 */
public final class BuilderProtocol {
    private BuilderProtocol() {}

    /**
     * BuilderNetwork.accepts compares this with the peer's version. A peer with a different value
     * is refused unless it reports the channel absent or vanilla.
     */
    public static final String CHANNEL_VERSION = "1";
    public static final int CLIENT_VERSION = 1;
    /**
     * BuilderNetwork.sendToServer drops larger requests, and the serverbound decoder reads at most
     * this many payload bytes.
     */
    public static final int MAX_C2S_PAYLOAD = 30_000;
    /**
     * 512 × 1024 = 524,288 bytes.
     */
    public static final int MAX_S2C_PAYLOAD = 512 * 1024;
    /**
     * 24 × 1024 = 24,576 bytes, which is below MAX_C2S_PAYLOAD.
     */
    public static final int UPLOAD_CHUNK = 24 * 1024;
    public static final int MAX_STRING = 256;
    public static final int MAX_PATH = 512;
    public static final int MAX_LIST = 4096;

    // Client → server operation IDs.
    public static final int C_HELLO = 1;
    /**
     * Each id is sent as the op of a Serverbound message and handed unchanged to the backend, so
     * ids must stay unique among the client ids.
     */
    public static final int C_EDITOR = 2;
    public static final int C_SELECTION = 3;
    public static final int C_CLIPBOARD = 4;
    public static final int C_PLACE = 5;
    public static final int C_TOOL = 6;
    public static final int C_STROKE = 7;
    public static final int C_HISTORY = 8;
    public static final int C_CANCEL = 9;
    public static final int C_LIBRARY = 10;
    public static final int C_UPLOAD = 11;
    public static final int C_SETTINGS = 12;

    // Server → client operation IDs.
    public static final int S_CAPABILITY = 101;
    /**
     * BuilderBridge itself sends S_CAPABILITY, answering C_HELLO when no backend is registered,
     * and S_NOTICE when a backend throws.
     */
    public static final int S_SELECTION = 102;
    public static final int S_CLIPBOARD = 103;
    public static final int S_PREVIEW = 104;
    public static final int S_OPERATION = 105;
    public static final int S_HISTORY = 106;
    public static final int S_LIBRARY = 107;
    public static final int S_THUMBNAIL = 108;
    public static final int S_NOTICE = 109;
    public static final int S_UPLOAD = 110;
    public static final int S_SETTINGS = 111;
    public static final int S_OPEN_EDITOR = 112;
    public static final int S_CLIPBOARD_HISTORY = 113;
    public static final int S_ANALYSIS = 114;
    public static final int S_BOOKMARKS = 115;
    public static final int S_SELECTION_PREVIEW_INFO = 116;
    public static final int S_SELECTION_PREVIEW_PART = 117;

    // Placement flag bits.
    public static final int PLACE_AIR = 1;
    /**
     * Each placement flag is a distinct single bit, so flags combine with OR; PLACE_AIR |
     * PLACE_ENTITIES is 3, and testing one uses AND.
     */
    public static final int PLACE_ENTITIES = 1 << 1;
    public static final int PLACE_BIOMES = 1 << 2;
    public static final int PLACE_KEEP_EXISTING = 1 << 3;
    public static final int PLACE_UPDATE_NEIGHBORS = 1 << 4;
    public static final int PLACE_BLOCK_ENTITIES = 1 << 5;

    // Feature flag bits.
    public static final int FEATURE_UPLOAD = 1;
    /**
     * Feature bits combine the same way; FEATURE_UPLOAD | FEATURE_BIOMES is 5.
     */
    public static final int FEATURE_DELETE_LIBRARY = 1 << 1;
    public static final int FEATURE_BIOMES = 1 << 2;
    public static final int FEATURE_ENTITIES = 1 << 3;

    public enum SelectionKind {
        SET_BOX,
        ADD_BOX,
        SUBTRACT_BOX,
        CLEAR,
        SHIFT,
        EXPAND,
        CONTRACT,
        MAGIC,
        ALL_CLIPBOARD,
        RESIZE_FACE,
        PAINT
    }

    public enum ClipboardKind { COPY, CUT, CLEAR, LOAD_FILE, REQUEST_PREVIEW, RESTORE,
        PREVIEW_SELECTION }

    public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }

    public enum StrokePhase { BEGIN, POINTS, END }

    public enum HistoryKind { UNDO, REDO, JUMP, CLEAR }

    public enum LibraryKind { LIST, LOAD, SAVE, DELETE, MKDIR, RENAME, THUMBNAIL }

    public enum UploadKind { BEGIN, CHUNK, END, ABORT }

    public enum OperationState { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * BuilderBridge sends ERROR with the generic rejection notice when a backend throws.
     */
    public enum NoticeLevel { INFO, SUCCESS, WARNING, ERROR }

    public enum UploadState { ACCEPTED, RECEIVING, STORED, REJECTED }

    /**
     * Tool keys are lowercase strings. PLACE_BLOCK holds "place", so the constant name and its
     * value differ.
     */
    public static final class Tools {
        private Tools() {}

        public static final String SELECT = "select";
        public static final String MAGIC_SELECT = "magic_select";
        public static final String MOVE = "move";
        public static final String PASTE = "paste";
        public static final String PLACE_BLOCK = "place";
        public static final String BULLDOZER = "bulldozer";
        public static final String BRUSH_SPHERE = "brush_sphere";
        public static final String BRUSH_CYLINDER = "brush_cylinder";
        public static final String BRUSH_CUBE = "brush_cube";
        public static final String PAINT = "paint";
        public static final String SMOOTH = "smooth";
        public static final String ERODE = "erode";
        public static final String DILATE = "dilate";
        public static final String RAISE = "raise";
        public static final String LOWER = "lower";
        public static final String FLATTEN = "flatten";
        public static final String FILL = "fill";
        public static final String REPLACE = "replace";
        public static final String PATH = "path";
        public static final String STACK = "stack";
        public static final String TINKER = "tinker";
        public static final String BIOME = "biome";
        public static final String RULER = "ruler";
        public static final String SET = "set";
        public static final String DELETE = "delete";
        public static final String HOLLOW = "hollow";
        public static final String WALLS = "walls";
        public static final String OUTLINE = "outline";
        public static final String NATURALIZE = "naturalize";
        public static final String FIX_LIGHT = "fix_light";
        public static final String SHAPE = "shape";
        public static final String TEXT = "text";
        public static final String EXTRUDE = "extrude";
        public static final String STAMP = "stamp";
        public static final String PAINT_SELECT = "paint_select";
        public static final String ANALYZE = "analyze";
        public static final String BOOKMARK = "bookmark";

    }

    /**
     * HOLLOW, BIOME, SHAPE and TEXT here hold the same strings as the tool keys of those names.
     */
    public static final class Options {
        private Options() {}

        public static final String RADIUS = "radius";
        public static final String HEIGHT = "height";
        public static final String STRENGTH = "strength";
        public static final String HOLLOW = "hollow";
        public static final String FALLOFF = "falloff";
        public static final String TARGET_Y = "target_y";
        public static final String COUNT = "count";
        public static final String SPACING = "spacing";
        public static final String STATE = "state";
        public static final String BIOME = "biome";
        public static final String SHAPE = "shape";
        public static final String THICKNESS = "thickness";
        public static final String TEXT = "text";
        public static final String AXIS = "axis";
        public static final String LIMIT = "limit";
        public static final String SIMILAR = "similar";
        public static final String DIAGONAL = "diagonal";
        public static final String SEED = "seed";
        public static final String AIR = "air";
        public static final String SURFACE = "surface";
        public static final String UPDATE = "update";
        public static final String RANDOM_ROTATION = "random_rotation";
        public static final String RANDOM_FLIP = "random_flip";
        public static final String MODE = "mode";
        public static final String NAME = "name";

    }

    public enum PatternMode { RANDOM, NOISE, GRADIENT_Y, CHECKER }

    public enum MaskMode { NONE, ONLY, EXCEPT, AIR, SOLID, SURFACE }

    public enum SaveFormat { SPONGE_V3, LITEMATIC, STRUCTURE_NBT }
}
