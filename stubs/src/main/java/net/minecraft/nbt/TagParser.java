// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

/** Parses SNBT text (the form CompoundTag.toString() writes). */
public class TagParser {
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    /** parseTag(String). */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(Component.m_237113_(message + " at position " + pos + ": " + s)).create();
    }

    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }
    private boolean peek(char c) { skip(); return pos < s.length() && s.charAt(pos) == c; }
    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        Map<String, Tag> tags = new LinkedHashMap<>();
        skip();
        while (!peek('}')) {
            String key = key();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tags.put(key, value());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return new CompoundTag(tags);
    }

    private String key() throws CommandSyntaxException {
        skip();
        if (pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'')) return quoted();
        return unquoted();
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // Any character after a backslash is kept literally, so \n gives n; Minecraft's parser
            // accepts only the quote character or a backslash there and rejects other escapes as
            // invalid.
            if (c == '\\') {
                if (pos >= s.length()) break;
                b.append(s.charAt(pos++));
            } else if (c == q) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return s.substring(start, pos);
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String word = unquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private Tag typed(String w) {
        try {
            String body = w.substring(0, w.length() - 1);
            if (FLOAT.matcher(w).matches()) return FloatTag.m_128566_(Float.parseFloat(body));
            if (BYTE.matcher(w).matches()) return new ByteTag(Byte.parseByte(body));
            if (LONG.matcher(w).matches()) return new LongTag(Long.parseLong(body));
            if (SHORT.matcher(w).matches()) return new ShortTag(Short.parseShort(body));
            if (INT.matcher(w).matches()) return new IntTag(Integer.parseInt(w));
            if (DOUBLE.matcher(w).matches()) return new DoubleTag(Double.parseDouble(body));
            if (DOUBLE_NS.matcher(w).matches()) return new DoubleTag(Double.parseDouble(w));
            if (w.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
            if (w.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        } catch (NumberFormatException ignored) {
        }
        return StringTag.m_129297_(w);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Number> values = new ArrayList<>();
            while (!peek(']')) {
                Tag t = value();
                // Any numeric element is accepted and later narrowed to the array's type, so
                // [B;300] holds 44; Minecraft requires each element to already be of the array's
                // own type (byte, int or long) and rejects the rest.
                if (!(t instanceof NumericValue n)) throw error("Invalid array element");
                values.add(n.number());
                if (!peek(',')) break;
                pos++;
            }
            expect(']');
            if (kind == 'B') { byte[] v = new byte[values.size()]; for (int i = 0; i < v.length; i++) v[i] = values.get(i).byteValue(); return new ByteArrayTag(v); }
            if (kind == 'I') { int[] v = new int[values.size()]; for (int i = 0; i < v.length; i++) v[i] = values.get(i).intValue(); return new IntArrayTag(v); }
            long[] v = new long[values.size()]; for (int i = 0; i < v.length; i++) v[i] = values.get(i).longValue(); return new LongArrayTag(v);
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            Tag t = value();
            try { list.add(t); } catch (UnsupportedOperationException e) { throw error("Can't insert mixed types into a list"); }
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }
}
