/*
 * Tracks each player's progress through data-driven tutorials, caching store rows per player and
 * writing every change back through save, which also marks the player dirty. Public operations
 * such as start, signal, skip and the admin methods copy the cached progress, change the copy, and
 * persist it only when its JSON differs. tick runs once a second: it rebuilds the View for dirty
 * players and brings the HUD and any open menu or detail screen in line with it. initUi registers
 * the screens that open, tick and the action handlers use, and forget and close drop the
 * per-player caches.
 */
package com.melvora.core.server.tutorial;

import com.melvora.core.api.ChampionsHudApi;
import com.melvora.core.api.ChampionsPortalApi;
import com.melvora.core.api.ChampionsUiApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.hud.HudInstanceHandle;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.UiRegistration;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.api.ui.UiSessionHandle;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TutorialService
{
    public static final ResourceLocation MENU = new ResourceLocation("championscore", "tutorial_menu");
    public static final ResourceLocation DETAIL = new ResourceLocation("championscore", "tutorial_detail");
    private static final ResourceLocation HUD = new ResourceLocation("championscore", "tutorial_hud");
    private static final ResourceLocation INSTANCE = new ResourceLocation("championscore", "tutorial_active");
    private static final ResourceLocation ACTION = new ResourceLocation("championscore", "tutorial_guide");
    private final ChampionsCoreServer core;
    private final SqliteStore store;
    /**
     * Definitions by id, kept in insertion order and capped at 16 by the constructor and register;
     * tick walks them in this order when it picks which unfinished tutorial to show.
     */
    private final Map<String, TutorialDefinition> definitions = new LinkedHashMap<>();
    /**
     * Per-player cache of progress per tutorial id. A null value records that the store has no
     * row, so that player and id are not queried again until forget.
     */
    private final Map<UUID, Map<String, TutorialProgress>> online = new HashMap<>();
    /**
     * The tutorial last rendered for each player, with its menu model and HUD text; tick compares
     * it with a rebuilt one to decide whether open screens need an update.
     */
    private final Map<UUID, View> views = new HashMap<>();
    /**
     * HUD text the HUD API last accepted per player, so tick sends an update only when the text
     * changes.
     */
    private final Map<UUID, String> sentHuds = new HashMap<>();
    private final Map<UUID, Integer> objectivePages = new HashMap<>();
    /**
     * Players whose View must be rebuilt on the next sync tick; filled by save, register and
     * failed UI actions.
     */
    private final Set<UUID> dirty = new HashSet<>();
    /**
     * Players whose HUD instance was dismissed successfully, so dismissFinished does not dismiss
     * again until the flag is cleared.
     */
    private final Set<UUID> dismissed = new HashSet<>();
    private UiRegistration menuRegistration;
    private UiRegistration hudRegistration;
    private UiRegistration detailRegistration;

    public TutorialService(ChampionsCoreServer core, SqliteStore store) throws SQLException
    {
        this.core = core;
        this.store = store;

        for (SqliteStore.Document row : store.load("tutorial_definition"))
        {
            // The check runs before the put, so a 17th distinct id throws; a row repeating an id
            // replaces the earlier definition and does not grow the map.
            if (definitions.size() >= 16)
            {
                throw new IllegalStateException("Too many tutorial definitions");
            }

            TutorialDefinition d = TutorialDefinition.parse(row.payload().toString());
            definitions.put(d.id(), d);
        }
    }

    /**
     * Registers the menu, the HUD type and the detail screen, each starting from the same
     * placeholder document; close releases the returned registrations.
     */
    public void initUi()
    {
        String blank = "{\"version\":2,\"root\":{\"type\":\"text\",\"id\":\"loading\",\"text\":\"Tutorial\"}}";
        menuRegistration = ChampionsUiApi.registerDefinition(MENU, blank, Set.of(ACTION), (player, session, action, payload) ->
    {
        // Intents are resolved against the View the player last received; a player with no View
        // has the click ignored.
        View v = views.get(player.m_20148_());

        if (v == null)
        {
            return;
        }

        try
        {
            TutorialDefinition d = definitions.get(v.tutorial());
            TutorialProgress p = progress(player.m_20148_(), d.id());

            if (p == null)
            {
                return;
            }

            TutorialDefinition.Step step = p.current(d);
            String model = TutorialPresentation.model(d, p);
            // The payload is validated against a freshly rendered model, so an intent built from
            // an outdated menu fails here and ends in the catch below.
            JsonObject intent = JsonParser.parseString(ChampionsPortalApi.validateIntent(model, new String(payload, StandardCharsets.UTF_8))).getAsJsonObject();
            String entry = intent.get("entry").getAsString();
            String requested = intent.get("action").getAsString();

            // An empty entry with tutorial_current reopens the detail screen even when there is no
            // current step.
            if (entry.isEmpty() && requested.equals("tutorial_current"))
            {
                open(player.m_20148_(), d.id());
                return;
            }

            if (step == null)
            {
                return;
            }

            // A non-empty entry must name the current step, so a click on an earlier step does
            // nothing.
            if (!entry.isEmpty() && !entry.equals(step.id()))
            {
                return;
            }

            TutorialDefinition.Action guide = step.actions().stream()
                    .filter(a -> a.id().equals(requested))
                    .findFirst()
                    .orElse(null);

            if (guide == null || guide.command().isEmpty())
            {
                return;
            }

            // Closes the menu first, then hands the action's command to the server on the player's
            // behalf.
            ChampionsUiApi.close(player.m_20148_(), session.id());
            core.server().m_129892_().m_230957_(player.m_20203_(), guide.command());
        }
        catch (SQLException | RuntimeException stale)
        {
            dirty.add(player.m_20148_());
        }
    });
        // The HUD type declares no actions, so its handler has nothing to do.
        hudRegistration = ChampionsHudApi.register(HUD, blank, Set.of(), (p, s, a, b) ->
    {
    });
        detailRegistration = ChampionsUiApi.registerDefinition(DETAIL, blank, Set.of(TutorialScreen.ACTION), (player, session, action, payload) ->
    {
        View view = views.get(player.m_20148_());

        if (view == null)
        {
            return;
        }

        try
        {
            TutorialDefinition d = definitions.get(view.tutorial());
            TutorialProgress p = progress(player.m_20148_(), d.id());

            if (p == null)
            {
                return;
            }

            // validate reduces the raw payload to an operation and a value; operations not listed
            // below fall to default and are ignored.
            TutorialScreen.Intent intent = TutorialScreen.validate(d, p, payload);

            switch (intent.operation())
            {
                case "close" -> ChampionsUiApi.close(player.m_20148_(), session.id());
                case "skip" ->
                {
                    skip(player.m_20148_(), d.id(), true);
                    ChampionsUiApi.close(player.m_20148_(), session.id());
                }
                case "resume" ->
                {
                    skip(player.m_20148_(), d.id(), false);
                    ChampionsUiApi.close(player.m_20148_(), session.id());
                }
                // Opens the roadmap from the cached View model rather than a fresh render; tick
                // refreshes it once the View changes.
                case "roadmap" -> core.uiSessions().open(player, MENU, ChampionsPortalApi.document(view.model(), ACTION.toString()).getBytes(StandardCharsets.UTF_8));
                case "page" ->
                {
                    // A non-numeric value throws NumberFormatException, which the catch turns into
                    // a dirty mark.
                    int page = Integer.parseInt(intent.value());
                    objectivePages.put(player.m_20148_(), page);
                    ChampionsUiApi.updateDocument(player.m_20148_(), session.id(), TutorialScreen.document(d, p, page));
                }
                case "guide" ->
                {
                    // An unknown guide id, or a missing current step, throws here and is caught
                    // below.
                    TutorialDefinition.Action guide = p.current(d).actions().stream()
                            .filter(a -> a.id().equals(intent.value()))
                            .findFirst()
                            .orElseThrow();

                    if (!guide.command().isEmpty())
                    {
                        ChampionsUiApi.close(player.m_20148_(), session.id());
                        core.server().m_129892_().m_230957_(player.m_20203_(), guide.command());
                    }
                }
                default ->
                {
                }
            }
        }
        catch (SQLException | RuntimeException stale)
        {
            dirty.add(player.m_20148_());
        }
    });
    }

    /**
     * Parses a definition, renders every view, stores it and reconciles cached progress for online
     * players. It returns definition_limit when a new id would exceed 16, unchanged when it equals
     * the loaded definition, and ok otherwise. Parse and render errors propagate with nothing
     * stored.
     */
    public String register(String json) throws SQLException
    {
        TutorialDefinition d = TutorialDefinition.parse(json);

        if (!definitions.containsKey(d.id()) && definitions.size() >= 16)
        {
            return "definition_limit";
        }

        // Render every view once so an invalid definition fails before it is stored
        ChampionsPortalApi.document(TutorialPresentation.model(d, new TutorialProgress()), ACTION.toString());
        DeclarativeUiDocument.parse(TutorialPresentation.hud(d, new TutorialProgress()), Set.of());
        TutorialScreen.document(d, new TutorialProgress(), 0);

        // Runs after the renders, so an unchanged definition is still validated.
        if (d.equals(definitions.get(d.id())))
        {
            return "unchanged";
        }

        // Stored before the map is updated, so if save throws, memory keeps the previous
        // definition.
        store.save("tutorial_definition", d.id(), JsonParser.parseString(json));
        definitions.put(d.id(), d);

        for (Map.Entry<UUID, Map<String, TutorialProgress>> player : online.entrySet())
        {
            // Only players whose progress for this id is already cached are reconciled here; null
            // entries and uncached players are skipped.
            TutorialProgress before = player.getValue().get(d.id());

            if (before == null)
            {
                continue;
            }

            TutorialProgress next = before.copy();
            next.reconcile(d);

            // Compared as JSON so that only players whose progress actually changed get a write.
            if (!before.json().equals(next.json()))
            {
                save(player.getKey(), d.id(), next);
            }
        }

        // Every cached player is marked dirty so tick rebuilds views from the new definition.
        dirty.addAll(online.keySet());
        return "ok";
    }

    /**
     * Loads on first access under the key "<tutorial id>/<player UUID>" and caches the result,
     * null included; null means not started.
     */
    private TutorialProgress progress(UUID player, String id) throws SQLException
    {
        Map<String, TutorialProgress> cache = online.computeIfAbsent(player, k -> new HashMap<>());

        if (!cache.containsKey(id))
        {
            JsonElement row = store.loadOne("tutorial_progress", id + "/" + player);
            cache.put(id, row == null ? null : new TutorialProgress(row.getAsJsonObject()));
        }

        return cache.get(id);
    }

    /**
     * Writes to the store first, then the cache, then marks the player dirty. A finished result
     * tries to dismiss the HUD; an unfinished one clears the dismissed flag so a later finish
     * dismisses again.
     */
    private void save(UUID player, String id, TutorialProgress next) throws SQLException
    {
        store.save("tutorial_progress", id + "/" + player, next.json());
        online.computeIfAbsent(player, k -> new HashMap<>()).put(id, next);
        dirty.add(player);

        if (next.finished())
        {
            dismissFinished(player, id);
        }
        else
        {
            dismissed.remove(player);
        }
    }

    /**
     * Dismisses only when the player has no View or the View shows this tutorial, and only once.
     * On success it also clears sentHuds; on failure the flag stays unset, so the next call
     * retries.
     */
    private void dismissFinished(UUID player, String tutorial)
    {
        View view = views.get(player);

        if (view != null && !view.tutorial().equals(tutorial))
        {
            return;
        }

        if (dismissed.contains(player))
        {
            return;
        }

        if (ChampionsHudApi.dismiss(player, INSTANCE) == ResultCode.SUCCESS)
        {
            dismissed.add(player);
            sentHuds.remove(player);
        }
    }

    /**
     * Starts or resumes a tutorial and returns finished, unknown_tutorial or active. For a new
     * player, before is null, so a reconciled empty progress with introPresented true is saved. If
     * autoOpen is set and open does not return ok, the progress is saved again with introPresented
     * false so the next start retries. When the intro does show, a chat line goes out.
     */
    public String start(UUID player, String id) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress before = progress(player, id);

        if (before != null && before.finished())
        {
            dismissFinished(player, id);
            return "finished";
        }

        TutorialProgress next = before == null ? new TutorialProgress() : before.copy();
        next.reconcile(d);
        boolean showIntro = !next.introPresented() && !next.finished();

        if (showIntro)
        {
            next.introPresented(true);
        }

        // A null before always saves, which creates the row even when reconcile changed nothing.
        if (before == null || !before.json().equals(next.json()))
        {
            save(player, id, next);
        }

        if (showIntro)
        {
            String opened;

            if (!d.autoOpen())
            {
                opened = "ok";
            }
            else
            {
                // UI failures from open count as unavailable; SQLException still propagates.
                try
                {
                    opened = open(player, id);
                }
                catch (RuntimeException failure)
                {
                    opened = "unavailable";
                }
            }

            if (!"ok".equals(opened))
            {
                // Intro could not be shown; allow it to be presented on the next start
                TutorialProgress retry = next.copy();
                retry.introPresented(false);
                save(player, id, retry);
            }
            else
            {
                // An offline player is not found, so the intro line is skipped.
                ServerPlayer recipient = core.server().m_6846_().m_11259_(player);

                if (recipient != null)
                {
                    // A language in the player's persistent data overrides the client setting; it
                    // is then lowercased with hyphens turned into underscores, so "pt-BR" becomes
                    // "pt_br".
                    String language = recipient.getPersistentData().m_128461_("dmz_champions_language");

                    if (language.isBlank())
                    {
                        language = recipient.getLanguage();
                    }

                    language = language.toLowerCase(java.util.Locale.ROOT).replace('-', '_');
                    recipient.m_213846_(Component.m_237113_(d.media().text(d.title(), language) + " · " + d.media().text("@tutorial_intro", language)));
                }
            }
        }

        return "active";
    }

    /**
     * Applies an event to one tutorial. It returns not_started, unchanged when the tutorial is
     * finished or the event had no effect, and ok after saving. When the event finishes the
     * tutorial, the finish text is sent in the player's language.
     */
    public String signal(UUID player, String id, String event) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress before = progress(player, id);

        if (before == null)
        {
            return "not_started";
        }

        if (before.finished())
        {
            return "unchanged";
        }

        TutorialProgress next = before.copy();

        if (!next.signal(d, event))
        {
            return "unchanged";
        }

        save(player, id, next);

        if (next.finished())
        {
            ServerPlayer recipient = core.server().m_6846_().m_11259_(player);

            if (recipient != null)
            {
                String language = recipient.getPersistentData().m_128461_("dmz_champions_language");

                if (language.isBlank())
                {
                    language = recipient.getLanguage();
                }

                recipient.m_213846_(Component.m_237113_(d.media().text(d.finishText(), language.toLowerCase(java.util.Locale.ROOT).replace('-', '_'))));
            }
        }

        return "ok";
    }

    /**
     * Unlike signal, this accepts a tutorial that was never started by working from empty
     * progress.
     */
    public String adminFinish(UUID player, String id) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress before = progress(player, id);

        if (before != null && before.finished())
        {
            return "unchanged";
        }

        TutorialProgress next = before == null ? new TutorialProgress() : before.copy();

        if (!next.forceFinish(d))
        {
            return "unchanged";
        }

        save(player, id, next);
        return "ok";
    }

    /**
     * Moves the player past the current step through forceCurrent; the tutorial must be started
     * and unfinished.
     */
    public String adminAdvance(UUID player, String id) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress before = progress(player, id);

        if (before == null)
        {
            return "not_started";
        }

        if (before.finished())
        {
            return "finished";
        }

        TutorialProgress next = before.copy();

        if (!next.forceCurrent(d))
        {
            return "unchanged";
        }

        save(player, id, next);
        return "ok";
    }

    /**
     * true skips and false resumes; asking for the state already held returns unchanged without a
     * write.
     */
    public String skip(UUID player, String id, boolean value) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress before = progress(player, id);

        if (before == null)
        {
            return "not_started";
        }

        if (before.finished())
        {
            return "finished";
        }

        if (before.skipped() == value)
        {
            return "unchanged";
        }

        TutorialProgress next = before.copy();
        next.skipped(value);
        save(player, id, next);
        return "ok";
    }

    public boolean skipped(UUID player, String id) throws SQLException
    {
        if (!definitions.containsKey(id))
        {
            return false;
        }

        TutorialProgress p = progress(player, id);
        return p != null && p.skipped();
    }

    /**
     * Overwrites with empty progress instead of deleting the row, so the player then has progress
     * and signal or skip no longer return not_started.
     */
    public String adminReset(UUID player, String id) throws SQLException
    {
        if (!definitions.containsKey(id))
        {
            return "unknown_tutorial";
        }

        save(player, id, new TutorialProgress());
        return "ok";
    }

    /**
     * Sends the event to every defined tutorial for an online player; a failure is logged per
     * tutorial and the loop continues.
     */
    public void nativeSignal(UUID player, String event)
    {
        if (player == null || core.server().m_6846_().m_11259_(player) == null)
        {
            return;
        }

        for (String id : definitions.keySet())
        {
            try
            {
                signal(player, id, event);
            }
            catch (SQLException | RuntimeException failure)
            {
                System.err.println("[ChampionsCore] Tutorial event not saved: " + failure.getMessage());
            }
        }
    }

    /**
     * Prefers the action for the current objective. If there is none and the step is not
     * objective-driven, it takes the first action with a command. It returns none, offline or ok.
     */
    public String runCurrentAction(UUID player, String id) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress p = progress(player, id);

        if (p == null)
        {
            return "not_started";
        }

        TutorialDefinition.Step step = p.current(d);
        TutorialDefinition.Action act = TutorialPresentation.acao(step, TutorialPresentation.objetivoAtual(step, p));

        if (act == null && step != null && !TutorialPresentation.porObjetivo(step))
        {
            act = step.actions().stream().filter(a -> !a.command().isEmpty()).findFirst().orElse(null);
        }

        if (act == null || act.command().isEmpty())
        {
            return "none";
        }

        ServerPlayer recipient = core.server().m_6846_().m_11259_(player);

        if (recipient == null)
        {
            return "offline";
        }

        core.server().m_129892_().m_230957_(recipient.m_20203_(), act.command());
        return "ok";
    }

    /**
     * Returns an empty string for an unknown tutorial, a player who has not started it, or a
     * progress with no current step.
     */
    public String current(UUID player, String id) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "";
        }

        TutorialProgress p = progress(player, id);
        TutorialDefinition.Step step = p == null ? null : p.current(d);
        return step == null ? "" : step.id();
    }

    /**
     * Each call builds a new TutorialWeaponPractice over the same store and passes in the player's
     * current step of the tutorial named by TUTORIAL.
     */
    public boolean weaponPracticeAvailable(UUID player) throws SQLException
    {
        return new TutorialWeaponPractice(store).available(player, current(player, com.melvora.core.server.tutorial.TutorialWeaponPractice.TUTORIAL));
    }

    public boolean weaponPracticeUsed(UUID player) throws SQLException
    {
        return new TutorialWeaponPractice(store).used(player);
    }

    public String weaponPracticeOperation(UUID player) throws SQLException
    {
        return new TutorialWeaponPractice(store).operation(player);
    }

    public String claimWeaponPractice(UUID player, String operation) throws SQLException
    {
        return new TutorialWeaponPractice(store).claim(player, current(player, com.melvora.core.server.tutorial.TutorialWeaponPractice.TUTORIAL), operation);
    }

    public boolean completed(UUID player, String id, String step) throws SQLException
    {
        if (!definitions.containsKey(id))
        {
            return false;
        }

        TutorialProgress p = progress(player, id);
        return p != null && p.completed(step);
    }

    public boolean objectiveDone(UUID player, String id, String step, String objective) throws SQLException
    {
        if (!definitions.containsKey(id))
        {
            return false;
        }

        TutorialProgress p = progress(player, id);
        return p != null && p.done(step, objective);
    }

    /**
     * Returns the raw progress JSON for inspection.
     */
    public String status(UUID player, String id) throws SQLException
    {
        if (!definitions.containsKey(id))
        {
            return "unknown_tutorial";
        }

        TutorialProgress p = progress(player, id);
        return p == null ? "not_started" : p.json().toString();
    }

    public String diagnostics(UUID player, String id) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress p = progress(player, id);

        if (p == null)
        {
            return "not_started";
        }

        JsonObject out = p.diagnostics(d);
        // Reports whether the HUD API currently holds the tutorial HUD instance for this player.
        out.addProperty("hudOnServer", ChampionsHudApi.current(player, INSTANCE) != null);
        return out.toString();
    }

    /**
     * Opens the detail screen at page 0 and records the View that actions will be validated
     * against. For a finished tutorial, the dismissed flag is cleared first so the HUD is
     * dismissed again. It returns unavailable when no session opens.
     */
    public String open(UUID player, String id) throws SQLException
    {
        TutorialDefinition d = definitions.get(id);

        if (d == null)
        {
            return "unknown_tutorial";
        }

        TutorialProgress p = progress(player, id);

        if (p == null)
        {
            return "not_started";
        }

        if (p.finished())
        {
            dismissed.remove(player);
            dismissFinished(player, id);
        }

        View v = makeView(d, p);
        views.put(player, v);
        objectivePages.put(player, 0);
        UiSession s = core.uiSessions().open(core.server().m_6846_().m_11259_(player), DETAIL, TutorialScreen.document(d, p, 0).getBytes(StandardCharsets.UTF_8));
        return s == null ? "unavailable" : "ok";
    }

    private View makeView(TutorialDefinition d, TutorialProgress p)
    {
        // A finished tutorial gets a null HUD, which tick treats as a request to dismiss.
        return new View(d.id(), TutorialPresentation.model(d, p), p.finished() ? null : TutorialPresentation.hud(d, p));
    }

    // Syncs HUDs and open tutorial screens once per second
    public void tick()
    {
        // Proceeds on one tick in every 20, when the count modulo 20 is 5, for example ticks 5, 25
        // and 45.
        if (core.server().m_129921_() % 20 != 5)
        {
            return;
        }

        for (ServerPlayer player : core.server().m_6846_().m_11314_())
        {
            UUID uuid = player.m_20148_();
            Map<String, TutorialProgress> state = online.get(uuid);

            // Players with no cached progress are skipped, since there is nothing to show.
            if (state == null)
            {
                continue;
            }

            View previous = views.get(uuid);
            View view = previous;

            // The dirty flag is removed before the null check, so it is cleared even for players
            // with no View.
            if (dirty.remove(uuid) || view == null)
            {
                // Keeps the tutorial already shown while unfinished. Otherwise it picks the first
                // unfinished one in definition order, falling back to the one already shown.
                String id = previous == null || state.get(previous.tutorial()) == null || state.get(previous.tutorial()).finished() ? null : previous.tutorial();

                if (id == null)
                {
                    id = definitions.keySet().stream()
                            .filter(k -> state.get(k) != null && !state.get(k).finished())
                            .findFirst()
                            .orElse(previous == null ? null : previous.tutorial());
                }

                // When no tutorial is found, the previous View, which may be null, stays in place.
                if (id != null && state.get(id) != null)
                {
                    view = makeView(definitions.get(id), state.get(id));
                    views.put(uuid, view);
                }
            }

            if (view == null)
            {
                continue;
            }

            HudInstanceHandle handle = ChampionsHudApi.current(uuid, INSTANCE);

            // A null HUD means finished; if the client still has an instance, the dismissed flag
            // is cleared so dismissFinished tries again.
            if (view.hud() == null)
            {
                if (handle != null)
                {
                    dismissed.remove(uuid);
                }

                dismissFinished(uuid, view.tutorial());
                sentHuds.remove(uuid);
            }
            else if (handle == null)
            {
                // The client has no instance, so a fresh one is shown; sentHuds records the text
                // only if the API accepted it.
                dismissed.remove(uuid);

                if (ChampionsHudApi.show(uuid, HUD, INSTANCE, view.hud()) != null)
                {
                    sentHuds.put(uuid, view.hud());
                }
            }
            else if (!Objects.equals(sentHuds.get(uuid), view.hud()) && ChampionsHudApi.update(handle, view.hud()) == ResultCode.SUCCESS)
            {
                // Updates only when the text differs from the last text sent; a failed update
                // leaves sentHuds unchanged, so the next sync tick retries.
                sentHuds.put(uuid, view.hud());
            }

            // View is a record, so an open screen is refreshed only when the tutorial, the model
            // or the HUD text changed during this tick.
            UiSessionHandle session = ChampionsUiApi.current(uuid);

            if (!Objects.equals(previous, view) && session != null && session.type().equals(MENU))
            {
                ChampionsPortalApi.update(uuid, session.id(), view.model(), ACTION.toString());
            }

            if (!Objects.equals(previous, view) && session != null && session.type().equals(DETAIL))
            {
                TutorialDefinition d = definitions.get(view.tutorial());
                TutorialProgress p = state.get(view.tutorial());
                TutorialDefinition.Step step = p.current(d);
                int page = 0;

                // Jump to the page holding the first unfinished objective, three per page
                if (step != null)
                {
                    // With seven objectives of which the first five are done, i = 5 gives page 1;
                    // if every objective is done, page stays 0.
                    for (int i = 0; i < step.objectives().size(); i++)
                    {
                        if (!p.done(step.id(), step.objectives().get(i).id()))
                        {
                            page = i / 3;
                            break;
                        }
                    }
                }

                objectivePages.put(uuid, page);
                ChampionsUiApi.updateDocument(uuid, session.id(), TutorialScreen.document(d, p, page));
            }
        }
    }

    /**
     * Drops every per-player cache so later calls reload from the store; HUD instances and UI
     * sessions are not touched.
     */
    public void forget(UUID player)
    {
        online.remove(player);
        views.remove(player);
        sentHuds.remove(player);
        objectivePages.remove(player);
        dirty.remove(player);
        dismissed.remove(player);
    }

    /**
     * Releases the registrations and clears all state, definitions included, so later calls report
     * unknown_tutorial.
     */
    public void close()
    {
        if (menuRegistration != null)
        {
            menuRegistration.close();
        }

        if (hudRegistration != null)
        {
            hudRegistration.close();
        }

        if (detailRegistration != null)
        {
            detailRegistration.close();
        }

        online.clear();
        views.clear();
        sentHuds.clear();
        objectivePages.clear();
        dirty.clear();
        dismissed.clear();
        definitions.clear();
    }

    /**
     * Record equality compares all three strings, which tick relies on to detect changes.
     */
    private record View(String tutorial, String model, String hud)
            {

    }
}
