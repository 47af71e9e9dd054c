// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The en_us translations found on the class path (assets/minecraft and assets/championscore). */
public class Language {
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    /** getInstance(). */
    public static synchronized Language m_128107_() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String ns : new String[]{"minecraft", "championscore"}) {
            try {
                Enumeration<URL> urls = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet())
                            if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception ignored) {
                // a missing or broken language file leaves those keys untranslated
            }
        }
        return table;
    }

    /** has(String). */
    public boolean m_6722_(String key) { return table.containsKey(key); }

    /** getVisualOrder(FormattedText): the text as styled code points, left to right. */
    public FormattedCharSequence m_5536_(FormattedText text) {
        // Passes every code point through unchanged, so § formatting codes stay as text;
        // Minecraft's default language turns them into styles here.
        return sink -> {
            int[] index = {0};
            return text.m_7451_((style, part) -> {
                for (int i = 0; i < part.length(); ) {
                    int cp = part.codePointAt(i);
                    if (!sink.m_6411_(index[0]++, style, cp)) return Optional.of(Boolean.FALSE);
                    i += Character.charCount(cp);
                }
                return Optional.empty();
            }, Style.f_131099_).isEmpty();
        };
    }

    /** getOrDefault(String): the key itself when missing. */
    public String m_6834_(String key) { return table.getOrDefault(key, key); }
}
