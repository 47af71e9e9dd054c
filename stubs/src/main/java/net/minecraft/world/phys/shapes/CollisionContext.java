// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is asking about collisions; an empty context has no entity. */
public interface CollisionContext {
    Entity entity();

    static CollisionContext m_82749_() {
        return () -> null;
    }

    static CollisionContext m_82750_(Entity entity) {
        return () -> entity;
    }
}
