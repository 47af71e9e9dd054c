/*
 * Turns the "artifact" member of a portal JSON object into an immutable snapshot of equipment
 * slots, item sets, stats, the selected artifact, action links and workshop data, throwing
 * IllegalArgumentException at the first rule the payload breaks. parse is the entry point: it
 * checks size and version, then reads slots, sets, the selection and action links in that order,
 * because later sections are validated against earlier ones. Actions need the slots and the
 * selection, and the workshop needs the actions. Scalar fields go through GachaPresentation
 * readers, while the private helpers here enforce ID syntax, uniqueness, allowed choices and array
 * bounds.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Validated artifact presentation parsed from a portal payload. */
public record ArtifactPresentation(
        boolean present,
        boolean readOnly,
        String owner,
        List<Slot> slots,
        List<ArtifactSet> sets,
        List<Stat> stats,
        Selected selected,
        List<ActionLink> actions,
        String portrait,
        String profileLabel,
        ArtifactWorkshop workshop) {

    /**
     * Limit on the UTF-8 size of the serialized artifact object; 49,152 is 48 × 1024, the 48 KiB
     * named in parse's error message.
     */
    public static final int MAX_BYTES = 49_152;
    /**
     * Six slots is the sum of the per-family caps that parse enforces: four fundamental plus two
     * ornamental.
     */
    public static final int MAX_SLOTS = 6;
    /**
     * These caps bound array lengths through array(), which throws as soon as an array is longer
     * than its cap.
     */
    public static final int MAX_SETS = 16;
    public static final int MAX_STATS = 32;
    public static final int MAX_SUBATTRIBUTES = 6;
    public static final int MAX_ACTIONS = 16;

    /**
     * Builds a presentation without workshop data by delegating with ArtifactWorkshop.EMPTY, so
     * workshop() is never null on this path.
     */
    public ArtifactPresentation(
            boolean present,
            boolean readOnly,
            String owner,
            List<Slot> slots,
            List<ArtifactSet> sets,
            List<Stat> stats,
            Selected selected,
            List<ActionLink> actions,
            String portrait,
            String profileLabel) {
        this(
                present,
                readOnly,
                owner,
                slots,
                sets,
                stats,
                selected,
                actions,
                portrait,
                profileLabel,
                ArtifactWorkshop.EMPTY);
    }

    /**
     * Supplies the same default hologram portrait that parse uses, plus an empty profile label,
     * then goes through the ten-argument constructor.
     */
    public ArtifactPresentation(
            boolean present,
            boolean readOnly,
            String owner,
            List<Slot> slots,
            List<ArtifactSet> sets,
            List<Stat> stats,
            Selected selected,
            List<ActionLink> actions) {
        this(
                present,
                readOnly,
                owner,
                slots,
                sets,
                stats,
                selected,
                actions,
                "championscore:textures/gui/portals/artifact_hologram_v1.png",
                "");
    }

    /**
     * Returned by parse when the root has no artifact member: present is false, readOnly is true,
     * there is no selection and every list is empty.
     */
    public static final ArtifactPresentation EMPTY = new ArtifactPresentation(
            false, true, "", List.of(), List.of(), List.of(), null, List.of());

    public record Slot(
            String id,
            String label,
            String family,
            boolean special,
            String artifactId,
            String entryId,
            String title,
            String icon,
            int tier,
            boolean locked,
            String reason) {

        /**
         * A slot is occupied whenever artifactId is non-empty; parse relies on this to require
         * vacant targets for equip and occupied targets for unequip.
         */
        public boolean occupied() { return !artifactId.isEmpty(); }
    }

    public record ArtifactSet(
            String id,
            String label,
            String family,
            String icon,
            int color,
            int pieces,
            int requiredPieces,
            boolean active,
            List<SetBonus> bonuses) {

        /**
         * Copying makes the bonus list immutable; List.copyOf also rejects a null list or null
         * elements with NullPointerException.
         */
        public ArtifactSet { bonuses = List.copyOf(bonuses); }
    }

    /**
     * Each bonus carries its own piece threshold, which parse defaults to the owning set's
     * requiredPieces and checks against the set's pieces when the bonus is active.
     */
    public record SetBonus(
            String id,
            int requiredPieces,
            boolean active,
            String description) {
    }

    /** A non-blank display string takes precedence over the numeric value. */
    public record Stat(
            String id,
            String label,
            String display,
            double value,
            String unit,
            String context,
            String icon,
            int color,
            String baseDisplay,
            String bonusDisplay,
            String description) {

        /**
         * Shorter form for stats without base, bonus or description text; those three fields
         * become empty strings.
         */
        public Stat(String id, String label, String display, double value, String unit, String context, String icon, int color) {
            this(id, label, display, value, unit, context, icon, color, "", "", "");
        }

        /** Formats the value for the given language, falling back to en_us for unsupported languages. */
        public String valueText(String languageCode) {
            if (!display.isBlank()) return display;
            // Text-unit stats have no numeric rendering, so a blank display yields a dash.
            if (unit.equals("text")) return "-";
            String language = PresentationMedia.LANGUAGES.contains(languageCode) ? languageCode : "en_us";
            NumberFormat formatter = NumberFormat.getNumberInstance(
                    Locale.forLanguageTag(language.replace('_', '-')));
            // At most six fraction digits are kept, rounded by the formatter's default mode:
            // 0.1234567 becomes 0.123457, and 1234.5 in en_us gives 1,234.5.
            formatter.setMaximumFractionDigits(6);
            // Locales that group digits with a no-break or narrow no-break space get ordinary
            // spaces instead.
            String formatted = formatter.format(value).replace('\u202F', ' ').replace('\u00A0', ' ');
            // Only the percent unit adds a suffix: 12.5 in percent renders as 12.5%, while flat
            // values get no suffix.
            return formatted + (unit.equals("percent") ? "%" : "");
        }
    }

    /**
     * Detailed view of one artifact; parse checks its setId against the parsed sets, and its
     * family and tier against any slot holding the same id.
     */
    public record Selected(
            String id,
            String entryId,
            String title,
            String description,
            String family,
            String setId,
            String rarity,
            int tier,
            String icon,
            String artwork,
            List<Stat> stats,
            Evolution evolution,
            List<Subattribute> subattributes) {

        public Selected { stats = List.copyOf(stats); subattributes = List.copyOf(subattributes); }
    }

    /**
     * parse keeps level within maxLevel and unlockedSlots within maxSlots.
     */
    public record Evolution(int level, int maxLevel, int unlockedSlots, int maxSlots, String description) {}

    /**
     * stat is non-null exactly when state is revealed, a rule that selected() enforces.
     */
    public record Subattribute(String id, String state, int unlockLevel, Stat stat) {}

    /**
     * Empty strings mark absent references; quantity is 0 except on reveal links, which carry 1 to
     * 6.
     */
    public record ActionLink(
            String id,
            String operation,
            String actionId,
            String entryId,
            String slotId,
            String subattributeId,
            int quantity) {
    }

    /**
     * Only the top-level lists are copied here; selected and workshop are stored as given, and
     * those records copy their own lists.
     */
    public ArtifactPresentation {
        slots = List.copyOf(slots);
        sets = List.copyOf(sets);
        stats = List.copyOf(stats);
        actions = List.copyOf(actions);
    }

    public static ArtifactPresentation parse(JsonObject presentation) {
        if (presentation == null) throw new IllegalArgumentException("Portal root required");
        // A root without an artifact member is not an error; it yields the shared EMPTY value.
        if (!presentation.has("artifact")) return EMPTY;
        JsonObject root = object(presentation.get("artifact"), "artifact");
        // Size is measured on the re-serialized JSON in UTF-8 bytes, so non-ASCII characters count
        // as more than one byte toward MAX_BYTES.
        byte[] serialized = root.toString().getBytes(StandardCharsets.UTF_8);
        if (serialized.length > MAX_BYTES) throw new IllegalArgumentException("Artifact presentation exceeds 48 KiB");

        // Called only for its checking effect: every numeric argument is 1 and the result is
        // discarded, so only version 1 passes.
        GachaPresentation.integer(root, "version", 1, 1, 1);
        List<Slot> slots = new ArrayList<>();
        Set<String> slotIds = new HashSet<>();
        // Tracks artifact ids across slots so that one artifact cannot sit in two slots; vacant
        // slots with an empty artifactId are exempt.
        Set<String> assignedArtifacts = new HashSet<>();
        for (JsonElement element : array(root, "slots", MAX_SLOTS)) {
            JsonObject json = object(element, "slot");
            String id = uniqueId(json, slotIds);
            String artifactId = reference(json, "artifactId");
            if (!artifactId.isEmpty() && !assignedArtifacts.add(artifactId)) {
                throw new IllegalArgumentException("Artifact equipped more than once");
            }
            slots.add(new Slot(
                    id,
                    GachaPresentation.text(json, "label", id, 80),
                    family(json),
                    GachaPresentation.bool(json, "special", false),
                    artifactId,
                    reference(json, "entryId"),
                    GachaPresentation.text(json, "title", "", 100),
                    GachaPresentation.resource(json, "icon", ""),
                    GachaPresentation.integer(json, "tier", 0, 0, 6),
                    GachaPresentation.bool(json, "locked", false),
                    GachaPresentation.text(json, "reason", "", 160)));
        }
        // Family counts are checked only after the loop: six fundamental slots pass MAX_SLOTS but
        // fail here.
        long fundamentalSlots = slots.stream().filter(slot -> slot.family().equals("fundamental")).count();
        long ornamentalSlots = slots.stream().filter(slot -> slot.family().equals("ornamental")).count();
        if (fundamentalSlots > 4 || ornamentalSlots > 2) {
            throw new IllegalArgumentException("Artifact slots exceed fixed family capacity (4 fundamental, 2 ornamental)");
        }

        List<ArtifactSet> sets = new ArrayList<>();
        Set<String> setIds = new HashSet<>();
        for (JsonElement element : array(root, "sets", MAX_SETS)) {
            JsonObject json = object(element, "set");
            String id = uniqueId(json, setIds);
            String family = family(json);
            // Any family other than ornamental gets capacity 4, and family() admits only the two
            // values. requiredPieces defaults to this capacity, so an ornamental set needs 2
            // pieces unless the payload says otherwise.
            int familyCapacity = family.equals("ornamental") ? 2 : 4;
            int pieces = GachaPresentation.integer(json, "pieces", 0, 0, familyCapacity);
            int requiredPieces = GachaPresentation.integer(json, "requiredPieces", familyCapacity, 1, familyCapacity);
            boolean active = GachaPresentation.bool(json, "active", false);
            // Example: an ornamental set with pieces 1 and the default requiredPieces 2 may not be
            // marked active.
            if (active && pieces < requiredPieces) throw new IllegalArgumentException("Active set lacks pieces");
            List<SetBonus> bonuses = new ArrayList<>();
            Set<String> bonusIds = new HashSet<>();
            // Each set may list at most four bonuses, and bonus ids need only be unique within
            // their own set.
            for (JsonElement bonusElement : array(json, "bonuses", 4)) {
                JsonObject bonus = object(bonusElement, "set bonus");
                String bonusId = uniqueId(bonus, bonusIds);
                // On a fundamental set with 3 pieces, an active 2-piece bonus passes, but an
                // active 4-piece bonus throws.
                int bonusRequired = GachaPresentation.integer(bonus, "requiredPieces", requiredPieces, 1, familyCapacity);
                boolean bonusActive = GachaPresentation.bool(bonus, "active", false);
                if (bonusActive && pieces < bonusRequired) throw new IllegalArgumentException("Active bonus lacks pieces");
                bonuses.add(new SetBonus(
                        bonusId, bonusRequired, bonusActive,
                        GachaPresentation.text(bonus, "description", "", 1_200)));
            }
            sets.add(new ArtifactSet(
                    id, GachaPresentation.text(json, "label", id, 80), family, GachaPresentation.resource(json, "icon", ""),
                    GachaPresentation.color(json, "color", "#50E3EF"), pieces, requiredPieces, active, bonuses));
        }

        // The selection is optional and is parsed before the actions, because most action kinds
        // require it.
        Selected selected = root.has("selected") ? selected(object(root.get("selected"), "selected")) : null;
        // A non-empty setId must name a parsed set of the same family; an empty setId skips the
        // check.
        if (selected != null && !selected.setId().isEmpty()) {
            ArtifactSet set = sets.stream().filter(candidate -> candidate.id().equals(selected.setId()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown selected setId"));
            if (!set.family().equals(selected.family())) throw new IllegalArgumentException("Selected set family mismatch");
        }
        // Every slot holding the selected artifact must match it on family and tier; a selection
        // of tier 3 against such a slot showing tier 2 fails.
        if (selected != null) {
            for (Slot slot : slots) {
                if (slot.artifactId().equals(selected.id())
                        && (!slot.family().equals(selected.family()) || slot.tier() != selected.tier())) {
                    throw new IllegalArgumentException("Selected/equipped artifact mismatch");
                }
            }
        }

        List<ActionLink> actions = new ArrayList<>();
        Set<String> linkIds = new HashSet<>();
        for (JsonElement element : array(root, "actions", MAX_ACTIONS)) {
            JsonObject json = object(element, "action link");
            String linkId = uniqueId(json, linkIds);
            String operation = choice(json, "operation", "select", Set.of(
                    "select", "equip", "unequip", "upgrade", "reveal", "reroll"));
            String slotId = reference(json, "slotId");
            String subattributeId = reference(json, "subattributeId");
            // An unknown non-empty slotId fails; an empty slotId leaves referencedSlot null, which
            // is allowed except for equip and unequip.
            Slot referencedSlot = slots.stream().filter(slot -> slot.id().equals(slotId)).findFirst().orElse(null);
            if (!slotId.isEmpty() && referencedSlot == null) throw new IllegalArgumentException("Unknown action slotId");
            boolean equip = operation.equals("equip");
            boolean unequip = operation.equals("unequip");
            if ((equip || unequip) && referencedSlot == null) throw new IllegalArgumentException("Equipment action requires slotId");
            // The previous check guarantees a slot for equip and unequip, so occupied() is only
            // called on a real slot.
            if (equip && referencedSlot.occupied()) throw new IllegalArgumentException("Equip target must be vacant");
            if (unequip && !referencedSlot.occupied()) throw new IllegalArgumentException("Unequip target must be occupied");
            // Apart from select and unequip, every operation (equip, upgrade, reveal, reroll)
            // needs a selected artifact.
            if (!operation.equals("select") && !unequip && selected == null) throw new IllegalArgumentException("Action requires selected artifact");
            // A subattributeId is accepted only on reveal links, and only if it names one of the
            // selected artifact's subattributes.
            if (!subattributeId.isEmpty()
                    && (!operation.equals("reveal") || selected == null
                    || selected.subattributes().stream().noneMatch(item -> item.id().equals(subattributeId)))) {
                throw new IllegalArgumentException("Unknown or inapplicable subattributeId");
            }
            // Quantity defaults to 1 for reveal and 0 otherwise, within 0..6. Reveal needs at
            // least 1, and exactly 1 when aimed at a single subattribute; every other operation
            // must carry 0, so a reroll with quantity 2 fails.
            int quantity = GachaPresentation.integer(json, "quantity", operation.equals("reveal") ? 1 : 0, 0, 6);
            if ((operation.equals("reveal") && (quantity < 1 || (!subattributeId.isEmpty() && quantity != 1)))
                    || (!operation.equals("reveal") && quantity != 0)) {
                throw new IllegalArgumentException("Invalid action quantity");
            }
            actions.add(new ActionLink(
                    linkId, operation, requiredId(json, "actionId"), reference(json, "entryId"), slotId, subattributeId, quantity));
        }

        // The workshop is parsed last because its operations must refer to the action links just
        // built; readOnly defaults to true.
        return new ArtifactPresentation(
                true,
                GachaPresentation.bool(root, "readOnly", true),
                GachaPresentation.text(root, "owner", "", 100),
                slots, sets, stats(root), selected, actions,
                GachaPresentation.resource(root, "portrait", "championscore:textures/gui/portals/artifact_hologram_v1.png"),
                GachaPresentation.text(root, "profileLabel", "", 100),
                ArtifactWorkshop.parse(root, actions));
    }

    /**
     * The evolution object is optional, and when it is missing every field takes its default,
     * which leaves maxSlots at 0 and so allows no subattributes.
     */
    private static Selected selected(JsonObject json) {
        String id = requiredId(json, "id");
        JsonObject evolution = json.has("evolution") ? object(json.get("evolution"), "evolution") : new JsonObject();
        // maxLevel is read first because it bounds level and every unlockLevel below; in the same
        // way, maxSlots bounds unlockedSlots.
        int maxLevel = GachaPresentation.integer(evolution, "maxLevel", 0, 0, 30);
        int level = GachaPresentation.integer(evolution, "level", 0, 0, maxLevel);
        int maxSlots = GachaPresentation.integer(evolution, "maxSlots", 0, 0, 6);
        int unlocked = GachaPresentation.integer(evolution, "unlockedSlots", 0, 0, maxSlots);
        Evolution evolutionState = new Evolution(level, maxLevel, unlocked, maxSlots,
                GachaPresentation.text(evolution, "description", "", 512));
        List<Subattribute> subattributes = new ArrayList<>();
        Set<String> subattributeIds = new HashSet<>();
        for (JsonElement element : array(json, "subattributes", MAX_SUBATTRIBUTES)) {
            JsonObject entry = object(element, "subattribute");
            String entryId = uniqueId(entry, subattributeIds);
            String state = choice(entry, "state", "locked", Set.of("locked", "available", "revealed"));
            int unlockLevel = GachaPresentation.integer(entry, "unlockLevel", 0, 0, maxLevel);
            // A subattribute that is not locked must already be reached: unlockLevel 5 with level
            // 3 fails unless the state is locked.
            if (!state.equals("locked") && unlockLevel > level) throw new IllegalArgumentException("Unlocked subattribute exceeds level");
            Stat stat = entry.has("stat") ? stat(object(entry.get("stat"), "subattribute stat")) : null;
            // State and stat must agree: a revealed entry needs a stat, and available or locked
            // entries must have none.
            if (state.equals("revealed") != (stat != null)) {
                throw new IllegalArgumentException("Only revealed subattributes require stat");
            }
            subattributes.add(new Subattribute(entryId, state, unlockLevel, stat));
        }
        // Counts must match the evolution exactly: maxSlots 4 and unlockedSlots 2 require four
        // entries, two of them available or revealed.
        if (subattributes.size() != maxSlots || subattributes.stream()
                .filter(entry -> !entry.state().equals("locked")).count() != unlocked) {
            throw new IllegalArgumentException("Subattribute states must match evolution slot counts");
        }
        return new Selected(
                id, reference(json, "entryId"), GachaPresentation.text(json, "title", id, 100),
                GachaPresentation.text(json, "description", "", 1_200), family(json), reference(json, "setId"),
                GachaPresentation.text(json, "rarity", "", 40), GachaPresentation.integer(json, "tier", 0, 0, 6),
                GachaPresentation.resource(json, "icon", ""), GachaPresentation.resource(json, "artwork", ""),
                stats(json), evolutionState, subattributes);
    }

    /**
     * Reads an optional stats array of at most 32 entries with unique ids; it serves both the root
     * and the selected artifact, so each list is checked on its own.
     */
    private static List<Stat> stats(JsonObject root) {
        List<Stat> stats = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonElement element : array(root, "stats", MAX_STATS)) {
            Stat stat = stat(object(element, "stat"));
            if (!ids.add(stat.id())) throw new IllegalArgumentException("Duplicate stat id");
            stats.add(stat);
        }
        return List.copyOf(stats);
    }

    /**
     * Unit and context are limited to fixed sets, and value must lie within ±1e15, defaulting to
     * 0.
     */
    private static Stat stat(JsonObject json) {
        String id = requiredId(json, "id");
        return new Stat(
                id,
                GachaPresentation.text(json, "label", id, 80),
                GachaPresentation.text(json, "display", "", 160),
                GachaPresentation.number(json, "value", 0.0, -1.0e15, 1.0e15),
                choice(json, "unit", "flat", Set.of("flat", "percent", "text")),
                choice(json, "context", "all", Set.of("all", "pve", "pvp")),
                GachaPresentation.resource(json, "icon", ""),
                GachaPresentation.color(json, "color", "#50E3EF"),
                GachaPresentation.text(json, "baseDisplay", "", 160),
                GachaPresentation.text(json, "bonusDisplay", "", 160),
                GachaPresentation.text(json, "description", "", 1_200));
    }

    /**
     * A missing family means fundamental.
     */
    private static String family(JsonObject json) {
        return choice(json, "family", "fundamental", Set.of("fundamental", "ornamental"));
    }

    /**
     * Reads a short text value with a fallback and throws when the result is not one of the
     * allowed strings.
     */
    private static String choice(JsonObject json, String key, String fallback, Set<String> allowed) {
        String value = GachaPresentation.text(json, key, fallback, 24);
        if (!allowed.contains(value)) throw new IllegalArgumentException("Invalid " + key);
        return value;
    }

    /**
     * Same as reference, except that an empty result is an error.
     */
    private static String requiredId(JsonObject json, String key) {
        String id = reference(json, key);
        if (id.isEmpty()) throw new IllegalArgumentException("Stable ID required: " + key);
        return id;
    }

    /**
     * Empty means absent and is returned as is; anything else must be 1 to 64 letters, digits,
     * underscores, dots or hyphens, so "slot 1" with its space is rejected.
     */
    private static String reference(JsonObject json, String key) {
        String id = GachaPresentation.text(json, key, "", 64);
        if (!id.isEmpty() && !id.matches("[a-zA-Z0-9_.-]{1,64}")) {
            throw new IllegalArgumentException("Invalid stable ID: " + key);
        }
        return id;
    }

    /**
     * Reads the required id and adds it to the caller's set; each set covers one array, so an id
     * repeated within that array fails.
     */
    private static String uniqueId(JsonObject json, Set<String> ids) {
        String id = requiredId(json, "id");
        if (!ids.add(id)) throw new IllegalArgumentException("Duplicate stable ID: " + id);
        return id;
    }

    /**
     * Null and non-object values both fail, and the message includes the given name.
     */
    private static JsonObject object(JsonElement value, String name) {
        if (value == null || !value.isJsonObject()) throw new IllegalArgumentException("Object required: " + name);
        return value.getAsJsonObject();
    }

    /**
     * A missing key yields an empty array, which makes every list section optional; a value that
     * is present must be an array no longer than max.
     */
    private static JsonArray array(JsonObject json, String key, int max) {
        if (!json.has(key)) return new JsonArray();
        if (!json.get(key).isJsonArray()) throw new IllegalArgumentException("Array required: " + key);
        JsonArray array = json.getAsJsonArray(key);
        if (array.size() > max) throw new IllegalArgumentException("Too many " + key);
        return array;
    }
}
