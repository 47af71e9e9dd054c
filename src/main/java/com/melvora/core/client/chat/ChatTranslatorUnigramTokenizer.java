/*
 * Loads a unigram vocabulary from a tokenizer JSON file and turns text into token ids and back.
 * Encoding NFKC-normalizes the text, splits it on whitespace, and prefixes each word with a
 * metaspace marker. It then picks, per word, the split into known pieces with the highest total
 * score, by dynamic programming. Characters no piece covers become the unknown id. Decoding joins
 * pieces, skips special ids and pieces wrapped in ">>" and "<<", turns the marker back into
 * spaces, and tidies spacing before punctuation and contractions.
 */
package com.melvora.core.client.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unigram tokenizer read from the vocabulary of a tokenizer JSON file.
 */
public final class ChatTranslatorUnigramTokenizer {
    /**
     * Marks the start of each word inside a piece; decode turns it back into a space.
     */
    private static final char METASPACE = '▁';

    /**
     * Uses putIfAbsent, so a piece listed twice keeps its lowest id.
     */
    private final Map<String, Integer> pieceToId = new HashMap<>();
    private final String[] idToPiece;
    private final float[] scores;
    private final int unkId;
    private final int eosId;
    private final int padId;
    /**
     * Length of the longest piece, at least 1; encodeWord never tries a longer substring.
     */
    private final int maxPieceLen;
    /**
     * Starts at 0, so it is never positive; it prices unknown characters below every real piece.
     */
    private final float minScore;

    public static ChatTranslatorUnigramTokenizer load(Path tokenizerJson) throws IOException {
        try (Reader reader = Files.newBufferedReader(tokenizerJson, StandardCharsets.UTF_8)) {
            return new ChatTranslatorUnigramTokenizer(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /**
     * Expects root.model.vocab to be an array of [piece, score] rows; a row's index becomes its
     * id.
     */
    private ChatTranslatorUnigramTokenizer(JsonObject root) {
        JsonObject model = root.getAsJsonObject("model");
        JsonArray vocab = model.getAsJsonArray("vocab");
        idToPiece = new String[vocab.size()];
        scores = new float[vocab.size()];
        int longest = 1;
        float lowest = 0f;
        for (int id = 0; id < vocab.size(); id++) {
            JsonArray row = vocab.get(id).getAsJsonArray();
            String piece = row.get(0).getAsString();
            float score = row.get(1).getAsFloat();
            idToPiece[id] = piece;
            scores[id] = score;
            pieceToId.putIfAbsent(piece, id);
            longest = Math.max(longest, piece.length());
            lowest = Math.min(lowest, score);
        }
        maxPieceLen = longest;
        minScore = lowest;
        // The unknown id is the id of "<unk>" if present, else model.unk_id, else 1.
        unkId = pieceToId.getOrDefault("<unk>",
                model.has("unk_id") ? model.get("unk_id").getAsInt() : 1);
        // The end id falls back to 0 and the pad id to the last index when their pieces are
        // absent.
        eosId = pieceToId.getOrDefault("</s>", 0);
        padId = pieceToId.getOrDefault("<pad>", vocab.size() - 1);
    }

    public int eosId() {
        return eosId;
    }

    public int padId() {
        return padId;
    }

    public int unkId() {
        return unkId;
    }

    public int vocabSize() {
        return idToPiece.length;
    }

    public int idOf(String piece) {
        return pieceToId.getOrDefault(piece, -1);
    }

    public int[] encode(String source, boolean addEos) {
        // Null becomes empty; empty or all-blank input splits to one empty word, which is skipped,
        // so it yields no ids, or only the end id.
        String value = Normalizer.normalize(source == null ? "" : source, Normalizer.Form.NFKC);
        List<Integer> ids = new ArrayList<>();
        for (String word : value.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            // For example "hi there" is encoded as the words "▁hi" and "▁there".
            encodeWord(METASPACE + word, ids);
        }
        if (addEos) {
            ids.add(eosId);
        }
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    /**
     * best[i] holds the highest total score for the first i characters, and previous[i] holds
     * where the last piece of that split starts.
     */
    private void encodeWord(String word, List<Integer> out) {
        int length = word.length();
        double[] best = new double[length + 1];
        int[] previous = new int[length + 1];
        Arrays.fill(best, Double.NEGATIVE_INFINITY);
        best[0] = 0;
        // Gives each single character a fallback step, so position length is always reached. With
        // a lowest score of -12.5, an unknown character costs -22.5.
        double unknownScore = minScore - 10.0;
        for (int start = 0; start < length; start++) {
            if (best[start] == Double.NEGATIVE_INFINITY) {
                continue;
            }
            for (int end = start + 1, limit = Math.min(length, start + maxPieceLen);
                 end <= limit; end++) {
                Integer id = pieceToId.get(word.substring(start, end));
                if (id != null) {
                    double candidate = best[start] + scores[id];
                    // Strict comparison keeps the first split found when two score the same.
                    if (candidate > best[end]) {
                        best[end] = candidate;
                        previous[end] = start;
                    }
                }
            }
            double candidate = best[start] + unknownScore;
            if (candidate > best[start + 1]) {
                best[start + 1] = candidate;
                previous[start + 1] = start;
            }
        }
        List<Integer> reversed = new ArrayList<>();
        // Walks back from the end through previous. A one-character step that is not in the
        // vocabulary maps to the unknown id.
        for (int end = length; end > 0; end = previous[end]) {
            Integer id = pieceToId.get(word.substring(previous[end], end));
            reversed.add(id == null ? unkId : id);
        }
        Collections.reverse(reversed);
        // Collapses runs of unknown ids, so three unknown characters in a row emit one unknown id.
        Integer lastEmitted = null;
        for (Integer id : reversed) {
            if (id == unkId && lastEmitted != null && lastEmitted == unkId) {
                continue;
            }
            out.add(id);
            lastEmitted = id;
        }
    }

    public String decode(List<Integer> ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            if (id == eosId || id == padId || id == unkId || id < 0 || id >= idToPiece.length) {
                continue;
            }
            String piece = idToPiece[id];
            if (piece.startsWith(">>") && piece.endsWith("<<")) {
                continue;
            }
            out.append(piece);
        }
        // Trimming removes the space that the first word's marker turns into.
        return cleanUp(out.toString().replace(METASPACE, ' ').trim());
    }

    private static String cleanUp(String text) {
        return text.replace(" .", ".")
                .replace(" ?", "?")
                .replace(" !", "!")
                .replace(" ,", ",")
                .replace(" ' ", "'")
                .replace(" n't", "n't")
                .replace(" 'm", "'m")
                .replace(" 's", "'s")
                .replace(" 've", "'ve")
                .replace(" 're", "'re");
    }
}
