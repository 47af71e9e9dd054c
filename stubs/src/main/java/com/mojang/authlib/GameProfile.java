// Stand-in for authlib, written from this project's calls.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

/** A player's id, name and properties (such as the skin texture). */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    public PropertyMap getProperties() { return properties; }

    public boolean equals(Object o) { return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name); }
    public int hashCode() { return Objects.hash(id, name); }
    /**
     * Prints only id and name; authlib's toString also lists the properties and the legacy flag.
     */
    public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
