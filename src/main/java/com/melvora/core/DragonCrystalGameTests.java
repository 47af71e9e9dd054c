package com.melvora.core;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCrystalEvents;
import com.melvora.core.server.dragon.DragonCrystalHunt;
import com.melvora.core.server.dragon.DragonCycle;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Testes da caçada ao cristal dentro do Minecraft.
 *
 * <p>Se o jogador morrer com o cristal, se desconectar, ou se trocar o cristal
 * por uma cópia, a caçada precisa continuar fazendo a coisa certa.</p>
 */
@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "championscore",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonCrystalGameTests {

    private DragonCrystalGameTests() {
    }

    @SubscribeEvent
    public static void register(
            RegisterGameTestsEvent event) {
        // Registers every test method of this class with the game test framework.
        event.register(DragonCrystalGameTests.class);
    }

    /** Uma caçada armada: quem joga, e onde o cristal está. */
    private record Cena(
            DragonCrystalHunt hunt,
            FakePlayer jogador,
            BlockPos onde) {
    }

    /**
     * Arma uma caçada sobre o piso do teste: um cristal
     * no chão, um jogador falso parado ao lado, pronto para pegá-lo.
     */
    private static Cena cena(GameTestHelper helper,
            String nome) {
        ServerLevel level = helper.m_177100_();

        // Um piso de verdade: sem ele o jogador e o cristal
        // cairiam de um teste que está no ar.
        for (int x = -1; x <= 4; x++) {
            for (int z = -1; z <= 4; z++) {
                level.m_7731_(
                        helper.m_177449_(
                                new BlockPos(x, 0, z)),
                        Blocks.f_50069_.m_49966_(), 3);
            }
        }

        // A random UUID per test keeps each lookup below from matching a player left over from
        // another test.
        FakePlayer jogador = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), nome));
        jogador.m_150109_().m_6211_();

        BlockPos onde = helper.m_177449_(
                new BlockPos(1, 1, 1));
        // The +0.5 offsets put the player in the middle of block onde along x and z.
        jogador.m_20248_(onde.m_123341_() + 0.5,
                onde.m_123342_(), onde.m_123343_() + 0.5);

        DragonCrystalHunt hunt = ChampionsCoreServer.get()
                .dragonBoons().crystal();
        // The lookup resolves only this test's player and gives null for any other id. fim passes
        // -1L again when it restores the hunt, so every test starts from the same setting.
        hunt.paraTeste(-1L, id -> id.equals(
                jogador.m_20148_()) ? jogador : null);

        // orElseThrow aborts the setup if the earth config has no wish with id "shenlong_hunt".
        DragonCycle.Wish wish = DragonCycle.Config.earth()
                .wishes().stream()
                .filter(w -> w.id().equals("shenlong_hunt"))
                .findFirst().orElseThrow();
        DragonCycle.Grant grant = new DragonCycle.Grant(UUID.randomUUID(),
                jogador.m_20148_(), null, wish, "",
                "pending", System.currentTimeMillis());
        hunt.testeColocar(grant, level, onde.m_122030_(2));
        return new Cena(hunt, jogador, onde);
    }

    /** Fecha a caçada, seja ela qual for, para o próximo começar limpo. */
    private static void fim(Cena c) {
        DragonCrystalHunt.Hunt h = c.hunt().current();
        // Only an active or search hunt needs closing. Any other status is already finished and is
        // left as it is.
        if (h != null && ("active".equals(h.status())
                || "search".equals(h.status()))) {
            // Faz o tempo passar: assim o tick encerra a caçada
            // como se ninguém tivesse vencido.
            c.hunt().paraTeste(h.endsAt() + 1, id -> null);
            c.hunt().tick();
        }
        // Runs in every case, so the next test never inherits this test's clock or lookup.
        c.hunt().paraTeste(-1L, null);
    }

    /** O cristal REALMENTE está na mochila do jogador? */
    private static boolean temCristal(Player p) {
        for (int i = 0; i < p.m_150109_().m_6643_();
                i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            // Only a stack carrying the "ChampionsShenlongCrystal" key counts. A holder recorded
            // in the hunt without this item in the inventory does not pass.
            if (!s.m_41619_() && s.m_41782_() && s.m_41783_()
                    .m_128441_("ChampionsShenlongCrystal")) {
                return true;
            }
        }
        return false;
    }

    // --- CENA 1: o portador morreu com o cristal -----------------------

    /**
     * Se o portador morrer com o cristal, o cristal tem de VOLTAR AO CHÃO
     * na hora — do contrário ninguém mais consegue apanhá-lo.
     */
    @GameTest(templateNamespace = "championscore",
            template = "empty", timeoutTicks = 60,
            batch = "esferas_cristal")
    public static void cristalCaiQuandoOPortadorMorre(
            GameTestHelper helper) {
        Cena c = cena(helper, "CristalMorte");
        // fim runs in finally so that a failed check still closes the shared hunt. Otherwise the
        // next test in the batch would start on a hunt left open.
        try {
            pegar(helper, c);

            // O portador morre: o evento que o servidor recebe
            // quando um jogador morre.
            DragonCrystalEvents.morte(
                    new net.minecraftforge.event.entity
                            .living.LivingDeathEvent(
                                    c.jogador(),
                                    helper.m_177100_()
                                            .m_269111_()
                                            .m_269264_()));

            // current() must still be non-null after the death: the hunt goes on and only the
            // holder is cleared.
            helper.m_246336_(c.hunt().current()
                            .holder() == null,
                    "o morto continuou portador");
            helper.m_246336_(!temCristal(c.jogador()),
                    "o cristal ficou no inventário do morto");
            helper.m_246336_(c.hunt().noChao(
                    helper.m_177100_()) != null,
                    "o cristal não voltou ao chão");
            helper.m_177412_();
        } finally {
            fim(c);
        }
    }

    // --- CENA 2: o portador desconectou com o cristal -----------------

    /**
     * O mesmo, mas saindo do servidor: quem sai deixa de ser portador
     * e o cristal não vai embora com ele.
     */
    @GameTest(templateNamespace = "championscore",
            template = "empty", timeoutTicks = 60,
            batch = "esferas_cristal")
    public static void cristalCaiQuandoOPortadorDesconecta(
            GameTestHelper helper) {
        Cena c = cena(helper, "CristalSaida");
        try {
            pegar(helper, c);

            // O jogador encerra a conexão.
            DragonCrystalEvents.saiu(
                    new net.minecraftforge.event.entity
                            .player
                            .PlayerEvent.PlayerLoggedOutEvent(
                                    c.jogador()));

            helper.m_246336_(c.hunt().current()
                            .holder() == null,
                    "quem saiu continuou portador");
            helper.m_246336_(!temCristal(c.jogador()),
                    "o cristal saiu do servidor com ele");

            // ---> O cristal volta ao chão perto de onde ele estava.
            ItemEntity chao = c.hunt().noChao(
                    helper.m_177100_());
            // The drop must land within 3.0 of the spot where the player stood. The message prints
            // both positions and the player's position so a miss can be traced.
            helper.m_246336_(chao != null
                            && chao.m_20183_().m_123314_(
                                    c.onde(), 3.0),
                    "o cristal não caiu onde ele estava: "
                            + (chao == null ? "sem cristal"
                            : chao.m_20183_())
                            + " x " + c.onde()
                            + " jogador "
                            + c.jogador().m_20183_());
            helper.m_177412_();
        } finally {
            fim(c);
        }
    }

    // --- CENA 3: a cópia do cristal ----------------------------------

    /**
     * Uma cópia de um cristal antigo, solta no chão, é tratada ao ser
     * apanhada, mas não dá a posse nem fica na mochila.
     */
    @GameTest(templateNamespace = "championscore",
            template = "empty", timeoutTicks = 60,
            batch = "esferas_cristal")
    public static void cristalVelhoNaoVale(
            GameTestHelper helper) {
        Cena c = cena(helper, "CristalVelho");
        try {
            pegar(helper, c);
            // Guarda uma cópia do item com etiqueta que está na mochila.
            net.minecraft.world.item.ItemStack velho =
                    net.minecraft.world.item.ItemStack.f_41583_;
            // The loop keeps the last tagged stack it finds. The copy is made before perder, while
            // the crystal is still in the inventory.
            for (int i = 0; i < c.jogador().m_150109_()
                    .m_6643_(); i++) {
                if (c.jogador().m_150109_().m_8020_(i)
                        .m_41782_()) {
                    velho = c.jogador().m_150109_()
                            .m_8020_(i).m_41777_();
                }
            }
            // After perder the copy no longer matches the live crystal. pegar must still report it
            // as handled without making the player holder again.
            c.hunt().perder(c.jogador());
            net.minecraft.world.entity.item.ItemEntity falso =
                    new net.minecraft.world.entity.item
                            .ItemEntity(helper.m_177100_(),
                            c.onde().m_123341_(),
                            c.onde().m_123342_(),
                            c.onde().m_123343_(), velho);
            helper.m_177100_().m_7967_(falso);

            // The copy is spawned at onde, the same spot where the real crystal was picked up.
            helper.m_246336_(c.hunt().pegar(c.jogador(), falso),
                    "o cristal velho não foi tratado");
            helper.m_246336_(c.hunt().current()
                            .holder() == null
                            && !temCristal(c.jogador()),
                    "um cristal velho (cópia) deu a posse");
            helper.m_177412_();
        } finally {
            fim(c);
        }
    }

    // --- CENA 4: segurar o cristal de pé até o fim --------------------

    /**
     * Quem segura o cristal pelo tempo necessário vence a caçada,
     * e o cristal sai da mochila do vencedor.
     */
    @GameTest(templateNamespace = "championscore",
            template = "empty", timeoutTicks = 60,
            batch = "esferas_cristal")
    public static void segurarOTempoTodoVence(
            GameTestHelper helper) {
        Cena c = cena(helper, "CristalVence");
        try {
            pegar(helper, c);

            // Segurar é deixar o tempo passar. Avança o relógio até a
            // posse ter durado o que precisa.
            DragonCrystalHunt.Hunt h = c.hunt().current();
            // The clock goes one second past the required hold. For example, with holdSince 10_000
            // and holdMillis 30_000 the clock is set to 41_000.
            c.hunt().paraTeste(
                    h.holdSince() + h.holdMillis() + 1_000L,
                    id -> id.equals(c.jogador()
                            .m_20148_())
                            ? c.jogador() : null);
            c.hunt().tick();

            // A win must be recorded as "won", with this test's player as winner and the crystal
            // gone from that player's inventory.
            helper.m_246336_("won".equals(c.hunt()
                            .current().status()),
                    "segurou o tempo todo e não venceu: "
                            + c.hunt().current().status());
            helper.m_246336_(c.jogador().m_20148_()
                            .equals(c.hunt().current()
                                    .winner()),
                    "o vencedor errado");
            helper.m_246336_(!temCristal(c.jogador()),
                    "o cristal ficou com o vencedor");
            helper.m_177412_();
        } finally {
            fim(c);
        }
    }

    // --- CENA 5: a caçada sem ninguém --------------------------------

    /**
     * Se ninguém pega o cristal até o fim do tempo, a caçada acaba
     * sem vencedor e o cristal SOME do chão.
     */
    @GameTest(templateNamespace = "championscore",
            template = "empty", timeoutTicks = 60,
            batch = "esferas_cristal")
    public static void tempoAcabaSemVencedor(
            GameTestHelper helper) {
        Cena c = cena(helper, "CristalTempo");
        try {
            // Ninguém apanhou o cristal. O tempo acaba.
            DragonCrystalHunt.Hunt h = c.hunt().current();
            // Nobody picked up the crystal, so passing endsAt alone must move the hunt to
            // "expired".
            c.hunt().paraTeste(h.endsAt() + 1,
                    id -> null);
            c.hunt().tick();

            helper.m_246336_("expired".equals(c.hunt()
                            .current().status()),
                    "o tempo acabou e a caçada continuou");
            // ---> O cristal SOME do chão.
            helper.m_246336_(c.hunt().noChao(
                            helper.m_177100_()) == null,
                    "o cristal ficou no chão depois do fim");
            helper.m_177412_();
        } finally {
            fim(c);
        }
    }

    // --- A ação comum ------------------------------------------------

    /** Apanha o cristal do chão e confere que o jogador ficou com ele. */
    private static void pegar(GameTestHelper helper,
            Cena c) {
        net.minecraft.world.entity.item.ItemEntity e =
                c.hunt().noChao(helper.m_177100_());
        helper.m_246336_(e != null, "o cristal não caiu "
                + "no chão");
        // pegar must return true and, in the same step, make the player holder with the crystal in
        // the inventory.
        helper.m_246336_(c.hunt().pegar(c.jogador(), e),
                "pegar não foi tratado");
        helper.m_246336_(c.jogador().m_20148_().equals(
                c.hunt().current().holder())
                        && temCristal(c.jogador()),
                "o portador não ficou com o cristal");
    }
}
