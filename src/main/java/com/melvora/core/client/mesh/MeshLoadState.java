/*
 * The states a mesh load can be in: in progress, usable, or failed.
 */
package com.melvora.core.client.mesh;

public enum MeshLoadState {
    LOADING,
    READY,
    FAILED
}
