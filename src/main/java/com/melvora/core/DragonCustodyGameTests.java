/*
 * These game tests check dragon ball custody. Each test builds a fresh cycle on a slice of floor
 * through setup, gets a fake player to pick up one ball through carrier, then drives one event: a
 * forced or voluntary teleport, a world change, a logout, a container move, a toss, a push or an
 * offline timeout. It then reads back from the repository who holds the ball and where. All tests
 * share the service returned by ChampionsCoreServer and the static FAKE integration, so each cycle
 * gets a random set id and is reset to empty by cleanup, including on the deferred-callback paths.
 */
package com.melvora.core;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCustodyRules;
import com.melvora.core.server.dragon.DragonCycle;
import com.melvora.core.server.dragon.DragonCycleEvents;
import com.melvora.core.server.dragon.DragonCycleService;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Testes de jogo da custodia das esferas.
 *
 * Todos trocam a integracao pela fachada de teste e usam o servico real de
 * ciclos, com um jogador falso segurando a esfera.
 */
@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonCustodyGameTests {
    /**
     * The class only holds static test methods and is never instantiated.
     */
    private DragonCustodyGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registers every @GameTest method of this class when the mod event bus fires the game
        // test registration event.
        event.register(DragonCustodyGameTests.class);
    }

    /** Integracao de teste: aceita tudo e entrega de imediato. */
    private static final ChampionsDragonApi.Integration FAKE =
            new ChampionsDragonApi.Integration() {
                // Returns a plain stack whatever the set and star, so tests that need a
                // recognisable ball build the tagged stack themselves with managed.
                @Override
                public ItemStack sphere(String set, int star) {
                    return new ItemStack(Items.f_42587_);
                }

                // A no-op, so nothing is sent to players and tests compute what the radar would
                // show by calling DragonCycle.signal directly.
                @Override
                public void radar(ServerPlayer player, String set,
                                  List<DragonCycle.Position> balls) {
                }

                @Override
                public void presentation(ServerPlayer player, String phase,
                                         DragonCycle.Ritual ritual, long now) {
                }

                // Always answers "success", so no grant check can block a test.
                @Override
                public String eligible(DragonCycle.Grant grant) {
                    return "success";
                }

                @Override
                public ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) {
                    return ChampionsDragonApi.Delivery.APPLIED;
                }
            };

    /**
     * Bancada de cada teste: uma fatia de chao e um ciclo novo, com um conjunto
     * de prefixo proprio.
     */
    private record Setup(DragonCycleService service, String set, BlockPos feet) {}

    /**
     * Order matters: the integration is installed before the cycle is started and saved, so the
     * service never runs without it. The floor covers x from -1 to 9 and z from -1 to 4 at
     * test-relative y 0. That holds the feet block (1, 1, 1) and all seven ball spots, but not the
     * 30-block teleport target used in b1.
     */
    private static Setup setup(GameTestHelper helper, String prefix) {
        ChampionsDragonApi.integration(FAKE);
        DragonCycleService service = ChampionsCoreServer.get().dragons();
        ServerLevel level = helper.m_177100_();
        for (int x = -1; x <= 9; x++) {
            for (int z = -1; z <= 4; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 0, z)),
                        Blocks.f_50069_.m_49966_(), 3);
            }
        }
        BlockPos feet = helper.m_177449_(new BlockPos(1, 1, 1));
        String dim = level.m_46472_().m_135782_().toString();
        // The set id is the prefix plus the first 8 hex characters of a random UUID with dashes
        // removed, for example "b1_" followed by 8 characters, so tests in the same batch never
        // share a cycle in the shared repository.
        String set = prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        DragonCycle.Config base = DragonCycle.Config.earth();
        // Only the zone and wishes come from the earth preset; the set id and this level's
        // dimension key replace the preset's own, and the remaining values are passed as written.
        DragonCycle.Config config = new DragonCycle.Config(set, dim, base.zone(),
                20, 1_000L, 1_000L, 1_000L, 1_000L, 8.0, false, false, base.wishes());
        // Builds seven spots, one for each i from 0 to 6, in a row along x at the feet height and
        // two blocks further in z; with feet at test-relative (1, 1, 1) they run from x 1 to 7 at
        // z 3.
        List<DragonCycle.Position> positions = IntStream.range(0, 7)
                .mapToObj(i -> new DragonCycle.Position(dim, feet.m_123341_() + i,
                        feet.m_123342_(), feet.m_123343_() + 2))
                .toList();
        // The cycle starts at the current wall-clock time and is saved with actor "gametest" and
        // reason "start", so a ball lookup works as soon as setup returns.
        service.repository().save(DragonCycle.start(DragonCycle.State.empty(config),
                positions, System.currentTimeMillis()), "gametest", "start");
        return new Setup(service, set, feet);
    }

    /**
     * Resets the set by saving an empty state with the same config instead of removing it; the
     * null check skips a set that was never stored.
     */
    private static void cleanup(Setup s) {
        DragonCycle.State current = s.service().repository().get(s.set());
        if (current != null) {
            s.service().repository().save(DragonCycle.State.empty(current.config()),
                    "gametest", "cleanup");
        }
    }

    /** Stack gerenciado da esfera, com a marca do ciclo. */
    private static ItemStack managed(DragonCycle.State cycle, DragonCycle.Ball ball) {
        // Builds the tag the service looks for: cycle id, ball token, set id and star, stored
        // under the key "ChampionsDragonBall". Without this tag, pickup and toss would not see the
        // stack as a managed ball.
        ItemStack stack = new ItemStack(Items.f_42587_);
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("cycle", cycle.id());
        tag.m_128362_("token", ball.token());
        tag.m_128359_("set", cycle.config().id());
        tag.m_128405_("star", ball.star());
        stack.m_41784_().m_128365_("ChampionsDragonBall", tag);
        return stack;
    }

    /**
     * Reads the state again on each call, so callers always see the last saved holder and
     * position; throws NoSuchElementException if no ball has that star.
     */
    private static DragonCycle.Ball ball(Setup s, int star) {
        return s.service().repository().get(s.set()).balls().stream()
                .filter(b -> b.star() == star).findFirst().orElseThrow();
    }

    /** Jogador falso segurando a esfera pedida, pega pelo servico. */
    private static FakePlayer carrier(GameTestHelper helper, Setup s, String name, int star) {
        ServerLevel level = helper.m_177100_();
        BlockPos feet = s.feet();
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), name));
        // The inventory is cleared first, so the only tagged stack the player holds is the one
        // picked up below, which b9's slot search relies on.
        player.m_150109_().m_6211_();
        player.m_20248_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
        DragonCycle.Ball b = ball(s, star);
        ItemEntity pickup = new ItemEntity(level, feet.m_123341_(), feet.m_123342_(), feet.m_123343_(),
                managed(s.service().repository().get(s.set()), b));
        // Gives the pickup entity the ball's token as its id, the same id b5 uses to find a
        // materialized ground ball.
        pickup.m_20084_(b.token());
        // Setup fails unless the service both accepts the pickup and then reports the player as
        // carrying.
        helper.m_246336_(s.service().pickup(player, pickup) && s.service().carrying(player),
                "setup: pickup failed");
        return player;
    }

    /** Teleporte forcado derruba a esfera no ponto de partida. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 100,
            batch = "esferas_custodia")
    public static void b1ForcedTeleportLeavesTheBallAtTheOrigin(GameTestHelper helper) {
        Setup s = setup(helper, "b1_");
        try {
            FakePlayer player = carrier(helper, s, "EsferasB1", 1);
            // The position is recorded before the move, since the ball is expected to stay at this
            // spot rather than follow the player.
            DragonCycle.Position from = DragonCycleService.position(player);
            // Moves the carrier 30 blocks along x, well past the floor built in setup.
            player.m_6021_(s.feet().m_123341_() + 30 + 0.5, s.feet().m_123342_(),
                    s.feet().m_123343_() + 0.5);
            DragonCycle.Ball b = ball(s, 1);
            helper.m_246336_(!s.service().carrying(player),
                    "B1: the carrier kept the ball through a forced teleport");
            helper.m_246336_(b.holder().equals("ground"),
                    "B1: the ball is not on the ground (" + b.holder() + ")");
            // Allows one block of slack on x and z around the origin, so a carrier at x 1 passes
            // if the ball lands anywhere from x 0 to 2.
            helper.m_246336_(b.position().dimension().equals(from.dimension())
                            && Math.abs(b.position().x() - from.x()) <= 1
                            && Math.abs(b.position().z() - from.z()) <= 1,
                    "B1: the ball did not stay where the carrier was ("
                            + b.position() + " vs " + from + ")");
            helper.m_177412_();
        } finally {
            cleanup(s);
        }
    }

    /** O deslocamento voluntario de quem carrega e barrado. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 100,
            batch = "esferas_custodia")
    public static void b1VoluntaryTeleportIsRefused(GameTestHelper helper) {
        Setup s = setup(helper, "b1r_");
        try {
            FakePlayer player = carrier(helper, s, "EsferasB1R", 1);
            // refuseTravel must answer true for a carrier, and the check that follows requires the
            // ball to remain held as "player:" plus that player's UUID, so refusing moves nothing.
            helper.m_246336_(ChampionsDragonApi.refuseTravel(player),
                    "B1: a carrier's voluntary teleport was not refused");
            helper.m_246336_(s.service().carrying(player)
                            && ball(s, 1).holder().equals("player:" + player.m_20148_()),
                    "B1: the refusal moved the ball");
            // A second fake player who never picked anything up is the control case and must not
            // be refused.
            FakePlayer free = FakePlayerFactory.get(helper.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "EsferasLivre"));
            helper.m_246336_(!ChampionsDragonApi.refuseTravel(free),
                    "B1: a player without balls was refused");
            helper.m_177412_();
        } finally {
            cleanup(s);
        }
    }

    /** Ir embora de um mundo nao leva a esfera para outro mundo. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 100,
            batch = "esferas_custodia")
    public static void b2BallNeverLeavesItsWorld(GameTestHelper helper) {
        Setup s = setup(helper, "b2_");
        try {
            FakePlayer player = carrier(helper, s, "EsferasB2", 1);
            // The nether level is fetched from the server that owns the test level, and its
            // absence fails as a setup problem rather than as a custody failure.
            ServerLevel nether = helper.m_177100_().m_7654_()
                    .m_129880_(Level.f_46429_);
            helper.m_246336_(nether != null, "setup: no nether");
            // Uma falha do teleporte e ignorada; o que importa e a esfera.
            try {
                player.m_8999_(nether, 0.5, 80.0, 0.5, 0.0F, 0.0F);
            } catch (Throwable ignore) {
            }
            DragonCycle.Ball b = ball(s, 1);
            // Either way the teleport ends, the ball must not be player-held, and its dimension
            // string must match the test level's key, built the same way as in setup.
            helper.m_246336_(!b.holder().startsWith("player:"),
                    "B2: the ball went with the carrier to another world (" + b.holder() + ")");
            helper.m_246336_(b.position().dimension()
                            .equals(helper.m_177100_().m_46472_().m_135782_().toString()),
                    "B2: the ball left its world: " + b.position());
            helper.m_177412_();
        } finally {
            cleanup(s);
        }
    }

    /** A desconexao larga a esfera ali mesmo. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 100,
            batch = "esferas_custodia")
    public static void b8LogoutDropsTheBallRightThere(GameTestHelper helper) {
        Setup s = setup(helper, "b8_");
        try {
            FakePlayer player = carrier(helper, s, "EsferasB8", 1);
            DragonCycle.Position at = DragonCycleService.position(player);
            // Calls the logout handler directly with a constructed event instead of disconnecting
            // the fake player, so the drop is checked in the same tick.
            DragonCycleEvents.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            DragonCycle.Ball b = ball(s, 1);
            helper.m_246336_(b.holder().equals("ground"),
                    "B8: logout did not drop the ball at once (" + b.holder() + ")");
            helper.m_246336_(Math.abs(b.position().x() - at.x()) <= 1
                            && Math.abs(b.position().z() - at.z()) <= 1,
                    "B8: the ball is not where he logged out: " + b.position());
            // An observer 5 blocks along x from the logout spot must get a non-null signal, which
            // shows that a dropped ball is still tracked by the radar.
            helper.m_246336_(DragonCycle.signal(b,
                            new DragonCycle.Position(at.dimension(), at.x() + 5, at.y(), at.z()),
                            false, System.currentTimeMillis(), 1) != null,
                    "B8: the radar does not show the dropped ball");
            helper.m_177412_();
        } finally {
            cleanup(s);
        }
    }

    /** A esfera dentro de um bau aparece no radar e acompanha a quebra. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 300,
            batch = "esferas_custodia")
    public static void b9ChestShowsOnTheRadarAndFollowsWhenBroken(GameTestHelper helper) {
        Setup s = setup(helper, "b9_");
        try {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = carrier(helper, s, "EsferasB9", 1);
        // Um barril faz o papel do bau.
        BlockPos chestAt = s.feet().m_122030_(2);
        level.m_7731_(chestAt, Blocks.f_50618_.m_49966_(), 3);
        // The barrel position is registered with the service for this player before the stack is
        // moved, and the change is then reported through menuChanged for this player and menu.
        s.service().rememberContainer(player, chestAt);
        BarrelBlockEntity barrel = (BarrelBlockEntity) level.m_7702_(chestAt);
        ChestMenu menu = ChestMenu.m_39237_(1, player.m_150109_(), barrel);
        // Procura o slot da esfera carregada.
        int slot = -1;
        // Keeps the last tagged slot found; only one tagged stack is expected after the clear in
        // carrier.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (DragonCycleService.tagged(player.m_150109_().m_8020_(i))) slot = i;
        }
        helper.m_246336_(slot >= 0, "setup: carried ball not in the inventory");
        // Move a esfera do inventario para o barril.
        barrel.m_6836_(0, player.m_150109_().m_8016_(slot));
        // The service only learns of the move through this call; afterwards the holder must start
        // with "container:".
        s.service().menuChanged(player, menu);
        DragonCycle.Ball stored = ball(s, 1);
        helper.m_246336_(stored.holder().startsWith("container:"),
                "B9: chest custody not recorded (" + stored.holder() + ")");
        // O radar aponta para o bau.
        DragonCycle.Position observer = new DragonCycle.Position(stored.position().dimension(),
                chestAt.m_123341_() + 6, chestAt.m_123342_(), chestAt.m_123343_());
        DragonCycle.Position sig = DragonCycle.signal(stored, observer, false,
                System.currentTimeMillis(), 1);
        helper.m_246336_(sig != null && sig.x() == chestAt.m_123341_()
                        && sig.z() == chestAt.m_123343_(),
                "B9: the radar does not point at the chest (" + sig + ")");
        // Quebra o bau: a esfera deve cair e o radar segui-la.
        level.m_7731_(chestAt, Blocks.f_50016_.m_49966_(), 3);
        // The second half runs inside a callback given 50 ticks, after the outer try has ended, so
        // cleanup sits in the callback's finally while the outer catch cleans up only failures
        // from before scheduling. The same observer is reused, so the signal must still point at
        // the barrel's x and z once the ball has fallen there.
        helper.m_177306_(50L, () -> {
            try {
                DragonCycle.Ball fallen = ball(s, 1);
                helper.m_246336_(fallen.holder().equals("ground"),
                        "B9: a broken chest did not drop the ball (" + fallen.holder() + ")");
                DragonCycle.Position after = DragonCycle.signal(fallen, observer, false,
                        System.currentTimeMillis(), 1);
                helper.m_246336_(after != null && after.x() == chestAt.m_123341_()
                                && after.z() == chestAt.m_123343_(),
                        "B9: the radar did not follow the fallen ball (" + after + ")");
                helper.m_177412_();
            } finally {
                cleanup(s);
            }
        });
        } catch (RuntimeException | AssertionError failure) {
            // Limpa o ciclo antes de repassar a falha.
            cleanup(s);
            // Rethrows the failure after cleanup, so the test still fails with the original error.
            throw failure;
        }
    }

    /** Largar a esfera no ar a deixa no chao. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 100,
            batch = "esferas_custodia")
    public static void b4DropFromTheAirLandsOnTheGround(GameTestHelper helper) {
        Setup s = setup(helper, "b4_");
        try {
            FakePlayer player = carrier(helper, s, "EsferasB4", 1);
            // Lifts the carrier 12 blocks above the feet block, so the toss starts well above the
            // floor.
            player.m_20248_(s.feet().m_123341_() + 0.5, s.feet().m_123342_() + 12, s.feet().m_123343_() + 0.5);
            ItemEntity tossed = new ItemEntity(helper.m_177100_(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    managed(s.service().repository().get(s.set()), ball(s, 1)));
            // Hands the service the tossed entity, created at the player's position with a stack
            // tagged for ball 1.
            s.service().toss(player, tossed);
            DragonCycle.Ball dropped = ball(s, 1);
            helper.m_246336_(dropped.holder().equals("ground"),
                    "B4: the drop did not go to the ground (" + dropped.holder() + ")");
            // The recorded height may be at most one above the feet block; with feet at y 1 the
            // limit is 2, while an unlanded ball would stay near 13.
            helper.m_246336_(dropped.position().y() <= s.feet().m_123342_() + 1,
                    "B4: the dropped ball stayed in the air at y "
                            + dropped.position().y() + " (floor at " + s.feet().m_123342_() + ")");
            helper.m_177412_();
        } finally {
            cleanup(s);
        }
    }

    /** A esfera no chao, quando empurrada, volta ao lugar registrado. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 300,
            batch = "esferas_custodia")
    public static void b5PushedGroundBallGoesBack(GameTestHelper helper) {
        // No carrier is used here; ball 3 stays on the ground from the start, and the test only
        // waits for it to appear as an entity.
        Setup s = setup(helper, "b5_");
        ServerLevel level = helper.m_177100_();
        // Espera a esfera 3 ser materializada no chao.
        helper.m_177306_(60L, () -> {
            try {
                // Finds the ball's entity by using its token as the entity id.
                Entity entity = level.m_8791_(ball(s, 3).token());
                helper.m_246336_(entity != null, "setup: ground ball 3 was not materialized");
                // Desloca a esfera 6 blocos, como um empurrao.
                entity.m_6021_(entity.m_20185_() + 6.0, entity.m_20186_(), entity.m_20189_());
            } catch (RuntimeException | AssertionError failure) {
                // Limpa o ciclo antes de repassar a falha.
                cleanup(s);
                // Rethrowing here after cleanup also means the nested check below is never
                // scheduled.
                throw failure;
            }
            // After another 50 ticks the entity must still exist and DragonCustodyRules.drifted
            // must report it back within range of the recorded position; the failure message shows
            // the entity's x to one decimal next to the recorded x.
            helper.m_177306_(50L, () -> {
                try {
                    DragonCycle.Ball b = ball(s, 3);
                    Entity e = level.m_8791_(b.token());
                    helper.m_246336_(e != null, "B5: ground ball 3 vanished after a push");
                    helper.m_246336_(!DragonCustodyRules.drifted(e.m_20185_(), e.m_20186_(), e.m_20189_(),
                                    b.position()),
                            "B5: the pushed ball stayed away from its recorded spot (x "
                                    + String.format(Locale.ROOT, "%.1f", e.m_20185_())
                                    + ", recorded " + b.position().x() + ")");
                    helper.m_177412_();
                } finally {
                    cleanup(s);
                }
            });
        });
    }

    /** Esfera com portador offline acima da tolerancia deixa de estar com ele. */
    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 1300,
            batch = "esferas_custodia")
    public static void b3OfflineCarrierBallReturnsToTheGround(GameTestHelper helper) {
        // Encurta a tolerancia offline para o teste.
        System.setProperty("championscore.dragon.offlineGraceSeconds", "2");
        // The property is set before setup, so the shortened offline grace of 2 seconds is in
        // place before the cycle starts.
        Setup s1 = setup(helper, "b3_");
        DragonCycle.Ball b = ball(s1, 2);
        UUID offline = UUID.randomUUID();
        // Records ball 2 as held by a random player id that matches no online player, which makes
        // it an offline carrier.
        s1.service().repository().save(DragonCycle.move(
                        s1.service().repository().get(s1.set()), b.token(), "ground",
                        "player:" + offline, b.position(), System.currentTimeMillis()),
                "gametest", "offline_carrier");
        // Waits 1000 ticks under a 1300-tick timeout, which is far longer than the 2-second grace,
        // then requires that no player holds the ball.
        helper.m_177306_(1000L, () -> {
            try {
                DragonCycle.Ball held = ball(s1, 2);
                helper.m_246336_(!held.holder().startsWith("player:"),
                        "B3: the ball stayed with an offline carrier (" + held.holder() + ")");
                helper.m_177412_();
            } finally {
                cleanup(s1);
                // The property is cleared in the callback's finally, so later tests use the normal
                // grace period even when the check fails.
                System.clearProperty("championscore.dragon.offlineGraceSeconds");
            }
        });
    }
}
