/*
 * Drives the mod's client side through the in-process host: key presses, commands, clicks and
 * ticks go in through Boot.run, and the test reads back the text that Launcher.screen reports as
 * drawn. Each test first calls me(), which boots the host, makes sure a client player exists and
 * clears any open screen, so tests do not depend on each other's leftover screens. Commands that
 * need rights go through asOperator, which raises the player to level 2 only for that call. The
 * drawn helpers poll the drawn text because screens animate in by wall-clock time, not by ticks.
 * Click coordinates come from the same drawn lines, which begin with "x,y".
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvora.core.api.ChampionsFloatingTextApi;
import com.melvora.core.client.ClanFinderScreen;
import com.melvora.core.client.CoreMenuScreen;
import com.melvora.core.client.character.CharacterSelectScreen;
import com.melvora.core.client.chat.ChatTranslatorFeature;
import com.melvora.core.client.mesh.BaseCoreBlockEntityRenderer;
import com.melvora.core.client.mesh.ChampionsMeshes;
import com.melvora.core.client.pause.ChampionsPauseScreen;
import com.melvora.core.cosmetics.client.CosmeticsAdminScreen;
import com.melvora.core.cosmetics.client.GuardaRoupaPonte;
import host.Host;
import host.Launcher;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Client screens, keys, HUD and world renderers, run as this process's client player (whoever logged in first; g8a when nobody has). */
class ClientJobsTest {
    /** The client player's name, with no screen open. */
    private static String me() {
        // Boot.start comes before anything touches Host, because Host.localPlayer and the client
        // only exist once the host is up.
        Boot.start();
        if (Host.localPlayer == null) Boot.run("login g8a");
        // Clearing the screen here means each test opens its own screen, whatever the previous
        // test left open.
        Minecraft.m_91087_().m_91152_(null);
        return Host.localPlayer.m_36316_().getName();
    }

    /** Runs the work with the client player as operator (level 2), then gives back its old rights. */
    private static <T> T asOperator(Supplier<T> work) {
        ServerPlayer player = Host.localPlayer;
        // The check records whether the player already passes level 2, so that the finally block
        // below can tell whether the rights were granted here.
        boolean was = player.m_20310_(2);
        player.setPermissionLevel(2);
        try {
            return work.get();
        } finally {
            // The player is dropped to 0 only when the earlier check failed; a player who already
            // passed level 2 is left at level 2.
            if (!was) player.setPermissionLevel(0);
        }
    }

    private static String drawn() {
        // Launcher.screen gives one line per drawn text. Joining the lines lets callers search
        // with contains and lets click read each line's leading coordinates.
        return String.join("\n", Launcher.screen());
    }

    /** What the screen shows once its entrance animation (timed by the wall clock) has drawn this text, or after 2 s. */
    private static String drawn(String text) {
        String shown = drawn();
        // The screen is polled every 50 ms until the text shows up or 2 s have passed. Whatever
        // was drawn last is returned either way, so the caller's assertion reports the real
        // screen.
        for (long end = System.currentTimeMillis() + 2000; !shown.contains(text) && System.currentTimeMillis() < end; shown = drawn()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it. From then on
                // each sleep throws at once, and the loop keeps polling without pausing until the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        return shown;
    }

    /** Clicks just inside the text drawn ("x,y text"). */
    private static List<String> click(String shown, String text) {
        // The leading space matters: it matches the start of the text after the coordinates, not a
        // substring inside another label. When nothing matches, the whole screen becomes the
        // failure message.
        String line = shown.lines().filter(l -> l.contains(" " + text)).findFirst().orElseThrow(() -> new AssertionError(shown));
        String[] xy = line.split(" ")[0].split(",");
        // The click lands a few pixels inside the text's origin. For example, the line "120,40 Buy
        // (5)" is clicked at 124 43.
        return Boot.run("click " + (Integer.parseInt(xy[0]) + 4) + " " + (Integer.parseInt(xy[1]) + 3));
    }

    @Test
    void coreKeyOpensTheClanHub() {
        me();
        Boot.run("key key.championscore.open");
        assertInstanceOf(CoreMenuScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(drawn("CHAMPIONS").contains("CHAMPIONS"));
        // With a screen open the key goes to the screen and asks for nothing more.
        assertTrue(Boot.run("key key.championscore.open").stream().noneMatch(line -> line.contains("OpenS2C")));
    }

    @Test
    void clanFinderOpensFromTheRecruitmentCommand() {
        String me = me();
        asOperator(() -> Boot.run(me + " /championscore recrutamento abrir"));
        assertInstanceOf(ClanFinderScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(drawn("CHAMPIONS").contains("CHAMPIONS"));
    }

    @Test
    void portalDocumentsOpenAsDeclarativeScreens() {
        String me = me();
        asOperator(() -> Boot.run(me + " /championscore ui portal-pass"));
        assertTrue(drawn("CHAMPIONS PASS").contains("CHAMPIONS PASS"));
        asOperator(() -> Boot.run(me + " /championscore ui portal-market"));
        assertTrue(drawn("MERCADO MUNDIAL").contains("MERCADO MUNDIAL"));
    }

    @Test
    void gachaBrowserOpensFromTheGachaDemo() {
        String me = me();
        asOperator(() -> Boot.run(me + " /championscore ui demo gacha"));
        String text = drawn("Saiyajins");
        assertTrue(text.contains("CONVERGÊNCIAS") && text.contains("Saiyajins"), text);
    }

    @Test
    void escapeOpensTheChampionsPauseScreenAndClosesIt() {
        me();
        Boot.run("key escape");
        assertInstanceOf(ChampionsPauseScreen.class, Minecraft.m_91087_().f_91080_);
        // The expected count comes from the server's own player list, so the assertion holds
        // however many players earlier tests logged in.
        assertTrue(drawn("DMZ CHAMPIONS").contains(Host.server.m_6846_().m_11309_() + " online"));
        Boot.run("key escape");
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void characterSelectOpensFromTheCharactersCommand() {
        String me = me();
        asOperator(() -> Boot.run(me + " /championscore personagens abrir " + me));
        assertInstanceOf(CharacterSelectScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(drawn("Characters").contains("Characters"));
    }

    @Test
    void wardrobeAndCosmeticsAdminScreensOpen() {
        String me = me();
        Boot.run(me + " /cosmeticos", "wait 50");
        assertTrue(GuardaRoupaPonte.aberta(Minecraft.m_91087_().f_91080_), String.valueOf(Minecraft.m_91087_().f_91080_));
        // The item's buy button, then the confirmation: the request reaches the server, which answers.
        click(drawn("Buy ("), "Buy (");
        List<String> sent = click(drawn("Confirm purchase"), "Confirm purchase");
        assertTrue(sent.contains("[" + me + "] packet: Receipt"), sent.toString());
        Minecraft.m_91087_().m_91152_(null);
        asOperator(() -> Boot.run(me + " /admcosmetico"));
        assertInstanceOf(CosmeticsAdminScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(drawn("ADMIN").contains("ADMIN"));
    }

    @Test
    void chatTranslatorStaysOffWithoutItsSwitch() {
        me();
        // The test expects the translator to stay off when the switch is not given.
        assertFalse(ChatTranslatorFeature.enabled());
        // Logging the client in again with the translator off loads no model and still works.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn());
    }

    @Test
    void declarativeHudShowsOnTheHudAndHides() {
        String me = me();
        // The tab list shows the players logged in while its key is held.
        Boot.run("login g8t", "keydown key.playerlist");
        try {
            String list = drawn("g8t");
            assertTrue(list.contains(" g8t") && list.contains(" " + me), list);
        } finally {
            Boot.run("keyup key.playerlist");
        }
        asOperator(() -> Boot.run(me + " /championscore ui demo hud"));
        assertTrue(drawn("HUD declarativo").contains("hud: 12,12 HUD declarativo"));
        asOperator(() -> Boot.run(me + " /championscore ui demo hide-hud"));
        assertFalse(drawn().contains("HUD declarativo"));
    }

    @Test
    void worldRenderersRunWithPushedFloatingText() {
        String me = me();
        // The text is pushed on the server in the overworld at 0.5, 66, 3.5. The two ticks below
        // let it reach the client before the frame is read.
        assertTrue(ChampionsFloatingTextApi.showByName(me, "championscore:g8_text", "G8 flutuante", "minecraft:overworld", 0.5, 66, 3.5));
        Boot.run("tick 2");
        List<String> lines = Launcher.screen();
        // The first screen line says no screen is open, so the remaining lines come from the world
        // and HUD pass.
        assertEquals("no screen", lines.get(0));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("world: ") && line.endsWith(" G8 flutuante")), lines.toString());
        // A core placed on the server near the camera reaches the client's level; each frame draws it, and its renderer loads its mesh.
        Boot.run("login g8c", "op g8c", "g8c /championscore clan create G8Core G8C", "g8c walk 40.5 64 40.5");
        assertEquals(List.of("[g8c] message: SUCCESS"), Boot.messages("g8c /championscore core place"));
        // Up to 10 s of ticks are spent waiting for the mesh, which loads while frames are drawn
        // and not all at once.
        for (long end = System.currentTimeMillis() + 10000; ChampionsMeshes.readyInstance(BaseCoreBlockEntityRenderer.MODEL) == null
                && System.currentTimeMillis() < end; Boot.run("tick")) {
            // Reading the screen draws a frame. Without it only ticks would run, and the renderer
            // would never be asked to draw the core and load its mesh.
            Launcher.screen();
        }
        assertNotNull(ChampionsMeshes.readyInstance(BaseCoreBlockEntityRenderer.MODEL));
    }

    @Test
    void clientMarkersCommandsAndKeyChangeTheMarkerMode() {
        String me = me();
        // The three steps run in order and depend on each other: the key's answer of compact is
        // the mode that follows hidden, which the previous command set.
        assertTrue(Boot.run(me + " /markers full").contains("[" + me + "] actionbar: Markers: full"));
        assertTrue(Boot.run(me + " /marcadores ocultar").contains("[" + me + "] actionbar: Markers: hidden"));
        assertTrue(Boot.run("key key.championscore.markers").contains("[" + me + "] actionbar: Markers: compact"));
    }
}
