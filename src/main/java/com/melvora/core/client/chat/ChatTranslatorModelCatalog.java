/*
 * Holds a fixed table of two translation models, each pinned to one revision along with the byte
 * size and SHA-256 hash of its four files. route maps a pair of language codes to the model steps
 * needed to translate between them. English, Brazilian Portuguese, Spanish and French are
 * accepted, and a translation between two of the Romance languages goes through English in two
 * steps. Model.url builds the download address that the model manager fetches and then checks
 * against these sizes and hashes.
 */
package com.melvora.core.client.chat;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Static, integrity-pinned model inventory. revision always matches the URL. */
public final class ChatTranslatorModelCatalog {
    /**
     * The first format slot takes the repository name and the second takes the revision. url then
     * appends the file path after the trailing slash.
     */
    public static final String BASE_URL =
        "https://huggingface.co/Xenova/opus-mt-%s/resolve/%s/";

    /**
     * size is a byte count and sha256 a hex digest. The manager checks both after a download and
     * before reusing a file on disk.
     */
    public record Artifact(String path, long size, String sha256) { }

    public record Model(String repository, String revision, List<Artifact> artifacts) {
        /**
         * For "ROMANCE-en" and "config.json", this gives the opus-mt-ROMANCE-en repository path,
         * then resolve, then that model's revision, then config.json.
         */
        public String url(String artifact) {
            return String.format(Locale.ROOT, BASE_URL, repository, revision) + artifact;
        }
    }

    /**
     * Each key equals its Model's repository field, and the four artifact paths match
     * REQUIRED_FILES in the model class. Map.of makes the table immutable.
     */
    private static final Map<String, Model> MODELS = Map.of(
        "ROMANCE-en", new Model(
            "ROMANCE-en",
            "f60feaabe8bb435a5871e7702b25f53a01e770f8",
            List.of(
                new Artifact(
                    "config.json",
                    1361L,
                    "df1876a346b1852ef4590bc74c6e180eb2ba10193cf2bded24c31876f357d83c"),
                new Artifact(
                    "tokenizer.json",
                    6120151L,
                    "34979cc78f4dfa92f7b39ad8f0d4068dc7d1be61940f09db5ac77818e013bd99"),
                new Artifact(
                    "onnx/encoder_model_quantized.onnx",
                    52899741L,
                    "13750ba31ee80c88f6bbb28aa03320674c50394efb95f791d5c4f5c8894232bf"),
                new Artifact(
                    "onnx/decoder_model_merged_quantized.onnx",
                    60212803L,
                    "5c0d95a8072a463c747343cf25ac9b4a17e9a90e08131e7efab12691ca13c979")
            )),
        "en-ROMANCE", new Model(
            "en-ROMANCE",
            "9d2ba69ac80c8e8453c3d9a1e2323a0e7b8ca3cd",
            List.of(
                new Artifact(
                    "config.json",
                    1508L,
                    "dc4f6f9ffbbf1196ff9e8329e5666fe190aef1b1c6806649d86b962b9bde292c"),
                new Artifact(
                    "tokenizer.json",
                    6117691L,
                    "31cabbd7e3857f21bcde266b0e84585ef3282133acce42d3765e8f31cb5f4040"),
                new Artifact(
                    "onnx/encoder_model_quantized.onnx",
                    52899742L,
                    "b4ddfd9338ba3d7c6b9c2d1410ed94fb7e06741226918cef6148031101bbd019"),
                new Artifact(
                    "onnx/decoder_model_merged_quantized.onnx",
                    60212804L,
                    "b5f6d442da7fa69f9d500df90373d2fdca4f799c43696b41888353b5c3c8eb13")
            )));

    /**
     * languageToken is null for the step into English, because only the English-to-Romance model
     * is given a target prefix.
     */
    public record Step(String repository, String languageToken) { }

    private ChatTranslatorModelCatalog() { }
    /**
     * Returns null for a name that is not in the table; callers test for this.
     */
    public static Model model(String repository) { return MODELS.get(repository); }
    public static Set<String> repositories() { return MODELS.keySet(); }
    /**
     * The same two names as the table's keys; the manager downloads and checks exactly these.
     */
    public static Set<String> initialRepositories() {
        return Set.of("ROMANCE-en", "en-ROMANCE"); }
    public static boolean isKnown(String repository) { return MODELS.containsKey(repository); }

    /**
     * Returns an empty list when either side is blank or auto, both sides are the same, or either
     * side is outside the four languages. For example, "fr" to "pt-BR" gives ROMANCE-en, then
     * en-ROMANCE with ">>pt_br<<".
     */
    public static List<Step> route(String source, String target) {
        String from = normalize(source), to = normalize(target);
        if (from.equals("auto") || to.equals("auto") || from.equals(to)) return List.of();
        if (!isInitialLanguage(from) || !isInitialLanguage(to)) return List.of();
        if (from.equals("en_us")) return List.of(new Step("en-ROMANCE", languageToken(to)));
        if (to.equals("en_us")) return List.of(new Step("ROMANCE-en", null));
        return List.of(new Step("ROMANCE-en", null), new Step("en-ROMANCE", languageToken(to)));
    }

    /**
     * Matching ignores case and treats hyphens as underscores, so "EN-US" becomes "en_us". Unknown
     * codes such as "de" pass through unchanged and are then rejected by isInitialLanguage.
     */
    private static String normalize(String value) {
        if (value == null || value.isBlank()) return "auto";
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "en", "en_us" -> "en_us"; case "pt", "pt_br" -> "pt_br";
            case "es", "es_es" -> "es_es"; case "fr", "fr_fr" -> "fr_fr";
            case "auto" -> "auto"; default -> normalized;
        };
    }
    private static boolean isInitialLanguage(String value) {
        return value.equals("en_us") || value.equals("pt_br")
            || value.equals("es_es") || value.equals("fr_fr");
    }
    /**
     * route calls this only with pt_br, es_es or fr_fr, because English targets return earlier;
     * the default branch rejects any other input.
     */
    private static String languageToken(String language) {
        return switch (language) {
            case "pt_br" -> ">>pt_br<<"; case "es_es" -> ">>es<<";
            case "fr_fr" -> ">>fr<<";
            default -> throw new IllegalArgumentException("Unsupported Romance target " + language);
        };
    }
}
