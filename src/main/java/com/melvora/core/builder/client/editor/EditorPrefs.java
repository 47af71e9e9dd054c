/*
 * Keeps one lazily loaded set of editor preferences, read from and written to a pretty-printed
 * Gson JSON file in a config folder under the client's f_91069_ directory. get loads on first use
 * and returns the same object afterwards, so callers mutate it directly and call save to persist
 * it. A missing or unreadable file yields defaults. Loaded data passes through sanitize,
 * patternSpec and maskSpec turn the stored strings into protocol enums with fallbacks, and
 * optionsFor merges stored per-tool options with each tool's declared defaults.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Client preferences persisted between editor sessions (tool options, pattern, mask, presets). */
public final class EditorPrefs {
    /**
     * One weighted block-state entry in a pattern or preset; sanitize keeps its weight within 1 to
     * 100.
     */
    public static final class Entry {
        public String state;
        public int weight;
        public Entry(String state, int weight) { this.state = state; this.weight = weight; }
    }

    /**
     * HTML escaping is off, so characters such as '=' or '<' in state strings are written
     * literally in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static EditorPrefs instance;

    // A loaded file may set any of these to null; sanitize() restores usable values.
    public String tool = "select";
    public Map<String, Map<String, String>> options = new LinkedHashMap<>();
    public String patternMode = "RANDOM";
    public float patternScale = 1.0F;
    public List<Entry> pattern = new ArrayList<>(List.of(new Entry("minecraft:stone", 1)));
    public String maskMode = "NONE";
    public List<String> maskBlocks = new ArrayList<>();
    public List<String> recentBlocks = new ArrayList<>();
    public float flySpeed = 0.05F;
    public boolean nightVision = true;
    public boolean fluidsSolid = false;
    public float ghostAlpha = 0.62F;
    public boolean showHints = true;
    public boolean xray = true;
    public String symmetry = "none";
    public Map<String, List<Entry>> presets = new LinkedHashMap<>();

    /**
     * The first call reads the file, and every later call returns that instance, whose fields live
     * only in memory until save writes them.
     */
    public static EditorPrefs get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve("championsbuilder-client.json");
    }

    /**
     * Gson returns null for an empty file, which also ends in defaults, and any exception while
     * reading or parsing is swallowed the same way.
     */
    private static EditorPrefs load() {
        Path path = file();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                EditorPrefs prefs = GSON.fromJson(reader, EditorPrefs.class);
                if (prefs != null) return prefs.sanitize();
            } catch (Exception ignored) {
                // A corrupt preference file falls back to the defaults.
            }
        }
        return new EditorPrefs();
    }

    /**
     * Repairs a deserialized object in place and returns it. The pattern is refilled after blank
     * or null entries are removed, because that removal can empty a list that passed the first
     * check. Weights are bounded, so 0 becomes 1 and 250 becomes 100. patternMode and maskMode are
     * not checked here; patternSpec and maskSpec fall back when they are used.
     */
    private EditorPrefs sanitize() {
        if (options == null) options = new LinkedHashMap<>();
        if (pattern == null || pattern.isEmpty()) pattern = new ArrayList<>(List.of(new Entry("minecraft:stone", 1)));
        pattern.removeIf(entry -> entry == null || entry.state == null || entry.state.isBlank());
        if (pattern.isEmpty()) pattern.add(new Entry("minecraft:stone", 1));
        for (Entry entry : pattern) entry.weight = Math.max(1, Math.min(100, entry.weight));
        if (maskBlocks == null) maskBlocks = new ArrayList<>();
        if (recentBlocks == null) recentBlocks = new ArrayList<>();
        if (tool == null) tool = "select";
        // Any symmetry other than none, x, z or xz is reset to none.
        if (symmetry == null || !List.of("none", "x", "z", "xz").contains(symmetry)) symmetry = "none";
        if (presets == null) presets = new LinkedHashMap<>();
        // Presets whose entry list is null or empty are dropped, removing their names from the
        // map.
        presets.values().removeIf(entries -> entries == null || entries.isEmpty());
        // Clamp hand-edited values back into their supported ranges.
        flySpeed = Math.max(0.01F, Math.min(0.5F, flySpeed));
        ghostAlpha = Math.max(0.15F, Math.min(1.0F, ghostAlpha));
        return this;
    }

    /**
     * Creates the config folder if needed and overwrites the whole file with the current fields.
     * I/O errors are ignored, so a failed save leaves only the in-memory values changed.
     */
    public void save() {
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) { GSON.toJson(this, writer); }
        } catch (Exception ignored) {
            // Non-fatal: preferences are a convenience, never worth crashing the editor over.
        }
    }

    /**
     * The fallback is returned when the tool has no map, the key is absent, or the stored value is
     * null.
     */
    public String option(String tool, String key, String fallback) {
        Map<String, String> map = options.get(tool);
        String value = map == null ? null : map.get(key);
        return value == null ? fallback : value;
    }

    /**
     * Creates the tool's map on its first put, and insertion order is kept in the saved JSON.
     */
    public void put(String tool, String key, String value) {
        options.computeIfAbsent(tool, $ -> new LinkedHashMap<>()).put(key, value);
    }

    /** Resolves every option of a tool, using its declared default where none is stored. */
    public Map<String, String> optionsFor(ToolCatalog.Tool tool) {
        Map<String, String> resolved = new LinkedHashMap<>();
        for (ToolCatalog.Option option : tool.options()) {
            resolved.put(option.key(), option(tool.id(), option.key(), option.def()));
        }
        return resolved;
    }

    /**
     * Entries are copied in list order, and an unknown or null patternMode becomes RANDOM.
     */
    public BuilderMessages.PatternSpec patternSpec() {
        List<BuilderMessages.PatternSpec.Entry> entries = new ArrayList<>();
        for (Entry entry : pattern) entries.add(new BuilderMessages.PatternSpec.Entry(entry.state, entry.weight));
        BuilderProtocol.PatternMode mode;
        try {
            mode = BuilderProtocol.PatternMode.valueOf(patternMode);
        } catch (Exception unknown) {
            mode = BuilderProtocol.PatternMode.RANDOM;
        }
        return new BuilderMessages.PatternSpec(mode, entries, patternScale);
    }

    /**
     * An unknown or null maskMode becomes NONE. The block list is copied, so later edits to
     * maskBlocks do not change the returned spec.
     */
    public BuilderMessages.MaskSpec maskSpec() {
        BuilderProtocol.MaskMode mode;
        try {
            mode = BuilderProtocol.MaskMode.valueOf(maskMode);
        } catch (Exception unknown) {
            mode = BuilderProtocol.MaskMode.NONE;
        }
        // A block mask without any blocks falls back to no mask.
        if ((mode == BuilderProtocol.MaskMode.ONLY || mode == BuilderProtocol.MaskMode.EXCEPT)
                && maskBlocks.isEmpty()) mode = BuilderProtocol.MaskMode.NONE;
        return new BuilderMessages.MaskSpec(mode, List.copyOf(maskBlocks));
    }

    /**
     * Moves the state to the front, removing any earlier copy, and keeps at most 18 entries, so
     * adding a new state to a full list drops the one at the end.
     */
    public void remember(String state) {
        recentBlocks.remove(state);
        recentBlocks.add(0, state);
        while (recentBlocks.size() > 18) recentBlocks.remove(recentBlocks.size() - 1);
    }
}
