/*
 * Loads mesh models from the client resource manager once per id and caches each one as a
 * CompletableFuture. Each load parses, prepares geometry and decodes textures on one daemon
 * thread, then requests GPU upload on success. Failures are wrapped with the stage they reached
 * and logged once. A generation counter, bumped on resource reload or disconnect, clears every
 * cache and makes in-flight work from an older generation fail or skip its logging and upload.
 * RELOAD_LOCK orders cache admission against that invalidation.
 */
package com.melvora.core.client.mesh;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MeshManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Mesh");
    /**
     * A single thread, so the parse and preparation steps of all loads run one at a time. It is a
     * daemon thread so it does not keep the JVM alive.
     */
    private static final Executor PARSER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChampionsCore-GLB-Parser");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by resource id. A failed future stays cached, so later load calls for that id return
     * the same failure until the next invalidation.
     */
    private static final Map<ResourceLocation, CompletableFuture<ChampionsMeshModel>> CACHE = new ConcurrentHashMap<>();
    /**
     * Keys that have already been logged, so each failure or load summary is written once per
     * generation. Cleared together with the caches.
     */
    private static final Map<String, Long> LOGGED = new ConcurrentHashMap<>();
    private static final AtomicLong GENERATION = new AtomicLong();
    private static final Object RELOAD_LOCK = new Object();
    /**
     * Limits running loads to 8. A permit is taken before a future is created and released when
     * that future completes, whatever the outcome.
     */
    private static final Semaphore ADMISSION = new Semaphore(8);

    private MeshManager() {
    }

    /**
     * Uses the client's resource manager, and fails at once if id is null or no client instance is
     * returned.
     */
    public static CompletableFuture<ChampionsMeshModel> load(ResourceLocation id) {
        if (id == null) return CompletableFuture.failedFuture(new IOException("Missing mesh resource"));
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null
                ? CompletableFuture.failedFuture(new IOException("Minecraft client is unavailable"))
                : load(minecraft.m_91098_(), id);
    }

    public static CompletableFuture<ChampionsMeshModel> load(ResourceManager manager, ResourceLocation id) {
        if (manager == null || id == null) return CompletableFuture.failedFuture(new IOException("Missing mesh resource"));
        // Holding this lock makes the check, admission and insertion atomic with respect to
        // invalidateGeneration, which clears CACHE under the same lock.
        synchronized (RELOAD_LOCK) {
            CompletableFuture<ChampionsMeshModel> existing = CACHE.get(id);
            if (existing != null) return existing;
            // At most 64 ids are cached. A further distinct id fails without taking a permit and
            // is not cached, so a later call can try it again.
            if (!CACHE.containsKey(id) && CACHE.size() >= 64) {
                return CompletableFuture.failedFuture(new IOException("Mesh model admission limit reached"));
            }
            // With all 8 permits in use the call fails at once, and again nothing is cached.
            if (!ADMISSION.tryAcquire()) {
                return CompletableFuture.failedFuture(new IOException("Mesh preparation queue is full"));
            }
            return CACHE.computeIfAbsent(id, key -> {
                // Captures the generation at admission. Each later stage compares it with the
                // current value to detect a reload in between.
                long generation = GENERATION.get();
                // Keeps the parsed model even if a later stage throws, so whenComplete can still
                // discard partial CPU and texture work for it.
                AtomicReference<ChampionsMeshModel> modelRef = new AtomicReference<>();
                // Records the last stage entered, so a failure is reported as parse,
                // geometry-prepare or texture-decode.
                AtomicReference<String> stage = new AtomicReference<>("parse");
                return CompletableFuture.supplyAsync(() -> read(manager, key), PARSER)
                        .thenApplyAsync(model -> {
                            modelRef.set(model);
                            // If an invalidation happened during parsing, preparation is skipped
                            // and the load fails as superseded.
                            if (generation != GENERATION.get()) {
                                throw new MeshLoadFailure("parse", new IOException("Mesh load superseded by resource reload"));
                            }
                            try {
                                stage.set("geometry-prepare");
                                MeshCpuPreparation.prepare(model, generation);
                                stage.set("texture-decode");
                                MeshTextureCache.prepareCpu(model, generation);
                                stage.set("complete");
                                return model;
                            } catch (IOException exception) {
                                throw new MeshLoadFailure(stage.get(), exception);
                            }
                        }, PARSER)
                        .handle((model, failure) -> {
                            if (failure == null) return model;
                            Throwable cause = MeshLoadFailure.unwrap(failure);
                            if (cause instanceof MeshLoadFailure) throw new CompletionException(cause);
                            throw new CompletionException(new MeshLoadFailure(stage.get(), cause));
                        })
                        .whenComplete((model, failure) -> {
                    // Released first so the permit is returned on every outcome, including
                    // superseded loads.
                    ADMISSION.release();
                    ChampionsMeshModel cleanup = model != null ? model : modelRef.get();
                    if (failure != null) {
                        // On failure, CPU and texture data for the model are discarded. cleanup is
                        // null when parsing itself failed.
                        MeshCpuPreparation.discard(cleanup);
                        MeshTextureCache.discard(cleanup);
                    }
                    synchronized (RELOAD_LOCK) {
                        // A load from an older generation neither logs nor requests GPU upload,
                        // because its cache entry was already cleared.
                        if (generation != GENERATION.get()) return;
                        if (failure != null) {
                            logOnce(
                                    key + "@" + generation,
                                    "Could not load GLB " + key,
                                    MeshLoadFailure.unwrap(failure)
                            );
                        } else if (model != null) {
                            // Keying by id and generation makes the loaded summary appear once per
                            // id per generation.
                            if (LOGGED.putIfAbsent("loaded:" + key + "@" + generation, generation) == null) {
                                LOGGER.info(
                                        "[Champions Mesh] Loaded {} nodes={} primitives={} triangles={} materials={} animations={} skins={}",
                                        key,
                                        nodeCount(model.roots()),
                                        model.primitives().size(),
                                        triangleCount(model),
                                        materialCount(model),
                                        model.animationNames().size(),
                                        model.skinNames().size()
                                );
                            }
                            // Upload is requested only for loads that succeeded in the current
                            // generation, and under the lock, so no invalidation can interleave.
                            MeshGpuCache.request(model, generation);
                        }
                    }
                });
            });
        }
    }

    /**
     * Non-blocking: returns the model only once its future has completed normally. It returns
     * empty while loading or after a failure, and it never starts a load.
     */
    public static Optional<ChampionsMeshModel> ready(ResourceLocation id) {
        if (id == null) return Optional.empty();
        CompletableFuture<ChampionsMeshModel> future = CACHE.get(id);
        return future != null && future.isDone() && !future.isCompletedExceptionally()
                ? Optional.ofNullable(future.getNow(null))
                : Optional.empty();
    }

    public static MeshInstance instance(ResourceLocation id) {
        // Returns null when the model is not ready. Otherwise the new instance is stamped with the
        // current generation.
        return ready(id).map(MeshInstance::new).orElse(null);
    }

    public static void onResourceReload() {
        invalidateGeneration();
    }

    public static void onClientDisconnect() {
        invalidateGeneration();
    }

    /**
     * The generation is bumped first under the lock, so any in-flight stage that checks afterwards
     * sees itself as superseded. Then every cache and the logged keys are cleared.
     */
    private static void invalidateGeneration() {
        synchronized (RELOAD_LOCK) {
            GENERATION.incrementAndGet();
            MeshGpuCache.clear();
            MeshTextureCache.clear();
            MeshCpuPreparation.clear();
            MeshNodeTransformCache.clear();
            CACHE.clear();
            LOGGED.clear();
        }
    }

    public static long generation() {
        return GENERATION.get();
    }

    public static int cachedCount() {
        return CACHE.size();
    }

    /**
     * Runs CPU geometry and texture preparation for a model on the parser thread. It completes
     * exceptionally if the generation is stale when the task runs or if either step throws
     * IOException.
     */
    static CompletableFuture<Void> prepareForGpu(ChampionsMeshModel model, long generation) {
        return CompletableFuture.runAsync(() -> {
            if (generation != GENERATION.get()) {
                throw new CompletionException(
                        new IOException("Mesh preparation superseded by resource reload")
                );
            }
            try {
                MeshCpuPreparation.prepare(model, generation);
                MeshTextureCache.prepareCpu(model, generation);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, PARSER);
    }

    /**
     * Runs on the parser thread. A missing resource or an IO error is thrown as a
     * CompletionException, so supplyAsync completes exceptionally with the IOException as its
     * cause. Try-with-resources closes the stream.
     */
    private static ChampionsMeshModel read(ResourceManager manager, ResourceLocation id) {
        Optional<Resource> resource = manager.m_213713_(id);
        if (resource.isEmpty()) {
            throw new CompletionException(new IOException("Resource not found: " + id));
        }
        try (InputStream input = resource.get().m_215507_()) {
            return GlbModelReader.read(id, input);
        } catch (IOException exception) {
            throw new CompletionException(exception);
        }
    }

    private static void logOnce(String key, String message, Throwable failure) {
        if (LOGGED.putIfAbsent(key, GENERATION.get()) == null) {
            LOGGER.warn("{}: {}", message, summary(failure));
        }
    }

    private static String summary(Throwable failure) {
        if (failure == null) return "unknown failure";
        return MeshLoadFailure.summary(failure);
    }

    /**
     * Counts each node recursively as one plus its subtree. Example: a root with two leaf children
     * counts 3.
     */
    private static int nodeCount(List<MeshNode> nodes) {
        int count = 0;
        for (MeshNode node : nodes) count += 1 + nodeCount(node.children());
        return count;
    }

    private static int triangleCount(ChampionsMeshModel model) {
        int count = 0;
        for (MeshPrimitive primitive : model.primitives()) {
            // Index count divided by 3 with the remainder dropped. Example: 10 indices give 3
            // triangles.
            count += primitive.indicesInternal().length / 3;
        }
        return count;
    }

    private static int materialCount(ChampionsMeshModel model) {
        // An identity set, so a material object shared by several primitives counts once, while
        // separate objects count separately.
        Set<MeshMaterial> materials = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MeshPrimitive primitive : model.primitives()) materials.add(primitive.material());
        return materials.size();
    }
}
