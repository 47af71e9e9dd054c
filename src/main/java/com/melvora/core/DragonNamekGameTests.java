/*
 * Tests for the "namek" dragon set, run against the live server's DragonCycleService. They check
 * the wish catalogue, the slot counts, a two-wish confirmation, rejected wish lists and the Namek
 * message keys. recarregar builds a second repository from the same SqliteStore, so the checks can
 * read back what was actually persisted. selecao drives a cycle to the selection phase in memory.
 * Tests that save state keep the earlier "namek" state and save it back in finally.
 */
package com.melvora.core;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycle;
import com.melvora.core.server.dragon.DragonCycleRepository;
import com.melvora.core.server.dragon.DragonCycleService;
import com.melvora.core.server.persistence.SqliteStore;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Provas do conjunto de Namek: catálogo próprio, dois desejos gravados juntos e os textos de lá.
 */
@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonNamekGameTests {

    private DragonNamekGameTests() {}

    @SubscribeEvent
    public static void register(final RegisterGameTestsEvent event) {
        event.register(DragonNamekGameTests.class);
    }

    /** Os 11 desejos que são só do Porunga. */
    static final Set<String> OITO = Set.of("fortune_namek",
            "guru_awakening", "namek_arsenal", "namek_portals", "porunga_shield",
            "clan_treasure", "namek_sanctuary", "namek_rain", "namek_hill",
            "namek_fake_balls", "ginyu_hunt");

    /**
     * O conjunto recarregado do banco, não o que está vivo na memória, para a prova
     * conferir o que de fato foi gravado.
     */
    private static DragonCycleRepository recarregar() throws Exception {
        // Reads the private store field of the running server by reflection. A missing field
        // throws, and the calling test's catch reports it.
        final Field f = ChampionsCoreServer.class.getDeclaredField("store");
        f.setAccessible(true);
        final DragonCycleRepository repo = new DragonCycleRepository(
                (SqliteStore) f.get(ChampionsCoreServer.get()));
        // The fresh repository is empty until load() reads the store.
        repo.load();
        return repo;
    }

    /** Leva o ciclo até a seleção: as 7 esferas com o jogador e o ritual já cumprido. */
    private static DragonCycle.State selecao(final DragonCycle.State base,
            final UUID jogador, final UUID cla) {
        final DragonCycle.Config cfg = base.config();
        final long agora = System.currentTimeMillis();
        // Seven positions at x = 0, 512, …, 3072, y 70, z 0, in the set's own dimension.
        final var pos = IntStream.range(0, 7)
                .mapToObj(i -> new DragonCycle.Position(cfg.dimension(), i * 512, 70, 0)).toList();
        DragonCycle.State s = DragonCycle.start(DragonCycle.State.empty(cfg), pos, agora);
        // Iterates over a copy because s is replaced on each move. Every ball ends up held by
        // "player:<uuid>".
        for (final DragonCycle.Ball b : List.copyOf(s.balls())) {
            s = DragonCycle.move(s, b.token(), "ground", "player:" + jogador, b.position(), agora);
        }
        s = DragonCycle.begin(s, jogador, cla, new DragonCycle.Position(cfg.dimension(), 0, 70, 0), agora);
        // Ticks exactly ritualMillis after the start, so the ritual time has fully elapsed.
        return DragonCycle.tick(s, agora + cfg.ritualMillis(), true);
    }

    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 40, batch = "esferas_namek")
    public static void namekRegistradoComCatalogoProprio(final GameTestHelper helper) {
        try {
            final DragonCycleService service = ChampionsCoreServer.get().dragons();
            // Memória e o que está no arquivo.
            for (final DragonCycleRepository repo : List.of(service.repository(), recarregar())) {
                final DragonCycle.State s = repo.get("namek");
                helper.m_246336_(s != null, "o conjunto namek não foi registrado");
                helper.m_246336_("dragonminez:namek".equals(s.config().dimension()),
                        "dimensão errada: " + s.config().dimension());

                final Set<String> ids = new HashSet<>();
                s.config().wishes().forEach(w -> ids.add(w.id()));
                helper.m_246336_(ids.equals(OITO),
                        "o catálogo do Porunga devia ter só os 11 dele: " + ids);
                // E a Terra não pode ganhar um desejo que é só do Porunga.
                helper.m_246336_(repo.get("earth") != null
                                && repo.get("earth").config().wishes().stream()
                                        .noneMatch(w -> OITO.contains(w.id())),
                        "os desejos do Porunga não podem aparecer na Terra");
            }
            // Namek must offer two wish slots and earth only one.
            helper.m_246336_(service.wishSlots("namek") == 2
                            && service.wishSlots("earth") == 1,
                    "vagas: namek 2, terra 1");
            helper.m_177412_();
        } catch (Exception falha) {
            helper.m_177284_("falhou: " + falha);
        }
    }

    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 40, batch = "esferas_namek")
    public static void doisDesejosGravadosJuntos(final GameTestHelper helper) {
        final DragonCycleRepository repo = ChampionsCoreServer.get().dragons().repository();
        // Kept so that the finally block can restore the set whatever happens.
        final DragonCycle.State antes = repo.get("namek");

        try {
            final DragonCycle.State sel = selecao(antes, UUID.randomUUID(), UUID.randomUUID());
            repo.save(sel, "gametest", "namek_selecao");

            // Confirms both wishes one millisecond before the selection deadline, with 2 slots to
            // match Namek.
            final DragonCycle.State depois = DragonCycle.confirmAll(sel, sel.ritual().player(),
                    sel.ritual().clan(), List.of("fortune_namek", "porunga_shield"), "",
                    sel.ritual().selectUntil() - 1L, 2);
            repo.save(depois, "gametest", "wish_confirmed");

            final DragonCycle.State lido = recarregar().get("namek");
            // The new grants are read at indexes n and n+1, after the grants that already existed.
            final int n = sel.grants().size();
            helper.m_246336_(lido.grants().size() == n + 2,
                    "esperava as 2 concessões no banco: " + lido.grants().size());
            // Os dois no mesmo instante.
            helper.m_246336_(lido.grants().get(n).created() == lido.grants().get(n + 1).created(),
                    "as 2 nascem no mesmo instante");
            helper.m_246336_(Set.of(lido.grants().get(n).wish().id(),
                            lido.grants().get(n + 1).wish().id())
                            .equals(Set.of("fortune_namek", "porunga_shield")),
                    "as 2 concessões são os 2 desejos pedidos");
            helper.m_246336_(lido.phase() == DragonCycle.Phase.DORMANT, "depois do pedido o ciclo dorme");
            helper.m_177412_();
        } catch (Exception falha) {
            helper.m_177284_("falhou: " + falha);
        } finally {
            // Runs even when an assertion or exception ends the test, so later tests start from
            // the earlier state.
            repo.save(antes, "gametest", "namek_restaura");
        }
    }

    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 40, batch = "esferas_namek")
    public static void parProibidoNaoGravaNada(final GameTestHelper helper) {
        final DragonCycleRepository repo = ChampionsCoreServer.get().dragons().repository();
        final DragonCycle.State antes = repo.get("namek");

        try {
            final DragonCycle.State sel = selecao(antes, UUID.randomUUID(), UUID.randomUUID());
            repo.save(sel, "gametest", "namek_selecao");
            final long t = sel.ritual().selectUntil() - 1L;

            // Three lists: a repeated id, one id too many, and an id from the earth catalogue.
            final List<List<String>> proibidos = List.of(
                    List.of("namek_rain", "namek_rain"), // repetido
                    List.of("fortune_namek", "porunga_shield", "namek_rain"), // são três
                    List.of("fortune_namek", "fortune")); // "fortune" é da Terra
            for (final List<String> par : proibidos) {
                String motivo = null;
                // The returned state is discarded and never saved. Only a thrown
                // IllegalArgumentException or IllegalStateException counts as a refusal. Any other
                // exception reaches the outer catch.
                try {
                    DragonCycle.confirmAll(sel, sel.ritual().player(), sel.ritual().clan(),
                            par, "", t, 2);
                } catch (IllegalArgumentException | IllegalStateException recusa) {
                    motivo = recusa.getMessage();
                }
                helper.m_246336_(motivo != null, "o par " + par + " devia ser recusado");
            }

            // The reloaded state must still be in SELECTION with the same number of grants as
            // before.
            final DragonCycle.State lido = recarregar().get("namek");
            helper.m_246336_(lido.phase() == DragonCycle.Phase.SELECTION
                            && lido.grants().size() == sel.grants().size(),
                    "nada pode ter sido gravado: " + lido.phase() + " " + lido.grants().size());
            helper.m_177412_();
        } catch (Exception falha) {
            helper.m_177284_("falhou: " + falha);
        } finally {
            repo.save(antes, "gametest", "namek_restaura");
        }
    }

    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 40, batch = "esferas_namek")
    public static void santuarioDeNamekSemAlvoETextos(final GameTestHelper helper) {
        // Reads the static catalogues from Config, not the repository state.
        final DragonCycle.Wish namek = DragonCycle.Config.namek().wishes().stream()
                .filter(w -> w.id().equals("namek_sanctuary")).findFirst().orElseThrow();
        final DragonCycle.Wish terra = DragonCycle.Config.earth().wishes().stream()
                .filter(w -> w.id().equals("sanctuary")).findFirst().orElseThrow();
        helper.m_246336_(!DragonCycle.needsTarget(namek) && DragonCycle.needsTarget(terra),
                "Namek sem alvo; a Terra com a escolha do core");
        // 86400000 ms is 24 h and 43200000 ms is 12 h.
        helper.m_246336_(namek.durationMillis() == 86400000L
                        && terra.durationMillis() == 43200000L,
                "Namek 24 h, Terra 12 h");

        // Cada texto tem versão própria de Namek, nas quatro línguas, sem citar a Terra.
        final String p = "championscore.dragon.";
        for (final String k : List.of("fall_warning", "started", "ritual",
                "ritual_countdown", "selection_countdown", "altar.ready",
                "altar.not_contestable", "atmosphere_hold", "caches_preparing",
                "caches_searching", "cache_clues", "cache_region", "cache_label",
                "notice_hunt_title", "notice_claim_body")) {
            // For Namek, setKey must append "_namek". For example, "championscore.dragon.started"
            // becomes "championscore.dragon.started_namek".
            final String chave = ChampionsDragonApi.setKey("namek", p + k);
            helper.m_246336_(chave.equals(p + k + "_namek"), "sem o texto de Namek: " + k);
            final Map<String, String> t = ChampionsDragonApi.messageTemplates(chave);
            // containsAll lets a template carry more languages, as long as these four are present.
            helper.m_246336_(t.keySet().containsAll(Set.of("pt_br", "en_us", "es_es", "fr_fr")),
                    "faltam línguas em " + chave + ": " + t.keySet());
            for (final Map.Entry<String, String> e : t.entrySet()) {
                // Plain substring checks on every language's text, so a forbidden word inside a
                // longer word also fails.
                for (final String ruim : List.of("Shenlong", "SMP", "Terra", "Earth", "Tierra", "Terre")) {
                    helper.m_246336_(!e.getValue().contains(ruim),
                            chave + " (" + e.getKey() + ") fala " + ruim);
                }
            }
        }
        // A Terra mantém as chaves de sempre.
        helper.m_246336_(ChampionsDragonApi.setKey("earth", p + "started").equals(p + "started"),
                "a Terra continua com os textos de sempre");
        helper.m_177412_();
    }
}
