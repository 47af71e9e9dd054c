// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.model.geom;

/** A model part: its position and rotation (nothing is drawn). */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    /** setPos */
    public void m_171327_(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** copyFrom */
    public void m_104315_(ModelPart other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.xRot = other.xRot;
        this.yRot = other.yRot;
        this.zRot = other.zRot;
    }
}
