package com.melvora.core.cosmetics.client;

import com.melvora.core.client.ui.GuardaRoupaEstado;
import com.melvora.core.client.ui.GuardaRoupaTela;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ponte entre a tela nova do guarda-roupa e a tela antiga de cosméticos, que fica de reserva.
 */
public final class GuardaRoupaPonte {

    private GuardaRoupaPonte() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("ChampionsCore/Cosmetics");

    /** Provedor cuja disponibilidade decide a tela quando a escolha local é {@code servidor}. */
    public static final String PROVEDOR = "championscore:vitrine";

    /** Liga na primeira falha da tela nova e a deixa desligada até reiniciar o jogo. */
    private static volatile boolean falhou;

    /** Arquivo da pasta de config com a escolha local: {@code nova}, {@code antiga} ou {@code servidor}. */
    private static final String ESCOLHA_RELATIVA = "championscore/cosmeticos-tela.json";

    /**
     * Long.MIN_VALUE means never read; vencido treats it as expired, so the first call reads the
     * file.
     */
    private static long escolhaLidaEm = Long.MIN_VALUE;
    private static String escolha = "servidor";

    /** A tela que não deve ser aberta de novo. */
    public static boolean aberta(Screen atual) {
        return atual instanceof CosmeticsScreen || atual instanceof GuardaRoupaTela;
    }

    /**
     * A tela nova quando escolhida e ainda não falhou; qualquer {@code Throwable} ao construí-la
     * desliga a tela nova e abre a antiga.
     */
    public static Screen tela(Screen pai, Cosmetics.Snapshot snapshot) {
        // After a failure the local choice isn't even read.
        if (!falhou && telaNova(snapshot)) {
            try {
                return new GuardaRoupaTela(pai, CosmeticClientState.CONTROLLER);
            } catch (Throwable falha) {
                // Throwable also covers errors raised while constructing the screen.
                falhou(falha);
            }
        }
        return new CosmeticsScreen(pai, CosmeticClientState.CONTROLLER);
    }

    /** Decide pela escolha local e pelo estado do provedor. */
    public static boolean telaNova(Cosmetics.Snapshot snapshot) {
        return decidir(escolhaLocal(), snapshot);
    }

    /** A escolha local vence; com {@code servidor}, vale a disponibilidade do provedor. */
    static boolean decidir(String local, Cosmetics.Snapshot snapshot) {
        // Only these exact lowercase strings count; lerEscolha already normalizes them.
        if ("nova".equals(local)) return true;
        if ("antiga".equals(local)) return false;
        // A null snapshot, or a missing provider, gives the old screen.
        var provedor = snapshot == null ? null : snapshot.providers().get(PROVEDOR);
        return provedor != null && provedor.available();
    }

    /**
     * A escolha gravada na pasta de config, relida do disco no máximo a cada três segundos.
     * Qualquer falha de leitura vira {@code servidor}.
     */
    static String escolhaLocal() {
        // nanoTime is only compared as a difference. Example: read at 10000 ms, a call at 12999
        // uses the cache, and one at 13000 reads again.
        long agora = System.nanoTime() / 1_000_000L;
        if (!vencido(agora, escolhaLidaEm, 3_000L)) return escolha;
        // The time is stored before reading, so a failed read also waits three seconds before
        // retrying.
        escolhaLidaEm = agora;
        try {
            Path arquivo = FMLPaths.CONFIGDIR.get().resolve(ESCOLHA_RELATIVA);
            // A missing file becomes null, which reads as "servidor".
            escolha = lerEscolha(Files.isRegularFile(arquivo)
                    ? Files.readString(arquivo, StandardCharsets.UTF_8) : null);
        } catch (Throwable ruim) {
            escolha = "servidor";
        }
        return escolha;
    }

    /** Vencida também quando o relógio volta ({@code agora < lido}). */
    static boolean vencido(long agora, long lido, long validadeMs) {
        // The sentinel test comes first, so the subtraction never runs with lido at
        // Long.MIN_VALUE, where it would overflow.
        return lido == Long.MIN_VALUE || agora - lido >= validadeMs || agora < lido;
    }

    /**
     * Lê o campo {@code "tela"} sem diferença de caixa nem espaços nas pontas; valor desconhecido ou
     * JSON torto vira {@code servidor}.
     */
    static String lerEscolha(String json) {
        if (json == null) return "servidor";
        try {
            JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
            // A non-string "tela", JSON null included, throws and gives "servidor".
            String bruta = raiz.has("tela") ? raiz.get("tela").getAsString() : "servidor";
            String normalizada = bruta.trim().toLowerCase(Locale.ROOT);
            return normalizada.equals("nova") || normalizada.equals("antiga") ? normalizada : "servidor";
        } catch (RuntimeException ruim) {
            return "servidor";
        }
    }

    public static void falhou(Throwable falha) {
        // Only the first failure is logged; later calls just keep the flag set.
        if (!falhou) {
            LOG.error("Cosmetics: a vitrine nova falhou; até reiniciar o jogo o /cosmeticos abre a "
                    + "tela antiga", falha);
        }
        falhou = true;
    }

    public static boolean desligadaPorFalha() {
        return falhou;
    }

    public static Screen antiga(Screen pai) {
        return new CosmeticsScreen(pai, CosmeticClientState.CONTROLLER);
    }

    /** Largura e altura da textura da miniatura, ou {@code null} quando o id não se lê. */
    public static int[] tamanho(String caminho) {
        ResourceLocation id = ResourceLocation.m_135820_(caminho);
        // A null id means the path didn't parse, and the caller gets null, not a size.
        if (id == null) return null;
        CosmeticThumbnailLayout.Size s = CosmeticThumbnailTextures.size(id);
        return new int[]{ s.width(), s.height() };
    }

    /** Desenha a miniatura do item com o desenho da tela antiga. */
    public static void miniatura(GuiGraphics g, Cosmetics.Item item, int x, int y, int diam,
                                 int raridade, float tempoMs) {
        CosmeticsScreen.miniaturaRegistrada(g, item, x, y, diam, raridade, tempoMs);
    }

    /** Os selos da tela antiga, em maiúsculas, para a ficha da tela nova. */
    public static List<GuardaRoupaEstado.Selo> selos(Cosmetics.Item item) {
        List<GuardaRoupaEstado.Selo> saida = new ArrayList<>();
        for (CosmeticsScreen.Badge s : CosmeticsScreen.selosRegistrados(item)) {
            // Locale.ROOT keeps the uppercasing the same on every system locale.
            saida.add(new GuardaRoupaEstado.Selo(s.label().toUpperCase(Locale.ROOT), s.color()));
        }
        return saida;
    }
}
