/*
 * Drives the running server through Boot and Host to check features end to end: character
 * switching with data providers, UI demo and portal sessions, module admin commands, the pause
 * menu, the core overview screen, temporary masters and combat text. fromClient pushes a packet a
 * player would send through the packet's own encode, decode and handle methods. act builds a UI
 * action from the player's open session, so its sequence and revision match that session. Each
 * test uses its own players. Tests that register providers, hooks, menu entries or combat settings
 * remove them in finally, so later tests do not see them.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvora.core.api.ChampionsFloatingTextApi;
import com.melvora.core.api.ChampionsMastersApi;
import com.melvora.core.api.ChampionsPauseMenuApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.character.ChampionsCharacterApi;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.network.PauseMenuPackets;
import com.melvora.core.network.UiSessionPackets;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.ui.ChampionsUiDemos;
import com.melvora.core.server.ui.PortalDemoRegistration;
import com.melvora.core.api.character.CharacterDataProvider;
import com.melvora.core.network.CharacterActionC2S;
import com.melvora.core.server.character.CharacterRosterService;
import host.Host;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

class UiJobsTest {
    /**
     * The name must belong to a player already on the server, such as one logged in by a "login"
     * step.
     */
    static ServerPlayer player(String name) {
        return Host.server.m_6846_().m_11255_(name);
    }

    /**
     * Sends a packet as the named player's client: the packet's own encoder, decoder and server handler with that
     * player as sender, as the channel does. (The channel stand-in sends only as the in-process client's player,
     * whose screens must stay out of these players' traffic.)
     */
    static List<String> fromClient(String name, Object packet) {
        // The returned list is whatever Boot.printed collects while the packet runs; tests match
        // it against lines such as "[g4h] packet: CharacterRosterS2C".
        return Boot.printed(() -> {
            // Each call gets a fresh heap buffer, and finally releases it even when a reflective
            // step throws.
            FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
            try {
                Class<?> type = packet.getClass();
                // Encoding and then decoding from the same buffer gives the handler a rebuilt
                // copy, so a field that encode writes but decode misses shows up as a wrong
                // result.
                type.getMethod("encode", FriendlyByteBuf.class).invoke(packet, wire);
                // decode and handle are looked up as public static methods, invoked with a null
                // target, and handle must take the packet's exact class and a Supplier; a packet
                // lacking either fails with NoSuchMethodException.
                Object decoded = type.getMethod("decode", FriendlyByteBuf.class).invoke(null, wire);
                // The context names the looked-up player as sender, so the handler acts for that
                // player and not for the in-process client.
                NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player(name));
                Supplier<NetworkEvent.Context> supplier = () -> context;
                type.getMethod("handle", type, Supplier.class).invoke(null, decoded, supplier);
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside encode, decode or handle arrives as
                // InvocationTargetException, which is a ReflectiveOperationException, so it too is
                // rethrown unchecked here and fails the test.
                throw new IllegalStateException(e);
            } finally {
                wire.release();
            }
        });
    }

    /**
     * Returns the last entry Boot.messages gives for the step, or "" when that list is empty, so a
     * contains check on it fails instead of throwing.
     */
    static String last(String line) {
        List<String> messages = Boot.messages(line);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /**
     * The provider saves and restores f_36078_ under the key "level", which shows whether a switch
     * carries per-character data: 7 on slot #0, a blank 0 on the newly created slot #1, and 7
     * again after switching back.
     */
    @Test
    void charactersSwitchThroughProvidersAndAnswerTheClient() {
        CharacterDataProvider levels = new CharacterDataProvider() {
            public String id() { return "g4levels"; }
            public CompoundTag capture(ServerPlayer p) { CompoundTag t = new CompoundTag(); t.m_128405_("level", p.f_36078_); return t; }
            public void restore(ServerPlayer p, CompoundTag t) { p.f_36078_ = t.m_128451_("level"); }
            public void blank(ServerPlayer p) { p.f_36078_ = 0; }
        };
        // The hook and the provider both go into shared services, so finally removes them by their
        // ids even when an assertion fails.
        CharacterRosterService.get().onBefore("skript_personagens", (p, from, to, reason) -> null);
        ChampionsCharacterApi.registerProvider(levels);
        try {
            // Keys, clicks and typing inside this block act on g4b's client, while the commands
            // are issued by the operator g4a.
            Boot.asClient("g4b", () -> {
                Boot.run("login g4a", "op g4a");
                ServerPlayer b = player("g4b");
                b.f_36078_ = 7;
                assertTrue(last("g4a /championscore personagens limite g4b 3").contains("forçado em 3"));
                assertEquals("[g4a] message: Criado e ativo: g4b está no slot #1.", last("g4a /championscore personagens trocar g4b 1"));
                // The new slot started from blank, which set f_36078_ to 0.
                assertEquals(0, b.f_36078_);
                assertEquals("[g4a] message: Trocado: g4b está no slot #0.", last("g4a /championscore personagens trocar g4b 0"));
                // Switching back ran restore with the tag captured when slot #0 was left, bringing
                // back 7.
                assertEquals(7, b.f_36078_);
                // From the character screen (slot 2's card, R, the name, Save) a rename is answered with the roster.
                Boot.run("g4a /championscore personagens abrir g4b", "wait 300");
                // The card labelled "Slot 2" is the one listed as #1 at the end, so card labels
                // count from one and slot numbers from zero.
                Boot.run(Boot.clickOn("Slot 2"), "key r", "wait 300", "type Heroi");
                assertEquals(List.of("[g4b] packet: CharacterRosterS2C"), Boot.run(Boot.clickOn("Save")));
                // The screen's Play control waits out the cooldown, so only another client sends a switch inside it: refused.
                assertEquals(List.of("[g4b] packet: CharacterRosterS2C"), fromClient("g4b", new CharacterActionC2S(CharacterActionC2S.Action.SWITCH, 1, "")));
                // Slot #0, active since the switch back, is still active, so the refused switch
                // changed nothing.
                assertEquals(0, ChampionsCharacterApi.activeSlot(b.m_20148_()));
                assertTrue(last("g4a /championscore personagens listar g4b").contains("#1 Heroi"));
            });
        } finally {
            ChampionsCharacterApi.unregisterProvider("g4levels");
            CharacterRosterService.get().removeHook("skript_personagens");
        }
    }

    /**
     * Gives the player's currently open UI session; the helpers below read its id, type, sequence,
     * revision and payload.
     */
    static UiSession session(String name) {
        return ChampionsCoreServer.get().uiSessions().active(player(name));
    }

    static JsonObject payload(String name) {
        // The payload bytes are decoded as UTF-8 and must parse to a JSON object, or
        // getAsJsonObject throws.
        return JsonParser.parseString(new String(session(name).payload(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static List<String> act(String name, ResourceLocation action, String payload) {
        // Builds the next action for the open session from its id, a sequence one past
        // lastSequence (4 becomes 5) and the session's current revision.
        UiSession open = session(name);
        return fromClient(name, new UiSessionPackets.ActionC2S(open.id(), action, open.lastSequence() + 1, open.revision(),
                payload.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The operator g4c can open the demos and the portals. g4d, without op, is refused gacha and
     * portal-main and keeps the dungeons session it already had. A portal hub intent then switches
     * g4c's session to the rtp portal.
     */
    @Test
    void uiDemosAndPortalsOpenForOperatorsAndPortalHubOpensAnotherPortal() {
        Boot.run("login g4c", "op g4c", "login g4d");
        assertEquals(List.of("[g4c] message: SUCCESS"), Boot.messages("g4c /championscore ui demo market"));
        assertEquals(ChampionsUiDemos.MARKET, session("g4c").type());
        assertEquals(List.of("[g4d] message: SUCCESS"), Boot.messages("g4d /championscore ui demo dungeons"));
        // gacha and the portals need permission level 2
        assertTrue(last("g4d /championscore ui demo gacha").contains("<--[HERE]"));
        assertTrue(last("g4d /championscore ui portal-main").contains("<--[HERE]"));
        assertEquals(ChampionsUiDemos.DUNGEONS, session("g4d").type());

        assertEquals(List.of("[g4c] message: SUCCESS"), Boot.messages("g4c /championscore ui portal-main"));
        JsonObject model = payload("g4c").getAsJsonObject("root").getAsJsonObject("model");
        JsonObject intent = new JsonObject();
        intent.addProperty("requestId", UUID.randomUUID().toString());
        // The intent carries the revision read from root.model of the hub's payload, so it refers
        // to the model the hub actually sent.
        intent.addProperty("revision", model.get("revision").getAsString());
        intent.addProperty("kind", "main");
        intent.addProperty("entry", "portal-rtp");
        intent.addProperty("action", "open_rtp");
        intent.add("fields", new JsonObject());
        act("g4c", PortalDemoRegistration.INTENT, intent.toString());
        // Acting on the portal-rtp entry replaced the open session's type with the rtp portal's
        // id.
        assertEquals(PortalDemoRegistration.id("rtp"), session("g4c").type());
    }

    @Test
    void marketDemoKeepsItsFirstPageButtonDisabledWhileTheNextOneSends() {
        Boot.asClient("g4m", () -> {
            Boot.run("g4m /championscore ui demo market", "wait 300");
            // "Anterior" carries a disabled reason ("Primeira página"): a click sends nothing.
            List<String> previous = Boot.run(Boot.clickOn("Anterior"), "wait 200");
            assertFalse(previous.contains("[g4m] packet: UpdateS2C"), previous.toString());
            // Only the enabled Próxima button reaches the server, and it is answered with an
            // UpdateS2C.
            assertTrue(Boot.run(Boot.clickOn("Próxima"), "wait 200").contains("[g4m] packet: UpdateS2C"));
        });
    }

    /**
     * Results come back as plain messages: unknown_module for a name never registered, success for
     * a set, the stored value for a get and invalid_argument for a malformed UUID; a non-operator
     * is stopped by the parser.
     */
    @Test
    void moduleAdminRoutesToRegisteredModulesForOperatorsOnly() {
        Boot.run("login g4e", "op g4e", "login g4f");
        assertTrue(last("g4e /championscore admin modules").contains("dragon"));
        assertTrue(last("g4e /championscore admin inspect dragon").contains("treasure.spacing"));
        assertEquals("[g4e] message: unknown_module", last("g4e /championscore admin get g4nothing key"));
        // Setting treasure.public_delay to 77 and reading it back shows that set writes the value
        // get returns.
        assertEquals("[g4e] message: success", last("g4e /championscore admin set dragon treasure.public_delay 77"));
        assertEquals("[g4e] message: 77", last("g4e /championscore admin get dragon treasure.public_delay"));
        assertEquals("[g4e] message: invalid_argument", last("g4e /championscore admin run dragon delivery not-a-uuid"));
        assertTrue(last("g4f /championscore admin modules").contains("<--[HERE]"));
    }

    @Test
    void pauseMenuSendsTheModelRunsServerAndConsoleEntriesAndHonoursLocks() {
        Boot.run("login g4g", "op g4g", "login g4h");
        ServerPlayer h = player("g4h");
        assertEquals(List.of("[g4h] packet: PauseMenuModelS2C"), fromClient("g4h", new PauseMenuPackets.PauseMenuOpenC2S()));
        // a server entry: the characters shortcut answers with the roster
        assertEquals(List.of("[g4h] packet: CharacterRosterS2C"), fromClient("g4h", new PauseMenuPackets.PauseMenuActionC2S("personagens")));

        // The entry's console command sets the badge "feito" on g4console for the player, so the
        // badge in g4h's resolved menu shows whether the action ran.
        String entry = "{\"id\":\"g4console\",\"category\":\"aventura\",\"title\":\"G4\",\"action\":{\"type\":\"console\","
                + "\"value\":\"/championscore pausa badge {player} g4console feito\"}}";
        // The entry stays in a shared registry until withdraw removes it in finally.
        assertEquals(ResultCode.SUCCESS, ChampionsPauseMenuApi.contribute(entry));
        try {
            assertTrue(last("g4g /championscore pausa bloquear g4h g4console teste").contains("bloqueado para g4h"));
            // While the entry is blocked, this action leaves no "feito" badge.
            fromClient("g4h", new PauseMenuPackets.PauseMenuActionC2S("g4console"));
            assertTrue(!ChampionsPauseMenuApi.resolved(h).contains("feito"));
            assertTrue(last("g4g /championscore pausa liberar g4h g4console").contains("liberado"));
            // After liberar the same action runs its console command and the badge appears.
            fromClient("g4h", new PauseMenuPackets.PauseMenuActionC2S("g4console"));
            assertTrue(ChampionsPauseMenuApi.resolved(h).contains("feito"));
            // esconder takes the entry out of the resolved menu altogether.
            assertTrue(last("g4g /championscore pausa esconder g4h g4console").contains("escondido"));
            assertTrue(!ChampionsPauseMenuApi.resolved(h).contains("g4console"));
            // atualizar sends g4h a fresh PauseMenuModelS2C and then confirms to the operator, in
            // that order.
            assertEquals(List.of("[g4h] packet: PauseMenuModelS2C", "[g4g] message: Menu de pausa reenviado para g4h."),
                    Boot.run("g4g /championscore pausa atualizar g4h"));
            assertEquals("[g4g] message: Entrada desconhecida: 'g4nada'. Use Tab para ver as ids do menu.",
                    last("g4g /championscore pausa badge g4h g4nada X"));
        } finally {
            ChampionsPauseMenuApi.withdraw("g4console");
        }
    }

    /**
     * The open key yields an OpenS2C and a payload with no clan. Creating a clan through the hub's
     * form brings back a payload that names the clan and echoes the action id as ackAction. A
     * dissolve run as a command reaches the open overview only after the refresh.
     */
    @Test
    void coreOverviewOpensFromTheClientAnswersActionsAndResendsTheProjection() {
        Boot.asClient("g4i", () -> {
            assertTrue(Boot.run("key key.championscore.open", "wait 300").contains("[g4i] packet: OpenS2C"));
            assertTrue(payload("g4i").get("clan").isJsonNull());
            // The hub's create-clan form (its Create clan button spans the form, over the hub's own).
            Boot.run(Boot.clickOn("Create clan"), "wait 300");
            Boot.run(Boot.clickOn("Clan name"), "type Gquatroi", Boot.clickOn("Tag"), "type G4I", Boot.clickOn("Create clan"));
            JsonObject answer = payload("g4i");
            assertEquals("Gquatroi", answer.getAsJsonObject("clan").get("name").getAsString());
            assertEquals("championscore:clan_create", answer.get("ackAction").getAsString());
            // a change made elsewhere reaches the open overview within the 20-tick refresh
            Boot.run("g4i /championscore clan dissolve", "tick 21");
            assertTrue(payload("g4i").get("clan").isJsonNull());
            assertTrue(payload("g4i").get("background").getAsBoolean());
        });
    }

    /**
     * A master carries a lease under ChampionsMastersApi.TAG. The test checks that the master is
     * pulled back to the lease position, that only g4k's interaction is cancelled, and that the
     * master goes once ExpiresAt lies in the past.
     */
    @Test
    void temporaryMastersStayPutServeOnlyTheirOwnerAndVanishWhenTheLeaseEnds() {
        Boot.run("login g4j", "login g4k");
        ServerPlayer owner = player("g4j");
        ServerLevel level = owner.m_284548_();
        // The lease expires one minute (60_000 ms) from now, far beyond the two ticks this test
        // runs.
        Villager master = master(level, owner, System.currentTimeMillis() + 60_000L);
        assertTrue(level.m_7967_(master));
        // After being moved to (40, 70, 40), one tick later its m_20185_ is back at the lease X of
        // 10.
        master.m_6034_(40, 70, 40);
        Boot.run("tick 1");
        assertEquals(10.0D, master.m_20185_());
        assertTrue(!interact(owner, master) && interact(player("g4k"), master));
        // Rewrites ExpiresAt in the stored lease to 1 ms ago instead of waiting for the minute to
        // pass.
        master.getPersistentData().m_128469_(ChampionsMastersApi.TAG).m_128356_("ExpiresAt", System.currentTimeMillis() - 1L);
        Boot.run("tick 1");
        assertTrue(master.m_213877_());
        // an expired lease keeps the master out of the level
        assertTrue(!level.m_7967_(master(level, owner, System.currentTimeMillis() - 1L)));
    }

    /**
     * Builds an unspawned villager at (10, 64, 10). Its lease names the owner by m_20148_, holds
     * the expiry in epoch milliseconds and Shared false, and carries coordinates equal to the
     * spawn point.
     */
    static Villager master(ServerLevel level, ServerPlayer owner, long expiresAt) {
        Villager master = EntityType.f_20492_.m_20615_(level);
        master.m_6034_(10, 64, 10);
        CompoundTag lease = new CompoundTag();
        lease.m_128362_("Owner", owner.m_20148_());
        lease.m_128356_("ExpiresAt", expiresAt);
        lease.m_128379_("Shared", false);
        lease.m_128347_("X", 10);
        lease.m_128347_("Y", 64);
        lease.m_128347_("Z", 10);
        master.getPersistentData().m_128365_(ChampionsMastersApi.TAG, lease);
        return master;
    }

    /** The player right-clicks the entity; true when the interaction was cancelled. */
    static boolean interact(ServerPlayer player, Villager target) {
        // Only the line "[name] interact: cancelled" in the step's output counts as cancelled; any
        // other output returns false.
        String name = player.m_36316_().getName();
        return Boot.run(name + " interact-entity " + target.m_20148_()).contains("[" + name + "] interact: cancelled");
    }

    /**
     * Combat feedback is switched on with a 32-block radius, so an attack on a villager 2 blocks
     * away sends the attacker a FloatingTextPacket. A hit id already reported is refused the
     * second time.
     */
    @Test
    void combatTextShowsCommittedDamageToThePlayersNearby() {
        Boot.run("login g4l");
        ServerPlayer attacker = player("g4l");
        Villager target = EntityType.f_20492_.m_20615_(attacker.m_284548_());
        // Two blocks along x from the attacker keeps the villager well inside the 32 radius.
        target.m_6034_(attacker.m_20185_() + 2, attacker.m_20186_(), attacker.m_20189_());
        assertTrue(attacker.m_284548_().m_7967_(target));
        assertTrue(ChampionsFloatingTextApi.configureCombatFeedback("{\"enabled\":true,\"radius\":32}"));
        try {
            List<String> sent = Boot.run("g4l attack " + target.m_20148_() + " 6", "tick 1");
            assertTrue(sent.contains("[g4l] packet: FloatingTextPacket"), sent.toString());
            // an already shown hit id is not shown twice
            String id = UUID.randomUUID().toString();
            assertTrue(ChampionsFloatingTextApi.reportCommittedDamage(attacker, target, "12.5", id));
            assertTrue(!ChampionsFloatingTextApi.reportCommittedDamage(attacker, target, "12.5", id));
        } finally {
            // Runs even when an assertion fails, so later tests start with combat feedback off.
            ChampionsFloatingTextApi.disableCombatFeedback();
            target.m_146870_();
        }
    }
}
