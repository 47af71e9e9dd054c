// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.syncher;

/** The id of one synced value and how it is copied. */
public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    /** getId(). */
    public int m_135015_() { return id; }

    /** getSerializer(). */
    public EntityDataSerializer<T> m_135016_() { return serializer; }

    public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
    public int hashCode() { return id; }
    public String toString() { return "<entity data: " + id + ">"; }
}
