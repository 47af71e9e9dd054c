// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core.particles;

/** The vanilla particle types the project spawns. */
public class ParticleTypes {
    /**
     * Each constant is a bare instance in no registry; Minecraft registers every particle type
     * under a name as the class loads.
     */
    private ParticleTypes() {}

    public static final SimpleParticleType f_123744_ = new SimpleParticleType();
    public static final SimpleParticleType f_123746_ = new SimpleParticleType();
    public static final SimpleParticleType f_123755_ = new SimpleParticleType();
    public static final SimpleParticleType f_123756_ = new SimpleParticleType();
    public static final SimpleParticleType f_123762_ = new SimpleParticleType();
    public static final SimpleParticleType f_123767_ = new SimpleParticleType();
    public static final SimpleParticleType f_123777_ = new SimpleParticleType();
    public static final SimpleParticleType f_123810_ = new SimpleParticleType();
    public static final SimpleParticleType f_123813_ = new SimpleParticleType();
    public static final SimpleParticleType f_175827_ = new SimpleParticleType();
    public static final SimpleParticleType f_175830_ = new SimpleParticleType();
    /** BLOCK. */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>();
    /** ITEM. */
    public static final ParticleType<ItemParticleOption> f_123752_ = new ParticleType<>();
}
