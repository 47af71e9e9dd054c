/*
 * Builds the read-only JSON view of guardians for one player. It resolves the player's clan and
 * the first core snapshot of that clan, and always writes temBase and relatorios. Only when a base
 * exists does it add base-wide fields and one object per soul stationed there. Missing
 * definitions, views, placements or care records become fixed defaults instead of errors.
 */
package com.melvora.core.server.soul.guardiao;

import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.soul.SoulCare;
import com.melvora.core.server.soul.SoulPlacement;
import com.melvora.core.server.soul.SoulRecord;
import com.melvora.core.server.soul.SoulService;
import com.melvora.core.server.ui.CoreUiSessions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Monta o snapshot JSON dos guardiões visto pelo jogador. Esta classe apenas lê. */
public final class GuardiaoLeitura {
    private GuardiaoLeitura() {}

    public static JsonObject json(ChampionsCoreServer core, ServerPlayer jogador) {
        JsonObject o = new JsonObject();
        UUID dono = jogador.m_20148_();
        UUID cla = core.clans().clanOf(dono);
        // With no clan the base is null; if several snapshots match the clan, the first one in
        // stream order is used.
        BaseCoreSnapshot base = cla == null ? null : core.cores().snapshots().stream()
                .filter(b -> cla.equals(b.clanId())).findFirst().orElse(null);
        SoulService souls = core.souls();
        o.addProperty("temBase", base != null);

        JsonArray relatos = new JsonArray();
        // Reports are looked up by player id alone, so they are written even when the player has
        // no base.
        for (GuardiaoServico.Item item : souls.guardioes().relatorios(dono)) {
            JsonObject r = new JsonObject();
            r.addProperty("definicao", item.definicao());
            r.addProperty("resultado", item.resultado());
            r.addProperty("vinculo", item.vinculo());
            relatos.add(r);
        }
        o.add("relatorios", relatos);
        // Without a base the client receives only temBase and relatorios, and every base field
        // below is absent.
        if (base == null) return o;

        o.addProperty("postos", souls.slots(base.id()));
        // A null backend reports a capacity of 0.
        o.addProperty("senzuCapacidade", souls.backend() == null ? 0 : souls.backend().senzuCapacity());
        o.addProperty("noCore", CoreUiSessions.physicalAccess(core, jogador, base.id()));
        o.addProperty("semEnergia", !core.cores().isOperational(base.id()));
        o.addProperty("podeEquipar", core.clans().hasPermission(dono, "core.souls"));
        JsonArray guardas = new JsonArray();
        for (SoulRecord alma : souls.daBase(base.id())) {
            AlmaView.Alma vista = souls.almas().alma(alma.owner(), alma.id().toString());
            // Linear search of the catalog for each soul; an unknown definition falls back to its
            // id as the name, rarity 0 and an empty icon.
            SoulDefinition def = souls.catalog().stream()
                    .filter(d -> d.id().equals(alma.definition())).findFirst().orElse(null);
            JsonObject g = new JsonObject();
            g.addProperty("posto", alma.slot());
            g.addProperty("id", alma.id().toString());
            g.addProperty("definicao", alma.definition());
            g.addProperty("nome", def == null ? alma.definition() : def.name());
            g.addProperty("raridade", def == null ? 0 : def.rarity());
            g.addProperty("icone", def == null ? "" : def.iconItem());
            // Without a view the soul shows 1 star and 0 wound seconds.
            g.addProperty("estrelas", vista == null ? 1 : vista.estrelas());
            // A base can hold souls of other owners, so this flag is true only for the requesting
            // player's own souls.
            g.addProperty("meu", alma.owner().equals(dono));
            g.addProperty("feridaS", vista == null ? 0 : vista.feridaSegundos());
            g.addProperty("vida", souls.vidaFracao(alma));
            SoulPlacement rota = souls.placements().find(alma.id());
            // Without a placement the mode reads "GUARD" with 0 points; otherwise it gives the
            // mode name and the number of route points.
            g.addProperty("rota", rota == null ? "GUARD" : rota.mode().name());
            g.addProperty("rotaPontos", rota == null ? 0 : rota.points().size());
            g.addProperty("defesas", souls.guardioes().defesas(alma.id()));
            SoulCare cuidado = souls.care(alma.id());
            // Without a care record the stock reads 0.
            g.addProperty("senzu", cuidado == null ? 0 : cuidado.stock());
            guardas.add(g);
        }
        o.add("guardas", guardas);
        return o;
    }
}
