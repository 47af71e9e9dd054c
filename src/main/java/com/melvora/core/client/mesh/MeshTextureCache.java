/*
 * Turns a mesh model's embedded encoded images into texture resources in two phases: prepareCpu
 * checks sizes and decodes images off the render thread, holding them per model and charging their
 * decoded size against a shared byte reservation. uploadAllPrepared later drains those images into
 * DynamicTexture objects on the render thread, while upload handles a single image in one step.
 * Uploaded textures live in TEXTURES by id and failed ids in INVALID, and resolve swaps in the
 * missing-texture location for failed ids. clear tears everything down, deferring itself to the
 * render thread and blocking uploads while pending.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Uploads, owns, and releases one Minecraft texture resource per embedded image. */
public final class MeshTextureCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/MeshTextures");
    /**
     * Checked in prepareCpu before any size work, so a model with more embedded entries than this
     * is rejected outright.
     */
    private static final int MAX_TEXTURES_PER_MODEL = 64;
    /**
     * An entry exists only after m_118495_ returned for that id; release removes it before calling
     * m_118513_.
     */
    private static final Map<ResourceLocation, DynamicTexture> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Ids whose upload failed or exceeded limits stay here until clear, so a bad image is not
     * decoded again and resolve keeps returning the fallback for it.
     */
    private static final Set<ResourceLocation> INVALID = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by model identity, not equals. Its monitor also guards PREPARATION_FAILURES,
     * RESERVED_BYTES and reservedBytes, so checks spanning those maps see one consistent state.
     */
    private static final Map<ChampionsMeshModel, Map<ResourceLocation, NativeImage>>
            PREPARED_IMAGES = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Holds the first failure per model; prepareCpu rethrows it instead of retrying, and
     * uploadAllPrepared wraps it in an IllegalStateException.
     */
    private static final Map<ChampionsMeshModel, Throwable> PREPARATION_FAILURES
            = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<ChampionsMeshModel, Long> RESERVED_BYTES
            = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Sum of the RESERVED_BYTES values, read and written only while holding the PREPARED_IMAGES
     * monitor.
     */
    private static long reservedBytes;
    /**
     * While set, upload returns the fallback and uploadAllPrepared returns false, so no new
     * texture is made between a deferred clear request and the queued clear.
     */
    private static volatile boolean CLEAR_PENDING;

    private MeshTextureCache() { }

    /**
     * Returns the id to render with, or the missing-texture location when input is null or empty,
     * a clear is pending, the id already failed, or decoding or registration throws. An id already
     * in TEXTURES is returned without decoding again.
     */
    public static ResourceLocation upload(ResourceLocation id, byte[] encodedImage) {
        if (id == null || encodedImage == null || encodedImage.length == 0) return fallback();
        if (CLEAR_PENDING) return fallback();
        RenderSystem.assertOnRenderThreadOrInit();
        if (INVALID.contains(id)) return fallback();
        DynamicTexture existing = TEXTURES.get(id);
        if (existing != null) return id;
        MeshImageLimits.Dimensions dimensions = MeshImageLimits.dimensions(encodedImage);
        // Dimensions come from the encoded header and are checked before decoding, so an oversized
        // image is refused without allocating its pixels.
        if (!MeshImageLimits.allowed(dimensions)) {
            INVALID.add(id);
            LOGGER.warn("Embedded mesh texture {} exceeds the supported image limits", id);
            return fallback();
        }

        NativeImage image = null;
        DynamicTexture texture = null;
        // Decides the cleanup path: once m_118495_ has returned, failure is undone through
        // m_118513_; before that, the texture is closed directly.
        boolean registered = false;
        try {
            image = MeshImageDecoder.decode(encodedImage);
            texture = new DynamicTexture(image);
            image = null; // Ownership transfers to the resource texture.
            Minecraft.m_91087_().m_91097_().m_118495_(id, texture);
            registered = true;
            TEXTURES.put(id, texture);
            return id;
        } catch (IOException | RuntimeException | Error exception) {
            // image is non-null here only when decoding succeeded but the DynamicTexture
            // constructor threw.
            if (image != null) image.close();
            if (registered) {
                // Errors while undoing registration are swallowed so the id is still marked
                // invalid and the original failure is logged.
                try { Minecraft.m_91087_().m_91097_().m_118513_(id); }
                catch (RuntimeException ignored) { }
            } else if (texture != null) {
                texture.close();
            }
            INVALID.add(id);
            LOGGER.warn("Could not upload embedded mesh texture {}: {}", id, summary(exception));
            return fallback();
        }
    }

    /**
     * Skips a model already prepared and rethrows a failure already recorded for it. Otherwise a
     * first pass checks every encoded and decoded size, the total is reserved against the shared
     * budget, and only then are the images decoded and published for the generation the call
     * started under.
     */
    static void prepareCpu(ChampionsMeshModel model, long generation) throws IOException {
        if (model == null) throw new IOException("Mesh model is missing");
        synchronized (PREPARED_IMAGES) {
            if (PREPARED_IMAGES.containsKey(model)) return;
            Throwable previous = PREPARATION_FAILURES.get(model);
            if (previous != null) throw asIOException(previous);
        }

        Map<ResourceLocation, NativeImage> decoded = new LinkedHashMap<>();
        boolean reserved = false;
        boolean published = false;
        try {
            Map<ResourceLocation, byte[]> encoded = model.embeddedTexturesInternal();
            if (encoded.size() > MAX_TEXTURES_PER_MODEL) {
                throw new IOException("Mesh contains too many embedded textures");
            }
            // The limit checks subtract before comparing, so the running sums cannot overflow.
            // With encodedBytes at 33554000 and a 1000-byte image, 33554432 - 1000 = 33553432 is
            // below 33554000, so that image is rejected.
            long encodedBytes = 0L;
            long decodedBytes = 0L;
            for (Map.Entry<ResourceLocation, byte[]> entry : encoded.entrySet()) {
                // Rechecking the generation at each step makes a reload that started meanwhile
                // abort the work instead of publishing stale images.
                if (generation != MeshManager.generation()) {
                    throw new IOException("Texture preparation superseded by resource reload");
                }
                byte[] encodedImage = entry.getValue();
                if (!MeshImageLimits.encodedSizeAllowed(encodedImage)
                        || encodedBytes > 33554432L - encodedImage.length) {
                    throw new IOException("Mesh exceeds the encoded texture budget");
                }
                encodedBytes += encodedImage.length;
                MeshImageLimits.Dimensions dimensions = MeshImageLimits.dimensions(entry.getValue());
                if (!MeshImageLimits.allowed(dimensions)) {
                    throw new IOException("Embedded texture dimensions are outside the supported limits");
                }
                long bytes;
                try {
                    // Overflow in the size calculation is reported as a budget failure rather than
                    // escaping as an ArithmeticException.
                    bytes = MeshImageLimits.decodedBytes(dimensions);
                } catch (ArithmeticException overflow) {
                    throw new IOException("Mesh exceeds the decoded texture byte budget", overflow);
                }
                if (decodedBytes > 67108864L - bytes) {
                    throw new IOException("Mesh exceeds the embedded texture byte budget");
                }
                decodedBytes += bytes;
            }
            synchronized (PREPARED_IMAGES) {
                // A preparation of the same model that already reserved or published is left to
                // finish on its own.
                if (RESERVED_BYTES.containsKey(model) || PREPARED_IMAGES.containsKey(model)) return;
                // The aggregate check and the reservation happen under one lock hold, so two
                // models cannot both pass against the same remaining room.
                if (!MeshResourceBudget.within(reservedBytes, decodedBytes, 134217728L)) {
                    throw new IOException("Aggregate decoded texture byte budget exceeded");
                }
                RESERVED_BYTES.put(model, decodedBytes);
                reservedBytes += decodedBytes;
                reserved = true;
            }
            // Each image goes into decoded at once, so the catch block can close everything
            // decoded so far.
            for (Map.Entry<ResourceLocation, byte[]> entry : encoded.entrySet()) {
                if (generation != MeshManager.generation()) {
                    throw new IOException("Texture preparation superseded by resource reload");
                }
                NativeImage image = MeshImageDecoder.decode(entry.getValue());
                decoded.put(entry.getKey(), image);
            }
            if (generation != MeshManager.generation()) {
                throw new IOException("Texture preparation superseded by resource reload");
            }
            synchronized (PREPARED_IMAGES) {
                // Rechecked while holding the lock, right before publishing, in case the
                // generation changed after the unlocked check above.
                if (generation != MeshManager.generation()) {
                    throw new IOException("Texture preparation superseded by resource reload");
                }
                PREPARED_IMAGES.put(model, decoded);
                PREPARATION_FAILURES.remove(model);
                published = true;
            }
        } catch (IOException | RuntimeException | Error exception) {
            decoded.values().forEach(NativeImage::close);
            // The reservation is returned only if this call made it and did not publish; a
            // published reservation stays until upload or discard.
            if (reserved && !published) releasePixels(model);
            // A failure from a superseded generation is not recorded, so it does not block a later
            // prepareCpu call for this model.
            if (generation == MeshManager.generation()) {
                synchronized (PREPARED_IMAGES) {
                    PREPARATION_FAILURES.put(model, exception);
                }
            }
            // IOExceptions and Errors propagate unchanged; any RuntimeException is wrapped in an
            // IOException.
            if (exception instanceof IOException io) throw io;
            if (exception instanceof Error error) throw error;
            throw new IOException("Could not decode embedded mesh textures", exception);
        }
    }

    /**
     * Returns true for a null model, after every prepared image was handled, or when nothing was
     * prepared and the model has no embedded images. Returns false while a clear is pending or
     * when images exist but none were prepared.
     */
    static boolean uploadAllPrepared(ChampionsMeshModel model) {
        if (model == null) return true;
        if (CLEAR_PENDING) return false;
        RenderSystem.assertOnRenderThreadOrInit();
        final Throwable preparationFailure;
        final Map<ResourceLocation, NativeImage> prepared;
        synchronized (PREPARED_IMAGES) {
            preparationFailure = PREPARATION_FAILURES.get(model);
            prepared = PREPARED_IMAGES.get(model);
        }
        if (preparationFailure != null) {
            throw new IllegalStateException("Embedded texture preparation failed",
                    preparationFailure);
        }
        if (prepared == null) {
            return model.embeddedTexturesInternal().isEmpty();
        }
        List<ResourceLocation> created = new ArrayList<>();
        try {
            // Walks a copy of the entries and takes each image out of prepared under the lock
            // before using it; a null result means another caller already took it.
            for (Map.Entry<ResourceLocation, NativeImage> entry
                    : new ArrayList<>(prepared.entrySet())) {
                NativeImage image;
                synchronized (PREPARED_IMAGES) {
                    image = prepared.remove(entry.getKey());
                }
                if (image == null) continue;
                DynamicTexture texture = null;
                boolean registered = false;
                try {
                    // An id that already has a texture keeps it, and the prepared duplicate is
                    // closed.
                    if (TEXTURES.containsKey(entry.getKey())) {
                        image.close();
                        continue;
                    }
                    texture = new DynamicTexture(image);
                    image = null;
                    Minecraft.m_91087_().m_91097_().m_118495_(entry.getKey(), texture);
                    registered = true;
                    TEXTURES.put(entry.getKey(), texture);
                    // created lists only textures made by this call, so the outer catch undoes
                    // those and leaves earlier ones alone.
                    created.add(entry.getKey());
                } catch (RuntimeException | Error exception) {
                    if (image != null) image.close();
                    if (registered) {
                        try { Minecraft.m_91087_().m_91097_().m_118513_(entry.getKey()); }
                        catch (RuntimeException ignored) { }
                    } else if (texture != null) {
                        texture.close();
                    }
                    throw exception;
                }
            }
            // After a full drain the images belong to their textures, so only the model entry and
            // its reservation are dropped.
            synchronized (PREPARED_IMAGES) {
                PREPARED_IMAGES.remove(model);
                releasePixelsLocked(model);
            }
            return true;
        } catch (RuntimeException | Error exception) {
            // Only undrained remainders are closed; successful images are owned by their resources.
            prepared.values().forEach(NativeImage::close);
            prepared.clear();
            synchronized (PREPARED_IMAGES) {
                PREPARED_IMAGES.remove(model);
                releasePixelsLocked(model);
            }
            // Releasing this call's textures means a failed upload leaves no partial set behind
            // for the model.
            created.forEach(MeshTextureCache::release);
            throw exception;
        }
    }

    public static boolean uploadAll(ChampionsMeshModel model) {
        return uploadAllPrepared(model);
    }

    /**
     * Ids never passed to upload go through unchanged; only null and failed ids map to the
     * fallback.
     */
    static ResourceLocation resolve(ResourceLocation requested) {
        return requested == null || INVALID.contains(requested) ? fallback() : requested;
    }

    static boolean clearPending() {
        return CLEAR_PENDING;
    }

    /**
     * Null also after the model was published, discarded or cleared, since each of those removes
     * its failure.
     */
    static Throwable failure(ChampionsMeshModel model) {
        synchronized (PREPARED_IMAGES) { return PREPARATION_FAILURES.get(model); }
    }

    private static ResourceLocation fallback() {
        return MissingTextureAtlasSprite.m_118071_();
    }

    /** Releases all textures on the render thread, deferring itself when called from another thread. */
    public static void clear() {
        // The flag is set under the TEXTURES monitor so only the first off-thread caller queues a
        // deferred clear; others return until it runs.
        if (!RenderSystem.isOnRenderThreadOrInit()) {
            synchronized (TEXTURES) {
                if (CLEAR_PENDING) return;
                CLEAR_PENDING = true;
            }
            RenderSystem.recordRenderCall(MeshTextureCache::clear);
            return;
        }
        // Iterates over a copy because release removes from TEXTURES.
        new ArrayList<>(TEXTURES.keySet()).forEach(MeshTextureCache::release);
        TEXTURES.clear();
        INVALID.clear();
        clearPreparedImages();
        // Reset last, so uploads stay blocked until every map is empty.
        CLEAR_PENDING = false;
    }

    private static void clearPreparedImages() {
        synchronized (PREPARED_IMAGES) {
            PREPARED_IMAGES.values().forEach(images ->
                    images.values().forEach(NativeImage::close));
            PREPARED_IMAGES.clear();
            PREPARATION_FAILURES.clear();
            RESERVED_BYTES.clear();
            reservedBytes = 0L;
        }
    }

    /**
     * Closes the model's prepared images and drops its recorded failure and reservation; a model
     * with none of these is left unchanged.
     */
    static void discard(ChampionsMeshModel model) {
        if (model == null) return;
        synchronized (PREPARED_IMAGES) {
            Map<ResourceLocation, NativeImage> images = PREPARED_IMAGES.remove(model);
            if (images != null) images.values().forEach(NativeImage::close);
            PREPARATION_FAILURES.remove(model);
            releasePixelsLocked(model);
        }
    }

    private static void releasePixels(ChampionsMeshModel model) {
        synchronized (PREPARED_IMAGES) { releasePixelsLocked(model); }
    }

    /**
     * Caller must hold the PREPARED_IMAGES monitor. Removing the entry before subtracting makes a
     * repeat call do nothing, and the max keeps the total from going negative.
     */
    private static void releasePixelsLocked(ChampionsMeshModel model) {
        Long bytes = RESERVED_BYTES.remove(model);
        if (bytes != null) reservedBytes = Math.max(0L, reservedBytes - bytes);
    }

    /**
     * A stored IOException is returned as the same instance; other failures are wrapped anew on
     * each call.
     */
    private static IOException asIOException(Throwable failure) {
        return failure instanceof IOException io ? io
                : new IOException("Could not decode embedded mesh textures", failure);
    }

    /**
     * Uses the deepest cause's message, or its simple class name when blank, with whitespace runs
     * collapsed. A 300-character message keeps 237 characters plus three dots, exactly 240.
     */
    private static String summary(Throwable failure) {
        if (failure == null) return "unknown failure";
        Throwable cause = failure;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String message = cause.getMessage();
        if (message == null || message.isBlank()) message = cause.getClass().getSimpleName();
        message = message.replaceAll("\\s+", " ").trim();
        return message.length() <= 240 ? message : message.substring(0, 237) + "...";
    }

    /**
     * Calls m_118513_ only if TEXTURES held the id, so releasing an id twice or one never uploaded
     * does nothing. Its failures are logged at debug level, not thrown.
     */
    private static void release(ResourceLocation id) {
        if (id == null) return;
        DynamicTexture texture = TEXTURES.remove(id);
        if (texture == null) return;
        try {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
        } catch (RuntimeException exception) {
            LOGGER.debug("Could not release embedded texture {}", id, exception);
        }
    }
}
