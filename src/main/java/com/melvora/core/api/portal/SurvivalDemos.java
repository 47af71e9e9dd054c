/*
 * Builds a fixed challenge model as JSON with one category and one entry per saga. Parallel arrays
 * are read by the same index, so they must keep equal length and order. Index 1 is in progress, 3
 * is cooling down and 5 is locked, and the others are available. These flags pick each entry's
 * badge, last fact line, requirements and action state.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Deterministic battle-challenge demo table. */
public final class SurvivalDemos {
	private SurvivalDemos() {
	}

	public static JsonObject model() {
		var root = PortalDemos.o("version", 1, "kind", "last_stand", "revision", "survival-demo-72",
				"title", "SOBREVIVÊNCIA", "subtitle", "Escolha sua saga. Supere as ondas. Enfrente os chefes.",
				"message", "DEMO · regras de referência; nenhuma partida ou cobrança é executada.",
				"artwork", "championscore:textures/gui/portals/arena_trials_v1.png");
		root.add("theme", PortalDemos.o("accent", "#FFCC64", "secondary", "#50DACC"));
		root.add("filters", PortalDemos.o("seller", false, "tier", false, "price", false));
		// Index i of ids, names, mastery, icons, cost, tp and zeni describes one saga; cost also
		// sets sortValue and the cost texts.
		var ids = new String[]{"classic", "saiyan", "frieza", "androids", "buu", "gods"};
		var names = new String[]{"Clássico", "Saiyajin", "Freeza", "Androids", "Majin Boo", "Batalha dos Deuses"};
		var mastery = new String[]{"Sem Maestria", "Guerreiro", "Mestre", "Lorde", "Soberano", "Supremo"};
		var icons = new String[]{"iron_sword", "blaze_powder", "ender_pearl", "redstone", "slime_ball", "nether_star"};
		var cost = new int[]{250000, 550000, 750000, 1000000, 1500000, 2000000};
		var tp = new long[]{10_000L, 111_765L, 2_352_941L, 11_764_706L, 88_235_294L, 200_000_000L};
		var zeni = new int[]{31_200, 54_600, 78_000, 187_200, 304_200, 351_000};
		var categories = new JsonArray();
		var entries = new JsonArray();
		for (int i = 0; i < ids.length; i++) {
			categories.add(PortalDemos.o("id", ids[i], "title", names[i]));
			// At most one flag is true per index, so the badge chain needs no ranking; for
			// example, i = 3 gives the cooldown badge.
			boolean active = i == 1, cooldown = i == 3, locked = i == 5;
			// Each entry id is the category id plus "-1", and tier is the array index.
			var e = PortalDemos.o("id", ids[i] + "-1", "category", ids[i], "title", names[i],
					"subtitle", "@survival-difficulty|1", "description", "Ondas progressivas de inimigos, com chefes a cada 10 fases. "
					+ "O grupo compartilha o limite de mortes. Valores demonstrativos do script legado.",
					"artwork", "championscore:textures/gui/portals/arena_trials_v1.png",
					"icon", "minecraft:textures/item/" + icons[i] + ".png", "tier", i, "sortValue", cost[i],
					"badge", active ? "EM ANDAMENTO" : cooldown ? "EM RECARGA" : locked ? "REQUISITOS PENDENTES" : "DISPONÍVEL");
			// Facts form ordered lines: a heading, the rules, a reward heading and line, then the
			// group status lines.
			var facts = new JsonArray();
			facts.add("REGRAS DO DESAFIO");
			facts.add("@survival-duration|30:00");
			facts.add("@survival-boss|10");
			facts.add("@survival-lives|1");
			facts.add("@survival-cost|" + cost[i]);
			facts.add("@survival-mastery|" + mastery[i]);
			facts.add("RECOMPENSAS POR FASE");
			facts.add("@survival-reward|" + tp[i] + "|" + zeni[i]);
			facts.add("Cristais por chance; elixires apenas em fases de chefe. Consulte a integração para a tabela completa.");
			facts.add("GRUPO / TENTATIVA");
			facts.add("Líder: Jogador · online · elegível");
			facts.add(locked ? "Companheiro: offline · requisito pendente" : "Companheiro: online · elegível");
			if (active) facts.add("Tentativa em andamento · fase 7 · 22:40 restantes");
			else if (cooldown) facts.add("Recarga demonstrativa: 02:00 · aguarde atualização do servidor");
			else facts.add("O líder inicia após a confirmação de todos os integrantes.");
			e.add("facts", facts);
			// The in-progress entry gets no requirements. The Zeni current of 2,500,000 is above
			// every cost target, so only the group bar can be unmet, at 0 of 1 when locked.
			if (!active) e.add("requirements", PortalDemos.array(
					PortalDemos.o("id", "zeni", "label", "Zeni por integrante", "current", 2_500_000, "target", cost[i],
							"display", "@survival-cost|" + cost[i], "color", "#FFCC64"),
					PortalDemos.o("id", "group", "label", "Grupo elegível", "current", locked ? 0 : 1, "target", 1,
							"display", locked ? "Requisitos pendentes" : "Todos prontos", "color", "#50DACC")));
			// Cooldown and locked entries get a disabled start action with a reason, and enabled
			// ones get an empty reason; the in-progress entry's action becomes reenter.
			e.add("actions", PortalDemos.array(PortalDemos.o(
					"id", active ? "reenter" : "start", "label", active ? "Retornar à tentativa" : "Iniciar desafio",
					"confirmation", active
							? "Retornar à tentativa ativa? O servidor verificará participação e estado."
							: "Solicitar início? O servidor validará grupo, custo por integrante, maestria e disponibilidade.",
					"enabled", !cooldown && !locked, "disabledReason", cooldown
							? "Aguarde a recarga do desafio" : locked ? "Verifique os requisitos de todos os integrantes" : "",
					"requiresConfirmation", true)));
			entries.add(e);
		}
		root.add("categories", categories);
		root.add("entries", entries);
		// Refresh is model-wide and skips confirmation, unlike the per-entry actions.
		root.add("actions", PortalDemos.array(PortalDemos.o("id", "refresh",
				"label", "Atualizar desafios", "requiresConfirmation", false)));
		return root;
	}
}
