/*
 * Opens the soul, death and builder screens on the client and checks what they draw and how they
 * hand control back. Each test goes through me(), which boots the host, logs in g9a if no client
 * player exists yet and clears the screen. The tests prepare server state directly through the
 * mod's server objects and APIs (clans, cores, souls, death settings, a builder backend). Then
 * they drive the client with walks, uses, keys and ticks. Global settings changed by a test are
 * put back in finally blocks so that later tests see the usual values.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvora.core.api.ChampionsDeathApi;
import com.melvora.core.api.ChampionsSoulApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.SoulNpcBackend;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.builder.BuilderBridge;
import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderNetwork;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.editor.BuilderEditorScreen;
import com.melvora.core.client.CoreMenuScreen;
import com.melvora.core.client.death.CorpseLootScreen;
import com.melvora.core.client.death.GhostDeathScreen;
import com.melvora.core.client.soul.BaseSoulEditScreen;
import com.melvora.core.client.soul.SoulEditClient;
import com.melvora.core.client.soul.SoulImproveScreen;
import com.melvora.core.common.entity.CorpseEntity;
import com.melvora.core.server.ChampionsCoreServer;
import host.Host;
import host.Launcher;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Client screens of souls, death and the builder, run as this process's client player (g9a when nobody has logged in). */
class ClientScreensJobsTest {
    private static ServerPlayer me() {
        Boot.start();
        if (Host.localPlayer == null) Boot.run("login g9a");
        // This leaves no screen open, so the screens asserted below must have been opened by this
        // test's own steps.
        Minecraft.m_91087_().m_91152_(null);
        return Host.localPlayer;
    }

    /**
     * This polls the same way as the other client tests: every 50 ms for up to 2 s, returning the
     * last drawn text even when the target never appeared.
     */
    private static String drawn(String text) {
        String shown = String.join("\n", Launcher.screen());
        for (long end = System.currentTimeMillis() + 2000; !shown.contains(text) && System.currentTimeMillis() < end;
             shown = String.join("\n", Launcher.screen())) {
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return shown;
    }


    @Test
    void soulImproveAndSoulEditorScreensOpenFromTheCoreMenu() {
        ServerPlayer p = me();
        String me = p.m_36316_().getName();
        ChampionsCoreServer core = ChampionsCoreServer.get();
        // Whether the player already passes level 2 is recorded here, so rights granted only for
        // setup can be taken back afterwards.
        boolean op = p.m_20310_(2);
        p.setPermissionLevel(2);
        try {
            // Setup runs only when it is missing. A client player reused from an earlier test
            // keeps its clan and core, and only a new one founds G9Souls and places a core at
            // 9000.5, 64, 9000.5.
            if (core.clans().clanOf(p.m_20148_()) == null) Boot.run(me + " /championscore clan create G9Souls G9S");
            if (core.cores().findForClan(core.clans().clanOf(p.m_20148_())) == null) {
                Boot.run(me + " walk 9000.5 64 9000.5", me + " /championscore core place");
            }
        } finally {
            if (!op) p.setPermissionLevel(0);
        }
        UUID base = core.cores().findForClan(core.clans().clanOf(p.m_20148_())).id;
        // The soul type has to be registered before ChampionsSoulApi.create below can make a soul
        // from its id.
        ChampionsSoulApi.register(new SoulDefinition("championscore:g9_soul", "G9 Soul", 3, 10, "",
            Set.of("defense", "patrol"), "", 0L, 100, 0.0, 0L, "", 0));
        // A backend is installed only if none is registered. This one makes no mob, so equipping a
        // soul spawns nothing in the world.
        if (core.souls().backend() == null) ChampionsSoulApi.registerBackend(new SoulNpcBackend() {
            @Override public Mob create(ServerLevel level, UUID soulId, String profileJson, String name, int soulLevel, Vec3 position) { return null; }
            @Override public void configure(Mob entity) { }
        });
        // Souls are managed at the core: the player stands by it and uses it.
        BlockPos pos = core.cores().find(base).position;
        // The player is placed two blocks from the core along z, close enough for the use below to
        // reach the core block.
        Boot.run(me + " walk " + (pos.m_123341_() + 0.5) + " " + pos.m_123342_() + " " + (pos.m_123343_() + 2.5));
        String soul = ChampionsSoulApi.create(p.m_20148_().toString(), "championscore:g9_soul");
        // The soul goes into the base's first slot, so the screens opened next have an equipped
        // soul named G9 Soul to show.
        assertEquals(ResultCode.SUCCESS, core.souls().equip(p, base, UUID.fromString(soul), 0));
        Boot.run(me + " use " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        CoreMenuScreen menu = assertInstanceOf(CoreMenuScreen.class, Minecraft.m_91087_().f_91080_);
        // The improve screen is opened on top of the core menu. The later escape therefore expects
        // to land back on that menu, not on no screen.
        SoulImproveScreen.open(menu, soul);
        Boot.run("tick 2");
        assertInstanceOf(SoulImproveScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(drawn("G9 Soul").contains("G9 Soul"));

        Boot.run("key escape");
        assertInstanceOf(CoreMenuScreen.class, Minecraft.m_91087_().f_91080_);
        // The editor opens only after ticks pass, so the test waits twelve ticks before checking
        // it.
        SoulEditClient.begin("");
        Boot.run("tick 12");
        assertInstanceOf(BaseSoulEditScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(drawn("G9 Soul").contains("G9 Soul"));
        // The ticks after escape give the editor time to close before the core menu is checked
        // again.
        Boot.run("key escape", "tick 12");
        assertInstanceOf(CoreMenuScreen.class, Minecraft.m_91087_().f_91080_);
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void deathShowsTheGhostScreenOpensCorpseLootAndTheResurrectKeyRaisesTheGhost() {
        ServerPlayer p = me();
        String me = p.m_36316_().getName();
        Boot.run(me + " walk 9400.5 64 9400.5");
        ServerPlayer other = Launcher.login("g9b");
        Boot.run("g9b walk 9401.5 64 9400.5");
        // Corpses are switched on, and loot is open to anyone so that this player may open g9b's
        // body.
        assertEquals("OK", ChampionsDeathApi.set("enabled", "true"));
        assertEquals("OK", ChampionsDeathApi.set("loot", "ANYONE"));
        try {
            Boot.run("g9b give minecraft:diamond 4", "g9b die", "tick 20");
            // The box reaches 10 blocks either way around 9400, 64, 9400, where g9b died. The
            // first corpse found there is taken as g9b's.
            CorpseEntity body = p.m_9236_().m_6443_(CorpseEntity.class, new AABB(9390, 54, 9390, 9410, 74, 9410), e -> true).get(0);
            Boot.run(me + " interact-entity " + body.m_20148_());
            assertInstanceOf(CorpseLootScreen.class, Minecraft.m_91087_().f_91080_);
            // The count comes from the four diamonds g9b held when it died.
            assertTrue(drawn("Corpse of g9b").contains("4 items"));
            Minecraft.m_91087_().m_91152_(null);

            Boot.run(me + " give minecraft:diamond 2", me + " die");
            assertInstanceOf(GhostDeathScreen.class, Minecraft.m_91087_().f_91080_);
            // The ghost screen counts the two diamonds this player dropped and names the player as
            // dead.
            assertTrue(drawn("2 items left").contains(me + " died"));
            // Enter on the death screen releases the spirit: the client asks to respawn and rises as a ghost.
            Boot.run("key enter", "tick 40");
            assertTrue(ChampionsDeathApi.isGhost(p.m_20148_()));
            assertEquals(null, Minecraft.m_91087_().f_91080_);
            // The ghost rose at the world's spawn and goes back to its body.
            Boot.run(me + " tp 9400.5 64 9400.5");
            // The resurrect key is held for 200 ticks at the body, and the world is ticked as
            // long. Afterwards the player must no longer be a ghost.
            Boot.run("key key.championscore.resurrect 200", "tick 200");
            assertFalse(ChampionsDeathApi.isGhost(p.m_20148_()));
        } finally {
            // These values are put back whether the test passes or fails, so later tests run with
            // the usual loot rule and with deaths switched off again.
            ChampionsDeathApi.set("loot", "OWNER_THEN_ALL");
            ChampionsDeathApi.set("enabled", "false");
            Launcher.logout(other);
        }
    }

    @Test
    void builderKeyOpensTheEditorOnceABackendGrantsTheClient() {
        me();
        // The backend stands in for the server side of the builder. It answers only the client's
        // hello, with a capability message that grants the client.
        BuilderBridge.register(new BuilderBridge.Backend() {
            @Override public void receive(ServerPlayer sender, int op, FriendlyByteBuf payload) {
                if (op == BuilderProtocol.C_HELLO) BuilderNetwork.send(sender, BuilderProtocol.S_CAPABILITY, out -> new BuilderMessages.Capability(
                    true, "", "g9", 1_000_000L, 16, 50, 1_000_000L, 1_000_000L, 0, List.of()).write(out));
            }

            @Override public String version() {
                return "g9-test";
            }
        });
        // The key sends the hello, and one tick lets the capability answer arrive. Only then is
        // the editor screen expected to be open.
        Boot.run("key key.championsbuilder.open", "tick");
        assertInstanceOf(BuilderEditorScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(drawn("Champions Builder").contains("Champions Builder"));
    }
}
