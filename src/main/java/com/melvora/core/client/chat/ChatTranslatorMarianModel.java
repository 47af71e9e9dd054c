/*
 * Runs a Marian sequence-to-sequence translation model through ONNX Runtime by hand. The
 * constructor reads token ids and layer sizes from config.json, loads the tokenizer, and opens one
 * encoder session and one merged decoder session, which hold native resources until close.
 * translate tokenizes the text and can prefix a language token. It runs the encoder once, then
 * runs the decoder one token at a time, feeding back the key/value cache from earlier steps and
 * taking the highest-scoring token each time. Both translate overloads are synchronized, so calls
 * on one instance take turns using the shared sessions.
 */
package com.melvora.core.client.chat;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Manual ONNX encoder/decoder inference for a Marian translation model. */
public final class ChatTranslatorMarianModel implements AutoCloseable {
    public static final String ENCODER_FILE = "onnx/encoder_model_quantized.onnx";
    public static final String DECODER_FILE = "onnx/decoder_model_merged_quantized.onnx";
    public static final String[] REQUIRED_FILES = {"config.json", "tokenizer.json", ENCODER_FILE, DECODER_FILE};

    /**
     * Each decoder layer has one cache input of each of these four kinds, named
     * past_key_values.<layer>.<kind>; the present.<layer>.<kind> outputs carry the same tensors
     * forward to the next step.
     */
    private static final String[] KV_KINDS = {"decoder.key", "decoder.value", "encoder.key", "encoder.value"};

    private final String repository;
    private final OrtEnvironment environment;
    private final OrtSession encoder;
    private final OrtSession decoder;
    private final ChatTranslatorUnigramTokenizer tokenizer;
    /**
     * Ids from config.json: decoderStart seeds the first decoder step, eos stops decoding, and pad
     * is never chosen as an output token.
     */
    private final int decoderStart;
    private final int eos;
    private final int pad;
    /**
     * Attention geometry, used only to shape the empty cache tensors fed on the first decoder
     * step.
     */
    private final int layers;
    private final int heads;
    private final int headDim;

    public ChatTranslatorMarianModel(String repository, Path directory, int threads) throws IOException, OrtException {
        this.repository = repository;
        JsonObject config;
        try (Reader reader = Files.newBufferedReader(directory.resolve("config.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        decoderStart = config.get("decoder_start_token_id").getAsInt();
        eos = config.get("eos_token_id").getAsInt();
        pad = config.get("pad_token_id").getAsInt();
        layers = config.get("decoder_layers").getAsInt();
        heads = config.get("decoder_attention_heads").getAsInt();
        // Per-head width is the model width split across heads; for example, d_model 512 with 8
        // heads gives 64.
        headDim = config.get("d_model").getAsInt() / heads;
        tokenizer = ChatTranslatorUnigramTokenizer.load(directory.resolve("tokenizer.json"));
        environment = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        try {
            // A thread count of zero or below becomes 1. Inter-op parallelism is fixed at a single
            // thread.
            options.setIntraOpNumThreads(Math.max(1, threads));
            options.setInterOpNumThreads(1);
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            // The encoder stays in a local until the decoder also opens, so a failed decoder load
            // closes it rather than leaving a native session open behind a constructor that
            // throws.
            OrtSession createdEncoder = environment.createSession(directory.resolve(ENCODER_FILE).toString(), options);
            try {
                decoder = environment.createSession(directory.resolve(DECODER_FILE).toString(), options);
            } catch (Throwable failure) {
                try { createdEncoder.close(); } catch (Exception suppressed) { failure.addSuppressed(suppressed); }
                throw failure;
            }
            encoder = createdEncoder;
        } finally {
            // The options are released on both the success and failure paths.
            options.close();
        }
    }

    /**
     * Touches the runtime environment and session options so that a runtime that cannot load fails
     * here, before any model files are read.
     */
    public static void probeRuntime() throws OrtException {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(1);
        }
        if (environment == null) throw new OrtException("ONNX Runtime environment unavailable");
    }

    public String repository() { return repository; }

    /**
     * Greedy autoregressive decoding without an external cancellation hook.
     */
    public synchronized String translate(String text, String languageToken) throws OrtException {
        // The supplier never reports cancellation, so only interrupting the calling thread can
        // stop this call early.
        return translate(text, languageToken, () -> false);
    }

    /**
     * Throws CancellationException if the thread is interrupted, or cancelled returns true, before
     * encoding or before any decoder step; a null supplier counts as never cancelled.
     */
    public synchronized String translate(String text, String languageToken, BooleanSupplier cancelled)
            throws OrtException {
        checkpoint(cancelled);
        int[] source = tokenizer.encode(text, true);
        // The language id goes ahead of the text tokens, e.g. [id of ">>fr<<", t1, t2, ...]. An
        // unknown token fails with IllegalArgumentException before any inference runs.
        if (languageToken != null) {
            int languageId = tokenizer.idOf(languageToken);
            if (languageId < 0) {
                throw new IllegalArgumentException("Unknown language token " + languageToken + " for " + repository);
            }
            int[] prefixed = new int[source.length + 1];
            prefixed[0] = languageId;
            System.arraycopy(source, 0, prefixed, 1, source.length);
            source = prefixed;
        }
        // The output budget grows with input length but is capped. 10 source tokens allow 2*10+12
        // = 32 new tokens; 80 would allow 172, which is cut to 160.
        int maxNew = Math.min(160, source.length * 2 + 12);
        long[] sourceIds = new long[source.length];
        // A batch of one with no padding, so every mask entry is 1 and both tensors share the
        // shape [1, length].
        long[] attention = new long[source.length];
        for (int i = 0; i < source.length; i++) {
            sourceIds[i] = source[i];
            attention[i] = 1L;
        }
        long[] sourceShape = {1L, source.length};
        // first keeps step 0's output alive because its encoder cache is reused on every later
        // step. previous holds the latest decoder cache, and current is the result being read;
        // finally closes each of them.
        OrtSession.Result first = null;
        OrtSession.Result previous = null;
        OrtSession.Result current = null;
        // Created up front so finally can close whatever empty tensors were made, even if the
        // encoder or a later step throws.
        java.util.Map<String, OnnxTensor> emptyPast = new java.util.HashMap<>();
        try (OnnxTensor inputIds = OnnxTensor.createTensor(environment, LongBuffer.wrap(sourceIds), sourceShape);
             OnnxTensor attentionMask = OnnxTensor.createTensor(environment, LongBuffer.wrap(attention), sourceShape);
             OrtSession.Result encoded = encoder.run(Map.of(
                 "input_ids", inputIds, "attention_mask", attentionMask))) {
            OnnxTensor hidden = (OnnxTensor) encoded.get(0);
            // A zero-length sequence axis, because step 0 has no cached keys or values yet.
            long[] emptyShape = {1L, heads, 0L, headDim};
            for (int layer = 0; layer < layers; layer++) {
                for (String kind : KV_KINDS) {
                    emptyPast.put("past_key_values." + layer + "." + kind,
                        OnnxTensor.createTensor(environment, FloatBuffer.allocate(0), emptyShape));
                }
            }
            List<Integer> output = new ArrayList<>();
            long token = decoderStart;
            int repeated = 0;
            // Decoding starts from decoderStart, and each loop feeds back the token chosen on the
            // previous step.
            for (int step = 0; step < maxNew; step++) {
                checkpoint(cancelled);
                java.util.HashMap<String, OnnxTensor> feed = new java.util.HashMap<>();
                feed.put("encoder_attention_mask", attentionMask);
                feed.put("encoder_hidden_states", hidden);
                if (step == 0) {
                    feed.putAll(emptyPast);
                } else {
                    // From step 1 on, decoder self-attention cache comes from the previous step,
                    // while encoder cache always comes from step 0's output.
                    for (int layer = 0; layer < layers; layer++) {
                        feed.put("past_key_values." + layer + ".decoder.key",
                            tensor(previous, "present." + layer + ".decoder.key"));
                        feed.put("past_key_values." + layer + ".decoder.value",
                            tensor(previous, "present." + layer + ".decoder.value"));
                        feed.put("past_key_values." + layer + ".encoder.key",
                            tensor(first, "present." + layer + ".encoder.key"));
                        feed.put("past_key_values." + layer + ".encoder.value",
                            tensor(first, "present." + layer + ".encoder.value"));
                    }
                }
                // Only the newest token is fed. use_cache_branch is false at step 0 and true
                // afterwards, matching whether the past inputs hold real values.
                try (OnnxTensor currentToken = OnnxTensor.createTensor(environment, LongBuffer.wrap(new long[]{token}), new long[]{1L, 1L});
                     OnnxTensor useCache = OnnxTensor.createTensor(environment, new boolean[]{step > 0})) {
                    feed.put("input_ids", currentToken);
                    feed.put("use_cache_branch", useCache);
                    current = decoder.run(feed);
                }
                OnnxTensor logits = (OnnxTensor) current.get(0);
                FloatBuffer values = logits.getFloatBuffer();
                // Logits are [batch, positions, vocabulary], and base is the start of the last
                // position's row. With a vocabulary of 1000 and 3000 floats, base is 2000.
                int vocabulary = (int) logits.getInfo().getShape()[2];
                int base = values.limit() - vocabulary;
                int best = -1;
                float bestValue = Float.NEGATIVE_INFINITY;
                for (int candidate = 0; candidate < vocabulary; candidate++) {
                    if (candidate == pad) continue;
                    float value = values.get(base + candidate);
                    if (value > bestValue) {
                        bestValue = value;
                        best = candidate;
                    }
                }
                // The previous result is closed only after this run has consumed its tensors, and
                // never when it is first, whose encoder cache is still needed. At step 1, previous
                // equals first, so it stays open.
                if (step == 0) first = current; else if (previous != null && previous != first) previous.close();
                previous = current;
                // Cleared so that finally does not close this result a second time; it is now
                // tracked as previous or first.
                current = null;
                // best stays -1 only when the vocabulary axis is empty.
                if (best == eos || best < 0) break;
                // Consecutive copies of a token are limited to five. For A A A A A A, the first
                // five are added (repeated reaches 4), and the sixth makes repeated 5 and stops
                // before adding.
                if (!output.isEmpty() && output.get(output.size() - 1) == best) {
                    if (++repeated >= 5) break;
                } else repeated = 0;
                output.add(best);
                token = best;
            }
            // The token list excludes decoderStart and eos; it holds only the chosen tokens.
            return tokenizer.decode(output);
        } finally {
            // Identity checks make sure each result is closed once, even when current, previous
            // and first refer to the same object.
            if (current != null && current != first && current != previous) current.close();
            if (previous != null && previous != first) previous.close();
            if (first != null) first.close();
            for (OnnxTensor tensor : emptyPast.values()) tensor.close();
        }
    }

    /**
     * isInterrupted leaves the thread's interrupt flag set for the caller to see.
     */
    private static void checkpoint(BooleanSupplier cancelled) {
        if (Thread.currentThread().isInterrupted() || cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("translation cancelled");
        }
    }

    private static OnnxTensor tensor(OrtSession.Result result, String name) throws OrtException {
        // A null result means a cached step is missing, which is reported as an OrtException
        // instead of a NullPointerException.
        if (result == null) throw new OrtException("Missing previous decoder output for " + name);
        OnnxValue value = result.get(name).orElseThrow(() -> new OrtException("Missing decoder output " + name));
        return (OnnxTensor) value;
    }

    /**
     * Each session is closed in its own try, so a failure closing the encoder still lets the
     * decoder close.
     */
    @Override public void close() {
        try { encoder.close(); } catch (Exception ignored) { }
        try { decoder.close(); } catch (Exception ignored) { }
    }
}
