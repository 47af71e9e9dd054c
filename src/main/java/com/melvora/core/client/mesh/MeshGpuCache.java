/*
 * Uploads CPU-prepared mesh geometry into GPU vertex buffers on the render thread and keeps the
 * resulting variants per model, keyed by identity. request checks a model against the current
 * MeshManager generation and against the texture and CPU-preparation results, then queues it.
 * drain takes one queued entry, checks a resident-size budget, uploads the embedded textures once
 * and builds the buffers. READY, FAILED, QUEUED, PENDING and the byte totals are shared state
 * guarded by the READY lock, which ready, hasAny and failure read for callers. clear closes every
 * variant and resets all state; it defers itself to the render thread and blocks new work until it
 * runs.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.RenderType;

import org.lwjgl.opengl.GL20C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Staged GPU variant cache. */
final class MeshGpuCache {
  private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/MeshGpu");
  /**
   * Entries waiting for drain. request caps this queue at 8, and each drain call removes at most
   * one entry.
   */
  private static final Queue<Pending> PENDING = new ArrayDeque<>();
  private static final Map<ChampionsMeshModel, GpuVariant> READY = new IdentityHashMap<>();
  /**
   * Holds the per-model estimate that is added to residentBytes when a variant is stored;
   * residentBytes is the running sum checked against the budget.
   */
  private static final Map<ChampionsMeshModel, Long> RESIDENT_BYTES = new IdentityHashMap<>();
  private static long residentBytes;
  /**
   * Records the generation each model was last queued with, so a second request for the same model
   * and generation is ignored while its entry waits.
   */
  private static final Map<ChampionsMeshModel, Long> QUEUED = Collections.synchronizedMap(new IdentityHashMap<>());
  private static final Map<ChampionsMeshModel, Throwable> FAILED = new IdentityHashMap<>();
  /**
   * Models whose embedded textures have been uploaded; add returning true is what allows the
   * one-time texture upload in drain.
   */
  private static final Set<ChampionsMeshModel> TEXTURES_READY = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Keys take the form id@generation, so the first-VBO log line prints once per model per
   * generation.
   */
  private static final Set<String> LOGGED_FIRST_VBO = ConcurrentHashMap.newKeySet();
  /**
   * Set off the render thread by clear until its deferred run finishes; while it is true, ready
   * returns null and request and drain do nothing.
   */
  private static volatile boolean CLEAR_PENDING;

  private MeshGpuCache() {}

  static GpuVariant ready(ChampionsMeshModel model) {
    // Returns null while either cache has a clear pending, so callers never get a variant that is
    // about to be closed.
    if (model == null || CLEAR_PENDING || MeshTextureCache.clearPending()) return null;
    synchronized (READY) {
      return READY.get(model);
    }
  }

  /**
   * Queues a model for GPU upload or records why it cannot be queued. A texture failure is checked
   * first, then CPU preparation. When there is no prepared data and no failure, preparation is
   * started and its callback re-enters request, so a model reaches the queue only once prepared
   * data exists.
   */
  static void request(ChampionsMeshModel model, long generation) {
    if (model == null || generation != MeshManager.generation()
        || CLEAR_PENDING || MeshTextureCache.clearPending()) return;
    // On a texture failure both the CPU data and the texture data are discarded and a
    // MeshLoadFailure is stored; other throwables are wrapped under texture-decode.
    Throwable textureFailure = MeshTextureCache.failure(model);
    if (textureFailure != null) {
      MeshCpuPreparation.discard(model);
      MeshTextureCache.discard(model);
      synchronized (READY) {
        FAILED.put(model, textureFailure instanceof MeshLoadFailure failure ? failure
            : new MeshLoadFailure("texture-decode", textureFailure));
      }
      return;
    }
    if (MeshCpuPreparation.get(model) == null) {
      Throwable failure = MeshCpuPreparation.failure(model);
      if (failure != null) {
        synchronized (READY) {
          FAILED.put(model, failure instanceof MeshLoadFailure mesh ? mesh
              : new MeshLoadFailure("geometry-prepare", failure));
        }
      } else {
        MeshCpuPreparation.requestAsync(model, generation, () -> request(model, generation));
      }
      return;
    }
    synchronized (READY) {
      // Uploaded or failed models are not queued again until clear empties both maps.
      if (READY.containsKey(model) || FAILED.containsKey(model)) return;
      Long queuedGeneration = QUEUED.get(model);
      // The same model at an older generation still gets a new entry; drain later drops the stale
      // one.
      if (queuedGeneration != null && queuedGeneration == generation) return;
      // A full queue counts as a lasting failure for this model, not a retry: the model stays in
      // FAILED until clear.
      if (PENDING.size() >= 8) {
        FAILED.put(model, new MeshLoadFailure("gpu-upload",
            new IllegalStateException("GPU upload queue is full")));
        return;
      }
      QUEUED.put(model, generation);
      PENDING.offer(new Pending(model, generation));
    }
  }

  /**
   * Processes at most one pending entry per call, on the render thread. When called from another
   * thread it schedules itself with recordRenderCall and returns at once.
   */
  static void drain() {
    if (CLEAR_PENDING || MeshTextureCache.clearPending()) return;
    if (!RenderSystem.isOnRenderThreadOrInit()) {
      RenderSystem.recordRenderCall(MeshGpuCache::drain);
      return;
    }
    Pending pending;
    synchronized (READY) {
      pending = PENDING.poll();
      // The QUEUED entry is removed only while it still holds this entry's generation; if the
      // model was requested again at a newer generation, that newer entry keeps it marked as
      // queued.
      if (pending != null && QUEUED.get(pending.model()) != null && QUEUED.get(pending.model()) == pending.generation()) {
        QUEUED.remove(pending.model());
      }
    }
    // Entries from an older generation are dropped without recording any failure.
    if (pending == null || pending.generation() != MeshManager.generation()) return;
    var prepared = MeshCpuPreparation.get(pending.model());
    // Prepared data can be gone after a discard. This branch mirrors request: it records the CPU
    // or texture failure, or starts preparation again with request as the callback.
    if (prepared == null) {
      Throwable failure = MeshCpuPreparation.failure(pending.model());
      if (failure != null) {
        synchronized (READY) { FAILED.put(pending.model(), failure); }
      } else {
        Throwable textureFailure = MeshTextureCache.failure(pending.model());
        if (textureFailure != null) {
          MeshCpuPreparation.discard(pending.model());
          MeshTextureCache.discard(pending.model());
          synchronized (READY) {
            FAILED.put(pending.model(), textureFailure instanceof MeshLoadFailure mesh ? mesh
                : new MeshLoadFailure("texture-decode", textureFailure));
          }
          return;
        }
        MeshCpuPreparation.requestAsync(pending.model(), pending.generation(),
            () -> request(pending.model(), pending.generation()));
      }
      return;
    }
    synchronized (READY) {
      // Another entry for the same model may have finished first, so a duplicate upload is
      // skipped.
      if (READY.containsKey(pending.model()) || FAILED.containsKey(pending.model())) return;
    }
    long estimated;
    // Math.multiplyExact and addExact throw ArithmeticException on overflow, which ends up here as
    // a gpu-upload failure.
    try {
      estimated = estimateResidentBytes(prepared);
    } catch (RuntimeException exception) {
      MeshCpuPreparation.discard(pending.model());
      MeshTextureCache.discard(pending.model());
      MeshLoadFailure failure = new MeshLoadFailure("gpu-upload", exception);
      synchronized (READY) { FAILED.put(pending.model(), failure); }
      LOGGER.warn("Could not estimate GPU mesh {}: {}", pending.model().id(),
          MeshLoadFailure.summary(failure));
      return;
    }
    synchronized (READY) {
      // The running total plus this estimate is tested against a 268435456 limit through
      // MeshResourceBudget.within. If the check fails, the model's CPU and texture data are
      // dropped and the failure lasts until clear.
      if (!MeshResourceBudget.within(residentBytes, estimated, 268435456L)) {
        MeshLoadFailure failure = new MeshLoadFailure("gpu-upload", new IllegalStateException(
            "Aggregate resident GPU mesh budget exceeded"));
        FAILED.put(pending.model(), failure);
        MeshCpuPreparation.discard(pending.model());
        MeshTextureCache.discard(pending.model());
        LOGGER.warn("Could not upload GPU mesh {}: {}",
            pending.model().id(), MeshLoadFailure.summary(failure));
        return;
      }
    }
    try {
      // A model's textures are uploaded on its first attempt; a false result from
      // uploadAllPrepared becomes an exception that the catch below records.
      if (TEXTURES_READY.add(pending.model())) {
        if (!MeshTextureCache.uploadAllPrepared(pending.model())) {
          throw new IllegalArgumentException("Embedded texture budget exceeded");
        }
      }
      GpuVariant variant = upload(prepared);
      // The upload runs outside the lock, so a reload or clear may have started in the meantime;
      // in that case the new buffers are closed instead of stored.
      if (pending.generation() != MeshManager.generation() || CLEAR_PENDING) {
        variant.close();
        return;
      }
      synchronized (READY) {
        if (READY.containsKey(pending.model()) || FAILED.containsKey(pending.model())) {
          variant.close();
          return;
        }
        // The variant and its estimate are stored together, which keeps residentBytes equal to the
        // sum of RESIDENT_BYTES.
        READY.put(pending.model(), variant);
        RESIDENT_BYTES.put(pending.model(), estimated);
        residentBytes += estimated;
        if (hasBuffer(variant) && LOGGED_FIRST_VBO.add(pending.model().id() + "@" + pending.generation())) {
          LOGGER.info("[Champions MeshGpu] First VBO ready model={} generation={} primitives={}",
              pending.model().id(), pending.generation(), variant.primitives().size());
        }
      }
    } catch (RuntimeException | Error exception) {
      // A failure already typed as MeshLoadFailure keeps its category; anything else, Errors
      // included, becomes gpu-upload. upload has already closed its partial buffers before
      // rethrowing.
      MeshLoadFailure failure = exception instanceof MeshLoadFailure existing ? existing
          : new MeshLoadFailure("gpu-upload", exception);
      MeshCpuPreparation.discard(pending.model());
      MeshTextureCache.discard(pending.model());
      synchronized (READY) { FAILED.put(pending.model(), failure); }
      LOGGER.warn("Could not upload GPU mesh {}: {}", pending.model().id(),
          MeshLoadFailure.summary(failure));
    }
  }

  static boolean hasAny(ChampionsMeshModel model) {
    synchronized (READY) { return READY.containsKey(model); }
  }

  static Throwable failure(ChampionsMeshModel model) {
    synchronized (READY) { return FAILED.get(model); }
  }

  /**
   * Off the render thread, the first caller sets CLEAR_PENDING under the lock and schedules one
   * deferred clear, and later callers return while the flag is set. On the render thread every
   * variant is closed and all state is reset, which also lifts the pending flag.
   */
  static void clear() {
    if (!RenderSystem.isOnRenderThreadOrInit()) {
      synchronized (READY) {
        if (CLEAR_PENDING) return;
        CLEAR_PENDING = true;
      }
      RenderSystem.recordRenderCall(MeshGpuCache::clear);
      return;
    }
    synchronized (READY) {
      READY.values().forEach(GpuVariant::close);
      READY.clear();
      RESIDENT_BYTES.clear();
      residentBytes = 0L;
      QUEUED.clear();
      FAILED.clear();
      PENDING.clear();
      TEXTURES_READY.clear();
      LOGGED_FIRST_VBO.clear();
      CLEAR_PENDING = false;
    }
  }

  /**
   * True when some primitive got a base or emissive buffer; buildBuffer returns null for
   * primitives that have no positions.
   */
  private static boolean hasBuffer(GpuVariant variant) {
    return variant != null && variant.primitives().stream().anyMatch(primitive ->
        primitive.base() != null || primitive.emissive() != null);
  }

  /**
   * Vertex count is positions.length / 3, and emissive primitives count twice because they get a
   * second buffer. Example: 300 floats give 100 vertices, times vertexSize, times 2 if the
   * material is emissive. Overflow throws ArithmeticException.
   */
  private static long estimateResidentBytes(List<MeshCpuPreparation.PreparedPrimitive> prepared) {
    long total = 0L;
    int vertexSize = DefaultVertexFormat.f_85812_.m_86020_();
    for (MeshCpuPreparation.PreparedPrimitive primitive : prepared) {
      long vertices = primitive.positions().length / 3L;
      long passes = primitive.material() != null && primitive.material().emissive() ? 2L : 1L;
      long bytes = Math.multiplyExact(Math.multiplyExact(vertices, vertexSize), passes);
      total = Math.addExact(total, bytes);
    }
    return total;
  }

  /**
   * Builds a base buffer per primitive, using baseColorFactor as the colour multiplier, plus an
   * emissive buffer using emissiveFactor and alpha 1 when the material is emissive. The emissive
   * render type falls back to the base texture when there is no emissive texture. The inner catch
   * closes the buffers of the primitive being built and the outer one closes those already added,
   * so a failure leaves none of this call's buffers open.
   */
  private static GpuVariant upload(List<MeshCpuPreparation.PreparedPrimitive> prepared) {
    List<GpuPrimitive> primitives = new ArrayList<>(prepared.size());
    try {
      for (MeshCpuPreparation.PreparedPrimitive primitive : prepared) {
        MeshMaterial material = primitive.material();
        VertexBuffer base = null;
        VertexBuffer emissive = null;
        try {
          base = buildBuffer(primitive, material.baseColorFactor(0), material.baseColorFactor(1),
              material.baseColorFactor(2), material.baseColorFactor(3));
          emissive = material.emissive()
              ? buildBuffer(primitive, material.emissiveFactor(0), material.emissiveFactor(1),
              material.emissiveFactor(2), 1f) : null;
          primitives.add(new GpuPrimitive(base, MeshRenderer.renderType(material, material.baseColorTexture(), false), emissive,
              MeshRenderer.renderType(material, material.emissiveTexture() == null ? material.baseColorTexture()
                  : material.emissiveTexture(), true)));
        } catch (RuntimeException | Error exception) {
          if (base != null) base.close();
          if (emissive != null) emissive.close();
          throw exception;
        }
      }
      return new GpuVariant(List.copyOf(primitives));
    } catch (RuntimeException | Error exception) {
      primitives.forEach(GpuPrimitive::close);
      throw exception;
    }
  }

  /**
   * Returns null when there are no positions. The builder's initial capacity is the vertex
   * estimate clamped between 256 and Integer.MAX_VALUE.
   */
  private static VertexBuffer buildBuffer(MeshCpuPreparation.PreparedPrimitive primitive, float rf, float gf, float bf, float af) {
    if (primitive.positions().length == 0) return null;
    long estimatedBytes = (long) (primitive.positions().length / 3) * DefaultVertexFormat.f_85812_.m_86020_();
    int initialBytes = (int) Math.max(256L, Math.min((long) Integer.MAX_VALUE, estimatedBytes));
    BufferBuilder builder = new BufferBuilder(initialBytes);
    builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85812_);
    float[] pos = primitive.positions();
    float[] normal = primitive.normals();
    float[] uv = primitive.uvs();
    float[] color = primitive.colors();
    // One vertex is written per position triple, and a trailing partial triple is ignored. Vertex
    // n reads its colour at 4n, uv at 2n and normal at 3n; for i = 6 (n = 2), colour starts at 8
    // and uv at 4. Missing uvs become (0, 0) and an empty normal array gives (0, 1, 0).
    for (int i = 0; i + 2 < pos.length; i += 3) {
      int c = i / 3 * 4;
      int r = channel(color, c, 0, rf), g = channel(color, c, 1, gf), b = channel(color, c, 2, bf), a = channel(color, c, 3, af);
      int t = i / 3 * 2;
      float u = t + 1 < uv.length ? uv[t] : 0f, v = t + 1 < uv.length ? uv[t + 1] : 0f;
      float nx = i + 2 < normal.length ? normal[i] : 0f, ny = i + 1 < normal.length ? normal[i + 1] : 1f, nz = i + 2 < normal.length ? normal[i + 2] : 0f;
      builder.m_5483_(pos[i], pos[i + 1], pos[i + 2]).m_6122_(r, g, b, a).m_7421_(u, v).m_86008_(0).m_85969_(0).m_5601_(nx, ny, nz).m_5752_();
    }
    BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
    if (rendered == null) return null;
    if (rendered.m_231199_()) {
      rendered.m_231200_();
      return null;
    }
    // If the upload throws, the new buffer is closed before rethrowing; the static VertexBuffer
    // call in finally runs either way.
    VertexBuffer out = new VertexBuffer(VertexBuffer.Usage.STATIC);
    try {
      out.m_85921_();
      out.m_231221_(rendered);
      // Leave the overlay and light attribute arrays disabled after the upload.
      disablePerInstanceAttributes();
      return out;
    } catch (RuntimeException | Error exception) {
      out.close();
      throw exception;
    } finally {
      VertexBuffer.m_85931_();
    }
  }

  private static void disablePerInstanceAttributes() {
    // Element positions in the format's element list are used as attribute indices; an element
    // that is not in the list gives -1 and is skipped.
    int overlay = DefaultVertexFormat.f_85812_.m_86023_().indexOf(DefaultVertexFormat.f_85807_);
    int light = DefaultVertexFormat.f_85812_.m_86023_().indexOf(DefaultVertexFormat.f_85808_);
    if (overlay >= 0) GL20C.glDisableVertexAttribArray(overlay);
    if (light >= 0) GL20C.glDisableVertexAttribArray(light);
  }

  /**
   * Multiplies the vertex colour by factor, clamps the result to 0..1 and scales it to 0..255,
   * treating a missing channel as 1. Example: raw 0.5 with factor 0.8 gives round(0.4 * 255) =
   * 102, and a missing channel with factor 1.2 clamps to 255.
   */
  private static int channel(float[] color, int index, int offset, float factor) {
    float raw = index + offset >= color.length ? 1f : color[index + offset];
    return Math.round(Math.max(0f, Math.min(1f, raw * factor)) * 255f);
  }

  /**
   * A queued upload, tagged with the generation it was requested for.
   */
  record Pending(ChampionsMeshModel model, long generation) {}

  static final class GpuPrimitive {
    private final VertexBuffer base;
    private final RenderType baseType;
    private final VertexBuffer emissive;
    private final RenderType emissiveType;
    /**
     * compareAndSet lets only the first close call release the buffers, so closing a primitive or
     * its variant a second time does nothing.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private GpuPrimitive(VertexBuffer base, RenderType baseType, VertexBuffer emissive, RenderType emissiveType) {
      this.base = base;
      this.baseType = baseType;
      this.emissive = emissive;
      this.emissiveType = emissiveType;
    }

    VertexBuffer base() { return base; }

    RenderType baseType() { return baseType; }

    VertexBuffer emissive() { return emissive; }

    RenderType emissiveType() { return emissiveType; }

    void close() {
      if (!closed.compareAndSet(false, true)) return;
      if (base != null) base.close();
      if (emissive != null) emissive.close();
    }
  }

  record GpuVariant(List<GpuPrimitive> primitives) {
    void close() { primitives.forEach(GpuPrimitive::close); }
  }
}
