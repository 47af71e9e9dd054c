/*
 * Game tests that drive the Soul cycle against the running server. Each test gets its players from
 * falso or from a ServerPlayer joined to the player list. It calls preparar before it creates any
 * Soul, and it uses baseDe when it needs a clan with a placed Core. The Soul is created through
 * ChampionsSoulApi and is then moved by SoulService and ChampionsAlmaApi, with each step checked
 * as a condition handed to helper. The tests share one piece of server-wide state,
 * core.config().soulsRework. The last two tests switch it off and, on success and on
 * RuntimeException, turn it back on through their limpar runnable, because preparar expects the
 * new Souls to be available at the start of every test.
 */
package com.melvora.core.server.soul.alma;

import com.melvora.core.api.ChampionsAlmaApi;
import com.melvora.core.api.ChampionsSoulApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.SoulNpcBackend;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanRole;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.soul.SoulRecord;
import com.melvora.core.server.soul.SoulService;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * O ciclo da Alma, provado contra o servidor vivo: resgate, Panteão, Elo, equipar e soltar numa
 * Base, perda da Core e a chave {@code soulsRework} ligada e desligada.
 */
@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AlmaGameTests {

    /**
     * Definition id that preparar registers and that every ChampionsSoulApi.create call here uses;
     * the profile check in the first test expects perfilNpc to be empty for it.
     */
    private static final String DEFINICAO = "championscore:gt_alma";

    private AlmaGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // The annotation on this class puts the subscriber on the MOD bus, and this method hands
        // the whole class to the event so its @GameTest methods are collected.
        event.register(AlmaGameTests.class);
    }

    /** Registra a definição de teste e, se faltar, um backend que não cria NPC. */
    private static SoulService preparar(GameTestHelper helper, ServerPlayer qualquer) {
        // The definition is registered again on every call, and the condition each time is that
        // register returns SUCCESS.
        ChampionsCoreServer core = ChampionsCoreServer.get();
        SoulService souls = core.souls();
        helper.m_246336_(souls.register(new SoulDefinition(
                        DEFINICAO, "Alma de Teste", 3, 10, "",
                        Set.of("defense", "patrol"), "", 0L, 100, 0.0, 0L, "", 0)) == ResultCode.SUCCESS,
                "definition");
        if (!souls.projection(qualquer, null).get("backend").getAsBoolean()) {
            souls.registerBackend(new SoulNpcBackend() {
                @Override
                public Mob create(ServerLevel level, UUID soulId, String profileJson, String name, int soulLevel,
                        Vec3 position) {
                    // Returning null means no mob is produced for a Soul, so the tests only look
                    // at records and views, never at spawned entities.
                    return null;
                }

                @Override
                public void configure(Mob entity) {}
            });
        }
        // Holds only if the previous test left soulsRework on, which is why the switch tests
        // restore it in limpar.
        helper.m_246336_(ChampionsAlmaApi.disponivel(),
                "the new Souls should be available on a clean server");
        // The same SoulService instance that core.souls() returns, handed back so callers skip the
        // lookup.
        return souls;
    }

    private static ServerPlayer falso(GameTestHelper helper, UUID id, BlockPos perto) {
        // The profile name is "G" plus the first eight characters of the UUID string, nine
        // characters in all, so each fake player gets a distinct short name.
        FakePlayer jogador = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(id, "G" + id.toString().substring(0, 8)));
        // Offsets of 1.5 and 0.5 on the first and third coordinates of the given block; y is used
        // unchanged.
        jogador.m_6034_(perto.m_123341_() + 1.5, perto.m_123342_(), perto.m_123343_() + 0.5);
        return jogador;
    }

    /** Funda o clã e põe uma Core de verdade; devolve o id da base viva. */
    private static UUID baseDe(GameTestHelper helper, UUID dono, BlockPos onde, String sufixo) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        // Clan name and tag both carry the suffix, so repeated runs on one server ask for
        // different names.
        helper.m_246336_(core.clans().create(dono, "AlmaGt" + sufixo, "AG" + sufixo)
                == ResultCode.SUCCESS, "clan");
        // Reads back the clan the owner now belongs to, because create returns only a ResultCode.
        UUID clan = core.clans().clanOf(dono);

        // The reported code is put into the message so a failed placement shows which ResultCode
        // came back.
        ResultCode colocada = core.cores().place(dono, clan, helper.m_177100_(), onde);
        helper.m_246336_(colocada == ResultCode.SUCCESS, "core: " + colocada);

        // Picks the first snapshot whose clanId is this clan; if none exists, orElseThrow raises
        // NoSuchElementException, so the caller never sees a null base id.
        return core.cores().snapshots().stream()
                .filter(b -> b.clanId().equals(clan))
                .findFirst()
                .orElseThrow()
                .id();
    }

    private static String sufixo() {
        // Always four digits: the remainder lies in -8999..8999, abs gives 0..8999 and +1000 gives
        // 1000..9999. For a hash of -12345 the remainder is -3345, abs gives 3345 and the result
        // is "4345". Taking the remainder before abs keeps Integer.MIN_VALUE from slipping through
        // negative.
        return Integer.toString(Math.abs(UUID.randomUUID().hashCode() % 9000) + 1000);
    }

    // =====================================================================
    // O ciclo inteiro, pela porta da extensão
    // =====================================================================

    @GameTest(templateNamespace = "championscore", template = "empty", batch = "almas_base1")
    public static void resgatePanteaoEloBaseSoltarPerdaDeCore(GameTestHelper helper) {
        // The owner id is random on each run, so this test's clan, base and Soul do not collide
        // with earlier runs on the same server.
        ChampionsCoreServer core = ChampionsCoreServer.get();
        UUID dono = UUID.randomUUID();
        // The position helper gives for the relative (1,1,1); it is used both to place the player
        // beside it and as the Core's spot.
        BlockPos onde = helper.m_177449_(new BlockPos(1, 1, 1));
        ServerPlayer jogador = falso(helper, dono, onde);
        SoulService souls = preparar(helper, jogador);
        // The base must exist before any equip call, since equip and release both take its id.
        UUID base = baseDe(helper, dono, onde, sufixo());

        // 1. Resgatar pela API da extensão.
        String id = ChampionsSoulApi.create(dono.toString(), DEFINICAO);
        // The returned text must be non-empty before it is parsed, since UUID.fromString throws
        // IllegalArgumentException on malformed input.
        helper.m_246336_(!id.isEmpty(), "redeem");
        UUID alma = UUID.fromString(id);

        // 2. A Alma nasce NO PANTEÃO, com o deliveryTo mantido.
        helper.m_246336_(souls.almas().absorvida(alma),
                "a redeemed Soul is born in the Pantheon");
        // deliveryTo is kept even though the Soul is already absorbed; the later steps rely on it
        // to bring the Soul back to this owner.
        helper.m_246336_(dono.equals(souls.find(alma).deliveryTo()),
                "deliveryTo stays for the way back");

        // 3. É a extensão que DIZ onde a Alma está.
        AlmaView.Alma vista = ChampionsAlmaApi.alma(dono, id);
        // nova() is expected to be true right after the redeem, before any slot or base has
        // touched the Soul.
        helper.m_246336_(vista.posto() == AlmaView.Posto.PANTEAO && vista.nova(),
                "Pantheon, new");

        // 4. O perfil.
        helper.m_246336_(ChampionsAlmaApi.perfil(jogador).almas().size() == 1, "profile");
        // Both the registered definition and an unknown id are expected to yield an empty NPC
        // profile.
        helper.m_246336_(ChampionsAlmaApi.perfilNpc(DEFINICAO).isEmpty()
                        && ChampionsAlmaApi.perfilNpc("championscore:nao_existe").isEmpty(),
                "profile npc");

        // 5. Elo: equipar no slot CHAMADO e ler de volta.
        helper.m_246336_(ChampionsAlmaApi.equiparElo(jogador, AlmaView.SlotElo.CHAMADO, id, "gt-1")
                == ResultCode.SUCCESS, "Elo");
        // Reads the Elo back through a separate call instead of trusting equiparElo's code alone.
        helper.m_246336_(id.equals(ChampionsAlmaApi.elo(jogador).chamado()), "Elo read");

        // 6. Equipar numa Base pelo canal server-side, SEM item na mão.
        ResultCode equipada = souls.equip(jogador, base, alma, 0);
        // The slot argument is 0 and the inventory holds no Soul item, so success here proves
        // equip with the switch on needs no item.
        helper.m_246336_(equipada == ResultCode.SUCCESS, "base without any item: " + equipada);
        helper.m_246336_(souls.find(alma).state() == SoulRecord.State.ASSIGNED, "assigned");

        // 7. Uma Alma só fica em um lugar: a Base a tirou do Elo, e ela vira Guardião.
        helper.m_246336_(ChampionsAlmaApi.elo(jogador).chamado().isEmpty(),
                "the base took it out of the Elo");
        // The same Soul is now reported as GUARDIAO, so placing it in a base moves it out of the
        // Elo rather than copying it.
        helper.m_246336_(ChampionsAlmaApi.alma(dono, id).posto() == AlmaView.Posto.GUARDIAO,
                "guardian");
        // Equipping an assigned Soul into the Elo is expected to be refused with INVALID_STATE
        // rather than silently taking it from the base.
        helper.m_246336_(ChampionsAlmaApi.equiparElo(jogador, AlmaView.SlotElo.CHAMADO, id, "gt-2")
                == ResultCode.INVALID_STATE, "a guard cannot join the Elo");

        // 8. A projeção da Base já recebe um membro.
        helper.m_246336_(souls.projection(jogador, base).getAsJsonArray("entries").size() == 1,
                "the base projection sees it");

        // 9. Soltar — volta ao Panteão, MAS NÃO APARECE ITEM NENHUM. E pode equipar de novo.
        helper.m_246336_(souls.release(jogador, base, alma) == ResultCode.SUCCESS, "release");
        // Release returns the Soul to the Pantheon view directly; the next condition covers the
        // inventory.
        helper.m_246336_(ChampionsAlmaApi.alma(dono, id).posto() == AlmaView.Posto.PANTEAO,
                "released: Pantheon");
        helper.m_246336_(jogador.m_150109_().m_7983_(),
                "no item comes out");

        // Equipping again after the release shows that releasing leaves the Soul usable in a base.
        ResultCode deNovo = souls.equip(jogador, base, alma, 0);
        helper.m_246336_(deNovo == ResultCode.SUCCESS,
                "equip again: " + deNovo);

        // 10. Perder a Core devolve a alma automaticamente.
        ResultCode removido = core.removeCoreWithWorld(base, dono, "gametest");
        helper.m_246336_(removido == ResultCode.SUCCESS, "Core lost: " + removido);

        // After the Core is lost the record is back in the ITEM state, yet the next check expects
        // it still absorbed. An ITEM record can therefore still be in the Pantheon.
        helper.m_246336_(souls.find(alma).state() == SoulRecord.State.ITEM, "the Soul came back");
        helper.m_246336_(souls.almas().absorvida(alma),
                "still in the Pantheon");
        helper.m_246336_(ChampionsAlmaApi.alma(dono, id).posto() == AlmaView.Posto.PANTEAO,
                "Pantheon after losing the Core");
        // Voltou a ser usável: perder a base não queimou a alma.
        helper.m_246336_(ChampionsAlmaApi.equiparElo(jogador, AlmaView.SlotElo.CHAMADO, id, "gt-3")
                == ResultCode.SUCCESS, "usable again");
        // Reached only after every earlier condition; each test ends with this same call.
        helper.m_177412_();
    }

    // =====================================================================
    // Oficial solta a alma de um membro offline
    // =====================================================================

    @GameTest(templateNamespace = "championscore", template = "empty", batch = "almas_base2")
    public static void oficialSoltaAlmaDeOutroMembroEElaVoltaAoDono(GameTestHelper helper) {
        // Two random ids: the officer owns the clan and the base, and the member owns the Soul.
        ChampionsCoreServer core = ChampionsCoreServer.get();
        UUID oficial = UUID.randomUUID();
        UUID membro = UUID.randomUUID();
        BlockPos onde = helper.m_177449_(new BlockPos(1, 1, 1));
        // Both players come from falso, so neither is in the server's player list; that is how the
        // member counts as offline at the check further down.
        ServerPlayer chefe = falso(helper, oficial, onde);
        ServerPlayer dono = falso(helper, membro, onde);
        SoulService souls = preparar(helper, chefe);
        UUID base = baseDe(helper, oficial, onde, sufixo());
        UUID clan = core.clans().clanOf(oficial);

        // The invite lasts 6000L ticks, then accept and the OFFICER role follow in order, since
        // setRole needs the member already in the clan.
        helper.m_246336_(core.clans().inviteForTicks(oficial, clan, membro, 6000L)
                == ResultCode.SUCCESS, "invite");
        helper.m_246336_(core.clans().accept(membro, clan) == ResultCode.SUCCESS, "accept");
        helper.m_246336_(core.clans().setRole(oficial, membro, ClanRole.OFFICER)
                == ResultCode.SUCCESS, "role");

        // The Soul is created for the member, not the officer, so its owner and deliveryTo start
        // as the member.
        UUID alma = UUID.fromString(ChampionsSoulApi.create(membro.toString(), DEFINICAO));
        // The member equips his own Soul into the officer's base.
        ResultCode equipada = souls.equip(dono, base, alma, 0);
        helper.m_246336_(equipada == ResultCode.SUCCESS,
                "the owner equips: " + equipada);

        // O dono não está na lista de jogadores do servidor.
        helper.m_246336_(core.server().m_6846_().m_11259_(membro) == null, "owner offline");
        // The release is made by the officer, not by the Soul's owner.
        helper.m_246336_(souls.release(chefe, base, alma) == ResultCode.SUCCESS,
                "the officer releases");

        SoulRecord solta = souls.find(alma);
        // A Alma NÃO vira do oficial.
        helper.m_246336_(membro.equals(solta.owner()), "it stays his");
        helper.m_246336_(membro.equals(solta.deliveryTo()), "and waits for him");
        helper.m_246336_(ChampionsAlmaApi.perfil(chefe).almas().isEmpty(),
                "the officer got nothing");

        // Offline e depois do login, a Alma fica no Panteão dele, sem nova absorção.
        helper.m_246336_(ChampionsAlmaApi.alma(membro, alma.toString()).posto() == AlmaView.Posto.PANTEAO,
                "in his Pantheon while offline");
        // Calling migrateVisualItems for the member stands for his login here.
        souls.migrateVisualItems(dono);
        helper.m_246336_(ChampionsAlmaApi.perfil(dono).almas().size() == 1,
                "the same after the login");
        // An unchanged claim shows the login pass did not absorb the Soul a second time.
        helper.m_246336_(souls.find(alma).claim().equals(solta.claim()),
                "nothing to absorb again");
        // The base is removed so its Core does not stay in the shared world.
        helper.m_246336_(core.removeCoreWithWorld(base, oficial, "gametest") == ResultCode.SUCCESS,
                "cleanup");
        helper.m_177412_();
    }

    // =====================================================================
    // A chave soulsRework
    // =====================================================================

    /** Monta o item visual que aponta para esta alma. */
    private static ItemStack itemDe(SoulRecord alma) {
        ItemStack item = new ItemStack(CoreBlocks.SOUL_ITEM.get());
        item.m_41784_().m_128362_("SoulId", alma.id());
        item.m_41784_().m_128362_("SoulClaim", alma.claim());
        return item;
    }

    /** Se qualquer slot do inventário carrega o item desta alma. */
    private static boolean temItem(ServerPlayer jogador, SoulRecord alma) {
        for (int i = 0; i < jogador.m_150109_().m_6643_(); i++) {
            if (SoulService.matches(jogador.m_150109_().m_8020_(i), alma)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This test and the last carry a larger timeoutTicks than the first two, since their checks
     * run inside nested callbacks passed to helper with 45L.
     */
    @GameTest(templateNamespace = "championscore", template = "empty", batch = "almas_chave", timeoutTicks = 400)
    public static void loginAbsorveOItemEDesligadoEntregaDeVolta(GameTestHelper helper) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        CoreConfiguration config = core.config();
        UUID id = UUID.randomUUID();
        MinecraftServer server = core.server();
        // A real ServerPlayer rather than a FakePlayer. The second test shows a player from falso
        // is missing from the player list, and this test expects the old delivery to reach this
        // player.
        ServerPlayer jogador = new ServerPlayer(server, helper.m_177100_(),
                new GameProfile(id, "G" + id.toString().substring(0, 8)));
        Connection conexao = new Connection(PacketFlow.SERVERBOUND);
        // The connection is bound to an embedded netty channel before being handed, with the
        // player, to the server's player list. limpar takes the player out again.
        new EmbeddedChannel(new ChannelHandler[]{conexao});
        server.m_6846_().m_11261_(conexao, jogador);

        // O teste mexe na chave: limpar a religa e tira o jogador do servidor.
        Runnable limpar = () -> {
            // Setting soulsRework back to true is what preparar in later tests depends on, and
            // removing the player keeps it from lingering in the shared player list.
            config.soulsRework = true;
            server.m_6846_().m_11286_(jogador);
        };
        try {
            // preparar runs while the switch is still on, so its availability condition holds.
            SoulService souls = preparar(helper, jogador);

            // Chave DESLIGADA primeiro: a Soul nasce pela regra antiga, fora do Panteão.
            config.soulsRework = false;
            // Created with the switch off, the Soul follows the old path and is not absorbed,
            // which gives the login pass something to absorb.
            UUID alma = UUID.fromString(ChampionsSoulApi.create(id.toString(), DEFINICAO));
            helper.m_246336_(!souls.almas().absorvida(alma), "old-style Soul");

            // Ligada: o item no inventário é absorvido na entrada.
            config.soulsRework = true;
            // The record is read after the switch goes on; its claim is what the hand-built item
            // copies.
            SoulRecord antes = souls.find(alma);
            ItemStack item = new ItemStack(CoreBlocks.SOUL_ITEM.get());
            // The item carries the Soul id and the current claim under SoulId and SoulClaim, the
            // tags the matches call checks.
            item.m_41784_().m_128362_("SoulId", alma);
            item.m_41784_().m_128362_("SoulClaim", antes.claim());
            // Uma cópia idêntica, como a que ficaria guardada num baú.
            ItemStack copiaNoBau = item.m_41777_();
            // Inventory slot 3 is used, and the check right after confirms that the item matches
            // the record before the login pass.
            jogador.m_150109_().m_6836_(3, item);
            helper.m_246336_(SoulService.matches(jogador.m_150109_().m_8020_(3), antes), "the item is valid before");

            // The login pass: with the switch on it is expected to take the item out of slot 3 and
            // absorb the Soul.
            souls.migrateVisualItems(jogador);

            helper.m_246336_(souls.almas().absorvida(alma), "absorbed at login");
            helper.m_246336_(jogador.m_150109_().m_8020_(3).m_41619_(), "the matching item is gone");
            SoulRecord absorvida = souls.find(alma);
            // After absorption the record no longer matches the copy, so a duplicate item kept
            // elsewhere cannot stand in for the Soul.
            helper.m_246336_(!SoulService.matches(copiaNoBau, absorvida),
                    "a copy left in a chest is dead");
            helper.m_246336_(id.equals(absorvida.deliveryTo()), "deliveryTo kept");

            // Com a chave ligada, uma Soul absorvida não é entregue de volta.
            helper.m_177306_(45L, () -> {
                try {
                    helper.m_246336_(jogador.m_150109_().m_7983_(),
                            "the new code must not deliver an absorbed Soul");

                    // O CAMINHO DE VOLTA: desligar a chave depois do rework precisa funcionar.
                    config.soulsRework = false;
                    helper.m_246336_(!ChampionsAlmaApi.disponivel(), "switch off");
                    helper.m_177306_(45L, () -> {
                        try {
                            SoulRecord entregue = souls.find(alma);
                            boolean temItem = temItem(jogador, entregue);
                            helper.m_246336_(temItem, "with the switch off the old path delivers the item");
                            // A null deliveryTo after the item shows up means the old path
                            // recorded the delivery as done.
                            helper.m_246336_(entregue.deliveryTo() == null, "and acknowledges it");

                            // Ligar de novo: o item volta a ser absorvido, sem duplicar a Soul.
                            config.soulsRework = true;
                            // With the switch back on, the same login pass must absorb the
                            // delivered item again.
                            souls.migrateVisualItems(jogador);
                            helper.m_246336_(jogador.m_150109_().m_7983_(),
                                    "on again: the item comes back in, no duplicate");
                            // deliveryTo is set to the player once more after the re-absorption,
                            // and the profile still lists one Soul, not two.
                            helper.m_246336_(id.equals(souls.find(alma).deliveryTo()), "absorbed again");
                            helper.m_246336_(ChampionsAlmaApi.perfil(jogador).almas().size() == 1,
                                    "still one Soul");

                            // limpar runs before the final call on success as well, so the switch
                            // and the player list are restored on both paths.
                            limpar.run();
                            helper.m_177412_();
                        } catch (RuntimeException failure) {
                            // Restores the switch and then rethrows, so the failure still reaches
                            // helper.
                            limpar.run();
                            throw failure;
                        }
                    });
                } catch (RuntimeException failure) {
                    // Covers failures in the first callback before the nested one is handed over.
                    limpar.run();
                    throw failure;
                }
            });
        } catch (RuntimeException failure) {
            // Covers failures in the synchronous part, before either callback exists.
            limpar.run();
            throw failure;
        }
    }

    // =====================================================================
    // Chave desligada: equipar e soltar pelas regras antigas
    // =====================================================================

    @GameTest(templateNamespace = "championscore", template = "empty", batch = "almas_chave2", timeoutTicks = 400)
    public static void chaveDesligadaEquipaESoltaPelasRegrasAntigas(GameTestHelper helper) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        CoreConfiguration config = core.config();
        MinecraftServer server = core.server();
        UUID oficial = UUID.randomUUID();
        UUID membro = UUID.randomUUID();
        BlockPos onde = helper.m_177449_(new BlockPos(1, 1, 1));
        // The officer is a real ServerPlayer joined to the player list, because the old delivery
        // below is expected to reach him; the member stays a FakePlayer.
        ServerPlayer chefe = new ServerPlayer(server, helper.m_177100_(),
                new GameProfile(oficial, "G" + oficial.toString().substring(0, 8)));
        Connection conexao = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{conexao});
        server.m_6846_().m_11261_(conexao, chefe);
        // Same offsets as falso applies, beside the Core's block.
        chefe.m_6034_(onde.m_123341_() + 1.5, onde.m_123342_(), onde.m_123343_() + 0.5);
        ServerPlayer outro = falso(helper, membro, onde);

        Runnable limpar = () -> {
            config.soulsRework = true;
            server.m_6846_().m_11286_(chefe);
        };
        try {
            // preparar runs before the switch goes off, so its availability condition still holds.
            SoulService souls = preparar(helper, chefe);
            UUID base = baseDe(helper, oficial, onde, sufixo());
            UUID clan = core.clans().clanOf(oficial);
            helper.m_246336_(core.clans().inviteForTicks(oficial, clan, membro, 6000L)
                    == ResultCode.SUCCESS, "invite");
            helper.m_246336_(core.clans().accept(membro, clan) == ResultCode.SUCCESS, "accept");
            helper.m_246336_(core.clans().setRole(oficial, membro, ClanRole.OFFICER)
                    == ResultCode.SUCCESS, "role");

            // Chave desligada: valem as regras antigas.
            config.soulsRework = false;
            helper.m_246336_(!ChampionsAlmaApi.disponivel(), "switch off");

            UUID alma = UUID.fromString(ChampionsSoulApi.create(membro.toString(), DEFINICAO));
            helper.m_246336_(!souls.almas().absorvida(alma), "off: not in the Pantheon");

            // Sem o item, não equipa.
            helper.m_246336_(souls.equip(outro, base, alma, 0) == ResultCode.NOT_FOUND,
                    "off: no item, no equip");

            // Com o item, equipa, e o item é gasto.
            outro.m_150109_().m_6836_(0, itemDe(souls.find(alma)));
            ResultCode equipada = souls.equip(outro, base, alma, 0);
            helper.m_246336_(equipada == ResultCode.SUCCESS, "off: equips with the item: " + equipada);
            // The slot is empty afterwards: the old equip consumes the item.
            helper.m_246336_(outro.m_150109_().m_8020_(0).m_41619_(), "off: the item is spent");
            helper.m_246336_(souls.find(alma).state() == SoulRecord.State.ASSIGNED, "off: assigned");

            // Soltar pela regra antiga: quem solta vira o dono e aguarda a entrega.
            helper.m_246336_(souls.release(chefe, base, alma) == ResultCode.SUCCESS, "off: release");
            SoulRecord solta = souls.find(alma);
            // Under the old rule the officer who releases becomes the owner and the delivery
            // target; the second test shows the opposite with the switch on.
            helper.m_246336_(oficial.equals(solta.owner()), "off: the old rule, whoever releases becomes the owner");
            helper.m_246336_(oficial.equals(solta.deliveryTo()), "off: waiting for the old delivery");

            // As in the previous test, the checks after the wait carry their own try so limpar
            // runs on failure.
            helper.m_177306_(45L, () -> {
                try {
                    // A passagem antiga entregou o item de volta.
                    SoulRecord entregue = souls.find(alma);
                    helper.m_246336_(temItem(chefe, entregue), "off: the old pass delivered the item");
                    helper.m_246336_(entregue.deliveryTo() == null, "off: and acknowledged it");

                    // Ligada de novo: o item sai no login e a Soul volta ao Panteão, sem duplicar.
                    config.soulsRework = true;
                    // Login pass with the switch on: the delivered item should leave the inventory
                    // and the Soul should return to the Pantheon with deliveryTo still the
                    // officer.
                    souls.migrateVisualItems(chefe);
                    helper.m_246336_(!temItem(chefe, entregue), "on: the item leaves at login");
                    SoulRecord absorvida = souls.find(alma);
                    helper.m_246336_(souls.almas().absorvida(alma) && oficial.equals(absorvida.deliveryTo()),
                            "on: in the Pantheon");
                    // An empty inventory here also rules out a second item, so turning the switch
                    // on does not duplicate the Soul.
                    helper.m_246336_(chefe.m_150109_().m_7983_(), "on: no item left, no duplicate");

                    // E dá para equipar de novo, agora sem item.
                    ResultCode deNovo = souls.equip(chefe, base, alma, 0);
                    helper.m_246336_(deNovo == ResultCode.SUCCESS, "on: equips with no item: " + deNovo);
                    // Release with the switch on sends the Soul to the Pantheon and, per the next
                    // checks, delivers nothing to the inventory.
                    helper.m_246336_(souls.release(chefe, base, alma) == ResultCode.SUCCESS, "on: release");
                    helper.m_246336_(ChampionsAlmaApi.alma(oficial, alma.toString()).posto()
                            == AlmaView.Posto.PANTEAO, "on: back in the Pantheon");
                    helper.m_246336_(chefe.m_150109_().m_7983_(), "on: nothing delivered");

                    // The Core is removed before limpar, so the base does not outlive the test.
                    helper.m_246336_(core.removeCoreWithWorld(base, oficial, "gametest") == ResultCode.SUCCESS,
                            "cleanup");
                    // Success path: the switch goes back on and the officer leaves the player list
                    // before the final call.
                    limpar.run();
                    helper.m_177412_();
                } catch (RuntimeException falha) {
                    // Failure inside the callback: restore first, then rethrow.
                    limpar.run();
                    throw falha;
                }
            });
        } catch (RuntimeException falha) {
            // Failure before the callback was handed over; the same restore applies.
            limpar.run();
            throw falha;
        }
    }
}
