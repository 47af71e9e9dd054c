/*
 * Describes a grid of resource cells with icons, values and colors, plus the pixel geometry a
 * renderer needs. parse builds it from a JSON payload of one to eight resources. width, height,
 * cellX and cellY derive the box and each cell's offset from columns, cell width, row height and
 * gap, and they center a short last row.
 */
package com.melvora.core.api.hud;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Strict grid spec for the resource compass HUD. */
public record ResourceCompassModel(List<Resource> resources, int columns, int cellWidth, boolean labels,
        boolean hideOnScreens, int accent, PresentationMedia media, Layout layout, int gap,
        HudPlateStyle plateStyle) {
    public enum Layout { BAR, CARDS }

    public ResourceCompassModel {
        // Copies the list, so later edits by the caller do not show; a null list or null entries
        // throw.
        resources = List.copyOf(resources);
    }

    public ResourceCompassModel(List<Resource> resources, int columns, int cellWidth, boolean labels,
            boolean hideOnScreens, int accent, PresentationMedia media, Layout layout, int gap) {
        this(resources, columns, cellWidth, labels, hideOnScreens, accent, media, layout, gap,
                HudPlateStyle.ROUNDED);
    }

    public ResourceCompassModel(List<Resource> resources, int columns, int cellWidth, boolean labels,
            boolean hideOnScreens, int accent, PresentationMedia media) {
        this(resources, columns, cellWidth, labels, hideOnScreens, accent, media, Layout.BAR, 4);
    }
    public record Resource(String id, String label, String value, String icon, int color, int accent) {
        public Resource(String id, String label, String value, String icon, int color) {
            this(id, label, value, icon, color, 0xff88d5bc);
        }
    }

    /**
     * Bar layouts put cells side by side with no gap, while the gap still separates rows in every
     * layout.
     */
    public int columnGap() { return layout == Layout.CARDS ? gap : 0; }
    public int width() {
        int count = Math.min(columns, resources.size());
        // E.g. 5 resources in 3 columns of 76 with card gap 4 give 3 * 76 + 2 * 4 = 236.
        return count * cellWidth + (count - 1) * columnGap();
    }
    public int rowHeight() { return labels ? 34 : 26; }
    public int height() {
        // Ceiling division: 5 resources in 3 columns make 2 rows, and unlabeled rows of 26 with
        // gap 4 give 52 + 4 + 2 = 58.
        int rows = (resources.size() + columns - 1) / columns;
        return rows * rowHeight() + (rows - 1) * gap + 2;
    }
    public int cellX(int index) {
        int row = index / columns;
        int count = Math.min(columns, resources.size() - row * columns);
        int rowWidth = count * cellWidth + (count - 1) * columnGap();
        // Centers a shorter last row: in the example above, index 4 sits in a row of 2 with width
        // 156, so x = (236 - 156) / 2 + 1 * 80 = 120.
        return (width() - rowWidth) / 2 + (index % columns) * (cellWidth + columnGap());
    }
    public int cellY(int index) { return (index / columns) * (rowHeight() + gap); }

    public static ResourceCompassModel parse(JsonObject p) {
        if (p == null || p.toString().length() > 8192) throw new IllegalArgumentException("Resource compass exceeds 8 KiB");
        ArrayList<Resource> resources = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        JsonArray list = p.has("resources") ? p.getAsJsonArray("resources") : new JsonArray();
        if (list.size() > 8) throw new IllegalArgumentException("At most eight resources");
        for (JsonElement raw : list) {
            JsonObject r = raw.getAsJsonObject();
            String id = GachaPresentation.text(r, "id", "", 48);
            // HashSet.add returns false for a repeated id, so duplicates fail along with ids
            // outside 1..48 letters, digits, _, . or -.
            if (!id.matches("[a-zA-Z0-9_.-]{1,48}") || !ids.add(id))
                throw new IllegalArgumentException("Unique resource id required");
            resources.add(new Resource(id, GachaPresentation.text(r, "label", id, 64),
                    GachaPresentation.text(r, "value", "0", 48),
                    GachaPresentation.resource(r, "icon", "dragonminez:textures/item/champions/icon_lumen.png"),
                    GachaPresentation.color(r, "color", "#E4EDF3"),
                    GachaPresentation.color(r, "accent", GachaPresentation.text(p, "accent", "#88D5BC", 16))));
        }
        // An empty list is rejected, and the message points to hiding the HUD instead.
        if (resources.isEmpty()) throw new IllegalArgumentException("At least one resource required; use hide to remove HUD");
        Layout layout;
        try {
            layout = Layout.valueOf(GachaPresentation.text(p, "layout", "bar", 16).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Resource layout must be bar or cards");
        }
        return new ResourceCompassModel(resources, GachaPresentation.integer(p, "columns", 3, 1, 6),
                GachaPresentation.integer(p, "cellWidth", 76, 64, 140),
                GachaPresentation.bool(p, "labels", false), GachaPresentation.bool(p, "hideOnScreens", true),
                GachaPresentation.color(p, "accent", "#88D5BC"), PresentationMedia.parse(p), layout,
                GachaPresentation.integer(p, "gap", 4, 2, 12),
                HudPlateStyle.parse(p, HudPlateStyle.ROUNDED));
    }
}
