/*
 * Tests for sphere placement. The first test replays the sphere search on a disk of radius 736
 * under two rules and counts, over 40 seeds, how often each places all seven spheres around a
 * fixed sector of sea. It also checks that the search stops when every angle is sea. The second
 * test builds one small column per case in the live level and compares DragonCycleService.groundOk
 * with the expected answer and with the legacy check. It then removes one plant through
 * DragonCycleService.plant. Problems are gathered into one list and reported together at the end.
 */
package com.melvora.core;

import com.melvora.core.server.dragon.DragonCustodyRules;
import com.melvora.core.server.dragon.DragonCycleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.DoublePredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.LoggerFactory;

/**
 * Provas da escolha de lugar das esferas: a busca por setores quando há oceano e
 * quais chãos valem para uma esfera.
 */
@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonGroundGameTests {

    private DragonGroundGameTests() {}

    @SubscribeEvent
    public static void register(final RegisterGameTestsEvent event) {
        event.register(DragonGroundGameTests.class);
    }

    private static final double RADIUS = 736;

    /**
     * Returns {spheres placed, attempts}. Both counters rise on every attempt, and noGood falls
     * back to zero only when a sphere is placed. With newRule false, the loop runs until tried
     * reaches 201, so the old rule makes at most 201 attempts.
     */
    private static int[] search(final boolean newRule, final DoublePredicate land, final long seed) {
        final Random rnd = new Random(seed);
        final ArrayList<double[]> found = new ArrayList<>();
        int tried = 0;
        int noGood = 0;
        final int MAX = 200;
        while (found.size() < 7 && (newRule ? !DragonCustodyRules.exhausted(tried, noGood, MAX) : tried <= MAX)) {
            // The old rule aims only at sector k = found.size(), between k·2π/7 and (k+0.6)·2π/7.
            // For k = 2 that is 4π/7 to 5.2π/7, which lies wholly inside the sea sector of the
            // first test, so that search cannot get past two spheres.
            final double angle = newRule
                    ? DragonCustodyRules.sectorAngle(found.size(), noGood, rnd.nextDouble())
                    : (found.size() + rnd.nextDouble() * 0.6) * Math.PI * 2.0 / 7;
            // The distance from the origin ranges from 0.25·736 = 184 up to 0.95·736 = 699.2.
            final double r = RADIUS * (0.25 + 0.7 * rnd.nextDouble());
            final double x = Math.cos(angle) * r;
            final double z = Math.sin(angle) * r;
            tried++;
            noGood++;
            // atan2 gives (−π, π]. Negative results are shifted by 2π so the predicates see [0,
            // 2π). For example, −π/2 becomes 3π/2.
            final double a = Math.atan2(z, x);
            final double check = a < 0 ? a + Math.PI * 2 : a;
            // The gap is recomputed from the attempt count each time and compared with squared
            // distances, so no square root is needed.
            final int gap = DragonCustodyRules.spacing(tried, MAX);
            // A point is accepted only on land, more than 256 blocks from the origin, and more
            // than the gap away from every sphere already placed.
            if (land.test(check) && x * x + z * z > 256L * 256L
                    && found.stream().allMatch(o -> (o[0] - x) * (o[0] - x) + (o[1] - z) * (o[1] - z) > (double) gap * gap)) {
                found.add(new double[] {x, z});
                noGood = 0;
            }
        }
        return new int[] {found.size(), tried};
    }

    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 40, batch = "esferas_namek_chao")
    public static void aSectorOfSeaDoesNotDropTheCycle(final GameTestHelper helper) {
        // Um único setor contíguo de oceano, de 4π/7 a 6π/7.
        final double from = 1.7951958020513104;
        final double to = 2.6927937030769655;
        // This counts as land everywhere except the half-open interval [from, to).
        final DoublePredicate oneSea = a -> a < from || a >= to;
        final DoublePredicate allSea = a -> false;

        final List<String> wrong = new ArrayList<>();
        int oldOk = 0;
        int newOk = 0;
        int maxAllSeaTries = 0;
        // Each seed feeds both rules, so their random streams start out the same.
        for (long seed = 1; seed <= 40; seed++) {
            if (search(false, oneSea, seed)[0] == 7) {
                oldOk++;
            }
            final int[] ok = search(true, oneSea, seed);
            if (ok[0] == 7) {
                newOk++;
            }
            // Todo o oceano: a busca não pode achar nada e precisa desistir.
            final int[] gaveUp = search(true, allSea, seed);
            // Keeps the largest number of attempts any all-sea run made, compared with the limit
            // below.
            maxAllSeaTries = Math.max(maxAllSeaTries, gaveUp[1]);
            if (gaveUp[0] != 0) {
                wrong.add("all sea found " + gaveUp[0]);
            }
        }

        if (oldOk != 0) {
            wrong.add("old rule should never fill 7 with a sector of sea, filled " + oldOk + "/40");
        }
        if (newOk != 40) {
            wrong.add("new rule filled 7 only in " + newOk + "/40");
        }
        // Todo o oceano não pode virar um laço em cima do servidor.
        if (maxAllSeaTries > 351) {
            wrong.add("all-sea search did not stop: " + maxAllSeaTries);
        }

        // Every collected message is joined with "; " and passed to m_177284_, then m_177412_ is
        // called.
        if (!wrong.isEmpty()) {
            helper.m_177284_(String.join("; ", wrong));
        }
        helper.m_177412_();
        LoggerFactory.getLogger("ChampionsDragon").info(
                "sector test: a sector of sea: old rule 7/7 in {}/40 runs, new rule in {}/40; all sea gives up after {} attempts",
                oldOk, newOk, maxAllSeaTries);
    }

    /** O critério velho, para a prova comparar com o novo. */
    private static boolean legacy(final ServerLevel w, final BlockPos s) {
        // All four calls must hold. The test expects this check to refuse every column whose spot
        // holds a plant.
        return w.m_6425_(s.m_7495_()).m_76178_()
                && w.m_8055_(s.m_7495_()).m_60804_(w, s.m_7495_())
                && w.m_46859_(s)
                && w.m_46859_(s.m_7494_());
    }

    /** Coluna na altura 180, deslocada da origem da prova. */
    private static BlockPos col(final GameTestHelper helper, final int x, final int z) {
        final BlockPos o = helper.m_177449_(BlockPos.f_121853_);
        // The height is fixed at 180 whatever the origin's height is. Only x and z follow the
        // origin.
        return new BlockPos(o.m_123341_() + x, 180, o.m_123343_() + z);
    }

    /**
     * Holds the three stacked states for one column and the answer groundOk must give.
     */
    private record Case(String name, BlockState ground,
            BlockState spot, BlockState above, boolean expected) {}

    @GameTest(templateNamespace = "championscore", template = "empty", timeoutTicks = 40, batch = "esferas_namek_chao")
    public static void plantsOverGroundAreValidAndHazardsAreNot(final GameTestHelper helper) {
        final ServerLevel w = helper.m_177100_();
        final BlockState grass = Blocks.f_50440_.m_49966_();
        final BlockState air = Blocks.f_50016_.m_49966_();

        final List<Case> cases = new ArrayList<>(List.of(
                new Case("bare grass block", grass, air, air, true),
                // Bloco de grama com vegetação por cima: lugar válido.
                new Case("short grass", grass, Blocks.f_50034_.m_49966_(), air, true),
                new Case("tall grass", grass,
                        Blocks.f_50359_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER),
                        Blocks.f_50359_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER), true),
                new Case("fern", grass, Blocks.f_50035_.m_49966_(), air, true),
                new Case("poppy", grass, Blocks.f_50112_.m_49966_(), air, true),
                // O que precisa continuar proibido.
                new Case("water", Blocks.f_49990_.m_49966_(), air, air, false),
                new Case("lava", Blocks.f_49991_.m_49966_(), air, air, false),
                new Case("leaves as ground", Blocks.f_50050_.m_49966_(), air, air, false),
                // Laje, broto e tocha também não valem.
                new Case("slab on planks", Blocks.f_50705_.m_49966_(),
                        Blocks.f_50398_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM), air, false),
                new Case("sapling", grass, Blocks.f_50746_.m_49966_(), air, false),
                new Case("torch", grass, Blocks.f_50081_.m_49966_(), air, false)
        ));

        // O Namek de verdade, quando está instalado: relva namekiana por baixo e touceira
        // por cima. Resolvido por nome no registro; sem o mod, o registro devolve ar.
        final Block namekGround = BuiltInRegistries.f_256975_
                .m_7745_(new ResourceLocation("dragonminez", "namek_grass_block"));
        final Block namekPlant = BuiltInRegistries.f_256975_
                .m_7745_(new ResourceLocation("dragonminez", "namek_grass"));
        // The Namek case is added only when both lookups succeed, so the count of cases is 11 or
        // 12.
        final boolean namek = namekGround != Blocks.f_50016_ && namekPlant != Blocks.f_50016_;
        if (namek) {
            cases.add(new Case("Namek grass (DMZ)", namekGround.m_49966_(), namekPlant.m_49966_(), air, true));
        }

        final List<String> wrong = new ArrayList<>();
        int legacyRefusedPlants = 0;
        int plants = 0;
        for (int i = 0; i < cases.size(); i++) {
            final Case c = cases.get(i);
            // Columns are laid out six to a row, 2 blocks apart. For example, case 7 sits at x =
            // 2, z = 2.
            final BlockPos ground = col(helper, (i % 6) * 2, (i / 6) * 2);
            final BlockPos spot = ground.m_7494_();
            // Resets the column from one below the ground up to four above it, so the previous
            // state of the level cannot leak into the case. The ground position itself is then
            // overwritten.
            for (int y = -1; y <= 4; y++) {
                w.m_7731_(ground.m_6630_(y), y == -1 ? Blocks.f_50069_.m_49966_() : air, 19);
            }
            w.m_7731_(ground, c.ground(), 19);
            w.m_7731_(spot, c.spot(), 19);
            w.m_7731_(spot.m_7494_(), c.above(), 19);

            // Nos casos válidos, o heightmap sem folhas precisa apontar para o lugar.
            if (c.expected() && !w.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot).equals(spot)) {
                wrong.add(c.name() + ": heightmap at "
                        + w.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot).m_123342_()
                        + ", spot " + spot.m_123342_() + ", max build " + w.m_151558_());
            }

            // This is the rule under test. Its answer must equal expected for every case,
            // including the hazards.
            final boolean got = DragonCycleService.groundOk(w, spot);
            if (got != c.expected()) {
                wrong.add(c.name() + " expected " + c.expected() + " got " + got);
            }
            // Counts plant columns as the expected-valid cases whose spot state fails m_60795_.
            // The legacy check must refuse each of them.
            if (c.expected() && !c.spot().m_60795_()) {
                plants++;
                if (!legacy(w, spot)) {
                    legacyRefusedPlants++;
                }
            }
        }

        // O critério velho precisa recusar todas as colunas com planta.
        if (legacyRefusedPlants != plants) {
            wrong.add("old rule accepted " + (plants - legacyRefusedPlants) + " of " + plants
                    + " plant columns (expected 0)");
        }

        // Detectar a planta e tirar só ela.
        final BlockPos ground = col(helper, 2, 0);
        final BlockPos spot = ground.m_7494_();
        if (!DragonCycleService.plant(w, spot)) {
            wrong.add("short grass not a plant");
        } else {
            // After removing the spot, the ground must still be the grass block and the spot must
            // pass m_46859_.
            w.m_7471_(spot, false);
            // Remover a planta não pode mexer no solo; só esvazia o lugar.
            if (!w.m_46859_(spot) || !w.m_8055_(ground).m_60713_(Blocks.f_50440_)) {
                wrong.add("plant removal touched more than the plant");
            }
        }

        if (!wrong.isEmpty()) {
            helper.m_177284_(String.join("; ", wrong));
        }
        helper.m_177412_();
        // Logs whether the Namek case ran, since it depends on the registry lookups above.
        LoggerFactory.getLogger("ChampionsDragon").info(
                "ground test: {} cases, Namek plants {}, old rule refused {} of {} plant columns",
                cases.size(), namek ? "tested" : "NOT in this runtime", legacyRefusedPlants, plants);
    }
}
