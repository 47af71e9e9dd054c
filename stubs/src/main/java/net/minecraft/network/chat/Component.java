// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: contents (literal or translatable), a style and siblings. */
public interface Component extends Message, FormattedText {
    /** getStyle(). */
    Style m_7383_();

    /** getContents(). */
    ComponentContents m_214077_();

    /** getSiblings(). */
    List<Component> m_7360_();

    @Override
    default String getString() { return FormattedText.super.getString(); }

    /** copy(). */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.m_6270_(m_7383_());
        // Copies each sibling recursively; Minecraft's copy() puts the same sibling objects into a
        // new list.
        for (Component s : m_7360_()) copy.m_7220_(s.m_6881_());
        return copy;
    }

    /** getVisualOrderText(). */
    default FormattedCharSequence m_7532_() { return Language.m_128107_().m_5536_(this); }

    default <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        Optional<T> r = m_214077_().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component sibling : m_7360_()) {
            r = sibling.m_7451_(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** literal(String). */
    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text)); }

    /** translatable(String). */
    static MutableComponent m_237115_(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0])); }

    /** translatable(String, Object...). */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }

    /** translatableWithFallback(String, String). */
    static MutableComponent m_264568_(String key, String fallback) { return new MutableComponent(new TranslatableContents(key, fallback, new Object[0])); }

    /** translatableWithFallback(String, String, Object...). */
    static MutableComponent m_264642_(String key, String fallback, Object... args) { return new MutableComponent(new TranslatableContents(key, fallback, args)); }

    /** empty(). */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** JSON form of components, as Minecraft writes it. */
    class Serializer {
        private Serializer() {}

        /** toJson(Component). */
        public static String m_130703_(Component component) { return toTree(component).toString(); }

        /** fromJson(String): null for JSON null; throws on malformed text. */
        public static MutableComponent m_130701_(String json) {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : fromTree(e);
        }

        static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.m_237523_()) {
                        // Numbers and booleans go in as JSON numbers and booleans; Minecraft
                        // writes every non-component argument as a string.
                        if (a instanceof Component ac) with.add(toTree(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof LiteralContents l) {
                o.addProperty("text", l.text());
            } else {
                // Contents other than literal or translatable become empty text, while Minecraft
                // writes keybind, score, selector and nbt contents under their own keys.
                o.addProperty("text", "");
            }
            c.m_7383_().writeJson(o);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : c.m_7360_()) extra.add(toTree(s));
                o.add("extra", extra);
            }
            return o;
        }

        static MutableComponent fromTree(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromTree(part);
                    if (first == null) first = c; else first.m_7220_(c);
                }
                if (first == null) throw new com.google.gson.JsonParseException("Unexpected empty array of components");
                return first;
            }
            if (!e.isJsonObject()) throw new com.google.gson.JsonParseException("Don't know how to turn " + e + " into a Component");
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            // Only text and translate are read; Minecraft also reads score, selector, keybind and
            // nbt objects, which throw JsonParseException here.
            if (o.has("text")) c = m_237113_(o.get("text").getAsString());
            else if (o.has("translate")) {
                String key = o.get("translate").getAsString();
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = with.get(i);
                        // Keeps numbers and booleans as Number and Boolean arguments; Minecraft
                        // reads every argument as a component and unwraps plain literals to
                        // strings.
                        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args[i] = a.getAsNumber();
                        else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args[i] = a.getAsBoolean();
                        else if (a.isJsonPrimitive()) args[i] = a.getAsString();
                        else args[i] = fromTree(a);
                    }
                }
                c = new MutableComponent(new TranslatableContents(key, fallback, args));
            } else throw new com.google.gson.JsonParseException("Don't know how to turn " + e + " into a Component");
            c.m_6270_(Style.readJson(o));
            if (o.has("extra")) {
                JsonArray extra = o.getAsJsonArray("extra");
                if (extra.size() == 0) throw new com.google.gson.JsonParseException("Unexpected empty array of components");
                for (JsonElement part : extra) c.m_7220_(fromTree(part));
            }
            return c;
        }
    }
}
