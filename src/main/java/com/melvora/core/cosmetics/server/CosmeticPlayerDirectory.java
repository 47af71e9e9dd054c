/*
 * Keeps an in-memory map from UUID to player name, filled from a JSON profile cache file and from
 * the server's current players, and answers admin lookups for cosmetic targets. known is the
 * central lookup: a ServerPlayer from m_6846_().m_11259_ wins and is marked online, then the map,
 * then m_11002_ as a fallback that also fills the map. resolve and search both read the same map.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CosmeticPlayerDirectory implements CosmeticAdminService.Directory {
    private final MinecraftServer server;
    private final Map<UUID, String> profiles = new LinkedHashMap<>();

    public CosmeticPlayerDirectory(MinecraftServer server, Path usercache, Consumer<Throwable> errors) {
        this.server = server;
        if (Files.isRegularFile(usercache)) {
            try {
                // Files over 8,388,608 bytes are reported to errors instead of parsed, so the map
                // then holds only the players added at the end of the constructor.
                if (Files.size(usercache) > 8_388_608L) throw new IOException("profile_cache_too_large");
                var root = JsonParser.parseString(Files.readString(usercache, StandardCharsets.UTF_8));
                if (root.isJsonArray()) for (var value : root.getAsJsonArray()) {
                    // Stops after 50,000 stored entries; a repeated UUID does not raise the count.
                    if (profiles.size() >= 50_000) break;
                    // A malformed entry, bad UUID or missing field is skipped on its own, and the
                    // rest of the array still loads.
                    try { var entry = value.getAsJsonObject(); put(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString()); } catch (RuntimeException ignored) {}
                }
            } catch (IOException | RuntimeException failure) { errors.accept(failure); }
        }
        server.m_6846_().m_11314_().forEach(this::remember);
    }

    /**
     * Only names of 1 to 32 letters, digits or underscores are stored, so "Steve" is kept but "Ste
     * ve" is dropped silently.
     */
    private void put(UUID uuid, String name) { if (uuid != null && name != null && name.matches("[A-Za-z0-9_]{1,32}")) profiles.put(uuid, name); }

    public void remember(ServerPlayer player) { put(player.m_20148_(), player.m_36316_().getName()); }

    @Override public CosmeticsAdmin.Target known(UUID uuid) {
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        if (online != null) { remember(online); return new CosmeticsAdmin.Target(uuid, online.m_36316_().getName(), true); }
        String name = profiles.get(uuid);
        if (name == null && server.m_129927_() != null) {
            Optional<GameProfile> cached = server.m_129927_().m_11002_(uuid);
            // Reading back from profiles yields null when put rejected the cached name.
            if (cached.isPresent()) { put(uuid, cached.get().getName()); name = profiles.get(uuid); }
        }
        return name == null ? null : new CosmeticsAdmin.Target(uuid, name, false);
    }

    public CosmeticsAdmin.Target resolve(String value) {
        if (value == null || value.length() > 64) return null;
        ServerPlayer online = server.m_6846_().m_11255_(value);
        // An exact online-name match takes priority over UUID parsing and stored-name matching.
        if (online != null) return known(online.m_20148_());
        try { return known(UUID.fromString(value)); } catch (IllegalArgumentException ignored) {}
        // Two matches are enough to detect ambiguity: exactly one resolves, while zero or two give
        // null.
        List<UUID> ids = profiles.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(value)).map(Map.Entry::getKey).limit(2).toList();
        return ids.size() == 1 ? known(ids.get(0)) : null;
    }

    @Override public List<CosmeticsAdmin.Target> search(String query) {
        server.m_6846_().m_11314_().forEach(this::remember);
        // A null query becomes "", which every name contains, so up to 40 entries are listed.
        String needle = (query == null ? "" : query).toLowerCase(Locale.ROOT);
        return profiles.entrySet().stream()
                .filter(e -> e.getValue().toLowerCase(Locale.ROOT).contains(needle) || e.getKey().toString().startsWith(needle))
                .map(e -> new CosmeticsAdmin.Target(e.getKey(), e.getValue(), server.m_6846_().m_11259_(e.getKey()) != null))
                .sorted(Comparator.comparing(CosmeticsAdmin.Target::online).reversed().thenComparing(CosmeticsAdmin.Target::name, String.CASE_INSENSITIVE_ORDER).thenComparing(t -> t.id().toString()))
                .limit(40).toList();
    }
}
