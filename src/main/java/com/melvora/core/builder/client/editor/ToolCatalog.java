/*
 * Holds the editor's fixed table of tools and looks them up by id. Each Tool pairs an id and icon
 * with a group number, a Kind, pattern and mask flags, and an ordered list of Options. Options are
 * built only through small factories that fill the numeric fields a widget type does not use with
 * zeros, and the choices with an empty list. Defaults are kept as strings whatever the widget. get
 * scans TOOLS in order and falls back to the first entry, so the list's order is part of its
 * contract.
 */
package com.melvora.core.builder.client.editor;

import java.util.List;

/**
 * Static description of every editor tool and its live controls.
 */
public final class ToolCatalog {

    /**
     * Several ids share one Kind: STROKE covers place, every group 3 brush and biome, and CLICK
     * covers shape, text and fill.
     */
    public enum Kind { SELECT, MAGIC, MOVE, PASTE, STACK, STROKE, CLICK, PATH, RULER, TINKER,
        REPLACE, EXTRUDE, PAINT_SELECT }

    /**
     * Private and never called, so the class only serves as a holder for static members.
     */
    private ToolCatalog() {}

    /** Control widget type for an option. */
    public enum Type { SLIDER, TOGGLE, CHOICE, TEXT, BIOME }

    /**
     * One live option. {@code def} and the numeric fields are used according to its {@link Type}.
     */
    public record Option(String key, Type type, float min, float max, float step, String def,
            List<String> choices) {

        /**
         * The float default is turned into a string by trim, so whole values lose their fraction:
         * 4 becomes "4" and 0.35f becomes "0.35".
         */
        static Option slider(String key, float min, float max, float step, float def) {
            return new Option(key, Type.SLIDER, min, max, step, trim(def), List.of());
        }

        /**
         * A toggle is a 0 to 1 range with step 1, and its default is stored as "true" or "false".
         */
        static Option toggle(String key, boolean def) {
            return new Option(key, Type.TOGGLE, 0, 1, 1, Boolean.toString(def), List.of());
        }

        /**
         * The default is stored as given and is not checked against the choices; in this table
         * each default is one of its own choices. List.of copies the varargs array into an
         * unmodifiable list and rejects null entries.
         */
        static Option choice(String key, String def, String... choices) {
            return new Option(key, Type.CHOICE, 0, 0, 0, def, List.of(choices));
        }

        /**
         * Free text with no range or choices; text uses this with the default "CHAMPIONS".
         */
        static Option text(String key, String def) {
            return new Option(key, Type.TEXT, 0, 0, 0, def, List.of());
        }

        /**
         * The default is a namespaced biome id string such as "minecraft:plains".
         */
        static Option biome(String key, String def) {
            return new Option(key, Type.BIOME, 0, 0, 0, def, List.of());
        }

        /**
         * Formats a float default for the string def field.
         */
        private static String trim(float value) {
            // Math.rint returns the value unchanged only when it is already whole. So 96f takes
            // the int branch and gives "96", -16f gives "-16", and 1.5f takes the Float.toString
            // branch and gives "1.5".
            return value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value);
        }
    }

    /**
     * The group values in TOOLS run from 0 to 4 and follow the list order, matching the section
     * comments there. In every entry the icon string equals the id.
     */
    public record Tool(String id, String icon, int group, Kind kind, boolean pattern, boolean mask,
            List<Option> options) {}

    /**
     * One shared instance is reused by brush_sphere, brush_cylinder, brush_cube, paint, erode and
     * dilate. Tools that need another range or default, such as smooth with default 5, declare
     * their own slider under the same "radius" key.
     */
    private static final Option RADIUS = Option.slider("radius", 1, 48, 1, 4);
    /**
     * Shared by the sphere, cylinder and cube brushes, paint, smooth, erode, dilate and flatten.
     * raise and lower declare their own "spacing" slider with a default of 0.5.
     */
    private static final Option SPACING = Option.slider("spacing", 0.1f, 1.5f, 0.05f, 0.35f);

    /**
     * An unmodifiable list of 28 tools with unique ids. Entry 0, "select", is also the result get
     * gives for any unknown id, so it must stay first.
     */
    public static final List<Tool> TOOLS = List.of(
            // Selection.
            new Tool("select", "select", 0, Kind.SELECT, false, false, List.of()),
            new Tool("magic_select", "magic_select", 0, Kind.MAGIC, false, false, List.of(
                    Option.choice("similar", "block", "block", "state", "solid"),
                    Option.toggle("diagonal", false),
                    Option.choice("limit", "250000", "10000", "50000", "250000", "1000000", "2000000"),
                    Option.slider("radius", 16, 256, 8, 96))),
            new Tool("paint_select", "paint_select", 0, Kind.PAINT_SELECT, false, false,
                    List.of(Option.slider("radius", 1, 32, 1, 4), Option.toggle("solid", true))),

            // Edit (act on the current selection).
            new Tool("move", "move", 1, Kind.MOVE, false, true,
                    List.of(Option.toggle("air", true), Option.toggle("copy", false),
                            Option.toggle("entities", false))),
            new Tool("paste", "paste", 1, Kind.PASTE, false, true,
                    List.of(Option.toggle("air", false), Option.toggle("block_entities", true),
                            Option.toggle("entities", false), Option.toggle("keep", false),
                            Option.toggle("ground", true), Option.toggle("random_rotation", false),
                            Option.toggle("random_flip", false))),
            // Repeat the selection: count copies at the given spacing.
            new Tool("stack", "stack", 1, Kind.STACK, false, true,
                    List.of(Option.slider("count", 1, 64, 1, 2),
                            Option.slider("spacing", -16, 64, 1, 0), Option.toggle("air", false),
                            Option.toggle("shift", false))),

            new Tool("place", "place", 2, Kind.STROKE, true, false, List.of()),
            new Tool("shape", "shape", 2, Kind.CLICK, true, true, List.of(
                    Option.choice("shape", "sphere", "sphere", "ellipsoid", "cylinder", "cone",
                            "pyramid", "cube", "torus", "dome"),
                    Option.slider("radius", 1, 64, 1, 6), Option.slider("height", 1, 128, 1, 12),
                    Option.slider("thickness", 1, 16, 1, 1), Option.toggle("hollow", false),
                    Option.choice("axis", "y", "y", "x", "z"), Option.toggle("center", false))),
            new Tool("text", "text", 2, Kind.CLICK, true, true, List.of(
                    Option.text("text", "CHAMPIONS"), Option.slider("height", 1, 8, 1, 1),
                    Option.slider("thickness", 1, 8, 1, 1))),
            new Tool("path", "path", 2, Kind.PATH, true, true, List.of(
                    Option.slider("radius", 0.5f, 16, 0.5f, 1.5f), Option.toggle("hollow", false),
                    Option.slider("thickness", 1, 8, 1, 1))),
            new Tool("fill", "fill", 2, Kind.CLICK, true, true, List.of(
                    Option.choice("limit", "500000", "10000", "100000", "500000", "2000000"),
                    Option.slider("radius", 4, 256, 4, 64),
                    Option.choice("axis", "down", "down", "all"),
                    Option.toggle("diagonal", false))),
            new Tool("replace", "replace", 2, Kind.REPLACE, true, true, List.of()),
            new Tool("extrude", "extrude", 2, Kind.EXTRUDE, false, true, List.of(
                    Option.slider("count", 1, 64, 1, 1),
                    Option.choice("similar", "block", "block", "solid"),
                    Option.toggle("diagonal", false),
                    Option.choice("limit", "20000", "1000", "5000", "20000", "100000"))),

            // Paint / sculpt / terrain / tile brushes (hold-and-drag).
            new Tool("brush_sphere", "brush_sphere", 3, Kind.STROKE, true, true,
                    List.of(RADIUS, SPACING)),
            new Tool("brush_cylinder", "brush_cylinder", 3, Kind.STROKE, true, true,
                    List.of(RADIUS, Option.slider("height", 1, 64, 1, 5), SPACING)),
            new Tool("brush_cube", "brush_cube", 3, Kind.STROKE, true, true,
                    List.of(RADIUS, SPACING)),
            new Tool("paint", "paint", 3, Kind.STROKE, true, true, List.of(RADIUS, SPACING)),
            new Tool("smooth", "smooth", 3, Kind.STROKE, false, true, List.of(
                    Option.slider("radius", 1, 48, 1, 5), Option.slider("strength", 1, 6, 1, 2),
                    SPACING)),
            new Tool("erode", "erode", 3, Kind.STROKE, false, true,
                    List.of(RADIUS, Option.slider("strength", 1, 6, 1, 1), SPACING)),
            new Tool("dilate", "dilate", 3, Kind.STROKE, false, true,
                    List.of(RADIUS, Option.slider("strength", 1, 6, 1, 1), SPACING)),
            new Tool("raise", "raise", 3, Kind.STROKE, false, true, List.of(
                    Option.slider("radius", 1, 48, 1, 6), Option.slider("strength", 1, 16, 1, 1),
                    Option.slider("spacing", 0.1f, 1.5f, 0.05f, 0.5f))),
            new Tool("lower", "lower", 3, Kind.STROKE, false, true, List.of(
                    Option.slider("radius", 1, 48, 1, 6), Option.slider("strength", 1, 16, 1, 1),
                    Option.slider("spacing", 0.1f, 1.5f, 0.05f, 0.5f))),
            new Tool("flatten", "flatten", 3, Kind.STROKE, false, true,
                    List.of(Option.slider("radius", 1, 48, 1, 6), SPACING)),
            new Tool("bulldozer", "bulldozer", 3, Kind.STROKE, false, true,
                    List.of(Option.slider("radius", 1, 48, 1, 3),
                            Option.choice("shape", "sphere", "sphere", "cube"))),
            new Tool("stamp", "stamp", 3, Kind.STROKE, false, true, List.of(
                    Option.slider("spacing", 2, 64, 1, 8), Option.toggle("random_rotation", true),
                    Option.toggle("random_flip", false), Option.toggle("air", false))),

            new Tool("tinker", "tinker", 4, Kind.TINKER, false, false, List.of()),
            new Tool("biome", "biome", 4, Kind.STROKE, false, false,
                    List.of(Option.biome("biome", "minecraft:plains"),
                            Option.slider("radius", 1, 64, 1, 8))),
            new Tool("ruler", "ruler", 4, Kind.RULER, false, false, List.of()));

    /** Returns the tool with the given id, or the first tool if none matches. */
    public static Tool get(String id) {
        // A linear scan; with unique ids at most one entry can match, and the first match wins.
        for (Tool tool : TOOLS) {
            // The call is made on the stored id, not on the argument, so a null argument just
            // fails to match and does not throw.
            if (tool.id().equals(id)) {
                return tool;
            }
        }
        // Reached for an unknown or null id, for example get("nope") returns the select tool.
        // TOOLS is never empty, so the result is never null.
        return TOOLS.get(0);
    }
}
