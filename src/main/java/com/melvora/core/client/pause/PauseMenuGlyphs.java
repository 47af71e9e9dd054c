/*
 * Lazily reads a json list of glyph names and turns each name's index into a pixel offset in the
 * atlas, filling rows left to right. cell, has, width and height all call ensure first, so the map
 * is built on first use. While the map is empty, because the json is missing or bad, it is rebuilt
 * at most once every five seconds, and the failure is logged only once.
 */
package com.melvora.core.client.pause;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pause menu glyph atlas, with cell positions read from its json map.
 */
final class PauseMenuGlyphs {
    static final ResourceLocation ATLAS = new ResourceLocation("championscore", "textures/gui/pause_menu/glyphs.png");
    private static final ResourceLocation MAP = new ResourceLocation("championscore", "pause_menu/glyphs.json");
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/PauseMenu");

    /** Glyph name -> {x, y} in the atlas. */
    private static Map<String, int[]> cells;
    /**
     * Used until a json map supplies or derives the atlas size; a failed or missing load keeps the
     * last values.
     */
    private static int width = 128;
    private static int height = 96;
    /**
     * Util millis of the last load attempt, which throttles retries.
     */
    private static long triedAt;
    private static boolean warned;

    private PauseMenuGlyphs() {
    }

    /** The atlas cell of a named glyph, or null when the atlas lacks it. */
    static int[] cell(String name) {
        ensure();
        return name == null ? null : cells.get(name);
    }

    static boolean has(String name) {
        return cell(name) != null;
    }

    static int width() {
        ensure();
        return width;
    }

    static int height() {
        ensure();
        return height;
    }

    private static void ensure() {
        if (cells != null && !cells.isEmpty()) {
            return;
        }
        long now = Util.m_137550_();
        if (cells != null && now - triedAt < 5_000L) {
            return; // a bad map is retried every few seconds, not every frame
        }
        triedAt = now;
        Map<String, int[]> map = new HashMap<>();
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(MAP);
            if (resource.isPresent()) {
                try (Reader reader = resource.get().m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    int cell = json.has("cell") ? json.get("cell").getAsInt() : 16;
                    // Clamped to at least 1 so the modulo and division below never divide by zero.
                    int columns = Math.max(1, json.has("columns") ? json.get("columns").getAsInt() : 8);
                    JsonArray names = json.getAsJsonArray("glyphs");
                    for (int i = 0; i < names.size(); i++) {
                        // With cell 16 and 8 columns, the glyph at index 10 lands at x = (10 % 8)
                        // * 16 = 32 and y = (10 / 8) * 16 = 16.
                        map.put(names.get(i).getAsString(), new int[]{(i % columns) * cell, (i / columns) * cell});
                    }
                    // Ceiling division: 10 names in 8 columns give 2 rows.
                    int rows = (names.size() + columns - 1) / columns;
                    width = json.has("width") ? json.get("width").getAsInt() : columns * cell;
                    height = json.has("height") ? json.get("height").getAsInt() : rows * cell;
                }
            }
        } catch (Exception failure) {
            if (!warned) {
                LOGGER.warn("Could not read the pause menu glyph map {}", MAP, failure);
            }
            warned = true;
        }
        // Stored even when empty, so later calls wait out the five-second throttle instead of
        // reloading every frame.
        cells = map;
    }
}
