// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity.ai.attributes;

/**
 * These are plain unbounded attributes here; the game's are ranged, with bounds.
 */
public class Attributes {
    /** generic.max_health */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0D);
    /** generic.movement_speed */
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.1D);
    /** generic.armor */
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0D);
    /** generic.armor_toughness */
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0D);
}
