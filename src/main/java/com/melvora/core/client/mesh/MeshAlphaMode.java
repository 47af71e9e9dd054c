/*
 * Three alpha handling choices for mesh rendering: opaque, mask or blend.
 */
package com.melvora.core.client.mesh;

public enum MeshAlphaMode {
    OPAQUE,
    MASK,
    BLEND
}
