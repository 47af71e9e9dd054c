// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.particle;

/** A particle: the settings the code applies (no simulation). */
public abstract class Particle {
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected int lifetime;
    protected double xd;
    protected double yd;
    protected double zd;
    protected float scale = 1.0F;

    /** setColor */
    public void m_107253_(float red, float green, float blue) {
        this.rCol = red;
        this.gCol = green;
        this.bCol = blue;
    }

    /** scale */
    public Particle m_6569_(float factor) {
        this.scale *= factor;
        return this;
    }

    /** setLifetime */
    public void m_107257_(int lifetime) {
        this.lifetime = lifetime;
    }

    /** setParticleSpeed */
    public void m_172260_(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }
}
