/*
 * Holds one placement of a shared model: its own transform and visibility, plus the generation
 * current when it was created, so callers can tell whether it predates a reload. The public getter
 * returns a copy of the transform and the setter copies values in, while transformInternal exposes
 * the live matrix to package code.
 */
package com.melvora.core.client.mesh;

import java.util.Objects;

import org.joml.Matrix4f;

public final class MeshInstance {
    private final ChampionsMeshModel model;
    private final long generation;
    private final Matrix4f transform = new Matrix4f();
    private boolean visible = true;

    public MeshInstance(ChampionsMeshModel model) {
        this(model, MeshManager.generation());
    }

    MeshInstance(ChampionsMeshModel model, long generation) {
        this.model = Objects.requireNonNull(model, "model");
        this.generation = generation;
    }

    public ChampionsMeshModel model() {
        return model;
    }

    public long generation() {
        return generation;
    }

    public Matrix4f transform() {
        return new Matrix4f(transform);
    }

    public MeshInstance transform(Matrix4f value) {
        transform.set(value);
        return this;
    }

    public boolean visible() {
        return visible;
    }

    public MeshInstance visible(boolean value) {
        this.visible = value;
        return this;
    }

    /**
     * Returns the live matrix without copying, so any change through it alters this instance.
     */
    Matrix4f transformInternal() {
        return transform;
    }
}
