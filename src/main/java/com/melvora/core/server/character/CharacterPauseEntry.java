/*
 * Adds a featured pause-menu entry that opens the character roster. install first submits the JSON
 * definition and, when it is refused, logs the API's diagnosis. It then binds an action handler
 * under the same id. The handler gives the entradaPausa hook the first chance and otherwise asks
 * the running roster service to open. Any runtime failure during installation is logged instead of
 * propagated.
 */
package com.melvora.core.server.character;

import com.melvora.core.api.ChampionsPauseMenuApi;
import com.melvora.core.api.ResultCode;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Featured shortcut into the roster from the pause menu's {@code aventura} category.
 */
final class CharacterPauseEntry {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Personagens");

    /**
     * Must equal the "id" inside JSON, because the action handler is bound by this constant and
     * clicks reach it only when the two match.
     */
    static final String ID = "personagens";

    /**
     * Each "@" key used by title, subtitle, description and the action label has its four-locale
     * text in the translations block, so a renamed key must be renamed in both places.
     */
    static final String JSON = """
        {
          "id": "personagens",
          "category": "aventura",
          "before": "rifts",
          "featured": true,
          "icon": "glyph:personagens",
          "title": "@cc_personagens",
          "subtitle": "@cc_personagens_sub",
          "description": "@cc_personagens_desc",
          "action": {"type": "server", "value": "open", "label": "@cc_personagens_abrir", "close": false},
          "translations": {
            "@cc_personagens": {"pt_br": "Personagens", "en_us": "Characters", "es_es": "Personajes", "fr_fr": "Personnages"},
            "@cc_personagens_sub": {"pt_br": "{cc_personagens} slots · troque de herói", "en_us": "{cc_personagens} slots · switch heroes",
              "es_es": "{cc_personagens} ranuras · cambia de héroe", "fr_fr": "{cc_personagens} emplacements · changez de héros"},
            "@cc_personagens_desc": {
              "pt_br": "Cada personagem tem a sua raça, atributos, técnicas, missões, saga e prestígio. Inventário, clã e moedas são da conta. Ranks liberam mais slots.",
              "en_us": "Each character has its own race, stats, techniques, missions, saga and prestige. Inventory, clan and currencies belong to the account. Ranks unlock more slots.",
              "es_es": "Cada personaje tiene su raza, atributos, técnicas, misiones, saga y prestigio. El inventario, el clan y las monedas son de la cuenta. Los rangos desbloquean más ranuras.",
              "fr_fr": "Chaque personnage a sa race, ses attributs, ses techniques, ses missions, sa saga et son prestige. L'inventaire, le clan et les monnaies appartiennent au compte. Les rangs débloquent plus d'emplacements."
            },
            "@cc_personagens_abrir": {"pt_br": "Escolher personagem", "en_us": "Choose character", "es_es": "Elegir personaje", "fr_fr": "Choisir un personnage"}
          }
        }
        """;

    private CharacterPauseEntry() {}

    /** Installs the entry and its action handler. */
    static void install() {
        try {
            ResultCode contributed = ChampionsPauseMenuApi.contribute(JSON);
            if (contributed != ResultCode.SUCCESS) {
                LOGGER.warn("The pause menu entry '{}' was refused: {}", ID,
                    ChampionsPauseMenuApi.diagnoseContribution(JSON));
            }
            // The handler is bound even when the contribution was refused.
            ChampionsPauseMenuApi.onAction(ID, (player, value) -> {
                // A registered pause entry hook that reports the action handled takes precedence
                // over opening the roster through the service.
                Predicate<ServerPlayer> entry = CharacterRosterService.entradaPausa;
                // The hook is read once into a local, so a concurrent change to the static field
                // cannot null it between the check and the call.
                if (entry != null && entry.test(player)) return;
                CharacterRosterService running = CharacterRosterService.getIfRunning();
                // When no roster service is running, the click is silently ignored.
                if (running != null) running.open(player);
            });
        } catch (RuntimeException failure) {
            // Catching here means a failure in contribute or onAction leaves startup running
            // without the entry rather than aborting it.
            LOGGER.warn("Could not install the pause menu entry '{}'", ID, failure);
        }
    }
}
