/*
 * Builds the dragon wish menu for one player from a cycle state and sends it down one of two
 * paths. A JSON menu model is assembled first, then converted into the show API's typed Menu; if
 * that API is absent, declines or throws, the same JSON is registered as a portal script menu.
 * That menu's callback decodes the chosen entry and calls the service's wish method. Wishes that
 * need a target open a second menu that lists the clan's Base Cores. A static per-player map holds
 * the current portal registration, so each open replaces the previous one and forget drops it.
 * Texts travel as "@key|arg" references, resolved against a four-locale translation table.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.api.ChampionsDragonShowApi;
import com.melvora.core.api.ChampionsPortalScriptApi;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Builds the dragon wish menu, through the show API when it accepts it, otherwise as a portal script menu. */
public final class DragonCycleMenu {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private DragonCycleMenu() {}

    /**
     * Portal registration handle per player UUID, as returned by register. open and openTargets
     * remove and unregister the old handle before registering a new one, so a player holds at most
     * one dragon menu registration here. forget and forgetAndClose drop it.
     */
    private static final Map<UUID, String>
            REGISTRATIONS = new HashMap<>();

    /**
     * Assembles the wish menu JSON for state and shows it to player; a null state shows nothing.
     * The JSON must be complete, entries included, before the show API branch, because menu reads
     * its entries array to build the typed model. The portal fallback uses the same JSON both as
     * the menu it registers and as the menu its callback validates intents against.
     */
    public static void open(DragonCycleService dragons, ServerPlayer player, DragonCycle.State state) {
        if (state == null) return;
        JsonObject menu = new JsonObject();
        menu.addProperty("version", 1);
        // A fresh random revision on every build, so two opens of the same state carry different
        // revision values.
        menu.addProperty("revision", UUID.randomUUID().toString());
        menu.addProperty("kind", "dragon");
        menu.addProperty("status", "ready");
        menu.addProperty("title", "@dragon_title");
        // Adds eventId, durationSeconds and cooldownSeconds from the phase and the ritual timing;
        // see timing.
        timing(menu, state);
        // Phase subtitle key: phase SELECTION gives "@phase_selection", one of the phase_ texts
        // added in translations.
        menu.addProperty("subtitle", "@phase_"+state.phase().name().toLowerCase(Locale.ROOT));
        menu.addProperty("message", "@dragon_footer");
        // Built once here and shared three ways: added to this JSON, passed to menu for resolving,
        // and captured by the portal callback for the target menu.
        JsonObject translations = translations();
        JsonArray categories = new JsonArray();
        // Three fixed category entries. Each wish's category string is written onto its entry as
        // it stands, and the same string selects the who_ and rule_ texts in details.
        for (String category : List.of("personal","clan","world")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", category);
            entry.addProperty("title", "@" + category);
            categories.add(entry);
        }
        menu.add("categories", categories);
        JsonArray entries = new JsonArray();
        // One entry per configured wish, in config order. Each entry has exactly one choose
        // action, whose enabled flag and disabledReason come from the checks below.
        for (DragonCycle.Wish wish : state.config().wishes()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", wish.id());
            entry.addProperty("title", "@" + wish.id());
            entry.addProperty("category", wish.category());
            entry.addProperty("subtitle", "@" + wish.category());
            entry.addProperty("description", description(wish));
            entry.addProperty("showIcon", true);
            // An icon param on the wish takes the place of the default icon that wishIcon picks
            // from the effect.
            entry.addProperty("icon", wish.param("icon", wishIcon(wish.effect())));
            JsonArray actions = new JsonArray();
            JsonObject action = new JsonObject();
            action.addProperty("id", "choose");
            action.addProperty("label", "@choose");
            // Choosing is possible only in the SELECTION phase and only for the player named in
            // the ritual. Everyone else sees every action disabled with ritual_required.
            boolean selectable = state.phase() == DragonCycle.Phase.SELECTION
                    && state.ritual().player().equals(player.m_20148_());
            String reason = selectable ? "success" : "ritual_required";
            ChampionsCoreServer core = ChampionsCoreServer.get();
            // Null when the player has no clan. That fails the clan-wish check, and in the refill
            // loop it matches only snapshots whose clanId is also null, through Objects.equals.
            UUID grantClan = core.clans().clanOf(player.m_20148_());
            // A clan wish needs three things: a clan, the same clan that holds the ritual, and the
            // core.refuel permission in it. Failing any of them gives clan_permission_required
            // without asking the API.
            if (selectable && wish.category().equals("clan")
                    && (grantClan == null || !grantClan.equals(state.ritual().clan())
                    || !core.clans().can(grantClan, player.m_20148_(), "core.refuel")))
                reason = "clan_permission_required";
            else if (selectable && wish.effect().equals("energy_refill")) {
                reason = "base_core_required";
                for (BaseCoreSnapshot snapshot : core.cores().snapshots()) {
                    if (Objects.equals(grantClan, snapshot.clanId())) {
                        // The Grant is a probe with a random id and "pending" status, built only
                        // to ask eligible; this method does not keep it.
                        reason = ChampionsDragonApi.eligible(new DragonCycle.Grant(UUID.randomUUID(), player.m_20148_(),
                                grantClan, wish, snapshot.id().toString(), "pending", System.currentTimeMillis()));
                        if (reason.equals("success")) break;
                    }
                }
            } else if (selectable)
                reason = ChampionsDragonApi.eligible(new DragonCycle.Grant(UUID.randomUUID(), player.m_20148_(),
                        grantClan, wish, "", "pending", System.currentTimeMillis()));
            action.addProperty("confirmation", "@confirm");
            // enabled is true only for the exact reason "success".
            action.addProperty("enabled", reason.equals("success"));
            // Only wish_recently_used carries an argument, the repeat interval in days:
            // "@wish_recently_used|7" resolves to the text with {0} replaced by 7. Other reasons
            // become a plain "@reason" key; a key missing from the table resolves to its own name
            // without the @.
            action.addProperty("disabledReason", reason.equals("success") ? "" : reason.equals("wish_recently_used")
                    ? "@wish_recently_used|"+DragonBoons.repeatDays(wish) : "@"+reason);
            actions.add(action);
            entry.add("actions", actions);
            entries.add(entry);
        }
        // entries must be on the JSON before the show branch below, because menu reads
        // json.getAsJsonArray("entries").
        menu.add("entries", entries);
        menu.add("translations", translations);

        // A null show sends the player straight to the portal menu.
        ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
        if (show != null) {
            try {
                // A true return means the show API took the menu, so any portal registration from
                // an earlier open is dropped and only one menu path stays live for the player. A
                // false return, or a RuntimeException from menu or wishMenu, falls through to the
                // portal menu.
                if (show.wishMenu(player, menu(dragons, player, state, menu, translations))) {
                    forget(player.m_20148_());
                    return;
                }
            } catch (RuntimeException error) {
                // The failure is logged, and the portal menu below still opens for the player.
                LoggerFactory.getLogger("ChampionsDragon").warn("Dragon show menu failed; generic menu used", error);
            }
        }

        // The registration id is stable per player: championscore:dragon_ followed by the UUID
        // without dashes. The wish menu and the target menu both use this id, so registering again
        // replaces the menu instead of adding another. forgetAndClose recognises the session by
        // the dragon_ prefix.
        String id = "championscore:dragon_" + player.m_20148_().toString().replace("-", "");
        // The old handle is unregistered before a new registration is made under the same id.
        String old = REGISTRATIONS.remove(player.m_20148_());
        if (old != null) ChampionsPortalScriptApi.unregister(old);
        String registered = ChampionsPortalScriptApi.register(
                id,
                menu.toString(),
                "championscore:dragon_choose",
                (uuid, ignored, ignoredAction, payload) -> {
                    // Ignores callbacks that carry another player's UUID string; the comparison
                    // uses the toString form of this player's UUID.
                    if (!uuid.equals(player.m_20148_().toString())) return;
                    // Any RuntimeException in this block ends in the single
                    // championscore.dragon.invalid message: bad Base64, bad JSON or intent, a
                    // stale ritual or an unknown wish id.
                    try {
                        // The payload is Base64 of UTF-8 text. validateIntent checks it against
                        // this exact menu JSON before it is parsed into an object.
                        String raw = new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8);
                        JsonObject intent = JsonParser.parseString(ChampionsPortalScriptApi.validateIntent(menu.toString(), raw)).getAsJsonObject();
                        // Reads the live state again by config id. A choice is stale when that
                        // state is gone, has a different state id, has lost its ritual, or has a
                        // ritual with a different start time. Any of these throws stale_ritual,
                        // which the catch reports as invalid.
                        DragonCycle.State current = dragons.repository().get(state.config().id());
                        if (current == null || !current.id().equals(state.id()) || current.ritual() == null
                                || state.ritual() == null || current.ritual().started() != state.ritual().started())
                            throw new IllegalStateException("stale_ritual");
                        // The intent may name the wish as entryId or as entry. With neither, the
                        // id is empty and matches no wish, so orElseThrow raises
                        // NoSuchElementException and the catch reports invalid.
                        String wishId = intent.has("entryId") ? intent.get("entryId").getAsString()
                                : intent.has("entry") ? intent.get("entry").getAsString() : "";
                        // The wish is looked up in the captured state's config; the live state is
                        // only checked for staleness.
                        DragonCycle.Wish selected = state.config().wishes().stream()
                                .filter(value -> value.id().equals(wishId)).findFirst().orElseThrow();
                        // A wish that needs a target is not granted here. The target menu opens
                        // with the live state, and the grant happens in that menu's own callback.
                        if (DragonCycle.needsTarget(selected)) {
                            openTargets(dragons, player, current, selected, translations);
                            return;
                        }
                        // Grants with an empty target. The returned string is a result code, such
                        // as success or wish_recently_used.
                        String result = dragons.wish(player, state.config().id(), wishId, "");
                        // resultMessage turns the code into a localized message and works out the
                        // day count for wish_recently_used.
                        player.m_213846_(resultMessage(player, result, List.of(selected)));
                        // A successful caches wish gets a second message, using the key that
                        // setKey derives for this config id.
                        if (result.equals("success") && selected.effect().equals("caches"))
                            player.m_213846_(ChampionsDragonApi.message(player, ChampionsDragonApi.setKey(
                                    state.config().id(), "championscore.dragon.caches_preparing")));
                    } catch (RuntimeException error) {
                        player.m_213846_(ChampionsDragonApi.message(player, "championscore.dragon.invalid"));
                    }
                });
        // The handle is stored only after register returns, so forget can unregister it later.
        REGISTRATIONS.put(player.m_20148_(), registered);
        // Opens the registered id for the player's name.
        ChampionsPortalScriptApi.open(player.m_36316_().getName(), id);
    }

    /**
     * Shows the Base Core picker for a wish that needs a target, with one entry per core owned by
     * the player's clan; a player without a clan gets no entries. Callers pass a state whose
     * ritual is non-null, because the reason check reads state.ritual().clan(). The wish callback
     * checks this, and choose only finds states that have a ritual.
     */
    private static void openTargets(DragonCycleService dragons, ServerPlayer player, DragonCycle.State state,
                                    DragonCycle.Wish wish, JsonObject translations) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        UUID granterClan = core.clans().clanOf(player.m_20148_());
        JsonObject menu = new JsonObject();
        menu.addProperty("version", 1);
        menu.addProperty("revision", UUID.randomUUID().toString());
        menu.addProperty("kind", "dragon");
        menu.addProperty("status", "ready");
        menu.addProperty("title", "@select_core");
        // Timing comes from the state passed in, so the countdown matches the ritual this picker
        // was opened for.
        timing(menu, state);
        // The subtitle is fixed to the selection phase text and does not follow the state's phase.
        menu.addProperty("subtitle", "@phase_selection");
        // A deep copy, so this menu's JSON does not share the translations tree with the wish
        // menu's JSON.
        menu.add("translations", translations.deepCopy());
        JsonArray categories = new JsonArray();
        JsonObject category = new JsonObject();
        category.addProperty("id", "clan");
        category.addProperty("title", "@clan");
        categories.add(category);
        menu.add("categories", categories);
        JsonArray entries = new JsonArray();
        for (BaseCoreSnapshot snapshot : core.cores().snapshots()) {
            // Skips cores of other clans; a null clan skips every core.
            if (granterClan == null || !granterClan.equals(snapshot.clanId())) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", snapshot.id().toString());
            entry.addProperty("category", "clan");
            // The title shows two coordinates of the core position, in the form "Base Core · 120 /
            // -340".
            entry.addProperty("title", "Base Core · " + snapshot.position().m_123341_() + " / " + snapshot.position().m_123343_());
            // Each core entry repeats the wish description, because this menu only picks the
            // target.
            entry.addProperty("description", description(wish));
            entry.addProperty("subtitle", snapshot.dimension());
            entry.addProperty("showIcon", true);
            // Every core entry uses the refill icon, whatever the wish's effect.
            entry.addProperty("icon", wishIcon("energy_refill"));
            JsonObject action = new JsonObject();
            action.addProperty("id", "choose");
            action.addProperty("label", "@choose");
            action.addProperty("confirmation", "@confirm");
            // Same rule as for clan wishes in open: the player's clan must hold the ritual and
            // grant core.refuel. Only then does the API judge eligibility with this core as the
            // target.
            String reason = granterClan.equals(state.ritual().clan())
                    && core.clans().can(granterClan, player.m_20148_(), "core.refuel")
                    ? ChampionsDragonApi.eligible(new DragonCycle.Grant(UUID.randomUUID(), player.m_20148_(),
                    granterClan, wish, snapshot.id().toString(), "pending", System.currentTimeMillis()))
                    : "clan_permission_required";
            action.addProperty("enabled", reason.equals("success"));
            // Every non-success reason becomes a plain "@reason" key with no argument.
            action.addProperty("disabledReason", reason.equals("success") ? "" : "@" + reason);
            JsonArray actions = new JsonArray();
            actions.add(action);
            entry.add("actions", actions);
            entries.add(entry);
        }
        menu.add("entries", entries);
        // Same per-player id as the wish menu, so this registration replaces it; from here a
        // choice arrives only through the callback below.
        String id = "championscore:dragon_" + player.m_20148_().toString().replace("-", "");
        String old = REGISTRATIONS.remove(player.m_20148_());
        if (old != null) ChampionsPortalScriptApi.unregister(old);
        // Registered with the championscore:dragon_core action, where the wish menu uses
        // championscore:dragon_choose.
        String registered = ChampionsPortalScriptApi.register(id, menu.toString(), "championscore:dragon_core",
                (uuid, ignored, ignoredAction, payload) -> {
                    // Same player check as in the wish callback.
                    if (!uuid.equals(player.m_20148_().toString())) return;
                    try {
                        String raw = new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8);
                        JsonObject intent = JsonParser.parseString(ChampionsPortalScriptApi.validateIntent(menu.toString(), raw)).getAsJsonObject();
                        // Same staleness rule as the wish callback, minus the null check on the
                        // captured ritual, which callers already guarantee for this method.
                        DragonCycle.State current = dragons.repository().get(state.config().id());
                        if (current == null || !current.id().equals(state.id()) || current.ritual() == null
                                || current.ritual().started() != state.ritual().started()) throw new IllegalStateException("stale_ritual");
                        // The intent's entry is the chosen core's id and becomes the grant target.
                        // The result code is appended to championscore.dragon. and used as the
                        // message key directly, with no message arguments.
                        player.m_213846_(ChampionsDragonApi.message(player, "championscore.dragon." +
                                dragons.wish(player, state.config().id(), wish.id(), intent.get("entry").getAsString())));
                    } catch (RuntimeException error) {
                        player.m_213846_(ChampionsDragonApi.message(player, "championscore.dragon.invalid"));
                    }
                });
        REGISTRATIONS.put(player.m_20148_(), registered);
        ChampionsPortalScriptApi.open(player.m_36316_().getName(), id);
    }

    static JsonObject translations() {
        JsonObject map = new JsonObject();
        text(map, "dragon_title", "ESFERAS DO DRAGÃO", "DRAGON BALLS", "ESFERAS DEL DRAGÓN", "BOULES DE CRISTAL");
        text(map, "dragon_footer", "Uma disputa. Sete esferas. Um desejo.", "One contest. Seven balls. One wish.",
                "Una disputa. Siete esferas. Un deseo.", "Une compétition. Sept boules. Un vœu.");
        text(map, "choose", "Escolher desejo", "Choose wish", "Elegir deseo", "Choisir le vœu");
        text(map, "dragon_summoning", "As sete esferas despertam",
                "The seven spheres awaken", "Las siete esferas despiertan", "Les sept boules s'éveillent");
        text(map, "dragon_one_wish", "Sete esferas. Uma escolha.", "Seven spheres. One choice.",
                "Siete esferas. Una elección.", "Sept boules. Un choix.");
        text(map, "dragon_gallery", "ESCOLHA SEU DESEJO", "CHOOSE YOUR WISH", "ELIGE TU DESEO", "CHOISISSEZ VOTRE VŒU");
        text(map, "dragon_pick", "Qual será o seu desejo?", "What will you wish for?", "¿Cuál será tu deseo?", "Quel sera votre vœu ?");
        text(map, "dragon_preview", "Selecione uma opção para conhecer a recompensa.", "Select an option to preview the reward.", "Elige una opción para ver la recompensa.", "Sélectionnez une option pour voir la récompense.");
        text(map, "dragon_markers", "F8 · Modo dos marcadores", "F8 · Marker display", "F8 · Modo de marcadores", "F8 · Affichage des repères");
        text(map, "dragon_pending", "Confirmando…", "Confirming…", "Confirmando…", "Confirmation…");
        text(map, "dragon_cancel", "Voltar aos desejos", "Back to wishes", "Volver a los deseos", "Retour aux vœux");
        text(map, "confirm", "Confirmar este desejo?", "Confirm this wish?", "¿Confirmar este deseo?", "Confirmer ce vœu ?");
        text(map, "select_core", "Escolha o Base Core", "Choose the Base Core", "Elige el Base Core", "Choisissez le Base Core");
        text(map, "personal", "Pessoal", "Personal", "Personal", "Personnel");
        text(map, "clan", "Clã", "Clan", "Clan", "Clan");
        text(map, "world", "Disputa mundial", "World contest", "Disputa mundial", "Compétition mondiale");
        text(map, "ritual_required", "Reúna as sete esferas e conclua a invocação.",
                "Gather all seven balls and complete the invocation.", "Reúne las siete esferas y completa la invocación.",
                "Réunissez les sept boules et terminez l'invocation.");
        text(map, "fortune", "Fortuna do Dragão", "Dragon’s Fortune", "Fortuna del Dragón", "Fortune du Dragon");
        text(map, "character_required", "Crie seu personagem antes de pedir este desejo.",
                "Create your character before choosing this wish.", "Crea tu personaje antes de pedir este deseo.",
                "Créez votre personnage avant de choisir ce vœu.");
        text(map, "character_busy", "Volte à forma base e encerre o combate/fusão antes de pedir este desejo.",
                "Return to base form and finish combat/fusion before choosing this wish.",
                "Vuelve a la forma base y termina el combate/fusión antes de pedirlo.",
                "Revenez à la forme de base et terminez le combat/la fusion.");
        text(map, "online_player_required", "O jogador precisa estar online e vivo.",
                "The player must be online and alive.", "El jugador debe estar conectado y vivo.", "Le joueur doit être connecté et vivant.");
        text(map, "event_already_active", "Já existe um Boss Mundial em andamento.",
                "A World Boss event is already running.", "Ya hay un evento de jefe mundial activo.",
                "Un événement de boss mondial est déjà en cours.");
        text(map, "rebirth", "Renascer sem perder progresso", "Recreate your character", "Renacer sin perder progreso", "Recréer votre personnage");
        text(map, "redistribution", "Realocar atributos", "Reallocate attributes", "Reasignar atributos", "Réattribuer les attributs");
        text(map, "soul_gift", "Uma alma aleatória", "A random soul", "Un alma aleatoria", "Une âme aléatoire");
        text(map, "weapon_keys", "10 chaves de armas", "10 weapon keys", "10 llaves de armas", "10 clés d’armes");
        text(map, "soul_keys", "10 chaves de almas", "10 soul keys", "10 llaves de almas", "10 clés d’âmes");
        text(map, "desc_soul_keys", "Cada chave tem sua maestria sorteada separadamente. Retire na caixa de recompensas.",
                "Each key rolls its mastery independently. Claim them from your reward inbox.",
                "Cada llave sortea su maestría por separado. Recógelas en las recompensas.",
                "Chaque clé tire sa maîtrise séparément. À récupérer dans les récompenses.");
        text(map, "rift_keys", "10 chaves de rifts", "10 rift keys", "10 llaves de rifts", "10 clés de failles");
        text(map, "world_challenge", "Invocar um Boss Mundial", "Summon a World Boss", "Invocar un jefe mundial", "Invoquer un boss mondial");
        text(map, "desc_rebirth", "Escolha raça e aparência novamente. Atributos, TP, skills e sagas são preservados.",
                "Choose race and appearance again. Attributes, TP, skills and sagas are preserved.",
                "Elige raza y apariencia. Conserva atributos, TP, habilidades y sagas.",
                "Choisissez race et apparence. Attributs, TP, compétences et sagas conservés.");
        text(map, "desc_redistribution", "Devolve pontos investidos para redistribuir. Não consome nem devolve TP.",
                "Refund invested attribute points to redistribute. TP is unchanged.",
                "Devuelve puntos invertidos para reasignarlos. No altera los TP.",
                "Rend les points investis à réattribuer. TP inchangés.");
        text(map, "desc_soul_gift", "Receba uma alma do catálogo de qualquer tier, sorteada entre as almas disponíveis.",
                "Receive a random soul from any tier in the available catalog.",
                "Recibe un alma aleatoria de cualquier tier disponible.",
                "Recevez une âme aléatoire de n’importe quel palier disponible.");
        text(map, "desc_weapon_keys", "Cada chave tem seu tier sorteado separadamente. Retire na caixa de recompensas.",
                "Each key rolls its tier independently. Claim them from your reward inbox.",
                "Cada llave sortea su tier por separado. Recógelas en las recompensas.",
                "Chaque clé tire son palier séparément. À récupérer dans les récompenses.");
        text(map, "desc_rift_keys", "Cada chave tem seu rift sorteado separadamente. Retire na caixa de recompensas.",
                "Each key rolls its rift independently. Claim them from your reward inbox.",
                "Cada llave sortea su rift por separado. Recógelas en las recompensas.",
                "Chaque clé tire sa faille séparément. À récupérer dans les récompenses.");
        text(map, "desc_world_challenge", "Inicia uma disputa pública no SMP, com avisos e recompensas do evento mundial.",
                "Start a public SMP challenge with the world event’s notices and rewards.",
                "Inicia una disputa pública en SMP con los avisos y premios del evento.",
                "Lance une compétition publique SMP avec annonces et récompenses de l’événement.");
        text(map, "potential", "Potencial Ilimitado", "Limitless Potential", "Potencial Ilimitado", "Potentiel Illimité");
        text(map, "pure_heart", "Coração Puro", "Pure Heart", "Corazón Puro", "Cœur Pur");
        text(map, "prosperity", "Prosperidade do Clã", "Clan Prosperity", "Prosperidad del Clan", "Prospérité du Clan");
        text(map, "sanctuary", "Santuário do Dragão", "Dragon Sanctuary", "Santuario del Dragón", "Sanctuaire du Dragon");
        text(map, "treasures", "Tesouros de Shenlong", "Shenlong’s Treasures", "Tesoros de Shenlong", "Trésors de Shenlong");
        text(map, "desc_cosmetic", "Faísca dourada permanente ao seu redor (/esferas aura). Sem bônus de combate.",
                "Permanent golden spark around you (/esferas aura). No combat bonus.",
                "Chispa dorada permanente a tu alrededor (/esferas aura). Sin ventaja de combate.",
                "Étincelle dorée permanente autour de vous (/esferas aura). Aucun bonus de combat.");
        text(map, "desc_training", "+{0}% TP de treino • {1} min de atividade / 72h",
                "+{0}% training TP • {1} active minutes / 72h", "+{0}% TP de entrenamiento • {1} min activos / 72h",
                "+{0}% TP d'entraînement • {1} min actives / 72h");
        text(map, "desc_discount", "Os Base Cores do clã gastam {0}% menos energia por {1} h (os que já existem)",
                "Your clan's Base Cores use {0}% less energy for {1} h (existing ones)",
                "Los Base Cores del clan gastan un {0}% menos de energía durante {1} h (los que ya existen)",
                "Les Base Cores du clan consomment {0} % d'énergie en moins pendant {1} h (ceux déjà construits)");
        text(map, "desc_refill", "Até {0}h de energia no seu Base Core. Indisponível em cerco.",
                "Up to {0}h energy for your Base Core. Unavailable during siege.", "Hasta {0}h de energía para tu Base Core. No disponible en asedio.",
                "Jusqu'à {0}h d'énergie pour votre Base Core. Indisponible en siège.");
        text(map, "desc_caches", "6 caches disputáveis • {0} Zeni + {1} Essências por cache",
                "6 contested caches • {0} Zeni + {1} Essences each", "6 alijos en disputa • {0} Zeni + {1} Esencias cada uno",
                "6 caches disputées • {0} Zeni + {1} Essences chacune");
        text(map, "desc_resources", "{0} Zeni + {1} Essências", "{0} Zeni + {1} Essences", "{0} Zeni + {1} Esencias", "{0} Zeni + {1} Essences");
        text(map, "dragon_shield", "Escudo do Dragão", "Dragon Shield", "Escudo del Dragón", "Bouclier du Dragon");
        text(map, "clan_blessing", "Bênção do Clã", "Clan Blessing", "Bendición del Clan", "Bénédiction du Clan");
        text(map, "meteor_shower", "Chuva de Meteoros", "Meteor Shower", "Lluvia de Meteoros", "Pluie de Météores");
        text(map, "desc_shield", "Nenhum clã pode declarar siege contra vocês por {0}h.",
                "No clan can declare a siege on you for {0}h.", "Ningún clan puede declararles asedio durante {0}h.",
                "Aucun clan ne peut vous assiéger pendant {0}h.");
        text(map, "desc_clan_resources", "Cada membro online do clã recebe {0}.",
                "Every online clan member receives {0}.", "Cada miembro en línea del clan recibe {0}.",
                "Chaque membre en ligne du clan reçoit {0}.");
        text(map, "desc_script", "Um desejo especial preparado pelo servidor.", "A special wish prepared by the server.",
                "Un deseo especial preparado por el servidor.", "Un vœu spécial préparé par le serveur.");
        text(map, "desc_caches_n", "{0} tesouros disputáveis pelo mundo • {1} Zeni + {2} Essências cada • {3} min",
                "{0} contested treasures across the world • {1} Zeni + {2} Essences each • {3} min",
                "{0} tesoros en disputa por el mundo • {1} Zeni + {2} Esencias cada uno • {3} min",
                "{0} trésors disputés dans le monde • {1} Zeni + {2} Essences chacun • {3} min");
        text(map, "effect_already_active", "Este efeito já está ativo.", "This effect is already active.",
                "Este efecto ya está activo.", "Cet effet est déjà actif.");
        text(map, "base_core_required", "Um Base Core do seu clã é necessário.", "Your clan needs a Base Core.",
                "Tu clan necesita un Base Core.", "Votre clan doit posséder un Base Core.");
        text(map, "clan_permission_required", "Sem permissão para escolher um desejo de clã.", "Missing permission to choose a clan wish.",
                "Sin permiso para elegir un deseo de clan.", "Permission requise pour choisir un vœu de clan.");
        text(map, "siege_active", "Indisponível durante o cerco.", "Unavailable during siege.", "No disponible durante el asedio.", "Indisponible pendant le siège.");
        text(map, "reward_provider_missing", "Provedor de recompensas indisponível.", "Reward provider unavailable.",
                "Proveedor de recompensas no disponible.", "Fournisseur de récompenses indisponible.");
        text(map, "providers_unavailable", "Integração indisponível.", "Integration unavailable.", "Integración no disponible.", "Intégration indisponible.");
        // Merges the texts supplied by ChampionsDragonApi under the same "@" prefix, each
        // locale-to-text pair becoming one property. An API key that was already added above
        // replaces the built-in text, and keys written after this loop, such as the phase and
        // label texts, replace an API text of the same name.
        ChampionsDragonApi.translations().forEach((key, values) -> {
            JsonObject value = new JsonObject();
            values.forEach(value::addProperty);
            map.add("@"+key, value);
        });
        // Each row holds the key suffix followed by the pt_br, en_us, es_es and fr_fr texts. They
        // make the phase_ keys that open builds from the phase name, such as phase_selection.
        for (String[] phase : new String[][] {
                {"dormant","Dormância","Dormant","Dormancia","Dormance"},
                {"surge","Surgimento • regiões públicas","Surge • public regions","Aparición • regiones públicas","Apparition • régions publiques"},
                {"hunt","Caçada em andamento","Hunt in progress","Cacería en curso","Chasse en cours"},
                {"ritual","Invocação • proteja o invocador","Invocation • protect the summoner","Invocación • protege al invocador","Invocation • protégez l'invocateur"},
                {"selection","Escolha um desejo • você ainda está vulnerável","Choose one wish • you are still vulnerable","Elige un deseo • sigues siendo vulnerable","Choisissez un vœu • vous restez vulnérable"}
        }) text(map, "phase_"+phase[0], phase[1], phase[2], phase[3], phase[4]);
        // Labels and values for the lines built in details: the lbl_ keys are labels, and the
        // who_, time_ and rule_ keys are values chosen by category or duration.
        text(map, "lbl_get", "O QUE VOCÊ RECEBE", "WHAT YOU GET", "LO QUE RECIBES", "CE QUE VOUS RECEVEZ");
        text(map, "lbl_who", "QUEM RECEBE", "WHO GETS IT", "QUIÉN LO RECIBE", "QUI LE REÇOIT");
        text(map, "lbl_time", "DURAÇÃO", "DURATION", "DURACIÓN", "DURÉE");
        text(map, "lbl_rule", "REGRAS", "RULES", "REGLAS", "RÈGLES");
        text(map, "who_personal", "Você", "You", "Tú", "Vous");
        text(map, "who_clan", "Você e o seu clã", "You and your clan", "Tú y tu clan", "Vous et votre clan");
        text(map, "who_world", "O mundo inteiro disputa", "The whole world competes", "Todo el mundo compite", "Le monde entier se dispute");
        text(map, "time_now", "Imediato", "Instant", "Inmediato", "Immédiat");
        // time_h and time_min take the number as {0}; details passes it as the first | argument.
        text(map, "time_h", "{0} h", "{0} h", "{0} h", "{0} h");
        text(map, "time_min", "{0} min", "{0} min", "{0} min", "{0} min");
        // rule_<category> serves a single slot. rule_<category>_n is used when the service reports
        // more than one wish slot, with the slot count as {0}.
        text(map, "rule_personal", "Um desejo por invocação. Não pode ser desfeito.", "One wish per summoning. It cannot be undone.",
                "Un deseo por invocación. No se puede deshacer.", "Un vœu par invocation. Irréversible.");
        text(map, "rule_clan", "Só quem tem permissão no clã pode pedir. Não pode ser desfeito.",
                "Only clan members with permission can choose it. It cannot be undone.",
                "Solo quien tiene permiso en el clan puede pedirlo. No se puede deshacer.",
                "Réservé aux membres autorisés du clan. Irréversible.");
        text(map, "clan_fury", "Fúria do Clã", "Clan Fury", "Furia del Clan", "Fureur du Clan");
        text(map, "desc_clan_tp", "+{0}% de TP de todas as fontes para os membros do seu clã por {1} h",
                "+{0}% TP from every source for your clan members for {1} h",
                "+{0}% de TP de todas las fuentes para los miembros de tu clan durante {1} h",
                "+{0} % de TP de toutes les sources pour les membres de votre clan pendant {1} h");
        text(map, "shenlong_hunt", "Caçada de Shenlong", "Shenlong's Hunt", "Cacería de Shenlong", "Chasse de Shenlong");
        // Four placeholders filled by description's crystal_hunt branch; {1} is the hold time in
        // whole minutes.
        text(map, "desc_crystal_hunt", "Um Cristal de Shenlong cai no mapa por {0} min. Quem o segurar {1} min seguidos leva {2} Zeni + {3} Essências. Seu clã sabe onde 1 min antes.",
                "A Shenlong Crystal falls somewhere for {0} min. Whoever holds it {1} min in a row wins {2} Zeni + {3} Essences. Your clan learns where 1 min early.",
                "Un Cristal de Shenlong cae en el mapa durante {0} min. Quien lo sostenga {1} min seguidos gana {2} Zeni + {3} Esencias. Tu clan sabe dónde 1 min antes.",
                "Un Cristal de Shenlong tombe sur la carte pendant {0} min. Qui le garde {1} min d'affilée gagne {2} Zeni + {3} Essences. Votre clan sait où 1 min plus tôt.");
        // wish_recently_used takes the day count as {0}; open supplies it from
        // DragonBoons.repeatDays.
        text(map, "wish_recently_used", "Você já pediu este desejo nos últimos {0} dias.", "You already got this wish in the last {0} days.",
                "Ya pediste este deseo en los últimos {0} días.", "Vous avez déjà obtenu ce vœu ces {0} derniers jours.");
        text(map, "rule_world", "Um evento mundial por vez. Todos podem disputar.",
                "One world event at a time. Everyone may compete.", "Un evento mundial a la vez. Todos pueden competir.",
                "Un événement mondial à la fois. Tout le monde peut participer.");
        // Ball location texts chosen in menu by where each ball is. where_ground gets the rounded
        // distance and where_carried gets the holder's name.
        text(map, "where_ground", "no chão, a {0} m do santuário", "on the ground, {0} m from the shrine", "en el suelo, a {0} m del santuario", "au sol, à {0} m du sanctuaire");
        text(map, "where_carried", "com {0}", "carried by {0}", "con {0}", "portée par {0}");
        text(map, "where_container", "guardada num baú", "stored in a chest", "guardada en un cofre", "rangée dans un coffre");
        text(map, "where_ritual", "no santuário", "at the shrine", "en el santuario", "au sanctuaire");
        text(map, "where_falling", "caindo do céu", "falling from the sky", "cayendo del cielo", "tombant du ciel");
        text(map, "porunga_gallery", "ESCOLHA ATÉ {0} DESEJOS", "CHOOSE UP TO {0} WISHES", "ELIGE HASTA {0} DESEOS", "CHOISISSEZ JUSQU'À {0} VŒUX");
        text(map, "fortune_namek", "Fortuna de Namek", "Fortune of Namek", "Fortuna de Namek", "Fortune de Namek");
        text(map, "guru_awakening", "Despertar do Grande Patriarca", "Awakening of the Grand Elder",
                "Despertar del Gran Patriarca", "Éveil du Grand Doyen");
        text(map, "namek_arsenal", "Arsenal de Namek", "Arsenal of Namek", "Arsenal de Namek", "Arsenal de Namek");
        text(map, "namek_portals", "Portais de Namek", "Gates of Namek", "Portales de Namek", "Portails de Namek");
        text(map, "porunga_shield", "Escudo de Porunga", "Porunga's Shield", "Escudo de Porunga", "Bouclier de Porunga");
        text(map, "clan_treasure", "Tesouro do clã", "Clan Treasure", "Tesoro del clan", "Trésor du clan");
        text(map, "namek_sanctuary", "Santuário de Namek", "Namek Sanctuary", "Santuario de Namek", "Sanctuaire de Namek");
        text(map, "namek_rain", "Chuva de Namek", "Namekian Rain", "Lluvia de Namek", "Pluie de Namek");
        text(map, "desc_refill_clan", "Enche o Base Core do clã: até {0} h de energia. Indisponível em cerco.",
                "Fills your clan's Base Core: up to {0}h of energy. Unavailable during siege.",
                "Llena el Base Core del clan: hasta {0} h de energía. No disponible en asedio.",
                "Remplit le Base Core du clan : jusqu'à {0} h d'énergie. Indisponible en siège.");
        text(map, "desc_namek_arsenal", "15 chaves de armas; cada uma sorteia o seu tier. Retire na caixa de recompensas.",
                "15 weapon keys, each rolling its own tier. Claim them from your reward inbox.",
                "15 llaves de armas; cada una sortea su tier. Recógelas en las recompensas.",
                "15 clés d'armes, chacune tire son palier. À récupérer dans les récompenses.");
        text(map, "desc_namek_portals", "15 chaves de rift; cada uma sorteia o seu rift. Retire na caixa de recompensas.",
                "15 rift keys, each rolling its own rift. Claim them from your reward inbox.",
                "15 llaves de rift; cada una sortea su rift. Recógelas en las recompensas.",
                "15 clés de faille, chacune tire sa faille. À récupérer dans les récompenses.");
        // The _n rule variants take the number of wish slots as {0}.
        text(map, "rule_personal_n", "Até {0} desejos por invocação. Não pode ser desfeito.",
                "Up to {0} wishes per summoning. It cannot be undone.", "Hasta {0} deseos por invocación. No se puede deshacer.",
                "Jusqu'à {0} vœux par invocation. Irréversible.");
        text(map, "rule_clan_n", "Só quem tem permissão no clã pode pedir. Até {0} desejos por invocação; não pode ser desfeito.",
                "Only clan members with permission can choose it. Up to {0} wishes per summoning; it cannot be undone.",
                "Solo quien tiene permiso en el clan puede pedirlo. Hasta {0} deseos por invocación; no se puede deshacer.",
                "Réservé aux membres autorisés du clan. Jusqu'à {0} vœux par invocation ; irréversible.");
        text(map, "rule_world_n", "Só 1 desejo de Disputa no mundo por invocação. Todos podem disputar.",
                "Only 1 world contest wish per summoning. Everyone may compete.",
                "Solo 1 deseo de disputa mundial por invocación. Todos pueden competir.",
                "Un seul vœu de compétition mondiale par invocation. Tout le monde peut participer.");
        // Five placeholders, filled in description's clan_resources branch: the pool range, the
        // member cap, the minimum online count, the clan age value and the per-member resources
        // label.
        text(map, "desc_clan_pool", "Fundo do clã: {0} Zeni, dividido entre os membros online (até {1} cada; {2}+ online, {3} h de clã, 1 por IP) + {4} cada.",
                "Clan fund: {0} Zeni split among online members (up to {1} each; {2}+ online, {3} h in the clan, 1 per IP) + {4} each.",
                "Fondo del clan: {0} Zeni repartido entre los miembros en línea (hasta {1} c/u; {2}+ en línea, {3} h en el clan, 1 por IP) + {4} c/u.",
                "Fonds du clan : {0} Zeni partagé entre les membres en ligne (jusqu'à {1} chacun ; {2}+ en ligne, {3} h dans le clan, 1 par IP) + {4} chacun.");
        text(map, "clan_too_few_online", "Poucos membros do clã online e com tempo de clã para o Fundo.",
                "Not enough eligible clan members online for the Fund.",
                "No hay suficientes miembros del clan en línea y con antigüedad para el Fondo.",
                "Pas assez de membres du clan en ligne et anciens pour le Fonds.");
        text(map, "one_world_wish", "Só 1 desejo de Disputa no mundo por invocação.",
                "Only 1 world contest wish per summoning.", "Solo 1 deseo de disputa mundial por invocación.",
                "Un seul vœu de compétition mondiale par invocation.");
        text(map, "same_effect_twice", "Esse efeito já está no outro desejo.",
                "That effect is already in the other wish.", "Ese efecto ya está en el otro deseo.",
                "Cet effet est déjà dans l'autre vœu.");
        text(map, "duplicate_wish", "Esse desejo já está na outra vaga.",
                "That wish is already in the other slot.", "Ese deseo ya está en la otra casilla.",
                "Ce vœu est déjà dans l'autre emplacement.");
        text(map, "namek_hill", "Rei da Colina Namek", "King of the Namek Hill", "Rey de la Colina de Namek", "Roi de la Colline de Namek");
        text(map, "namek_fake_balls", "Corrida das Esferas Falsas", "Fake Dragon Ball Race",
                "Carrera de las Esferas Falsas", "Course aux Fausses Boules");
        text(map, "ginyu_hunt", "Caçada ao Guerreiro Ginyu", "Ginyu Hunt",
                "Cacería del Guerrero Ginyu", "Chasse au Guerrier Ginyu");
        text(map, "desc_namek_hill",
                "Uma colina marcada por {0} min: vence o clã que ficar mais tempo sozinho nela. {1} Zeni + {2} Essências para quem ficou.",
                "A marked hill for {0} min: the clan that holds it alone the longest wins. {1} Zeni + {2} Essences for those who stayed.",
                "Una colina marcada durante {0} min: gana el clan que la ocupe solo más tiempo. {1} Zeni + {2} Esencias para quien se quedó.",
                "Une colline marquée pendant {0} min : le clan qui la tient seul le plus longtemps gagne. {1} Zeni + {2} Essences pour ceux qui sont restés.");
        text(map, "desc_namek_fake_balls",
                "{0} esferas pelo mapa por {1} min; só uma é verdadeira. Leve-a ao santuário: {2} Zeni + {3} Essências.",
                "{0} balls across the map for {1} min; only one is real. Bring it to the shrine: {2} Zeni + {3} Essences.",
                "{0} esferas por el mapa durante {1} min; solo una es verdadera. Llévala al santuario: {2} Zeni + {3} Esencias.",
                "{0} boules sur la carte pendant {1} min ; une seule est vraie. Rapportez-la au sanctuaire : {2} Zeni + {3} Essences.");
        text(map, "desc_ginyu_hunt",
                "O Ginyu foge pelo mapa por {0} min e troca de corpo com quem chegar perto. Golpe final: {1} Zeni + {2} Essências.",
                "Ginyu flees across the map for {0} min and swaps bodies with whoever gets close. Final blow: {1} Zeni + {2} Essences.",
                "Ginyu huye por el mapa durante {0} min y cambia de cuerpo con quien se acerque. Golpe final: {1} Zeni + {2} Esencias.",
                "Ginyu fuit à travers la carte pendant {0} min et échange son corps avec qui s'approche. Coup final : {1} Zeni + {2} Essences.");
        text(map, "world_event_active", "Já há um evento mundial em andamento.",
                "A world event is already running.", "Ya hay un evento mundial en curso.",
                "Un événement mondial est déjà en cours.");
        text(map, "namek_soul_keys", "Chaves de Almas de Namek", "Soul Keys of Namek",
                "Llaves de Almas de Namek", "Clés d'âmes de Namek");
        text(map, "namek_soul_gift", "Alma de Porunga", "Soul of Porunga",
                "Alma de Porunga", "Âme de Porunga");
        text(map, "namek_rebirth", "Renascimento de Namek", "Rebirth of Namek",
                "Renacimiento de Namek", "Renaissance de Namek");
        text(map, "namek_redistribution", "Realocação de Namek", "Reallocation of Namek",
                "Reasignación de Namek", "Réattribution de Namek");
        text(map, "namek_pure_heart", "Coração Puro de Namek", "Pure Heart of Namek",
                "Corazón Puro de Namek", "Cœur Pur de Namek");
        text(map, "namek_prosperity", "Prosperidade de Namek", "Prosperity of Namek",
                "Prosperidad de Namek", "Prospérité de Namek");
        text(map, "namek_clan_fury", "Fúria do Clã de Namek", "Clan Fury of Namek",
                "Furia del Clan de Namek", "Fureur du Clan de Namek");
        text(map, "namek_world_challenge", "Boss Mundial de Porunga", "Porunga's World Boss",
                "Jefe mundial de Porunga", "Boss mondial de Porunga");
        text(map, "porunga_hunt", "Caçada de Porunga", "Porunga's Hunt",
                "Cacería de Porunga", "Chasse de Porunga");
        text(map, "desc_namek_soul_keys",
                "{0} chaves de almas; cada uma sorteia a sua maestria. Retire na caixa de recompensas.",
                "{0} soul keys, each rolling its own mastery. Claim them from your reward inbox.",
                "{0} llaves de almas; cada una sortea su maestría. Recógelas en las recompensas.",
                "{0} clés d'âmes, chacune tire sa maîtrise. À récupérer dans les récompenses.");
        text(map, "desc_namek_soul_gift",
                "Receba uma alma aleatória de tier {0} ou superior, sorteada entre as almas disponíveis.",
                "Receive a random soul of tier {0} or higher, drawn among the available souls.",
                "Recibe un alma aleatoria de tier {0} o superior, sorteada entre las almas disponibles.",
                "Recevez une âme aléatoire de palier {0} ou supérieur, tirée parmi les âmes disponibles.");
        text(map, "desc_namek_world_challenge",
                "Inicia uma disputa pública contra um Boss Mundial, com os avisos e as recompensas do evento mundial. O boss e o lugar são sorteados pelo servidor.",
                "Starts a public World Boss challenge with the world event's notices and rewards. The server picks the boss and the place.",
                "Inicia una disputa pública contra un jefe mundial, con los avisos y premios del evento. El servidor sortea el jefe y el lugar.",
                "Lance une compétition publique contre un boss mondial, avec les annonces et récompenses de l'événement. Le serveur tire le boss et le lieu.");
        // Five placeholders filled by namekExtraDescription: minutes, hold seconds, zeni label,
        // essences and clan head-start seconds.
        text(map, "desc_porunga_hunt",
                "Um Cristal de Porunga cai no mapa por {0} min. Quem o segurar {1} s seguidos leva {2} Zeni + {3} Essências. Seu clã sabe onde {4} s antes.",
                "A Porunga Crystal falls somewhere for {0} min. Whoever holds it {1} s in a row wins {2} Zeni + {3} Essences. Your clan learns where {4} s early.",
                "Un Cristal de Porunga cae en el mapa durante {0} min. Quien lo sostenga {1} s seguidos gana {2} Zeni + {3} Esencias. Tu clan sabe dónde {4} s antes.",
                "Un Cristal de Porunga tombe sur la carte pendant {0} min. Qui le garde {1} s d'affilée gagne {2} Zeni + {3} Essences. Votre clan sait où {4} s plus tôt.");
        return map;
    }

    /**
     * Locale code used to pick a translation. A non-blank dmz_champions_language string in the
     * player's persistent data wins over the client language. The result is lower-cased and every
     * - becomes _, so "en-US" becomes "en_us", which matches the keys written by text.
     */
    static String locale(ServerPlayer player) {
        String forced = player.getPersistentData().m_128461_("dmz_champions_language");
        String value = forced.isBlank() ? player.getLanguage() : forced;
        return value.toLowerCase(Locale.ROOT).replace('-', '_');
    }

    static String resolve(String value, JsonObject translations, String locale) {
        if (value == null || !value.startsWith("@")) return value == null ? "" : value;
        // The split is on a literal |, so every | in the value starts a new argument.
        String[] parts = value.split("\\|");
        JsonObject entry = translations.has(parts[0]) && translations.get(parts[0]).isJsonObject()
                ? translations.getAsJsonObject(parts[0]) : null;
        String result = entry == null ? parts[0].substring(1)
                : entry.has(locale) ? entry.get(locale).getAsString()
                : entry.has("pt_br") ? entry.get("pt_br").getAsString() : parts[0].substring(1);
        // Arguments beyond the placeholders are ignored, and a placeholder without an argument
        // stays as a literal {n}.
        for (int i = 1; i < parts.length; i++) result = result.replace("{" + (i - 1) + "}", parts[i]);
        return result;
    }

    /**
     * Localized text for a single key in the player's locale; the whole translation table is
     * rebuilt on every call.
     */
    public static String title(ServerPlayer player, String key) {
        return resolve("@" + key, translations(), locale(player));
    }

    /**
     * Single-slot form of details, which always uses the plain rule_ text.
     */
    private static List<String> details(DragonCycle.Wish wish, String locale, JsonObject translations) {
        return details(wish, locale, translations, 1);
    }

    /**
     * Builds three "label|value" lines: who receives the wish, how long it lasts and its rule.
     * selections above 1 switches to the _n rule text, with the slot count as its argument.
     */
    private static List<String> details(DragonCycle.Wish wish, String locale, JsonObject translations,
            int selections) {
        List<String> values = new ArrayList<>();
        values.add(resolve("@lbl_who", translations, locale) + "|"
                + resolve("@who_" + wish.category(), translations, locale));
        // Duration text: 0 or less is instant. An hour or more shows whole hours, truncated; below
        // an hour it shows whole minutes with a floor of 1. Examples: 5_400_000 ms gives "1 h",
        // 90_000 ms gives "1 min", and 30_000 ms also gives "1 min".
        long duration = wish.durationMillis();
        String time = duration <= 0 ? resolve("@time_now", translations, locale)
                : duration >= 3_600_000L
                ? resolve("@time_h|" + duration / 3_600_000L, translations, locale)
                : resolve("@time_min|" + Math.max(1L, duration / 60_000L), translations, locale);
        values.add(resolve("@lbl_time", translations, locale) + "|" + time);
        values.add(resolve("@lbl_rule", translations, locale) + "|"
                + resolve(selections > 1 ? "@rule_"+wish.category()+"_n|"+selections
                : "@rule_"+wish.category(), translations, locale));
        return values;
    }

    /**
     * Converts the built JSON into the show API model. JSON entries are mapped in order, with
     * title, description and disabledReason resolved for the player's locale; an entry whose id
     * matches no configured wish gets no detail lines. The model also carries ball locations,
     * grant history lines, the selecting flag, the remaining selection time, the rest time and the
     * slot count.
     */
    private static ChampionsDragonShowApi.Menu menu(DragonCycleService dragons,
                                                    ServerPlayer player, DragonCycle.State state,
                                                    JsonObject json, JsonObject translations) {
        String locale = locale(player);
        long now = System.currentTimeMillis();
        // Slot count from the service. It also feeds details, so more than one slot switches the
        // rule texts to their _n form.
        int slots = dragons.wishSlots(state.config().id());
        List<ChampionsDragonShowApi.Entry> entries = new ArrayList<>();
        // Index of configured wishes by id; a duplicate id keeps the last wish.
        Map<String,DragonCycle.Wish> wishes = new HashMap<>();
        for (DragonCycle.Wish wish : state.config().wishes()) wishes.put(wish.id(), wish);
        for (JsonElement element : json.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            // Reads only the first action, because open builds exactly one choose action per
            // entry.
            JsonObject action = entry.getAsJsonArray("actions").get(0).getAsJsonObject();
            DragonCycle.Wish wish = wishes.get(entry.get("id").getAsString());
            entries.add(new ChampionsDragonShowApi.Entry(entry.get("id").getAsString(),
                    entry.get("category").getAsString(), resolve(entry.get("title").getAsString(), translations, locale),
                    resolve(entry.get("description").getAsString(), translations, locale),
                    entry.get("icon").getAsString(), action.get("enabled").getAsBoolean(),
                    resolve(action.get("disabledReason").getAsString(), translations, locale),
                    wish == null ? List.of() : details(wish, locale, translations, slots)));
        }
        // Selecting needs the SELECTION phase, a ritual, and this player as the ritual's player.
        // Only then is a remaining time reported, with a floor of 0.
        boolean selecting = state.phase() == DragonCycle.Phase.SELECTION
                && state.ritual() != null && state.ritual().player().equals(player.m_20148_());
        long ritualRemaining = selecting ? Math.max(0L, state.ritual().selectUntil() - now) : 0L;
        // Distances are measured from the ritual's shrine when a ritual exists, otherwise from the
        // service's shrine for the config.
        DragonCycle.Position shrine = state.ritual() != null ? state.ritual().shrine()
                : dragons.shrine(state.config().id());
        List<ChampionsDragonShowApi.Ball> balls = new ArrayList<>();
        for (DragonCycle.Ball ball : state.balls()) {
            String kind;
            String location;
            // The holder string's prefix picks the ball's kind. The checks run in order, so a
            // carried, stored or ritual ball is never reported as falling, even while the service
            // reports falling.
            String holder = ball.holder();
            if (holder.startsWith("player:")) {
                kind = "carried";
                // substring(7) strips the "player:" prefix and passes the rest to playerName.
                location = resolve("@where_carried|" + dragons.playerName(holder.substring(7)), translations, locale);
            } else if (holder.startsWith("container:")) {
                kind = "container";
                location = resolve("@where_container", translations, locale);
            } else if (holder.equals("ritual")) {
                kind = "ritual";
                location = resolve("@where_ritual", translations, locale);
            } else if (dragons.falling(state.config().id(), now) || holder.startsWith("release:")) {
                kind = "falling";
                location = resolve("@where_falling", translations, locale);
            } else {
                kind = "ground";
                // Straight-line distance to the shrine, rounded to whole metres, or 0 when there
                // is no shrine.
                long distance = shrine == null ? 0L : Math.round(Math.sqrt(ball.position().distanceSquared(shrine)));
                // distance rounded down to steps of 50 m
                long rounded = distance / 50L * 50L;
                // Example: 137 m gives 100 and 49 m gives 0, so the text is resolved from
                // "@where_ground|100" or "@where_ground|0".
                location = resolve("@where_ground|" + rounded, translations, locale);
            }
            balls.add(new ChampionsDragonShowApi.Ball(ball.star(), kind, location));
        }
        // The history shows at most five lines, newest first, walking the grants list from its
        // end.
        List<String> grants = new ArrayList<>();
        // The config's zone must be a valid zone id, because ZoneId.of throws otherwise.
        ZoneId zone = ZoneId.of(state.config().zone());
        DateTimeFormatter format =
                DateTimeFormatter.ofPattern("dd/MM HH:mm");
        List<DragonCycle.Grant> values = state.grants();
        // The loop stops once five lines exist, and a merged group counts as one line.
        for (int i = values.size() - 1; i >= 0 && grants.size() < 5; i--) {
            DragonCycle.Grant grant = values.get(i);
            // Title of the newest grant for this line; older grants from the same batch are
            // prepended to it below.
            String wishTitle = resolve("@"+grant.wish().id(), translations, locale);
            // grants made together by the same player share one line
            while (i > 0 && values.get(i - 1).created() == grant.created()
                    && values.get(i - 1).player().equals(grant.player()))
                wishTitle = resolve("@"+values.get(--i).wish().id(), translations, locale)
                        + " + " + wishTitle;
            // Example: grants A, B and C, where B and C share a created time and a player, give
            // the line "dd/MM HH:mm | name | B + C" and then a separate line for A. Merging moves
            // i past the merged grants, so they are not listed again.
            grants.add(format.format(Instant.ofEpochMilli(grant.created()).atZone(zone))
                    + " | " + dragons.playerName(grant.player().toString()) + " | "
                    + wishTitle);
        }
        // grants carries the rendered lines; slots is the service's wish slot count.
        return new ChampionsDragonShowApi.Menu(state.config().id(), selecting, ritualRemaining,
                entries, balls, dragons.restMillis(state, now), grants, slots);
    }

    /**
     * Turns a wish result code into a message. Any code except wish_recently_used maps to
     * championscore.dragon.<code>. For wish_recently_used it takes the longest repeat interval
     * among the chosen personal wishes that DragonBoons still reports as recently used. With no
     * running core there are no boons, so every chosen personal wish's interval counts. Example:
     * two blocked personal wishes with 3 and 7 days give 7.
     */
    static Component resultMessage(ServerPlayer player,
            String result, List<DragonCycle.Wish> chosen) {
        if (!result.equals("wish_recently_used")) {
            return ChampionsDragonApi.message(player, "championscore.dragon."+result);
        }
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        DragonBoons boons = core == null ? null : core.dragonBoons();
        int days = 0;
        for (DragonCycle.Wish wish : chosen) {
            // Clan and world wishes never add to the day count.
            if (!wish.category().equals("personal")) continue;
            int interval = DragonBoons.repeatDays(wish);
            if (boons == null || "wish_recently_used".equals(boons.recentPersonal(
                    player.m_20148_(), DragonBoons.cooldownKey(wish), interval))) {
                days = Math.max(days, interval);
            }
        }
        // Math.max keeps the count at 1 or more when no personal wish matched.
        return ChampionsDragonApi.message(player, "championscore.dragon.wish_recently_used",
                Math.max(1, days));
    }

    /**
     * Direct choice by entry id, outside the portal callback. The state is the one whose ritual
     * belongs to this player; if several match, the last in repository order wins. Returns
     * ritual_required without such a state, invalid for an unknown id, or targets after opening
     * the core picker. Otherwise it returns the service's result code, which also goes to the
     * player as a message.
     */
    public static String choose(ServerPlayer player, String entryId) {
        DragonCycleService dragons = ChampionsCoreServer.get().dragons();
        DragonCycle.State state = null;
        for (DragonCycle.State value : dragons.repository().all())
            if (value.ritual() != null && value.ritual().player().equals(player.m_20148_())) state = value;
        if (state == null) return "ritual_required";
        DragonCycle.Wish selected = state.config().wishes().stream()
                .filter(value -> value.id().equals(entryId)).findFirst().orElse(null);
        if (selected == null) return "invalid";
        if (DragonCycle.needsTarget(selected)) {
            openTargets(dragons, player, state, selected, translations());
            return "targets";
        }
        String result = dragons.wish(player, state.config().id(), entryId, "");
        player.m_213846_(resultMessage(player, result, List.of(selected)));
        if (result.equals("success") && selected.effect().equals("caches"))
            player.m_213846_(ChampionsDragonApi.message(player, ChampionsDragonApi.setKey(
                    state.config().id(), "championscore.dragon.caches_preparing")));
        return result;
    }

    /**
     * Several wishes in one call. A null or empty list is invalid, and a single id goes through
     * choose, so a target wish still opens the picker there. Two or more ids go to wishAll with an
     * empty target.
     */
    public static String chooseAll(ServerPlayer player, List<String> entryIds) {
        if (entryIds == null || entryIds.isEmpty()) return "invalid";
        if (entryIds.size() == 1) return choose(player, entryIds.get(0));
        DragonCycleService dragons = ChampionsCoreServer.get().dragons();
        DragonCycle.State state = null;
        for (DragonCycle.State value : dragons.repository().all())
            if (value.ritual() != null && value.ritual().player().equals(player.m_20148_())) state = value;
        if (state == null) return "ritual_required";
        String result = dragons.wishAll(player, state.config().id(), entryIds, "");
        // The message considers the configured wishes whose id is in the list, so ids that match
        // no wish add nothing to the day count.
        player.m_213846_(resultMessage(player, result, state.config().wishes().stream()
                .filter(wish -> entryIds.contains(wish.id())).toList()));
        if (result.equals("success")) {
            DragonCycle.Config config = state.config();
            // One caches message after success, even when several caches wishes were chosen.
            if (entryIds.stream().anyMatch(id -> config.wishes().stream()
                    .anyMatch(wish -> wish.id().equals(id) && wish.effect().equals("caches"))))
                player.m_213846_(ChampionsDragonApi.message(player,
                        ChampionsDragonApi.setKey(config.id(), "championscore.dragon.caches_preparing")));
        }
        return result;
    }

    /**
     * Unregisters and removes the player's portal registration; a player without one is left as
     * is.
     */
    public static void forget(UUID playerId) {
        String old = REGISTRATIONS.remove(playerId);
        if (old != null) ChampionsPortalScriptApi.unregister(old);
    }

    /** Closes an open dragon UI session of the player, if one is registered here, and drops the registration. */
    public static void forgetAndClose(ServerPlayer player) {
        if (player == null) return;
        // The session is closed only when this class tracks a registration for the player and the
        // active session type has the championscore namespace and a dragon_ path, like the ids
        // registered here. The registration is dropped in every case.
        boolean tracked = REGISTRATIONS.containsKey(player.m_20148_());
        UiSession active = ChampionsCoreServer.get().uiSessions().active(player);
        if (tracked && active != null && active.type().m_135827_().equals("championscore")
                && active.type().m_135815_().startsWith("dragon_")) {
            ChampionsCoreServer.get().uiSessions().close(player, "dragon_ritual_ended");
        }
        forget(player.m_20148_());
    }

    static String namekExtraDescription(DragonCycle.Wish wish) {
        return switch (wish.id()) {
            case "namek_soul_keys" ->
                "@desc_namek_soul_keys|" + wish.intParam("count", 15, 1, 64);
            case "namek_soul_gift" ->
                wish.intParam("min_rarity", 1, 1, 6) > 1
                ? "@desc_namek_soul_gift|" + wish.intParam("min_rarity", 1, 1, 6)
                : "@desc_soul_gift";
            case "namek_rebirth" -> "@desc_rebirth";
            case "namek_redistribution" -> "@desc_redistribution";
            case "namek_world_challenge" ->
                "@desc_namek_world_challenge";
            // porunga_hunt fills desc_porunga_hunt's {0} to {4} in order: duration in whole
            // minutes with a floor of 1, hold seconds, zeni label, essences and clan head-start
            // seconds.
            case "porunga_hunt" ->
                "@desc_porunga_hunt|" + Math.max(1L, wish.durationMillis() / 60_000L)
                + "|" + wish.secondsParam("hold_seconds", 180L, 10L, 1800L)
                + "|" + zeniLabel(wish, 1) + "|" + amount(wish.essences())
                + "|" + wish.secondsParam("clan_head_start", 60L, 0L, 600L);
            default -> null;
        };
    }

    private static String description(DragonCycle.Wish wish) {
        if (wish.param("description", "").isBlank()) {
            String namek = namekExtraDescription(wish);
            if (namek != null) return namek;
        }
        // These ids map straight to their own desc_ key, so namek_arsenal gives
        // "@desc_namek_arsenal".
        if (Set.of("rebirth","redistribution","soul_gift","weapon_keys","soul_keys","rift_keys","world_challenge","namek_arsenal","namek_portals").contains(wish.id())
                && wish.param("description","").isBlank()) return "@desc_"+wish.id();
        String custom = wish.param("description", "");
        if (!custom.isBlank()) return "@"+custom;
        return switch (wish.effect()) {
            // Minute counts truncate and have a floor of 1: 150_000 ms gives 2, and 20_000 ms
            // gives 1.
            case "namek_hill" -> "@desc_namek_hill|" + Math.max(1L, wish.durationMillis() / 60_000L)
                    + "|" + zeniLabel(wish, 1) + "|" + amount(wish.essences());
            case "namek_fake_balls" -> "@desc_namek_fake_balls|" + wish.intParam("count", 22, 2, 40)
                    + "|" + Math.max(1L, wish.durationMillis() / 60_000L)
                    + "|" + zeniLabel(wish, 1) + "|" + amount(wish.essences());
            case "ginyu_hunt" -> "@desc_ginyu_hunt|" + Math.max(1L, wish.durationMillis() / 60_000L)
                    + "|" + zeniLabel(wish, 1) + "|" + amount(wish.essences());
            case "resources" -> "@desc_resources|" + zeniLabel(wish, 1)
                    + "|" + amount(wish.essences());
            // Hours truncate with no floor: 5_400_000 ms shows 1, and anything under an hour shows
            // 0.
            case "siege_immunity" -> "@desc_shield|" + (wish.durationMillis() / 3_600_000L);
            // Without a pool_zeni range from the API, the plain per-member text is used. With one,
            // the pool text gets the min–max pool, the member cap, the minimum online count, the
            // clan_age_hours value as secondsParam reads it, and the per-member resources.
            case "clan_resources" -> ChampionsDragonApi.zeniRange(wish, "pool_zeni") == null
                    ? "@desc_clan_resources|" + resourcesLabel(wish)
                    : "@desc_clan_pool|"
                    + amount(wish.param("pool_zeni_min", "0")) + "–"
                    + amount(wish.param("pool_zeni_max", "0")) + "|"
                    + amount(wish.param("member_cap", "4000000")) + "|"
                    + wish.intParam("min_online", 3, 1, 50) + "|"
                    + wish.secondsParam("clan_age_hours", 24L, 0L, 8760L)
                    + "|" + resourcesLabel(wish);
            case "script" -> "@desc_script";
            case "character_recreation" -> "@desc_rebirth";
            case "attribute_reallocation" -> "@desc_redistribution";
            case "random_soul" -> wish.intParam("min_rarity", 1, 1, 6) > 1
                    ? "@desc_namek_soul_gift|" + wish.intParam("min_rarity", 1, 1, 6)
                    : "@desc_soul_gift";
            // The zeni label is divided by the cache count, so each cache shows its own share.
            // Example: count 6 and a zeni range of 6_000_000 to 12_000_000 give 1000000–2000000
            // before amount formats them.
            case "caches" -> "@desc_caches_n|" + wish.intParam("count", 6, 1, 24) + "|"
                    + zeniLabel(wish, wish.intParam("count", 6, 1, 24))
                    + "|" + amount(wish.essences())
                    + "|" + Math.max(1L, wish.durationMillis() / 60_000L);
            // Percent from the multiplier: 1.25 gives 25. Minutes truncate with no floor.
            case "training" -> "@desc_training|" + Math.round((wish.multiplier() - 1) * 100)
                    + "|" + (wish.durationMillis() / 60_000L);
            case "cosmetic" -> "@desc_cosmetic";
            // Discount percent from 1 minus the multiplier: 0.8 gives 20. Hours truncate.
            case "energy_discount" -> "@desc_discount|"
                    + Math.round((1 - wish.multiplier()) * 100) + "|"
                    + (wish.durationMillis() / 3_600_000L);
            // A target param of clan_core picks the clan Base Core text. Hours truncate.
            case "energy_refill" -> ("clan_core".equals(wish.param("target", "")) ? "@desc_refill_clan|" : "@desc_refill|")
                    + (wish.durationMillis() / 3_600_000L);
            // Percent from the multiplier, and hours with a floor of 1.
            case "clan_tp" -> "@desc_clan_tp|"
                    + Math.round((wish.multiplier() - 1) * 100) + "|"
                    + Math.max(1L, wish.durationMillis() / 3_600_000L);
            // Hold time shown in whole minutes with a floor of 1: 180 s gives 3, and 90 s gives 1.
            case "crystal_hunt" -> "@desc_crystal_hunt|"
                    + Math.max(1L, wish.durationMillis() / 60_000L) + "|"
                    + Math.max(1L, wish.secondsParam("hold_seconds", 180L,
                    10L, 1800L) / 60L)
                    + "|" + zeniLabel(wish, 1) + "|" + amount(wish.essences());
            default -> "@desc_caches|" + amount(wish.zeni()) + "|" + amount(wish.essences());
        };
    }

    // Zeni range per share, rounded down to thousands with a minimum of 1000.
    private static String zeniLabel(DragonCycle.Wish wish, int divisor) {
        // Without a range from the API, the wish's zeni value is formatted as it is.
        long[] range = ChampionsDragonApi.zeniRange(wish, "zeni");
        if (range == null) return amount(wish.zeni());
        // A divisor of 0 or less is treated as 1.
        int ways = Math.max(1, divisor);
        // Example: a range of 2_500_000 to 5_999_999 with divisor 6 gives 416_666, then 416_000,
        // and 999_999, then 999_000. A share below 1000 rounds to 0 and is lifted to 1000. Equal
        // ends show one value instead of a range.
        long low = Math.max(1_000L, range[0] / ways / 1_000L * 1_000L);
        long high = Math.max(1_000L, range[1] / ways / 1_000L * 1_000L);
        return low == high ? amount(Long.toString(low))
                : amount(Long.toString(low)) + "–" + amount(Long.toString(high));
    }

    /**
     * Joins each resource as "<amount> <type>" with " + " between them, in the iteration order of
     * the map from resourcesParam; an empty map gives an empty string.
     */
    private static String resourcesLabel(DragonCycle.Wish wish) {
        ArrayList<String> parts = new ArrayList<>();
        wish.resourcesParam("resources").forEach((type, count) ->
                parts.add(amount(count) + " " + type));
        return String.join(" + ", parts);
    }

    /**
     * Formats through the API integration when one is present; otherwise the string is returned
     * unchanged.
     */
    private static String amount(String value) {
        ChampionsDragonApi.Integration integration = ChampionsDragonApi.integration();
        return integration == null ? value : integration.formatAmount(value);
    }

    /**
     * Writes the countdown fields. In SELECTION the duration is the config's selection time and
     * the end is the ritual's selectUntil. In any other phase the duration is ritualMillis and the
     * end is the ritual start plus ritualMillis. Without a ritual the end is 0, so no time
     * remains. Example: ritualMillis 60_000 with 15_000 ms left gives durationSeconds 60.0 and
     * cooldownSeconds 15.0.
     */
    private static void timing(JsonObject menu, DragonCycle.State state) {
        boolean selection = state.phase() == DragonCycle.Phase.SELECTION;
        // eventId is the lower-case phase name, such as selection.
        menu.addProperty("eventId", state.phase().name().toLowerCase(Locale.ROOT));
        menu.addProperty("durationSeconds", (selection ? state.config().selectionMillis()
                : state.config().ritualMillis()) / 1_000.0);
        long end = state.ritual() == null ? 0 : selection ? state.ritual().selectUntil()
                : state.ritual().started() + state.config().ritualMillis();
        menu.addProperty("cooldownSeconds", Math.max(0, end - System.currentTimeMillis()) / 1_000.0);
    }

    /**
     * Default icon per effect, used when a wish has no icon param; any other effect gets the gift
     * icon.
     */
    private static String wishIcon(String effect) {
        return switch (effect) {
            case "character_recreation", "attribute_reallocation" -> "dragonminez:textures/item/champions/attributes_item.png";
            case "siege_immunity" -> "dragonminez:textures/item/champions/green_whole_crystal.png";
            case "clan_resources" -> "championscore:textures/legacy/necrotempus/textures/iconzeni.png";
            case "resources" -> "championscore:textures/legacy/necrotempus/textures/iconzeni.png";
            case "training" -> "dragonminez:textures/item/champions/attributes_item.png";
            case "cosmetic" -> "championscore:textures/legacy/necrotempus/textures/iconestrelaespecial.png";
            case "energy_discount" -> "dragonminez:textures/item/champions/green_whole_crystal.png";
            case "energy_refill" -> "championscore:textures/legacy/necrotempus/textures/iconessencia.png";
            case "clan_tp" -> "dragonminez:textures/item/champions/attributes_item.png";
            case "crystal_hunt" -> "championscore:textures/legacy/necrotempus/textures/iconestrelaespecial.png";
            default -> "dragonminez:textures/item/champions/gift01.png";
        };
    }

    /**
     * Adds one translation under "@"+key with the four locale codes that resolve looks up. pt_br
     * is also resolve's fallback when the player's locale is missing.
     */
    private static void text(JsonObject map, String key, String ptBr, String en,
                             String es, String fr) {
        JsonObject entry = new JsonObject();
        entry.addProperty("pt_br", ptBr);
        entry.addProperty("en_us", en);
        entry.addProperty("es_es", es);
        entry.addProperty("fr_fr", fr);
        map.add("@"+key, entry);
    }
}
