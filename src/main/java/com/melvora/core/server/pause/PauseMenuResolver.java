package com.melvora.core.server.pause;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the pause menu layout for one viewer. It prunes by each element's own "requires" and by
 * the "hidden" overrides, decorates entries with locks (rendered disabled with a reason), badges and
 * states, strips the server-only fields and fills the {placeholders}.
 *
 * The layout passed in is never touched: the result is a deep copy.
 */
public final class PauseMenuResolver {
    /** Element id: 1 to 64 letters, numbers, "_" "." or "-". */
    public static final Pattern ID = Pattern.compile("[a-zA-Z0-9_.-]{1,64}");
    /** Allowed placeholder key. */
    public static final Pattern PLACEHOLDER_KEY = Pattern.compile("[a-zA-Z0-9_]{1,32}");
    /** A {placeholder} inside a text. */
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z0-9_]{1,32})\\}");
    /** The action types the client knows; "server" needs no value. */
    public static final Set<String> ACTION_TYPES = Set.of("command", "url", "copy", "key", "server", "console");
    /** The keys a condition may use. */
    private static final Set<String> CONDITION_KEYS = Set.of("permission", "notPermission", "tag", "notTag", "op");
    /** Fields only the server needs. Never handed to a player. */
    private static final List<String> SERVER_ONLY = List.of("requires", "lockedUnless", "lockedReason");
    /** Sections whose elements are pruned by audience and stripped. */
    private static final List<String> SECTIONS = List.of("categories", "entries", "news");
    /** Key of the primary button, and its id when the layout gives no usable one. */
    public static final String PRIMARY = "primary";

    /**
     * Stands in for a null global or player layer so lookups need no null checks. resolve only
     * reads it and never adds anything to it.
     */
    private static final Layer NONE = new Layer();

    private PauseMenuResolver() {
    }

    /**
     * The facts the resolver needs about the viewer.
     */
    public interface Viewer {
        boolean hasPermission(String node);

        boolean hasTag(String tag);

        boolean isOp();
    }

    /** One entry's lock and the reason shown for it. */
    public record Lock(boolean locked, String reason) {
    }

    /** What find returns: the section the element sits in and the element. */
    public record Found(String section, JsonObject element) {
    }

    /**
     * Server-managed overrides, either global or for one player — a player's value wins over the
     * global one. Keys are element ids, or placeholder keys for the placeholders.
     */
    public static final class Layer {
        private final Map<String, Boolean> hidden = new HashMap<>();
        private final Map<String, Lock> locks = new HashMap<>();
        private final Map<String, String> badges = new HashMap<>();
        private final Map<String, Boolean> states = new HashMap<>();
        private final Map<String, String> placeholders = new HashMap<>();
        private JsonArray wallet;

        /** @return true if something changed */
        public boolean setHidden(String id, boolean value) {
            // put returns the previous value, or null when there was none. A first-time put
            // therefore always counts as a change, even when the value is false.
            return !Boolean.valueOf(value).equals(hidden.put(id, value));
        }

        public boolean clearHidden(String id) {
            return hidden.remove(id) != null;
        }

        /** @return true if something changed; an unlocked Lock replaces an earlier one. */
        public boolean setLock(String id, boolean locked, String reason) {
            // An unlocked Lock always has an empty reason. This lets setLock(id, false, "x") and
            // setLock(id, false, null) compare equal, so the second call reports no change.
            Lock next = new Lock(locked, locked && reason != null ? reason : "");
            return !next.equals(locks.put(id, next));
        }

        public boolean clearLock(String id) {
            return locks.remove(id) != null;
        }

        /** A blank text removes the badge when rendered. */
        public boolean setBadge(String id, String text) {
            // A null badge is stored as "". In decorate, a blank stored badge removes the layout's
            // badge rather than falling through to the other layer.
            String value = text == null ? "" : text;
            return !value.equals(badges.put(id, value));
        }

        public boolean setState(String id, boolean on) {
            return !Boolean.valueOf(on).equals(states.put(id, on));
        }

        /** A null text clears the placeholder (it stops filling). */
        public boolean setPlaceholder(String key, String value) {
            if (value == null) {
                // Removing, not storing null, is what stops the key from filling. The merged map
                // in resolve would otherwise hold a null for it, and fill would leave the token
                // unfilled.
                return placeholders.remove(key) != null;
            }
            return !value.equals(placeholders.put(key, value));
        }

        /** A null array clears the wallet. @return true if something changed */
        public boolean setWallet(JsonArray value) {
            if (value == null) {
                boolean had = wallet != null;
                wallet = null;
                return had;
            }
            // This uses Gson structural equality, so an equal array passed again reports no change
            // and keeps the stored copy.
            if (value.equals(wallet)) {
                return false;
            }
            // The layer keeps its own copy, so later changes to the caller's array do not reach
            // it.
            wallet = value.deepCopy();
            return true;
        }

        public boolean isEmpty() {
            return hidden.isEmpty() && locks.isEmpty() && badges.isEmpty() && states.isEmpty() && placeholders.isEmpty() && wallet == null;
        }

        /** The persistable form, read back by load. */
        public JsonObject toJson() {
            JsonObject out = new JsonObject();
            if (!hidden.isEmpty()) {
                JsonObject m = new JsonObject();
                hidden.forEach(m::addProperty);
                out.add("hidden", m);
            }
            if (!locks.isEmpty()) {
                JsonObject m = new JsonObject();
                locks.forEach((id, lock) -> {
                    JsonObject l = new JsonObject();
                    l.addProperty("locked", lock.locked());
                    l.addProperty("reason", lock.reason());
                    m.add(id, l);
                });
                out.add("locks", m);
            }
            if (!badges.isEmpty()) {
                JsonObject m = new JsonObject();
                badges.forEach(m::addProperty);
                out.add("badges", m);
            }
            if (!states.isEmpty()) {
                JsonObject m = new JsonObject();
                states.forEach(m::addProperty);
                out.add("states", m);
            }
            if (!placeholders.isEmpty()) {
                JsonObject m = new JsonObject();
                placeholders.forEach(m::addProperty);
                out.add("placeholders", m);
            }
            if (wallet != null) {
                // The copy means a caller editing the returned JSON cannot change the layer's
                // wallet.
                out.add("wallet", wallet.deepCopy());
            }
            return out;
        }

        /** Loads the form written by toJson. Unknown fields and wrong types are ignored. */
        public void load(JsonObject json) {
            if (json == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : entries(json, "hidden")) {
                if (e.getValue() instanceof JsonPrimitive p && p.isBoolean()) {
                    hidden.put(e.getKey(), p.getAsBoolean());
                }
            }
            for (Map.Entry<String, JsonElement> e : entries(json, "locks")) {
                if (e.getValue() instanceof JsonObject l) {
                    // A missing or non-boolean "locked" reads as unlocked. An unlocked lock keeps
                    // an empty reason, the same rule setLock follows.
                    boolean locked = l.get("locked") instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean();
                    String reason = text(l, "reason");
                    locks.put(e.getKey(), new Lock(locked, locked && reason != null ? reason : ""));
                }
            }
            for (Map.Entry<String, JsonElement> e : entries(json, "badges")) {
                if (e.getValue() instanceof JsonPrimitive p && p.isString()) {
                    badges.put(e.getKey(), p.getAsString());
                }
            }
            for (Map.Entry<String, JsonElement> e : entries(json, "states")) {
                if (e.getValue() instanceof JsonPrimitive p && p.isBoolean()) {
                    states.put(e.getKey(), p.getAsBoolean());
                }
            }
            for (Map.Entry<String, JsonElement> e : entries(json, "placeholders")) {
                if (e.getValue() instanceof JsonPrimitive p && p.isString()) {
                    placeholders.put(e.getKey(), p.getAsString());
                }
            }
            // A missing or non-array wallet is not loaded. The layer keeps whatever wallet it
            // already had, which is null on a fresh layer. An empty array is kept as an override.
            if (json.get("wallet") instanceof JsonArray w) {
                wallet = w.deepCopy();
            }
        }

        private static Set<Map.Entry<String, JsonElement>> entries(JsonObject json, String key) {
            // A missing or non-object section yields no entries, so that part of the load is
            // skipped silently.
            return json.get(key) instanceof JsonObject m ? m.entrySet() : Set.of();
        }
    }

    /**
     * Renders the menu for one viewer. Steps: news merge (API news win by id and go first) →
     * audience pruning of categories/entries/news (categories first: an entry in a removed
     * category goes with it) → primary kept or removed by its own gate → entries and primary
     * decorated with the layers (lock, badge, state; a lock reason from a layer wins the
     * layout's) → server-only fields stripped ("console" action loses its value) → wallet
     * replaced by a layer's array, player first → profile lines with unfilled tokens dropped →
     * "{token}" placeholders filled in every string → combat seconds attached (never negative).
     */
    public static JsonObject resolve(JsonObject layout, List<JsonObject> apiNews, Viewer viewer,
                                     Layer global, Layer player,
                                     Map<String, String> builtins, long combatSeconds) {
        // Null layers become the empty NONE layer. Every later lookup can then read both layers
        // the same way.
        Layer all = global == null ? NONE : global;
        Layer self = player == null ? NONE : player;
        // Everything below edits this copy only. The layout passed in, and the objects inside it,
        // are left as they were.
        JsonObject out = layout.deepCopy();

        // News are merged before pruning, so API news go through the same "requires" and "hidden"
        // checks as the layout's own.
        mergeNews(out, apiNews);

        // categories first: entries filter against the SURVIVING names, not the JSON's.
        Set<String> goneCategories = new HashSet<>();
        // This must run before the entries pass, because that pass reads goneCategories. The
        // lambda fills the set as a side effect of filtering.
        keepOnly(out, "categories", category -> {
            boolean keep = visible(category, id(category), viewer, all, self);
            if (!keep) {
                goneCategories.add(id(category));
            }
            return keep;
        });
        // An entry survives only if its own gate holds and its "category" names no pruned
        // category.
        keepOnly(out, "entries", entry -> visible(entry, id(entry), viewer, all, self)
                && !goneCategories.contains(text(entry, "category")));
        keepOnly(out, "news", item -> visible(item, id(item), viewer, all, self));

        // The primary obeys its own gate.
        JsonObject primary = object(out, PRIMARY);
        // A hidden or gated primary is removed outright, not shown disabled. The null assignment
        // keeps the decorate and strip passes below from touching it.
        if (primary != null && !visible(primary, primaryId(primary), viewer, all, self)) {
            out.remove(PRIMARY);
            primary = null;
        }

        // Decorate before stripping: lockedUnless and lockedReason are read here.
        for (JsonObject entry : objects(out, "entries")) {
            decorate(entry, id(entry), viewer, all, self);
        }
        if (primary != null) {
            decorate(primary, primaryId(primary), viewer, all, self);
        }
        // Strip must follow decorate. It deletes lockedUnless and lockedReason, which decorate
        // reads.
        for (String section : SECTIONS) {
            for (JsonObject element : objects(out, section)) {
                strip(element);
            }
        }
        if (primary != null) {
            strip(primary);
        }

        // A player placeholder wins over a global one, which wins over the builtin.
        Map<String, String> values = new HashMap<>(builtins == null ? Map.of() : builtins);
        values.putAll(all.placeholders);
        values.putAll(self.placeholders);

        // The wallet is REPLACED wholesale, player layer first (never merged per element).
        JsonArray wallet = self.wallet != null ? self.wallet : all.wallet;
        if (wallet != null) {
            JsonObject w = object(out, "wallet");
            if (w == null) {
                w = new JsonObject();
                out.add("wallet", w);
            }
            // A copy is added, so later token filling never edits the array held by the layer.
            // Only the "resources" member of an existing wallet object is replaced.
            w.add("resources", wallet.deepCopy());
        }

        // Profile lines with an unfilled token are dropped before filling.
        dropEmptyProfileLines(out, values);
        fillAll(out, values);

        // A negative input, for example -5, is sent as 0.
        out.addProperty("combatSeconds", Math.max(0L, combatSeconds));
        return out;
    }

    private static boolean visible(JsonObject element, String id, Viewer viewer,
                                   Layer global, Layer self) {
        // The element's own gate is checked first. A failing "requires" hides the element even
        // when a layer sets hidden to false.
        if (!holds(element.get("requires"), viewer)) {
            return false;
        }
        // containsKey, rather than a null check, lets a player's explicit false override a global
        // true. A missing id shows the element.
        Boolean hidden = self.hidden.containsKey(id) ? self.hidden.get(id) : global.hidden.get(id);
        return !Boolean.TRUE.equals(hidden);
    }

    /** Layers → enabled/disabledReason/badge/state, on the viewer's copy. */
    private static void decorate(JsonObject entry, String id, Viewer viewer,
                                 Layer global, Layer self) {
        // Only an explicit false counts as disabled. A missing or non-boolean "enabled" means
        // enabled.
        boolean locked = isFalse(entry.get("enabled"));
        String reason = locked ? text(entry, "disabledReason") : null;

        // lockedUnless: unless this gate holds, the entry shows as locked.
        if (entry.has("lockedUnless") && !holds(entry.get("lockedUnless"), viewer)) {
            locked = true;
            String lockedReason = text(entry, "lockedReason");
            if (lockedReason != null) {
                reason = lockedReason;
            }
        }
        // A player's unlocked Lock hides a global locked one, because containsKey picks the player
        // entry. Even so, a layer can add a lock but never unlock what the layout or lockedUnless
        // locked.
        Lock lock = self.locks.containsKey(id) ? self.locks.get(id) : global.locks.get(id);
        if (lock != null && lock.locked()) {
            locked = true;
            // A blank layer reason keeps the reason found so far, from the layout or from
            // lockedReason.
            if (!lock.reason().isBlank()) {
                reason = lock.reason();
            }
        }
        // Both fields are rewritten from the computed result. An unlocked entry ends up with
        // neither field, rather than with "enabled": true.
        entry.remove("enabled");
        entry.remove("disabledReason");
        if (locked) {
            entry.addProperty("enabled", false);
            // A locked entry with no usable reason gets "enabled": false and no "disabledReason".
            if (reason != null && !reason.isBlank()) {
                entry.addProperty("disabledReason", reason);
            }
        }

        String badge = self.badges.containsKey(id) ? self.badges.get(id) : global.badges.get(id);
        if (badge != null) {
            // A blank layer badge deletes the layout's badge, even when the other layer holds
            // text.
            if (badge.isBlank()) {
                entry.remove("badge");
            } else {
                entry.addProperty("badge", badge);
            }
        }

        Boolean state = self.states.containsKey(id) ? self.states.get(id) : global.states.get(id);
        if (state != null) {
            entry.addProperty("state", state);
        }
    }

    /** Removes the server-only fields and blanks the value of a "console" action. */
    private static void strip(JsonObject element) {
        for (String field : SERVER_ONLY) {
            element.remove(field);
        }
        JsonObject action = object(element, "action");
        // The action type is kept and only its value is blanked, so the client still sees a
        // "console" action with an empty value.
        if (action != null && "console".equals(text(action, "type"))) {
            action.addProperty("value", "");
        }
    }

    /** A profile line whose {tokens} have no value is dropped. */
    private static void dropEmptyProfileLines(JsonObject out, Map<String, String> values) {
        JsonObject profile = object(out, "profile");
        // A missing or non-array "lines" leaves the profile untouched.
        if (profile == null || !(profile.get("lines") instanceof JsonArray lines)) {
            return;
        }
        JsonObject translations = object(out, "translations");
        JsonArray kept = new JsonArray();
        for (JsonElement line : lines) {
            // Non-string lines are dropped here as well as lines with missing tokens.
            String key = string(line);
            if (key != null && filled(key, translations, values)) {
                kept.add(key);
            }
        }
        profile.add("lines", kept);
    }

    /** A line is filled when none of its languages leaves a {token} without value. */
    static boolean filled(String line, JsonObject translations, Map<String, String> values) {
        List<String> texts = new ArrayList<>();
        // Only keys starting with "@" are looked up in translations. An "@" key with no
        // translation object is checked as plain text.
        JsonObject translation = line.startsWith("@") ? object(translations, line) : null;
        if (translation != null) {
            for (Map.Entry<String, JsonElement> language : translation.entrySet()) {
                String value = string(language.getValue());
                if (value != null) {
                    texts.add(value);
                }
            }
        } else {
            texts.add(line);
        }
        for (String text : texts) {
            Matcher matcher = TOKEN.matcher(text);
            while (matcher.find()) {
                String value = values.get(matcher.group(1));
                // A blank value counts as unfilled here, even though fill would insert it.
                if (value == null || value.isBlank()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Fills the tokens of every string in the tree and removes null members. */
    private static JsonElement fillAll(JsonElement element, Map<String, String> values) {
        if (element instanceof JsonObject object) {
            // The keys are copied first because the loop replaces and removes members while it
            // runs.
            for (String key : new ArrayList<>(object.keySet())) {
                JsonElement value = object.get(key);
                if (value != null && !value.isJsonNull()) {
                    object.add(key, fillAll(value, values));
                } else {
                    // Null members are dropped, so the viewer's JSON has no nulls inside objects.
                    // Nulls inside arrays are passed through unchanged.
                    object.remove(key);
                }
            }
            return object;
        }
        if (element instanceof JsonArray array) {
            for (int i = 0; i < array.size(); i++) {
                array.set(i, fillAll(array.get(i), values));
            }
            return array;
        }
        if (element instanceof JsonPrimitive primitive && primitive.isString()) {
            String text = primitive.getAsString();
            String filled = fill(text, values);
            // The original primitive is reused when nothing changed, which avoids allocating for
            // text without known tokens.
            return filled.equals(text) ? primitive : new JsonPrimitive(filled);
        }
        return element;
    }

    /** "{name}" → value; "{unknown}" stays as it is. */
    public static String fill(String text, Map<String, String> values) {
        // Fast path: text with no "{" cannot hold a token and is returned as the same instance.
        if (text == null || text.indexOf('{') < 0) {
            return text;
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = null;
        int last = 0;
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            if (value == null) {
                // "last" is not advanced here. An unknown token is copied as it stands when the
                // next append or the final tail append runs.
                continue;
            }
            if (out == null) {
                // The builder is created lazily, so text whose tokens are all unknown comes back
                // as the same instance. The +16 is only initial headroom.
                out = new StringBuilder(text.length() + 16);
            }
            out.append(text, last, matcher.start()).append(value);
            last = matcher.end();
        }
        // Example: "Hi {name}, {x}" with name=Ana and no x gives "Hi Ana, {x}".
        return out == null ? text : out.append(text, last, text.length()).toString();
    }

    /** API news win by id and go ahead of the layout's own; the API items are copied. */
    private static void mergeNews(JsonObject out, List<JsonObject> apiNews) {
        if (apiNews == null || apiNews.isEmpty()) {
            return;
        }
        JsonArray merged = new JsonArray();
        Set<String> ids = new HashSet<>();
        for (JsonObject item : apiNews) {
            // API items are copied so that later pruning, decorating and filling never change the
            // caller's list.
            merged.add(item.deepCopy());
            ids.add(id(item));
        }
        for (JsonObject item : objects(out, "news")) {
            // A layout item whose id matches an API item is dropped. Items without an id all share
            // the null key, so one id-less API item hides every id-less layout item.
            if (!ids.contains(id(item))) {
                merged.add(item);
            }
        }
        out.add("news", merged);
    }

    private static void keepOnly(JsonObject out, String section, Predicate<JsonObject> keep) {
        if (!(out.get(section) instanceof JsonArray array)) {
            return;
        }
        JsonArray kept = new JsonArray();
        for (JsonElement element : array) {
            // Non-object members of the array are dropped along with the elements the predicate
            // rejects.
            if (element instanceof JsonObject object && keep.test(object)) {
                kept.add(object);
            }
        }
        out.add(section, kept);
    }

    /**
     * Audience gate. A missing or null condition always holds; otherwise every rule must hold for
     * the viewer. ANY error (unknown key, malformed value, not an object, no viewer) CLOSES the gate.
     */
    public static boolean holds(JsonElement condition, Viewer viewer) {
        // The null check comes before the viewer check, so an ungated element is visible even with
        // no viewer.
        if (condition == null || condition.isJsonNull()) {
            return true;
        }
        if (!(condition instanceof JsonObject object) || viewer == null) {
            return false;
        }
        // An empty condition object has no rules and therefore holds. Rules are ANDed, and the
        // first failure returns false.
        for (Map.Entry<String, JsonElement> rule : object.entrySet()) {
            // strings returns an empty list for an empty array, which makes that rule hold
            // vacuously. A blank string, or a blank item in the array, yields null and closes the
            // gate.
            List<String> values = strings(rule.getValue());
            switch (rule.getKey()) {
                case "permission" -> {
                    if (values == null) {
                        return false;
                    }
                    for (String node : values) {
                        if (!viewer.hasPermission(node)) {
                            return false;
                        }
                    }
                }
                case "notPermission" -> {
                    if (values == null) {
                        return false;
                    }
                    for (String node : values) {
                        if (viewer.hasPermission(node)) {
                            return false;
                        }
                    }
                }
                case "tag" -> {
                    if (values == null) {
                        return false;
                    }
                    for (String tag : values) {
                        if (!viewer.hasTag(tag)) {
                            return false;
                        }
                    }
                }
                case "notTag" -> {
                    if (values == null) {
                        return false;
                    }
                    for (String tag : values) {
                        if (viewer.hasTag(tag)) {
                            return false;
                        }
                    }
                }
                case "op" -> {
                    // "op" must match exactly: true admits only ops, false admits only non-ops.
                    if (!(rule.getValue() instanceof JsonPrimitive flag) || !flag.isBoolean()
                            || flag.getAsBoolean() != viewer.isOp()) {
                        return false;
                    }
                }
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Locates an element by id in the menu model: entries first, then news, then the primary
     * by its id, like findRaw.
     */
    public static Found find(JsonObject model, String id) {
        if (model == null || id == null) {
            return null;
        }
        // This returns the live object inside the model, not a copy, so edits to Found.element
        // change the model.
        for (JsonObject entry : objects(model, "entries")) {
            if (id.equals(id(entry))) {
                return new Found("entries", entry);
            }
        }
        for (JsonObject item : objects(model, "news")) {
            if (id.equals(id(item))) {
                return new Found("news", item);
            }
        }
        JsonObject primary = object(model, PRIMARY);
        // A primary with no valid id is found under the id "primary".
        if (primary != null && id.equals(primaryId(primary))) {
            return new Found(PRIMARY, primary);
        }
        return null;
    }

    /**
     * The element as it stands in the source, by section: entries from the layout, news from the
     * API list first and then from the layout, "primary" by its id, like find. null when not found
     * or the section is unknown. Nothing is rendered: the element is returned as the source holds it.
     */
    public static JsonObject findRaw(JsonObject layout, List<JsonObject> apiNews, String section, String id) {
        if (layout == null || section == null || id == null) {
            return null;
        }
        return switch (section) {
            // The result is the object inside the layout or the API list itself, not a copy.
            case "entries" -> first(objects(layout, "entries"), id);
            case "news" -> {
                JsonObject api = apiNews == null ? null : first(apiNews, id);
                // An API item shadows a layout item with the same id, the same precedence
                // mergeNews uses.
                yield api != null ? api : first(objects(layout, "news"), id);
            }
            case PRIMARY -> {
                JsonObject primary = object(layout, PRIMARY);
                yield primary != null && id.equals(primaryId(primary)) ? primary : null;
            }
            default -> null;
        };
    }

    /**
     * Every id the menu knows, in order: categories, entries and news of the layout, the API
     * news, and the primary's id (or "primary" when it has no usable one).
     */
    public static Set<String> ids(JsonObject layout, List<JsonObject> apiNews) {
        // Insertion order is kept, and a duplicate id keeps its first position. For example, an
        // API news id already present in the layout adds nothing.
        Set<String> ids = new LinkedHashSet<>();
        for (String section : SECTIONS) {
            for (JsonObject element : objects(layout, section)) {
                String id = id(element);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        if (apiNews != null) {
            for (JsonObject item : apiNews) {
                String id = id(item);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        JsonObject primary = object(layout, PRIMARY);
        if (primary != null) {
            // primaryId never returns null, so a primary always contributes an id.
            ids.add(primaryId(primary));
        }
        return ids;
    }

    /** The primary's real id, or "primary" when the document did not give a usable one. */
    public static String primaryId(JsonObject primary) {
        String id = text(primary, "id");
        // Ids that fail the ID pattern, such as "" or anything over 64 characters, fall back to
        // "primary".
        return id != null && ID.matcher(id).matches() ? id : PRIMARY;
    }

    private static JsonObject first(List<JsonObject> elements, String id) {
        for (JsonObject element : elements) {
            if (id.equals(id(element))) {
                return element;
            }
        }
        return null;
    }

    /** null when valid, or a description of the first problem found. */
    public static String validate(JsonElement root) {
        if (!(root instanceof JsonObject layout)) {
            return "o menu precisa ser um objeto JSON";
        }
        for (String section : SECTIONS) {
            JsonElement list = layout.get(section);
            if (list == null || list.isJsonNull()) {
                continue;
            }
            if (!(list instanceof JsonArray array)) {
                return section + " precisa ser uma lista";
            }
            // "seen" is reset for each section, so the same id in entries and in news passes
            // validation.
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < array.size(); i++) {
                String problem = validateElement(array.get(i), section + "[" + i + "]", seen);
                if (problem != null) {
                    return problem;
                }
            }
        }
        JsonElement primary = layout.get(PRIMARY);
        if (primary != null && !primary.isJsonNull()) {
            if (!(primary instanceof JsonObject object)) {
                return "primary precisa ser um objeto";
            }
            // A declared id must be valid.
            String id = text(object, "id");
            // A missing id is allowed here, unlike for section elements. A present but non-string
            // id fails, because text returns null for it.
            if (object.has("id") && (id == null || !ID.matcher(id).matches())) {
                return "primary.id inválida: use 1 a 64 letras, números, _ . -";
            }
            String problem = validateBody(object, PRIMARY);
            if (problem != null) {
                return problem;
            }
        }
        JsonElement profile = layout.get("profile");
        if (profile != null && !profile.isJsonNull()) {
            if (!(profile instanceof JsonObject object)) {
                return "profile precisa ser um objeto";
            }
            JsonElement lines = object.get("lines");
            if (lines != null && !lines.isJsonNull()) {
                if (!(lines instanceof JsonArray array)) {
                    return "profile.lines precisa ser uma lista de textos";
                }
                for (JsonElement line : array) {
                    if (string(line) == null) {
                        return "profile.lines precisa ser uma lista de textos";
                    }
                }
            }
        }
        JsonElement translations = layout.get("translations");
        if (translations != null && !translations.isJsonNull()) {
            if (!(translations instanceof JsonObject object)) {
                return "translations precisa ser um objeto";
            }
            for (Map.Entry<String, JsonElement> key : object.entrySet()) {
                if (!(key.getValue() instanceof JsonObject languages)) {
                    return "translations." + key.getKey() + " precisa ser um objeto {pt_br, en_us, es_es, fr_fr}";
                }
                for (Map.Entry<String, JsonElement> language : languages.entrySet()) {
                    if (string(language.getValue()) == null) {
                        return "translations." + key.getKey() + "." + language.getKey() + " precisa ser um texto";
                    }
                }
            }
        }
        return null;
    }

    /** Validates a single news item with the per-element rules. */
    public static String validateNews(JsonElement news) {
        // Each single-element check starts with a fresh id set, so duplicates against existing
        // elements are not detected here.
        return validateElement(news, "news", new HashSet<>());
    }

    /** Validates a single entry with the per-element rules. */
    public static String validateEntry(JsonElement entry) {
        return validateElement(entry, "entrada", new HashSet<>());
    }

    private static String validateElement(JsonElement element, String where, Set<String> seen) {
        if (!(element instanceof JsonObject object)) {
            return where + " precisa ser um objeto";
        }
        String id = text(object, "id");
        if (id == null || !ID.matcher(id).matches()) {
            return where + ".id inválida (" + (id == null ? "faltando" : id) + "): use 1 a 64 letras, números, _ . -";
        }
        // add returns false when the id is already in the set, which marks it as a repeat within
        // this section.
        if (!seen.add(id)) {
            return where + ": id repetida '" + id + "'";
        }
        return validateBody(object, where + " '" + id + "'");
    }

    private static String validateBody(JsonObject object, String where) {
        for (String key : List.of("requires", "lockedUnless")) {
            JsonElement condition = object.get(key);
            if (condition != null && !condition.isJsonNull()) {
                String problem = validateCondition(condition, where + "." + key);
                if (problem != null) {
                    return problem;
                }
            }
        }
        JsonElement reason = object.get("lockedReason");
        if (reason != null && !reason.isJsonNull() && string(reason) == null) {
            return where + ".lockedReason precisa ser um texto";
        }
        JsonElement action = object.get("action");
        if (action != null && !action.isJsonNull()) {
            if (!(action instanceof JsonObject actionObject)) {
                return where + ".action precisa ser um objeto";
            }
            String type = text(actionObject, "type");
            if (type == null || !ACTION_TYPES.contains(type)) {
                return where + ".action.type desconhecido (" + type + "): use command, url, copy, key, server ou console";
            }
            String value = text(actionObject, "value");
            // "server" is the only type allowed to have no value. Every other type needs a
            // non-blank string value.
            if (!type.equals("server") && (value == null || value.isBlank())) {
                return where + ".action: o tipo " + type + " precisa de um value";
            }
        }
        return null;
    }

    private static String validateCondition(JsonElement condition, String where) {
        if (!(condition instanceof JsonObject object)) {
            return where + " precisa ser um objeto";
        }
        for (Map.Entry<String, JsonElement> rule : object.entrySet()) {
            if (!CONDITION_KEYS.contains(rule.getKey())) {
                return where + ": condição desconhecida '" + rule.getKey() + "' (use permission, notPermission, tag, notTag ou op)";
            }
            // "op" takes only a JSON boolean. The other keys take one non-blank string or a list
            // of them, the same shapes holds accepts.
            if (rule.getKey().equals("op")) {
                if (!(rule.getValue() instanceof JsonPrimitive flag) || !flag.isBoolean()) {
                    return where + ".op precisa ser true ou false";
                }
            } else if (strings(rule.getValue()) == null) {
                return where + "." + rule.getKey() + " precisa ser um texto ou uma lista de textos";
            }
        }
        return null;
    }

    /** The element's id, or null when it is missing or not a string. */
    static String id(JsonObject element) {
        return text(element, "id");
    }

    static String text(JsonObject object, String key) {
        return object == null ? null : string(object.get(key));
    }

    /** A json string, or null for any other type. */
    static String string(JsonElement element) {
        return element instanceof JsonPrimitive primitive && primitive.isString() ? primitive.getAsString() : null;
    }

    static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.get(key) instanceof JsonObject object ? object : null;
    }

    /** The document's object children of a section; scalars leaking into the array are not elements. */
    static List<JsonObject> objects(JsonObject parent, String key) {
        if (parent == null || !(parent.get(key) instanceof JsonArray array)) {
            return List.of();
        }
        List<JsonObject> out = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            if (element instanceof JsonObject object) {
                out.add(object);
            }
        }
        return out;
    }

    /** A text or a list of them; null = something malformed (the caller decides what that costs). */
    private static List<String> strings(JsonElement element) {
        String single = string(element);
        if (single != null) {
            // A single blank string counts as malformed, not as an empty list.
            return single.isBlank() ? null : List.of(single);
        }
        if (!(element instanceof JsonArray array)) {
            return null;
        }
        List<String> values = new ArrayList<>(array.size());
        for (JsonElement item : array) {
            String value = string(item);
            // One bad item rejects the whole list, so the rule never runs with only part of its
            // values.
            if (value == null || value.isBlank()) {
                return null;
            }
            values.add(value);
        }
        return values;
    }

    private static boolean isFalse(JsonElement element) {
        // Only a JSON boolean false counts. A string "false" or a number 0 does not.
        return element instanceof JsonPrimitive primitive && primitive.isBoolean() && !primitive.getAsBoolean();
    }

}
