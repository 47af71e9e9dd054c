/*
 * Translates chat text on background worker threads with locally loaded translation models,
 * returning futures that fall back to the untranslated text on any refusal, timeout or error.
 * translate checks its gates, then serves a result from an access-ordered cache, joins an
 * identical request already in flight, or queues a worker that masks links, slash tokens and
 * glossary terms, runs each model step of the route and restores the masked parts. Two counters
 * guard against stale work: the connection generation, bumped by beginConnection and
 * endConnection, and the configuration revision, bumped on configuration or language change and
 * built into every cache key. Shared results are rewrapped with each caller's messageId and
 * connection.
 */
package com.melvora.core.client.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

public final class ChatTranslatorEngine {
    private static final ChatTranslatorEngine INSTANCE = new ChatTranslatorEngine();
    private static final int MAX_INPUT = 2048;
    private static final int MAX_CACHE_ENTRIES = 3_000;
    private static final long MAX_CACHE_TEXT_BYTES = 8L * 1024L * 1024L;
    private static final Pattern PROTECTED = Pattern.compile("https?://\\S+|www\\.\\S+|/\\S+");
    /**
     * Splits at the first "=" because the first group is lazy: "a = b = c" gives term "a" and
     * replacement "b = c".
     */
    private static final Pattern GLOSSARY_LINE = Pattern.compile("^\\s*(.*?)\\s*=\\s*(.*?)\\s*$");
    /**
     * Case-insensitive so a placeholder the model emits as "q0" is still restored; only indices of
     * up to three digits are recognised.
     */
    private static final Pattern MASKED = Pattern.compile("(?i)\\bQ(\\d{1,3})\\b");

    /**
     * Bumped on each connection start and end; a request whose captured value no longer matches is
     * answered with the original text.
     */
    private final AtomicLong connectionGeneration = new AtomicLong();
    private final AtomicLong configurationRevision = new AtomicLong();
    private final ConcurrentMap<RequestKey, CompletableFuture<TranslationResult>> inFlight = new ConcurrentHashMap<>();
    /**
     * Loaded models, one per repository; this map is only touched inside synchronized (models) in
     * model().
     */
    private final Map<String, ChatTranslatorMarianModel> models = new LinkedHashMap<>(2, 0.75F, true);
    /**
     * Access order makes get a structural change, so every read also happens inside synchronized
     * (cache), and the iterator in putCache reaches the least recently used entry first.
     */
    private final Map<RequestKey, TranslationResult> cache = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75F, true));
    /**
     * Approximate text size of the cache at two bytes per char of original plus translation, kept
     * in step with cache under the cache lock.
     */
    private final AtomicLong cacheBytes = new AtomicLong();
    private volatile ThreadPoolExecutor executor = newExecutor(ChatTranslatorConfig.load());
    private volatile ChatTranslatorConfig config = ChatTranslatorConfig.load();

    private ChatTranslatorEngine() {}

    public static ChatTranslatorEngine instance() { return INSTANCE; }

    /**
     * Swaps the config, invalidates every key by bumping the revision, and cancels pending
     * futures, so callers chained with thenApply complete exceptionally. It then replaces the
     * worker pool, interrupts the old pool's threads through shutdownNow and empties the cache.
     */
    public synchronized void configurationChanged(ChatTranslatorConfig next) {
        config = next == null ? ChatTranslatorConfig.load() : next;
        configurationRevision.incrementAndGet();
        inFlight.values().forEach(future -> future.cancel(false));
        inFlight.clear();
        ThreadPoolExecutor old = executor;
        executor = newExecutor(config);
        old.shutdownNow();
        clearCache();
    }

    public long beginConnection() { return connectionGeneration.incrementAndGet(); }

    /**
     * Only pending work is dropped; cached translations stay and are served to the next connection
     * under that connection's number.
     */
    public void endConnection() {
        connectionGeneration.incrementAndGet();
        inFlight.values().forEach(future -> future.cancel(false));
        inFlight.clear();
    }

    public long connectionGeneration() { return connectionGeneration.get(); }
    public long configurationRevision() { return configurationRevision.get(); }
    public ChatTranslatorConfig config() { return config; }

    /**
     * Same gates as translate except the connection check, so callers can skip work for text that
     * would come back unchanged.
     */
    public boolean requiresTranslation(String text, String source, String target) {
        if (!ChatTranslatorFeature.enabled() || !config.enabled || text == null || text.isBlank() || text.length() > MAX_INPUT) return false;
        String safeSource = detect(source, text);
        String safeTarget = ChatTranslatorConfig.normalizeTargetLanguage(target);
        return !"unknown".equals(safeSource) && !safeTarget.equals(safeSource);
    }

    /** Discards cached and pending translations when the Champions UI language changes. */
    public void languageChanged() {
        configurationRevision.incrementAndGet();
        inFlight.values().forEach(future -> future.cancel(false));
        inFlight.clear();
        clearCache();
    }

    /**
     * Every refused case returns a completed result from TranslationResult.original, whose
     * connection is -1.
     */
    public CompletableFuture<TranslationResult> translate(String messageId, String text, String source, String target, long connection) {
        String safeSource = detect(source, text);
        String safeTarget = ChatTranslatorConfig.normalizeTargetLanguage(target);
        if (!ChatTranslatorFeature.enabled() || !config.enabled || text == null || text.isBlank() || text.length() > MAX_INPUT
                || connection != connectionGeneration.get() || "unknown".equals(safeSource) || safeTarget.equals(safeSource)) {
            return CompletableFuture.completedFuture(TranslationResult.original(text, safeSource, safeTarget));
        }
        ChatTranslatorConfig requestConfig = config;
        long requestRevision = configurationRevision.get();
        // The key carries the revision, so a worker from an older revision that finishes after a
        // clear stores an entry that no later lookup can hit.
        RequestKey key = new RequestKey(text, safeSource, safeTarget, requestRevision);
        TranslationResult cached;
        synchronized (cache) { cached = cache.get(key); }
        if (cached != null) return CompletableFuture.completedFuture(rewrap(cached, messageId, connection));
        CompletableFuture<TranslationResult> existing = inFlight.get(key);
        if (existing != null) return existing.thenApply(result -> rewrap(result, messageId, connection));
        CompletableFuture<TranslationResult> future = new CompletableFuture<>();
        // putIfAbsent settles the race between two threads that both missed inFlight; the losing
        // thread joins the winner's future.
        CompletableFuture<TranslationResult> raced = inFlight.putIfAbsent(key, future);
        if (raced != null) return raced.thenApply(result -> rewrap(result, messageId, connection));
        try {
            // Falls back to the original text if the worker does not finish within the receive timeout.
            CompletableFuture.delayedExecutor(Math.max(1L, config.receiveTimeoutMillis), TimeUnit.MILLISECONDS)
                    .execute(() -> future.complete(TranslationResult.original(text, safeSource, safeTarget)));
            // Whichever of the timer and the worker completes the future first wins, and the other
            // completion is ignored; a late worker still caches its result, so a later identical
            // message gets the translation.
            executor.execute(() -> {
                try {
                    if (connection != connectionGeneration.get()) {
                        future.complete(TranslationResult.original(text, safeSource, safeTarget));
                        return;
                    }
                    // The cancel check also stops the work once the connection changes or the
                    // configuration revision moves on.
                    String translated = translateOnnx(text, safeSource, safeTarget, requestConfig,
                            () -> connection != connectionGeneration.get() || requestRevision != configurationRevision.get());
                    // The flag is false when the model output equals the input, and
                    // withOriginalHover then shows the plain text with no hover.
                    TranslationResult result = new TranslationResult(messageId, text, translated, safeSource, safeTarget, !translated.equals(text), connection, requestRevision);
                    putCache(key, result);
                    future.complete(result);
                } catch (Throwable ignored) {
                    future.complete(TranslationResult.original(text, safeSource, safeTarget));
                } finally {
                    // The two-argument remove drops the mapping only if it still points at this
                    // future, not at a newer future for the same key.
                    inFlight.remove(key, future);
                }
            });
        } catch (RejectedExecutionException ignored) {
            inFlight.remove(key, future);
            future.complete(TranslationResult.original(text, safeSource, safeTarget));
        }
        return future;
    }

    /** Returns only an already-cached translation; never blocks on model inference. */
    public TranslationResult translateImmediate(String messageId, String text, String source, String target, long connection) {
        String safeSource = detect(source, text);
        String safeTarget = ChatTranslatorConfig.normalizeTargetLanguage(target);
        if (!ChatTranslatorFeature.enabled() || !config.enabled || text == null || text.isBlank() || text.length() > MAX_INPUT
                || connection != connectionGeneration.get() || "unknown".equals(safeSource) || safeTarget.equals(safeSource)) {
            return TranslationResult.original(text, safeSource, safeTarget);
        }
        RequestKey key = new RequestKey(text, safeSource, safeTarget, configurationRevision.get());
        synchronized (cache) {
            TranslationResult cached = cache.get(key);
            // Builds a copy so the caller gets its own messageId and connection while the cached
            // entry stays unchanged.
            if (cached != null) return new TranslationResult(messageId, cached.original(), cached.translation(), cached.source(), cached.target(), cached.translated(), connection, cached.revision());
        }
        return TranslationResult.original(text, safeSource, safeTarget);
    }

    public void clearCache() { synchronized (cache) { cache.clear(); cacheBytes.set(0L); } }

    /** Gives a shared result the caller's messageId and connection; results from no request stay as they are. */
    private static TranslationResult rewrap(TranslationResult result, String messageId, long connection) {
        // Results from TranslationResult.original carry connection -1, and this test is how they
        // are recognised.
        if (result == null || result.connection() < 0L) return result;
        return new TranslationResult(messageId, result.original(), result.translation(), result.source(), result.target(), result.translated(), connection, result.revision());
    }

    /** Builds the translated message with a hover showing the untranslated original. */
    public static Component withOriginalHover(TranslationResult result, boolean indicator) {
        // A null result gives an empty component, and an untranslated one gives its original text
        // with no hover.
        if (result == null || !result.translated()) return Component.m_237113_(result == null ? "" : result.original());
        String prefix = indicator ? "[local] " : "";
        return Component.m_237113_(prefix + result.translation())
                .m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(result.original()))));
    }

    private void putCache(RequestKey key, TranslationResult value) {
        // For example, original "hola" (4 chars) and translation "hello" (5 chars) count as 8 + 10
        // = 18 bytes.
        long size = value.original().length() * 2L + value.translation().length() * 2L;
        synchronized (cache) {
            TranslationResult previous = cache.put(key, value);
            // When an entry is replaced, its old size is subtracted first so cacheBytes does not
            // drift.
            if (previous != null) cacheBytes.addAndGet(-(previous.original().length() * 2L + previous.translation().length() * 2L));
            cacheBytes.addAndGet(size);
            // Evicts least recently used entries until both the 3,000-entry limit and the 8 MiB
            // limit hold.
            while (cache.size() > MAX_CACHE_ENTRIES || cacheBytes.get() > MAX_CACHE_TEXT_BYTES) {
                Iterator<Map.Entry<RequestKey, TranslationResult>> iterator = cache.entrySet().iterator();
                if (!iterator.hasNext()) break;
                Map.Entry<RequestKey, TranslationResult> eldest = iterator.next();
                iterator.remove();
                cacheBytes.addAndGet(-(eldest.getValue().original().length() * 2L + eldest.getValue().translation().length() * 2L));
            }
        }
    }

    private static ThreadPoolExecutor newExecutor(ChatTranslatorConfig value) {
        // Fixed pool of workerThreads threads with a queue of queueLimit tasks; further
        // submissions throw instead of blocking the calling thread.
        return new ThreadPoolExecutor(value.workerThreads, value.workerThreads, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(value.queueLimit),
                runnable -> {
                    Thread thread = new Thread(runnable, "ChampionsCore-ChatTranslator");
                    // Daemon threads do not keep the JVM alive at exit; the priority is one below
                    // NORM_PRIORITY.
                    thread.setDaemon(true);
                    thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }
    private static String detect(String source, String text) {
        String normalized = ChatTranslatorConfig.normalizeSourceLanguage(source);
        // An explicit source is used as given; only "auto" runs detection, and a detection that is
        // not confident becomes "unknown", which stops translation.
        if (!"auto".equals(normalized)) return normalized;
        ChatTranslatorLanguageDetector.Detection detection = ChatTranslatorLanguageDetector.detect(text);
        return detection.confident() ? detection.language() : "unknown";
    }

    private String translateOnnx(String text, String source, String target, ChatTranslatorConfig requestConfig, BooleanSupplier cancelled) throws Exception {
        if (text == null || text.isBlank() || "unknown".equals(source) || source.equals(target)) return text == null ? "" : text;
        if (!ChatTranslatorFeature.enabled()) return text;
        List<ChatTranslatorModelCatalog.Step> route = ChatTranslatorModelCatalog.route(source, target);
        // With no route steps, the text is returned as is.
        if (route.isEmpty()) return text;
        ChatTranslatorModelManager manager = ChatTranslatorModelManager.instance();
        // Every step is checked before any step runs, so a partly ready route never produces a
        // partial translation.
        for (ChatTranslatorModelCatalog.Step step : route) {
            if (!manager.isReady(step.repository())) {
                // Starts preparing the models and gives up on this message until they are ready.
                manager.prepareInitial(requestConfig.autoDownload);
                throw new ModelsNotReadyException(step.repository());
            }
        }
        ProtectedText protectedText = protect(text, requestConfig.glossary);
        String current = protectedText.masked();
        for (ChatTranslatorModelCatalog.Step step : route) {
            if (cancelled.getAsBoolean()) throw new CancellationException("translation cancelled");
            // Each step's output feeds the next step, and the cancel check runs between steps as
            // well as inside the model.
            current = model(step.repository(), requestConfig.workerThreads).translate(current, step.languageToken(), cancelled);
        }
        return protectedText.unmask(current);
    }

    /**
     * Creates a model once per repository and reuses it afterwards; threads only matters when the
     * model is first created.
     */
    private ChatTranslatorMarianModel model(String repository, int threads) throws Exception {
        synchronized (models) {
            ChatTranslatorMarianModel loaded = models.get(repository);
            if (loaded != null) return loaded;
            ChatTranslatorModelCatalog.Model metadata = ChatTranslatorModelCatalog.model(repository);
            if (metadata == null) throw new IllegalArgumentException("Unknown translator model " + repository);
            ChatTranslatorMarianModel created = new ChatTranslatorMarianModel(repository,
                    ChatTranslatorModelManager.instance().modelDirectory(repository), threads);
            models.put(repository, created);
            return created;
        }
    }

    private static ProtectedText protect(String text, String glossary) {
        List<ProtectedPart> parts = new ArrayList<>();
        // Links and slash tokens are stored unchanged, so unmask puts back the exact text.
        String masked = replace(PROTECTED.matcher(text), parts, value -> value);
        if (glossary != null && !glossary.isBlank()) {
            for (String line : glossary.split("\\R")) {
                Matcher pair = GLOSSARY_LINE.matcher(line);
                if (!pair.matches() || pair.group(1).isBlank()) continue;
                String term = pair.group(1).trim();
                String replacement = pair.group(2).trim();
                if (replacement.isEmpty()) continue;
                // Matches the term case-insensitively only where it is not joined to another
                // letter or digit, so "ki" does not match inside "kick".
                Pattern termPattern = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}])");
                // Glossary matches are stored as the replacement, so unmasking writes the chosen
                // wording instead of the model's. For example, the line "mago = wizard" turns "o
                // mago" into "o  Q0 " with part 0 holding "wizard".
                masked = replace(termPattern.matcher(masked), parts, ignored -> replacement);
            }
        }
        return new ProtectedText(masked, parts);
    }

    private static String replace(Matcher matcher, List<ProtectedPart> parts, Function<String, String> value) {
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String replacement = value.apply(matcher.group());
            int index = parts.size();
            parts.add(new ProtectedPart(replacement));
            // The surrounding spaces keep the placeholder a separate word, so the model sees it as
            // one token and MASKED's word boundaries still match.
            matcher.appendReplacement(output, Matcher.quoteReplacement(" Q" + index + " "));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    public record TranslationResult(String messageId, String original, String translation, String source, String target, boolean translatedFlag, long connection, long revision) {
        public boolean translated() { return translatedFlag; }
        /**
         * Result used for every fallback: translation equals the text, the flag is false,
         * connection is -1 and revision is 0; a null source becomes "auto" and a null target
         * becomes "pt_br".
         */
        public static TranslationResult original(String text, String source, String target) {
            return new TranslationResult("", text == null ? "" : text, text == null ? "" : text, source == null ? "auto" : source, target == null ? "pt_br" : target, false, -1L, 0L);
        }
    }

    private record ProtectedText(String masked, List<ProtectedPart> parts) {
        private String unmask(String value) {
            Matcher matcher = MASKED.matcher(value);
            StringBuffer output = new StringBuffer();
            while (matcher.find()) {
                int index;
                try {
                    index = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    index = -1;
                }
                // Placeholders with no matching part, such as one the model invented, are left as
                // written.
                String replacement = index >= 0 && index < parts.size() ? parts.get(index).value() : matcher.group();
                matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(output);
            return output.toString();
        }
    }

    private record ProtectedPart(String value) {}

    private static final class ModelsNotReadyException extends RuntimeException {
        private ModelsNotReadyException(String repository) { super("Translator model is not ready: " + repository); }
    }

    /**
     * The revision field makes keys created before a configuration or language change unequal to
     * current ones.
     */
    private record RequestKey(String text, String source, String target, long revision) {}
}
