/*
 * Reports clan cooldowns to players and admins. install registers blocked as the clan service's
 * block listener. blocked asks waitFor for the real remaining wait, records it per actor for
 * recentWait, and sends chat lines through tell, which drops a repeat of the same player, key and
 * first argument within three seconds. json gathers the rejoin and declined-invite cooldowns, and
 * describe formats those values as text lines. clear and reload reset cooldowns and re-read their
 * config. The two static maps are shared by every call.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.clan.finder.ClanFinderConfig;
import com.melvora.core.server.clan.finder.ClanFinderRuntime;
import com.melvora.core.server.clan.finder.ClanFinderService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ClanCooldowns {
    private ClanCooldowns() { }

    /**
     * Index 0 holds the wait in milliseconds when recorded and index 1 the wall-clock time it was
     * recorded; only recentWait reads it.
     */
    private static final java.util.Map<java.util.UUID, long[]> lastWait =
            new java.util.HashMap<>(); // actor -> {waitMillis,t}
    /**
     * Keys are built in tell from the player, the message key and the first argument; old entries
     * are pruned there.
     */
    private static final java.util.Map<String, Long> lastLine =
            new java.util.HashMap<>(); // "player|key|arg" -> t
    /**
     * A single window used both for suppressing repeated chat lines and for how long recentWait
     * trusts a stored wait.
     */
    private static final long REPEAT_MS = 3_000L;

    /** Instala o ouvinte de bloqueio no motor de clãs. */
    public static void install(ChampionsCoreServer core) {
        // Clearing here drops state left from an earlier server start before the listener is
        // registered.
        lastWait.clear();
        lastLine.clear();
        if (core != null && core.clans() != null) core.clans().blockListener(ClanCooldowns::blocked);
    }

    /** Tempo restante (ms) para entrar/criar clã, ou 0. */
    public static long rejoinLeft(java.util.UUID player) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Gives 0, meaning no wait, when the server is not running or no player is given.
        return core == null || player == null ? 0 : core.clans().rejoinCooldownMillis(player);
    }

    /** Tempo restante (ms) para aceitar convite deste clã, ou 0. */
    public static long declineLeft(java.util.UUID player, java.util.UUID clan) {
        ClanFinderService finder = ClanFinderRuntime.service();
        return finder == null || player == null || clan == null ? 0 : finder.declineCooldownLeft(player, clan);
    }

    /** Tempo restante (ms) dos bloqueios emitidos recentemente para este convidador, ou 0. */
    public static long recentWait(java.util.UUID actor) {
        long[] entry = actor == null ? null : lastWait.get(actor);
        // The stored wait is returned as recorded, not counted down: recorded at t=10000 with
        // 60000 ms, a call at 12000 returns 60000 and a call at 13001 returns 0.
        if (entry == null || System.currentTimeMillis() - entry[1] > REPEAT_MS) return 0;
        return Math.max(0, entry[0]);
    }

    /** Qual cooldown real bloqueia esta ação. */
    static long waitFor(ClanService.Block block, @org.jetbrains.annotations.Nullable java.util.UUID clan, java.util.UUID player) {
        // CREATE, ACCEPT and INVITE_TARGET_WAIT look up the player's rejoin cooldown; INVITE looks
        // up how long the player's decline of this clan still blocks it.
        return switch (block) {
            case CREATE, ACCEPT, INVITE_TARGET_WAIT -> rejoinLeft(player);
            case INVITE -> declineLeft(player, clan);
        };
    }

    private static void blocked(ClanService.Block block, java.util.UUID actor, @org.jetbrains.annotations.Nullable java.util.UUID clan,
                                java.util.UUID player, ResultCode result) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || actor == null) return;
        long waitMs = waitFor(block, clan, player);
        // When nothing is actually left to wait, no wait is recorded and no message is sent.
        if (waitMs <= 0) return;
        // The target-wait case is the invited player's cooldown, not the actor's, so it is not
        // recorded against the actor.
        if (block != ClanService.Block.INVITE_TARGET_WAIT)
            lastWait.put(actor, new long[]{waitMs, System.currentTimeMillis()});
        String left = com.melvora.core.api.ui.ClanCooldownText.format(waitMs);
        switch (block) {
            case CREATE, ACCEPT -> tell(core, actor,
                    "championscore.clan.cooldown.rejoin", left);
            // Both sides are told: the actor learns the target's wait, and the target sees the
            // inviting clan's tag and name if a clan snapshot is found.
            case INVITE_TARGET_WAIT -> {
                tell(core, actor, "championscore.clan.cooldown.target_wait",
                        name(core, player), left);
                ClanSnapshot inviter = clan == null ? null : core.clans().snapshot(clan);
                if (inviter != null) tell(core, player, "championscore.clan.cooldown.invited_wait",
                        inviter.tag(), inviter.name(), left);
            }
            case INVITE -> {
                // An INVITE block produces a message only when the result is DECLINED_RECENTLY.
                if (result == ResultCode.DECLINED_RECENTLY)
                    tell(core, actor, "championscore.clan.cooldown.declined_inviter",
                            name(core, player), left);
            }
        }
    }

    private static void tell(ChampionsCoreServer core, java.util.UUID player, String key, Object... args) {
        // Players who are not online get nothing, and no dedup entry is stored for them.
        ServerPlayer online = player == null ? null : core.server().m_6846_().m_11259_(player);
        if (online == null) return;
        long now = System.currentTimeMillis();
        // Only the first argument enters the key: for rejoin lines that is the time text, so a
        // changed time text is not suppressed, while target-wait lines are keyed by the target's
        // name.
        String dedup = player + "|" + key + "|" + (args.length > 0 ? args[0] : "");
        Long last = lastLine.get(dedup);
        if (last != null && now - last < REPEAT_MS) return;
        lastLine.put(dedup, now);
        // Pruning runs only once the map passes 512 entries and removes only entries older than
        // the window, so the map can stay above 512.
        if (lastLine.size() > 512)
            lastLine.values().removeIf(t -> now - t > REPEAT_MS);
        online.m_213846_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GOLD));
    }

    static String name(ChampionsCoreServer core, java.util.UUID player) {
        if (player == null) return "?";
        ServerPlayer online = core.server().m_6846_().m_11259_(player);
        if (online != null) return online.m_36316_().getName();
        var cache = core.server().m_129927_();
        // Without a profile cache the name falls back to the first 8 characters of the UUID
        // string.
        if (cache == null) return player.toString().substring(0, 8);
        return cache.m_11002_(player).map(com.mojang.authlib.GameProfile::getName)
                .orElse(player.toString().substring(0, 8));
    }

    /** Jogador por UUID ou nome (online ou no cache) — null se desconhecido. */
    @org.jetbrains.annotations.Nullable
    public static java.util.UUID resolve(String value) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || value == null || value.isBlank()) return null;
        try {
            // UUID parsing is tried first; text that is not a UUID falls through to an online-name
            // lookup and then to the profile cache.
            return java.util.UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) { }
        ServerPlayer online = core.server().m_6846_().m_11255_(value.trim());
        if (online != null) return online.m_20148_();
        var cache = core.server().m_129927_();
        return cache == null ? null
                : cache.m_10996_(value.trim()).map(com.mojang.authlib.GameProfile::getId).orElse(null);
    }

    /** Estado dos cooldowns de um jogador em JSON. */
    public static com.google.gson.JsonObject json(java.util.UUID player) {
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || player == null) {
            out.addProperty("error", core == null ? "SERVER_UNAVAILABLE" : "NOT_FOUND");
            return out;
        }
        out.addProperty("player", player.toString());
        out.addProperty("name", name(core, player));
        long rejoin = rejoinLeft(player);
        // Rounds up to whole seconds: 1001 ms gives 2, 1000 gives 1, 0 gives 0.
        out.addProperty("rejoinSeconds", (rejoin + 999) / 1000);
        out.addProperty("rejoinText",
                rejoin > 0 ? com.melvora.core.api.ui.ClanCooldownText.format(rejoin) : "");
        out.addProperty("rejoinMinutes", core.config().clanRejoinCooldownMinutes);
        out.addProperty("rejoinAfterKick", core.config().clanRejoinCooldownAfterKick);
        ClanFinderService finder = ClanFinderRuntime.service();
        out.addProperty("declineMinutes",
                finder == null ? 0 : finder.config().declineCooldownMinutes);
        com.google.gson.JsonArray declined = new com.google.gson.JsonArray();
        // One row per clan the player still has a decline running against; tag and name are empty
        // when that clan has no snapshot.
        if (finder != null) finder.declinesLeft(player).forEach((clan, ms) -> {
            com.google.gson.JsonObject row = new com.google.gson.JsonObject();
            ClanSnapshot snapshot = core.clans().snapshot(clan);
            row.addProperty("clan", clan.toString());
            row.addProperty("tag", snapshot == null ? "" : snapshot.tag());
            row.addProperty("name", snapshot == null ? "" : snapshot.name());
            row.addProperty("seconds", (ms + 999) / 1000);
            row.addProperty("text", com.melvora.core.api.ui.ClanCooldownText.format(ms));
            declined.add(row);
        });
        out.add("declined", declined);
        return out;
    }

    /** Resultado da limpeza: o que foi zerado e se foi salvo. */
    public record Cleared(boolean rejoin, int declines, boolean saved) { }

    /** Zera TODOS os cooldowns do jogador (rejoin + convites recusados). */
    public static Cleared clear(java.util.UUID player, String actor) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || player == null) return new Cleared(false, 0, false);
        // Read before clearing, so the saved flag below can tell whether a rejoin cooldown
        // existed.
        boolean rejoinWasRunning = core.clans().rejoinCooldownMillis(player) > 0;
        boolean rejoin = core.clans().clearRejoinCooldown(player, actor);
        ClanFinderService finder = ClanFinderRuntime.service();
        int decl = finder == null ? 0 : finder.clearDeclines(player, actor);
        // save=false (persistência falhou) só importa se HAVIA algo pra zerar.
        boolean saved = (!rejoinWasRunning || rejoin) && decl >= 0;
        // The message and access revalidation happen only when something was actually cleared.
        if (rejoin || decl > 0) {
            ServerPlayer online = core.server().m_6846_().m_11259_(player);
            if (online != null) {
                online.m_213846_(Component.m_237115_("championscore.clan.cooldown.cleared")
                        .m_130940_(ChatFormatting.GREEN));
                com.melvora.core.server.ui.CoreUiSessions.revalidateAccess(core, online);
            }
        }
        // A negative decline count feeds into saved above, and the returned count is clamped to 0.
        return new Cleared(rejoin, Math.max(0, decl), saved);
    }

    /** Linhas do status de cooldowns de um jogador. */
    public static java.util.List<String> describe(java.util.UUID player) {
        java.util.List<String> out = new java.util.ArrayList<>();
        com.google.gson.JsonObject data = json(player);
        if (data.has("error")) {
            out.add("Cooldowns de clã indisponíveis: " + data.get("error").getAsString());
            return out;
        }
        out.add("Cooldowns de clã de " + data.get("name").getAsString() + ":");
        long rejoin = data.get("rejoinSeconds").getAsLong();
        out.add(rejoin > 0
                ? "- Entrar/criar clã: bloqueado por mais "
                + data.get("rejoinText").getAsString() + " (saiu de um clã)"
                : "- Entrar/criar clã: livre");
        com.google.gson.JsonArray declined = data.getAsJsonArray("declined");
        if (declined.isEmpty()) out.add("- Convites recusados: nenhum clã esperando");
        else for (com.google.gson.JsonElement element : declined) {
            com.google.gson.JsonObject row = element.getAsJsonObject();
            // Without a tag, the clan is shown by the first 8 characters of its id.
            String who = row.get("tag").getAsString().isEmpty()
                    ? row.get("clan").getAsString().substring(0, 8)
                    : "[" + row.get("tag").getAsString() + "] " + row.get("name").getAsString();
            out.add("- Recusou " + who + ": esse clã poderá convidar de novo em "
                    + row.get("text").getAsString());
        }
        out.add("Config: espera após sair " + data.get("rejoinMinutes").getAsInt()
                + " min (após expulsão: " + (data.get("rejoinAfterKick").getAsBoolean() ? "sim" : "não")
                + "), espera após recusar "
                + data.get("declineMinutes").getAsInt() + " min");
        return out;
    }

    /** Recarrega os cooldowns de rejoin e recrutamento.json. */
    public static java.util.List<String> reload() {
        java.util.List<String> out = new java.util.ArrayList<>();
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null) { out.add("Servidor indisponível."); return out; }
        out.add(CoreConfiguration.reloadClanCooldowns(core.server(), core.config()));
        ClanFinderService finder = ClanFinderRuntime.service();
        if (finder != null) {
            // The finder config is read from config/championscore under the path given by the
            // server's m_6237_(), then applied with reconfigure.
            ClanFinderConfig fc = ClanFinderConfig.load(
                    core.server().m_6237_().toPath().resolve("config").resolve("championscore"));
            finder.reconfigure(fc);
            out.add("recrutamento.json: declineCooldownMinutes=" + fc.declineCooldownMinutes
                    + ", offerHours=" + fc.offerHours
                    + ", offersPerClanPerHour=" + fc.offersPerClanPerHour
                    + ", enabled=" + fc.enabled);
            ClanFinderRuntime.markAllOnline();
        } else out.add("recrutamento.json: mural indisponível");
        return out;
    }
}
