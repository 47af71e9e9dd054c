/*
 * Calls the public script and add-on API against the program that Boot starts once, checking
 * return codes, stored state and the lines the host prints. Boot.printed gathers what is printed
 * while a lambda runs, so packet sends are asserted as lines of the form "[name] packet: Type".
 * Each test logs in its own players and uses ids starting with g7 on that single shared server.
 * The helper player logs someone in through a console line, and clientAction plays a UI action
 * from that player's client against their active session.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.melvora.core.api.*;
import com.melvora.core.api.gacha.GachaDemoDocuments;
import com.melvora.core.api.hud.HudInstanceHandle;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.ResourceTransactionSnapshot;
import com.melvora.core.api.portal.PortalDemos;
import com.melvora.core.api.portal.ServicePortalDemos;
import com.melvora.core.api.resource.RefundableResourceProvider;
import com.melvora.core.builder.BuilderBridge;
import com.melvora.core.builder.BuilderNetwork;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.server.ChampionsCoreServer;
import host.Host;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The public API as scripts and add-ons call it, on the booted program. */
class ApiJobsTest {
    /**
     * A version 2 declarative document: a root panel holding the text "Oi" and the button "b"
     * whose action is g7:press. Tests edit the text to get a valid changed document, and edit the
     * action to get one the update must reject.
     */
    private static final String MENU = "{\"version\":2,\"root\":{\"id\":\"root\",\"type\":\"panel\",\"children\":["
        + "{\"id\":\"t\",\"type\":\"text\",\"text\":\"Oi\"},{\"id\":\"b\",\"type\":\"button\",\"action\":\"g7:press\",\"text\":\"Go\"}]}}";

    private static ServerPlayer player(String name) {
        // Boot.run boots the program first when needed; the player is then looked up on the host
        // server by the same name.
        Boot.run("login " + name);
        return Host.server.m_6846_().m_11255_(name);
    }

    /** The client sends a declarative UI action for the player's open session, at its current revision. */
    private static boolean clientAction(ServerPlayer player, String session, String action, byte[] payload) {
        // The action is sent at the revision the active session holds right now, with the fixed 1
        // passed as it stands; the result is whether the sessions accepted it.
        var sessions = ChampionsCoreServer.get().uiSessions();
        return sessions.action(player, UUID.fromString(session), new ResourceLocation(action), 1,
            sessions.active(player).revision(), payload);
    }

    @Test
    void coreStatusReportsTheRunningServer() {
        // Boot.start does nothing after the first run, so this test passes whichever test ran
        // first.
        Boot.start();
        assertTrue(ChampionsCoreApi.isAvailable());
        assertEquals("RUNNING", ChampionsCoreApi.status());
        assertEquals(Reference.VERSION, ChampionsCoreApi.version());
        assertEquals(Reference.PROTOCOL, ChampionsCoreApi.protocol());
    }

    @Test
    void scriptFoundsAClanInvitesAMemberAndOpensTheCoreMenu() {
        ServerPlayer owner = player("g7a");
        ServerPlayer guest = player("g7b");
        // The arguments are the founder's player name, the clan name and the tag; clanIdByName
        // then takes a player name and returns that player's clan id as text.
        assertEquals("SUCCESS", ChampionsCoreScriptApi.createClan("g7a", "Setima", "SET"));
        String clan = ChampionsCoreScriptApi.clanIdByName("g7a");
        assertEquals(clan, ChampionsCoreScriptApi.clanIdByTag("SET"));
        assertEquals("Setima", ChampionsClanApi.info(UUID.fromString(clan)).name());

        assertEquals("SUCCESS", ChampionsCoreScriptApi.inviteClanMember("g7a", "g7b", 200));
        // The join is stamped with the server clock's current time.
        assertEquals(ResultCode.SUCCESS, ChampionsClanApi.join(guest.m_20148_(), UUID.fromString(clan),
            ChampionsCoreServer.get().clock().now()));
        assertEquals(clan, ChampionsCoreScriptApi.clanIdByName("g7b"));
        // The member names are sorted before the comparison, so the test does not depend on the
        // order the API returns them in.
        assertEquals(List.of("g7a", "g7b"), List.of(ChampionsClanApi.clanMemberNamesOf(owner.m_20148_().toString())).stream().sorted().toList());
        assertEquals("NOT_FOUND", ChampionsCoreScriptApi.inviteClanMember("g7a", "nobody-g7", 200));
        // A name with no clan answers with the empty string rather than null.
        assertEquals("", ChampionsCoreScriptApi.clanIdByName("nobody-g7"));

        // A one-element array lets the lambda hand the returned handle back out.
        String[] handle = new String[1];
        // Opening the core menu must send exactly one OpenS2C packet, and only to g7a.
        assertEquals(List.of("[g7a] packet: OpenS2C"), Boot.printed(() -> handle[0] = ChampionsCoreScriptApi.openCoreMenu("g7a")));
        assertEquals(handle[0], ChampionsUiApi.current(owner.m_20148_()).id().toString());
    }

    @Test
    void resourceBridgeChargesRefundsRetriesAndReconciles() {
        UUID actor = player("g7c").m_20148_();
        // A mutable balance map stands in for an outside economy: the provider approves a charge
        // only when the balance covers it and adds the amount back on refund.
        Map<UUID, Long> wallet = new HashMap<>(Map.of(actor, 100L));
        ChampionsResourceBridgeApi.registerRefundable("g7coins", new RefundableResourceProvider() {
            @Override public ResourceDecision charge(UUID who, String resource, long amount, String reason, UUID operation) {
                if (wallet.get(who) < amount) return ResourceDecision.INSUFFICIENT;
                wallet.merge(who, -amount, Long::sum);
                return ResourceDecision.APPROVED;
            }

            @Override public boolean refund(ResourceTransactionSnapshot charged) {
                wallet.merge(charged.actor(), charged.amount(), Long::sum);
                return true;
            }
        });
        // The resource is named "G7Coins" but was registered as "g7coins", and the charge is still
        // expected to be approved; the balance goes from 100 to 70.
        ResourceTransactionSnapshot paid = ChampionsResourceBridgeApi.chargeSnapshot(actor, "G7Coins", 30, "test");
        assertEquals(ResourceDecision.APPROVED, paid.decision());
        assertEquals(70L, wallet.get(actor));
        // 300 is more than the 70 left, so the decision is INSUFFICIENT and the balance stays 70.
        assertEquals(ResourceDecision.INSUFFICIENT, ChampionsResourceBridgeApi.chargeSnapshot(actor, "g7coins", 300, "test").decision());
        assertTrue(ChampionsResourceBridgeApi.refund(paid.id()));
        // A second refund of the same transaction returns false and adds nothing, so the balance
        // ends at 70 + 30 = 100.
        assertFalse(ChampionsResourceBridgeApi.refund(paid.id()), "a refund happens once");
        assertEquals(100L, wallet.get(actor));
        assertTrue(ChampionsResourceBridgeApi.transaction(paid.id()).refunded());

        UUID first = ChampionsResourceBridgeApi.chargeIdempotentSnapshot(actor, "g7coins", 10, "x", "g7-op").id();
        // Both calls carry the operation key "g7-op", so the retry returns the first transaction's
        // id and the provider is charged only once: 100 - 10 = 90.
        assertEquals(first, ChampionsResourceBridgeApi.chargeIdempotentSnapshot(actor, "g7coins", 10, "x", "g7-op").id());
        assertEquals(90L, wallet.get(actor), "a retried operation is charged once");

        ChampionsResourceBridgeApi.register("g7down", (who, resource, amount, reason, operation) -> {
            throw new IllegalStateException("provider down");
        });
        // The provider throws, so the outcome is unknown; the transaction is still recorded and
        // listed as waiting for reconciliation.
        UUID unknown = ChampionsResourceBridgeApi.chargeSnapshot(actor, "g7down", 5, "x").id();
        assertTrue(ChampionsResourceBridgeApi.pendingReconciliation().contains(unknown));
        // An admin settles it as DENIED, which removes it from the pending list and becomes its
        // recorded decision.
        ChampionsResourceBridgeApi.reconcile(unknown, ResourceDecision.DENIED, false);
        assertFalse(ChampionsResourceBridgeApi.pendingReconciliation().contains(unknown));
        assertEquals(ResourceDecision.DENIED, ChampionsResourceBridgeApi.transaction(unknown).decision());
    }

    @Test
    void scriptMenuAndHudReachThePlayerAndActionsReachTheScript() {
        ServerPlayer viewer = player("g7d");
        List<String> calls = new ArrayList<>();
        // The returned token is what unregisters this script UI later. The handler records who
        // pressed, the action and the payload, so the test can see exactly what reached the
        // script.
        String token = ChampionsUiScriptApi.register("g7:menu", MENU, "g7:press",
            (who, session, action, payload) -> calls.add(who + " " + action + " " + payload));
        String[] session = new String[1];
        assertEquals(List.of("[g7d] packet: OpenS2C"), Boot.printed(() -> session[0] = ChampionsUiScriptApi.open("g7d", "g7:menu")));
        assertTrue(clientAction(viewer, session[0], "g7:press", new byte[] {1, 2}));
        // The payload bytes {1, 2} reach the script as the Base64 text "AQI=".
        assertEquals(List.of(viewer.m_20148_() + " g7:press AQI="), calls);
        assertEquals("SUCCESS", ChampionsUiScriptApi.update("g7d", session[0], MENU.replace("Oi", "Tchau")));
        // Renaming the button's action to one the registration does not list makes the update
        // answer INVALID.
        assertEquals("INVALID", ChampionsUiScriptApi.update("g7d", session[0], MENU.replace("g7:press", "g7:other")));

        assertEquals(List.of("[g7d] packet: DeclarativeHudPacket", "[g7d] packet: DeclarativeHudPacket"),
            Boot.printed(() -> assertEquals("SUCCESSSUCCESS", ChampionsUiScriptApi.showHud("g7d", 1, "g7:menu", MENU) + ChampionsUiScriptApi.hideHud("g7d", 1))));
        HudInstanceHandle hud = ChampionsHudApi.show(viewer.m_20148_(), new ResourceLocation("g7:menu"), new ResourceLocation("g7:one"), MENU);
        // The handle from show is the one current returns for instance g7:one, and after hide,
        // current returns null for it.
        assertEquals(hud, ChampionsHudApi.current(viewer.m_20148_(), new ResourceLocation("g7:one")));
        assertEquals(ResultCode.SUCCESS, ChampionsHudApi.hide(hud));
        assertNull(ChampionsHudApi.current(viewer.m_20148_(), new ResourceLocation("g7:one")));

        // Unregistering the token closes the player's open session with CloseS2C, and opening the
        // same menu afterwards returns the empty string.
        assertEquals(List.of("[g7d] packet: CloseS2C"), Boot.printed(() -> assertEquals("SUCCESS", ChampionsUiScriptApi.unregister(token))));
        assertEquals("", ChampionsUiScriptApi.open("g7d", "g7:menu"));
    }

    @Test
    void portalShopStorageMastersAndCatalogDocumentsOpenForThePlayer() {
        ServerPlayer viewer = player("g7e");
        String shop = PortalDemos.model("shop").toString();
        List<String> intents = new ArrayList<>();
        String token = ChampionsShopApi.register("g7:shop", shop, "g7:buy",
            (who, session, action, payload) -> intents.add(new String(Base64.getDecoder().decode(payload))));
        String[] session = new String[1];
        assertEquals(List.of("[g7e] packet: OpenS2C"), Boot.printed(() -> session[0] = ChampionsShopApi.open("g7e", "g7:shop")));
        // A shop intent naming entry destination-0 at revision demo-1, with a random request id.
        String intent = "{\"requestId\":\"" + UUID.randomUUID() + "\",\"revision\":\"demo-1\",\"kind\":\"shop\",\"entry\":\"destination-0\",\"action\":\"open\",\"fields\":{}}";
        assertTrue(clientAction(viewer, session[0], "g7:buy", intent.getBytes()));
        // validateIntent checks the intent the handler received against the shop document and
        // returns JSON that still names destination-0.
        assertEquals("destination-0", JsonParser.parseString(ChampionsShopApi.validateIntent(shop, intents.get(0))).getAsJsonObject().get("entry").getAsString());
        assertEquals("SUCCESS", ChampionsShopApi.acknowledge("g7e", session[0], shop, "g7:buy", UUID.randomUUID().toString(), "success", "comprado"));
        // The acknowledgement's message "comprado" has to end up in the payload of the player's
        // active session.
        assertTrue(new String(ChampionsCoreServer.get().uiSessions().active(viewer).payload()).contains("comprado"));
        assertEquals("SUCCESS", ChampionsShopApi.unregister(token));

        String backpacks = ServicePortalDemos.model("backpacks").toString();
        assertTrue(ChampionsBackpacksScriptApi.document(backpacks, "g7:take").contains("\"champions_portal\""));
        assertEquals("storage", JsonParser.parseString(ChampionsStorageApi.fitPreviews(PortalDemos.model("storage").toString())).getAsJsonObject().get("kind").getAsString());
        assertTrue(ChampionsMastersScriptApi.document(ServicePortalDemos.model("masters").toString(), "g7:summon").contains("\"masters\""));
        String conv = ChampionsConvergenceApi.withCategory(PortalDemos.model("convergence").toString(), "g7cat", "", "Sete", "");
        assertTrue(conv.contains("\"g7cat\""));
        var page = JsonParser.parseString(ChampionsCatalogApi.window(shop, "{}", 3)).getAsJsonObject();
        assertEquals(3, page.getAsJsonArray("entries").size());
        // With "{}" and a window of 3, the page holds 3 entries and the test expects the cursor
        // "3|8".
        assertEquals("3|8", page.get("nextCursor").getAsString());
    }

    @Test
    void gachaBrowserAndCinematicReachThePlayerAndWeightsPick() {
        player("g7f");
        String browser = ChampionsGachaScriptApi.browserDocument(GachaDemoDocuments.catalog(), "g7:pull");
        String cinematic = ChampionsGachaScriptApi.cinematicDocument(ChampionsGachaScriptApi.withPlaybackControls(
            GachaDemoDocuments.presentation(3), true, true, false, 0.5), "g7:back");
        String token = ChampionsGachaScriptApi.register("g7:gacha", browser, "g7:pull,g7:back", (who, session, action, payload) -> { });
        String[] session = new String[1];
        assertEquals(List.of("[g7f] packet: OpenS2C"), Boot.printed(() -> session[0] = ChampionsGachaScriptApi.open("g7f", "g7:gacha")));
        assertEquals(List.of("[g7f] packet: UpdateS2C"), Boot.printed(() -> assertEquals("SUCCESS", ChampionsGachaScriptApi.update("g7f", session[0], cinematic))));
        assertEquals("SUCCESS", ChampionsGachaScriptApi.overlay("g7f", 2, "g7:gacha", cinematic));
        assertEquals("SUCCESS", ChampionsGachaScriptApi.hideOverlay("g7f", 2));
        ChampionsGachaScriptApi.unregister(token);

        // Entry a has weight "0" and b has "2.5", so only b can be picked and the result does not
        // depend on chance.
        assertEquals("b", ChampionsGachaScriptApi.pickWeighted("[{\"id\":\"a\",\"weight\":\"0\"},{\"id\":\"b\",\"weight\":\"2.5\"}]", false));
        // With the flag true and weights 1 and 3, the expected result lists only the pity-eligible
        // entry b, at 100 percent.
        assertEquals("[{\"id\":\"b\",\"percent\":\"100\"}]",
            ChampionsGachaScriptApi.odds("[{\"id\":\"a\",\"weight\":\"1\"},{\"id\":\"b\",\"weight\":\"3\",\"pityEligible\":true}]", true));
    }

    @Test
    void scriptEquipsAndUnequipsAnArtifactFromTheInventory() {
        ServerPlayer owner = player("g7g");
        // Slot 4 gets three diamonds tagged g7relic and slot 5 one untagged diamond, so filtering
        // by item id and tag must find one row.
        ItemStack relic = new ItemStack(Items.f_42415_, 3);
        relic.m_41784_().m_128359_("g7relic", "yes");
        owner.m_150109_().f_35974_.set(4, relic);
        owner.m_150109_().f_35974_.set(5, new ItemStack(Items.f_42415_, 1));
        var rows = JsonParser.parseString(ChampionsPortalScriptApi.artifactInventory("g7g", "minecraft:diamond", "g7relic")).getAsJsonArray();
        assertEquals(1, rows.size());
        String reference = rows.get(0).getAsJsonObject().get("reference").getAsString();

        assertEquals("SUCCESS", ChampionsPortalScriptApi.equipArtifact("g7g", reference, "amulet"));
        // Equipping takes one item from the stack in slot 4, so it goes from 3 to 2.
        assertEquals(2, owner.m_150109_().f_35974_.get(4).m_41613_());
        // The reference described the stack before it changed, so using it again answers
        // STALE_ITEM.
        assertEquals("STALE_ITEM", ChampionsPortalScriptApi.equipArtifact("g7g", reference, "ring"));
        var equipped = JsonParser.parseString(ChampionsPortalScriptApi.equippedArtifacts("g7g")).getAsJsonObject();
        assertEquals(List.of("amulet"), List.copyOf(equipped.keySet()));
        assertEquals("SUCCESS", ChampionsPortalScriptApi.unequipArtifact("g7g", "amulet"));
        // Unequipping puts the relic back in the inventory, so a second unequip of the same slot
        // answers EMPTY_SLOT.
        assertEquals("EMPTY_SLOT", ChampionsPortalScriptApi.unequipArtifact("g7g", "amulet"));
        // The returned relic is expected in slot 0 and must match the original by both
        // ChampionsBagApi.same and key.
        assertTrue(ChampionsBagApi.same(owner.m_150109_().f_35974_.get(0), relic.m_255036_(1)), "the relic came back");
        assertEquals(ChampionsBagApi.key(relic), ChampionsBagApi.key(owner.m_150109_().f_35974_.get(0)));
    }

    @Test
    void pushedVisualsReachTheirPlayers() {
        ServerPlayer viewer = player("g7h");
        ServerPlayer target = player("g7i");
        String id = viewer.m_20148_().toString();
        assertEquals(List.of("[g7h] packet: WaypointPacket"), Boot.printed(() -> assertEquals("success",
            ChampionsWaypointScriptApi.show("g7h", "{\"id\":\"g7:home\",\"title\":\"Casa\",\"titleLiteral\":true,\"x\":10}"))));
        assertEquals(List.of("[g7h] packet: ScreenNoticePacket"), Boot.printed(() -> {
            assertTrue(ChampionsNoticeApi.show("g7h", "{\"id\":\"g7n\",\"title\":\"Oi\"}"));
            // A notice without a title answers false, and nothing is sent for it, so the block
            // prints only one ScreenNoticePacket.
            assertFalse(ChampionsNoticeApi.show("g7h", "{\"id\":\"g7n\"}"), "a notice needs a title");
        }));
        assertEquals(List.of("[g7h] packet: CombatNoticePacket"), Boot.printed(() -> assertTrue(ChampionsCombatPresentationApi.show("g7h",
            "{\"eventId\":\"" + UUID.randomUUID() + "\",\"x\":0,\"y\":64,\"z\":0}"))));
        assertTrue(Boot.printed(() -> assertTrue(ChampionsChatApi.send(id, UUID.randomUUID().toString(), target.m_20148_().toString(),
            "g7i", "global", "ola", "<g7i> ola"))).contains("[g7h] packet: StructuredChatPacket"));
        assertEquals(List.of("[g7h] packet: CantoPacket"), Boot.printed(() -> assertTrue(ChampionsCantoApi.definir("g7h", "{\"id\":\"g7c\",\"estado\":\"ativo\"}"))));
        assertEquals(List.of("[g7h] packet: HudInstancePacket"), Boot.printed(() -> assertEquals("SUCCESS",
            ChampionsResourceCompassApi.show(id, "g7:compass", "{\"resources\":[{\"id\":\"zeni\",\"value\":\"1500\"}]}"))));
        // Showing the same compass model again answers UNCHANGED.
        assertEquals("UNCHANGED", ChampionsResourceCompassApi.show(id, "g7:compass", "{\"resources\":[{\"id\":\"zeni\",\"value\":\"1500\"}]}"));
        assertEquals("SUCCESS", ChampionsComboApi.configure(id, "g7:combo", "{}"));
        assertEquals("SUCCESS", ChampionsComboApi.hit(id, "g7:combo", "12.5", target.m_20148_().toString()));
        assertTrue(ChampionsWantedApi.set("g7i", "{\"amount\":\"500\",\"seconds\":5}"));
        assertTrue(ChampionsFloatingTextApi.showByName("g7h", "g7:dmg", "-50", "minecraft:overworld", 1, 65, 1));
        // The HUD, wanted mark and floating text are only checked after ten ticks, among all lines
        // those ticks printed.
        List<String> ticked = Boot.printed(() -> Boot.run("tick 10"));
        for (String sent : List.of("[g7h] packet: HudInstancePacket", "[g7h] packet: WantedMarkPacket", "[g7h] packet: FloatingTextPacket")) {
            assertTrue(ticked.contains(sent), sent + " in " + ticked);
        }
        // The wanted mark goes to other players and not to the wanted player g7i.
        assertFalse(ticked.contains("[g7i] packet: WantedMarkPacket"), "the wanted player does not see his own mark");
        assertTrue(ChampionsGlyphApi.exists(0x850));
    }

    @Test
    void scriptHudCallsWithABadInstanceIdOrModelAnswerInvalid() {
        String id = player("g7o").m_20148_().toString();
        // The upper-case instance ids and the malformed model "{" each answer INVALID.
        assertEquals("INVALID", ChampionsResourceCompassApi.show(id, "g7:Compass", "{\"resources\":[]}"));
        assertEquals("INVALID", ChampionsComboApi.configure(id, "g7:Combo", "{}"));
        assertEquals("INVALID", ChampionsComboApi.configure(id, "g7:combo", "{"));
    }

    @Test
    void damageTagsBothPlayersAndTheLedgerSplitsTheReward() {
        ServerPlayer attacker = player("g7j");
        ServerPlayer helper = player("g7k");
        ServerPlayer victim = player("g7l");
        String target = victim.m_20148_().toString();
        assertTrue(ChampionsCombatLedgerApi.track(target));
        String hit = UUID.randomUUID().toString();
        ChampionsFloatingTextApi.reportCommittedDamage(attacker, victim, "30", hit);
        // The same hit id is reported twice but must be counted once.
        ChampionsFloatingTextApi.reportCommittedDamage(attacker, victim, "30", hit);
        ChampionsFloatingTextApi.reportCommittedDamage(helper, victim, "10.50", UUID.randomUUID().toString());
        assertEquals("30", ChampionsCombatLedgerApi.damage(target, attacker.m_20148_().toString()), "one hit id counts once");
        // The amount "10.50" comes back normalised as "10.5"; the attacker's 30 and the helper's
        // 10.5 make 40.5 in total, so the helper dealt about 26 percent.
        assertEquals("10.5", ChampionsCombatLedgerApi.damage(target, helper.m_20148_().toString()));
        // Contributors are expected in the order they first did damage: attacker, then helper.
        assertArrayEquals(new String[] {attacker.m_20148_().toString(), helper.m_20148_().toString()}, ChampionsCombatLedgerApi.contributors(target));
        assertEquals(0.0, ChampionsCombatLedgerApi.rewardFactor(target, helper.m_20148_().toString(), 0.6, 1.0));
        assertTrue(ChampionsCombatTagApi.isTagged(victim.m_20148_().toString()));
        assertTrue(ChampionsCombatTagApi.remainingSeconds(attacker.m_20148_().toString()) > 0);
        ChampionsCombatLedgerApi.untrack(target);

        ServerPlayer bystander = player("g7m");
        // The attacker's tag from the ledger hits is cleared first, so the final check shows that
        // the new attack tagged him again.
        assertTrue(ChampionsCombatTagApi.untag(attacker.m_20148_()));
        // The attack runs as a console line, followed by one tick.
        Boot.run("g7j attack g7m 4", "tick 1");
        assertTrue(ChampionsCombatTagApi.isTagged(bystander.m_20148_().toString()), "damage between players tags the target");
        assertTrue(ChampionsCombatTagApi.isTagged(attacker.m_20148_().toString()));
    }

    @Test
    void builderBackendGetsTheClientsRequestsAndAnswersOnTheBuilderChannel() {
        player("g7n");
        // The client's player is Host.localPlayer, whoever that is; g7n is only logged in
        // alongside.
        ServerPlayer client = Host.localPlayer;
        List<String> received = new ArrayList<>();
        BuilderBridge.register(new BuilderBridge.Backend() {
            @Override public void receive(ServerPlayer sender, int op, FriendlyByteBuf payload) {
                // Each request is recorded as sender name, op and the payload's first string, read
                // with a limit of 256, and is answered with an S_NOTICE carrying "ok".
                received.add(sender.m_36316_().getName() + " " + op + " " + payload.m_130136_(256));
                BuilderNetwork.send(sender, BuilderProtocol.S_NOTICE, out -> out.m_130070_("ok"));
            }

            @Override public String version() {
                return "g7-test";
            }
        });
        assertTrue(BuilderBridge.available());
        List<String> sent = Boot.printed(() -> BuilderNetwork.sendToServer(BuilderProtocol.C_SETTINGS, out -> out.m_130070_("g7")));
        String name = client.m_36316_().getName();
        assertEquals(List.of(name + " " + BuilderProtocol.C_SETTINGS + " g7"), received);
        // The backend's answer must show up as one Clientbound packet sent to that same client
        // player.
        assertEquals(List.of("[" + name + "] packet: Clientbound"), sent);
    }
}
