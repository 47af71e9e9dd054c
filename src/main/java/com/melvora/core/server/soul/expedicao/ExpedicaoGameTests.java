/*
 * Forge game tests that drive expeditions through the real server. Each test prepares a soul
 * definition, a backend stub if none exists and an approving zeni bridge, then builds a fresh clan
 * and Core around a fake player. The first test sends an Elo-equipped soul on a trip and checks
 * several things: it leaves the Elo, cannot be re-equipped in the Elo or at a base, counts as busy
 * and cannot start a second trip. The second test assigns a soul as guard and checks that the
 * guard reading leaks no Core id, dimension or coordinate keys.
 */
package com.melvora.core.server.soul.expedicao;

import com.melvora.core.api.ChampionsAlmaApi;
import com.melvora.core.api.ChampionsResourceBridgeApi;
import com.melvora.core.api.ChampionsSoulApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.SoulNpcBackend;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.soul.SoulRecord;
import com.melvora.core.server.soul.SoulService;
import com.melvora.core.server.soul.guardiao.GuardiaoLeitura;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Testes de jogo das expedicoes: a partida fecha os outros postos e a
 * leitura dos guardas nao expoe posicao. */
@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ExpedicaoGameTests {

    /**
     * Definition id registered by preparar and used to create every test soul.
     */
    private static final String DEFINICAO = "championscore:gt_expedicao";

    private ExpedicaoGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ExpedicaoGameTests.class);
    }

    /**
     * Both tests call this, and the assertion needs SUCCESS from register each time, so
     * registering the same definition again must succeed.
     */
    private static SoulService preparar(GameTestHelper helper, ServerPlayer qualquer) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        SoulService souls = core.souls();
        helper.m_246336_(souls.register(new SoulDefinition(
                        DEFINICAO, "Alma de Teste", 3, 10, "", Set.of("defense",
                "patrol"), "", 0L, 100, 0.0, 0L, "", 0)) == ResultCode.SUCCESS,
                "definition");
        // Backend minimo quando nenhum esta registrado.
        if (!souls.projection(qualquer, null).get("backend").getAsBoolean()) {
            // The stub is installed only when the projection reports no backend; its create
            // returns null and configure does nothing, so these tests get no spawned mob from it.
            souls.registerBackend(new SoulNpcBackend() {
                @Override
                public Mob create(
                        ServerLevel level, UUID id, String profile,
                        String name, int soulLevel, Vec3 position) {
                    return null;
                }

                @Override
                public void configure(Mob mob) {
                }
            });
        }
        // This handler approves every amount, so the ZENI cost of the trip in the first test is
        // charged without real balances.
        ChampionsResourceBridgeApi.register("zeni",
                (actor, resource, amount, reason, tx) -> ResourceDecision.APPROVED);
        helper.m_246336_(ChampionsAlmaApi.disponivel(),
                "the new Souls should be available on a clean server");
        return souls;
    }

    private static ServerPlayer falso(GameTestHelper helper, UUID id, BlockPos perto) {
        // The profile name is E plus the first eight characters of the uuid text, and the player
        // is placed at x plus 1.5, the same y and z plus 0.5 from the given block.
        FakePlayer jogador = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(id, "E" + id.toString().substring(0, 8)));
        jogador.m_6034_(perto.m_123341_() + 1.5, perto.m_123342_(), perto.m_123343_() + 0.5);
        return jogador;
    }

    @GameTest(templateNamespace = "championscore", template = "empty",
            batch = "expedicao_partida")
    public static void partirFechaOsOutrosPostos(GameTestHelper helper) {
        UUID dono = UUID.randomUUID();
        BlockPos onde = helper.m_177449_(new BlockPos(1, 1, 1));
        ServerPlayer jogador = falso(helper, dono, onde);
        SoulService souls = preparar(helper, jogador);
        ChampionsCoreServer core = ChampionsCoreServer.get();
        // A remainder below 9000 in size keeps Math.abs from overflowing, and adding 1000 keeps
        // the suffix in 1000..9999; for example, hash -12345 gives remainder -3345, abs 3345,
        // suffix 4345, and names ExpGt4345 and EG4345.
        String sufixo = Integer.toString(Math.abs(UUID.randomUUID().hashCode() % 9000) + 1000);
        helper.m_246336_(core.clans().create(dono, "ExpGt" + sufixo, "EG" + sufixo)
                == ResultCode.SUCCESS, "clan");
        UUID clan = core.clans().clanOf(dono);
        helper.m_246336_(core.cores().place(dono, clan, helper.m_177100_(), onde)
                == ResultCode.SUCCESS, "core");
        // The base is the first Core snapshot whose clan matches; orElseThrow fails the test if
        // placement left none.
        UUID base = core.cores().snapshots().stream()
                .filter(b -> b.clanId().equals(clan)).findFirst().orElseThrow().id();

        String id = ChampionsSoulApi.create(dono.toString(), DEFINICAO);
        UUID alma = UUID.fromString(id);
        // Putting the soul in the CHAMADO slot first lets the checks after departure confirm that
        // leaving empties it.
        helper.m_246336_(
                ChampionsAlmaApi.equiparElo(jogador, AlmaView.SlotElo.CHAMADO, id, "gt-e1")
                        == ResultCode.SUCCESS, "Elo");

        ExpedicaoServico expedicoes = souls.expedicoes();
        helper.m_246336_(expedicoes.disponivel(),
                "the table in the jar must load through the mod class loader");
        // Route vale paid in ZENI under operation id gt-parte; a later resend reuses this id.
        ExpedicaoServico.Resposta resposta =
                expedicoes.enviar(dono, id, "vale", MoedaCusto.ZENI, "gt-parte");
        helper.m_246336_(resposta.codigo() == ResultCode.SUCCESS, "leave: " + resposta);

        helper.m_246336_(ChampionsAlmaApi.alma(dono, id).posto() == AlmaView.Posto.EXPEDICAO,
                "post");
        helper.m_246336_(ChampionsAlmaApi.elo(jogador).chamado().isEmpty(), "left the Elo");
        helper.m_246336_(
                ChampionsAlmaApi.equiparElo(jogador, AlmaView.SlotElo.CHAMADO, id, "gt-e2")
                        == ResultCode.INVALID_STATE, "no Elo while out");
        helper.m_246336_(souls.equip(jogador, base, alma, 0) == ResultCode.INVALID_STATE,
                "no base while out");
        helper.m_246336_(souls.almaOcupada(souls.find(alma)), "the ledger sees it as busy");

        // A new operation id for the busy soul must be refused with alma_ocupada, while repeating
        // gt-parte must answer SUCCESS again; the single active trip in the projection shows that
        // the repeat started nothing new.
        helper.m_246336_(expedicoes.enviar(dono, id, "vale", MoedaCusto.ZENI, "gt-outra")
                .recusa().equals("alma_ocupada"), "only one trip");
        helper.m_246336_(
                expedicoes.enviar(dono, id, "vale", MoedaCusto.ZENI, "gt-parte").codigo()
                        == ResultCode.SUCCESS, "the same operation answers the same");
        helper.m_246336_(expedicoes.projecao(dono).getAsJsonArray("ativas").size() == 1,
                "one trip in the field");

        // Removing the Core with its world data cleans up the clan's base before the test is
        // marked successful.
        helper.m_246336_(core.removeCoreWithWorld(base, dono, "gametest") == ResultCode.SUCCESS,
                "cleanup");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "championscore", template = "empty",
            batch = "expedicao_leitura")
    public static void leituraDosGuardasNaoTemPosicao(GameTestHelper helper) {
        UUID dono = UUID.randomUUID();
        BlockPos onde = helper.m_177449_(new BlockPos(1, 1, 1));
        ServerPlayer jogador = falso(helper, dono, onde);
        SoulService souls = preparar(helper, jogador);
        ChampionsCoreServer core = ChampionsCoreServer.get();
        String sufixo = Integer.toString(Math.abs(UUID.randomUUID().hashCode() % 9000) + 1000);
        helper.m_246336_(core.clans().create(dono, "GuaGt" + sufixo, "GG" + sufixo)
                == ResultCode.SUCCESS, "clan");
        UUID clan = core.clans().clanOf(dono);
        helper.m_246336_(core.cores().place(dono, clan, helper.m_177100_(), onde)
                == ResultCode.SUCCESS, "core");
        BaseCoreSnapshot snapshot = core.cores().snapshots().stream()
                .filter(b -> b.clanId().equals(clan)).findFirst().orElseThrow();
        UUID alma = UUID.fromString(ChampionsSoulApi.create(dono.toString(), DEFINICAO));
        // Slot 0 of the base; the soul must then be in state ASSIGNED to count as a guard.
        helper.m_246336_(souls.equip(jogador, snapshot.id(), alma, 0) == ResultCode.SUCCESS,
                "equip");

        SoulRecord guarda = souls.find(alma);
        helper.m_246336_(guarda.state() == SoulRecord.State.ASSIGNED, "guard");

        JsonObject json = GuardiaoLeitura.json(core, jogador);
        String texto = json.toString();
        helper.m_246336_(json.getAsJsonArray("guardas").size() == 1, "one guard");
        // The whole JSON text is searched, so the Core id and dimension must not appear anywhere,
        // not just under a key.
        helper.m_246336_(!texto.contains(snapshot.id().toString()), "no Core id");
        helper.m_246336_(!texto.contains(snapshot.dimension()), "no dimension");
        // Quoted x, y and z match only JSON strings spelled exactly so, not every letter x in the
        // text.
        for (String proibida : new String[] {"\"x\"", "\"y\"", "\"z\"", "position", "dimension",
                "coreId", "entityId", "points", "claim"}) {
            helper.m_246336_(!texto.contains(proibida), "no " + proibida + " in " + texto);
        }
        helper.m_246336_(core.removeCoreWithWorld(snapshot.id(), dono, "gametest")
                == ResultCode.SUCCESS, "cleanup");
        helper.m_177412_();
    }
}
