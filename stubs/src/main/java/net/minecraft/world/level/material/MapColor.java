// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283947_ = new MapColor(11, 0x707070);
    public static final MapColor f_283889_ = new MapColor(24, 0x7F3FB2);
    public static final MapColor f_283772_ = new MapColor(23, 0x4C7F99);
    public static final MapColor f_283757_ = new MapColor(30, 0xFAEE4D);
    public static final MapColor f_283942_ = new MapColor(21, 0x4C4C4C);

    public final int f_283871_;

    /**
     * The id is dropped here; Minecraft keeps it.
     */
    private MapColor(int id, int col) {
        this.f_283871_ = col;
    }
}
