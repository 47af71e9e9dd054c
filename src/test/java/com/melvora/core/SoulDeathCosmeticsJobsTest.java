/*
 * Integration tests for soul equipping, the alma ledger, expeditions, guardian readings after a
 * siege, death corpses and ghosts, inbox claims, tutorials, cosmetics and game-test registration.
 * They drive a hosted server with Boot text commands and send C2S packets through the program's
 * own channel. The tests read results back through the public APIs, the active UI session's JSON
 * payload and the lines Boot prints. Shared state is the static action sequence counter and
 * Host.localPlayer, which asClient swaps for the duration of a send. Helpers run in a fixed order:
 * login a player, give them a clan and core with baseOf, mint a soul with newSoul, then act
 * through ack or the APIs.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvora.core.api.ChampionsAlmaApi;
import com.melvora.core.api.ChampionsBaseCoreApi;
import com.melvora.core.api.ChampionsSiegeApi;
import com.melvora.core.api.model.DisarmPrompt;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.DisarmClientState;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import com.melvora.core.api.ChampionsDeathApi;
import com.melvora.core.api.model.ResourceTransactionSnapshot;
import com.melvora.core.api.resource.RefundableResourceProvider;
import com.melvora.core.cosmetics.api.CosmeticProvider;
import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.client.CosmeticClientState;
import com.melvora.core.cosmetics.network.CosmeticsNetwork;
import com.melvora.core.cosmetics.network.CosmeticsShopNetwork;
import com.melvora.core.cosmetics.server.CosmeticsForge;
import com.melvora.core.cosmetics.server.economy.CoreLumensEconomy;
import com.melvora.core.server.soul.alma.AlmaGameTests;
import com.melvora.core.server.soul.expedicao.ExpedicaoGameTests;
import java.util.HashMap;
import java.util.Map;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import com.melvora.core.api.ChampionsTutorialApi;
import com.melvora.core.api.ChampionsHudApi;
import com.melvora.core.server.tutorial.TutorialService;
import com.melvora.core.server.tutorial.TutorialScreen;
import com.melvora.core.api.ChampionsInboxScriptApi;
import com.melvora.core.api.ChampionsPortalScriptApi;
import com.melvora.core.network.DeathPackets;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import com.melvora.core.api.ChampionsResourceBridgeApi;
import com.melvora.core.api.ChampionsSoulApi;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.resource.ResourceProvider;
import com.melvora.core.server.soul.expedicao.ExpedicaoApi;
import com.melvora.core.server.soul.guardiao.GuardiaoLeitura;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.SoulNpcBackend;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.UiSessionPackets;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.soul.SoulRecord;
import host.Host;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Most tests log in their own player name at their own x coordinate, so clans, cores and
 * per-player state from one test stay apart from another's; g6k is logged in by two tests.
 */
class SoulDeathCosmeticsJobsTest {
    /**
     * Runs three Boot commands (login, op, walk to x,64,z) and then returns the ServerPlayer that
     * Host.server's m_6846_().m_11255_ gives for the name. The op step matters: a non-op player
     * sees no admin listing in the cosmetics admin test.
     */
    private static ServerPlayer login(String name, double x, double z) {
        Boot.run("login " + name, "op " + name, name + " walk " + x + " 64 " + z);
        return Host.server.m_6846_().m_11255_(name);
    }

    /** Sends C2S packets through the program's channel as this player (whose client it then is). */
    private static void asClient(ServerPlayer player, Runnable sends) {
        // The previous local player is put back in finally, so a send that throws doesn't leave
        // later packets attributed to this player.
        ServerPlayer previous = Host.localPlayer;
        Host.localPlayer = player;
        try { sends.run(); } finally { Host.localPlayer = previous; }
    }

    /**
     * Incremented once per UI action packet by ack and the tutorial test, so every packet in the
     * class carries a distinct, rising number starting at 1.
     */
    private static long sequence = 1;

    private static String ack(ServerPlayer player, ResourceLocation action, String... fields) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        UiSession session = core.uiSessions().active(player);
        Launcher.tick(12);
        asClient(player, () -> NetworkHandler.sendToServer(new UiSessionPackets.ActionC2S(session.id(), action, sequence++,
            String.join("\u001f", fields).getBytes(StandardCharsets.UTF_8))));
        JsonObject projection = JsonParser.parseString(new String(core.uiSessions().active(player).payload(), StandardCharsets.UTF_8)).getAsJsonObject();
        return projection.get("ackStatus").getAsString();
    }

    /** A clan with a placed core for this player (its own spot), and the g6 soul definition with a backend that spawns no NPC. */
    private static UUID baseOf(ServerPlayer p, String clan, String tag) {
        // Each command must produce exactly one message line, "[name] message: SUCCESS"; a clan
        // name or tag already taken would fail here.
        ChampionsCoreServer core = ChampionsCoreServer.get();
        String name = p.m_36316_().getName();
        assertEquals(List.of("[" + name + "] message: SUCCESS"), Boot.messages(name + " /championscore clan create " + clan + " " + tag));
        assertEquals(List.of("[" + name + "] message: SUCCESS"), Boot.messages(name + " /championscore core place"));
        // The soul definition is registered on every call, and each caller must get SUCCESS from
        // it.
        assertEquals(ResultCode.SUCCESS, ChampionsSoulApi.register(new SoulDefinition("championscore:g6_soul", "G6 Soul", 3, 10, "",
            Set.of("defense", "patrol"), "", 0L, 100, 0.0, 0L, "", 0)));
        // The backend is only registered when none exists, so calls from several tests install it
        // once. Its create returns null and configure does nothing, so equipping never has a mob
        // to spawn.
        if (core.souls().backend() == null) ChampionsSoulApi.registerBackend(new SoulNpcBackend() {
            @Override public Mob create(ServerLevel level, UUID soulId, String profileJson, String name, int soulLevel, Vec3 position) { return null; }
            @Override public void configure(Mob entity) { }
        });
        // The returned id is found through the clan of the player's UUID, not through the player
        // directly.
        return core.cores().findForClan(core.clans().clanOf(p.m_20148_())).id;
    }

    /**
     * Returns the new soul's id as a String; callers that need a UUID parse it with
     * UUID.fromString.
     */
    private static String newSoul(ServerPlayer p) {
        return ChampionsSoulApi.create(p.m_20148_().toString(), "championscore:g6_soul");
    }

    @Test
    void soulIsEquippedAndReleasedThroughTheCoreMenuAndTheEditorOpens() {
        ServerPlayer p = login("g6a", 6000.5, 6000.5);
        ChampionsCoreServer core = ChampionsCoreServer.get();
        UUID base = baseOf(p, "G6Souls", "G6S");
        UUID soul = UUID.fromString(newSoul(p));

        BlockPos pos = core.cores().find(base).position;
        // Using the core block at its stored position opens the core menu on its OVERVIEW screen,
        // and the later ack calls act on that session.
        Boot.run("g6a use " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        assertEquals(CoreMenuProtocol.OVERVIEW, core.uiSessions().active(p).type());

        // The fields are the soul id and "0", and success moves the soul record to ASSIGNED.
        assertEquals("SUCCESS", ack(p, CoreMenuProtocol.SOUL_EQUIP, soul.toString(), "0"));
        assertEquals(SoulRecord.State.ASSIGNED, core.souls().find(soul).state());
        assertEquals("SUCCESS", ack(p, CoreMenuProtocol.SOUL_EDIT_BEGIN, ""));
        // The editor projection's token is the only value that can cancel this edit session.
        String token = core.souls().editor().projection(p).get("token").getAsString();
        // A random token answers CONFLICT and leaves the editor open; the next call, with the real
        // token, must still succeed.
        assertEquals("CONFLICT", ack(p, CoreMenuProtocol.SOUL_EDIT_CANCEL, UUID.randomUUID().toString()));
        assertEquals("SUCCESS", ack(p, CoreMenuProtocol.SOUL_EDIT_CANCEL, token));
        // A successful cancel clears the editor projection, so it reads as null.
        assertEquals(null, core.souls().editor().projection(p));
        assertEquals("SUCCESS", ack(p, CoreMenuProtocol.SOUL_RELEASE, soul.toString()));
        // After release, the same soul can no longer be equipped through the menu and the ack is
        // INVALID.
        assertEquals("INVALID", ack(p, CoreMenuProtocol.SOUL_EQUIP, soul.toString()));
    }

    @Test
    void almaLedgerKeepsTheSoulInThePantheonTheEloAndCreditsOncePerReceipt() {
        ServerPlayer p = login("g6b", 6200.5, 6000.5);
        baseOf(p, "G6Almas", "G6L");
        String alma = newSoul(p);
        assertTrue(ChampionsAlmaApi.disponivel());
        // A freshly created soul sits in the PANTEAO posto before anything else is done with it.
        assertEquals(AlmaView.Posto.PANTEAO, ChampionsAlmaApi.alma(p.m_20148_(), alma).posto());
        // The receipt string "g6-elo" comes with the call that puts the soul in the CHAMADO slot;
        // elo(p).chamado() must then return that soul id.
        assertEquals(ResultCode.SUCCESS, ChampionsAlmaApi.equiparElo(p, AlmaView.SlotElo.CHAMADO, alma, "g6-elo"));
        assertEquals(alma, ChampionsAlmaApi.elo(p).chamado());
        // The starting balance is captured so the check below doesn't depend on fragments the
        // player already had.
        long before = ChampionsAlmaApi.perfil(p).fragmentos();
        // Receipt "g6-frag" makes the credit idempotent: repeating 40 is SUCCESS with no second
        // credit, while reusing the receipt with 41 is CONFLICT. Net effect from before = B is B +
        // 40, not B + 80 or B + 121.
        assertEquals(ResultCode.SUCCESS, ChampionsAlmaApi.creditarFragmentos(p.m_20148_(), 40, "g6-frag"));
        assertEquals(ResultCode.SUCCESS, ChampionsAlmaApi.creditarFragmentos(p.m_20148_(), 40, "g6-frag"));
        assertEquals(ResultCode.CONFLICT, ChampionsAlmaApi.creditarFragmentos(p.m_20148_(), 41, "g6-frag"));
        assertEquals(before + 40, ChampionsAlmaApi.perfil(p).fragmentos());
    }

    @Test
    void expeditionTakesTheSoulOutOnceAndPaysWithTheResourceBridge() {
        ServerPlayer p = login("g6c", 6400.5, 6000.5);
        baseOf(p, "G6Expedicao", "G6E");
        String alma = newSoul(p);
        // This provider approves every charge whatever the actor, amount or transaction, so the
        // expedition's payment can't fail on funds.
        ResourceProvider zeni = (actor, resource, amount, reason, tx) -> ResourceDecision.APPROVED;
        ChampionsResourceBridgeApi.register("zeni", zeni);
        try {
            // A successful send moves the soul from PANTEAO to the EXPEDICAO posto.
            assertEquals(ResultCode.SUCCESS, ExpedicaoApi.enviar(p, alma, "vale", "ZENI", "g6-trip").codigo());
            assertEquals(AlmaView.Posto.EXPEDICAO, ChampionsAlmaApi.alma(p.m_20148_(), alma).posto());
            // A second trip with a new receipt is refused with the reason alma_ocupada, because
            // the soul is already out.
            assertEquals("alma_ocupada", ExpedicaoApi.enviar(p, alma, "vale", "ZENI", "g6-trip2").recusa());
            // A currency name with no provider registered for it in this test answers INVALID
            // rather than a refusal reason.
            assertEquals(ResultCode.INVALID, ExpedicaoApi.enviar(p, alma, "vale", "GOLD", "g6-trip3").codigo());
            // After one accepted and two refused sends, the projection's ativas array holds
            // exactly one trip.
            assertEquals(1, ExpedicaoApi.projecao(p).getAsJsonArray("ativas").size());
        } finally {
            // unregisterIfSame only removes "zeni" while it still maps to this provider instance,
            // in the finally block so a failed assertion doesn't leave it registered.
            ChampionsResourceBridgeApi.unregisterIfSame("zeni", zeni);
        }
    }

    @Test
    void guardianReadingListsTheBaseSoulWithoutWhereTheBaseIs() throws Exception {
        ServerPlayer p = login("g6d", 6600.5, 6000.5);
        ChampionsCoreServer core = ChampionsCoreServer.get();
        UUID base = baseOf(p, "G6Guarda", "G6G");
        UUID alma = UUID.fromString(newSoul(p));
        // Equipping at the player's base, slot 0, is what moves the soul into the GUARDIAO posto
        // checked below.
        assertEquals(ResultCode.SUCCESS, core.souls().equip(p, base, alma, 0));
        assertTrue(core.souls().guardioes().disponivel());
        assertEquals(AlmaView.Posto.GUARDIAO, ChampionsAlmaApi.alma(p.m_20148_(), alma.toString()).posto());
        JsonObject reading = GuardiaoLeitura.json(core, p);
        assertEquals(1, reading.getAsJsonArray("guardas").size());
        // The reading must not include the base UUID or any "x" key, so it lists the guard without
        // giving away where the base is; the reading itself is the failure message.
        assertTrue(!reading.toString().contains(base.toString()) && !reading.toString().contains("\"x\""), reading.toString());

        // The operator lets a siege of any length on a new clan count; bob (his own address) scouts, declares (zeni
        // through the bridge, as a currency add-on pays it) and deploys; g6d disarms, so her guarding soul defended.
        Path file = core.server().m_6237_().toPath().resolve("config/championscore/almas_balanco.json");
        // The balance file under the server directory is edited in place and then reloaded, and
        // the reload's report must include "almas_balanco.json: ok" before the siege relies on the
        // new values.
        JsonObject balanco = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        balanco.addProperty("guardiaoCercoMinimoSegundos", 0);
        balanco.addProperty("guardiaoIdadeClaDias", 0);
        Files.writeString(file, balanco.toString());
        assertTrue(ChampionsAlmaApi.recarregarConfig().contains("almas_balanco.json: ok"));
        // g6k gets its own clan and core about 200 blocks north of g6d's base, then steps 2 blocks
        // east of where it placed that core.
        Boot.run("login g6k", "op g6k", "g6k tp 6600.5 64 5800.5", "g6k /championscore clan create G6Cerco G6C",
            "g6k /championscore core place", "g6k tp 6602.5 64 5800.5");
        UUID bob = Host.server.m_6846_().m_11255_("g6k").m_20148_();
        UUID own = core.cores().findForClan(core.clans().clanOf(bob)).id;
        // Both cores, g6d's base and g6k's own, get a 1000 refill and are powered on; each pair is
        // {player, core id}.
        for (UUID[] c : new UUID[][] {{p.m_20148_(), base}, {bob, own}}) {
            assertEquals(ResultCode.SUCCESS, ChampionsBaseCoreApi.refill(c[0], c[1], 1000));
            assertEquals(ResultCode.SUCCESS, ChampionsBaseCoreApi.setPower(c[0], c[1], true));
        }
        // A second approving zeni provider pays the siege declaration.
        ChampionsResourceBridgeApi.register("zeni", (actor, resource, amount, reason, tx) -> ResourceDecision.APPROVED);
        // g6k moves near g6d's base, waits 50 ticks, declares the siege on the base id and then
        // waits 1230 ticks before deploying.
        Boot.run("g6k tp 6605.5 64 6003.5", "tick 50", "g6k /championscore siege declare " + base, "tick 1230");
        // The siege is found among the snapshots by the target core id; orElseThrow fails the test
        // if the declaration made none.
        UUID siege = core.sieges().snapshots().stream().filter(s -> s.coreId().equals(base)).findFirst().orElseThrow().id();
        Boot.run("g6k /championscore siege deploy " + siege + " 6605 64 6000", "tick 610");
        // The disarm loop is bounded to 800 iterations and stops as soon as the siege leaves
        // ACTIVE. With no prompt showing it ticks once; otherwise it presses the key named after
        // the prompt's current value in lower case, for example a current value DOWN becomes "key
        // key.down".
        Boot.asClient("g6d", () -> {
            Boot.run("g6d tp 6608.5 64 6000.5", "g6d use 6605 64 6000");
            for (int tick = 0; tick < 800 && ChampionsSiegeApi.info(siege).state() == SiegeState.ACTIVE; tick++) {
                DisarmPrompt prompt = DisarmClientState.prompt();
                Boot.run(prompt == null ? "tick 1" : "key key." + prompt.current().name().toLowerCase(Locale.ROOT));
            }
        });
        // The loop must end in DISARMED, not because it hit the 800-iteration bound.
        assertEquals(SiegeState.DISARMED, ChampionsSiegeApi.info(siege).state());
        reading = GuardiaoLeitura.json(core, p);
        // The first report must match exactly: the definition id, the result "defendeu" and
        // vinculo 200, with the fields in that order.
        assertEquals("{\"definicao\":\"championscore:g6_soul\",\"resultado\":\"defendeu\",\"vinculo\":200}",
            reading.getAsJsonArray("relatorios").get(0).toString());
        // The guard's defesas counter rises to 1 for the one defended siege.
        assertEquals(1, reading.getAsJsonArray("guardas").get(0).getAsJsonObject().get("defesas").getAsInt());
    }

    @Test
    void deathLeavesACorpseTheGhostIsHeldBackAndRisesAtItsCorpse() {
        ServerPlayer p = login("g6e", 6800.5, 6000.5);
        // The death feature is turned on only for this test; finally sets it back to "false" even
        // when an assertion fails.
        assertEquals("OK", ChampionsDeathApi.set("enabled", "true"));
        try {
            // Five diamonds in the inventory at death are what the corpse must hand back; two
            // ticks let the death be processed.
            Boot.run("g6e give minecraft:diamond 5", "g6e die", "tick 2");
            // One death leaves exactly one corpse, and the player is a ghost until resurrected.
            assertEquals(1, ChampionsDeathApi.corpses(p.m_20148_()).size());
            assertTrue(ChampionsDeathApi.isGhost(p.m_20148_()));

            // Boot.run returns the printed lines, and a block use by a ghost must print a
            // cancelled result.
            assertTrue(Boot.run("g6e use 0 63 0").contains("[g6e] use: cancelled"), "a ghost may not use blocks");
            // The ghost rose at the world's spawn and goes back to its body.
            Boot.run("g6e tp 6800.5 64 6000.5");

            // The resurrect request is sent as the player's client with argument 0, and then 400
            // ticks let it complete.
            asClient(p, () -> NetworkHandler.sendToServer(new DeathPackets.ResurrectC2S(0)));
            Launcher.tick(400);
            assertTrue(!ChampionsDeathApi.isGhost(p.m_20148_()));
            assertEquals(0, ChampionsDeathApi.corpses(p.m_20148_()).size());
            // Slot 0 must hold a stack of 5 again, so the corpse's items came back and the corpse
            // is gone.
            assertEquals(5, p.m_150109_().m_8020_(0).m_41613_(), "items back");
        } finally {
            ChampionsDeathApi.set("enabled", "false");
        }
    }

    /**
     * Sums m_41613_ of the stack in every slot from 0 up to m_6643_() - 1; with an empty inventory
     * it returns 0.
     */
    private static int carried(ServerPlayer p) {
        int total = 0;
        for (int slot = 0; slot < p.m_150109_().m_6643_(); slot++) total += p.m_150109_().m_8020_(slot).m_41613_();
        return total;
    }

    @Test
    void inboxClaimPutsTheEntryInTheInventoryOnceAndRefusesAReplayedOperation() {
        ServerPlayer p = login("g6f", 7000.5, 6000.5);
        ChampionsInboxScriptApi inbox = ChampionsPortalScriptApi.inbox();
        // The claim is keyed by the operation id "g6-claim-1"; that id, not the entry, is what
        // makes a repeat a replay.
        ChampionsInboxScriptApi.Claim claim = inbox.claim("g6f", "g6-claim-1", false);
        claim.everything();
        // One entry of 3 Items.f_42415_ gives changed = 1 and total = 3 after commit, and the
        // player then carries 3 items in all.
        assertTrue(claim.entry("g6-entry", "n1", 0, new ItemStack(Items.f_42415_, 3)));
        assertEquals("ok", claim.commit());
        assertEquals(1, claim.changed());
        assertEquals(3, claim.total());
        assertEquals(3, carried(p));

        // The same operation id answers "replay" on commit and adds nothing, so the carried count
        // stays 3 rather than 6.
        ChampionsInboxScriptApi.Claim again = inbox.claim("g6f", "g6-claim-1", false);
        again.everything();
        again.entry("g6-entry", "n1", 0, new ItemStack(Items.f_42415_, 3));
        assertEquals("replay", again.commit());
        assertEquals(3, carried(p));
    }

    @Test
    void tutorialOpensItsDetailAdvancesOnSignalsAndFinishesOnce() {
        ServerPlayer p = login("g6g", 7200.5, 6000.5);
        // Two steps, each with one objective: event g6.first completes step one and g6.second
        // completes step two, which finishes the tour.
        String json = "{\"id\":\"g6_tour\",\"title\":\"G6 Tour\",\"finishText\":\"Done\",\"steps\":["
            + "{\"id\":\"one\",\"title\":\"One\",\"description\":\"d\",\"objectives\":[{\"id\":\"a\",\"event\":\"g6.first\",\"label\":\"A\"}]},"
            + "{\"id\":\"two\",\"title\":\"Two\",\"description\":\"d\",\"objectives\":[{\"id\":\"b\",\"event\":\"g6.second\",\"label\":\"B\"}]}]}";
        assertEquals("ok", ChampionsTutorialApi.register(json));
        assertEquals("active", ChampionsTutorialApi.start("g6g", "g6_tour"));
        // Starting the tour opens the tutorial DETAIL screen as the active UI session.
        assertEquals(TutorialService.DETAIL, ChampionsCoreServer.get().uiSessions().active(p).type());
        assertEquals("one", ChampionsTutorialApi.currentStep("g6g", "g6_tour"));
        // The detail screen's skip button sends "skip", and once the model says skipped, "resume" (each closes the screen).
        for (String op : List.of("skip", "resume")) {
            // Skip closes the screen, so the detail screen is opened again before sending resume.
            if (op.equals("resume")) ChampionsTutorialApi.open("g6g", "g6_tour");
            UiSession detail = ChampionsCoreServer.get().uiSessions().active(p);
            // The payload is parsed as JSON and the screen model is read at root.model, which
            // carries both the skipped flag and a revision string.
            JsonObject model = JsonParser.parseString(new String(detail.payload(), StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("root").getAsJsonObject("model");
            // The screen shows "resume" instead of "skip" from the model's skipped flag.
            assertEquals(op.equals("resume"), model.get("skipped").getAsBoolean());
            // The action body repeats the model's revision, together with the operation name and
            // an empty value.
            String revision = model.get("revision").getAsString();
            Launcher.tick(12);
            asClient(p, () -> NetworkHandler.sendToServer(new UiSessionPackets.ActionC2S(detail.id(), TutorialScreen.ACTION, sequence++, detail.revision(),
                ("{\"revision\":\"" + revision + "\",\"operation\":\"" + op + "\",\"value\":\"\"}").getBytes(StandardCharsets.UTF_8))));
            // Skip makes skipped() true; resume makes it false again.
            assertEquals(op.equals("skip"), ChampionsTutorialApi.skipped("g6g", "g6_tour"));
        }
        // The first signal completes step one's only objective and moves the tour to step "two".
        assertEquals("ok", ChampionsTutorialApi.signal("g6g", "g6_tour", "g6.first"));
        assertEquals("two", ChampionsTutorialApi.currentStep("g6g", "g6_tour"));
        // Boot.printed captures the lines printed during the finishing signal: the finishText
        // message "Done" and a HudInstancePacket must both be among them.
        List<String> finished = Boot.printed(() -> assertEquals("ok", ChampionsTutorialApi.signal("g6g", "g6_tour", "g6.second")));
        assertTrue(finished.contains("[g6g] message: Done") && finished.contains("[g6g] packet: HudInstancePacket"), finished.toString());
        // Once finished, the same signal answers "unchanged", and start answers "finished" rather
        // than restarting.
        assertEquals("unchanged", ChampionsTutorialApi.signal("g6g", "g6_tour", "g6.second"));
        assertEquals("finished", ChampionsTutorialApi.start("g6g", "g6_tour"));
    }

    @Test
    void finishingTheShownTutorialShowsTheHudOfAnotherStartedOne() {
        ServerPlayer p = login("r6b", 8400.5, 6000.5);
        // Both tutorials listen for the same event r6.go and have a single step, so one signal
        // finishes whichever tutorial it names. Twenty ticks pass after each start.
        for (String id : List.of("r6_first", "r6_second")) {
            assertEquals("ok", ChampionsTutorialApi.register("{\"id\":\"" + id + "\",\"title\":\"T\",\"finishText\":\"Done\",\"steps\":["
                + "{\"id\":\"one\",\"title\":\"One\",\"description\":\"d\",\"objectives\":[{\"id\":\"a\",\"event\":\"r6.go\",\"label\":\"A\"}]}]}"));
            assertEquals("active", ChampionsTutorialApi.start("r6b", id));
            Boot.run("tick 20");
        }
        // The first one is shown again, then finished.
        ChampionsTutorialApi.open("r6b", "r6_first");
        assertEquals("ok", ChampionsTutorialApi.signal("r6b", "r6_first", "r6.go"));
        Boot.run("tick 40");
        // After 40 ticks a tutorial_active HUD must still be present for the player, since
        // r6_second is still started and unfinished.
        assertTrue(ChampionsHudApi.current(p.m_20148_(), new ResourceLocation("championscore", "tutorial_active")) != null,
            "the unfinished tutorial's HUD is shown");
    }

    @Test
    void weaponPracticeClaimedWithAnUpperCaseOperationIdReadsBack() {
        login("r6c", 8600.5, 6000.5);
        assertEquals("ok", ChampionsTutorialApi.register("{\"id\":\"champions_start_v1\",\"title\":\"T\",\"finishText\":\"Done\",\"steps\":["
            + "{\"id\":\"convergence\",\"title\":\"C\",\"description\":\"d\",\"objectives\":[{\"id\":\"a\",\"event\":\"r6.draw\",\"label\":\"A\"}]}]}"));
        assertEquals("active", ChampionsTutorialApi.start("r6c", "champions_start_v1"));
        String operation = UUID.randomUUID().toString();
        // The claim is made with the upper-case form of a random UUID. UUID.toString gives
        // lower-case hex, so the read-back equal to operation shows the id is stored in lower
        // case.
        assertEquals("claimed", ChampionsTutorialApi.claimWeaponPractice("r6c", operation.toUpperCase(Locale.ROOT)));
        assertEquals(operation, ChampionsTutorialApi.weaponPracticeOperation("r6c"));
    }

    @Test
    void wardrobeOpensOnCommandAndAppliesAFreeItemSentOverTheCosmeticsChannel() throws Exception {
        ServerPlayer p = login("g6h", 7400.5, 6000.5);
        // Running /cosmeticos must print an Owner packet to the player.
        assertTrue(Boot.printed(() -> Boot.run("g6h /cosmeticos")).contains("[g6h] packet: Owner"));
        // The apply request carries both the catalog revision and the player's state revision,
        // read just before sending.
        Cosmetics.State state = CosmeticsForge.service().state(p.m_20148_());
        long catalog = CosmeticsForge.service().catalog().revision();
        Cosmetics.Loadout aura = new Cosmetics.Loadout(Map.of("champions:aura", new Cosmetics.Selection("champions:aura_forma", true, null)));
        // The request goes out as the player's client, and the captured lines must include both a
        // Receipt and an Appearance packet.
        List<String> sent = Boot.printed(() -> asClient(p, () -> CosmeticsNetwork.apply(new Cosmetics.ApplyRequest(catalog, state.revision(), aura))));
        assertTrue(sent.contains("[g6h] packet: Receipt") && sent.contains("[g6h] packet: Appearance"), sent.toString());
        Boot.run("tick");
        // After one tick, the aura category holds aura_forma both in the server's stored state and
        // in the client-side appearance.
        assertEquals("champions:aura_forma", CosmeticsForge.service().state(p.m_20148_()).loadout().equipment().get("champions:aura").itemId());
        assertEquals("champions:aura_forma", CosmeticClientState.appearance(p.m_20148_()).loadout().equipment().get("champions:aura").itemId());
    }

    @Test
    void aProviderOutageAtLoginKeepsTheStoredLoadout() throws Exception {
        ServerPlayer p = login("g6m", 7900.5, 6000.5);
        // A one-element array so the provider's status method can read a flag the test changes
        // later.
        boolean[] down = {false};
        // As an add-on does: its provider, a category and an item that provider serves.
        CosmeticsForge.registerProviders(api -> {
            api.registerProvider(new CosmeticProvider() {
                @Override public String id() { return "g6:capes"; }
                // While down[0] is true, status throws instead of returning a status, which is the
                // outage the test simulates.
                @Override public Cosmetics.ProviderStatus status(UUID player) {
                    if (down[0]) throw new IllegalStateException("g6 capes offline");
                    return new Cosmetics.ProviderStatus(true, "");
                }
            });
            api.registerCategory(new Cosmetics.Category("g6:cape", "Capes", "", "", true));
            api.registerItem(new Cosmetics.Item("g6:cape_red", "Red Cape", "g6:cape", "g6:capes", "", true, false, "",
                Set.of("g6:back"), Map.of("kind", "aura")));
        });
        // A tick first, then the admin command grants g6m the red cape before the apply request is
        // sent.
        Boot.run("tick", "g6m /admcosmetico dar g6m g6:cape_red");
        Cosmetics.State state = CosmeticsForge.service().state(p.m_20148_());
        long catalog = CosmeticsForge.service().catalog().revision();
        Cosmetics.Loadout cape = new Cosmetics.Loadout(Map.of("g6:cape", new Cosmetics.Selection("g6:cape_red", true, null)));
        asClient(p, () -> CosmeticsNetwork.apply(new Cosmetics.ApplyRequest(catalog, state.revision(), cape)));
        Boot.run("tick");
        // The stored loadout must equal exactly the cape-only loadout that was sent.
        assertEquals(cape, CosmeticsForge.service().state(p.m_20148_()).loadout());
        // The provider is briefly down while the player logs in again; the cape must still be stored after.
        down[0] = true;
        Boot.run("logout g6m", "login g6m");
        // The flag is cleared again before the check, so only the logout and login ran during the
        // outage.
        down[0] = false;
        assertEquals(cape, CosmeticsForge.service().state(p.m_20148_()).loadout());
    }

    @Test
    void shopRefusesWithoutLumensAndSellsWhenTheLumensProviderPays() throws Exception {
        ServerPlayer poor = login("g6i", 7600.5, 6000.5);
        ServerPlayer rich = login("g6j", 7700.5, 6000.5);
        String wings = "champions:asa_anjo";
        long catalog = CosmeticsForge.service().catalog().revision();
        long price = CosmeticsForge.policy(wings).priceLumens();
        // With no provider registered for the lumens resource, a purchase answers UNAVAILABLE
        // rather than INSUFFICIENT.
        ChampionsResourceBridgeApi.unregister(CoreLumensEconomy.RESOURCE);
        asClient(poor, () -> CosmeticsShopNetwork.buy(new CosmeticPurchase.Request(wings, catalog, price, UUID.randomUUID())));
        Boot.run("tick");
        assertEquals(CosmeticPurchase.Code.UNAVAILABLE, CosmeticClientState.CONTROLLER.purchaseResult().code());

        // A mutable copy so charge can change balances: poor starts one lumen short of the price,
        // and rich starts 10 over it.
        Map<UUID, Long> wallet = new HashMap<>(Map.of(poor.m_20148_(), price - 1, rich.m_20148_(), price + 10));
        RefundableResourceProvider lumens = new RefundableResourceProvider() {
            @Override public ResourceDecision charge(UUID actor, String resource, long amount, String reason, UUID tx) {
                // A balance below the amount refuses without changing the wallet; otherwise the
                // amount is taken by merging its negative.
                if (wallet.getOrDefault(actor, 0L) < amount) return ResourceDecision.INSUFFICIENT;
                wallet.merge(actor, -amount, Long::sum);
                return ResourceDecision.APPROVED;
            }
            // A refund adds the transaction's amount back to its actor and always reports true.
            @Override public boolean refund(ResourceTransactionSnapshot tx) { wallet.merge(tx.actor(), tx.amount(), Long::sum); return true; }
        };
        ChampionsResourceBridgeApi.registerRefundable(CoreLumensEconomy.RESOURCE, lumens);
        try {
            asClient(poor, () -> CosmeticsShopNetwork.buy(new CosmeticPurchase.Request(wings, catalog, price, UUID.randomUUID())));
            Boot.run("tick");
            // poor's purchase answers INSUFFICIENT, grants no ownership and leaves the wallet at
            // price - 1.
            assertEquals(CosmeticPurchase.Code.INSUFFICIENT, CosmeticClientState.CONTROLLER.purchaseResult().code());
            assertTrue(!CosmeticsForge.ownership().owns(poor.m_20148_(), wings));
            assertEquals(price - 1, wallet.get(poor.m_20148_()));

            asClient(rich, () -> CosmeticsShopNetwork.buy(new CosmeticPurchase.Request(wings, catalog, price, UUID.randomUUID())));
            Boot.run("tick");
            // rich pays the price and ends at (price + 10) - price = 10. The item is owned, and
            // the first history entry's phase is GRANTED.
            assertEquals(CosmeticPurchase.Code.PURCHASED, CosmeticClientState.CONTROLLER.purchaseResult().code());
            assertTrue(CosmeticsForge.ownership().owns(rich.m_20148_(), wings));
            assertEquals(10L, wallet.get(rich.m_20148_()));
            assertEquals("GRANTED", CosmeticsForge.purchases().history(rich.m_20148_()).get(0).phase().name());
        } finally {
            // The lumens provider is removed in finally whether or not the assertions pass.
            ChampionsResourceBridgeApi.unregister(CoreLumensEconomy.RESOURCE);
        }
    }

    @Test
    void cosmeticsAdminListsAndPricesForOperatorsOnly() {
        login("g6k", 7800.5, 6000.5);
        // g6l is logged in without op, so it is the non-operator for the checks below.
        Boot.run("login g6l");
        List<String> listed = Boot.messages("g6k /admcosmetico listar");
        // The operator's listing is a single message line that must name champions:asa_anjo.
        assertTrue(listed.size() == 1 && listed.get(0).contains("champions:asa_anjo"), listed.toString());
        // Setting a price answers with exactly one message, and the policy then reads 250.
        List<String> priced = Boot.messages("g6k /admcosmetico preco champions:aura_forma 250");
        assertEquals(1, priced.size(), priced.toString());
        assertEquals(250L, CosmeticsForge.policy("champions:aura_forma").priceLumens());
        // The non-operator's listing must have no line naming the item.
        assertTrue(Boot.messages("g6l /admcosmetico listar").stream().noneMatch(line -> line.contains("champions:asa_anjo")));
        // The bare /admcosmetico command, run by the operator, must print a SnapshotPacket.
        List<String> opened = Boot.printed(() -> Boot.run("g6k /admcosmetico"));
        assertTrue(opened.contains("[g6k] packet: SnapshotPacket"), opened.toString());
        // The price of aura_forma is set to 0 once the checks are done.
        Boot.run("g6k /admcosmetico preco champions:aura_forma 0");
    }

    @Test
    void everyGameTestHolderRegistersOnTheModBus() {
        // Boot.start runs before the event is posted on the mod event bus.
        Boot.start();
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        // The registered classes must be exactly these ten holders, so a holder that is missing or
        // added fails the comparison.
        assertEquals(Set.of(AlmaGameTests.class, ExpedicaoGameTests.class, ClanRankGameTests.class, CoreGameTests.class,
            DragonCrystalGameTests.class, DragonCustodyGameTests.class, DragonCycleGameTests.class, DragonGroundGameTests.class,
            DragonNamekGameTests.class, OreVeinGameTests.class), event.classes());
    }
}
