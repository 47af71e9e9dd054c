// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * A translation key with args. Rendered through the Language stand-in when it has the key (or the fallback);
 * otherwise the key itself, followed by the args in brackets so the values stay readable.
 */
public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** getKey(). */
    public String m_237508_() { return key; }

    /** getArgs(). */
    public Object[] m_237523_() { return args; }

    /** getFallback(). */
    public String m_264577_() { return fallback; }

    /**
     * The parts are rebuilt on every visit, where Minecraft caches them per language.
     */
    private List<Object> parts() {
        Language language = Language.m_128107_();
        String format = language.m_6722_(key) ? language.m_6834_(key) : fallback;
        List<Object> out = new ArrayList<>();
        if (format == null) {
            out.add(key);
            if (args.length > 0) {
                out.add("[");
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) out.add(", ");
                    out.add(args[i]);
                }
                out.add("]");
            }
            return out;
        }
        Matcher m = FORMAT.matcher(format);
        int at = 0, next = 0;
        while (m.find()) {
            if (m.start() > at) out.add(format.substring(at, m.start()));
            at = m.end();
            String conv = m.group(2);
            if (conv.equals("%")) { out.add("%"); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // Minecraft accepts only %s and in-range indexes, and otherwise shows the whole format
            // string; here every other conversion takes an arg, and an out-of-range index gives
            // nothing.
            out.add(index >= 0 && index < args.length ? args[index] : "");
        }
        if (at < format.length()) out.add(format.substring(at));
        return out;
    }

    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (Object part : parts()) {
            Optional<T> r = part instanceof Component c ? c.m_7451_(consumer, style)
                    : consumer.accept(style, String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
}
