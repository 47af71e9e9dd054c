package com.melvora.core.server.clan.finder;

import com.melvora.core.api.ChampionsPauseMenuApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The find-a-clan entry of the Champions pause menu.
 *
 * <p>The entry is contextual and per-player: it is shown or hidden per player
 * and its text comes from per-player placeholders. A clanless player sees
 * "Find a clan", a member who can recruit sees "Recruitment", and any other
 * clan member does not see it at all. Visibility and content are pushed through
 * {@link ChampionsPauseMenuApi#show}, {@link ChampionsPauseMenuApi#hide} and
 * {@link ChampionsPauseMenuApi#setPlaceholder} (see {@link #refresh}).</p>
 *
 * <p>If the pause menu refuses the contribution or fails, the problem is only
 * logged; the entry is optional.</p>
 */
public final class ClanFinderPause {
	private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Recrutamento");

	/** Id of the pause menu entry. */
	public static final String ID = "cla_busca";

	/** Last state we pushed per player, so {@link #refresh} only talks on a change. */
	private static final Map<UUID, String> last = new HashMap<>();

	/**
	 * True only once the card was accepted and its action wired; refresh does nothing until then.
	 */
	private static boolean installed;
	/** Set as soon as an install was attempted, whether it succeeded or not. */
	private static boolean tried;

	private ClanFinderPause() {
	}

	/**
	 * Contributes the card and wires its one action.
	 */
	public static void install() {
		// Set before the try, so an attempt that throws still counts as tried.
		tried = true;
		try {
			ResultCode contributed = ChampionsPauseMenuApi.contribute(JSON);
			if (contributed != ResultCode.SUCCESS) {
				// Not an error: the entry is optional. Log and carry on.
				LOGGER.warn("The pause menu entry '{}' was refused: {}", ID,
						ChampionsPauseMenuApi.diagnoseContribution(JSON));
				// installed stays false, so refresh never touches this player-facing entry.
				return;
			}
			// Defaults for every player; refresh() pushes the per-player values.
			ChampionsPauseMenuApi.setPlaceholder(null, "cc_cla_t", "@cc_cla_t_busca");
			ChampionsPauseMenuApi.setPlaceholder(null, "cc_cla_s", "@cc_cla_s_nova");
			ChampionsPauseMenuApi.setPlaceholder(null, "cc_cla_d", "@cc_cla_d_busca");
			ChampionsPauseMenuApi.setPlaceholder(null, "cc_cla_l", "@cc_cla_l_busca");
			// The subtitles embed these counters, so they start at "0" rather than showing an
			// unfilled placeholder.
			for (String counter : new String[] { "cc_cla_vistas", "cc_cla_propostas",
					"cc_cla_fichas", "cc_cla_interessados" }) {
				ChampionsPauseMenuApi.setPlaceholder(null, counter, "0");
			}
			ChampionsPauseMenuApi.onAction(ID, (player, value) -> {
				ClanFinderService service = ClanFinderRuntime.service();
				// A clanless player with pending offers lands directly on the offers tab.
				boolean clanless = service != null && service.clans().clanOf(player.m_20148_()) == null;
				// An empty tab opens the default one. When there is no service, clanless is false
				// and this stays empty.
				String tab = "";
				if (clanless && service != null && service.pendingOffers(player.m_20148_()) > 0) {
					tab = "offers";
				}
				ClanFinderSessions.open(player, tab);
			});
			installed = true;
		} catch (RuntimeException failure) {
			LOGGER.warn("Could not install the pause menu entry '{}'", ID, failure);
		}
	}

	/** Forgets cached state. */
	static void clear() {
		// Clears the memo and both flags, so install can run again and every player gets a full
		// push.
		last.clear();
		installed = false;
		tried = false;
	}

	/** Whether an install was attempted, successful or not. */
	static boolean installed() {
		return installed || tried;
	}

	/** Drops a player's cached state so the next refresh pushes everything again. */
	static void forget(UUID player) {
		// Only drops this player's memo; the card currently shown to them is left as it is.
		last.remove(player);
	}

	/**
	 * Recomputes one player's card — shown or hidden, and what it says — and
	 * pushes it. Safe to call as often as needed: it talks to the pause menu
	 * only when the state actually changed.
	 */
	public static void refresh(ServerPlayer player) {
		ClanFinderService service = ClanFinderRuntime.service();
		// Returns before caching anything, so a later call once all of these are present pushes
		// the full state.
		if (!installed || service == null || player == null
				|| ChampionsCoreServer.getIfRunning() == null) {
			return;
		}
		UUID me = player.m_20148_();
		UUID clan = service.clans().clanOf(me);
		String title = "@cc_cla_t_busca";
		String subtitle = "@cc_cla_s_nova";
		String description = "@cc_cla_d_busca";
		String label = "@cc_cla_l_busca";
		String badge = "";
		int views = 0;
		int offers = 0;
		int cards = 0;
		int interested = 0;
		// Hidden while the finder is disabled.
		boolean hidden = !service.enabled();
		if (clan == null) {
			ClanFinderService.Listing card = service.listing(me);
			offers = service.pendingOffers(me);
			if (card == null) {
				subtitle = "@cc_cla_s_nova";
			} else {
				views = card.views.size();
				// Paused is checked before expiry, so a paused listing that has also expired reads
				// as paused.
				subtitle = card.paused ? "@cc_cla_s_pausada"
						: (service.expired(card) ? "@cc_cla_s_expirada"
						: "@cc_cla_s_publicada");
			}
			// Pending offers outrank the listing state.
			if (offers > 0) {
				// Replaces whatever listing subtitle was chosen above. The badge shows the same
				// count as the subtitle.
				subtitle = "@cc_cla_s_propostas";
				badge = Integer.toString(offers);
			}
		} else if (service.clans().canRecruit(clan, me)) {
			// Members who can recruit get the recruiter's card.
			title = "@cc_cla_t_recrutar";
			description = "@cc_cla_d_recrutar";
			label = "@cc_cla_l_recrutar";
			subtitle = "@cc_cla_s_recrutar";
			cards = service.visibleCount();
			interested = service.interested(clan);
			if (interested > 0) {
				badge = Integer.toString(interested);
			}
		} else {
			// Members who cannot recruit never see the card, whether or not the finder is enabled.
			hidden = true;
		}
		// Memo of everything that changes what the player sees. Description and label are left out
		// because the title already fixes them. Example: a clanless player with two offers and no
		// listing gives "false|@cc_cla_t_busca|@cc_cla_s_propostas|2|0|2|0|0". Any new pushed
		// value must join this key, or changes to it are never sent.
		String key = hidden + "|" + title + "|" + subtitle + "|" + badge + "|"
				+ views + "|" + offers + "|" + cards + "|" + interested;
		if (key.equals(last.get(me))) {
			return;
		}
		// Stored before pushing; the catch below removes it again if the push throws.
		last.put(me, key);
		try {
			if (hidden) {
				ChampionsPauseMenuApi.hide(player, ID);
				// A hidden card gets no placeholders. Showing it again changes the key, so every
				// value is pushed then.
				return;
			}
			ChampionsPauseMenuApi.show(player, ID);
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_t", title);
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_s", subtitle);
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_d", description);
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_l", label);
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_vistas", Integer.toString(views));
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_propostas", Integer.toString(offers));
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_fichas", Integer.toString(cards));
			ChampionsPauseMenuApi.setPlaceholder(player, "cc_cla_interessados", Integer.toString(interested));
			// An empty badge is sent as null rather than as an empty string.
			ChampionsPauseMenuApi.setBadge(player, ID, badge.isEmpty() ? null : badge);
		} catch (RuntimeException failure) {
			// Drop the memo so the next refresh retries instead of sticking.
			last.remove(me);
			LOGGER.debug("Pause entry update failed for {}", me, failure);
		}
	}

	// --- Card sheet --------------------------------------------------------------------

	// The card contributed to the pause menu; its texts are filled in through the
	// cc_cla_* placeholders, which select one of the translation keys below.
	static final String JSON = "{\n"
			+ "  \"id\": \"cla_busca\",\n"
			+ "  \"category\": \"aventura\",\n"
			+ "  \"after\": \"personagens\",\n"
			+ "  \"featured\": true,\n"
			+ "  \"icon\": \"glyph:cla\",\n"
			+ "  \"title\": \"{cc_cla_t}\",\n"
			+ "  \"subtitle\": \"{cc_cla_s}\",\n"
			+ "  \"description\": \"{cc_cla_d}\",\n"
			+ "  \"action\": {\"type\": \"server\", \"value\": \"open\", \"label\": \"{cc_cla_l}\", \"close\": false},\n"
			+ "  \"translations\": {\n"
			+ "    \"@cc_cla_t_busca\": {\"pt_br\": \"Buscar clã\", \"en_us\": \"Find a clan\", \"es_es\": \"Buscar clan\", \"fr_fr\": \"Trouver un clan\"},\n"
			+ "    \"@cc_cla_t_recrutar\": {\"pt_br\": \"Recrutamento\", \"en_us\": \"Recruitment\", \"es_es\": \"Reclutamiento\", \"fr_fr\": \"Recrutement\"},\n"
			+ "    \"@cc_cla_s_nova\": {\"pt_br\": \"Publique sua ficha e receba propostas\", \"en_us\": \"Post your profile and get offers\",\n"
			+ "      \"es_es\": \"Publica tu ficha y recibe ofertas\", \"fr_fr\": \"Publiez votre fiche et recevez des offres\"},\n"
			+ "    \"@cc_cla_s_publicada\": {\"pt_br\": \"Ficha no mural · {cc_cla_vistas} clãs viram\", \"en_us\": \"Profile on the board · seen by {cc_cla_vistas} clans\",\n"
			+ "      \"es_es\": \"Ficha en el mural · {cc_cla_vistas} clanes la vieron\", \"fr_fr\": \"Fiche affichée · vue par {cc_cla_vistas} clans\"},\n"
			+ "    \"@cc_cla_s_pausada\": {\"pt_br\": \"Ficha pausada · os clãs não a veem\", \"en_us\": \"Profile paused · clans can't see it\",\n"
			+ "      \"es_es\": \"Ficha en pausa · los clanes no la ven\", \"fr_fr\": \"Fiche en pause · les clans ne la voient pas\"},\n"
			+ "    \"@cc_cla_s_expirada\": {\"pt_br\": \"Ficha expirada · renove para voltar ao mural\", \"en_us\": \"Profile expired · renew it to get back on the board\",\n"
			+ "      \"es_es\": \"Ficha caducada · renuévala para volver al mural\", \"fr_fr\": \"Fiche expirée · renouvelez-la pour revenir\"},\n"
			+ "    \"@cc_cla_s_propostas\": {\"pt_br\": \"{cc_cla_propostas} proposta(s) esperando resposta\", \"en_us\": \"{cc_cla_propostas} offer(s) waiting for you\",\n"
			+ "      \"es_es\": \"{cc_cla_propostas} oferta(s) esperando respuesta\", \"fr_fr\": \"{cc_cla_propostas} offre(s) en attente\"},\n"
			+ "    \"@cc_cla_s_recrutar\": {\"pt_br\": \"{cc_cla_fichas} fichas no mural · {cc_cla_interessados} interessados\", \"en_us\": \"{cc_cla_fichas} profiles on the board · {cc_cla_interessados} interested\",\n"
			+ "      \"es_es\": \"{cc_cla_fichas} fichas en el mural · {cc_cla_interessados} interesados\", \"fr_fr\": \"{cc_cla_fichas} fiches affichées · {cc_cla_interessados} intéressés\"},\n"
			+ "    \"@cc_cla_d_busca\": {\n"
			+ "      \"pt_br\": \"Monte sua ficha: o que você faz, em que horário joga e o que mostrar dos seus atributos. "
			+ "Os clãs que recrutam veem a ficha e mandam propostas; você também pode marcar interesse nos clãs com anúncio aberto.\",\n"
			+ "      \"en_us\": \"Build your profile: what you do, when you play and which stats to show. "
			+ "Recruiting clans see it and send offers; you can also mark interest in clans with an open notice.\",\n"
			+ "      \"es_es\": \"Arma tu ficha: qué haces, a qué hora juegas y qué atributos mostrar. "
			+ "Los clanes que reclutan la ven y envían ofertas; también puedes marcar interés en los clanes con anuncio abierto.\",\n"
			+ "      \"fr_fr\": \"Créez votre fiche : ce que vous faites, quand vous jouez et quelles stats montrer. "
			+ "Les clans qui recrutent la voient et envoient des offres ; vous pouvez aussi marquer votre intérêt pour les clans qui recrutent.\"\n"
			+ "    },\n"
			+ "    \"@cc_cla_d_recrutar\": {\n"
			+ "      \"pt_br\": \"Veja quem procura clã, filtre por função, poder e raça e mande propostas. "
			+ "Edite o anúncio do clã para os jogadores sem clã encontrarem vocês.\",\n"
			+ "      \"en_us\": \"See who is looking for a clan, filter by role, power and race and send offers. "
			+ "Edit your clan's notice so clanless players can find you.\",\n"
			+ "      \"es_es\": \"Mira quién busca clan, filtra por función, poder y raza y envía ofertas. "
			+ "Edita el anuncio del clan para que los jugadores sin clan os encuentren.\",\n"
			+ "      \"fr_fr\": \"Voyez qui cherche un clan, filtrez par rôle, puissance et race et envoyez des offres. "
			+ "Modifiez l'annonce du clan pour que les joueurs sans clan vous trouvent.\"\n"
			+ "    },\n"
			+ "    \"@cc_cla_l_busca\": {\"pt_br\": \"Abrir mural\", \"en_us\": \"Open board\", \"es_es\": \"Abrir mural\", \"fr_fr\": \"Ouvrir le tableau\"},\n"
			+ "    \"@cc_cla_l_recrutar\": {\"pt_br\": \"Recrutar\", \"en_us\": \"Recruit\", \"es_es\": \"Reclutar\", \"fr_fr\": \"Recruter\"}\n"
			+ "  }\n"
			+ "}\n";
}
