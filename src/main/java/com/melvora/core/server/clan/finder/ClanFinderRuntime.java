package com.melvora.core.server.clan.finder;

import com.melvora.core.api.character.CharacterSlotView;
import com.melvora.core.api.character.CharacterSummary;
import com.melvora.core.api.hud.ScreenNotice;
import com.melvora.core.api.ui.ClanFinderProtocol;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.ScreenNoticePacket;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.clan.ClanRankService;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side holder of the clan finder. Static with explicit start/stop: {@link #service} is
 * {@code null} until {@link #start(ChampionsCoreServer, SqliteStore)} runs and again after
 * {@link #stop()}.
 */
public final class ClanFinderRuntime {
    /**
     * Volatile so the tick, login and session paths see the service published by start and cleared
     * by stop without locking; the other static fields are not volatile.
     */
    private static volatile ClanFinderService service;
    private static ChampionsCoreServer core;
    /**
     * Insertion-ordered and de-duplicated: a player marked several times between ticks gets one
     * push, in the order first marked.
     */
    private static final Set<UUID> dirty = new LinkedHashSet<>();
    /** Players already seen logging in during this server run; the first login is flagged to the
     *  service. */
    private static final Set<UUID> greeted = new HashSet<>();
    /** Finder notice lang entries per language, loaded lazily from the bundled lang files. */
    private static final Map<String, Map<String, String>> LANG = new HashMap<>();

    private ClanFinderRuntime() {
    }

    public static @Nullable ClanFinderService service() {
        return service;
    }

    /**
     * The service is published only after load and install, so callers of service() never see a
     * half-built instance. A failed SQL load is logged and the finder still starts, with whatever
     * state load left.
     */
    public static void start(ChampionsCoreServer owner, SqliteStore store) {
        core = owner;
        // Clears marks left over from an earlier run; greeted is cleared only by stop, so a start
        // without a prior stop keeps first-login flags.
        dirty.clear();
        ClanFinderConfig config = ClanFinderConfig.load(owner.server()
            .m_6237_().toPath().resolve("config").resolve("championscore"));
        ClanFinderService created = new ClanFinderService(store, owner.clans(), config,
            new ServerWorld());
        try {
            created.load();
        } catch (SQLException failure) {
            System.err.println("[ChampionsCore][FINDER] could not load: " + failure.getMessage());
        }
        created.install();
        service = created;
        ClanFinderSessions.register();
    }

    /**
     * Order matters: the service is uninstalled before the reference is dropped, then all per-run
     * state is cleared so a later start begins empty.
     */
    public static void stop() {
        ClanFinderService current = service;
        if (current != null) {
            current.uninstall();
        }
        service = null;
        core = null;
        dirty.clear();
        greeted.clear();
        ClanFinderSessions.clear();
        ClanFinderPause.clear();
    }

    /** Runs the service tick once a second, refreshes every open finder screen every 100 ticks,
     *  and pushes one fresh snapshot to each online player marked dirty since the last tick. */
    public static void tick(long serverTick) {
        ClanFinderService current = service;
        ChampionsCoreServer owner = core;
        if (current == null || owner == null) {
            return;
        }
        // Installation is retried every tick until it succeeds.
        if (!ClanFinderPause.installed()) {
            ClanFinderPause.install();
        }
        // Runs once every 20 ticks, on ticks 9, 29, 49 and so on. The offset keeps it off the tick
        // where the 100-tick refresh fires.
        if (serverTick % 20 == 9) {
            List<UUID> online = owner.server().m_6846_().m_11314_()
                .stream().map(Entity::m_20148_).toList();
            try {
                // A failing service tick is logged and swallowed so the finder does not break the
                // server tick loop.
                current.tick(online);
            } catch (RuntimeException failure) {
                System.err.println("[ChampionsCore][FINDER] tick: " + failure);
            }
        }
        // Fires on ticks 37, 137, 237 and so on, so it never lands on the same tick as the
        // once-a-second service tick.
        if (serverTick % 100L == 37) {
            ClanFinderSessions.refreshOpen(owner);
        }
        if (dirty.isEmpty()) {
            return;
        }
        // The set is copied and cleared before pushing, so marks added while pushing wait for the
        // next tick instead of altering the set being iterated.
        List<UUID> batch = new ArrayList<>(dirty);
        dirty.clear();
        for (UUID id : batch) {
            ServerPlayer player = owner.server().m_6846_().m_11259_(id);
            // Marked players who logged out meanwhile are skipped; their mark is already consumed.
            if (player != null) {
                try {
                    ClanFinderSessions.push(owner, player);
                    ClanFinderPause.refresh(player);
                } catch (RuntimeException failure) {
                    System.err.println("[ChampionsCore][FINDER] refresh " + id + ": " + failure);
                }
            }
        }
    }

    /** Tells the service about a login; the flag is true for the player's first login in this
     *  server run. */
    public static void login(ServerPlayer player) {
        ClanFinderService current = service;
        if (current != null && player != null) {
            // greeted.add returns true only when the UUID was absent, so the flag is true exactly
            // once per player until logout or stop clears it.
            current.login(player.m_20148_(), greeted.add(player.m_20148_()));
        }
    }

    /** Drops a player's per-session finder state. */
    public static void logout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // greeted is removed on logout too, so a player who rejoins in the same run is flagged as
        // first login again.
        dirty.remove(player.m_20148_());
        greeted.remove(player.m_20148_());
        ClanFinderSessions.forget(player.m_20148_());
        ClanFinderPause.forget(player.m_20148_());
    }

    /** Marks every online player for a refresh on the next tick. */
    public static void markAllOnline() {
        ChampionsCoreServer owner = core;
        if (owner != null) {
            for (ServerPlayer player : owner.server().m_6846_().m_11314_()) {
                dirty.add(player.m_20148_());
            }
        }
    }

    /** Marks one player for a refresh on the next tick. */
    static void mark(UUID player) {
        if (player != null) {
            dirty.add(player);
        }
    }

    private static final class ServerWorld implements ClanFinderService.World {
        private boolean formsSearched;
        private Method listFormSkills;
        private Method getFormLevel;
        @Override
        public boolean online(UUID player) {
            // False while the runtime is stopped, even for a player who is actually connected.
            return core != null && player != null
                && core.server().m_6846_().m_11259_(player) != null;
        }

        @Override
        public String name(UUID player) {
            // Returns an empty name only when stopped or given null; otherwise it falls back to
            // the first 8 characters of the UUID string when neither the online player nor the
            // profile cache knows the name.
            if (core == null || player == null) {
                return "";
            }
            ServerPlayer online = core.server().m_6846_().m_11259_(player);
            if (online != null) {
                return online.m_36316_().getName();
            }
            GameProfileCache cache = core.server().m_129927_();
            return cache == null
                ? player.toString().substring(0, 8)
                : cache.m_11002_(player).map(GameProfile::getName)
                .orElse(player.toString().substring(0, 8));
        }

        @Override
        public @Nullable ClanFinderService.Stats stats(UUID player) {
            if (core == null || player == null || core.characters() == null) {
                return null;
            }
            ServerPlayer online = core.server().m_6846_().m_11259_(player);
            if (online == null) {
                return null;
            }
            // The strongest non-empty character is shown; the active one is the fallback.
            List<CharacterSlotView> slots = core.characters().slots(player);
            // With no non-empty slot both stay null and the method returns null. Ties in power
            // level keep the earlier slot.
            CharacterSlotView best = null;
            CharacterSlotView active = null;
            int characters = 0;
            for (CharacterSlotView slot : slots) {
                if (slot.empty()) {
                    continue;
                }
                characters++;
                if (slot.active()) {
                    active = slot;
                }
                if (best == null
                    || slot.summary().powerLevel() > best.summary().powerLevel()) {
                    best = slot;
                }
            }
            if (best == null) {
                best = active;
            }
            if (best == null) {
                return null;
            }
            CharacterSummary s = best.summary();
            // Forms can only be read live, for the active character.
            int forms = best.active() ? forms(online) : -1;
            // An empty appearance tag is sent as an empty string rather than its text form.
            String appearance = s.appearance().m_128456_()
                ? "" : s.appearance().toString();
            return new ClanFinderService.Stats(best.index(), s.name(), s.raceKey(), s.raceLabel(),
                s.classLabel(), s.level(), s.powerLevel(), s.powerLabel(), s.prestige(),
                s.sagaLabel(), forms, characters, appearance);
        }

        /** Sums the player's form levels through the transformation API, looked up reflectively
         *  once; -1 when the API is missing or a call fails. */
        private int forms(ServerPlayer player) {
            // The lookup runs only once per ServerWorld, whether or not it succeeds; if the API is
            // absent, every later call returns -1 without retrying.
            if (!formsSearched) {
                formsSearched = true;
                try {
                    Class<?> api = Class.forName(
                        "com.dragonminez.champions.api.transformation.ChampionsTransformationApi");
                    listFormSkills = api.getMethod("listFormSkills");
                    getFormLevel = api.getMethod("getFormLevel", String.class, String.class);
                } catch (ReflectiveOperationException | LinkageError absent) {
                    listFormSkills = null;
                    getFormLevel = null;
                }
            }
            if (listFormSkills == null || getFormLevel == null) {
                return -1;
            }
            try {
                int total = 0;
                String id = player.m_20148_().toString();
                for (String skill : (String[]) listFormSkills.invoke(null)) {
                    Object level = getFormLevel.invoke(null, id, skill);
                    // Only positive Integer levels are counted; other return types and zero or
                    // negative levels add nothing.
                    if (level instanceof Integer value && value > 0) {
                        total += value;
                    }
                }
                return total;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return -1;
            }
        }

        @Override
        public long clanPower(UUID clan) {
            // A stopped runtime reports 0 power and, below, 64 as the member cap.
            return core == null ? 0L : core.clanPowerOf(clan);
        }

        @Override
        public @Nullable JsonObject rank(UUID clan) {
            // With ranks disabled the field is simply absent.
            if (core == null || core.ranks() == null || !core.ranks().enabled()) {
                return null;
            }
            try {
                ClanRankService ranks = core.ranks();
                return ClanRankService.position(ranks.ladder(), ranks.position(clan));
            } catch (RuntimeException failure) {
                return null; // rank UI must never break the projection it rides on
            }
        }

        @Override
        public int maxMembers() {
            return core == null ? 64 : core.config().maxMembersPerClan;
        }

        @Override
        public long tick() {
            return core == null ? 0L : core.logicalTick();
        }

        @Override
        public void notice(UUID player, String id, String severity,
                String titleKey, String bodyKey, String... args) {
            if (core == null || player == null) {
                return;
            }
            ServerPlayer online = core.server().m_6846_().m_11259_(player);
            if (online == null) {
                return;
            }
            // The notice is validated by the shared parser before it is sent; a failure drops
            // only this one notice.
            try {
                // The JSON is parsed before it is sent, so a notice that fails parsing is never
                // delivered and only this notice is lost.
                String json = noticeJson(id, severity, titleKey, bodyKey, args);
                ScreenNotice parsed = ScreenNotice.parse(json);
                NetworkHandler.sendTo(online, new ScreenNoticePacket(parsed.id(), json));
            } catch (RuntimeException failure) {
                System.err.println("[ChampionsCore][FINDER] notice " + id
                    + " not sent: " + failure.getMessage());
            }
        }

        @Override
        public void changed(UUID player) {
            mark(player);
        }
    }

    /** Builds the screen-notice JSON: "@"-prefixed lang keys for title and body, "|"-separated
     *  body arguments, and the translations of both keys in every supported language. */
    static String noticeJson(String id, String severity, String titleKey, String bodyKey,
                             String... args) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("severity", severity);
        // Every finder notice shows for 7 seconds.
        o.addProperty("seconds", Integer.valueOf(7));
        o.addProperty("title", "@" + titleKey);
        StringBuilder body = new StringBuilder("@").append(bodyKey);
        for (String arg : args) {
            // The separator and template braces are stripped from each argument.
            body.append('|')
                .append(arg == null ? "" : arg.replace("|", "").replace("{", "").replace("}", ""));
        }
        o.addProperty("body", body.toString());
        // Only success notices play a sound.
        if ("success".equals(severity)) {
            o.addProperty("sound", "dragonminez:confirm_menu");
            o.addProperty("volume", Double.valueOf(0.35));
        }
        // Only the two keys this notice uses are included.
        JsonObject translations = new JsonObject();
        for (String key : List.of(titleKey, bodyKey)) {
            JsonObject values = new JsonObject();
            for (String language : ClanFinderProtocol.LANGUAGES) {
                String value = lang(language).get(key);
                // Languages with no entry for a key are omitted from that key's map rather than
                // sent as null.
                if (value != null) {
                    values.addProperty(language, value);
                }
            }
            // ScreenNotice expects the marker-prefixed key form.
            translations.add("@" + key, values);
        }
        o.add("translations", translations);
        return o.toString();
    }

    /**
     * Synchronized because the map is a plain HashMap filled lazily; a language whose file is
     * missing or unreadable caches an empty map and is never read again this run.
     */
    private static synchronized Map<String, String> lang(String language) {
        return LANG.computeIfAbsent(language, code -> {
            Map<String, String> values = new HashMap<>();
            try (InputStream in = ClanFinderRuntime.class
                .getResourceAsStream("/assets/championscore/lang/" + code + ".json")) {
                if (in == null) {
                    return values;
                }
                JsonObject json = JsonParser.parseString(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    // Only finder notice keys are kept, so each cached map holds a small subset of
                    // the lang file.
                    if (entry.getKey().startsWith("championscore.finder.notice.")) {
                        values.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (Exception failure) {
                // Fail soft: an unreadable lang file only loses the translations, never the notice.
                System.err.println("[ChampionsCore][FINDER] lang " + code
                    + " unreadable: " + failure.getMessage());
            }
            return values;
        });
    }
}
