/*
 * Exercises base cores, territory guards, mining, core travel, sieges and duels through the test
 * host, each test on its own strip of x coordinates so cores and territories stay apart. Helpers
 * build on each other: poweredCore founds a clan and places and powers a core, and scoutedTarget
 * pairs two cores and walks the attacker into the defender's range. deploymentSiege declares and
 * ticks into DEPLOYMENT, and activeSiege deploys the device and ticks into ACTIVE. menuAction
 * drives a core overview session the way client packets do and reads the acknowledgement status
 * back from its JSON.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvora.core.api.ChampionsBaseCoreApi;
import com.melvora.core.api.ChampionsCoreMiningApi;
import com.melvora.core.api.ChampionsCoreTravelApi;
import com.melvora.core.api.ChampionsDuelApi;
import com.melvora.core.api.ChampionsResourceBridgeApi;
import com.melvora.core.api.ChampionsSiegeApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.mining.CoreMiningProfile;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.DisarmPrompt;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.api.territory.CoreTerritory;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.client.DisarmClientState;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.ui.CoreUiSessions;
import host.Host;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SiegeJobsTest {
    /**
     * Floor height for every teleport and block position. teleport adds 0.5 to x and z so players
     * stand at block centres.
     */
    private static final int Y = 64;

    private static ChampionsCoreServer core() {
        return ChampionsCoreServer.get();
    }

    private static ServerPlayer player(String name) {
        return Host.server.m_6846_().m_11255_(name);
    }

    private static void teleport(String name, double x, double z) {
        Boot.run(name + " tp " + (x + 0.5) + " " + Y + " " + (z + 0.5));
    }

    private static UUID coreOf(String name) {
        // Goes from player to clan to that clan's core, so the player must already have a clan
        // with a placed core, as poweredCore arranges.
        return core().cores().findForClan(core().clans().clanOf(player(name).m_20148_())).id;
    }

    /** Founds a clan for the player and places and powers its core at (x, 64, 0). */
    private static UUID poweredCore(String name, int x) {
        // A single run logs in, ops and founds a clan named Casa plus the name, tagged with the
        // name upper-cased. For example g3m founds Casag3m tagged G3M, which siegecheck later
        // lists.
        Boot.run("login " + name, "op " + name, name + " /championscore clan create Casa" + name + " " + name.toUpperCase());
        teleport(name, x, 0);
        assertEquals(List.of("[" + name + "] message: SUCCESS"), Boot.messages(name + " /championscore core place"));
        // The player moves to (x+2, 64, 0), beside the core, before the refill and power calls.
        teleport(name, x + 2, 0);
        UUID id = coreOf(name);
        UUID actor = player(name).m_20148_();
        // The refill of 1000 comes before power is switched on, and both must succeed for the core
        // to count as powered.
        assertEquals(ResultCode.SUCCESS, ChampionsBaseCoreApi.refill(actor, id, 1000));
        assertEquals(ResultCode.SUCCESS, ChampionsBaseCoreApi.setPower(actor, id, true));
        return id;
    }

    /** Two powered cores 200 blocks apart; the attacker walks into the defender's sphere until scouted. */
    private static UUID scoutedTarget(String attacker, String defender, int x) {
        poweredCore(attacker, x);
        // The defender's core sits 200 blocks east of the attacker's, e.g. 34000 and 34200.
        UUID target = poweredCore(defender, x + 200);
        // The declaration fee is zeni, which a currency mod provides on a real server.
        ChampionsResourceBridgeApi.register("zeni", (actor, resource, amount, reason, tx) -> ResourceDecision.APPROVED);
        // (x+205, 3) is a few blocks past the defender's core. The 50 ticks there let scouting
        // register before any declaration.
        teleport(attacker, x + 205, 3);
        Boot.run("tick 50");
        return target;
    }

    /** A declared siege, ticked through notice and ready check into deployment. */
    private static UUID deploymentSiege(String attacker, String defender, int x) {
        UUID target = scoutedTarget(attacker, defender, x);
        assertEquals(ResultCode.SUCCESS, ChampionsSiegeApi.declare(player(attacker).m_20148_(), target));
        // 1230 ticks carry the siege through notice and ready check, after which it must be in
        // DEPLOYMENT.
        Boot.run("tick 1230");
        // declare returns only a result code, so the siege id is found by matching the target core
        // among the snapshots.
        UUID siege = core().sieges().snapshots().stream().filter(s -> s.coreId().equals(target)).findFirst().orElseThrow().id();
        assertEquals(SiegeState.DEPLOYMENT, ChampionsSiegeApi.info(siege).state());
        return siege;
    }

    /** A siege whose device stands at (x + 205, 64, 0) and that has armed into ACTIVE. */
    private static UUID activeSiege(String attacker, String defender, int x) {
        UUID siege = deploymentSiege(attacker, defender, x);
        assertEquals(List.of("[" + attacker + "] message: SUCCESS"),
            Boot.messages(attacker + " /championscore siege deploy " + siege + " " + (x + 205) + " " + Y + " 0"));
        // 610 ticks after deploying, the device must have armed and the siege be ACTIVE.
        Boot.run("tick 610");
        assertEquals(SiegeState.ACTIVE, ChampionsSiegeApi.info(siege).state());
        return siege;
    }

    /** The attacker left-clicks the core block (the last integrity point only falls to a hand strike). */
    private static List<String> strike(String name, BlockPos corePos) {
        // Stands two blocks east of the core so the hit lands within reach.
        teleport(name, corePos.m_123341_() + 2, corePos.m_123343_());
        return Boot.run(name + " hit " + corePos.m_123341_() + " " + corePos.m_123342_() + " " + corePos.m_123343_());
    }

    /** Runs a menu action in the player's core overview, as the UI session packets do. */
    private static ResultCode menuAction(String name, net.minecraft.resources.ResourceLocation action, String payload) {
        ServerPlayer player = player(name);
        var sessions = core().uiSessions();
        // Opens the overview only when no session is active; otherwise the existing session is
        // reused.
        if (sessions.active(player) == null) {
            // Beside the clan's core the player right-clicks it; elsewhere the client asks for the overview (key K).
            BlockPos corePos = core().cores().find(coreOf(name)).position;
            // Within 8 blocks (squared distance under 64) the player right-clicks the core.
            // Farther away the request goes straight to the session service after 11 ticks.
            if (player.m_20275_(corePos.m_123341_(), Y, corePos.m_123343_()) < 64) {
                Boot.run(name + " use " + corePos.m_123341_() + " " + Y + " " + corePos.m_123343_());
            } else {
                Boot.run("tick 11");
                sessions.requestOpen(player, CoreUiSessions.OVERVIEW);
            }
        }
        // Ticks before reading the session, so the open above has been processed when the action
        // is sent.
        Boot.run("tick 11");
        var session = sessions.active(player);
        // The sequence is the session's last one plus one, so repeated calls in the same session
        // stay in order.
        sessions.action(player, session.id(), action, session.lastSequence() + 1, payload.getBytes(StandardCharsets.UTF_8));
        String json = new String(sessions.active(player).payload(), StandardCharsets.UTF_8);
        // ackStatus is mapped by name onto ResultCode. A name outside the enum makes valueOf
        // throw, failing the test.
        return ResultCode.valueOf(com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("ackStatus").getAsString());
    }

    @Test
    void territoryGuardsKeepOutsidersFromBreakingPlacingUsingBlastingPushingAndFlooding() {
        poweredCore("g3a", 31000);
        Boot.run("login g3b");
        // One stone inside g3a's territory at 31004 and one well outside at 31100 act as the pair
        // each guard is compared against.
        Boot.run("setblock minecraft:stone 31004 64 0", "setblock minecraft:stone 31100 64 0");
        teleport("g3b", 31006, 0);

        assertTrue(Boot.run("g3b break 31004 64 0").contains("[g3b] break: cancelled"));
        assertEquals(List.of("block 31004 64 0: minecraft:stone"), Boot.run("block 31004 64 0"));
        // Even the owner is refused breaking his own core block, which stays in place.
        assertTrue(Boot.run("g3a break 31000 64 0").contains("[g3a] break: cancelled"));
        assertTrue(player("g3a").m_9236_().m_8055_(new BlockPos(31000, Y, 0)).m_60713_(CoreBlocks.BASE_CORE.get()));

        // Placing stone on top of 31005,63 is blocked, so 31005,64 stays air.
        Boot.run("g3b give minecraft:stone 4", "g3b use 31005 63 0");
        assertEquals(List.of("block 31005 64 0: minecraft:air"), Boot.run("block 31005 64 0"));

        // Both explosions run, but only the stone outside the territory is removed.
        Boot.run("explode 31004 64 0 1", "explode 31100 64 0 1");
        assertEquals(List.of("block 31004 64 0: minecraft:stone", "block 31100 64 0: minecraft:air"),
            Boot.run("block 31004 64 0", "block 31100 64 0"));

        assertEquals(List.of("piston: cancelled"), Boot.run("piston 31003 64 0 east"));
        assertEquals(List.of("fluid: cancelled"), Boot.run("fluid 31004 65 0"));
        // Outside the territory the fluid step is not cancelled, and the air left at 31100 becomes
        // stone.
        assertEquals(List.of("block 31100 64 0: minecraft:stone"), Boot.run("fluid 31100 64 0", "block 31100 64 0"));

        // The owner may break ordinary blocks in his own territory.
        Boot.run("g3a break 31004 64 0");
        assertEquals(List.of("block 31004 64 0: minecraft:air"), Boot.run("block 31004 64 0"));
    }

    @Test
    void miningCollectMovesWholeAccruedOreIntoTheClanVault() {
        UUID id = poweredCore("g3c", 32000);
        // A world mod names territories and an ore mod gives each one its veins.
        ChampionsBaseCoreApi.registerTerritoryResolver("g3-test", (dimension, pos) -> Math.abs(pos.m_123341_() - 32000) < 100
            ? new CoreTerritory("g3-valley", null, null) : null);
        ChampionsCoreMiningApi.registerProvider("g3-test", (territory, snapshot) -> territory.key().equals("g3-valley")
            ? new CoreMiningProfile("Test vein", "", 50, List.of(new CoreMiningProfile.Ore("minecraft:diamond", 1, 20, 64))) : null);
        try {
            // Before any ticks nothing has accrued, so collect answers INSUFFICIENT.
            assertEquals(ResultCode.INSUFFICIENT, menuAction("g3c", CoreMenuProtocol.CORE_MINING_COLLECT, id.toString()));
            Boot.run("tick 200");
            // 200 ticks accrue at least five diamonds at the core.
            assertTrue(core().mining().waiting(id, "minecraft:diamond") >= 5);
            assertEquals(ResultCode.SUCCESS, menuAction("g3c", CoreMenuProtocol.CORE_MINING_COLLECT, id.toString()));
            // Collect moves all the waiting ore, leaving zero behind and at least five units in
            // the clan vault.
            assertEquals(0, core().mining().waiting(id, "minecraft:diamond"));
            assertTrue(core().clanStorage().used(core().clans().clanOf(player("g3c").m_20148_())) >= 5);
            // A payload that is not a UUID answers INVALID.
            assertEquals(ResultCode.INVALID, menuAction("g3c", CoreMenuProtocol.CORE_MINING_COLLECT, "not-a-uuid"));
        } finally {
            // Both registrations are removed in finally so later tests resolve no territory or
            // vein.
            ChampionsCoreMiningApi.unregisterProvider("g3-test");
            ChampionsBaseCoreApi.unregisterTerritoryResolver("g3-test");
        }
    }

    @Test
    void coreTravelTakesTheOwnerHomeAndCancelStopsAPendingTrip() throws Exception {
        poweredCore("g3d", 33000);
        teleport("g3d", 33500, 0);
        // Turns core travel on for this test; disable in finally switches it off again.
        ChampionsCoreTravelApi.configure(true, true, "", 0, 0, false);
        try {
            // Magma two blocks around the core keeps the nearest landing spots unsafe, so the trip is still searching when cancelled.
            for (int dx = -2; dx <= 2; dx += 2) for (int dz = -2; dz <= 2; dz += 2)
                if (dx != 0 || dz != 0) Boot.run("setblock minecraft:magma_block " + (33000 + dx) + " 63 " + dz);
            assertEquals(ResultCode.SUCCESS, menuAction("g3d", CoreMenuProtocol.CORE_TRAVEL, ""));
            // busy confirms the trip is pending, not finished, when cancel is sent.
            assertTrue(core().coreTravel().busy(player("g3d").m_20148_()));
            assertEquals(ResultCode.SUCCESS, menuAction("g3d", CoreMenuProtocol.CORE_TRAVEL_CANCEL, ""));
            assertFalse(core().coreTravel().busy(player("g3d").m_20148_()));
            // Cancelling leaves the player where he stood, at x 33500.5.
            assertEquals(33500.5, player("g3d").m_20185_());

            assertEquals(ResultCode.SUCCESS, menuAction("g3d", CoreMenuProtocol.CORE_TRAVEL, ""));
            // After 40 ticks without cancelling, the player must land within 20 blocks of the core
            // centre.
            Boot.run("tick 40");
            assertTrue(player("g3d").m_20275_(33000.5, Y, 0.5) < 20 * 20, "landed at " + player("g3d").m_20182_());
        } finally {
            ChampionsCoreTravelApi.disable();
        }
    }

    @Test
    void siegeIsDeclaredOnlyOnAScoutedCoreAndOnlyOncePerCore() {
        poweredCore("g3e", 34000);
        UUID target = poweredCore("g3f", 34200);
        ChampionsResourceBridgeApi.register("zeni", (actor, resource, amount, reason, tx) -> ResourceDecision.APPROVED);
        // Without scouting, declaring is refused with NOT_SCOUTED, and a target that is not a UUID
        // answers INVALID.
        assertEquals(List.of("[g3e] message: NOT_SCOUTED"), Boot.messages("g3e /championscore siege declare " + target));
        assertEquals(List.of("[g3e] message: INVALID"), Boot.messages("g3e /championscore siege declare nope"));
        teleport("g3e", 34205, 3);
        Boot.run("tick 50");
        // Back beside his own core, so menuAction opens the overview by using the core block.
        teleport("g3e", 34002, 0);
        assertEquals(ResultCode.SUCCESS, menuAction("g3e", CoreMenuProtocol.SIEGE_DECLARE, target.toString()));
        // A second declaration on the same core answers TARGET_COOLDOWN.
        assertEquals(ResultCode.TARGET_COOLDOWN, ChampionsSiegeApi.declare(player("g3e").m_20148_(), target));
        // The defender cannot declare on his own core.
        assertEquals(List.of("[g3f] message: NO_PERMISSION"), Boot.messages("g3f /championscore siege declare " + target));
        assertEquals(CoreState.ACTIVE, core().cores().snapshot(target).state());
    }

    @Test
    void scriptSiegeDeclarationWithASoulListThatIsNotAJsonArrayOfIdsAnswersInvalid() {
        Boot.run("login g3q");
        String actor = player("g3q").m_20148_().toString();
        String target = UUID.randomUUID().toString();
        String souls = UUID.randomUUID() + "," + UUID.randomUUID();
        // Three lists that are not a JSON array of ids are each refused: comma-separated ids, an
        // array holding null, and an array of objects. The random target is never looked up.
        assertEquals("INVALID", ChampionsSiegeApi.declareWithSouls(actor, target, souls));
        assertEquals("INVALID", ChampionsSiegeApi.declareWithSouls(actor, target, "[null]"));
        assertEquals("INVALID", ChampionsSiegeApi.declareWithSouls(actor, target, "[{\"id\":\"" + UUID.randomUUID() + "\"}]"));
    }

    @Test
    void siegeDeploysItsDeviceArmsAndBreachesTheCore() {
        UUID siege = deploymentSiege("g3g", "g3h", 35000);
        BlockPos device = new BlockPos(35205, Y, 0);
        // 35500 is outside where the device may stand, so deploy answers INVALID and the siege
        // stays in DEPLOYMENT.
        assertEquals(List.of("[g3g] message: INVALID"),
            Boot.messages("g3g /championscore siege deploy " + siege + " 35500 64 0"));
        assertEquals(List.of("[g3g] message: SUCCESS"),
            Boot.messages("g3g /championscore siege deploy " + siege + " 35205 64 0"));
        assertTrue(player("g3g").m_9236_().m_8055_(device).m_60713_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get()));
        assertEquals(SiegeState.ARMING, ChampionsSiegeApi.info(siege).state());
        // A second deploy while ARMING answers INVALID_STATE.
        assertEquals(List.of("[g3g] message: INVALID_STATE"),
            Boot.messages("g3g /championscore siege deploy " + siege + " 35206 64 0"));

        List<String> armed = Boot.run("tick 610");
        assertEquals(SiegeState.ACTIVE, ChampionsSiegeApi.info(siege).state());
        // Arming sends the defender g3h a SiegeConclusionPacket.
        assertTrue(armed.contains("[g3h] packet: SiegeConclusionPacket"), armed.toString());

        // After 2000 ticks integrity rests at 1. Only the strike takes the last point, turning the
        // siege BREACHED.
        List<String> breach = Boot.run("tick 2000");
        assertEquals(1, ChampionsSiegeApi.info(siege).integrity());
        breach.addAll(strike("g3g", new BlockPos(35200, Y, 0)));
        assertEquals(SiegeState.BREACHED, ChampionsSiegeApi.info(siege).state());
        assertTrue(breach.contains("[g3g] packet: SiegeEffectPacket") && breach.contains("[g3h] packet: SiegeConclusionPacket"), breach.toString());
        Boot.run("tick 20");
        // 20 ticks after the breach the device block has been removed.
        assertFalse(player("g3g").m_9236_().m_8055_(device).m_60713_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get()));
    }

    @Test
    void defenderDisarmsTheDeviceThroughPromptsAndAttackerDestroysABreachedCore() {
        UUID siege = activeSiege("g3i", "g3j", 36000);
        BlockPos device = new BlockPos(36205, Y, 0);
        Boot.asClient("g3j", () -> {
            // The defender right-clicks the device; each prompt comes back to its client, whose HUD shows the
            // direction as its movement key, and the defender presses that key.
            teleport("g3j", 36208, 0);
            Boot.run("g3j use 36205 64 0");
            assertEquals(player("g3j").m_20148_(), ChampionsSiegeApi.info(siege).operator());
            // A second begin by the same operator answers CONFLICT, since the device already has
            // one.
            assertEquals(ResultCode.CONFLICT, ChampionsSiegeApi.beginDisarm(player("g3j"), "minecraft:overworld", device));
            // Up to 800 rounds while the siege is ACTIVE. Each round ticks once when no prompt
            // shows, or presses the key named by the prompt's direction lower-cased, e.g. LEFT
            // sends key key.left.
            for (int tick = 0; tick < 800 && ChampionsSiegeApi.info(siege).state() == SiegeState.ACTIVE; tick++) {
                DisarmPrompt prompt = DisarmClientState.prompt();
                Boot.run(prompt == null ? "tick 1" : "key key." + prompt.current().name().toLowerCase(Locale.ROOT));
            }
        });
        assertEquals(SiegeState.DISARMED, ChampionsSiegeApi.info(siege).state());

        UUID second = activeSiege("g3k", "g3l", 37000);
        Boot.run("tick 2000");
        strike("g3k", new BlockPos(37200, Y, 0));
        assertEquals(SiegeState.BREACHED, ChampionsSiegeApi.info(second).state());
        BlockPos coreBlock = new BlockPos(37200, Y, 0);
        Boot.asClient("g3k", () -> {
            // The attacker, with its client, aims at the breached core and holds attack.
            teleport("g3k", 37202, 0);
            Boot.run("tick 1", "g3k hit 37200 64 0 60");
        });
        assertEquals(SiegeState.CORE_DESTROYED, ChampionsSiegeApi.info(second).state());
        // Destroying the core removes its snapshot and its block.
        assertNull(core().cores().snapshot(ChampionsSiegeApi.info(second).coreId()));
        assertFalse(Host.server.m_129783_().m_8055_(coreBlock).m_60713_(CoreBlocks.BASE_CORE.get()));
    }

    @Test
    void siegeReadOnlyViewsReportTheSiegeWithoutChangingIt() {
        UUID siege = deploymentSiege("g3m", "g3n", 38000);
        String list = String.join("\n", Boot.messages("g3m /championscore siege list"));
        assertTrue(list.contains("id=" + siege) && list.contains("state=DEPLOYMENT"), list);
        String info = String.join("\n", Boot.messages("g3m /championscore siege info " + siege));
        assertTrue(info.contains("state=DEPLOYMENT"), info);
        assertEquals(List.of("[g3m] message: INVALID"), Boot.messages("g3m /championscore siege info nope"));
        String check = String.join("\n", Boot.messages("g3m /championscore siegecheck G3M G3N"));
        // siegecheck names both clans and reports TARGET_COOLDOWN for the already declared pair.
        assertTrue(check.contains("[G3M] Casag3m") && check.contains("[G3N] Casag3n") && check.contains("TARGET_COOLDOWN"), check);
        // An unknown tag gets the clan-not-found message.
        assertEquals(List.of("[g3m] message: Clã não encontrado: ZZZ."), Boot.messages("g3m /championscore siegecheck G3M ZZZ"));
        String diagnosis = String.join("\n", Boot.messages("g3m /championscore siege diagnose-deployment auto 38205 64 0"));
        // Diagnosing at the device spot is allowed and resolves this siege; the far spot is
        // rejected by position.
        assertTrue(diagnosis.contains("allowed=true") && diagnosis.contains("resolvedSiegeId=" + siege), diagnosis);
        String far = String.join("\n", Boot.messages("g3m /championscore siege diagnose-deployment auto 38900 64 0"));
        assertTrue(far.contains("allowed=false") && far.contains("INVALID_POSITION_OR_DIMENSION"), far);
        // None of the views changed the state, and the attacker's clan still knows the target
        // core.
        assertEquals(SiegeState.DEPLOYMENT, ChampionsSiegeApi.info(siege).state());
        assertTrue(core().sieges().intel().knows(core().clans().clanOf(player("g3m").m_20148_()), ChampionsSiegeApi.info(siege).coreId()));

        Boot.messages("g3m /championscore siege deploy " + siege + " 38205 64 0");
        List<String> forecast = Boot.run("tick 20");
        // Deploying then ticking 20 sends the attacker a SiegeForecastPacket.
        assertTrue(forecast.contains("[g3m] packet: SiegeForecastPacket"), forecast.toString());
    }

    @Test
    void duelRunsFromPreparationToABossKillThatPaysTheWinningClan() throws Exception {
        Boot.run("login g3o", "login g3p", "g3o /championscore clan create Casag3o G3O", "g3p /championscore clan create Casag3p G3P");
        String owner = player("g3o").m_20148_().toString();
        String rival = player("g3p").m_20148_().toString();
        String clan = core().clans().clanOf(player("g3o").m_20148_()).toString();
        assertEquals("ok", ChampionsDuelApi.create("g3-duel", owner, 1, "500", 60, 60));
        // A second create with the same id answers match_exists.
        assertEquals("match_exists", ChampionsDuelApi.create("g3-duel", owner, 1, "500", 60, 60));
        assertEquals("ok", ChampionsDuelApi.join("g3-duel", rival));
        assertEquals("preparing", ChampionsDuelApi.phase("g3-duel"));
        // While preparing, players cannot damage each other.
        assertFalse(ChampionsDuelApi.playerDamageAllowed(owner, rival));
        // Sleeping 1.1 s moves the duel to active without any ticks, so the phase follows
        // wall-clock time.
        Thread.sleep(1100);
        assertEquals("active", ChampionsDuelApi.phase("g3-duel"));
        assertTrue(ChampionsDuelApi.playerDamageAllowed(owner, rival));
        String boss = UUID.randomUUID().toString();
        assertTrue(ChampionsDuelApi.attachBoss("g3-duel", boss));
        // The boss kill does not count while the rival is still in the match. Once he leaves, it
        // wins the duel for the owner's clan, whose balance becomes the 500 passed to create.
        assertFalse(ChampionsDuelApi.bossDefeated(boss, owner));
        assertTrue(ChampionsDuelApi.leave(rival));
        assertTrue(ChampionsDuelApi.bossDefeated(boss, owner));
        assertEquals("won", ChampionsDuelApi.phase("g3-duel"));
        assertEquals(clan, ChampionsDuelApi.winner("g3-duel"));
        assertEquals("500", ChampionsDuelApi.balance(clan));
    }
}
