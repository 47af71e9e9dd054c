/*
 * Holds the client's marker display mode, read once from a JSON file in the config directory and
 * written back on every change. mode() loads lazily with COMPACT as the fallback, set() stores and
 * saves the mode and announces label(), and cycle() steps to the next mode through set(). A key
 * binding checked at the end of each client tick and client commands under two root words both
 * route through cycle() or set().
 */
package com.melvora.core.client.visual;

import com.melvora.core.client.ClientKeyBindings;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class MarkerPreferences {
    public enum Mode { COMPACT, FULL, HIDDEN }
    /**
     * Null until the first mode() call, so the file is read at most once; after that set() is the
     * only writer.
     */
    private static Mode mode;

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("championscore-markers.json");
    }

    public static Mode mode() {
        if (mode == null) {
            mode = Mode.COMPACT;
            try {
                // Any failure leaves COMPACT: a missing key, bad JSON or an unknown name such as
                // "BIG" (valueOf throws before the assignment).
                if (Files.isRegularFile(path())) {
                    mode = Mode.valueOf(JsonParser.parseString(Files.readString(path())).getAsJsonObject()
                            .get("mode").getAsString());
                }
            } catch (Exception ignored) {}
        }
        return mode;
    }

    public static void set(Mode next) {
        // Assigned before the write, so a failed save still changes the mode for the rest of the
        // session; the file ends up like {"mode":"FULL"}.
        mode = next;
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), "{\"mode\":\"" + next.name() + "\"}\n");
        } catch (IOException e) {
            LoggerFactory.getLogger("ChampionsMarkers").warn("Could not save marker preference", e);
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(label()), true);
    }

    /**
     * Wraps by ordinal: HIDDEN is 2, and (2 + 1) % 3 = 0 gives COMPACT.
     */
    public static void cycle() { set(Mode.values()[(mode().ordinal() + 1) % Mode.values().length]); }

    public static String label() {
        // Any language code other than the three listed falls through to English; the pt_br and
        // es_es cases use the same words.
        return switch (ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_())) {
            case "pt_br" -> "Marcadores: " + switch (mode()) {case COMPACT -> "compactos"; case FULL -> "completos"; case HIDDEN -> "ocultos";};
            case "es_es" -> "Marcadores: " + switch (mode()) {case COMPACT -> "compactos"; case FULL -> "completos"; case HIDDEN -> "ocultos";};
            case "fr_fr" -> "Repères : " + switch (mode()) {case COMPACT -> "compacts"; case FULL -> "complets"; case HIDDEN -> "masqués";};
            default -> "Markers: " + switch (mode()) {case COMPACT -> "compact"; case FULL -> "full"; case HIDDEN -> "hidden";};
        };
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The loop runs for every true result from the binding, and each result that passes the
        // guard cycles once; while the guard fails, those results are dropped instead of being
        // kept.
        while (ClientKeyBindings.MARKERS.m_90859_())
            if (Minecraft.m_91087_().f_91080_ == null && Minecraft.m_91087_().f_91074_ != null) cycle();
    }

    @SubscribeEvent public static void commands(RegisterClientCommandsEvent event) {
        // Both roots get identical trees, so Portuguese and English subcommand words work under
        // either root, and the bare root cycles.
        for (String root : new String[] {"marcadores", "markers"}) {
            event.getDispatcher().register(Commands.m_82127_(root)
                    .executes(ctx -> {cycle(); return 1;})
                    .then(Commands.m_82127_("compacto").executes(ctx -> {set(Mode.COMPACT); return 1;}))
                    .then(Commands.m_82127_("completo").executes(ctx -> {set(Mode.FULL); return 1;}))
                    .then(Commands.m_82127_("ocultar").executes(ctx -> {set(Mode.HIDDEN); return 1;}))
                    .then(Commands.m_82127_("compact").executes(ctx -> {set(Mode.COMPACT); return 1;}))
                    .then(Commands.m_82127_("full").executes(ctx -> {set(Mode.FULL); return 1;}))
                    .then(Commands.m_82127_("hide").executes(ctx -> {set(Mode.HIDDEN); return 1;})));
        }
    }
}
