/*
 * Tests the clan and base-core server logic end to end: clan rank from sieges and duels, placing
 * cores, running them through their menu and ticks, dismantling, admin commands, the clan vault
 * and the recruitment finder. Each test logs in its own named players and moves them to distinct
 * far coordinates, so clans and cores from different tests do not meet. Actions come in several
 * ways: server commands through Boot.run, direct API calls, UI actions encoded through the real
 * packet codec (act), raw client session actions (fromClient), and clicks on drawn text inside
 * Boot.asClient. Results are read from the server's UI session payload, a JSON object whose ack
 * fields carry the status of the last action.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvora.core.api.ChampionsBaseCoreApi;
import com.melvora.core.api.ChampionsClanRankApi;
import com.melvora.core.api.ChampionsClanStorageApi;
import com.melvora.core.api.ChampionsPauseMenuApi;
import com.melvora.core.api.ChampionsResourceBridgeApi;
import com.melvora.core.api.event.SiegeEvent;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.RaidWindow;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.api.ui.ClanFinderProtocol;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.network.UiSessionPackets;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.resource.ResourceProvider;
import host.Host;
import host.Launcher;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** Clan rank, vault and finder, and a base core's life: place, run, dismantle, admin. */
class CoreJobsTest {
    /**
     * The counter is shared by every act call in the class and only grows, so each encoded action
     * carries a sequence number higher than the one before.
     */
    private static long sequence;

    /** A logged-in player standing at (x, 64, z), far from other tests' bases. */
    private static ServerPlayer at(String name, int x, int z) {
        Boot.start();
        // A player already online from an earlier test is reused, so repeated calls with the same
        // name return the same player instead of logging in twice.
        ServerPlayer player = Host.server.m_6846_().m_11255_(name);
        if (player == null) player = Launcher.login(name);
        Boot.run(name + " tp " + (x + 0.5) + " 64 " + (z + 0.5));
        return player;
    }

    private static ChampionsCoreServer core() {
        return ChampionsCoreServer.get();
    }

    private static UUID clanOf(ServerPlayer player) {
        return core().clans().clanOf(player.m_20148_());
    }

    private static BaseCoreSnapshot coreOf(ServerPlayer player) {
        // This returns null when the player's clan has no core. Callers use that to check that a
        // core was removed.
        var live = core().cores().findForClan(clanOf(player));
        return live == null ? null : core().cores().snapshot(live.id);
    }

    /** Founds a clan and places its core where the player stands (op command). */
    private static BaseCoreSnapshot base(ServerPlayer player, String name, String tag) {
        String who = player.m_36316_().getName();
        // The player is made operator first, because the clan and core commands that follow need
        // those rights.
        Boot.run("op " + who, who + " /championscore clan create " + name + " " + tag, who + " /championscore core place");
        return coreOf(player);
    }

    /** Right-clicks a block with the main hand (the launcher's use line). */
    private static void rightClick(ServerPlayer player, BlockPos pos) {
        Boot.run(player.m_36316_().getName() + " use " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
    }

    private static JsonObject payload(ServerPlayer player) {
        UiSession session = core().uiSessions().active(player);
        return session == null ? new JsonObject()
                : JsonParser.parseString(new String(session.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Sends a UI action through the packet codec and handler, as the player's client would; returns the new payload. */
    private static JsonObject act(ServerPlayer player, ResourceLocation action, String... fields) {
        // The world is ticked first so that whatever the previous step queued has been handled
        // before the session is read.
        Boot.run("tick 21");
        UiSession session = core().uiSessions().active(player);
        assertNotNull(session, "no UI session open for " + player.m_36316_().getName());
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        new UiSessionPackets.ActionC2S(session.id(), action, ++sequence,
                String.join("\u001f", fields).getBytes(StandardCharsets.UTF_8)).encode(wire);
        UiSessionPackets.ActionC2S.handle(UiSessionPackets.ActionC2S.decode(wire),
                () -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player));
        return payload(player);
    }

    /** Sends a UI action from the client's open session, as a changed client would (no control of its screen sends it). */
    private static void fromClient(ResourceLocation action, String... fields) {
        // The action goes out through the client's session, skipping the screen's controls, and
        // the ticks let the server answer before the ack is read.
        ClientUiSessions.action(action, String.join("\u001f", fields).getBytes(StandardCharsets.UTF_8));
        Boot.run("tick 21");
    }

    /** The status of the server's last answer in the player's open menu. */
    private static String ack(ServerPlayer player) {
        JsonObject after = payload(player);
        // When no ackStatus is present, the whole payload text is returned, so a failed equality
        // shows what the menu actually held.
        return after.has("ackStatus") ? after.get("ackStatus").getAsString() : after.toString();
    }

    /** The status of the server's last answer in the player's open clan finder. */
    private static String finderAck(ServerPlayer player) {
        JsonObject after = payload(player);
        return after.has("ack") ? after.getAsJsonObject("ack").get("status").getAsString() : after.toString();
    }

    /** Clicks each control in turn just inside where the open screen draws its text, pausing as a player does while the screen answers. */
    private static void press(String... texts) {
        // Each click is followed by a pause so the screen can answer and redraw before the next
        // label is looked up.
        for (String text : texts) Boot.run(Boot.clickOn(text), "wait 300");
    }

    /** Turns the wheel over the open dialog's body, a notch at a time as a player does, until text shows in it above the dialog's Cancel. */
    private static void scrollTo(String text) {
        int[] cancel = Boot.drawnAt("Cancel");
        // The scroll point sits 20 pixels above Cancel, inside the dialog's body, so the wheel
        // moves the body rather than the buttons.
        Boot.scrollTo(cancel[0], cancel[1] - 20, text);
    }

    @Test
    void siegeAndDuelOutcomesMoveTheRankLadder() throws Exception {
        ServerPlayer winner = at("g2a", 9_000, 0);
        ServerPlayer loser = at("g2b", 9_000, 500);
        Boot.run("g2a /championscore clan create Rankers RNK", "g2b /championscore clan create Fallen FLN");
        String a = clanOf(winner).toString(), b = clanOf(loser).toString();
        // A breached siege with g2a's clan as attacker and g2b's as defender. The same snapshot is
        // posted twice below.
        SiegeSnapshot breached = new SiegeSnapshot(UUID.randomUUID(), clanOf(winner), clanOf(loser), UUID.randomUUID(), null,
                SiegeState.BREACHED, 1, 0, 1000, 0, 1, 0, null, 0, 0, null);
        List<String> sent = Boot.printed(() -> {
            MinecraftForge.EVENT_BUS.post(new SiegeEvent(SiegeEvent.Type.STATE_CHANGED, breached, null, "breach"));
            MinecraftForge.EVENT_BUS.post(new SiegeEvent(SiegeEvent.Type.STATE_CHANGED, breached, null, "breach"));
        });
        // Sixty points after two identical posts, together with exactly one rank packet to g2a,
        // means the repeated state change is counted only once.
        assertEquals(60, ChampionsClanRankApi.points(a));
        assertEquals(0, ChampionsClanRankApi.points(b));
        assertTrue(ChampionsClanRankApi.json(a).contains("\"siegeWins\":1"), ChampionsClanRankApi.json(a));
        assertEquals(1, sent.stream().filter(line -> line.equals("[g2a] packet: ClanRankPacket")).count(), sent.toString());

        // A settled duel pays its winner through the same ladder.
        ServerPlayer duelist = at("g2n", 9_000, 1_000);
        ServerPlayer rival = at("g2o", 9_000, 1_500);
        Boot.run("g2n /championscore clan create Duelists DUE", "g2o /championscore clan create Rivals RIV");
        var duels = core().duels();
        UUID boss = UUID.randomUUID();
        assertEquals("ok", duels.create("g2-duel", duelist.m_20148_(), 0, "0", 0, 0));
        assertEquals("ok", duels.join("g2-duel", rival.m_20148_()));
        // The rival leaves before the boss falls, so when the boss is defeated by g2n the duel
        // settles in g2n's favour, worth 40 rank points to that clan.
        assertTrue(duels.attachBoss("g2-duel", boss));
        assertTrue(duels.leave(rival.m_20148_()));
        assertTrue(duels.bossDefeated(boss, duelist.m_20148_()));
        assertEquals(40, ChampionsClanRankApi.points(clanOf(duelist).toString()));
    }

    @Test
    void placesACoreByCommandAndByUsingTheItem() {
        ServerPlayer byCommand = at("g2c", 10_000, 0);
        BaseCoreSnapshot placed = base(byCommand, "Placers", "PLC");
        assertNotNull(placed);
        // The core sits exactly at the block the player stands on, and a newly placed core starts
        // in the DISABLED state.
        assertEquals(new BlockPos(10_000, 64, 0), placed.position());
        assertEquals(CoreState.DISABLED, placed.state());
        assertTrue(byCommand.m_9236_().m_8055_(placed.position()).m_60713_(CoreBlocks.BASE_CORE.get()));
        at("g2c", 10_300, 0);
        // The same clan placing again, 300 blocks away, is refused with CONFLICT.
        assertEquals(List.of("[g2c] message: CONFLICT"), Boot.messages("g2c /championscore core place"));

        ServerPlayer byItem = at("g2d", 10_000, 600);
        Boot.run("g2d /championscore clan create Builders BLD");
        // Using the item against the block at y 63 places the core on top of it, and the stack in
        // the main hand must be used up.
        Boot.run("g2d give championscore:base_core", "g2d use 10002 63 600");
        BaseCoreSnapshot used = coreOf(byItem);
        assertNotNull(used, "the base core item placed no core");
        assertTrue(byItem.m_21205_().m_41619_(), "the item was not consumed");
    }

    @Test
    void coreControlsShowARaidWindowAsItsDialogReadsIt() {
        ServerPlayer owner = at("g2p", 16_000, 0);
        UUID id = base(owner, "Raiders", "RDR").id();
        // Day index 2, 18:00 to 19:30: the raid dialog reads it as day 3, 18:00 and 19:30.
        assertEquals(com.melvora.core.api.ResultCode.SUCCESS, ChampionsBaseCoreApi.setRaidWindows(owner.m_20148_(), id, List.of(new RaidWindow(2, 1080, 1170))));
        Boot.asClient("g2p", () -> {
            ServerPlayer player = at("g2p", 16_000, 0);
            // The owner's menu is opened by using the core itself, which is why the player stands
            // at the core first.
            rightClick(player, coreOf(player).position());
            Boot.run("wait 300");
            press("Core", "Core controls");
            scrollTo("Raid windows: 3 18:00-19:30");
            assertNotNull(Boot.drawnAt("Raid windows: 3 18:00-19:30"), String.valueOf(Launcher.screen()));
        });
    }

    @Test
    void runsACoreFromItsMenuAndItsTicks() {
        ServerPlayer owner = at("g2e", 11_000, 0);
        UUID id = base(owner, "Runners", "RUN").id();
        // The list and info commands read the same new core: its id appears in the list, and its
        // state is still DISABLED.
        assertTrue(Boot.messages("g2e /championscore core list").get(0).contains("id=" + id), "core list");
        assertTrue(Boot.messages("g2e /championscore core info " + id).get(0).contains("state=DISABLED"), "core info");
        Boot.run("tick 40");
        List<String> reminder = Boot.printed(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(owner)));
        // The reminder is checked by posting a login event directly, and it must name the owner's
        // disabled core.
        assertTrue(reminder.stream().anyMatch(line -> line.startsWith("[g2e] message: [Core] O Core do seu clã está desligado. Em cerca de 72 h")), reminder.toString());

        // The provider approves every request, so paying with core_energy always succeeds while it
        // is registered.
        ResourceProvider provider = (actor, resource, amount, reason, transaction) -> ResourceDecision.APPROVED;
        ChampionsResourceBridgeApi.register("core_energy", provider);
        try {
            Boot.asClient("g2e", () -> {
                // At the core its menu opens; the Core tab, Core controls scrolled down, Turn on protection, Yes.
                ServerPlayer player = at("g2e", 11_000, 0);
                rightClick(player, coreOf(player).position());
                Boot.run("wait 300");
                // Using the core must open the overview session before any tab is pressed.
                assertEquals(CoreMenuProtocol.OVERVIEW, core().uiSessions().active(player).type());
                press("Core", "Core controls");
                scrollTo("Turn on protection");
                press("Turn on protection", "Yes");
                Boot.run("tick 21");
                assertEquals("SUCCESS", ack(player));
                // Turning protection on without energy leaves the core in NO_ENERGY. Refilling 100
                // is what moves it to ACTIVE.
                assertEquals(CoreState.NO_ENERGY, coreOf(player).state());
                assertEquals(com.melvora.core.api.ResultCode.SUCCESS, ChampionsBaseCoreApi.refill(player.m_20148_(), id, 100));
                assertEquals(CoreState.ACTIVE, coreOf(player).state());
                // Raid windows: day 3 typed over the first window's day, Save.
                press("Core controls");
                scrollTo("Raid windows");
                press("Raid windows", "1");
                // The cursor moves right past the current day, the day is erased, and 3 is typed.
                // The dialog shows days one above the stored index, so the save stores day index
                // 2.
                Boot.run("key right", "key backspace", "type 3");
                press("Save");
                Boot.run("tick 21");
                assertEquals("SUCCESS", ack(player));
                assertEquals(List.of(new RaidWindow(2, 0, 60)), core().cores().details(id).raidWindows());

                // One billing interval: the drain and one regeneration step are paid from the energy.
                Boot.run("g2e /championscore core integrity set " + id + " 500", "tick 1200");
                // One billing interval of 1200 ticks takes 2 from the 100 refilled energy.
                // Integrity goes from the 500 just set to 510.
                assertEquals(98, core().cores().details(id).energy());
                assertEquals(510, coreOf(player).integrity());

                // The screen sends the cost it shows; a stale cost, which no control sends, is refused.
                fromClient(CoreMenuProtocol.CORE_UPGRADE, "1", "100", "core_energy");
                // The cost sent here, 100, is not what the screen currently shows, so the server
                // refuses it with CONFLICT. The screen's own Upgrade path then sends the shown
                // cost and succeeds.
                assertEquals("CONFLICT", ack(player));
                press("Upgrade", "Upgrade");
                Boot.run("tick 21");
                assertEquals("SUCCESS", ack(player));
            });
        } finally {
            ChampionsResourceBridgeApi.unregisterIfSame("core_energy", provider);
        }
        // Once the upgrade is accepted the core stays UPGRADING. After 12000 more ticks it reaches
        // level 2 with 1600 integrity.
        assertEquals(CoreState.UPGRADING, coreOf(owner).state());
        Boot.run("tick 12000");
        assertEquals(2, coreOf(owner).level());
        assertEquals(1600, coreOf(owner).integrity());
    }

    @Test
    void dismantlesACoreFromTheMenuAndReturnsTheItem() throws Exception {
        ServerPlayer owner = at("g2g", 12_000, 0);
        BaseCoreSnapshot placed = base(owner, "Wreckers", "WRK");
        // An item to hand back on dismantle is set only for this test. The finally block turns the
        // return off again.
        ChampionsBaseCoreApi.dismantleReturnItem(new ItemStack(CoreBlocks.BASE_CORE_ITEM.get()));
        try {
            Boot.asClient("g2g", () -> {
                ServerPlayer player = at("g2g", 12_000, 0);
                rightClick(player, placed.position());
                Boot.run("wait 300");
                // The screen sends the token the server gave it; another token, which no control sends, is refused.
                fromClient(CoreMenuProtocol.CORE_DISMANTLE, placed.id().toString(), UUID.randomUUID().toString());
                // The second field is a random token, not the one the server issued, so the
                // dismantle is refused with DENIED and the core remains.
                assertEquals("DENIED", ack(player));
                // The Core tab, Core controls scrolled down, Dismantle, Yes.
                press("Core", "Core controls");
                scrollTo("Dismantle");
                press("Dismantle", "Yes");
                Boot.run("tick 21");
                assertEquals("SUCCESS", ack(player));
                assertNull(coreOf(player));
                assertFalse(player.m_9236_().m_8055_(placed.position()).m_60713_(CoreBlocks.BASE_CORE.get()), "the core block stayed");
                Boot.run("tick 40");
                // Forty ticks give the return time to reach the main inventory, after which
                // nothing may still be waiting in the pending returns.
                assertTrue(player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(CoreBlocks.BASE_CORE_ITEM.get())), "the base core item was not returned");
                assertTrue(core().dismantleReturns().pending().isEmpty());
            });
        } finally {
            ChampionsBaseCoreApi.disableDismantleReturn();
        }
    }

    @Test
    void adminSetsIntegrityAndReadsRecovery() {
        ServerPlayer owner = at("g2l", 13_000, 0);
        UUID id = base(owner, "Keepers", "KPR").id();
        // Set, add and reset each report integrity out of the maximum: 750, then 750 - 100 = 650,
        // then back to the full 1000.
        assertEquals(List.of("[g2l] message: " + id + ": 750/1000"), Boot.messages("g2l /championscore core integrity set " + id + " 750"));
        assertEquals(List.of("[g2l] message: " + id + ": 650/1000"), Boot.messages("g2l /championscore core integrity add " + id + " -100"));
        assertEquals(List.of("[g2l] message: " + id + ": 1000/1000"), Boot.messages("g2l /championscore core integrity reset " + id));
        assertEquals(List.of("[g2l] message: []"), Boot.messages("g2l /championscore recovery list"));
        assertEquals(List.of("[g2l] message: []"), Boot.messages("g2l /championscore recovery invalid base_core"));
        // Confirming a recovery for a core that has none waiting is refused with CONFLICT.
        assertEquals(List.of("[g2l] message: CONFLICT"), Boot.messages("g2l /championscore recovery confirm " + id + " 100 100"));
        assertFalse(Boot.messages("g2l /championscore core recarregar").isEmpty());

        at("g2m", 13_000, 400);
        List<String> refused = Boot.run("g2m /championscore core integrity set " + id + " 1");
        // g2m is not in the owner's clan, so its set to 1 must change nothing. Integrity stays at
        // the 1000 left by the reset.
        assertEquals(650 + 350, coreOf(owner).integrity(), refused.toString());
    }

    @Test
    void opensTheClanVaultFromTheMenuAndForStaff() {
        ServerPlayer owner = at("g2j", 14_000, 0);
        BaseCoreSnapshot placed = base(owner, "Hoarders", "HRD");
        rightClick(owner, placed.position());
        // A storage action sent from the core menu must replace the open session with one whose
        // type path starts with clan_storage_.
        act(owner, CoreMenuProtocol.CORE_STORAGE);
        assertTrue(core().uiSessions().active(owner).type().m_135815_().startsWith("clan_storage_"),
                core().uiSessions().active(owner).type().toString());
        at("g2k", 14_000, 400);
        Boot.run("op g2k");
        // Staff open any clan's vault by its id, and a random id gives NOT_FOUND.
        assertEquals("SUCCESS", ChampionsClanStorageApi.openAdmin("g2k", placed.clanId().toString()));
        assertEquals("NOT_FOUND", ChampionsClanStorageApi.openAdmin("g2k", UUID.randomUUID().toString()));
    }

    @Test
    void vaultGiveToAFullInventoryLosesNoItemsWhenTheVaultIsOverCapacity() {
        ServerPlayer owner = at("g2p", 16_000, 0);
        String clan = base(owner, "Misers", "MSR").clanId().toString();
        long capacity = ChampionsClanStorageApi.capacity(clan);
        // A bonus taken back leaves the vault holding 64 diamonds more than it may take again.
        assertTrue(ChampionsClanStorageApi.setBonus(clan, 64));
        // With the 64 bonus, capacity + 64 diamonds fit and nothing is left over. Removing the
        // bonus afterwards leaves the vault 64 over what it may now hold.
        assertEquals(0L, ChampionsClanStorageApi.insert(clan, new ItemStack(Items.f_42415_), capacity + 64, "test"));
        assertTrue(ChampionsClanStorageApi.setBonus(clan, 0));
        // Every main inventory slot is filled with 64 items, so the diamonds given out cannot go
        // into the inventory.
        for (int slot = 0; slot < owner.m_150109_().f_35974_.size(); slot++) owner.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_41905_, 64));
        String entry = ChampionsClanStorageApi.contents(UUID.fromString(clan)).get(0).id();
        assertEquals(0L, ChampionsClanStorageApi.give(clan, entry, 64, "g2p"));
        int dropped = owner.m_284548_().m_6443_(ItemEntity.class, owner.m_20191_().m_82400_(3), item -> true).stream()
                .mapToInt(item -> item.m_32055_().m_41613_()).sum();
        // Every diamond must be accounted for: what the vault still reports plus the item stacks
        // lying within 3 blocks of the player equals the capacity + 64 put in.
        assertEquals(capacity + 64, ChampionsClanStorageApi.used(clan) + dropped, "no diamond vanished");
    }

    @Test
    void recruitsAClanlessPlayerThroughTheFinder() {
        UUID seekerId = at("g2h", 15_000, 0).m_20148_();
        ServerPlayer recruiter = at("g2i", 15_000, 400);
        Boot.run("g2i /championscore clan create Seekers SKR");
        Boot.asClient("g2h", () -> {
            // The card: two roles, the motivation typed in its field, the evening, Publish.
            ServerPlayer seeker = at("g2h", 15_000, 0);
            Boot.run("g2h /championscore recrutamento abrir", "wait 300");
            // The finder's session type has to be open before its controls are clicked.
            assertEquals(ClanFinderProtocol.TYPE, core().uiSessions().active(seeker).type());
            press("PvP", "Events", "Why do you want to join a clan?");
            Boot.run("type Jogo toda noite e quero um clã ativo.");
            press("Evening", "Publish");
            Boot.run("tick 20");
            assertEquals("SUCCESS", finderAck(seeker));
            // A published card changes the seeker's pause menu card subtitle, which is read back
            // as resolved JSON.
            assertTrue(ChampionsPauseMenuApi.resolved(seeker).contains("\"subtitle\":\"@cc_cla_s_publicada\""), "pause card");
        });

        Boot.run("op g2i");
        // The typed motivation is stored with the card and shown to staff through the view
        // command.
        assertTrue(Boot.messages("g2i /championscore recrutamento ver g2h").get(0).contains("Jogo toda noite"));
        Boot.asClient("g2i", () -> {
            // The seeker's card, a message, Send offer.
            ServerPlayer player = at("g2i", 15_000, 400);
            Boot.run("g2i /championscore recrutamento abrir", "wait 300");
            press("g2h", "Message (optional)");
            Boot.run("type Vem pra cá");
            press("Send offer");
            Boot.run("tick 20");
            assertEquals("SUCCESS", finderAck(player));
            // The screen sends no second offer to the same player; sent anyway, it is refused.
            fromClient(ClanFinderProtocol.RECRUIT, seekerId.toString(), "De novo");
            assertEquals("ALREADY_EXISTS", finderAck(player));
        });

        Boot.asClient("g2h", () -> {
            // The pause menu's Find a clan card opens the finder on the offers tab; Accept.
            ServerPlayer seeker = at("g2h", 15_000, 0);
            Boot.run("tick 20", "key escape", "wait 300");
            press("Find a clan");
            // Opened from the pause card, the finder starts on the offers tab, so Accept is on
            // screen without switching tabs.
            assertEquals("offers", payload(seeker).get("startTab").getAsString());
            press("Accept");
            Boot.run("tick 20");
            assertEquals("SUCCESS", finderAck(seeker));
            // Accepting moves the seeker into the recruiter's clan.
            assertEquals(clanOf(recruiter), clanOf(seeker));
        });
    }
}
