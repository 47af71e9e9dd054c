// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.nbt;

/** The numeric tags (byte, short, int, long, float, double) share one plain holder. */
abstract class NumericValue implements Tag {
    abstract Number number();
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericValue) o).number().equals(number()); }
    public int hashCode() { return number().hashCode(); }
}
