/*
 * Holds one ticket, keyed by its own random UUID, on the chunk containing a block position.
 * request registers it, ready reports whether the chunk is available, olderThan measures age
 * against the request time, and release removes it at most once.
 */
package com.melvora.core.server.dragon;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * A transient chunk ticket for the dragon search. It keeps the requested chunk loaded until
 * it is released or the ticket's lifespan runs out.
 */
final class DragonChunkTicket {
    /**
     * 24 * 50 = 1200 ticks.
     */
    static final int LIFESPAN_TICKS = 24 * 50;
    private static final TicketType<UUID> TYPE = TicketType.m_9465_(
            "champions_dragon_search", UUID::compareTo, LIFESPAN_TICKS);

    private final ServerLevel world;
    private final ChunkPos chunk;
    private final UUID key = UUID.randomUUID();
    private final long requestedAt;
    private boolean released;

    private DragonChunkTicket(ServerLevel world, ChunkPos chunk, long requestedAt) {
        this.world = world;
        this.chunk = chunk;
        this.requestedAt = requestedAt;
    }

    static DragonChunkTicket request(ServerLevel world, int blockX, int blockZ, long now) {
        var ticket = new DragonChunkTicket(world,
                new ChunkPos(blockX >> 4, blockZ >> 4), now);
        world.m_7726_().m_8387_(TYPE, ticket.chunk, 0, ticket.key);
        return ticket;
    }

    boolean ready() {
        // Once released this stays false, even if the chunk is still loaded.
        return !released && world.m_7726_()
                .m_7131_(chunk.f_45578_, chunk.f_45579_) != null;
    }

    boolean olderThan(long now, long age) {
        // Strict comparison: with requestedAt 100, now 1300 and age 1200 the result is false.
        return now - requestedAt > age;
    }

    ServerLevel world() {
        return world;
    }

    void release() {
        // Repeat calls return here, so the removal runs only once.
        if (released) return;
        released = true;
        world.m_7726_().m_8438_(TYPE, chunk, 0, key);
    }
}
