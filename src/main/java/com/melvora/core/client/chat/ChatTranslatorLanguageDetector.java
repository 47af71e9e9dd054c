/*
 * Guesses which of four chat languages a message is in by summing per-word weights from fixed
 * marker tables. detect drops links and slash-prefixed words, lowercases the text, tokenizes it
 * and scores every language, then keeps the top score and its lead over the runner-up. The
 * Detection record decides whether that guess counts; if not, the scores are kept but the language
 * is reported as unknown. The marker tables are built once when the class loads and shared by all
 * calls.
 */
package com.melvora.core.client.chat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatTranslatorLanguageDetector {
    public static final String UNKNOWN = "unknown";
    private static final Pattern TOKEN =
            Pattern.compile("[\\p{L}\\p{N}']+");
    private static final Pattern NON_CHAT = Pattern.compile("https?://\\S+|www\\.\\S+|/\\S+");
    private static final Map<String, Map<String, Integer>> MARKERS = markers();

    private ChatTranslatorLanguageDetector() {
    }

    public static Detection detect(String text) {
        if (text == null || text.isBlank())
            return new Detection(UNKNOWN, 0, 0);
        // Links and anything starting with a slash become spaces so their words never score;
        // Locale.ROOT keeps lowercasing the same whatever the default locale.
        String cleaned = NON_CHAT.matcher(text).replaceAll(" ").toLowerCase(Locale.ROOT);
        int[] scores = new int[4];
        // The order must match the scores indices and the MARKERS keys.
        String[] languages = {"pt_br", "en_us", "es_es", "fr_fr"};
        int tokenCount = 0;
        Matcher matcher = TOKEN.matcher(cleaned);
        while (matcher.find()) {
            String token = matcher.group();
            tokenCount++;
            for (int index = 0; index < languages.length; index++)
                scores[index] += MARKERS.get(languages[index]).getOrDefault(token, 0);
        }
        // A single-word message is never classified, even if that word is a strong marker.
        if (tokenCount < 2)
            return new Detection(UNKNOWN, 0, 0);
        int best = 0;
        int second = 0;
        // Ties keep the earlier language, but they also leave a zero margin: scores {3,1,3,0} give
        // best 0 and second 3, so the result becomes unknown.
        for (int index = 1; index < scores.length; index++) {
            if (scores[index] > scores[best]) {
                second = scores[best];
                best = index;
            } else if (scores[index] > second)
                second = scores[index];
        }
        // Example: "hello thanks you" scores en_us 2+2+1=5 and 0 elsewhere, so the margin is 5 and
        // the result is confident.
        int margin = scores[best] - second;
        Detection result = new Detection(languages[best], scores[best], margin);
        return result.confident() ? result : new Detection(UNKNOWN, scores[best], margin);
    }

    // Strong markers weigh 2, common ones 1.
    private static Map<String, Map<String, Integer>> markers() {
        Map<String, Map<String, Integer>> result = new HashMap<>();
        result.put("pt_br", weighted(
                new String[]{"uma", "um", "tempestade", "daqui", "chega", "voc\u00ea", "voce", "n\u00e3o",
                        "nao", "obrigado", "obrigada", "a\u00ed", "ai", "pra", "rs", "kkk", "oi",
                        "t\u00e1", "ta", "agora", "tamb\u00e9m", "tambem", "jogar", "lutar"},
                new String[]{"pouco", "vamos", "aqui", "para", "com", "que", "est\u00e1", "esta",
                        "porque"}));
        result.put("en_us", weighted(
                new String[]{"hello", "thanks", "thank", "storm", "soon", "arrive", "fight",
                        "play"},
                new String[]{"hi", "you", "the", "this", "that", "with", "here", "are", "is",
                        "not", "will", "come", "later", "for", "a", "an"}));
        result.put("es_es", weighted(
                new String[]{"hola", "gracias", "tempestad", "llega", "aqu\u00ed", "aqui", "usted",
                        "t\u00fa", "tu"},
                new String[]{"una", "vamos", "para", "con", "que", "est\u00e1", "esta", "jugar",
                        "luchar", "ahora", "poco"}));
        result.put("fr_fr", weighted(
                new String[]{"bonjour", "merci", "une", "temp\u00eate", "tempete", "arrive", "vous",
                        "ici", "nous"},
                new String[]{"salut", "pour", "avec", "que", "est", "jouer", "combattre",
                        "maintenant"}));
        return Map.copyOf(result);
    }

    /**
     * Strong words go in first, so a word in both lists keeps weight 2 because putIfAbsent skips
     * it.
     */
    private static Map<String, Integer> weighted(String[] strong, String[] common) {
        Map<String, Integer> result = new HashMap<>();
        for (String value : strong)
            result.put(value, 2);
        for (String value : common)
            result.putIfAbsent(value, 1);
        return result;
    }

    public record Detection(String language, int score, int margin) {
        public boolean confident() {
            // A score of 2 needs at least one strong hit or two common hits.
            return !UNKNOWN.equals(language) && score >= 2 && margin >= 1;
        }
    }
}
