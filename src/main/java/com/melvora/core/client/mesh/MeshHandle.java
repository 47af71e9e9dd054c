/*
 * Tracks one mesh request: the parse future plus the MeshManager generation it belongs to. It
 * reports the combined load state and failure by asking the CPU preparation, texture and GPU
 * caches about the parsed model. A handle from an older generation reports LOADING and no failure,
 * and never yields a model or an instance.
 */
package com.melvora.core.client.mesh;

import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.ResourceLocation;

/**
 * Stable handle for a single requested mesh.
 */
public final class MeshHandle {
  private final ResourceLocation id;
  private final CompletableFuture<ChampionsMeshModel> future;
  private final long generation;

  MeshHandle(ResourceLocation id, CompletableFuture<ChampionsMeshModel> future, long generation) {
    this.id = id;
    this.future = future;
    this.generation = generation;
  }

  /**
   * Pins the handle to whatever generation is current when it is constructed.
   */
  MeshHandle(ResourceLocation id, CompletableFuture<ChampionsMeshModel> future) {
    this(id, future, MeshManager.generation());
  }

  public ResourceLocation id() { return id; }

  public CompletableFuture<ChampionsMeshModel> future() { return future; }

  /** Generation of the mesh resources this handle was created for. */
  public long generation() {
    return generation;
  }

  /** True while this handle's generation matches the current mesh generation. */
  public boolean current() {
    return generation == MeshManager.generation();
  }

  /** True only for a current parsed mesh. Stale and reloaded handles never become ready. */
  public boolean ready() {
    return current() && future.isDone() && !future.isCompletedExceptionally();
  }

  public Optional<ChampionsMeshModel> model() {
    return ready() ? Optional.ofNullable(future.getNow(null)) : Optional.empty();
  }

  /** An instance pinned to the handle generation. Returns null until the parsed model is ready. */
  public MeshInstance instance() {
    return model().map(model -> new MeshInstance(model, generation)).orElse(null);
  }

  /**
   * Failures are checked in the order CPU, texture, GPU. READY requires an uploaded GPU variant,
   * so a parsed model without one still reports LOADING.
   */
  public MeshLoadState state() {
    if (!current()) return MeshLoadState.LOADING;
    if (!future.isDone()) return MeshLoadState.LOADING;
    if (future.isCompletedExceptionally()) return MeshLoadState.FAILED;
    ChampionsMeshModel model = future.getNow(null);
    if (model != null && MeshCpuPreparation.failure(model) != null) return MeshLoadState.FAILED;
    if (model != null && MeshTextureCache.failure(model) != null) return MeshLoadState.FAILED;
    if (model != null && MeshGpuCache.failure(model) != null) return MeshLoadState.FAILED;
    return model != null && MeshGpuCache.hasAny(model) ? MeshLoadState.READY : MeshLoadState.LOADING;
  }

  /**
   * Returns null for stale handles and for unfinished futures, since getNow then yields null.
   * Cache failures keep their MeshLoadFailure category or are wrapped by stage. For an exceptional
   * future, join throws at once: a cancellation is returned as it is, and other causes pass
   * through MeshLoadFailure.unwrap.
   */
  public Throwable failure() {
    if (!current()) return null;
    if (!future.isCompletedExceptionally()) {
      ChampionsMeshModel model = future.getNow(null);
      if (model == null) return null;
      Throwable cpu = MeshCpuPreparation.failure(model);
      if (cpu != null) {
        return cpu instanceof MeshLoadFailure failure ? failure
            : new MeshLoadFailure("geometry-prepare", cpu);
      }
      Throwable texture = MeshTextureCache.failure(model);
      if (texture != null) {
        return texture instanceof MeshLoadFailure failure ? failure
            : new MeshLoadFailure("texture-decode", texture);
      }
      Throwable gpu = MeshGpuCache.failure(model);
      return gpu == null || gpu instanceof MeshLoadFailure ? gpu
          : new MeshLoadFailure("gpu-upload", gpu);
    }
    try {
      future.join();
      return null;
    } catch (CancellationException e) {
      return e;
    } catch (CompletionException e) {
      return MeshLoadFailure.unwrap(e);
    }
  }

  public String failureSummary() {
    Throwable failure = failure();
    if (failure == null) return null;
    return MeshLoadFailure.summary(failure);
  }
}
