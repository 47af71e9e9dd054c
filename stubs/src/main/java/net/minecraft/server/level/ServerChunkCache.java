// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A level's chunks: every chunk is available; region tickets are kept so they can be added and removed. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Set<String> tickets = new HashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.add(type + "@" + pos.f_45578_ + "," + pos.f_45579_ + "#" + key);
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.remove(type + "@" + pos.f_45578_ + "," + pos.f_45579_ + "#" + key);
    }

    public LevelChunk m_7131_(int x, int z) {
        return level.m_6325_(x, z);
    }
}
