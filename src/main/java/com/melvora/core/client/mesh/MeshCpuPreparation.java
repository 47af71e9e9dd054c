/*
 * Expands each indexed primitive of a mesh model into flat per-corner position, normal, UV and
 * colour arrays and caches the result by model identity. prepare reserves an estimated byte count
 * against a shared 512 MiB budget and expands outside the lock. It then publishes under the lock,
 * checking MeshManager.generation before and after so work begun before a resource reload is
 * thrown away. Failures are cached so later prepare calls rethrow them. requestAsync dedupes
 * background work through MeshManager.prepareForGpu and runs a callback once data exists, while
 * clear and discard drop state and reservations.
 */
package com.melvora.core.client.mesh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MeshCpuPreparation {
    /**
     * Cap on bytes reserved across all models at once, 512 MiB.
     */
    private static final long MAX_AGGREGATE_BYTES = 512L * 1024L * 1024L;
    /**
     * The PREPARED map doubles as the lock guarding all four collections and reservedBytes.
     */
    private static final Map<ChampionsMeshModel, List<PreparedPrimitive>> PREPARED =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<ChampionsMeshModel, Throwable> FAILURES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Per-model reservations, kept after a successful preparation so published arrays stay counted
     * until discard or clear.
     */
    private static final Map<ChampionsMeshModel, Long> RESERVED_BYTES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Models with a background preparation in flight; a plain identity set, touched only while
     * holding the PREPARED lock.
     */
    private static final Set<ChampionsMeshModel> REQUESTED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Sum of the RESERVED_BYTES values.
     */
    private static long reservedBytes;

    private MeshCpuPreparation() {}

    /**
     * Prepares against the generation current at the call.
     */
    static void prepare(ChampionsMeshModel model) throws IOException {
        prepare(model, MeshManager.generation());
    }

    static void prepare(ChampionsMeshModel model, long generation) throws IOException {
        if (model == null) {
            throw new IOException("Mesh model is missing");
        }
        if (generation != MeshManager.generation()) {
            throw new IOException("Mesh preparation superseded by resource reload");
        }
        // The estimate is computed before locking and throws if one model alone would exceed the
        // budget.
        long estimatedBytes = estimateBytes(model);
        synchronized (PREPARED) {
            // Already-prepared models return at once without reserving again; a cached failure is
            // rethrown, so a failed model stays failed until discard or clear.
            if (PREPARED.containsKey(model)) {
                return;
            }
            Throwable previous = FAILURES.get(model);
            if (previous != null) {
                throw asIOException(previous);
            }
            if (!MeshResourceBudget.within(reservedBytes, estimatedBytes, MAX_AGGREGATE_BYTES)) {
                throw new IOException("Aggregate CPU mesh preparation budget exceeded");
            }
            // The reservation is taken under the lock before expansion, so concurrent prepares of
            // other models already count it.
            RESERVED_BYTES.put(model, estimatedBytes);
            reservedBytes += estimatedBytes;
        }

        List<PreparedPrimitive> result = new ArrayList<>(model.primitives().size());
        boolean published = false;
        try {
            // One PreparedPrimitive per source primitive, in the same order.
            for (MeshPrimitive primitive : model.primitives()) {
                int[] sourceIndices = primitive.indicesInternal();
                // Each index becomes its own output vertex, so 300 indices give 900 position
                // floats, 900 normal floats, 600 UV floats and 1200 colour floats.
                long vertexCount = sourceIndices.length;
                long positionLength = checkedLength(vertexCount, 3);
                long normalLength = positionLength;
                long uvLength = checkedLength(vertexCount, 2);
                long colorLength = checkedLength(vertexCount, 4);
                float[] positions = new float[(int) positionLength];
                float[] normals = new float[(int) normalLength];
                float[] uvs = new float[(int) uvLength];
                float[] colors = new float[(int) colorLength];
                expand(primitive, sourceIndices, positions, normals, uvs, colors);
                result.add(new PreparedPrimitive(positions, normals, uvs, colors,
                        primitive.material()));
            }
        } catch (RuntimeException | IOException | Error failure) {
            if (!published) {
                releaseReservation(model);
            }
            // A failure is cached only while its generation is still current, so work overtaken by
            // a reload leaves no entry.
            if (generation == MeshManager.generation()) {
                synchronized (PREPARED) {
                    FAILURES.put(model, failure);
                }
            }
            if (failure instanceof IOException io) {
                throw io;
            }
            if (failure instanceof Error error) {
                throw error;
            }
            throw new IOException("Could not prepare mesh geometry", failure);
        }

        // The generation is re-checked under the lock, so arrays built before a reload are not
        // stored after it.
        synchronized (PREPARED) {
            if (generation != MeshManager.generation()) {
                releaseReservationLocked(model);
                throw new IOException("Mesh preparation superseded by resource reload");
            }
            PREPARED.put(model, List.copyOf(result));
            FAILURES.remove(model);
            published = true;
        }
        // A reload can still run between the publish and this check, so the entry just stored is
        // removed again.
        if (generation != MeshManager.generation()) {
            discard(model);
            throw new IOException("Mesh preparation superseded by resource reload");
        }
        // Node transforms are cached only after geometry is published for the current generation.
        MeshNodeTransformCache.prepare(model.roots());
    }

    /**
     * Null when the model has not been prepared or was discarded.
     */
    static List<PreparedPrimitive> get(ChampionsMeshModel model) {
        synchronized (PREPARED) {
            return PREPARED.get(model);
        }
    }

    static Throwable failure(ChampionsMeshModel model) {
        synchronized (PREPARED) {
            return FAILURES.get(model);
        }
    }

    /**
     * whenReady runs at once on the caller's thread when prepared data exists; otherwise at most
     * one prepareForGpu request per model is in flight, and callers arriving while it runs get no
     * callback.
     */
    static void requestAsync(ChampionsMeshModel model, long generation, Runnable whenReady) {
        if (model == null || generation != MeshManager.generation()) {
            return;
        }
        boolean callNow = false;
        synchronized (PREPARED) {
            if (PREPARED.containsKey(model) || FAILURES.containsKey(model)) {
                callNow = FAILURES.get(model) == null;
            } else if (!REQUESTED.add(model)) {
                return;
            }
        }
        if (callNow) {
            if (whenReady != null) {
                whenReady.run();
            }
            return;
        }
        // The completion handler clears the request mark, then runs whenReady only on success
        // within the same generation, on the thread that completes the future.
        MeshManager.prepareForGpu(model, generation).whenComplete((ignored, failure) -> {
            synchronized (PREPARED) {
                REQUESTED.remove(model);
            }
            if (failure == null && generation == MeshManager.generation() && whenReady != null) {
                whenReady.run();
            }
        });
    }

    /**
     * Resets every collection and the reserved byte count in one locked step.
     */
    static void clear() {
        synchronized (PREPARED) {
            PREPARED.clear();
            FAILURES.clear();
            RESERVED_BYTES.clear();
            reservedBytes = 0L;
            REQUESTED.clear();
        }
    }

    /**
     * Drops one model's data, cached failure, reservation and request mark, so a later prepare
     * starts fresh.
     */
    static void discard(ChampionsMeshModel model) {
        if (model == null) {
            return;
        }
        synchronized (PREPARED) {
            PREPARED.remove(model);
            FAILURES.remove(model);
            releaseReservationLocked(model);
            REQUESTED.remove(model);
        }
    }

    /**
     * Each index costs 12 floats of 4 bytes, 48 bytes, so 1,000 indices estimate 48,000 bytes;
     * addBytes throws once the running total passes MAX_AGGREGATE_BYTES.
     */
    private static long estimateBytes(ChampionsMeshModel model) throws IOException {
        long total = 0L;
        for (MeshPrimitive primitive : model.primitives()) {
            long vertices = primitive.indicesInternal().length;
            long components = 3L + 3L + 2L + 4L;
            total = addBytes(total, Math.multiplyExact(Math.multiplyExact(vertices, components), 4));
        }
        return total;
    }

    private static void releaseReservation(ChampionsMeshModel model) {
        synchronized (PREPARED) {
            releaseReservationLocked(model);
        }
    }

    /**
     * Caller must hold the PREPARED lock; the counter is clamped at zero, and a model with no
     * reservation changes nothing.
     */
    private static void releaseReservationLocked(ChampionsMeshModel model) {
        Long bytes = RESERVED_BYTES.remove(model);
        if (bytes != null) {
            reservedBytes = Math.max(0L, reservedBytes - bytes);
        }
    }

    /**
     * Copies the attributes of each referenced source vertex into output slot output; only
     * POSITION data is required.
     */
    private static void expand(MeshPrimitive primitive, int[] indices,
            float[] positions, float[] normals, float[] uvs, float[] colors) throws IOException {
        float[] sourcePositions = primitive.positionsInternal();
        float[] sourceNormals = primitive.normalsInternal();
        float[] sourceUvs = primitive.uvsInternal();
        float[] sourceColors = primitive.colorsInternal();
        for (int output = 0; output < indices.length; output++) {
            int index = indices[output];
            int sourcePosition = Math.multiplyExact(index, 3);
            // sourcePosition + 2 must lie inside the positions array, so index 5 needs at least 18
            // position floats.
            if (sourcePosition < 0 || sourcePosition + 2 >= sourcePositions.length) {
                throw new IOException("Triangle index is outside POSITION accessor");
            }
            int destinationPosition = output * 3;
            System.arraycopy(sourcePositions, sourcePosition, positions, destinationPosition, 3);
            // A vertex without a normal gets (0, 1, 0); the arrays start zeroed, so only Y is set.
            if (sourcePosition + 2 < sourceNormals.length) {
                System.arraycopy(sourceNormals, sourcePosition, normals, destinationPosition, 3);
            } else {
                normals[destinationPosition + 1] = 1F;
            }

            int sourceUv = Math.multiplyExact(index, 2);
            int destinationUv = output * 2;
            // Missing UVs stay at (0, 0).
            if (sourceUv + 1 < sourceUvs.length) {
                System.arraycopy(sourceUvs, sourceUv, uvs, destinationUv, 2);
            }

            int sourceColor = Math.multiplyExact(index, 4);
            int destinationColor = output * 4;
            // Colours are read as RGBA when four floats fit at index*4, else as RGB with alpha 1
            // when three fit at index*3, else as opaque white.
            if (sourceColor + 3 < sourceColors.length) {
                System.arraycopy(sourceColors, sourceColor, colors, destinationColor, 4);
            } else if (index >= 0 && index * 3 + 2 < sourceColors.length) {
                int rgb = index * 3;
                System.arraycopy(sourceColors, rgb, colors, destinationColor, 3);
                colors[destinationColor + 3] = 1F;
            } else {
                colors[destinationColor] = 1F;
                colors[destinationColor + 1] = 1F;
                colors[destinationColor + 2] = 1F;
                colors[destinationColor + 3] = 1F;
            }
        }
    }

    /**
     * Guards the int cast of count times components: with 4 components the largest accepted count
     * is 536,870,911.
     */
    private static long checkedLength(long count, int components) throws IOException {
        if (count < 0 || count > Integer.MAX_VALUE / components) {
            throw new IOException("Expanded mesh accessor is too large");
        }
        return count * components;
    }

    /**
     * Rejects negative sizes and any sum past MAX_AGGREGATE_BYTES; the check is written as a
     * subtraction so it cannot overflow.
     */
    private static long addBytes(long current, long additional) throws IOException {
        if (additional < 0 || current > MAX_AGGREGATE_BYTES - additional) {
            throw new IOException("Expanded mesh exceeds CPU preparation budget");
        }
        return current + additional;
    }

    /**
     * Returns an IOException unchanged and wraps anything else.
     */
    private static IOException asIOException(Throwable failure) {
        return failure instanceof IOException io
                ? io
                : new IOException("Could not prepare mesh geometry", failure);
    }

    /**
     * Flattened arrays holding one entry group per source index, plus the primitive's material.
     */
    record PreparedPrimitive(float[] positions, float[] normals, float[] uvs, float[] colors,
            MeshMaterial material) {}
}
