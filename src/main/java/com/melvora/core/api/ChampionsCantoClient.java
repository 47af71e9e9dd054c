/*
 * Holds the client's chips in a concurrent map keyed by the id the caller supplies. accept fills
 * or clears entries, and logging out empties the map. It also keeps a registered return action and
 * a flag that voltar resets.
 */
package com.melvora.core.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Estado efêmero do Canto no cliente; nunca grava em disco. */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChampionsCantoClient {
    private ChampionsCantoClient() {}
    /**
     * The map key is the id given to accept, which can differ from the chip's own parsed id.
     */
    private static final Map<String, ChampionsCantoChip> CHIPS = new ConcurrentHashMap<>();
    private static volatile Runnable voltar;
    private static volatile boolean doV;
    public static void accept(String id, String json) {
        // A null or empty payload deletes the chip stored under that id.
        if (json == null || json.isEmpty()) { CHIPS.remove(id); return; }
        // A payload that fails to parse is dropped, and any chip already stored under that id
        // stays.
        try { CHIPS.put(id, ChampionsCantoChip.parse(json)); } catch (RuntimeException ignored) {}
    }
    public static void clear() { CHIPS.clear(); }
    @SubscribeEvent public static void sair(ClientPlayerNetworkEvent.LoggingOut e) { clear(); }
    public static List<ChampionsCantoChip> chips() {
        ArrayList<ChampionsCantoChip> l = new ArrayList<>(CHIPS.values());
        // Sorts by ordem, then by id. For example, two chips with ordem 100 and ids "b" and "a"
        // come back as "a", "b". Each call returns a new list.
        l.sort(Comparator.comparingInt(ChampionsCantoChip::ordem).thenComparing(ChampionsCantoChip::id));
        return l;
    }
    public static void setVoltar(Runnable r) { voltar = r; }
    public static void origemDoV(boolean v) { doV = v; }
    public static boolean veioDoV() { return doV; }
    /** Executa o retorno registrado; sem ele, ou se falhar, fecha a tela atual. */
    public static void voltar() {
        // The flag is cleared before the action runs, so veioDoV returns false afterwards even if
        // the action throws.
        doV = false;
        Runnable r = voltar;
        // When the action throws a RuntimeException or LinkageError, control falls through to the
        // screen-closing path below.
        if (r != null) try { r.run(); return; } catch (RuntimeException | LinkageError ignored) {}
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
    }
}
