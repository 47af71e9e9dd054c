/*
 * Keeps several characters per player and swaps the live one in place, without a reconnect. Player
 * actions from the menu and the public API both lead into change(), which runs a fixed chain of
 * checks (busy, range, limit, cooldowns, Core guards, providers, Forge event, script hooks). Once
 * every check passes, perform() captures the current character, stores it as a snapshot, applies
 * the target snapshot and commits the new roster in one store transaction. Rosters of online
 * players live in an in-memory map. Edits mark them dirty and tick() saves them in batches, while
 * logout and shutdown save whatever is left. A marker in the player's own save holds the active
 * slot and a generation, and attach() compares it with the loaded roster to repair a switch whose
 * roster commit landed but whose player save did not.
 */
package com.melvora.core.server.character;

import com.melvora.core.api.ChampionsCombatTagApi;
import com.melvora.core.api.ChampionsDeathApi;
import com.melvora.core.api.ChampionsDuelApi;
import com.melvora.core.api.ChampionsPauseMenuApi;
import com.melvora.core.api.character.CharacterDataProvider;
import com.melvora.core.api.character.CharacterResult;
import com.melvora.core.api.character.CharacterSlotView;
import com.melvora.core.api.character.CharacterSummary;
import com.melvora.core.api.event.CharacterDeleteEvent;
import com.melvora.core.api.event.CharacterSwitchEvent;
import com.melvora.core.network.CharacterActionC2S;
import com.melvora.core.network.CharacterNetwork;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.pause.PauseMenuPermissions;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O painel de personagens: guarda vários personagens por jogador e troca o personagem ativo sem
 * desconectar. Cada provedor ({@link CharacterProviders}) captura e restaura a sua parte do
 * jogador; o roster e os snapshots ficam no SQLite do Core. Roda na thread do servidor.
 */
public final class CharacterRosterService {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Personagens");

    /** Documento do roster de cada jogador. */
    public static final String ROSTER_DOC = "character_roster";

    /** Documento de cada snapshot (um por slot ocupado de cada jogador). */
    public static final String SLOT_DOC = "character_slot";

    /** Arquivo de configuração em {@code config/championscore}. */
    public static final String CONFIG_NAME = "personagens.json";

    /** Padrão embutido, copiado quando o arquivo de configuração não existe. */
    public static final String BUNDLED_CONFIG = "/assets/championscore/character/personagens.json";

    /** Chave do marcador gravado no save do jogador (slot ativo e geração). */
    static final String MARKER = "championscore_character";

    /** Placeholder do pause menu com ocupados/limite. */
    public static final String PLACEHOLDER = "cc_personagens";

    /** Ações de menu aceitas por jogador a cada segundo. */
    static final int ACTIONS_PER_SECOND = 4;

    /** Intervalo mínimo entre dois {@code OPEN} do mesmo jogador. */
    static final long OPEN_INTERVAL_MILLIS = 400L;

    /** Prazo máximo entre armar e confirmar a exclusão. */
    static final long DELETE_ARM_MAX_MILLIS = 30_000L;

    /** Folga descontada da espera de confirmação da exclusão. */
    static final long DELETE_ARM_TOLERANCE_MILLIS = 500L;

    /** Rosters salvos por tick no máximo. */
    static final int FLUSH_PER_TICK = 16;

    /**
     * Prefix of every translation key used for refusal messages; the suffix names the reason, for
     * example "busy", "locked", "cooldown" or "error".
     */
    private static final String BLOCK = "championscore.character.block.";

    private final ChampionsCoreServer core;
    /**
     * Holds both document kinds: one roster document per player keyed by the UUID string, and one
     * snapshot document per slot keyed by slotId.
     */
    private final SqliteStore store;

    /**
     * Hook de script antes da troca. {@code null} ou vazio = permitir; texto = a recusa.
     */
    @FunctionalInterface
    public interface BeforeHook {
        /**
         * Called in registration order, after the Forge Pre event has passed. The first non-blank
         * answer stops the chain and becomes the refusal shown to the player, and a thrown
         * exception also refuses the switch.
         */
        String check(ServerPlayer player, int from, int to, String reason);
    }

    /** Hook de script depois da troca concluída. */
    @FunctionalInterface
    public interface AfterHook {
        /**
         * Runs only after the roster commit succeeded. An exception is logged and does not undo
         * the switch; create is true when the target slot was just made.
         */
        void after(ServerPlayer player, int from, int to, boolean create);
    }

    /** Ponta dos hooks de slot ({@code onCreate}/{@code onDelete}). */
    @FunctionalInterface
    public interface SlotHook {
        /**
         * online is null when the player is not connected, as for deletions made by UUID.
         * Exceptions are logged and the remaining hooks still run.
         */
        void slot(java.util.UUID player, @Nullable ServerPlayer online, int slot);
    }

    /**
     * Uma criação recente que ainda pode ser desfeita: vale enquanto o personagem criado segue
     * ativo e os dois slots continuam ocupados. Só em memória.
     */
    record PendingCreate(int from, int to, long previousCreateAt) {

        /**
         * Example: a player on slot 1 creates slot 3, giving from=1 and to=3. Undo stays possible
         * while slot 3 is active and both 1 and 3 are occupied, so switching away or deleting slot
         * 1 ends it. A roster that is not loaded, or from equal to to, never qualifies.
         */
        boolean undoable(@Nullable CharacterRoster current) {
            return current != null && from != to
                    && current.active() == to && current.occupied(to) && current.occupied(from);
        }
    }

    /**
     * Name of the per-slot script variable that withScriptPrestige reads when a provider supplies
     * no prestige.
     */
    static final String PRESTIGE_VAR = "prestige";

    /**
     * Replaced only by a successful reload(). A failed reload keeps the previous value, which
     * starts as the built-in defaults.
     */
    private CharacterLimits limits = CharacterLimits.DEFAULTS;
    private String limitsSource = "padrão embutido";

    /**
     * Attached rosters of connected players. An entry is the working copy while the player is
     * online and is removed on logout. perform() and delete() put a new roster object here instead
     * of mutating the old one.
     */
    private final Map<UUID, CharacterRoster> online = new HashMap<>();
    /** Jogadores cujo roster não carregou: a troca fica desligada para eles. */
    private final Set<UUID> failed = new HashSet<>();
    /** Jogadores com o roster alterado que ainda não foi salvo (o {@link #tick()} drena com cota). */
    private final Set<UUID> dirty = new LinkedHashSet<>();
    /** Jogadores com uma troca em andamento agora. */
    private final Set<UUID> switching = new HashSet<>();
    /** A última recusa de cada jogador. */
    private final Map<UUID, Component> lastBlock = new HashMap<>();

    /** A última intenção de excluir de cada jogador. */
    private final Map<UUID, DeleteArm> deleteArms = new HashMap<>();

    /** Janela de taxa de ações por jogador. */
    private final Map<UUID, Window> windows = new HashMap<>();

    /**
     * Millisecond time of each player's last OPEN or REFRESH. It is taken from System.nanoTime, so
     * changes to the wall clock do not affect the 400 ms throttle.
     */
    private final Map<UUID, Long> lastOpen = new HashMap<>();

    /** A última criação de cada jogador, enquanto continua desfazível ({@link PendingCreate}). */
    private final Map<UUID, PendingCreate> pendingCreates = new HashMap<>();

    /**
     * Hook maps keyed by a caller-chosen key, so registering the same key again replaces that
     * hook. LinkedHashMap keeps call order equal to the order of first registration.
     */
    private final Map<String, BeforeHook> beforeHooks = new LinkedHashMap<>();
    private final Map<String, AfterHook> afterHooks = new LinkedHashMap<>();
    private final Map<String, SlotHook> createHooks = new LinkedHashMap<>();
    private final Map<String, SlotHook> deleteHooks = new LinkedHashMap<>();
    /**
     * Keys already logged by warnOnce and missingHook. The set is emptied once it passes 256
     * entries, so distinct failures cannot grow it forever; after that, warnings may repeat.
     */
    private final Set<String> warned = new HashSet<>();

    /**
     * Server tick number before which tick() does not try to flush; it is set 100 ticks ahead
     * after a failed save. It starts at 0, so flushing is allowed from the first tick.
     */
    private int flushBlockedUntil;

    /**
     * A config failure does not stop construction: limits stays at the built-in defaults and the
     * error is only logged.
     */
    public CharacterRosterService(ChampionsCoreServer core, SqliteStore store) {
        this.core = core;
        this.store = store;
        String error;
        try {
            error = reload();
        } catch (RuntimeException e) {
            error = e.getMessage();
        }
        if (error != null) {
            LOGGER.error("config/championscore/{} is invalid ({}); using the built-in defaults until "
                    + "it is fixed", CONFIG_NAME, error);
        }
    }

    /**
     * Enforces the server thread before handing out the service. Code that may run on another
     * thread, or while the Core is stopped, uses getIfRunning instead.
     */
    public static CharacterRosterService get() {
        ChampionsCoreServer active = ChampionsCoreServer.get();
        active.requireServerThread();
        return active.characters();
    }

    /** Sem checagem de thread; {@code null} se o Core não estiver rodando. */
    @Nullable
    public static CharacterRosterService getIfRunning() {
        ChampionsCoreServer active = ChampionsCoreServer.getIfRunning();
        return active == null ? null : active.characters();
    }

    public CharacterLimits limits() {
        return limits;
    }

    /** De onde vêm os limites em uso: o arquivo ou o padrão embutido. */
    public String limitsSource() {
        return limitsSource;
    }

    /**
     * Builds config/championscore/personagens.json under the directory returned by the server's
     * m_6237_().
     */
    private Path configPath() {
        return core.server().m_6237_().toPath()
                .resolve("config").resolve("championscore")
                .resolve(CONFIG_NAME);
    }

    /**
     * (Re)lê a configuração. Devolve {@code null} ao aplicar ou o erro ao manter a anterior.
     * Ausente => grava o padrão embutido e o aplica.
     */
    @Nullable
    public String reload() {
        // On a first run the file is missing, so it is created from the bundled resource. If that
        // resource cannot be read, the serialized defaults are used, and then the file is parsed
        // like any other. IO and runtime failures are returned as a message naming the path, with
        // the current limits left in place.
        Path path = configPath();
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                String bundled = readBundled();
                String json = bundled != null ? bundled : CharacterLimits.DEFAULTS.toPrettyJson() + "\n";
                Files.writeString(path, json, StandardCharsets.UTF_8);
                LOGGER.info("Wrote the default character slots config to {}", path);
            }
            CharacterLimits.Parsed parsed = CharacterLimits.parse(
                    Files.readString(path, StandardCharsets.UTF_8));
            // A parse error leaves both limits and limitsSource untouched, so the server keeps
            // running on the last good values.
            if (parsed.error() != null) {
                return parsed.error();
            }
            this.limits = parsed.limits();
            this.limitsSource = "config/championscore/" + CONFIG_NAME;
            return null;
        } catch (IOException | RuntimeException e) {
            return "não foi possível ler " + path + " (" + e.getMessage() + ")";
        }
    }

    @Nullable
    private static String readBundled() {
        // Returns null when the resource is absent or unreadable, which makes reload fall back to
        // CharacterLimits.DEFAULTS.
        try (InputStream in = CharacterRosterService.class.getResourceAsStream(BUNDLED_CONFIG)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    /** A chave de um snapshot: uuid do jogador + slot. */
    static String slotId(java.util.UUID playerId, int slot) {
        // Example: player UUID u and slot 3 give "u#3". The same key is used to save, load, delete
        // and audit that slot's snapshot.
        return playerId + "#" + slot;
    }

    @Nullable
    private ServerPlayer onlinePlayer(@Nullable java.util.UUID playerId) {
        // A null id short-circuits to null without touching the player list. A null result sends
        // callers down their offline path.
        return playerId == null ? null : core.server().m_6846_().m_11259_(playerId);
    }

    /** O roster em memória (carrega sob demanda). {@code null} se o carregamento falhou. */
    @Nullable
    private CharacterRoster roster(ServerPlayer player) {
        // Lazy: the first call after login runs attach(), and later calls hit the map. A failed
        // attach stores nothing, so every later call retries the load.
        CharacterRoster current = online.get(player.m_20148_());
        return current != null ? current : attach(player);
    }

    /**
     * Carrega o roster do jogador e reconcilia uma troca interrompida. Devolve {@code null} se o
     * carregamento falhou.
     */
    @Nullable
    private CharacterRoster attach(ServerPlayer player) {
        java.util.UUID playerId = player.m_20148_();
        CharacterRoster roster;
        try {
            roster = load(playerId);
        } catch (SQLException | RuntimeException e) {
            // failed.add is true only the first time, so a load that keeps failing is logged once
            // until a load succeeds or the player logs out.
            if (failed.add(playerId)) {
                LOGGER.error("Could not load the character roster of {}; character switching stays "
                        + "off for them", name(player), e);
            }
            return null;
        }
        failed.remove(playerId);
        boolean needsSave = false;
        if (roster == null) {
            // Primeiro uso: o personagem atual vira o slot 0.
            roster = CharacterRoster.migrate(System.currentTimeMillis());
            needsSave = true;
            // The marker is written immediately, so the next attach finds a marker that agrees
            // with the fresh roster's slot and generation.
            writeMarker(player, roster.active(), roster.generation());
            LOGGER.info("{}: first use of the character slots; the current character became slot 0",
                    name(player));
        } else {
            // An existing roster is checked against the save marker, which may move the active
            // slot back and require a save.
            needsSave = reconcileMarker(player, roster);
        }
        // The roster enters the map before the save attempt. A failed save still leaves a usable
        // roster, and the dirty set retries it from tick().
        online.put(playerId, roster);
        if (needsSave) {
            try {
                save(playerId, roster);
            } catch (SQLException | RuntimeException e) {
                LOGGER.warn("Could not save the character roster of {} (retrying at the end of "
                        + "the tick)", name(player), e);
                dirty.add(playerId);
            }
        }
        return roster;
    }

    /** Carrega o roster do banco; a falha de banco propaga para o chamador decidir. */
    @Nullable
    private CharacterRoster load(UUID playerId) throws SQLException {
        // A missing document gives null, meaning first use. A document that fromJson rejects
        // surfaces as a runtime exception, which attach handles like a database error.
        JsonElement json = store.loadOne(ROSTER_DOC, playerId.toString());
        return json == null ? null : CharacterRoster.fromJson(json);
    }

    private void save(UUID playerId, CharacterRoster roster) throws SQLException {
        // Overwrites the whole roster document with the current JSON; there is no partial update.
        store.save(ROSTER_DOC, playerId.toString(), roster.toJson());
    }

    /**
     * O roster para uma leitura: o em memória se o jogador estiver online, senão um carregamento
     * sem migrar. Erro de banco ou roster ausente => roster padrão.
     */
    private CharacterRoster read(java.util.UUID playerId) {
        // Online players get their in-memory roster. On any failure, or when nothing is stored, a
        // roster migrated with time 0 is returned without being saved, so reads never create data.
        ServerPlayer online = onlinePlayer(playerId);
        CharacterRoster roster = null;
        if (online != null) {
            roster = roster(online);
        } else {
            try {
                roster = load(playerId);
            } catch (SQLException | RuntimeException e) {
                LOGGER.warn("Could not read the character roster of {}", playerId, e);
            }
        }
        return roster != null ? roster : CharacterRoster.migrate(0L);
    }

    /**
     * Aplica uma edição ao roster: online => em memória + {@code dirty}; offline => lê, edita,
     * salva. Propaga a falha de banco. Devolve se a edição mudou algo.
     */
    private boolean edit(java.util.UUID playerId, Predicate<CharacterRoster> edit) {
        // Online: the edit mutates the in-memory roster and the save waits for tick(). Offline:
        // load, edit and save at once, creating a migrated roster when none exists. An edit that
        // returns false writes nothing on either path.
        ServerPlayer online = onlinePlayer(playerId);
        if (online != null) {
            CharacterRoster roster = roster(online);
            if (roster == null) {
                // Editar um roster vazio e salvar apagaria os personagens do documento.
                throw new IllegalStateException("roster indisponível");
            }
            boolean changed = edit.test(roster);
            if (changed) {
                dirty.add(playerId);
            }
            return changed;
        }
        try {
            CharacterRoster roster = load(playerId);
            if (roster == null) {
                roster = CharacterRoster.migrate(System.currentTimeMillis());
            }
            boolean changed = edit.test(roster);
            if (changed) {
                save(playerId, roster);
            }
            return changed;
        } catch (SQLException e) {
            // Database failures become IllegalStateException, the same type the online branch
            // throws, so callers such as rename can catch one type.
            throw new IllegalStateException("roster indisponível", e);
        }
    }

    /** Intenção de excluir: o slot e quando foi armada. */
    private record DeleteArm(int slot, long at) {
    }

    /** Lê o marcador gravado no save do jogador; {@code null} = nunca gravado. */
    @Nullable
    private static CompoundTag readMarker(ServerPlayer player) {
        // Reads from the PlayerPersisted compound of Forge's persistent data. A marker stored with
        // a different tag type is treated as absent.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(MARKER, 10)) {
            return null;
        }
        return persisted.m_128469_(MARKER);
    }

    private static void writeMarker(ServerPlayer player, int slot, long generation) {
        // PlayerPersisted is put back after the marker is added, so the marker ends up in the
        // persistent data whether or not the fetched compound was already stored there.
        CompoundTag forge = player.getPersistentData();
        CompoundTag persisted = forge.m_128469_("PlayerPersisted");
        CompoundTag marker = new CompoundTag();
        marker.m_128405_("slot", slot);
        marker.m_128356_("gen", generation);
        persisted.m_128365_(MARKER, marker);
        forge.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Confere o slot ativo do roster contra o marcador do save. Marcador ausente ou que concorda
     * => regrava o marcador. Divergência => com {@code recoverInterruptedSwitch} o roster volta ao
     * slot do save; sem ele, o marcador segue o roster. Devolve verdadeiro se o roster mudou.
     */
    private boolean reconcileMarker(ServerPlayer player, CharacterRoster roster) {
        CompoundTag marker = readMarker(player);
        // 3 = tag inteira
        if (marker == null || !marker.m_128425_("slot", 3)) {
            // There is nothing to compare, so the roster wins and the marker is rewritten from it.
            // The roster itself did not change, hence false.
            writeMarker(player, roster.active(), roster.generation());
            return false;
        }
        int markedSlot = marker.m_128451_("slot");
        long markedGeneration = marker.m_128454_("gen");
        // A marker that agrees, or that names a slot outside 0..MAX_SLOTS-1, counts as agreement.
        // The marker is rewritten only when the slot or generation differs, so an up-to-date save
        // is left alone.
        if (markedSlot == roster.active() || markedSlot < 0 || markedSlot >= CharacterRoster.MAX_SLOTS) {
            if (markedSlot != roster.active() || markedGeneration != roster.generation()) {
                writeMarker(player, roster.active(), roster.generation());
            }
            return false;
        }
        int rosterActive = roster.active();
        // Here the marker names a different valid slot: the roster commit of a switch landed, but
        // the player save still holds the previous character. With recovery off, the roster is
        // trusted and the marker is corrected instead.
        if (!limits.recoverInterruptedSwitch()) {
            LOGGER.warn("{}: the player's save holds slot {} but the roster says slot {}; "
                    + "recoverInterruptedSwitch=false keeps the roster", name(player),
                    markedSlot, rosterActive);
            writeMarker(player, rosterActive, roster.generation());
            return false;
        }
        boolean saved;
        try {
            // Checks whether the slot the roster calls active has a stored snapshot. perform()
            // stores only the outgoing slot, so a slot that was only ever entered by creation has
            // none. An unreadable store keeps the slot.
            saved = store.loadOne(SLOT_DOC, slotId(player.m_20148_(), rosterActive)) != null;
        } catch (SQLException | RuntimeException ignored) {
            // Sem saber se o snapshot existe, o slot é mantido.
            saved = true;
        }
        LOGGER.warn("{}: the last character switch (slot {} -> {}) did not reach the player "
                + "save; the roster goes back to slot {}{}", name(player), markedSlot,
                rosterActive, markedSlot, saved
                        ? ""
                        : " and the never-saved character of slot " + rosterActive
                        + " is dropped");
        roster.active(markedSlot);
        if (!saved) {
            roster.vacate(rosterActive);
        }
        // Example: marker slot 0 with gen 7, roster active 2 with gen 8, and no snapshot for slot
        // 2. Active becomes 0, slot 2 is vacated, the generation becomes max(7, 8) + 1 = 9, and
        // the marker becomes slot 0, gen 9.
        roster.generation(Math.max(markedGeneration, roster.generation()) + 1);
        writeMarker(player, markedSlot, roster.generation());
        // True makes attach() save the repaired roster.
        return true;
    }

    // ========== CICLO DO JOGADOR ==========

    public void login(ServerPlayer player) {
        // Attaches the roster at join time and publishes the occupied/limit placeholder; a failed
        // load skips the placeholder.
        if (roster(player) != null) {
            updatePlaceholder(player);
        }
    }

    public void logout(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // Only an attached roster is saved. Players whose load failed have no map entry, so logout
        // never writes a default roster over their stored one.
        CharacterRoster roster = online.remove(playerId);
        if (roster != null) {
            boolean save = dirty.remove(playerId);
            try {
                // Refreshes the cached card of the active slot from the live player, so screens
                // read while the player is offline show the character as it was at logout. A
                // changed card forces a save even if the roster was not dirty. A card failure is
                // only debug-logged and does not block the save.
                CharacterRoster.Slot activeSaved = roster.slot(roster.active());
                CharacterSummary current = rawLiveSummary(player);
                if (activeSaved != null && !current.isBlank()) {
                    String encoded = CharacterSnapshotCodec.encode(current.toTag());
                    if (!encoded.equals(activeSaved.summary())) {
                        activeSaved.summary(encoded);
                        save = true;
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.debug("Could not cache the active character card of {}", name(player), e);
            }
            if (save) {
                try {
                    save(playerId, roster);
                } catch (SQLException | RuntimeException e) {
                    LOGGER.error("Could not save the character roster of {} on logout", name(player), e);
                }
            }
        }
        // Clears all per-session state, including an armed delete, an undoable creation and the
        // rate window, so none of it carries into the next login.
        failed.remove(playerId);
        lastBlock.remove(playerId);
        deleteArms.remove(playerId);
        windows.remove(playerId);
        lastOpen.remove(playerId);
        pendingCreates.remove(playerId);
    }

    /** Drena os salvamentos pendentes com cota por tick; após uma falha, espera 100 ticks. */
    public void tick() {
        // Example: with 40 dirty rosters, three ticks save 16, 16 and 8, in insertion order. An id
        // whose player already logged out is dropped without saving, because logout saved or
        // discarded it.
        if (dirty.isEmpty()) {
            return;
        }
        int now = core.server().m_129921_();
        // Written as a difference, so the comparison stays correct even if the tick counter wraps
        // past Integer.MAX_VALUE.
        if (now - flushBlockedUntil < 0) {
            return;
        }
        int budget = FLUSH_PER_TICK;
        List<UUID> retry = new ArrayList<>();
        Iterator<UUID> it = dirty.iterator();
        // budget-- > 0 lets exactly FLUSH_PER_TICK ids through. Each id is removed before its
        // save, so a failing one can be appended again at the end.
        while (it.hasNext() && budget-- > 0) {
            UUID playerId = it.next();
            it.remove();
            CharacterRoster roster = online.get(playerId);
            if (roster == null) {
                continue;
            }
            try {
                save(playerId, roster);
            } catch (SQLException | RuntimeException e) {
                LOGGER.warn("Could not save the character roster of {} (retrying in 5 s)", playerId, e);
                retry.add(playerId);
            }
        }
        if (!retry.isEmpty()) {
            dirty.addAll(retry);
            // Failed ids go back to the end of the queue, and all flushing pauses for 100 ticks,
            // which is 5 s at 20 ticks per second.
            flushBlockedUntil = now + 100;
        }
    }

    /** Salva tudo que está pendente (desligamento do servidor). */
    public void shutdown() {
        // Iterates a copy, then clears everything: a save failure at shutdown is only logged.
        // Hooks are cleared as well, so scripts must register them again after the next start.
        for (UUID playerId : List.copyOf(dirty)) {
            CharacterRoster roster = online.get(playerId);
            if (roster == null) {
                continue;
            }
            try {
                save(playerId, roster);
            } catch (SQLException | RuntimeException e) {
                LOGGER.error("Could not save the character roster of {} on shutdown", playerId, e);
            }
        }
        dirty.clear();
        online.clear();
        pendingCreates.clear();
        clearHooks();
    }

    // ========== LEITURA ==========

    /** O slot ativo do jogador. */
    public int activeSlot(java.util.UUID playerId) {
        // Goes through read(), so a player with no stored or readable roster reports the active
        // slot of the migrated default.
        return read(playerId).active();
    }

    /** O limite de slots do jogador online (ranks + override do roster). */
    public int slotLimit(ServerPlayer player) {
        // A failed roster load passes a null override, so the limit then comes from the config and
        // ranks alone.
        CharacterRoster roster = roster(player);
        return limitOf(player, roster == null ? null : roster.limitOverride());
    }

    /** O limite por UUID; offline resolve sem permissões de rank. */
    public int slotLimit(java.util.UUID playerId) {
        ServerPlayer online = onlinePlayer(playerId);
        if (online != null) {
            return slotLimit(online);
        }
        // Offline there is no player to test permissions on, so every rank permission counts as
        // missing and only the default or the override applies.
        return limits.resolve(p -> false, read(playerId).limitOverride());
    }

    private int limitOf(ServerPlayer player, @Nullable Integer override) {
        // Rank permissions are tested through PauseMenuPermissions and combined with the roster's
        // forced limit inside CharacterLimits.resolve.
        return limits.resolve(permission -> PauseMenuPermissions.has(player, permission), override);
    }

    /** Os slots visíveis do jogador, com o resumo de cada um. */
    public List<CharacterSlotView> slots(java.util.UUID playerId) {
        // Builds the same slot views as the screen. The limit uses rank permissions only while the
        // player is online.
        ServerPlayer online = onlinePlayer(playerId);
        CharacterRoster roster = read(playerId);
        int limit = online != null
                ? limitOf(online, roster.limitOverride())
                : limits.resolve(p -> false, roster.limitOverride());
        return views(playerId, online, roster, limit);
    }

    private List<CharacterSlotView> views(java.util.UUID playerId, @Nullable ServerPlayer online,
            CharacterRoster roster, int limit) {
        // The number of rows comes from CharacterLimits.visibleSlots, given both the limit and the
        // highest occupied index.
        int rendered = limits.visibleSlots(limit, roster.highestOccupied());
        List<CharacterSlotView> result = new ArrayList<>(rendered);
        for (int index = 0; index < rendered; index++) {
            boolean occupied = roster.occupied(index);
            boolean active = index == roster.active();
            // The active slot is never marked locked, even at or above the limit, as after a
            // lowered override. Any other slot at or above the limit is locked and carries the
            // unlock hint.
            boolean locked = !active && index >= limit;
            CharacterSummary summary;
            if (!occupied) {
                summary = CharacterSummary.EMPTY;
            } else if (active && online != null) {
                summary = withMeta(rawLiveSummary(online), roster.slot(index));
            } else {
                summary = storedSummary(playerId, roster, index,
                        online != null && this.online.get(playerId) == roster);
            }
            if (occupied) {
                // A variável de script prestige completa o prestígio quando o resumo não traz.
                summary = withScriptPrestige(summary, roster, index);
            }
            result.add(new CharacterSlotView(index, active, !occupied, locked,
                    locked ? limits.unlockHint(index) : "", summary));
        }
        return result;
    }

    public boolean isSwitching(java.util.UUID playerId) {
        return switching.contains(playerId);
    }

    public boolean isOccupied(java.util.UUID playerId, int slot) {
        return read(playerId).occupied(slot);
    }

    /** A recusa mais recente do jogador. */
    public Optional<Component> lastBlockReason(java.util.UUID playerId) {
        return Optional.ofNullable(lastBlock.get(playerId));
    }

    /** Uma variável permanente de um personagem. */
    public String getVar(java.util.UUID playerId, int slot, String name) {
        // Read-only access through read(), so offline players are loaded from the store on each
        // call.
        return read(playerId).var(slot, name);
    }

    /** Todas as variáveis gravadas de um personagem. */
    public Map<String, String> vars(java.util.UUID playerId, int slot) {
        return read(playerId).vars(slot);
    }

    /** Grava uma variável permanente. Falha de banco propaga. */
    public void setVar(java.util.UUID playerId, int slot, String key, @Nullable String value) {
        // Slot and key are checked before anything is loaded. A rejected key throws
        // IllegalArgumentException, and database failures come out of edit() as
        // IllegalStateException.
        CharacterRoster.checkSlot(slot);
        if (!CharacterRoster.validKey(key)) {
            throw new IllegalArgumentException("chave inválida");
        }
        edit(playerId, roster -> roster.setVar(slot, key, value));
    }

    /** Força o limite de slots do jogador; {@code null} volta ao automático da config. */
    public void setLimitOverride(java.util.UUID playerId, @Nullable Integer limit) {
        // Rejects values outside 1..MAX_SLOTS before touching the roster. null clears the
        // override.
        if (limit != null && (limit < 1 || limit > CharacterRoster.MAX_SLOTS)) {
            throw new IllegalArgumentException("limite fora de 1..16");
        }
        boolean changed = edit(playerId, roster -> {
            // Returning false for an unchanged value keeps edit() from marking the roster dirty
            // online or saving it offline.
            if (Objects.equals(roster.limitOverride(), limit)) {
                return false;
            }
            roster.limitOverride(limit);
            return true;
        });
        ServerPlayer online = onlinePlayer(playerId);
        // Only a real change pushes the screen and the placeholder, and only to a connected
        // player.
        if (changed && online != null) {
            sendRoster(online, false, null, null);
            updatePlaceholder(online);
        }
    }

    /** O resumo ao vivo do personagem em uso, montado por todos os provedores. */
    private CharacterSummary rawLiveSummary(ServerPlayer player) {
        // Each provider fills one shared builder, in CharacterProviders.all() order. A provider
        // that throws, LinkageError included, is skipped with a warning logged once per provider
        // id, and the card is built from the rest.
        CharacterSummary.Builder summary = CharacterSummary.builder();
        for (CharacterDataProvider provider : CharacterProviders.all()) {
            try {
                provider.summarizeLive(player, summary);
            } catch (RuntimeException | LinkageError e) {
                warnOnce("live:" + provider.id(),
                        "The character provider '" + provider.id() + "' failed in summarizeLive", e);
            }
        }
        return summary.build();
    }

    /** Sobrepõe os metadados do roster (nome, datas) ao resumo. */
    private static CharacterSummary withMeta(CharacterSummary summary, @Nullable CharacterRoster.Slot meta) {
        // Roster metadata overrides provider values only when it is set. A blank name or a zero
        // timestamp leaves the provider's value in place.
        if (meta == null) {
            return summary;
        }
        CharacterSummary.Builder builder = summary.toBuilder();
        if (!meta.name().isBlank()) {
            builder.name(meta.name());
        }
        if (meta.createdAt() > 0L) {
            builder.createdAt(meta.createdAt());
        }
        if (meta.lastPlayedAt() > 0L) {
            builder.lastPlayedAt(meta.lastPlayedAt());
        }
        return builder.build();
    }

    /**
     * Usa a variável {@code prestige} do slot como prestígio quando o resumo não traz um; aceita
     * só inteiros de 1 a 1.000.000.
     */
    static CharacterSummary withScriptPrestige(CharacterSummary summary,
            CharacterRoster roster, int slot) {
        // A prestige already supplied by a provider wins. "12" and "12.0" become 12, while "12.5",
        // "0", "abc", "NaN" and "2000000" all leave the summary unchanged.
        if (summary.prestige() > 0) {
            return summary;
        }
        String raw = roster.var(slot, PRESTIGE_VAR).trim();
        if (raw.isEmpty()) {
            return summary;
        }
        try {
            double value = Double.parseDouble(raw);
            if (value < 1 || value > 1_000_000 || value != Math.floor(value)) {
                return summary;
            }
            return summary.toBuilder().prestige((int) value).build();
        } catch (NumberFormatException ignored) {
            return summary;
        }
    }

    /**
     * O resumo de um slot guardado: o cartão em cache no roster quando existe; senão monta a
     * partir do snapshot e, com {@code persist}, guarda o cartão. Falha de banco => resumo vazio.
     */
    private CharacterSummary storedSummary(java.util.UUID playerId, CharacterRoster roster,
            int slot, boolean persist) {
        // Lookup order: the cached card in the roster slot, then a rebuild from the snapshot, then
        // an empty card. The roster metadata is laid over whichever result is used.
        CharacterRoster.Slot meta = roster.slot(slot);
        if (meta == null) {
            return CharacterSummary.EMPTY;
        }
        if (!meta.summary().isEmpty()) {
            try {
                return withMeta(CharacterSummary.fromTag(
                        CharacterSnapshotCodec.decode(meta.summary())), meta);
            } catch (RuntimeException ignored) {
                // Cartão ilegível: descarta e remonta do snapshot.
                meta.summary("");
            }
        }
        CharacterSummary.Builder builder = CharacterSummary.builder();
        try {
            // Only providers present in the snapshot contribute, and each failure is warned once
            // per provider id or slot key. A database or decode error keeps whatever the builder
            // already holds.
            Map<String, CompoundTag> snapshot = loadSlot(playerId, slot);
            if (snapshot != null) {
                for (CharacterDataProvider provider : CharacterProviders.all()) {
                    CompoundTag part = snapshot.get(provider.id());
                    if (part == null) {
                        continue;
                    }
                    try {
                        provider.summarizeStored(part, builder);
                    } catch (RuntimeException | LinkageError e) {
                        warnOnce("stored:" + provider.id(),
                                "The character provider '" + provider.id()
                                        + "' failed in summarizeStored", e);
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            warnOnce("slot:" + playerId + "#" + slot,
                    "Could not read the character snapshot " + slotId(playerId, slot), e);
        }
        CharacterSummary summary = builder.build();
        // A blank card is never cached, so an empty or unreadable snapshot is tried again on the
        // next read.
        if (persist && !summary.isBlank()) {
            try {
                meta.summary(CharacterSnapshotCodec.encode(summary.toTag()));
                dirty.add(playerId);
            } catch (RuntimeException ignored) {
                // O cartão só não fica em cache desta vez.
            }
        }
        return withMeta(summary, meta);
    }

    /** Grava o snapshot de um slot. */
    private void saveSlot(java.util.UUID playerId, int slot, Map<String, CompoundTag> parts)
            throws SQLException {
        // Document layout: v (format 1), savedAt in epoch millis, providers (a plain list of the
        // ids stored), and data (the encoded, wrapped compound). loadSlot reads only data.
        JsonObject root = new JsonObject();
        root.addProperty("v", 1);
        root.addProperty("savedAt", System.currentTimeMillis());
        // Legível sem decodificar: quais provedores estão no snapshot.
        JsonArray providers = new JsonArray();
        parts.keySet().forEach(providers::add);
        root.add("providers", providers);
        root.addProperty("data", CharacterSnapshotCodec.encode(CharacterSnapshotCodec.wrap(parts)));
        store.save(SLOT_DOC, slotId(playerId, slot), root);
    }

    /** Lê o snapshot de um slot: {@code null} = sem documento. */
    @Nullable
    private Map<String, CompoundTag> loadSlot(java.util.UUID playerId, int slot)
            throws SQLException {
        // A document without a string data field throws IllegalArgumentException. change() treats
        // that like a database error and refuses the switch.
        JsonElement json = store.loadOne(SLOT_DOC, slotId(playerId, slot));
        if (json == null) {
            return null;
        }
        if (!(json instanceof JsonObject root)
                || !(root.get("data") instanceof JsonPrimitive data)
                || !data.isString()) {
            throw new IllegalArgumentException("snapshot malformado: " + slotId(playerId, slot));
        }
        return CharacterSnapshotCodec.unwrap(CharacterSnapshotCodec.decode(data.getAsString()));
    }

    // ========== API PÚBLICA ==========

    /** Troca para um slot ocupado. Motivo vazio vira {@code "api"}. */
    public CharacterResult switchTo(ServerPlayer player, int targetSlot, String reason, boolean admin) {
        // A null or blank reason becomes "api", so the Pre event, the hooks and the audit entry
        // always get a non-empty reason.
        return change(player, targetSlot, reason != null && !reason.isBlank() ? reason : "api", false, admin);
    }

    /** Cria um personagem novo num slot vazio e troca para ele. */
    public CharacterResult create(ServerPlayer player, int targetSlot, boolean admin) {
        // The fixed reason "create" marks creations in the audit detail and in the hook arguments.
        return change(player, targetSlot, "create", true, admin);
    }

    /**
     * Read-only: a pending creation that is no longer undoable stays in the map here, and only
     * cancelCreate removes it.
     */
    public boolean canCancelCreate(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        PendingCreate pendingCreate = pendingCreates.get(player.m_20148_());
        return pendingCreate != null && pendingCreate.undoable(online.get(player.m_20148_()));
    }

    /**
     * Desfaz a criação recente: volta ao slot de origem e, se a exclusão estiver ligada, apaga o
     * slot criado e devolve o relógio de criação.
     */
    public CharacterResult cancelCreate(ServerPlayer player) {
        if (player == null) {
            return CharacterResult.INVALID;
        }
        UUID playerId = player.m_20148_();
        PendingCreate pendingCreate = pendingCreates.get(playerId);
        // An entry that no longer qualifies is dropped, so it cannot come back into effect later.
        if (pendingCreate == null || !pendingCreate.undoable(online.get(playerId))) {
            pendingCreates.remove(playerId);
            return CharacterResult.INVALID;
        }
        // Switches back as an administrative change. The enabled flag and the switch cooldown that
        // the creation just started therefore do not block the undo, while the limit, Core guards,
        // providers, the event and the hooks still can.
        CharacterResult back = change(player, pendingCreate.from(), "create_cancel", false, true);
        if (back != CharacterResult.SUCCESS) {
            return back;
        }
        // Reached only after a successful switch back; on failure the entry stays, so the player
        // can retry.
        pendingCreates.remove(playerId);
        if (!limits.allowDelete()) {
            LOGGER.info("{} went back from the new character of slot {} to slot {}; deleting is "
                    + "disabled, so the new slot stays", name(player), pendingCreate.to(),
                    pendingCreate.from());
            if (!player.m_9232_()) {
                sendRoster(player, false, null, null);
                updatePlaceholder(player);
            }
            return CharacterResult.SUCCESS;
        }
        // Deletes administratively, so allowDelete and the slot limit are not checked again. The
        // created slot is no longer active after the switch back, which delete() requires.
        CharacterResult deleted = delete(playerId, pendingCreate.to(), true);
        if (deleted != CharacterResult.SUCCESS) {
            LOGGER.warn("{}: the cancelled new character of slot {} was not deleted ({}); it stays "
                    + "in the roster", name(player), pendingCreate.to(), deleted);
        }
        CharacterRoster roster = online.get(playerId);
        // Puts back the create time from before the cancelled creation, so the new-character
        // cooldown ignores the undone one. Example: previous creation three days ago, cancelled
        // creation now; lastCreateAt returns to three days ago.
        if (roster != null && roster.lastCreateAt() != pendingCreate.previousCreateAt()) {
            roster.lastCreateAt(pendingCreate.previousCreateAt());
            dirty.add(playerId);
        }
        LOGGER.info("{} cancelled the new character of slot {} before finishing it: back to slot {}",
                name(player), pendingCreate.to(), pendingCreate.from());
        if (!player.m_9232_()) {
            sendRoster(player, false, null, null);
            updatePlaceholder(player);
        }
        return CharacterResult.SUCCESS;
    }

    /** Valida a troca (ou criação) e, se tudo permitir, executa-a. */
    private CharacterResult change(ServerPlayer player, int targetSlot, String reason,
            boolean creating, boolean administrative) {
        java.util.UUID playerId = player.m_20148_();
        // The previous refusal is cleared first, so lastBlockReason always describes this attempt.
        // Results that set no message, such as INVALID, SAME_SLOT, EMPTY and OCCUPIED, leave it
        // empty.
        lastBlock.remove(playerId);
        if (switching.contains(playerId)) {
            // A change already running for this player is refused as BUSY. This includes one
            // started from an event or hook during perform().
            return blockedAs(playerId, CharacterResult.BUSY, "busy");
        }
        if (targetSlot < 0 || targetSlot >= CharacterRoster.MAX_SLOTS) {
            return CharacterResult.INVALID;
        }
        if (player.m_9232_()) {
            return CharacterResult.ERROR;
        }
        CharacterRoster roster = roster(player);
        if (roster == null) {
            return blockedAs(playerId, CharacterResult.ERROR, "unavailable");
        }
        int active = roster.active();
        if (targetSlot == active) {
            // Targeting the active slot is SAME_SLOT for a switch and OCCUPIED for a creation.
            return creating ? CharacterResult.OCCUPIED : CharacterResult.SAME_SLOT;
        }
        boolean occupied = roster.occupied(targetSlot);
        if (creating && occupied) {
            return CharacterResult.OCCUPIED;
        }
        if (!creating && !occupied) {
            return CharacterResult.EMPTY;
        }
        // The limit check comes before the administrative checks, so even administrative changes
        // cannot enter a slot at or above the player's limit. A non-empty hint selects the
        // rank-specific message.
        int roomFor = limitOf(player, roster.limitOverride());
        if (targetSlot >= roomFor) {
            String hint = limits.unlockHint(targetSlot);
            lastBlock.put(playerId, hint.isEmpty()
                    ? Component.m_237115_(BLOCK + "locked")
                    : Component.m_237110_(BLOCK + "locked_rank", rankLabel(hint)));
            return CharacterResult.LOCKED;
        }
        // A disabled config blocks only non-administrative changes; administrative ones, such as
        // cancelCreate, still run.
        if (!limits.enabled() && !administrative) {
            return blocked(playerId, BLOCK + "disabled");
        }
        // A required hook with no registered script blocks every change, administrative ones
        // included.
        if (missingHook() != null) {
            return blocked(playerId, BLOCK + "scripts_missing");
        }
        long now = System.currentTimeMillis();
        // Cooldowns apply only to non-administrative changes. The switch cooldown is checked
        // first, then, for creations only, the separate create cooldown.
        if (!administrative) {
            long blocked = cooldownLeft(roster, now);
            if (blocked > 0L) {
                lastBlock.put(playerId, Component.m_237110_(
                        BLOCK + "cooldown", duration(blocked)));
                return CharacterResult.COOLDOWN;
            }
            long createBlocked = creating ? createCooldownLeft(roster, now) : 0L;
            if (createBlocked > 0L) {
                lastBlock.put(playerId, Component.m_237110_(
                        BLOCK + "create_cooldown", duration(createBlocked)));
                return CharacterResult.COOLDOWN;
            }
        }
        // Core guards apply to every change, administrative ones too.
        Component occupiedSlot = coreGuard(player);
        if (occupiedSlot != null) {
            return blocked(playerId, occupiedSlot);
        }
        List<CharacterDataProvider> providers = CharacterProviders.all();
        if (providers.isEmpty()) {
            return blocked(playerId, BLOCK + "no_providers");
        }
        // Provedores que já gravaram dados no roster precisam estar instalados.
        Set<String> installed = CharacterProviders.ids();
        // Example: the roster recorded providers a, b and c, but only a and b are installed now.
        // held becomes {c}, and the switch is refused with c named in the message.
        Set<String> held = new LinkedHashSet<>(roster.providers());
        held.removeAll(installed);
        if (!held.isEmpty()) {
            return blocked(playerId, Component.m_237110_(
                    BLOCK + "provider_missing", String.join(", ", held)));
        }
        // The first provider that throws or returns a reason ends the loop. A null or empty
        // Optional counts as no objection.
        for (CharacterDataProvider provider : providers) {
            Optional<Component> reason2;
            try {
                reason2 = provider.blockReason(player);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("The character provider '{}' failed in blockReason for {}",
                        provider.id(), name(player), e);
                return blocked(playerId, BLOCK + "error");
            }
            if (reason2 != null && reason2.isPresent()) {
                return blocked(playerId, reason2.get());
            }
        }
        Map<String, CompoundTag> fromBlob = null;
        // The target snapshot is loaded before any state changes, so a missing or unreadable
        // snapshot refuses the switch instead of applying half of it. A creation leaves fromBlob
        // null, and that null is what applyAll receives as incoming data.
        if (occupied) {
            try {
                fromBlob = loadSlot(playerId, targetSlot);
            } catch (SQLException | RuntimeException e) {
                LOGGER.error("Could not read the character snapshot {}; the switch was refused",
                        slotId(playerId, targetSlot), e);
                return blockedAs(playerId, CharacterResult.ERROR, "error");
            }
            if (fromBlob == null) {
                LOGGER.error("The character slot {} of {} is occupied but has no snapshot; the switch "
                        + "was refused", targetSlot, name(player));
                return blockedAs(playerId, CharacterResult.ERROR, "error");
            }
            // Uma restauração parcial perderia dados: todo provedor do snapshot precisa existir.
            Set<String> missing = new LinkedHashSet<>(fromBlob.keySet());
            missing.removeAll(installed);
            if (!missing.isEmpty()) {
                return blocked(playerId, Component.m_237110_(
                        BLOCK + "provider_missing", String.join(", ", missing)));
            }
        }
        CharacterSwitchEvent.Pre pre = new CharacterSwitchEvent.Pre(player, active, targetSlot, reason);
        try {
            // Forge's post returns true when a listener cancelled the event. The listener's reason
            // is used when one was set, otherwise a generic cancelled message.
            if (MinecraftForge.EVENT_BUS.post(pre)) {
                Component eventReason = pre.cancelReason();
                return eventReason != null ? blocked(playerId, eventReason)
                        : blocked(playerId, BLOCK + "cancelled");
            }
        } catch (RuntimeException e) {
            LOGGER.warn("A CharacterSwitchEvent.Pre listener failed; the switch was refused", e);
            return blocked(playerId, BLOCK + "error");
        }
        // Iterates a copy, so a hook that registers or removes hooks while running does not
        // disturb the loop.
        for (Map.Entry<String, BeforeHook> hook : List.copyOf(beforeHooks.entrySet())) {
            String rejection;
            try {
                rejection = hook.getValue().check(player, active, targetSlot, reason);
            } catch (Exception e) {
                // Script com defeito recusa a troca.
                LOGGER.warn("The onBeforeSwitch callback '{}' failed; the switch was refused",
                        hook.getKey(), e);
                return blocked(playerId, BLOCK + "script_error");
            }
            if (rejection != null && !rejection.isBlank()) {
                return blocked(playerId, Component.m_237113_(rejection));
            }
        }
        // Events and hooks may have run any code. If the player disconnected or the in-memory
        // roster was replaced meanwhile, the checked roster is stale and the change ends as ERROR.
        if (player.m_9232_() || online.get(playerId) != roster) {
            return CharacterResult.ERROR;
        }
        // switching is set only around perform() and always cleared in finally, so an exception
        // cannot leave the player stuck as BUSY.
        switching.add(playerId);
        try {
            return perform(player, roster, active, targetSlot, fromBlob, providers, creating,
                    reason, administrative);
        } finally {
            switching.remove(playerId);
        }
    }

    /**
     * Executa a troca: captura o personagem atual, grava o slot de saída, aplica o slot de
     * destino e grava o roster novo numa transação. Falhas desfazem o que já foi aplicado.
     */
    private CharacterResult perform(ServerPlayer player, CharacterRoster roster, int fromSlot,
            int targetSlot, @Nullable Map<String, CompoundTag> incoming,
            List<CharacterDataProvider> providers, boolean creating, String reason,
            boolean administrative) {
        UUID playerId = player.m_20148_();
        long now = System.currentTimeMillis();
        // Wraps every provider, in the given order, as a part that CharacterSwap uses for capture,
        // apply and rollback.
        List<CharacterSwap.Part<ServerPlayer>> parts = new ArrayList<>(providers.size());
        for (CharacterDataProvider provider : providers) {
            parts.add(new ProviderPart(provider));
        }
        // Starts the client effect before any work. For a switch, the target's name comes from its
        // card without caching it. A later failure sends a second fx with the failure flag through
        // failed().
        CharacterNetwork.fx(player, fromSlot, targetSlot, creating,
                creating ? "" : storedSummary(playerId, roster, targetSlot, false).name(), false);
        Map<String, CompoundTag> outgoing;
        try {
            // Capture runs before anything is written or applied, so a failure here leaves the
            // player on the current character with nothing changed; Error is caught too.
            outgoing = CharacterSwap.captureAll(player, parts);
        } catch (RuntimeException | Error e) {
            LOGGER.error("Character switch of {} ({} -> {}): a provider failed to capture; nothing "
                    + "changed", name(player), fromSlot, targetSlot, e);
            return failed(player, fromSlot, targetSlot);
        }
        // The outgoing card is read from the live player before apply replaces its data, and is
        // cached on the leaving slot below.
        CharacterSummary outgoingSummary = rawLiveSummary(player);
        try {
            // The outgoing snapshot is stored before the target is applied, so a failure here has
            // applied nothing. If a later step fails, this snapshot stays written while the roster
            // keeps the old active slot.
            saveSlot(playerId, fromSlot, outgoing);
        } catch (SQLException | RuntimeException e) {
            LOGGER.error("Character switch of {} ({} -> {}): could not save the outgoing slot; "
                    + "nothing changed", name(player), fromSlot, targetSlot, e);
            return failed(player, fromSlot, targetSlot);
        }
        try {
            // incoming is null for a creation. outgoing is what CharacterSwap restores from when
            // applying fails, and every provider that cannot restore during that rollback is
            // logged as ROLLBACK FAILED.
            CharacterSwap.applyAll(player, parts, incoming, outgoing,
                    (providerId, error) -> LOGGER.error("ROLLBACK FAILED: the character provider '{}' "
                            + "could not restore {}'s previous character", providerId, name(player), error));
        } catch (RuntimeException | Error e) {
            LOGGER.error("Character switch of {} ({} -> {}): a provider failed to load the character; "
                    + "rolled back to slot {}", name(player), fromSlot, targetSlot, fromSlot, e);
            return failed(player, fromSlot, targetSlot);
        }
        // The new roster is built on a copy, so the in-memory roster is unchanged until the
        // transaction commits, and a failed commit needs no roster undo.
        CharacterRoster next = roster.copy();
        CharacterRoster.Slot leaving = next.occupy(fromSlot, now);
        leaving.lastPlayedAt(now);
        // The leaving slot gets now as its last-played time and the outgoing card. A card that
        // fails to encode is cleared rather than left describing an older state.
        if (!outgoingSummary.isBlank()) {
            try {
                leaving.summary(CharacterSnapshotCodec.encode(outgoingSummary.toTag()));
            } catch (RuntimeException e) {
                leaving.summary("");
            }
        }
        // The target gets the same timestamp and becomes active. lastSwitchAt starts the switch
        // cooldown, and for creations lastCreateAt starts the create cooldown.
        next.occupy(targetSlot, now).lastPlayedAt(now);
        next.active(targetSlot);
        next.lastSwitchAt(now);
        if (creating) {
            next.lastCreateAt(now);
        }
        // Records every installed provider id. change() later refuses switches while any recorded
        // provider is not installed.
        next.addProviders(CharacterProviders.ids());
        // The generation goes up with each committed switch and is written to the player marker
        // below, giving reconcileMarker both values to compare.
        next.bumpGeneration();
        String details = "from=" + fromSlot + " created=" + creating + " reason=" + reason
                + (administrative ? " admin" : "");
        try {
            // The roster and its audit entry are written together, so a switch is either fully
            // recorded or not recorded at all.
            store.transaction(tx -> {
                tx.save(ROSTER_DOC, playerId.toString(), next.toJson());
                tx.audit(playerId.toString(), "character_switch", slotId(playerId, targetSlot), details);
                return null;
            });
        } catch (SQLException | RuntimeException e) {
            LOGGER.error("Character switch of {} ({} -> {}): could not save the roster; rolling the "
                    + "player back to slot {}", name(player), fromSlot, targetSlot, fromSlot, e);
            // The player already holds the target character here, so the captured outgoing data is
            // restored to put them back on the old slot.
            CharacterSwap.rollback(player, parts, outgoing,
                    (providerId, error) -> LOGGER.error("ROLLBACK FAILED: the character provider '{}' "
                            + "could not restore {}'s previous character", providerId, name(player), error));
            return failed(player, fromSlot, targetSlot);
        }
        // Only after the commit does the new roster replace the old object. Pending edits are
        // dropped because the copy carried them and has just been saved, and the marker records
        // the new slot and generation.
        online.put(playerId, next);
        dirty.remove(playerId);
        writeMarker(player, targetSlot, next.generation());
        if (creating) {
            // Keeps the create time of the previous roster, so cancelCreate can put it back. Any
            // other switch ends the undo window.
            pendingCreates.put(playerId, new PendingCreate(fromSlot, targetSlot, roster.lastCreateAt()));
        } else {
            pendingCreates.remove(playerId);
        }
        LOGGER.info("{} switched character: slot {} -> {}{} ({})", name(player), fromSlot, targetSlot,
                creating ? " (new)" : "", details);
        // Everything from here on is best effort. Event, hook and refresh failures are only
        // logged, and the result stays SUCCESS.
        try {
            MinecraftForge.EVENT_BUS.post(new CharacterSwitchEvent.Post(player, fromSlot, targetSlot, creating));
        } catch (RuntimeException e) {
            LOGGER.warn("A CharacterSwitchEvent.Post listener failed", e);
        }
        for (Map.Entry<String, AfterHook> hook : List.copyOf(afterHooks.entrySet())) {
            try {
                hook.getValue().after(player, fromSlot, targetSlot, creating);
            } catch (Exception e) {
                LOGGER.warn("The onAfterSwitch callback '{}' failed", hook.getKey(), e);
            }
        }
        if (creating) {
            runSlotHooks(createHooks, "onCreate", playerId, player, targetSlot);
        }
        if (!player.m_9232_()) {
            // O Core relê o estado do jogador como num novo login.
            try {
                // Runs the Core's own logout and login handlers for this player, so per-player
                // Core state is rebuilt for the new character.
                core.onLogout(player);
                core.onLogin(player);
            } catch (RuntimeException e) {
                LOGGER.warn("The Core refresh after the character switch of {} failed", name(player), e);
            }
            // The screen is sent with SUCCESS here, which is why handle() answers only failed
            // switches and creations.
            sendRoster(player, false, CharacterResult.SUCCESS, null);
            updatePlaceholder(player);
        }
        return CharacterResult.SUCCESS;
    }

    /**
     * Shared exit for failures inside perform(). It records the generic error message and sends
     * the failure fx to a connected player.
     */
    private CharacterResult failed(ServerPlayer player, int fromSlot, int targetSlot) {
        lastBlock.put(player.m_20148_(), Component.m_237115_(BLOCK + "error"));
        if (!player.m_9232_()) {
            CharacterNetwork.fx(player, fromSlot, targetSlot, false, "", true);
        }
        return CharacterResult.ERROR;
    }

    /**
     * Remaining switch wait in millis. Example: 60 s cooldown, last switch 45,000 ms ago, so
     * 15,000 ms are left. A lastSwitchAt of 0, a zero cooldown, or a last switch in the future all
     * give 0.
     */
    private long cooldownLeft(CharacterRoster roster, long now) {
        if (roster.lastSwitchAt() > 0L && limits.switchCooldownSeconds() > 0) {
            long elapsed = now - roster.lastSwitchAt();
            if (elapsed < 0L) {
                return 0L;
            }
            return Math.max(0L, limits.switchCooldownMillis() - elapsed);
        }
        return 0L;
    }

    /**
     * Same rule for creations, using lastCreateAt and the minutes-based cooldown.
     */
    private long createCooldownLeft(CharacterRoster roster, long now) {
        if (roster.lastCreateAt() > 0L && limits.newCharacterCooldownMinutes() > 0) {
            long elapsed = now - roster.lastCreateAt();
            if (elapsed < 0L) {
                return 0L;
            }
            return Math.max(0L, limits.createCooldownMillis() - elapsed);
        }
        return 0L;
    }

    /** Duração legível ("12 s", "3 min 4 s", "2 h 05 min"), arredondada para cima. */
    static String duration(long millis) {
        // Rounds up to whole seconds, with at least 1 s. Examples: 0 or any negative value gives
        // "1 s", 61,500 ms gives 62 s, "1 min 2 s", and 7,500,000 ms gives 125 min, "2 h 05 min".
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        if (seconds < 60L) {
            return seconds + " s";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + " min " + seconds % 60L + " s";
        }
        return minutes / 60L + " h " + String.format(Locale.ROOT, "%02d", minutes % 60L) + " min";
    }

    /**
     * Ranks that have a translated label; any other rank is shown upper-cased by rankLabel.
     */
    private static final Set<String> KNOWN_RANKS = Set.of("fighter", "patroller", "kingkai", "supremekai",
            "destroyer", "angel");
    public static volatile Predicate<ServerPlayer> entradaPausa;
    /**
     * Set by other code. A null value, or a predicate that throws, keeps spectators blocked by
     * coreGuard.
     */
    public static volatile Predicate<ServerPlayer> espectadorNaEntrada;

    /** O nome exibido de um rank: traduzido se conhecido, senão em maiúsculas. */
    static Component rankLabel(String hint) {
        String prefix = "championscore.rank.";
        // Example: "championscore.rank.angel" becomes the translated angel label, and
        // "championscore.rank.vip" becomes the literal "VIP". A hint without the prefix is used as
        // is.
        String rank = hint.startsWith(prefix) ? hint.substring(prefix.length()) : hint;
        if (KNOWN_RANKS.contains(rank)) {
            return Component.m_237115_("screen.championscore.character.rank." + rank);
        }
        return Component.m_237113_(rank.toUpperCase(Locale.ROOT));
    }

    /** Se o espectador pode trocar (decidido por {@link #espectadorNaEntrada}). */
    private static boolean espectadorLiberado(ServerPlayer player) {
        Predicate<ServerPlayer> check = CharacterRosterService.espectadorNaEntrada;
        if (check == null) {
            return false;
        }
        try {
            return check.test(player);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Exposes coreGuard unchanged; null means no Core guard blocks the player.
     */
    public @Nullable Component guardaDoCore(ServerPlayer player) {
        return coreGuard(player);
    }

    /** Os bloqueios do próprio Core (morte, fantasma, espectador, combate, duelo, cerco). */
    @Nullable
    private Component coreGuard(ServerPlayer player) {
        java.util.UUID playerId = player.m_20148_();
        // Checks run in a fixed order and the first hit wins: dead, ghost, spectator, combat tag,
        // duel, siege. A check wrapped in safe() that throws counts as not blocking.
        if (!player.m_6084_() || player.m_21224_()) {
            return Component.m_237115_(BLOCK + "dead");
        }
        if (safe(() -> ChampionsDeathApi.isGhost(playerId))) {
            return Component.m_237115_(BLOCK + "ghost");
        }
        if (player.m_5833_() && !espectadorLiberado(player)) {
            return Component.m_237115_(BLOCK + "spectator");
        }
        if (safe(() -> ChampionsCombatTagApi.isTagged(playerId))) {
            // The remaining combat time is shown as at least 1 s, so a tag about to expire never
            // reads 0.
            long seconds = Math.max(1L, ChampionsCombatTagApi.remainingSeconds(playerId.toString()));
            return Component.m_237110_(BLOCK + "combat", seconds);
        }
        if (safe(() -> ChampionsDuelApi.isParticipant(playerId.toString()))) {
            return Component.m_237115_(BLOCK + "duel");
        }
        if (safe(() -> core.sieges().isDisarmOperator(playerId))) {
            return Component.m_237115_(BLOCK + "siege");
        }
        return null;
    }

    /** Avalia uma checagem externa; exceção conta como {@code false}. */
    private static boolean safe(BooleanSupplier test) {
        try {
            // An exception counts as false, so a failing external check does not block by itself.
            return test.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A recusa com uma chave de tradução. */
    private CharacterResult blocked(java.util.UUID playerId, String key) {
        return blocked(playerId, Component.m_237115_(key));
    }

    private CharacterResult blocked(java.util.UUID playerId, Component reason) {
        lastBlock.put(playerId, reason);
        return CharacterResult.BLOCKED;
    }

    /**
     * Keeps a specific result code such as BUSY or ERROR, while still recording a message under
     * BLOCK + detail.
     */
    private CharacterResult blockedAs(java.util.UUID playerId, CharacterResult result, String detail) {
        lastBlock.put(playerId, Component.m_237115_(BLOCK + detail));
        return result;
    }

    /**
     * Exclui um personagem que não está ativo: apaga o snapshot e grava o roster numa transação.
     */
    public CharacterResult delete(java.util.UUID playerId, int targetSlot,
            boolean administrative) {
        lastBlock.remove(playerId);
        // Validated before anything is loaded; a null id or an out-of-range slot is INVALID.
        if (playerId == null || targetSlot < 0 || targetSlot >= CharacterRoster.MAX_SLOTS) {
            return CharacterResult.INVALID;
        }
        if (switching.contains(playerId)) {
            return blockedAs(playerId, CharacterResult.BUSY, "busy");
        }
        if (!administrative && !limits.allowDelete()) {
            return blocked(playerId, BLOCK + "delete_disabled");
        }
        ServerPlayer onlinePlayer = onlinePlayer(playerId);
        CharacterRoster roster;
        try {
            // An online player uses the in-memory roster, while an offline one is loaded directly
            // instead of through read(). An offline player with no stored roster therefore answers
            // EMPTY, since there is nothing to delete.
            roster = onlinePlayer != null ? roster(onlinePlayer) : load(playerId);
        } catch (SQLException | RuntimeException e) {
            LOGGER.warn("Could not read the character roster of {}", playerId, e);
            roster = null;
        }
        if (roster == null) {
            return onlinePlayer == null
                    ? CharacterResult.EMPTY : blockedAs(playerId, CharacterResult.ERROR, "unavailable");
        }
        // The active slot can never be deleted, not even administratively.
        if (targetSlot == roster.active()) {
            return blocked(playerId, BLOCK + "delete_active");
        }
        if (!roster.occupied(targetSlot)) {
            return CharacterResult.EMPTY;
        }
        // Non-administrative deletes cannot reach a slot at or above the limit. Offline, the limit
        // is computed without rank permissions.
        if (!administrative
                && targetSlot >= (onlinePlayer != null ? limitOf(onlinePlayer, roster.limitOverride())
                        : limits.resolve(p -> false, roster.limitOverride()))) {
            lastBlock.put(playerId, Component.m_237115_(BLOCK + "locked"));
            return CharacterResult.LOCKED;
        }
        // Also works on a copy. The in-memory roster is replaced only after one transaction has
        // deleted the snapshot, saved the roster and written the audit entry.
        CharacterRoster next = roster.copy();
        next.vacate(targetSlot);
        String slotKey = slotId(playerId, targetSlot);
        try {
            store.transaction(tx -> {
                tx.delete(SLOT_DOC, slotKey);
                tx.save(ROSTER_DOC, playerId.toString(), next.toJson());
                tx.audit(playerId.toString(), "character_delete", slotKey,
                        administrative ? "admin" : "player");
                return null;
            });
        } catch (SQLException | RuntimeException e) {
            LOGGER.error("Could not delete the character {}", slotKey, e);
            return blockedAs(playerId, CharacterResult.ERROR, "error");
        }
        // Offline there is no map entry, and the saved document is the only copy. Online, pending
        // edits are dropped because the saved copy carried them.
        if (onlinePlayer != null) {
            online.put(playerId, next);
            dirty.remove(playerId);
        }
        PendingCreate pendingCreate = pendingCreates.get(playerId);
        // An undo needs both slots occupied, so deleting either end of a pending creation ends it.
        if (pendingCreate != null
                && (pendingCreate.from() == targetSlot || pendingCreate.to() == targetSlot)) {
            pendingCreates.remove(playerId);
        }
        LOGGER.info("Character slot {} of {} deleted{}", targetSlot,
                onlinePlayer != null ? name(onlinePlayer) : playerId.toString(),
                administrative ? " (admin)" : "");
        try {
            MinecraftForge.EVENT_BUS.post(new CharacterDeleteEvent(playerId, onlinePlayer, targetSlot));
        } catch (RuntimeException e) {
            LOGGER.warn("A CharacterDeleteEvent listener failed", e);
        }
        runSlotHooks(deleteHooks, "onDelete", playerId, onlinePlayer, targetSlot);
        if (onlinePlayer != null && !onlinePlayer.m_9232_()) {
            updatePlaceholder(onlinePlayer);
        }
        return CharacterResult.SUCCESS;
    }

    /** Dá nome a um personagem ocupado. */
    public CharacterResult rename(java.util.UUID playerId, int targetSlot, String newName,
            boolean administrative) {
        lastBlock.remove(playerId);
        if (playerId == null || targetSlot < 0 || targetSlot >= CharacterRoster.MAX_SLOTS) {
            return CharacterResult.INVALID;
        }
        // normalize returning null rejects the name. 20 is passed as the message argument and
        // matches the nameMax sent to the client.
        String spelled = CharacterNames.normalize(newName);
        if (spelled == null) {
            lastBlock.put(playerId, Component.m_237110_(
                    BLOCK + "invalid_name", 20));
            return CharacterResult.INVALID;
        }
        ServerPlayer onlinePlayer = onlinePlayer(playerId);
        // Uses read(), so offline or unloadable players are checked against the default roster.
        // The edit itself goes through edit() and ends as unavailable if the online roster cannot
        // load.
        CharacterRoster roster = read(playerId);
        if (!roster.occupied(targetSlot)) {
            return CharacterResult.EMPTY;
        }
        // The active slot may be renamed even above the limit; other slots at or above it need an
        // administrative call.
        if (!administrative && targetSlot != roster.active()
                && targetSlot >= (onlinePlayer != null ? limitOf(onlinePlayer, roster.limitOverride())
                        : limits.resolve(p -> false, roster.limitOverride()))) {
            lastBlock.put(playerId, Component.m_237115_(BLOCK + "locked"));
            return CharacterResult.LOCKED;
        }
        try {
            edit(playerId, copy -> {
                CharacterRoster.Slot slot = copy.slot(targetSlot);
                // Renaming to the same name returns false, so nothing is marked dirty or saved,
                // yet the result is still SUCCESS.
                if (slot == null || spelled.equals(slot.name())) {
                    return false;
                }
                slot.name(spelled);
                return true;
            });
        } catch (IllegalStateException e) {
            return blockedAs(playerId, CharacterResult.ERROR, "unavailable");
        }
        return CharacterResult.SUCCESS;
    }

    /** Roda os hooks de slot ({@code onCreate}/{@code onDelete}); falhas só são logadas. */
    private void runSlotHooks(Map<String, SlotHook> hooks, String phase, java.util.UUID playerId,
            @Nullable ServerPlayer onlinePlayer, int targetSlot) {
        // Runs every hook from a copy of the map; one failing hook does not stop the others.
        for (Map.Entry<String, SlotHook> hook : List.copyOf(hooks.entrySet())) {
            try {
                hook.getValue().slot(playerId, onlinePlayer, targetSlot);
            } catch (Exception e) {
                LOGGER.warn("The {} callback '{}' failed", phase, hook.getKey(), e);
            }
        }
    }

    public void onBefore(String key, BeforeHook hook) {
        // Registering an existing key replaces that hook and keeps its original place in the
        // order.
        beforeHooks.put(key, hook);
    }

    public void onAfter(String key, AfterHook hook) {
        afterHooks.put(key, hook);
    }

    public void onCreate(String key, SlotHook hook) {
        createHooks.put(key, hook);
    }

    public void onDelete(String key, SlotHook hook) {
        deleteHooks.put(key, hook);
    }

    /** Remove o hook com essa chave de todas as listas. */
    public boolean removeHook(String key) {
        // The non-short-circuit | removes the key from all four maps rather than stopping at the
        // first match. The result is true if any map held it.
        return beforeHooks.remove(key) != null | afterHooks.remove(key) != null
                | createHooks.remove(key) != null | deleteHooks.remove(key) != null;
    }

    /**
     * Also called by shutdown(), so hooks never survive a Core restart.
     */
    public void clearHooks() {
        beforeHooks.clear();
        afterHooks.clear();
        createHooks.clear();
        deleteHooks.clear();
    }

    public boolean hasHook(String key) {
        return beforeHooks.containsKey(key) || afterHooks.containsKey(key)
                || createHooks.containsKey(key) || deleteHooks.containsKey(key);
    }

    /** O primeiro hook exigido pela config que nenhum script registrou (avisa uma vez). */
    private @Nullable String missingHook() {
        // Checked in configured order, and only the first missing hook is returned. Each missing
        // hook is warned once, until the shared warned set is emptied past 256 entries.
        for (String hook : limits.requiredHooks()) {
            if (hasHook(hook)) {
                continue;
            }
            if (warned.size() > 256) {
                warned.clear();
            }
            if (warned.add("hook:" + hook)) {
                LOGGER.warn("Character switching is blocked: no script registered the required hook '{}' "
                        + "(load the Skript 68_champions_personagens.sk, or remove it from "
                        + "requiredHooks in {})", hook, CONFIG_NAME);
            }
            return hook;
        }
        return null;
    }

    // ========== TELA ==========

    /** A entrada das ações vindas do cliente ({@code CharacterActionC2S}). */
    public static void actionBy(ServerPlayer player, int action, int slot, String payload) {
        CharacterRosterService service = getIfRunning();
        // Does nothing while the Core is stopped or when the player is null or disconnected.
        if (service == null || player == null || player.m_9232_()) {
            return;
        }
        service.handle(player, action, slot, payload);
    }

    void handle(ServerPlayer player, int action, int slot, String payload) {
        CharacterActionC2S.Action parsed = CharacterActionC2S.Action.of(action);
        // Unknown action codes are ignored before they touch the rate window.
        if (parsed == null) {
            return;
        }
        java.util.UUID playerId = player.m_20148_();
        // All timing in this method uses monotonic millis from nanoTime, the same clock as open()
        // and DeleteArm, so the comparisons below are consistent.
        long now = System.nanoTime() / 1_000_000L;
        // Every known action counts toward the per-second window, OPEN and DELETE_ARM included.
        // Excess actions are dropped silently and only recorded in diagnostics.
        if (!windows.computeIfAbsent(playerId, key -> new Window()).allow(now)) {
            Diagnostics.transition("CHARACTER",
                    "action_rate_limited player=" + name(player) + " action=" + parsed);
            return;
        }
        switch (parsed) {
            case OPEN, REFRESH -> {
                Long last = lastOpen.get(playerId);
                // Only OPEN is throttled to one per 400 ms. REFRESH always goes through but still
                // updates lastOpen.
                if (parsed == CharacterActionC2S.Action.OPEN && last != null
                        && now - last < OPEN_INTERVAL_MILLIS) {
                    return;
                }
                lastOpen.put(playerId, now);
                sendRoster(player, parsed == CharacterActionC2S.Action.OPEN, null, null);
            }
            case SWITCH -> {
                CharacterResult result = switchTo(player, slot, "menu", false);
                // A successful switch already sent the screen from perform(), so only failures are
                // answered here; the same holds for CREATE below.
                if (result != CharacterResult.SUCCESS) {
                    answer(player, result);
                }
            }
            case CREATE -> {
                CharacterResult result = create(player, slot, false);
                if (result != CharacterResult.SUCCESS) {
                    answer(player, result);
                }
            }
            // Rename is answered in every case, success included, because rename() sends nothing
            // itself.
            case RENAME -> answer(player, rename(playerId, slot, payload, false));
            case DELETE_ARM -> {
                // Arming stores the slot and time and replaces any earlier arm; an out-of-range
                // slot is ignored.
                if (slot >= 0 && slot < CharacterRoster.MAX_SLOTS) {
                    deleteArms.put(playerId, new DeleteArm(slot, now));
                }
            }
            case DELETE -> {
                // The arm is removed even when confirmation fails, so every confirmation attempt
                // needs a fresh arm.
                DeleteArm arm = deleteArms.remove(playerId);
                // A exclusão só vale no mesmo slot armado, depois da espera configurada.
                long requiredMillis = limits.deleteConfirmSeconds() * 1000L - DELETE_ARM_TOLERANCE_MILLIS;
                // Example: deleteConfirmSeconds 3 gives requiredMillis 2,500. A DELETE on the
                // armed slot 2,700 ms later passes, while one at 2,000 ms or after 30,000 ms is
                // refused. With deleteConfirmSeconds 0, requiredMillis is -500, so only the slot
                // and the 30 s cap apply.
                long armedMillis = arm == null ? 0L : now - arm.at();
                if (arm == null || arm.slot() != slot || armedMillis < requiredMillis
                        || armedMillis > DELETE_ARM_MAX_MILLIS) {
                    lastBlock.put(playerId, Component.m_237115_(BLOCK + "delete_confirm"));
                    answer(player, CharacterResult.BLOCKED);
                    return;
                }
                answer(player, delete(playerId, slot, false));
            }
        }
    }

    /** Reenvia a tela com o resultado e, se falhou, a última recusa. */
    private void answer(ServerPlayer player, CharacterResult result) {
        if (player.m_9232_()) {
            return;
        }
        // The refusal message is attached only for failures. change(), rename() and delete() clear
        // lastBlock at their start, so the message belongs to this action.
        sendRoster(player, false, result,
                result == CharacterResult.SUCCESS ? null : lastBlock.get(player.m_20148_()));
    }

    /** Abre a tela de personagens para o jogador. */
    public void open(ServerPlayer player) {
        if (player == null || player.m_9232_()) {
            return;
        }
        // Stamps lastOpen, so an OPEN packet arriving within 400 ms of this server-side open is
        // throttled.
        lastOpen.put(player.m_20148_(), System.nanoTime() / 1_000_000L);
        sendRoster(player, true, null, null);
    }

    /** Envia o estado da tela ao cliente. */
    public void sendRoster(ServerPlayer player, boolean open,
            @Nullable CharacterResult result, @Nullable Component message) {
        if (player == null || player.m_9232_()) {
            return;
        }
        try {
            // Build or network failures are logged and swallowed, so callers in the middle of a
            // switch or delete keep going.
            CharacterNetwork.roster(player, rosterTag(player, open, result, message));
        } catch (RuntimeException e) {
            LOGGER.warn("Could not send the character roster to {}", name(player), e);
        }
    }

    /** Monta o NBT com o estado da tela (limites, esperas e slots). */
    CompoundTag rosterTag(ServerPlayer player, boolean open,
            @Nullable CharacterResult result, @Nullable Component message) {
        java.util.UUID playerId = player.m_20148_();
        // An unloadable roster still yields a screen, built on the default roster, with
        // disabledReason "unavailable" and both waits forced to 0.
        CharacterRoster inner = roster(player);
        CharacterRoster roster = inner != null ? inner : CharacterRoster.migrate(0L);
        int limit = limitOf(player, roster.limitOverride());
        long now = System.currentTimeMillis();
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("open", open);
        tag.m_128359_("result", result == null ? "" : result.name());
        tag.m_128359_("message", message == null ? "" : Component.Serializer.m_130703_(message));
        // Priority of the disabled reason: config disabled, then roster unavailable, then missing
        // required scripts. An empty string means enabled.
        String disabledReason = !limits.enabled() ? "disabled"
                : inner == null ? "unavailable" : missingHook() != null ? "scripts" : "";
        tag.m_128379_("enabled", disabledReason.isEmpty());
        tag.m_128359_("disabledReason", disabledReason);
        tag.m_128405_("active", roster.active());
        tag.m_128405_("limit", limit);
        tag.m_128405_("maxSlots", limits.maxSlots());
        tag.m_128356_("serverNow", now);
        tag.m_128356_("switchWait", inner == null ? 0L : cooldownLeft(roster, now));
        tag.m_128356_("createWait", inner == null ? 0L : createCooldownLeft(roster, now));
        tag.m_128379_("allowDelete", limits.allowDelete());
        tag.m_128405_("deleteConfirm", limits.deleteConfirmSeconds());
        // The same maximum as the 20 passed with the invalid_name message in rename().
        tag.m_128405_("nameMax", 20);
        ListTag slots = new ListTag();
        for (CharacterSlotView view : views(playerId, player, roster, limit)) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("index", view.index());
            entry.m_128379_("active", view.active());
            entry.m_128379_("empty", view.empty());
            entry.m_128379_("locked", view.locked());
            entry.m_128359_("hint", view.lockedHint());
            entry.m_128365_("summary", view.summary().toTag());
            slots.add(entry);
        }
        tag.m_128365_("slots", slots);
        return tag;
    }

    /** Atualiza o placeholder {@code cc_personagens} (ocupados/limite). */
    public void updatePlaceholder(ServerPlayer player) {
        // Only players with an attached roster get a value. It is the occupied count over the
        // limit, for example "2/3".
        CharacterRoster roster = online.get(player.m_20148_());
        if (roster == null) {
            return;
        }
        try {
            ChampionsPauseMenuApi.setPlaceholder(player, PLACEHOLDER,
                    roster.count() + "/" + limitOf(player, roster.limitOverride()));
        } catch (RuntimeException ignored) {
            // O placeholder é opcional.
        }
    }

    private void warnOnce(String key, String message, Throwable error) {
        // Logs each key's warning once. The set is shared with missingHook and emptied past 256
        // entries, after which warnings can repeat.
        if (warned.size() > 256) {
            warned.clear();
        }
        if (warned.add(key)) {
            LOGGER.warn(message, error);
        }
    }

    /** Adapta um provedor ao contrato de {@link CharacterSwap}. */
    private record ProviderPart(CharacterDataProvider provider) implements CharacterSwap.Part<ServerPlayer> {
        /**
         * Each method forwards unchanged to the wrapped provider.
         */
        @Override
        public String id() {
            return provider.id();
        }

        @Override
        public CompoundTag capture(ServerPlayer player) {
            return provider.capture(player);
        }

        @Override
        public void restore(ServerPlayer player, CompoundTag tag) {
            provider.restore(player, tag);
        }

        @Override
        public void blank(ServerPlayer player) {
            provider.blank(player);
        }
    }

    /** Janela deslizante: no máximo {@link #ACTIONS_PER_SECOND} ações em 1 s. */
    private static final class Window {
        /**
         * Ring buffer of the last ACTIONS_PER_SECOND accepted times. Once it is full, next points
         * at the oldest entry.
         */
        private final long[] stamps = new long[ACTIONS_PER_SECOND];
        private int next;
        private int count;

        boolean allow(long nowMillis) {
            // Example: actions at 0, 100, 200 and 300 ms fill the buffer. One at 900 ms is refused
            // because 900 - 0 < 1000, while one at 1,000 ms is accepted and overwrites the 0
            // entry. Refused actions are not recorded.
            if (count == stamps.length && nowMillis - stamps[next] < 1_000L) {
                return false;
            }
            stamps[next] = nowMillis;
            next = (next + 1) % stamps.length;
            if (count < stamps.length) {
                count++;
            }
            return true;
        }
    }

    /** Um relatório em texto do roster do jogador, para comandos de administração. */
    public List<String> describe(UUID playerId) {
        ServerPlayer onlinePlayer = onlinePlayer(playerId);
        CharacterRoster roster = read(playerId);
        // Uses the same views as the screen. Offline limits ignore ranks, which the limit-source
        // label states.
        int limit = onlinePlayer != null ? limitOf(onlinePlayer, roster.limitOverride())
                : limits.resolve(p -> false, roster.limitOverride());
        long now = System.currentTimeMillis();
        List<String> lines = new ArrayList<>();
        String limitSource = roster.limitOverride() != null ? "forçado"
                : onlinePlayer != null ? "config/rank" : "padrão; offline os ranks não aparecem";
        lines.add("ativo: #" + roster.active() + " · limite: " + limit + " (" + limitSource + ") · ocupados: "
                + roster.count() + " · geração: " + roster.generation()
                + (failed.contains(playerId) ? " · ROSTER NÃO CARREGOU" : ""));
        for (CharacterSlotView view : views(playerId, onlinePlayer, roster, limit)) {
            StringBuilder line = new StringBuilder(" #").append(view.index()).append(' ');
            String hint = view.lockedHint().isEmpty() ? "nenhum rank libera" : view.lockedHint();
            if (view.empty()) {
                line.append(view.locked() ? "(vazio, bloqueado: " + hint + ")" : "(vazio)");
            } else {
                CharacterSummary summary = view.summary();
                if (view.active()) {
                    line.append("[ATIVO] ");
                }
                if (view.locked()) {
                    line.append("[BLOQUEADO: ").append(hint).append("] ");
                }
                // An unnamed character is listed under a 1-based default name, so slot 0 appears
                // as "Personagem 1".
                line.append(summary.name().isBlank() ? "Personagem " + (view.index() + 1) : summary.name());
                String race = summary.raceLabel().isBlank() ? summary.raceKey() : summary.raceLabel();
                if (!race.isBlank()) {
                    line.append(" · ").append(race);
                }
                if (!summary.classLabel().isBlank()) {
                    line.append(" · ").append(summary.classLabel());
                }
                if (summary.levelLong() > 0L) {
                    line.append(" · Nv ").append(summary.levelText());
                }
                if (!summary.powerLabel().isBlank()) {
                    line.append(" · BP ").append(summary.powerLabel());
                }
                if (summary.prestige() > 0) {
                    line.append(" · prestígio ").append(summary.prestige());
                }
                if (!summary.sagaLabel().isBlank()) {
                    line.append(" · ").append(summary.sagaLabel());
                }
                // Only inactive slots show how long ago they were last played, formatted by
                // duration().
                if (!view.active() && summary.lastPlayedAt() > 0L) {
                    line.append(" · jogado há ").append(duration(now - summary.lastPlayedAt()));
                }
            }
            int varCount = roster.vars(view.index()).size();
            if (varCount > 0) {
                line.append(" · ").append(varCount).append(varCount == 1 ? " variável" : " variáveis");
            }
            lines.add(line.toString());
        }
        long switchWait = cooldownLeft(roster, now);
        long createWait = createCooldownLeft(roster, now);
        lines.add("troca: " + (switchWait > 0L ? "em " + duration(switchWait) : "livre")
                + " · criação: "
                + (createWait > 0L ? "em " + duration(createWait) : "livre") + " · provedores: "
                + (CharacterProviders.ids().isEmpty() ? "nenhum" : String.join(", ", CharacterProviders.ids()))
                + (roster.providers().isEmpty() ? ""
                        : " (já gravaram: " + String.join(", ", roster.providers()) + ")"));
        // Lists each required hook with its registration state; any hook marked missing blocks
        // every change.
        if (!limits.requiredHooks().isEmpty()) {
            List<String> hooks = new ArrayList<>();
            for (String hook : limits.requiredHooks()) {
                hooks.add(hook + (hasHook(hook) ? " ok" : " FALTANDO (troca bloqueada)"));
            }
            lines.add("scripts exigidos: " + String.join(", ", hooks));
        }
        return lines;
    }

    /** Atualiza placeholder e tela de todos os jogadores online. */
    public void refreshAll() {
        // Iterates a copy of the online list. Each player gets the placeholder and a screen update
        // that does not open the menu.
        for (ServerPlayer player : List.copyOf(core.server().m_6846_().m_11314_())) {
            updatePlaceholder(player);
            sendRoster(player, false, null, null);
        }
    }
}
