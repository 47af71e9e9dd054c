package com.melvora.core.server.pause;

import com.melvora.core.api.ChampionsCombatTagApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.PauseMenuActionEvent;
import com.melvora.core.api.event.PauseMenuOpenEvent;
import com.melvora.core.network.PauseMenuNetwork;
import com.melvora.core.server.Diagnostics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orquestrador server-side do menu de pausa: carrega o layout JSON, mantém os layers
 * (global/por-jogador/API/scripts), publica no cliente, recebe as ações e as despacha.
 *
 * <p>Cada clique do tipo {@code server} passa primeiro por um {@code PauseMenuActionEvent}
 * cancelável antes de qualquer handler rodar. O estado das camadas fica em disco
 * ({@code pause_menu_estado.json}, ao lado do layout) e sobrevive ao restart; notícias e
 * handlers ficam só em memória.
 */
public final class PauseMenuService {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/PauseMenu");

    /** Recurso embutido com o layout padrão. */
    public static final String BUNDLED_DEFAULT = "/assets/championscore/pause_menu/default.json";

    /** Nome do arquivo de config; mora em {@code config/championscore/}. */
    public static final String CONFIG_NAME = "pause_menu.json";

    /** Nome do arquivo de estado, ao lado do layout. */
    public static final String STATE_NAME = "pause_menu_estado.json";

    /** Intervalo mínimo entre gravações do estado. */
    static final long STATE_SAVE_MILLIS = 5000L;
    /** Atraso, em ticks, do envio ao entrar. */
    static final int LOGIN_DELAY_TICKS = 20;
    /** Intervalo mínimo entre aberturas do mesmo jogador. */
    static final long OPEN_INTERVAL_MILLIS = 500L;
    /** Ações aceitas por jogador a cada segundo. */
    static final int ACTIONS_PER_SECOND = 4;
    /** Jogadores reenviados por tick no flush. */
    static final int FLUSH_PER_TICK = 32;
    /** Teto de notícias vindas da API/scripts. */
    static final int MAX_API_NEWS = 32;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile PauseMenuService instance;

    private final MinecraftServer server;

    /** Layout cru validado — tem os placeholders, mas sem o efetivo por jogador. */
    private JsonObject layout;
    /** De onde veio o layout ativo: usado no relatório. */
    private String source;

    // ── layers em memória ────────────────────────────────────────────────────────
    private final PauseMenuResolver.Layer global = new PauseMenuResolver.Layer();
    private final Map<UUID, PauseMenuResolver.Layer> players = new HashMap<>();
    /** Notícias injetadas/script. */
    private final List<JsonObject> apiNews = new ArrayList<>();
    /** Ids que vieram do script (para o {@code clearScripts} não tocar nas da API). */
    private final Set<String> scriptNews = new HashSet<>();
    /** Handlers por entrada: registrados em Java. */
    private final Map<String, BiConsumer<ServerPlayer, String>> javaActions = new HashMap<>();
    /** Handlers por entrada: criados pelos scripts (removidos pelo {@code clearScripts}). */
    private final Map<String, BiConsumer<ServerPlayer, String>> scriptActions = new HashMap<>();
    /** Callbacks de abertura, por chave. */
    private final Map<String, Consumer<ServerPlayer>> scriptOpens = new LinkedHashMap<>();

    // ── publicação por jogador ───────────────────────────────────────────────────
    /** Jogadores a reenviar no próximo flush. */
    private final Set<UUID> dirty = new LinkedHashSet<>();
    /** Tick em que cada jogador recém-entrado recebe o menu. */
    private final Map<UUID, Integer> loginDue = new HashMap<>();
    /** Hash do último menu enviado a cada jogador. */
    private final Map<UUID, Long> sent = new HashMap<>();
    /** Última abertura de cada jogador, em milissegundos. */
    private final Map<UUID, Long> lastOpen = new HashMap<>();
    /** Janela anti-spam de ações por jogador. */
    private final Map<UUID, Window> actionWindows = new HashMap<>();

    // ── estado persistente, escrito de leve ──────────────────────────────────────
    private boolean stateDirty;
    private long stateSavedAt;

    // ── cache do resolvido ───────────────────────────────────────────────────────
    private JsonObject merged;
    private JsonObject mergedFrom;
    private long mergedVersion = -1L;

    private PauseMenuService(MinecraftServer server) {
        this.server = server;
        Loaded loaded = load();
        if (loaded.layout() == null) {
            // Nunca derruba o servidor por config ruim: o servidor continua subindo.
            LOGGER.error("{} is invalid ({}); using the bundled default until it is fixed",
                    configPath(), loaded.error());
            loaded = bundledOrMinimal();
        }
        this.layout = loaded.layout();
        this.source = loaded.source();
        loadState();
    }

    /** Serviço do servidor em curso (cria sob demanda). */
    public static PauseMenuService get() {
        MinecraftServer cur = ServerLifecycleHooks.getCurrentServer();
        PauseMenuService s = instance;
        // A cached instance is reused only if it belongs to the running server, or if no server is
        // running; otherwise a new one is built for the current server.
        if (s != null && (cur == null || s.server == cur)) return s;
        // Outside a running server, get fails instead of returning a service tied to a stopped
        // one.
        if (cur == null) throw new IllegalStateException("The pause menu needs a running server");
        s = new PauseMenuService(cur);
        instance = s;
        return s;
    }

    /** Serviço já criado, sem inicializar nada. */
    @Nullable
    public static PauseMenuService getIfRunning() {
        return instance;
    }

    /** Cria o serviço para o servidor, se ainda não houver um para ele. */
    static void start(MinecraftServer server) {
        // Unlike get, start builds a new instance whenever the server differs, even if one already
        // exists.
        if (instance == null || instance.server != server) instance = new PauseMenuService(server);
    }

    /** Desliga: grava o estado pendente (esperando a gravação) e solta a instância. */
    static void shutdown() {
        PauseMenuService s = instance;
        // Se a última gravação falhou, o conteúdo em memória ficou igual: sem isso o estado
        // se perdia em silêncio até o próximo evento, que talvez nunca venha.
        if (s != null && s.stateWriteFailed) {
            s.stateWriteFailed = false;
            s.stateDirty = true;
        }
        if (s != null && s.stateDirty) s.saveState(true);
        else awaitStateWrites(); // nada novo, mas uma escrita anterior pode estar no ar
        instance = null;
        // The permission and placeholder helpers are reset together with the instance, so a later
        // server starts from empty state.
        PauseMenuPermissions.reset();
        PauseMenuPlaceholders.reset();
    }

    /** Entrada pública para abrir o menu; não faz nada sem serviço ativo. */
    public static void openedBy(ServerPlayer player) {
        PauseMenuService s = instance;
        if (s != null) s.open(player);
    }

    /** Entrada pública das ações; não faz nada sem serviço ativo. */
    public static void actionBy(ServerPlayer player, String entryId) {
        PauseMenuService s = instance;
        if (s != null) s.action(player, entryId);
    }

    // ── carga do layout ──────────────────────────────────────────────────────────

    /** Resultado da carga: ou layout (+onde), ou o motivo de não ter. */
    private record Loaded(JsonObject layout, String source, String error) {}

    /** Caminho canônico do JSON, em {@code config/championscore/} do servidor. */
    private Path configPath() {
        return server.m_6237_().toPath()
                .resolve("config").resolve("championscore").resolve(CONFIG_NAME);
    }

    /** Resultado do parse puro: o layout, ou o motivo de não ser um layout. */
    public record Parsed(JsonObject layout, String error) {}

    /**
     * Parse PURO (sem tocar no arquivo): relatório de erro legível ou o layout.
     */
    public static Parsed parse(String raw) {
        if (raw == null || raw.isBlank()) return new Parsed(null, "JSON vazio");
        // A leading UTF-8 byte order mark would make the parser reject the text, so it is stripped
        // first.
        String text = raw.charAt(0) == '\uFEFF' ? raw.substring(1) : raw;
        JsonElement element;
        try {
            element = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            // The cause's message is preferred because it usually holds the parser's own text;
            // only its first line is kept so the report stays on one line.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String msg = String.valueOf(cause.getMessage());
            int nl = msg.indexOf('\n');
            return new Parsed(null, "JSON inválido: " + (nl < 0 ? msg : msg.substring(0, nl)));
        }
        String problem = PauseMenuResolver.validate(element);
        if (problem != null) return new Parsed(null, problem);
        // The 262144-character cap is checked on the compact Gson form, the same limit send
        // applies to each player's resolved payload.
        if (GSON.toJson(element).length() > 262144) {
            return new Parsed(null, "o menu passa de 262144 caracteres");
        }
        return new Parsed(element.getAsJsonObject(), null);
    }

    private Loaded load() {
        Path path = configPath();
        try {
            // When the config is missing, the bundled file is copied to disk, but this boot always
            // uses the bundled layout, so a file that cannot be written still lets the server
            // start.
            if (!Files.exists(path)) {
                // Semeia o padrão embutido na pasta de config, pronto para o admin editar.
                Files.createDirectories(path.getParent());
                String bundled = readBundled();
                if (bundled != null) {
                    Files.writeString(path, bundled, StandardCharsets.UTF_8);
                    LOGGER.info("Wrote the default pause menu to {}", path);
                }
                return bundledOrMinimal();
            }
            Parsed parsed = parse(Files.readString(path, StandardCharsets.UTF_8));
            return parsed.error() == null
                    ? new Loaded(parsed.layout(), "config/championscore/" + CONFIG_NAME, null)
                    : new Loaded(null, null, parsed.error());
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a read failure is reported as an error string and
            // never escapes to startup or reload.
            return new Loaded(null, null, "não foi possível ler " + path + " (" + e.getMessage() + ")");
        }
    }

    /** A camada padrão do mod (embutida), ou o menu mínimo se ela faltar ou for inválida. */
    private static Loaded bundledOrMinimal() {
        String raw = readBundled();
        if (raw != null) {
            Parsed parsed = parse(raw);
            if (parsed.error() == null) return new Loaded(parsed.layout(), "padrão do mod", null);
            LOGGER.error("The bundled pause menu is invalid ({}); using a minimal menu", parsed.error());
        } else {
            LOGGER.warn("The bundled pause menu {} is missing; using a minimal menu", BUNDLED_DEFAULT);
        }
        return new Loaded(minimal(), "menu mínimo embutido", null);
    }

    @Nullable
    private static String readBundled() {
        try (InputStream in = PauseMenuService.class.getResourceAsStream(BUNDLED_DEFAULT)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Menu mínimo válido: marca, status e listas vazias. */
    static JsonObject minimal() {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonObject brand = new JsonObject();
        brand.addProperty("title", "DMZ CHAMPIONS");
        root.add("brand", brand);
        JsonObject status = new JsonObject();
        for (String key : List.of("online", "ping", "clock", "session")) status.addProperty(key, true);
        root.add("status", status);
        root.add("categories", new JsonArray());
        root.add("entries", new JsonArray());
        root.add("news", new JsonArray());
        JsonObject system = new JsonObject();
        system.add("hide", new JsonArray());
        system.addProperty("disconnectConfirmation", true);
        root.add("system", system);
        root.add("translations", new JsonObject());
        return root;
    }

    /**
     * Recarrega o {@code pause_menu.json}. Válido: aplica e republica; inválido: devolve o
     * erro e o anterior fica vigente. Nunca derruba o servidor.
     */
    @Nullable
    public String reload() {
        Loaded loaded = load();
        // An invalid reload returns the error and leaves the current layout and source unchanged.
        if (loaded.layout() == null) return loaded.error();
        layout = loaded.layout();
        source = loaded.source();
        markAllDirty();
        return null;
    }

    /** API para aplicar um layout sem depender de arquivo; devolve o erro ou {@code null}. */
    @Nullable
    public String setLayout(String json) {
        Parsed parsed = parse(json);
        if (parsed.error() != null) return parsed.error();
        layout = parsed.layout();
        source = "API (setLayout)";
        markAllDirty();
        return null;
    }

    /** Cópia do layout cru vigente (com os placeholders). */
    public JsonObject layout() {
        return layout.deepCopy();
    }

    /** Layout efetivo com as contribuições dos scripts.
     *  Cache invalidado pela versão do registro: o custo é pago só quando algo mudou. */
    JsonObject effective() {
        long version = PauseMenuContributions.version();
        // The layout is compared by identity: every reload or setLayout stores a new object, so
        // the reference changes whenever the layout does.
        if (merged == null || mergedFrom != layout || mergedVersion != version) {
            merged = PauseMenuContributions.merge(layout);
            mergedFrom = layout;
            mergedVersion = version;
        }
        return merged;
    }

    /** As contribuições mudaram: as telas reemitem em cima do layout novo.
     *  Pode chegar fora da thread do servidor; a marcação roda nela. */
    void contributionsChanged() {
        // Players are marked on the server thread because dirty is a plain LinkedHashSet that tick
        // reads there.
        if (server.m_18695_()) markAllDirty();
        else server.execute(this::markAllDirty);
    }

    /** De onde veio o layout vigente. */
    public String source() {
        return source;
    }

    /** Uma linha do estado. */
    public String summary() {
        JsonObject effective = effective();
        int news = PauseMenuResolver.objects(effective, "news").size() + apiNews.size();
        return PauseMenuResolver.objects(effective, "categories").size() + " abas, "
                + PauseMenuResolver.objects(effective, "entries").size() + " entradas, "
                + news + " notícias";
    }

    /** Ids vigentes. */
    public Set<String> ids() {
        return PauseMenuResolver.ids(effective(), apiNews);
    }

    /** A entrada/aba existe? */
    public boolean exists(String id) {
        return id != null && ids().contains(id);
    }

    // ── layers: mexe e marca a publicação ────────────────────────────────────────

    /** Camada do alvo ({@code null} = global). */
    private PauseMenuResolver.Layer layer(@Nullable UUID player) {
        return player == null ? global : players.computeIfAbsent(player, id -> new PauseMenuResolver.Layer());
    }

    /** Regra das camadas: o global encosta em todo mundo, então mexer nele publica geral;
     *  por jogador publica só ali. Nada disso republica o LAYOUT do disco. */
    private void changed(boolean diff, @Nullable UUID player) {
        // Setters return whether anything changed; a call that sets the same value neither marks
        // the state for saving nor schedules any sends.
        if (!diff) return;
        stateDirty = true;
        if (player == null) markAllDirty();
        else markDirty(player);
    }

    /** Esconde. */
    public void hide(@Nullable UUID player, String id) {
        changed(layer(player).setHidden(id, true), player);
    }

    /** Mostra (no global, remove o override). */
    public void show(@Nullable UUID player, String id) {
        // Showing globally clears the override instead of setting hidden to false, so the layout's
        // own visibility applies again.
        changed(player == null ? global.clearHidden(id) : layer(player).setHidden(id, false), player);
    }

    /** Tranca com motivo. */
    public void lock(@Nullable UUID player, String id, @Nullable String reason) {
        changed(layer(player).setLock(id, true, reason), player);
    }

    /** Destranca. */
    public void unlock(@Nullable UUID player, String id) {
        // Unlocking globally clears the override instead of setting an explicit unlock, so a lock
        // written in the layout comes back.
        changed(player == null ? global.clearLock(id) : layer(player).setLock(id, false, ""), player);
    }

    /** Texto da badge (vazio ou em branco limpa). */
    public void badge(@Nullable UUID player, String id, @Nullable String text) {
        // A null or blank text is stored as an empty string, so every way of clearing reaches the
        // layer the same way.
        changed(layer(player).setBadge(id, text != null && !text.isBlank() ? text : ""), player);
    }

    /** Muda o estado nomeado das entradas toggle. */
    public void state(@Nullable UUID player, String id, boolean on) {
        changed(layer(player).setState(id, on), player);
    }

    /** {@code value == null} remove o override. */
    public void placeholder(@Nullable UUID player, String key, @Nullable String value) {
        changed(layer(player).setPlaceholder(key, value), player);
    }

    /** {@code value == null} remove o override. */
    public void wallet(@Nullable UUID player, @Nullable JsonArray value) {
        changed(layer(player).setWallet(value), player);
    }

    // ── estado em disco (pause_menu_estado.json) ─────────────────────────────────

    private Path statePath() {
        return configPath().resolveSibling(STATE_NAME);
    }

    private void loadState() {
        Path path = statePath();
        if (!Files.exists(path)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("global") instanceof JsonObject g) global.load(g);
            if (root.get("players") instanceof JsonObject all) {
                for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                    // Entries that are not objects are skipped, and a key that is not a UUID is
                    // logged and skipped, so one bad entry does not drop the other players.
                    if (!(e.getValue() instanceof JsonObject layerJson)) continue;
                    try {
                        layer(UUID.fromString(e.getKey())).load(layerJson);
                    } catch (IllegalArgumentException notAUuid) {
                        LOGGER.warn("Skipping {} in {}: not a player UUID", e.getKey(), path);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Arquivo ruim não pode impedir o menu de abrir: SUSPENDE a escrita neste boot.
            // Regravar agora zeraria em silêncio as edições salvas.
            LOGGER.warn("Could not read {} ({}); the menu starts without the saved changes",
                    path, e.getMessage());
            // Long.MAX_VALUE doubles as a write veto: saveState returns early on it, and the tick
            // check "now - stateSavedAt >= STATE_SAVE_MILLIS" goes negative, so stateDirty stays
            // set but nothing is written for the rest of this boot.
            stateSavedAt = Long.MAX_VALUE; // veto: saveState não grava enquanto durar este boot
        }
    }

    /**
     * Grava em thread única com rename atômico. Shutdown espera, jogo segue.
     */
    private static final ExecutorService STATE_WRITER =
            Executors.newSingleThreadExecutor(run -> {
                Thread thread = new Thread(run, "ChampionsCore-PauseMenuState");
                thread.setDaemon(true);
                return thread;
            });

    /** A última gravação falhou? Usado para retentar. */
    private volatile boolean stateWriteFailed;

    private void saveState() {
        saveState(false);
    }

    private void saveState(boolean block) {
        stateDirty = false;
        // The veto is checked after stateDirty is cleared, so a vetoed save also stops tick from
        // retrying every tick.
        if (stateSavedAt == Long.MAX_VALUE) return; // leitura do arquivo falhou neste boot
        stateSavedAt = System.currentTimeMillis();
        // Fecha o que ficou vazio ao destrancar/mostrar: nunca acumula camada morta.
        players.values().removeIf(PauseMenuResolver.Layer::isEmpty);
        JsonObject root = new JsonObject();
        // This local shadows the players field; the field is reached through this.players on the
        // next lines.
        JsonObject players = new JsonObject();
        root.add("global", global.toJson());
        this.players.forEach((id, layer) -> players.add(id.toString(), layer.toJson()));
        root.add("players", players);
        Path path = statePath();
        // The JSON tree is built on the server thread and only the file I/O runs on the writer
        // thread, so the layers are never read concurrently.
        Runnable write = () -> writeState(path, root);
        try {
            // Non-blocking saves return at once; only the shutdown save waits, with a ten second
            // cap.
            Future<?> task = STATE_WRITER.submit(write);
            if (block)
                task.get(10, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Desligamento a caminho: grava na mão, não larga o estado.
            write.run();
        } catch (ExecutionException | TimeoutException e) {
            LOGGER.warn("Saving {} did not finish: {}", path, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void writeState(Path path, JsonObject root) {
        // Writing to a sibling .tmp and then moving it over the target means a crash mid-write
        // leaves the previous file intact rather than a half-written one.
        Path tmp = path.resolveSibling(STATE_NAME + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root),
                    StandardCharsets.UTF_8);
            // REPLACE_EXISTING is needed because the state file normally exists after the first
            // save.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not save {}", path, e);
            // The flag is volatile because it is set on the writer thread and read on the server
            // thread by tick and shutdown.
            stateWriteFailed = true;
        }
    }

    /** Espera a fila de escrita esvaziar (barreira + timeout): desligar não larga um rename pela
     *  metade. Não bloqueia o jogo rodando. */
    private static void awaitStateWrites() {
        try {
            // An empty task on the single-thread writer acts as a barrier: its completion means
            // every earlier write has finished.
            STATE_WRITER.submit(() -> {
            }).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // Escrita travou ou falhou: o shutdown segue em vez de pendurar o desligamento.
        }
    }

    // ── API de notícias ──────────────────────────────────────────────────────────

    /**
     * Valida a notícia (erro legível antes de aceitar), substitui a de mesmo id e separa o
     * push do script para o {@code clearScripts} não tocar nas da API.
     */
    public ResultCode addNews(String card, boolean scriptOrigin) {
        JsonElement element;
        try {
            element = JsonParser.parseString(card == null ? "" : card);
        } catch (RuntimeException e) {
            return ResultCode.INVALID;
        }
        String problem = PauseMenuResolver.validateNews(element);
        if (problem != null) {
            Diagnostics.transition("PAUSE_MENU", "news_refused " + problem);
            return ResultCode.INVALID;
        }
        JsonObject news = element.getAsJsonObject();
        String id = PauseMenuResolver.id(news);
        int existing = indexOfNews(id);
        // Replacing an existing id removes it first, so a replacement is accepted even when the
        // list is at MAX_API_NEWS; only a new id can hit LIMIT_REACHED.
        if (existing >= 0) apiNews.remove(existing);
        else if (apiNews.size() >= MAX_API_NEWS) return ResultCode.LIMIT_REACHED;
        // Inserting at index 0 keeps the list newest first, and a replaced card also moves to the
        // front.
        apiNews.add(0, news); // mais nova primeiro
        if (scriptOrigin) scriptNews.add(id);
        else scriptNews.remove(id); // push da API assume o id
        markAllDirty();
        return ResultCode.SUCCESS;
    }

    /** Remove pelo id; false = não havia. */
    public boolean removeNews(String id) {
        int i = indexOfNews(id);
        if (i < 0) return false;
        apiNews.remove(i);
        scriptNews.remove(id);
        markAllDirty();
        return true;
    }

    private int indexOfNews(String id) {
        for (int i = 0; i < apiNews.size(); i++) {
            if (id.equals(PauseMenuResolver.id(apiNews.get(i)))) return i;
        }
        return -1;
    }

    // ── handlers de clique ───────────────────────────────────────────────────────

    /** Handler nomeado da entrada (lado server); re-registro do mesmo id substitui. */
    public void onAction(String entryId, BiConsumer<ServerPlayer, String> handler) {
        javaActions.put(entryId, handler);
    }

    /** Remove um handler da entrada. */
    public boolean removeAction(String entryId) {
        return javaActions.remove(entryId) != null;
    }

    /** Handler nomeado de um script; removido pelo {@code clearScripts}. */
    public void onScriptAction(String entryId, BiConsumer<ServerPlayer, String> handler) {
        scriptActions.put(entryId, handler);
    }

    public boolean removeScriptAction(String entryId) {
        return scriptActions.remove(entryId) != null;
    }

    public void onScriptOpen(String key, Consumer<ServerPlayer> handler) {
        scriptOpens.put(key, handler);
    }

    public boolean removeScriptOpen(String key) {
        return scriptOpens.remove(key) != null;
    }

    /** Limpa o que um reload de script deixou: handlers e notícias de origem script. As da API
     *  ficam de pé. */
    public void clearScripts() {
        scriptActions.clear();
        scriptOpens.clear();
        if (scriptNews.isEmpty()) return;
        // Only cards whose id is in scriptNews are removed; API cards stay.
        apiNews.removeIf(news -> scriptNews.contains(PauseMenuResolver.id(news)));
        scriptNews.clear();
        markAllDirty();
    }

    // ── resolução, publicação e sincronização ────────────────────────────────────

    /** Efetivo resolvido (placeholders trocados) para um jogador. */
    public JsonObject resolveFor(ServerPlayer player) {
        return PauseMenuResolver.resolve(effective(), apiNews, new LiveViewer(player),
                global, players.get(player.m_20148_()), PauseMenuPlaceholders.builtins(player),
                combatSeconds(player));
    }

    /** Efetivo resolvido como JSON. */
    public String resolvedJson(ServerPlayer player) {
        return GSON.toJson(resolveFor(player));
    }

    /** Segundos restantes da tag de combate no jogador; 0 se a API falhar. */
    private static long combatSeconds(ServerPlayer player) {
        try {
            return ChampionsCombatTagApi.remainingSeconds(player.m_20148_().toString());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Resolve e MANDA, deduplicado por conteúdo. {@code force} ignora o dedupe.
     *
     * @return se algo foi enviado
     */
    private boolean send(ServerPlayer player, boolean force) {
        String targetJson;
        try {
            targetJson = resolvedJson(player);
        } catch (RuntimeException e) {
            LOGGER.warn("Could not resolve the pause menu for {}", player.m_36316_().getName(), e);
            return false;
        }
        if (targetJson.length() > 262144) {
            // Nunca truncar e mostrar meio menu: acima do limite não envia.
            LOGGER.warn("The pause menu for {} has {} characters (limit {}); not sent",
                    player.m_36316_().getName(), targetJson.length(), 262144);
            return false;
        }
        long digest = hash(targetJson);
        Long last = sent.get(player.m_20148_());
        // With force false, a payload whose 64-bit hash matches the last one sent to this player
        // is skipped; the hash is recorded only when a packet actually goes out.
        if (!force && last != null && last == digest) return false;
        sent.put(player.m_20148_(), digest);
        PauseMenuNetwork.send(player, targetJson);
        return true;
    }

    /** Reemite o menu do jogador na hora. */
    public void refresh(ServerPlayer player) {
        // Removing the pending login and dirty marks prevents the same player from being sent
        // again later in this tick.
        loginDue.remove(player.m_20148_()); // substituído por este envio imediato
        dirty.remove(player.m_20148_());
        send(player, true);
    }

    /** Reemite para TODOS os jogadores conectados; devolve quantos. */
    public int refreshAll() {
        List<ServerPlayer> all = server.m_6846_().m_11314_();
        // The loop runs over a copy so the send path never walks the live player list while
        // iterating.
        for (ServerPlayer player : List.copyOf(all)) {
            refresh(player);
        }
        return all.size();
    }

    /** Marca um jogador para o próximo flush, capado pelo orçamento por tick. */
    void markDirty(UUID player) {
        dirty.add(player);
    }

    /** Marca cada jogador do server (mudança global). O flush envia por tick. */
    void markAllDirty() {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            dirty.add(player.m_20148_());
        }
    }

    /** Entrega jogadores entrando após o atraso, grava o estado velho e faz o flush com
     *  orçamento. */
    void tick() {
        // Re-arming only sets stateDirty; the actual retry still waits for the STATE_SAVE_MILLIS
        // window to pass since the last attempt.
        if (stateWriteFailed) {
            // A última gravação falhou: rearma para a próxima janela retentar.
            stateWriteFailed = false;
            stateDirty = true;
        }
        // stateSavedAt is taken when a save starts, so writes are spaced at least five seconds
        // apart however often the layers change.
        if (stateDirty && System.currentTimeMillis() - stateSavedAt >= STATE_SAVE_MILLIS) {
            saveState();
        }
        if (!loginDue.isEmpty()) {
            int now = server.m_129921_();
            Iterator<Map.Entry<UUID, Integer>> due = loginDue.entrySet().iterator();
            List<ServerPlayer> joined = new ArrayList<>();
            while (due.hasNext()) {
                Map.Entry<UUID, Integer> entry = due.next();
                // The subtraction form compares tick counts without depending on which one is
                // larger.
                if (now - entry.getValue() < 0) continue;
                due.remove();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player != null) joined.add(player);
            }
            // Entrada sempre envia; o flush só reemite se mudou.
            for (ServerPlayer player : joined) {
                // Dropping the player from dirty avoids a second send in the same tick through the
                // flush below.
                dirty.remove(player.m_20148_());
                send(player, true);
            }
        }
        if (dirty.isEmpty()) return;
        int budget = FLUSH_PER_TICK;
        Iterator<UUID> it = dirty.iterator();
        List<ServerPlayer> drain = new ArrayList<>();
        // At most FLUSH_PER_TICK (32) players are sent per tick; with 100 dirty players the flush
        // takes four ticks, and the rest keep their LinkedHashSet insertion order.
        while (it.hasNext() && budget > 0) {
            UUID id = it.next();
            it.remove();
            // Players still waiting for their login send are dropped from dirty without using
            // budget; the forced login send covers them.
            if (loginDue.containsKey(id)) continue; // recebe no envio de entrada
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // An id with no online player is discarded without spending budget.
            if (player == null) continue;
            drain.add(player);
            budget--;
        }
        for (ServerPlayer player : drain) {
            // The flush does not force, so a player whose resolved menu did not change gets no
            // packet.
            send(player, false);
        }
    }

    /** Agenda o envio de entrada do jogador. */
    void login(ServerPlayer player) {
        loginDue.put(player.m_20148_(), server.m_129921_() + LOGIN_DELAY_TICKS);
    }

    /** Limpa os pendentes e caches de um jogador que saiu (as camadas por jogador persistem). */
    void logout(UUID player) {
        loginDue.remove(player);
        dirty.remove(player);
        sent.remove(player);
        lastOpen.remove(player);
        actionWindows.remove(player);
    }

    /**
     * Abertura do jogador: limita a frequência, avisa o evento e os callbacks de script e
     * reemite o menu.
     */
    void open(ServerPlayer player) {
        UUID id = player.m_20148_();
        // Open times come from nanoTime in milliseconds, so they do not jump when the wall clock
        // is changed; with a 500 ms interval, opens at 0 ms and 300 ms send once and an open at
        // 600 ms sends again.
        long now = System.nanoTime() / 1_000_000L;
        Long last = lastOpen.get(id);
        if (last != null && now - last < OPEN_INTERVAL_MILLIS) return;
        // The time is recorded before the event and callbacks run, so one that fails still counts
        // toward the rate limit.
        lastOpen.put(id, now);
        try {
            MinecraftForge.EVENT_BUS.post(
                    new PauseMenuOpenEvent(player));
        } catch (RuntimeException e) {
            LOGGER.warn("A PauseMenuOpenEvent listener failed", e);
        }
        // Callbacks de script; cópia da lista porque um callback pode mexer nela.
        for (Map.Entry<String, Consumer<ServerPlayer>> entry : List.copyOf(scriptOpens.entrySet())) {
            try {
                entry.getValue().accept(player);
            } catch (Exception e) {
                LOGGER.warn("Pause menu open callback '{}' failed", entry.getKey(), e);
            }
        }
        // Jogador que já desconectou não recebe o menu.
        if (player.m_9232_()) return;
        refresh(player);
    }

    /**
     * Clique numa entrada: limita a frequência, só aceita o id visível e destrancado no
     * efetivo do jogador, e despacha {@code server} (evento cancelável + handlers) ou
     * {@code console} (travado em combate, comando lido do layout cru).
     */
    void action(ServerPlayer player, String entryId) {
        String nick = player.m_36316_().getName();
        // An id that fails the resolver's ID pattern is dropped before it uses rate-limit budget
        // or triggers a resolve.
        if (entryId == null || !PauseMenuResolver.ID.matcher(entryId).matches()) return;
        if (!actionWindows.computeIfAbsent(player.m_20148_(), ignored -> new Window())
                .allow(System.nanoTime() / 1_000_000L)) {
            Diagnostics.transition("PAUSE_MENU", "action_rate_limited player=" + nick + " entry=" + entryId);
            return;
        }
        JsonObject resolved;
        try {
            resolved = resolveFor(player);
        } catch (RuntimeException e) {
            LOGGER.warn("Could not resolve the pause menu for {}", nick, e);
            return;
        }
        // The lookup runs on this player's resolved menu, so an entry hidden for this player is
        // refused as not visible even if it exists in the layout.
        PauseMenuResolver.Found found = PauseMenuResolver.find(resolved, entryId);
        if (found == null) {
            reject(nick, entryId, "not_visible");
            return;
        }
        // Only an explicit boolean false counts as locked; a missing or non-boolean enabled value
        // lets the click through.
        if (found.element().get("enabled") instanceof JsonPrimitive flag && flag.isBoolean()
                && !flag.getAsBoolean()) {
            reject(nick, entryId, "locked");
            return;
        }
        JsonObject action = PauseMenuResolver.object(found.element(), "action");
        String type = PauseMenuResolver.text(action, "type");
        String value;
        if ("server".equals(type)) {
            value = PauseMenuResolver.text(action, "value");
            runServer(player, entryId, value == null ? "" : value);
            return;
        } else if ("console".equals(type)) {
            if (combatLocked(resolved)) {
                reject(nick, entryId, "combat");
                return;
            }
            // O comando vem do layout cru, não do resolvido: placeholders do jogador não
            // entram no comando do console.
            JsonObject raw = PauseMenuResolver.findRaw(effective(), apiNews, found.section(), entryId);
            value = PauseMenuResolver.text(PauseMenuResolver.object(raw, "action"), "value");
            runConsole(player, entryId, value);
        } else {
            // An entry with no type, or an unknown type, is refused; the reason records the type
            // as given, including "null".
            reject(nick, entryId, "type_" + type);
        }
    }

    /** Console travado quando o layout pede {@code lockCommands} e o jogador está em combate. */
    private static boolean combatLocked(JsonObject resolved) {
        JsonObject combat = PauseMenuResolver.object(resolved, "combat");
        if (combat == null
                || !(combat.get("lockCommands") instanceof JsonPrimitive rule)
                || !rule.isBoolean() || !rule.getAsBoolean()) return false;
        // Commands stay locked only while the resolved combatSeconds is a number above zero;
        // combatSeconds treats an API failure as zero, so a failing combat API never locks.
        return resolved.get("combatSeconds") instanceof JsonPrimitive seconds
                && seconds.isNumber()
                && seconds.getAsLong() > 0L;
    }

    /** Caminho server: o barramento primeiro (quem cancela assume), depois os handlers. */
    private void runServer(ServerPlayer player, String entryId, String value) {
        try {
            // post returns true when a listener cancelled the event; the handlers are then skipped
            // and the listener handles the click.
            if (MinecraftForge.EVENT_BUS
                    .post(new PauseMenuActionEvent(player, entryId, value))) return;
        } catch (RuntimeException e) {
            LOGGER.warn("A PauseMenuActionEvent listener failed for '{}'", entryId, e);
            // A listener that throws also stops the handlers, so a click is never half-handled
            // after a failed event.
            return;
        }
        BiConsumer<ServerPlayer, String> javaHandler = javaActions.get(entryId);
        BiConsumer<ServerPlayer, String> handler = scriptActions.get(entryId);
        if (javaHandler == null && handler == null) {
            Diagnostics.transition("PAUSE_MENU", "action_without_handler entry=" + entryId);
        }
        // The Java handler runs first, and a failure in it does not stop the script handler for
        // the same entry.
        if (javaHandler != null) {
            try {
                javaHandler.accept(player, value);
            } catch (Exception e) {
                LOGGER.warn("Pause menu action handler '{}' failed", entryId, e);
            }
        }
        // Callback de script só roda se o jogador ainda está conectado.
        if (handler != null && !player.m_9232_()) {
            try {
                handler.accept(player, value);
            } catch (Exception e) {
                LOGGER.warn("Pause menu script callback '{}' failed", entryId, e);
            }
        }
    }

    /** Console: {@code {player}} trocado, a barra inicial tirada, e o comando roda pela fonte
     *  de comandos do servidor. */
    private void runConsole(ServerPlayer player, String entryId, @Nullable String value) {
        String nick = player.m_36316_().getName();
        // Every {player} is replaced with the account name and the text is trimmed before the
        // leading slash is removed, so " /say hi" becomes "say hi".
        String command = (value == null ? "" : value).replace("{player}", nick).trim();
        if (command.startsWith("/")) command = command.substring(1);
        // An empty command is ignored instead of being sent to the dispatcher.
        if (command.isEmpty()) return;
        LOGGER.info("{} used the pause menu entry '{}': console runs /{}", nick, entryId, command);
        try {
            server.m_129892_().m_230957_(server.m_129893_(), command);
        } catch (RuntimeException e) {
            LOGGER.warn("The console action of '{}' failed for {}", entryId, nick, e);
        }
    }

    private static void reject(String nick, String entryId, String reason) {
        Diagnostics.transition("PAUSE_MENU", "action_refused player=" + nick + " entry=" + entryId + " reason=" + reason);
    }

    /** FNV-1a: não é crypto, é dedupe de payload barato por jogador. */
    private static long hash(String text) {
        // These are the 64-bit FNV-1a offset basis and prime; XORing the length at the end makes
        // texts of different lengths differ more.
        long hash = 0xCBF29CE484222325L;
        for (int i = 0; i < text.length(); i++) {
            hash ^= text.charAt(i);
            hash *= 0x100000001B3L;
        }
        return hash ^ text.length();
    }

    /** Janela deslizante por jogador: no máximo {@link #ACTIONS_PER_SECOND} ações por segundo. */
    private static final class Window {
        private final long[] times = new long[ACTIONS_PER_SECOND];
        private int next;
        private int count;

        boolean allow(long now) {
            // The ring keeps the last ACTIONS_PER_SECOND times; times[next] is the oldest, so a
            // fifth action within 1000 ms of the first of four is refused. Refused actions do not
            // take a slot.
            if (count == times.length && now - times[next] < 1_000L) return false;
            times[next] = now;
            next = (next + 1) % times.length;
            // count only counts up to the array size, after which every allowed action overwrites
            // the oldest slot.
            if (count < times.length) count++;
            return true;
        }
    }

    /**
     * {@link PauseMenuResolver.Viewer} ao vivo contra o Forge. Memoiza o teste de permissão da
     * passada atual para a mesma chave não bater duas vezes; uma instância nova nasce a cada
     * {@link #resolveFor}, então uma mudança de permissão aparece na próxima passada.
     */
    private static final class LiveViewer implements PauseMenuResolver.Viewer {
        private final ServerPlayer player;
        private final Map<String, Boolean> permissions = new HashMap<>();

        LiveViewer(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public boolean hasPermission(String node) {
            // The answer for each node is cached only for this viewer; resolveFor builds a new
            // viewer each call, so permission changes show on the next resolve.
            return permissions.computeIfAbsent(node,
                    key -> PauseMenuPermissions.has(player, key));
        }

        @Override
        public boolean hasTag(String tag) {
            return player.m_19880_().contains(tag);
        }

        @Override
        public boolean isOp() {
            return player.m_20310_(2);
        }
    }
}
