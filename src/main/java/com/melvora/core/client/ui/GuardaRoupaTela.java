/*
 * Runs a cosmetics wardrobe screen on the client. The input handlers hit-test
 * GuardaRoupaScene.controles to turn mouse and key events into string control keys, and fazer
 * dispatches each key by its prefix. Loadout changes go out as GuardaRoupaTransacao.Intencao
 * objects through enviar, while preset saves, deletions and purchases go through the
 * CosmeticClientController, and recibos polls all three for results every tick. Each tick also
 * resyncs data when the snapshot, balance or new badges change, sends a tested color after a
 * pause, completes press-and-hold confirmations and plays ceremony sound cues. Each frame eases
 * the open or close fade, calls e.avancar, then draws the scene background, special thumbnails,
 * the player portrait and the scene front. A Throwable caught in the tick, draw, press, release or
 * key-press handlers goes to cair, and the next tick swaps to the screen given by
 * GuardaRoupaPonte.antiga.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.ChampionsClientUiApi;
import com.melvora.core.client.preview.GuiPreview;
import com.melvora.core.cosmetics.CosmeticsText;
import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.client.CosmeticClientController;
import com.melvora.core.cosmetics.client.CosmeticPreviewScope;
import com.melvora.core.cosmetics.client.CosmeticsScreen;
import com.melvora.core.cosmetics.client.GuardaRoupaDados;
import com.melvora.core.cosmetics.client.GuardaRoupaPonte;
import com.melvora.core.cosmetics.client.GuardaRoupaPrefs;
import com.melvora.core.cosmetics.client.animation.CosmeticsAnimationClock;
import com.melvora.core.cosmetics.client.animation.CosmeticsPortraitPose;
import com.melvora.core.cosmetics.client.render.CosmeticNativePreviewScope;
import com.melvora.core.cosmetics.network.CosmeticsNetwork;
import com.melvora.core.cosmetics.network.CosmeticsShopNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Guarda-roupa de cosméticos: coleção, conjuntos, pacotes e visuais salvos, com o retrato do
 * jogador mostrando a prévia. {@link GuardaRoupaScene} desenha a janela; as mudanças vão ao
 * servidor pela {@link GuardaRoupaTransacao}.
 */
public final class GuardaRoupaTela extends Screen {

    /**
     * Screen restored by tique once the closing fade sets saiu, and passed to
     * GuardaRoupaPonte.antiga when a failure sets quebrou.
     */
    private final Screen anterior;
    private final CosmeticClientController controle;
    private final GuardaRoupaEstado e = new GuardaRoupaEstado();
    /**
     * Handed to e.dados on every rebuild in sincronizar, supplying translated strings, thousands
     * formatting and the client locale.
     */
    private final Textos textos = new Textos();
    /** Stacks por item, repassados ao canvas. */
    private final Map<String, ItemStack> itens = new HashMap<>();

    /**
     * Created only when the client and its local player exist. While it stays null, favorites, new
     * badges and the seen-item bookkeeping are all skipped.
     */
    private GuardaRoupaPrefs prefs;
    /**
     * Created once on the first setup call. Supplies the portrait pose each frame, reacts to focus
     * changes and runs the close animation.
     */
    private CosmeticsAnimationClock relogio;
    /**
     * Start time in seconds of the opening fade; desenharBoneco also passes the time elapsed since
     * then to the native preview scope.
     */
    private double abertaEm;
    /**
     * nanoTime of the previous frame. Zero means no frame has been drawn yet, so the first frame
     * gets a dt of 0 instead of a huge jump.
     */
    private long ultimoQuadro;

    /**
     * Shown rotation in degrees, eased toward yawAlvo each frame. Dragging adds 0.9 per pixel of
     * horizontal motion, and the giro buttons add or subtract 45.
     */
    private float yaw = 22f;
    private float yawAlvo = 22f;
    /**
     * Portrait zoom factor, kept between 0.75 and 1.45 by the mouse wheel over the stage.
     */
    private float zoom = 1f;
    /**
     * arrastando is set by a left press on the stage and arrastandoBarra by a press on the scroll
     * bar. Any mouse release clears both.
     */
    private boolean arrastando, arrastandoBarra;

    /** Controle sob o mouse neste quadro. */
    private String hover = "";
    /** Controle focado pelo teclado; o Tab cicla pelos controles habilitados. */
    private String foco = "";
    /** Controle pressionado, acionado ao soltar ou ao fim da segurança. */
    private String apertado = "";
    /** Exclusão de visual confirmada por um segundo clique em até 2,5s. */
    private String apagarVisual = "";
    /**
     * Starts at -9 so that the first delete click is always outside the 2.5 s window and only arms
     * the confirmation.
     */
    private double apagarEm = -9;
    /** Chave e hora do último clique: dois cliques em 320ms viram ação principal. */
    private String ultimoClique = "";
    /**
     * Milliseconds from Util.m_137550_, compared raw against 320 for the double click.
     */
    private long ultimoCliqueEm;

    /**
     * Fade amount from 0 to 1. It scales the background alpha and the opacity of the whole render
     * context, and the portrait is drawn only above 0.5.
     */
    private double presenca;
    /**
     * Once true, presses, releases, drags, key presses and typed characters are ignored, and the
     * close fade runs from fechandoEm.
     */
    private boolean fechando;
    private double fechandoEm;
    /**
     * quebrou is set by cair and saiu by the end of the close fade; either one stops drawing, and
     * tique then replaces the screen. pularCaractere swallows the single character event that
     * follows the E, Q or F shortcut.
     */
    private boolean quebrou, saiu, pularCaractere;

    /**
     * Queue of loadout changes. It shares the controller with this screen and is told through
     * outroNoAr when a preset or purchase request is in flight.
     */
    private final GuardaRoupaTransacao transacao;
    /** Quando a cor em teste foi escolhida; depois de 0,7s parada, ela é enviada. */
    private double corDesde = -1;
    /** Espaço da peça cuja cor está em teste. */
    private String corEspaco = "";

    /** Pedido de salvar ou apagar visual aguardando resposta. */
    private boolean visualNoAr;
    /**
     * Either "salvar" or "apagar". recibos uses it to choose the toast and to decide whether to
     * switch to the saved tab.
     */
    private String visualAcao = "";
    /** Pedido de compra aberto no modal, e se ele já foi enviado. */
    private CosmeticPurchase.Request compra;
    /**
     * While true, the purchase modal cannot be cancelled, Escape closes the whole screen instead,
     * and e.pendente keeps the item id until the matching receipt arrives.
     */
    private boolean compraEnviada;
    /**
     * Last purchase result already handled. Opening a modal stores the controller's current result
     * here, so an older result is never taken as the answer to the new request.
     */
    private CosmeticPurchase.Result reciboVisto;
    /** Compra de pacote: peças que faltavam e posse anterior, usadas na cerimônia. */
    private boolean compraDePacote;
    /**
     * Copied into e.momentoPecas and e.momentoBase when a bundle purchase succeeds, so the
     * ceremony can show which pieces arrived and the earlier owned count.
     */
    private List<String> pacoteFaltam = List.of();
    private int pacoteBase;
    /** Deixas sonoras já tocadas no momento vigente. */
    private final Set<Integer> deixas = new HashSet<>();

    /** Último snapshot e saldo aplicados; a sincronização só reconstrói quando mudam. */
    private Cosmetics.Snapshot snapshotVisto;
    /**
     * Balance string compared with equals; the snapshot beside it is compared by reference.
     */
    private String saldoVisto = "";
    /** Força nova sincronização depois que os selos de novo somem. */
    private boolean novasSujas = true;

    /** Limita o som de troca de foco. */
    private double somHoverEm = -9;
    /**
     * Id of the last focused piece that triggered a pose reaction, so that refocusing the same
     * piece plays no second reaction or sound.
     */
    private String focoReagido = "";

    /**
     * requireNonNull throws a NullPointerException for a null controller, before the transaction
     * queue is built around it.
     */
    public GuardaRoupaTela(Screen anterior, CosmeticClientController controller) {
        super(Component.m_237115_("championscore.cosmetics.screen.title"));
        this.anterior = anterior;
        this.controle = Objects.requireNonNull(controller);
        this.transacao = new GuardaRoupaTransacao(controller);
    }

    @Override
    protected void m_7856_() {
        // Reduced motion is re-read on every setup call, and tique also polls it every tick.
        e.reduzido = ChampionsClientUiApi.reducedMotion();
        // relogio is null only on the first call, so later calls keep the running animation clock
        // and the original opening time.
        if (relogio == null) {
            relogio = new CosmeticsAnimationClock(agora(), e.reduzido);
            abertaEm = agora();
        }
        // Preferences are bound to the local player's m_20148_ value and are created at most once.
        // If the player is missing now, they stay null for the rest of this screen's life.
        if (prefs == null && f_96541_ != null && f_96541_.f_91074_ != null) {
            prefs = GuardaRoupaPrefs.de(f_96541_.f_91074_.m_20148_());
        }
        // Thumbnail size and badge lookups are delegated to GuardaRoupaPonte through method
        // references.
        e.tamanhoMiniatura = GuardaRoupaPonte::tamanho;
        e.selos = GuardaRoupaPonte::selos;
        // Forced, so the data is rebuilt even when the snapshot and balance match the last values
        // seen.
        sincronizar(true);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Both drags stop on any button. After that, releases are ignored while closing, for
        // buttons other than the left one, and while an Enter hold is running.
        arrastando = arrastandoBarra = false;
        if (fechando || button != 0 || seguroPorTecla) return true;
        try {
            // The pressed key is taken and cleared first, so a release can activate at most once
            // per press.
            String alvo = apertado;
            apertado = "";
            // Soltar durante uma segurança só a cancela.
            if (e.seguroDesde >= 0) {
                e.seguroDesde = -1;
                return true;
            }
            // A control activates only when the pointer is released over the same enabled control
            // it was pressed on; sliding off before release cancels the click.
            if (!alvo.isEmpty() && alvo.equals(alvo(x, y, false))) fazer(alvo);
        } catch (Throwable t) {
            cair(t);
        }
        return true;
    }

    /** Tempo de UI em segundos. */
    private static double agora() {
        // Util.m_137550_ gives milliseconds, which the double-click check compares directly with
        // 320. Dividing by 1000 gives the seconds used by the fade timers and the clock.
        return Util.m_137550_() / 1000.0;
    }

    // --- Dados ---------------------------------------------------------------

    /** Reconstrói os dados só quando snapshot, saldo ou selos de novo mudaram, ou quando forçado. */
    private void sincronizar(boolean forcar) {
        // snapshot == snapshotVisto is a reference check, so a new snapshot object triggers a
        // rebuild even when its content is equal. For example, an unchanged snapshot with the
        // balance going from "100" to "90" still rebuilds.
        var snapshot = controle.snapshot();
        String saldo = controle.balanceLumens();
        if (!forcar && snapshot == snapshotVisto && saldo.equals(saldoVisto) && !novasSujas) {
            return;
        }
        // With no preferences or no snapshot, the new-item set is empty and no badges appear.
        var novas = prefs == null || snapshot == null ? Set.<String>of() : prefs.novas(snapshot);
        e.dados(snapshot, saldo, textos, prefs == null ? Set.of() : prefs.favoritos(), novas);
        e.pacotes(controle.bundles());
        // The compared values are recorded only after the rebuild, and novasSujas is cleared, so
        // the next unforced call skips the rebuild until something changes.
        snapshotVisto = snapshot;
        saldoVisto = saldo;
        novasSujas = false;
    }

    // --- Loop ----------------------------------------------------------------

    @Override
    public void m_86600_() {
        try {
            tique();
        } catch (Throwable t) {
            cair(t);
        }
    }

    private void tique() {
        // Nothing can run before the screen has a client. The quebrou check comes first, so a
        // failure during the close fade still goes to the fallback screen.
        if (f_96541_ == null) return;
        if (quebrou) {
            f_96541_.m_91152_(GuardaRoupaPonte.antiga(anterior));
            return;
        }
        if (saiu) {
            f_96541_.m_91152_(anterior);
            return;
        }
        // When the reduced-motion setting changes while the screen is open, e.reduzido and the
        // animation clock are updated together with the current time.
        boolean reducedMotion = ChampionsClientUiApi.reducedMotion();
        if (reducedMotion != e.reduzido) {
            e.reduzido = reducedMotion;
            relogio.reducedMotion(reducedMotion, agora());
        }
        if (prefs != null) {
            // Items marked as seen since the last tick are drained from e and stored in the
            // preferences.
            var vistos = e.tirarVistos();
            if (!vistos.isEmpty()) prefs.ver(vistos);
            // Quando todos os selos de novo terminaram de sumir, os dados são refeitos.
            if (!e.novoSumindo.isEmpty() && e.novoSumindo.values().stream().allMatch(idade -> idade > 0.7)) {
                e.novoSumindo.clear();
                novasSujas = true;
            }
        }
        // The unforced sync runs after the badge check, so a dirty flag set in this tick rebuilds
        // the data in the same tick.
        sincronizar(false);
        recibos();
        // A cor em teste só é enviada depois de 0,7s sem nova escolha.
        if (corDesde >= 0 && e.tempo - corDesde > 0.7 && !controle.pending()) {
            // corDesde is reset first so the color is sent only once. The values are copied to
            // locals because the lambda runs later, when the fields may already hold another color
            // or slot. Example: a pick at 1.0 s and another at 1.5 s send only the second color,
            // once e.tempo passes 2.2 and the controller is idle.
            corDesde = -1;
            String corEmTeste = e.corEmTeste;
            String corEspaco = this.corEspaco;
            enviar(new GuardaRoupaTransacao.Intencao(l -> GuardaRoupaTransacao.trocarCor(l, corEspaco,
                    corEmTeste), "cor", "", corEspaco, "", 0));
        }
        // The queue learns whether a preset or purchase request is in flight before it is flushed.
        // A refusal message returned by esvaziar becomes a toast.
        transacao.outroNoAr = visualNoAr || compraEnviada;
        recusa(transacao.esvaziar(e.tempo));
        // Compra já enviada mantém a pendência até o recibo.
        e.pendente = compraEnviada ? e.pendente
                : transacao.pendente();

        // Segurança pelo mouse: sair do controle durante a espera a cancela.
        if (!apertado.isEmpty() && e.seguroDesde >= 0 && !seguroPorTecla
                && !apertado.equals(hover)) {
            e.seguroDesde = -1;
            apertado = "";
        }
        // Example: holding "remover-tudo" from e.tempo 3.0 fires at 3.5, and the purchase
        // confirmation fires after 0.6 s. The pressed key and both hold markers are cleared before
        // executarSegurado runs, so the action cannot fire twice.
        if (!apertado.isEmpty() && e.seguroDesde >= 0) {
            double exigido = apertado.equals("remover-tudo") ? 0.5 : 0.6;
            if (e.tempo - e.seguroDesde >= exigido) {
                String alvo = apertado;
                apertado = "";
                e.seguroDesde = -1;
                seguroPorTecla = false;
                executarSegurado(alvo);
            }
        }

        // Cues are checked every tick; each one plays once per moment through the deixas set.
        deixasDoMomento();

        if (e.trocouFoco) {
            e.trocouFoco = false;
            // The pose reacts once per newly focused piece. The slot after the first ':' chooses
            // the target: "head" gives head, "wings" or "accessory" gives back, and anything else
            // gives aura, so "x:wings" reacts with back.
            var foco = e.foco();
            if (foco != null && !foco.id().equals(focoReagido)) {
                focoReagido = foco.id();
                // With no ':' at all, indexOf returns -1 and the whole slot string is used.
                String slot = foco.espaco().substring(foco.espaco().indexOf(':') + 1);
                relogio.react(switch (slot) {
                    case "head" -> "head";
                    case "wings", "accessory" -> "back";
                    default -> "aura";
                }, agora());
                // The focus sound plays at most once every 0.11 s, so quick focus hopping does not
                // stack sounds.
                if (e.tempo - somHoverEm > 0.11) {
                    somHoverEm = e.tempo;
                    som("pip_menu", 1.25f, 0.14f);
                }
            }
        }
    }

    // --- Desenho -------------------------------------------------------------

    @Override
    public void m_280273_(GuiGraphics g) {
        // The top byte of each color passed to m_280024_ is its alpha, scaled by presenca. At full
        // presence the alphas are 166 and 194; at presenca 0.5 they are 83 and 97.
        int presencaQuadro = Math.round(166.0f * (float) presenca);
        g.m_280024_(0, 0, f_96543_, f_96544_,
                (presencaQuadro << 24) | 0x060C16,
                (Math.min(230, Math.round(194.0f * (float) presenca)) << 24) | 0x03070D);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float parcial) {
        // Nothing is drawn after a failure or after the close fade, because tique is about to
        // replace the screen.
        if (quebrou || saiu) return;
        try {
            desenhar(g, mx, my, parcial);
        } catch (Throwable t) {
            cair(t);
        }
    }

    private void desenhar(GuiGraphics g, int mx, int my, float parcial) {
        // dt comes from nanoTime and is capped at 0.25 s, so a 1 s stall advances the animations
        // by only 0.25 s. The first frame gets 0.
        long agora = System.nanoTime();
        double dt = ultimoQuadro == 0 ? 0 : Math.min(0.25, (agora - ultimoQuadro) / 1e9);
        ultimoQuadro = agora;
        if (fechando) {
            // The close fade lasts 0.16 s and uses presence = 1 minus smoothstep(p); at p = 0.5
            // the presence is 0.5. With reduced motion, presence drops to 0 and saiu is set on the
            // first closing frame.
            double p = Math.min(1, (agora() - fechandoEm) / 0.16);
            presenca = e.reduzido ? 0 : 1 - p * p * (3 - 2 * p);
            if (p >= 1 || e.reduzido) {
                saiu = true;
                return;
            }
        } else {
            // The open fade is a cubic ease-out over 0.24 s: at p = 0.5 the presence is 1 - 0.125
            // = 0.875. Reduced motion shows the screen at full presence at once.
            double p = Math.min(1, (agora() - abertaEm) / 0.24);
            presenca = e.reduzido ? 1 : 1 - Math.pow(1 - p, 3);
        }
        m_280273_(g);

        PortalViewport vp = vp();
        float w = (float) vp.scale();
        // The scene scale includes the m_85449_ factor of the client window on top of the viewport
        // scale.
        e.escala = vp.scale() * f_96541_.m_91268_().m_85449_();
        // Hover is empty while closing. The carousel pauses while the pointer is over a bundle
        // piece or over the stage.
        hover = fechando ? "" : alvo(mx, my, false);
        e.pausaCarrossel = hover.startsWith("pac-peca:") || noPalco(mx, my);
        e.relogioMs = System.currentTimeMillis();
        e.sobMouse = hover;
        e.avancar(dt, hover, foco);

        // The blend factor is 1 - exp(-12·dt); at 60 fps (dt ≈ 0.0167) each frame closes about 18%
        // of the remaining gap. Reduced motion jumps straight to the target.
        yaw += (yawAlvo - yaw) * (e.reduzido ? 1.0f : (float) (1.0 - Math.exp(-dt * 12)));

        // The shared static slot receives this screen's measuring canvas every frame, so the
        // scene's text layout uses this screen's font.
        GuardaRoupaScene.MEDIDA = medida;
        var contexto = new UiRenderContext(g, f_96547_, UiTheme.championsDark(), (float) dt);
        // A presença entra como opacidade do contexto inteiro.
        contexto.pushOpacity((float) presenca);
        try {
            // The background pass is translated to the viewport origin and scaled by the viewport
            // scale, so the scene draws in its own local units.
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_85837_(vp.x(), vp.y(), 0);
                g.m_280168_().m_85841_(w, w, 1);
                GuardaRoupaScene.fundo(new GachaGuiCanvas(contexto, itens, "championscore:minimalistic"), e);
                g.m_280262_();
            } finally {
                g.m_280168_().m_85849_();
            }
            // The special thumbnails are drawn after the background pass and before the front
            // pass.
            for (var especial : GuardaRoupaScene.miniaturasEspeciais(e)) desenharEspecial(g, vp, especial, parcial);
            // The portrait is skipped while a modal is open and while presence is 0.5 or less.
            if (presenca > 0.5 && !e.temModal()) desenharBoneco(g, vp, parcial);
            g.m_280168_().m_85836_();
            try {
                // The front pass uses z 800, above the 300 used by the special thumbnails.
                g.m_280168_().m_85837_(vp.x(), vp.y(), 800);
                g.m_280168_().m_85841_(w, w, 1);
                GuardaRoupaScene.frente(new GachaGuiCanvas(contexto, itens, "championscore:minimalistic"), e);
                g.m_280262_();
            } finally {
                g.m_280168_().m_85849_();
            }
        } finally {
            // Opacity is popped in finally, so the push and the pop stay paired even when drawing
            // throws.
            contexto.popOpacity();
        }
    }

    private void desenharEspecial(GuiGraphics g, PortalViewport vp,
                                  GuardaRoupaScene.Especial especial, float parcial) {
        double s = vp.scale();
        // The clip box floors its start and ceils its end, so it covers every screen pixel of the
        // scaled rectangle. Example: x 10.4 at scale 1.5 with the viewport at 0 starts at 15.
        var clip = new GuiPreview.Bounds(
                (int) Math.floor(vp.x() + especial.x() * s),
                (int) Math.floor(vp.y() + especial.y() * s),
                (int) Math.ceil(vp.x() + (especial.x() + especial.w()) * s),
                (int) Math.ceil(vp.y() + (especial.y() + especial.h()) * s));
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_85837_(vp.x(), vp.y(), 300);
            g.m_280168_().m_85841_((float) s, (float) s, 1);
            // The thumbnail receives local coordinates cast to int, because the pushed scale
            // already maps them to the screen.
            GuiPreview.draw(g, clip, gg -> GuardaRoupaPonte.miniatura(gg, especial.item(),
                    (int) especial.x(), (int) especial.y(), (int) especial.w(), (int) especial.h(), parcial));
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Retrato do jogador com a prévia dos cosméticos e o modo das asas escolhido. */
    private void desenharBoneco(GuiGraphics g, PortalViewport vp, float parcial) {
        LocalPlayer player = f_96541_.f_91074_;
        // With no local player there is nothing to portray.
        if (player == null) return;
        int[] palco = GuardaRoupaScene.palcoBoneco();
        int[] cena = GuardaRoupaScene.retrato(e);
        double px = vp.scale();
        // The clip uses the same floor and ceil rounding as the special thumbnails, around the
        // stage rectangle [x, y, w, h] from palcoBoneco.
        var clip = new GuiPreview.Bounds(
                (int) Math.floor(vp.x() + palco[0] * px),
                (int) Math.floor(vp.y() + palco[1] * px),
                (int) Math.ceil(vp.x() + (palco[0] + palco[2]) * px),
                (int) Math.ceil(vp.y() + (palco[1] + palco[3]) * px));
        // Any wing mode other than the three named ones maps to REST.
        var modoCena = switch (e.modoAsas) {
            case "open" -> CosmeticNativePreviewScope.WingMode.OPEN;
            case "hover" -> CosmeticNativePreviewScope.WingMode.HOVER;
            case "forward" -> CosmeticNativePreviewScope.WingMode.FORWARD;
            default -> CosmeticNativePreviewScope.WingMode.REST;
        };
        g.m_280168_().m_85836_();
        // All three preview scopes are opened before the portrait draw and closed in reverse order
        // by try-with-resources, before the matrix pop in finally.
        try (var sessao = CosmeticPreviewScope.enter(player.m_20148_(), e.previa());
             var pose = CosmeticsPortraitPose.enter(player.m_20148_(), relogio.pose(agora()));
             var nativa = CosmeticNativePreviewScope.enter(player.m_20148_(),
                     modoCena, agora() - abertaEm, e.reduzido)) {
            g.m_280168_().m_85837_(vp.x(), vp.y(), 0);
            g.m_280168_().m_85841_((float) px, (float) px, 1);
            GuiPreview.draw(g, clip, gg -> CosmeticsScreen.portrait(gg, player,
                    cena[0], cena[1], cena[2], cena[3],
                    yaw, zoom, parcial));
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Only reports and flags the failure here; the screen itself is swapped on the next tick.
     */
    private void cair(Throwable t) {
        GuardaRoupaPonte.falhou(t);
        quebrou = true;
    }

    // --- Entrada -------------------------------------------------------------

    private PortalViewport vp() {
        // The viewport is recomputed from the current screen size at every call.
        return PortalViewport.fit(0, 0, f_96543_, f_96544_);
    }

    /**
     * Returns "" outside the viewport. Controls are tested in the order the scene declares them
     * and the first hit wins. Disabled controls count only when incluirTravados is true, as when
     * the wheel checks for the scroll bar.
     */
    private String alvo(double x, double y, boolean incluirTravados) {
        PortalViewport vp = vp();
        if (!vp.contains(x, y)) return "";
        double lx = vp.localX(x);
        double ly = vp.localY(y);
        for (PortalScene.Hit hit : GuardaRoupaScene.controles(e)) {
            if (!incluirTravados && !hit.enabled()) continue;
            if (hit.contains(lx, ly)) return hit.key();
        }
        return "";
    }

    private boolean noPalco(double x, double y) {
        PortalViewport vp = vp();
        int[] palco = GuardaRoupaScene.palcoBoneco();
        double lx = vp.localX(x);
        double ly = vp.localY(y);
        // The rectangle is half-open on the right and bottom, and the viewport bounds are not
        // checked here.
        return lx >= palco[0] && ly >= palco[1] && lx < palco[0] + palco[2]
                && ly < palco[1] + palco[3];
    }

    /** Área da grade de itens, onde a roda do mouse rola a lista. */
    private boolean naGrade(double x, double y) {
        PortalViewport vp = vp();
        double lx = vp.localX(x);
        double ly = vp.localY(y);
        // Local grid box: x 192 to 588 and y 147 to 433. The height of 286 is the same visible
        // window that rolarPara and mostrar use.
        return lx >= 192.0 && lx < 588.0
                && ly >= 147.0 && ly < 433.0;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Presses are swallowed while closing or during an Enter hold, so the mouse cannot start a
        // second hold.
        if (fechando || seguroPorTecla) return true;
        try {
            String alvo = alvo(x, y, false);
            // A right click favorites item cards only; it never sets a pressed control.
            if (button == 1) {
                // Botão direito favorita.
                if (alvo.startsWith("item:")) favoritar(alvo.substring(5));
                return true;
            }
            if (button != 0) return true;
            foco = ""; // clique não é foco de teclado.
            if (alvo.isEmpty()) {
                // Agarrar o boneco gira o retrato, exceto com modal aberto.
                if (!e.temModal() && noPalco(x, y)) arrastando = true;
                // Clique fora da busca encerra a digitação.
                if (e.digitando && !alvo(x, y, true).equals("busca")) e.digitando = false;
                return true;
            }
            // Pressing the bar jumps the list to that point and starts a bar drag.
            if (alvo.equals("rolar")) {
                arrastandoBarra = true;
                rolarPara(y);
                return true;
            }
            apertado = alvo;
            // The key is recorded so that release or the hold timer can activate it later.
            e.apertou(alvo);
            // && binds tighter than ||, so this means "remover-tudo", or "modal-confirmar" when
            // the purchase needs holding.
            if (alvo.equals("remover-tudo") || alvo.equals("modal-confirmar") && compraSegurada()) {
                // Segurar, não clicar: limpar tudo e compras caras exigem manter o botão apertado.
                e.seguroDesde = e.tempo;
                seguroPorTecla = false;
                return true;
            }
            // Cartões agem no clique; dois cliques seguidos disparam a ação principal.
            if (alvo.startsWith("item:") || alvo.startsWith("conj:")
                    || alvo.startsWith("visual:") || alvo.startsWith("pac:")) {
                // Millisecond clock. Example: clicks on the same card at 0 ms and 200 ms make a
                // double click.
                long agora = Util.m_137550_();
                boolean duplo = alvo.equals(ultimoClique) && agora - ultimoCliqueEm < 320;
                // After a double click the key is reset to "", so a third click at 400 ms starts a
                // new pair.
                ultimoClique = duplo ? "" : alvo;
                ultimoCliqueEm = agora;
                fazer(alvo);
                if (duplo) acaoPrincipal(true);
                // Cards already acted on press, so the pressed key is cleared and the release does
                // nothing more.
                apertado = "";
            }
        } catch (Throwable t) {
            cair(t);
        }
        return true;
    }

    @Override
    public boolean m_6050_(double x, double y, double scroll) {
        // The wheel is swallowed while closing or when a modal is open.
        if (fechando || e.temModal()) return true;
        // No palco a roda dá zoom no retrato.
        if (noPalco(x, y)) {
            // Each wheel unit changes zoom by 0.08. Example: 1.0 scrolled up once gives 1.08, and
            // repeated scrolling stops at 1.45 or 0.75.
            zoom = (float) Math.max(0.75, Math.min(1.45, zoom + scroll * 0.08));
            return true;
        }
        if (naGrade(x, y) || alvo(x, y, true).equals("rolar")) {
            // Step per wheel unit: 94 on the sets tab, 146 on the bundles tab, 96 otherwise. A
            // positive scroll lowers the offset; example: offset 200, scroll +1 on the collection
            // tab gives 104, and the result is clamped to [0, maxRolagem].
            double passo = e.aba == GuardaRoupaEstado.Aba.CONJUNTOS ? 94
                    : e.aba == GuardaRoupaEstado.Aba.PACOTES ? 146 : 96;
            e.rolagemAlvo = Math.max(0, Math.min(GuardaRoupaScene.maxRolagem(e), e.rolagemAlvo - scroll * passo));
            return true;
        }
        return true;
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (fechando) return true;
        if (arrastando && button == 0) {
            // 0.9 degrees of target yaw per pixel dragged. e.arrastou records that the portrait
            // was turned by the user.
            yawAlvo += (float) dx * 0.9f;
            e.arrastou = true;
            return true;
        }
        if (arrastandoBarra) {
            rolarPara(y);
            return true;
        }
        return true;
    }

    private void rolarPara(double y) {
        double maxRolagem = GuardaRoupaScene.maxRolagem(e);
        // With nothing to scroll, the bar does nothing.
        if (maxRolagem <= 0) return;
        // The bar spans 286 local units from y 147. Example with maxRolagem 500: at y 290, t = 0.5
        // gives 0.5·786 - 143 = 250; at 147 it gives -143, clamped to 0; at 433 it gives 643,
        // clamped to 500.
        double t = (vp().localY(y) - 147.0) / 286.0;
        e.rolagemAlvo = Math.max(0, Math.min(maxRolagem, t * (maxRolagem + 286.0) - 143.0));
    }

    /** Segurança iniciada pelo Enter; termina ao soltar a tecla. */
    private boolean seguroPorTecla;

    @Override
    public boolean m_7920_(int key, int scan, int mods) {
        // An Enter event that arrives while a keyboard hold is active ends the hold mode and
        // cancels any running hold, so a held purchase completes only if tique reaches 0.6 s
        // first.
        if (seguroPorTecla && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            seguroPorTecla = false;
            if (e.seguroDesde >= 0) {
                e.seguroDesde = -1;
                apertado = "";
            }
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (fechando) return true;
        try {
            boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
            // Escape is handled before any modal or typing state, through voltar's step-back
            // order.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                voltar();
                return true;
            }
            if (e.modal == GuardaRoupaEstado.Modal.NOME) {
                // Backspace removes one code point rather than one char, so a surrogate pair goes
                // as a whole; Ctrl+Backspace clears the name. Every key in the name modal is
                // consumed.
                if (key == GLFW.GLFW_KEY_BACKSPACE && !e.nomeVisual.isEmpty()) {
                    e.nomeVisual = ctrl ? "" : e.nomeVisual.substring(0,
                            e.nomeVisual.offsetByCodePoints(e.nomeVisual.length(), -1));
                }
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) fazer("modal-confirmar");
                return true;
            }
            if (e.modal == GuardaRoupaEstado.Modal.COMPRA || e.modal == GuardaRoupaEstado.Modal.PACOTE) {
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    // Compra cara exige segurar o Enter; as demais confirmam direto.
                    if (compraSegurada()) {
                        // A hold starts only when none is running, the purchase is possible and it
                        // has not been sent yet, so repeated Enter events cannot restart the
                        // timer.
                        if (e.seguroDesde < 0 && GuardaRoupaScene.compraPossivel(e) && !compraEnviada) {
                            apertado = "modal-confirmar";
                            seguroPorTecla = true;
                            e.apertou(apertado);
                            e.seguroDesde = e.tempo;
                        }
                        return true;
                    }
                    fazer("modal-confirmar");
                }
                return true;
            }
            // During a moment only Enter does anything; every other key is consumed.
            if (e.momento()) {
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) fazer("momento-continuar");
                return true;
            }
            if (e.digitando) {
                if (key == GLFW.GLFW_KEY_BACKSPACE) {
                    // Backspace on an empty search, or with Ctrl, sets the search to "". Otherwise
                    // it removes the last code point.
                    e.busca(ctrl || e.busca.isEmpty() ? ""
                            : e.busca.substring(0, e.busca.offsetByCodePoints(e.busca.length(), -1)));
                    return true;
                }
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                        || key == GLFW.GLFW_KEY_DOWN) {
                    e.digitando = false;
                    return true;
                }
                // Durante a busca só o Tab segue para a navegação.
                if (key != GLFW.GLFW_KEY_TAB) return true;
            }
            // Ctrl+F is checked before the plain F case, so it opens the collection search instead
            // of toggling a favorite.
            if (ctrl && key == GLFW.GLFW_KEY_F) {
                e.aba(GuardaRoupaEstado.Aba.COLECAO);
                e.digitando = true;
                return true;
            }
            switch (key) {
                case GLFW.GLFW_KEY_TAB -> ciclarFoco((mods & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                    // With no focus, or with an item focused, Enter and Space run the main action;
                    // any other focused control is activated directly.
                    if (foco.isEmpty() || foco.startsWith("item:")) {
                        acaoPrincipal(false);
                    } else {
                        fazer(foco);
                    }
                }
                case GLFW.GLFW_KEY_LEFT -> mover(-1, 0);
                case GLFW.GLFW_KEY_RIGHT -> mover(1, 0);
                case GLFW.GLFW_KEY_UP -> mover(0, -1);
                case GLFW.GLFW_KEY_DOWN -> mover(0, 1);
                // E/Q trocam de espaço; o caractere da tecla não vai para a busca.
                case GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_Q -> {
                    pularCaractere = true;
                    pularEspaco(key == GLFW.GLFW_KEY_E ? 1 : -1);
                }
                // The typed 'f' that follows is swallowed. While searching, F never reaches this
                // point, because typing passes only Tab on.
                case GLFW.GLFW_KEY_F -> {
                    pularCaractere = true;
                    if (!e.selecionado.isEmpty()) favoritar(e.selecionado);
                }
                // Unlisted keys are consumed too.
                default -> {
                    return true;
                }
            }
            return true;
        } catch (Throwable t) {
            cair(t);
            return true;
        }
    }

    @Override
    public boolean m_5534_(char chr, int mods) {
        // Skips exactly one character event, the one produced by the E, Q or F shortcut.
        if (pularCaractere) {
            pularCaractere = false;
            return true;
        }
        if (fechando || Character.isISOControl(chr)) return true;
        if (e.modal == GuardaRoupaEstado.Modal.NOME) {
            // Nome de visual: até 40 caracteres, sem '|'.
            if (e.nomeVisual.length() < 40 && chr != '|') e.nomeVisual += chr;
            return true;
        }
        // Other modals take no text input.
        if (e.temModal()) return true;
        if (!e.digitando) {
            // Na coleção, uma letra ou dígito começa a busca sozinho.
            if (!Character.isLetterOrDigit(chr) || e.aba != GuardaRoupaEstado.Aba.COLECAO) return true;
            e.digitando = true;
        }
        // The text is appended through e.busca rather than assigned directly.
        e.busca(e.busca + chr);
        return true;
    }

    /** Escape volta um nível por vez: momento, modal, busca, filtros e só então fecha. */
    private void voltar() {
        if (e.momento()) {
            fazer("momento-continuar");
            return;
        }
        // A purchase already sent cannot be cancelled, so Escape closes the whole screen while the
        // modal waits for its receipt.
        if ((e.modal == GuardaRoupaEstado.Modal.COMPRA || e.modal == GuardaRoupaEstado.Modal.PACOTE) && compraEnviada) {
            m_7379_();
            return;
        }
        if (e.modal != GuardaRoupaEstado.Modal.NENHUM) {
            fazer("modal-cancelar");
            return;
        }
        if (e.digitando) {
            e.digitando = false;
            return;
        }
        // Clearing the search and both filters takes one Escape of its own, before the next Escape
        // closes the screen.
        if (!e.busca.isEmpty() || !e.filtroConjunto.isEmpty() || !e.filtroPacote.isEmpty()) {
            e.busca("");
            e.filtroConjunto = "";
            e.filtroPacote = "";
            e.tocar();
            return;
        }
        m_7379_();
    }

    // --- Ações ---------------------------------------------------------------

    @Override
    public void m_7379_() {
        // Runs only once. The screen is swapped only after the fade, when desenhar sets saiu and
        // tique acts on it.
        if (fechando) return;
        fechando = true;
        fechandoEm = agora();
        relogio.close(agora());
        som("ui_menu_switch", 0.9f, 0.3f);
    }

    @Override
    public void m_7861_() {
        // Seen items are flushed once more before the preferences are saved.
        if (prefs != null) {
            prefs.ver(e.tirarVistos());
            prefs.salvar();
        }
        // Pedido de compra que nunca foi enviado é descartado localmente.
        if (compra != null && !compraEnviada) {
            controle.discardUnsentPurchase(compra.itemId(), compra.requestId());
        }
        super.m_7861_();
    }

    // --- Teclado -------------------------------------------------------------

    /** Cicla o foco pelos controles habilitados, na ordem em que a cena os declara. */
    private void ciclarFoco(int direcao) {
        List<PortalScene.Hit> controles = GuardaRoupaScene.controles(e).stream()
                .filter(PortalScene.Hit::enabled).toList();
        if (controles.isEmpty()) return;
        // at stays -1 when the current focus is not among the enabled controls;
        // UiFocusManager.step then picks the next index from that.
        int at = -1;
        for (int i = 0; i < controles.size(); i++) {
            if (controles.get(i).key().equals(foco)) at = i;
        }
        foco = controles.get(UiFocusManager.step(at, direcao, controles.size())).key();
        // Focusing an item card also selects it and scrolls it into view.
        if (foco.startsWith("item:")) {
            e.selecionar(foco.substring(5));
            mostrar(foco.substring(5));
        }
    }

    /** Anda pela grade de três colunas; a seleção fora da vista rola junto. */
    private void mover(int colunas, int linhas) {
        // Works only on the collection tab. If the selection is not in the list, at stays 0.
        if (e.aba != GuardaRoupaEstado.Aba.COLECAO) return;
        List<GuardaRoupaEstado.Peca> lista = e.lista();
        if (lista.isEmpty()) return;
        int at = 0;
        for (int i = 0; i < lista.size(); i++) if (lista.get(i).id().equals(e.selecionado)) at = i;
        // One row is three entries, and the result is clamped to the list. Example: from index 4,
        // down gives 7; from index 0, left stays at 0; from the last row, down stays on the last
        // item.
        int otimo = Math.max(0, Math.min(lista.size() - 1, at + colunas + linhas * 3));
        e.selecionar(lista.get(otimo).id());
        foco = "item:" + lista.get(otimo).id();
        mostrar(lista.get(otimo).id());
        som("pip_menu", 1.05f, 0.2f);
    }

    private void mostrar(String id) {
        List<GuardaRoupaEstado.Peca> lista = e.lista();
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).id().equals(id)) {
                // The card rectangle at scroll 0, minus the grid top of 147, gives the card's
                // offset in the list. Example: top 500, height 90 gives 353 to 443; with the
                // offset at 0, base 443 is past 286, so the offset becomes 157.
                int[] c = GuardaRoupaScene.cartao(i, 0.0);
                double topo = c[1] - 147;
                double base = topo + c[3];
                if (topo < e.rolagemAlvo) e.rolagemAlvo = topo;
                else if (base > e.rolagemAlvo + 286.0) e.rolagemAlvo = base - 286.0;
                // The offset is clamped to [0, maxRolagem] after the adjustment.
                e.rolagemAlvo = Math.max(0, Math.min(GuardaRoupaScene.maxRolagem(e), e.rolagemAlvo));
            }
        }
    }

    /** Passa ao espaço seguinte ou anterior, com "*" (todos) como primeiro. */
    private void pularEspaco(int direcao) {
        List<String> abas = new ArrayList<>();
        abas.add("*");
        for (GuardaRoupaEstado.Espaco es : e.espacos()) abas.add(es.id());
        // An unknown current slot gives indexOf -1, which is treated as the "*" entry.
        int at = Math.max(0, abas.indexOf(e.espaco));
        // floorMod wraps in both directions. Example with ["*", a, b]: going back from "*" gives
        // floorMod(-1, 3) = 2, which is b.
        e.espaco(abas.get(Math.floorMod(at + direcao, abas.size())));
        som("ui_menu_switch", 1.0f, 0.35f);
    }

    /** Executa o controle identificado pela chave. */
    private void fazer(String alvo) {
        // Prefixes are checked in order and the substring offsets match each prefix's length.
        // valueOf and parseInt throw on unknown text, and the input handlers route that exception
        // to cair.
        if (alvo.startsWith("item:")) {
            String id = alvo.substring(5);
            if (!id.equals(e.selecionado)) som("pip_menu", 1.0f, 0.3f);
            e.selecionar(id);
            return;
        }
        if (alvo.startsWith("cat:")) {
            e.espaco(alvo.substring(4));
            som("ui_menu_switch", 1.0f, 0.35f);
            return;
        }
        if (alvo.startsWith("filtro:")) {
            e.filtro(GuardaRoupaEstado.Filtro.valueOf(alvo.substring(7)));
            som("pip_menu", 1.1f, 0.3f);
            return;
        }
        if (alvo.startsWith("aba:")) {
            var aba = GuardaRoupaEstado.Aba.valueOf(alvo.substring(4));
            if (aba != e.aba) {
                e.aba(aba);
                som("ui_menu_switch", 1.0f, 0.4f);
            }
            return;
        }
        if (alvo.startsWith("conj:")) {
            String id = alvo.substring(5);
            if (!id.equals(e.conjuntoSel)) {
                e.conjuntoSel = id;
                // Resetting idadePrevia restarts the preview animation for the newly chosen set.
                e.idadePrevia = 0;
                som("pip_menu", 1.0f, 0.3f);
            }
            return;
        }
        if (alvo.startsWith("pac:")) {
            String id = alvo.substring(4);
            var pacote = e.pacoteAtual();
            if (pacote == null || !id.equals(pacote.id())) {
                e.escolherPacote(id);
                som("pip_menu", 1.0f, 0.3f);
            }
            return;
        }
        if (alvo.startsWith("pac-peca:")) {
            int indice = Integer.parseInt(alvo.substring(9));
            if (indice != e.pacotePeca) {
                e.pecaPacote(indice);
                som("pip_menu", 1.15f, 0.25f);
            }
            return;
        }
        if (alvo.startsWith("visual:")) {
            String id = alvo.substring(7);
            if (!id.equals(e.salvoSel)) {
                e.salvoSel = id;
                e.idadePrevia = 0;
                som("pip_menu", 1.0f, 0.3f);
            }
            return;
        }
        if (alvo.startsWith("visual-apagar:")) {
            apagar(alvo.substring(14));
            return;
        }
        if (alvo.startsWith("slot:")) {
            e.espaco(alvo.substring(5));
            som("ui_menu_switch", 1.0f, 0.35f);
            return;
        }
        if (alvo.startsWith("slot-ocultar:")) {
            alternarVisivel(alvo.substring(13));
            return;
        }
        if (alvo.startsWith("slot-remover:")) {
            remover(alvo.substring(13));
            return;
        }
        if (alvo.startsWith("cor:")) {
            cor(Integer.parseInt(alvo.substring(4)));
            return;
        }
        if (alvo.startsWith("giro:")) {
            // "+" rotates the target by 45 degrees and any other ending by -45.
            yawAlvo += alvo.endsWith("+") ? 45f : -45f;
            e.arrastou = true;
            return;
        }
        switch (alvo) {
            case "fechar" -> m_7379_();
            case "busca" -> e.digitando = true;
            case "ordem" -> {
                e.proximaOrdem();
                som("pip_menu", 1.1f, 0.3f);
            }
            case "conj-filtro" -> {
                e.filtroConjunto = "";
                e.filtroPacote = "";
                e.tocar();
            }
            case "novos" -> {
                e.espaco("*");
                e.filtro(GuardaRoupaEstado.Filtro.TODOS);
                e.ordem = GuardaRoupaEstado.Ordem.NOVOS;
                e.tocar();
                som("ui_menu_switch", 1.1f, 0.35f);
            }
            case "asas" -> {
                // Wing preview cycle: rest, open, hover, forward, then rest again. An unknown
                // value restarts at rest.
                e.modoAsas = switch (e.modoAsas) {
                    case "rest" -> "open";
                    case "open" -> "hover";
                    case "hover" -> "forward";
                    default -> "rest";
                };
                som("pip_menu", 1.0f, 0.3f);
            }
            case "acao" -> acaoPrincipal(false);
            case "favorito" -> {
                if (e.foco() != null) favoritar(e.foco().id());
            }
            case "ocultar" -> {
                if (e.foco() != null) alternarVisivel(e.foco().espaco());
            }
            case "ver-conjunto" -> {
                var conjunto = e.conjuntoDe(e.foco());
                // The tab changes only when the focused piece belongs to a set.
                if (conjunto != null) {
                    e.aba(GuardaRoupaEstado.Aba.CONJUNTOS);
                    e.conjuntoSel = conjunto.id();
                    som("ui_menu_switch", 1.0f, 0.35f);
                }
            }
            case "visual-novo" -> abrirNome();
            case "modal-cancelar" -> {
                // Purchase modals close through fecharCompra, which keeps a sent purchase open;
                // the other modals just close.
                if (e.modal == GuardaRoupaEstado.Modal.COMPRA || e.modal == GuardaRoupaEstado.Modal.PACOTE) {
                    fecharCompra();
                } else {
                    e.modal = GuardaRoupaEstado.Modal.NENHUM;
                }
            }
            case "modal-confirmar" -> {
                if (e.modal == GuardaRoupaEstado.Modal.COMPRA || e.modal == GuardaRoupaEstado.Modal.PACOTE) {
                    // Compra cara só segue pela segurança.
                    if (!compraSegurada()) enviarCompra();
                } else if (e.modal == GuardaRoupaEstado.Modal.NOME) {
                    salvarVisual();
                }
            }
            case "momento-ver" -> {
                String pacote = e.momentoPacote;
                // Every momento-* key sets the moment age to 99 seconds. "momento-ver" then opens
                // the bought bundle's page, and "momento-equipar" selects and equips the bought
                // piece.
                e.idadeMomento = 99;
                if (!pacote.isEmpty()) {
                    e.verPacote(pacote);
                    som("ui_menu_switch", 1.0f, 0.35f);
                }
            }
            case "momento-continuar" -> e.idadeMomento = 99;
            case "momento-equipar" -> {
                var peca = e.peca(e.momentoItem);
                e.idadeMomento = 99;
                if (peca != null) {
                    e.selecionar(peca.id());
                    equipar(peca);
                }
            }
            default -> {}
        }
    }

    private void executarSegurado(String alvo) {
        if (alvo.equals("remover-tudo")) {
            // Clearing everything sends an empty loadout, whatever was equipped.
            enviar(new GuardaRoupaTransacao.Intencao(l -> Cosmetics.Loadout.empty(), "limpar", "", "", "", 0));
        } else if (alvo.equals("modal-confirmar")) {
            enviarCompra();
        }
    }

    /** Favoritos são preferência local do jogador. */
    private void favoritar(String item) {
        if (prefs == null) return;
        boolean ligou = prefs.alternarFavorito(item);
        // The sync is forced so the lists are rebuilt with the new favorite set right away.
        // Turning a favorite on plays pitch 1.4 and turning it off 0.9.
        sincronizar(true);
        e.toast(GuardaRoupaScene.t(e, ligou ? "toast.favorito" : "toast.desfavorito"), false);
        som("pip_menu", ligou ? 1.4f : 0.9f, 0.35f);
    }

    /** Só comandos da lista fixa de comandos seguros são enviados. */
    private void irOrigem(GuardaRoupaEstado.Peca peca) {
        String comando = peca.info().comando();
        // The command is sent only when it is non-empty, listed in
        // GuardaRoupaDados.COMANDOS_SEGUROS and m_91403_ is available.
        if (comando.isEmpty() || !GuardaRoupaDados.COMANDOS_SEGUROS.contains(comando)
                || f_96541_.m_91403_() == null) {
            return;
        }
        som("ui_menu_switch", 1.1f, 0.4f);
        // The screen is closed with m_91152_(null) before the command is sent.
        f_96541_.m_91152_(null);
        f_96541_.m_91403_().m_246623_(comando);
    }

    /** Ação principal da cena; no clique duplo as ações que não equipam nem compram ficam de fora. */
    private void acaoPrincipal(boolean duplo) {
        var acao = GuardaRoupaScene.acao(e);
        // Nothing happens when the scene offers no action or the action is disabled. Most branches
        // also need a focused piece.
        if (acao == null || !acao.habilitada()) return;
        var peca = e.foco();
        switch (acao.tipo()) {
            case EQUIPAR -> { if (peca != null) equipar(peca); }
            case REMOVER -> { if (peca != null && !duplo) remover(peca.espaco()); }
            case COMPRAR -> { if (peca != null) abrirCompra(peca); }
            case ORIGEM -> { if (peca != null && !duplo) irOrigem(peca); }
            case MEU_VISUAL -> { if (!duplo) { e.aba(GuardaRoupaEstado.Aba.VISUAL); som("ui_menu_switch", 1.0f, 0.4f); } }
            case SALVAR -> { if (!duplo) abrirNome(); }
            case CONJUNTO_EQUIPAR -> {
                var conjunto = e.conjunto(e.conjuntoSel);
                if (conjunto != null) equiparConjunto(conjunto);
            }
            case CONJUNTO_VER -> { if (!duplo) { e.verConjunto(e.conjuntoSel); som("ui_menu_switch", 1.0f, 0.35f); } }
            case PACOTE_COMPRAR -> {
                var pacote = e.pacoteAtual();
                if (pacote != null) abrirCompraPacote(pacote);
            }
            case PACOTE_VER -> {
                var pacote = e.pacoteAtual();
                if (pacote != null && !duplo) {
                    e.verPacote(pacote.id());
                    som("ui_menu_switch", 1.0f, 0.35f);
                }
            }
            case USAR_VISUAL -> {
                var salvo = e.salvo(e.salvoSel);
                if (salvo != null) usarVisual(salvo);
            }
            default -> {}
        }
    }

    private void equipar(GuardaRoupaEstado.Peca peca) {
        // Pieces the player does not own are ignored. The lambda builds the new loadout from
        // whatever loadout the queue passes in, placing the piece, visible, in its slot.
        if (!peca.possuida()) return;
        String id = peca.id();
        String espaco = peca.espaco();
        enviar(new GuardaRoupaTransacao.Intencao(l -> GuardaRoupaTransacao.com(l, espaco,
                new Cosmetics.Selection(id, true, null)), "equipar", id, espaco, peca.nome(), peca.raridade()));
    }

    private void remover(String espaco) {
        // Removal and hiding read the slot from e.aplicado(); an empty slot does nothing. A piece
        // missing from the data still sends, with name "" and rarity 0.
        Cosmetics.Selection selecao = e.aplicado().equipment().get(espaco);
        if (selecao == null) return;
        var peca = e.peca(selecao.itemId());
        enviar(new GuardaRoupaTransacao.Intencao(l -> GuardaRoupaTransacao.com(l, espaco, null), "remover",
                selecao.itemId(), espaco, peca == null ? "" : peca.nome(), peca == null ? 0 : peca.raridade()));
    }

    private void alternarVisivel(String espaco) {
        Cosmetics.Selection selecao = e.aplicado().equipment().get(espaco);
        if (selecao == null) return;
        // Flips the current visibility. The type "mostrar" or "ocultar" picks the toast and sound
        // in sucesso.
        boolean visivel = !selecao.visible();
        enviar(new GuardaRoupaTransacao.Intencao(l -> GuardaRoupaTransacao.visivel(l, espaco, visivel),
                visivel ? "mostrar" : "ocultar", selecao.itemId(), espaco, "", 0));
    }

    /** Coloca uma cor em teste na peça em foco; o envio espera a pausa em tique(). */
    private void cor(int indice) {
        var peca = e.foco();
        // Only an equipped, tintable focused piece can take a color. The index is clamped into
        // CORES, and a null entry is stored as "".
        if (peca == null || !peca.equipada() || !peca.item().tintable()) return;
        String cor = GuardaRoupaScene.CORES[Math.max(0, Math.min(GuardaRoupaScene.CORES.length - 1, indice))];
        e.corEmTeste = cor == null ? "" : cor;
        // Each pick restarts the 0.7 s quiet timer that tique waits for.
        corDesde = e.tempo;
        corEspaco = peca.espaco();
        som("pip_menu", 1.2f, 0.25f);
    }

    /** Equipa todas as peças do conjunto de uma vez, se todas forem possuídas. */
    private void equiparConjunto(GuardaRoupaEstado.Conjunto conjunto) {
        List<GuardaRoupaEstado.Peca> pecas = conjunto.pecas();
        // The copy keeps the order of the existing slots and overwrites only the set's slots. The
        // intent carries the set's highest rarity, used only by the set toast and sounds.
        if (pecas.stream().anyMatch(peca -> !peca.possuida())) return;
        enviar(new GuardaRoupaTransacao.Intencao(l -> {
            Map<String, Cosmetics.Selection> mapa = new LinkedHashMap<>(l.equipment());
            for (GuardaRoupaEstado.Peca peca : pecas) {
                mapa.put(peca.espaco(), new Cosmetics.Selection(peca.id(), true, null));
            }
            return new Cosmetics.Loadout(mapa);
        }, "conjunto", pecas.get(0).id(), "", conjunto.nome(),
                pecas.stream().mapToInt(GuardaRoupaEstado.Peca::raridade).max().orElse(0)));
    }

    private void usarVisual(GuardaRoupaEstado.Salvo salvo) {
        // A saved look replaces the whole loadout, whatever the current one is. The intent item is
        // the first piece id, or "" for a look with no pieces.
        if (!salvo.usavel()) return;
        Cosmetics.Loadout loadout = salvo.preset().loadout();
        enviar(new GuardaRoupaTransacao.Intencao(atual -> loadout, "visual",
                salvo.pecas().isEmpty() ? "" : salvo.pecas().get(0).id(), "",
                salvo.preset().name(), 0));
    }

    private void enviar(GuardaRoupaTransacao.Intencao intencao) {
        // A refusal from pedir is shown right away, and the pending marker is refreshed from the
        // queue.
        recusa(transacao.pedir(intencao, e.tempo));
        e.pendente = transacao.pendente();
    }

    /** Mostra a recusa, se houver; mensagem em branco vira "indisponível". */
    private void recusa(String mensagem) {
        // null means nothing was refused, while a blank message still shows the generic
        // unavailable text.
        if (mensagem == null) return;
        e.toast(mensagem.isBlank() ? GuardaRoupaScene.t(e, "situacao.indisponivel") : CosmeticsText.text(mensagem), true);
    }

    /** Processa as respostas de transação, de visual salvo/apagado e de compra. */
    private void recibos() {
        var desfecho = transacao.recibo();
        if (desfecho != null) {
            e.pendente = transacao.pendente();
            if (desfecho.ok()) {
                sucesso(desfecho.intencao());
            } else {
                // A failed color change drops the test color, so the preview returns to the
                // applied color.
                if (desfecho.intencao().tipo().equals("cor")) e.corEmTeste = null;
                recusa(desfecho.mensagem());
            }
        }
        // Preset requests finish when the controller stops being pending. Success is recognised
        // only by the message equal to the key "msg.preset_updated", and controle.cancel runs
        // after either outcome.
        if (visualNoAr && !controle.pending()) {
            visualNoAr = false;
            String mensagem = controle.message();
            if (mensagem.equals(CosmeticsText.key("msg.preset_updated"))) {
                e.toast(GuardaRoupaScene.t(e, visualAcao.equals("apagar") ? "toast.excluido" : "toast.salvo"), false);
                som("confirm_menu", 1.1f, 0.4f);
                if (!visualAcao.equals("apagar")) e.aba(GuardaRoupaEstado.Aba.SALVOS);
            } else {
                e.toast(mensagem.isBlank() ? GuardaRoupaScene.t(e, "situacao.indisponivel") : CosmeticsText.text(mensagem), true);
            }
            controle.cancel();
            if (e.modal == GuardaRoupaEstado.Modal.NOME) e.modal = GuardaRoupaEstado.Modal.NENHUM;
        }
        // A result is handled once, by reference against reciboVisto, and only when its requestId
        // matches the open request; other results leave the modal as it is.
        if (compraEnviada && controle.purchaseResult() != null && controle.purchaseResult() != reciboVisto) {
            CosmeticPurchase.Result result = controle.purchaseResult();
            reciboVisto = result;
            if (compra != null && result.requestId().equals(compra.requestId())) {
                compraEnviada = false;
                e.pendente = "";
                String item = compra.itemId();
                compra = null;
                e.modal = GuardaRoupaEstado.Modal.NENHUM;
                // A successful bundle starts the bundle ceremony and a successful item the item
                // ceremony, with an age of 0 and the cue set cleared so cues can play again. A
                // failure shows the controller's message.
                if (result.successful() && compraDePacote) {
                    e.momentoPacote = item;
                    e.momentoPecas = pacoteFaltam;
                    e.momentoBase = pacoteBase;
                    e.momentoItem = "";
                    e.idadeMomento = 0;
                    deixas.clear();
                } else if (result.successful()) {
                    e.momentoItem = item;
                    e.momentoPacote = "";
                    e.idadeMomento = 0;
                    deixas.clear();
                } else {
                    e.toast(CosmeticsText.text(controle.message()), true);
                }
            }
        }
    }

    private void sucesso(GuardaRoupaTransacao.Intencao intencao) {
        // The toasts and sounds depend only on the intent type; unknown types do nothing.
        switch (intencao.tipo()) {
            case "equipar" -> {
                e.flash(intencao.item());
                e.toast(GuardaRoupaScene.t(e, "toast.equipado", intencao.nome()), false);
                som("confirm_menu", 1.0f, 0.5f);
                // Reforço sonoro por raridade: orbes a partir de 3, explosão a partir de 4.
                if (intencao.raridade() >= 3)
                    som("champions_orbs_converge", 1.15f, 0.3f);
                if (intencao.raridade() >= 4)
                    som("champions_explosion_pop", 1.25f, 0.26f);
            }
            case "remover" -> {
                e.toast(GuardaRoupaScene.t(e, "toast.removido", intencao.nome()), false);
                som("tp_short", 1.2f, 0.3f);
            }
            case "ocultar" -> {
                e.toast(GuardaRoupaScene.t(e, "toast.oculto"), false);
                som("pip_menu", 0.9f, 0.3f);
            }
            case "mostrar" -> {
                e.flash(intencao.item());
                e.toast(GuardaRoupaScene.t(e, "toast.mostrado"), false);
                som("pip_menu", 1.2f, 0.3f);
            }
            case "cor" -> {
                e.corEmTeste = null; // a cor definitiva já está no estado, não há nada para testar.
                e.toast(GuardaRoupaScene.t(e, "toast.cor"), false);
                som("confirm_menu", 1.2f, 0.35f);
            }
            case "conjunto" -> {
                e.flash(intencao.item());
                e.toast(GuardaRoupaScene.t(e, "toast.conjunto"), false);
                som("confirm_menu", 1.0f, 0.5f);
                som("champions_orbs_converge", 1.1f, 0.35f);
            }
            case "visual" -> {
                e.flash(intencao.item());
                e.toast(GuardaRoupaScene.t(e, "toast.usado"), false);
                som("confirm_menu", 1.0f, 0.45f);
            }
            case "limpar" -> {
                e.toast(GuardaRoupaScene.t(e, "toast.limpo"), false);
                som("tp_short", 1.1f, 0.35f);
            }
            default -> {}
        }
    }

    private void abrirNome() {
        // Nothing is offered with an empty loadout. At 8 saved looks a "full" toast is shown
        // instead of the name modal.
        if (e.aplicado().equipment().isEmpty()) return;
        if (e.salvos().size() >= 8) {
            e.toast(GuardaRoupaScene.t(e, "toast.cheio"), true);
            return;
        }
        e.modal = GuardaRoupaEstado.Modal.NOME;
        e.nomeVisual = "";
        e.idadeModal = 0;
        som("pip_menu", 1.0f, 0.3f);
    }

    /** Salva o loadout atual do servidor como visual, com nome de até 40 caracteres. */
    private void salvarVisual() {
        // The id is "champions:visual_" plus the random UUID without dashes. The name is trimmed
        // and cut to 40 chars, and the server revision travels with the request. The catch
        // parameter e hides the field e, so the toast goes through this.e.
        String nome = e.nomeVisual.trim();
        var snapshot = controle.snapshot();
        if (nome.isEmpty() || snapshot == null || controle.pending()) return;
        var preset = new Cosmetics.Preset(
                "champions:visual_" + UUID.randomUUID().toString().replace("-", ""),
                nome.length() > 40 ? nome.substring(0, 40) : nome,
                snapshot.state().loadout());
        try {
            if (controle.requestPresetChange(() -> CosmeticsNetwork.savePreset(
                    snapshot.state().revision(), preset))) {
                visualNoAr = true;
                visualAcao = "salvar";
            }
        } catch (RuntimeException e) {
            this.e.toast(CosmeticsText.text(controle.message()), true);
        }
    }

    private void apagar(String id) {
        // The first click on a look arms the delete; a second click on the same id within 2.5 s
        // sends it. Example: a click at 10.0 arms, at 12.0 sends, at 13.0 arms again. The armed id
        // is cleared before sending.
        if (!id.equals(apagarVisual) || e.tempo - apagarEm > 2.5) {
            apagarVisual = id;
            apagarEm = e.tempo;
            e.toast(GuardaRoupaScene.t(e, "toast.apagar_confirma"), false);
            return;
        }
        apagarVisual = "";
        var snapshot = controle.snapshot();
        if (snapshot == null || controle.pending()) return;
        try {
            if (controle.requestPresetChange(() -> CosmeticsNetwork.deletePreset(
                    snapshot.state().revision(), id))) {
                visualNoAr = true;
                visualAcao = "apagar";
            }
        } catch (RuntimeException e) {
            this.e.toast(CosmeticsText.text(controle.message()), true);
        }
    }

    /** Abre o modal de compra de uma peça; a confirmação do servidor vem pelo recibo. */
    private void abrirCompra(GuardaRoupaEstado.Peca peca) {
        try {
            // reciboVisto takes the current result so that an older result cannot close this
            // modal. If the request cannot be built, an unavailable toast is shown and no modal
            // opens.
            compra = controle.purchaseRequest(peca.id());
            compraEnviada = false;
            compraDePacote = false;
            reciboVisto = controle.purchaseResult();
            e.compraItem = peca.id();
            e.modal = GuardaRoupaEstado.Modal.COMPRA;
            e.idadeModal = 0;
            som("pip_menu", 1.0f, 0.35f);
        } catch (RuntimeException ex) {
            e.toast(GuardaRoupaScene.t(e, "situacao.indisponivel"), true);
        }
    }

    private void abrirCompraPacote(GuardaRoupaEstado.Pacote pacote) {
        try {
            // Same flow as the item purchase, but with a bundle request and the bundle modal, so
            // recibos starts the bundle ceremony.
            compra = controle.bundleRequest(pacote.id());
            compraEnviada = false;
            compraDePacote = true;
            reciboVisto = controle.purchaseResult();
            e.compraPacote = pacote.id();
            e.modal = GuardaRoupaEstado.Modal.PACOTE;
            e.idadeModal = 0;
            som("pip_menu", 1.0f, 0.35f);
        } catch (RuntimeException ex) {
            e.toast(GuardaRoupaScene.t(e, "acao.pacote_indisponivel"), true);
        }
    }

    /** Compras a partir de 1000 Lumens exigem segurar a confirmação. */
    private boolean compraSegurada() {
        // Example: a price of 999 Lumens confirms with one click, 1000 needs a hold. The bundle
        // modal uses the offer price, the item modal the piece price, and an unknown id never
        // needs a hold.
        if (e.modal == GuardaRoupaEstado.Modal.PACOTE) {
            var pacote = e.pacote(e.compraPacote);
            return pacote != null && pacote.oferta().priceLumens() >= 1000L;
        }
        var peca = e.peca(e.compraItem);
        return e.modal == GuardaRoupaEstado.Modal.COMPRA && peca != null
                && peca.preco() >= 1000L;
    }

    private void enviarCompra() {
        var request = compra;
        // A missing request, a purchase already sent, or a purchase the scene rejects sends
        // nothing.
        if (request == null || compraEnviada || !GuardaRoupaScene.compraPossivel(e)) return;
        try {
            if (compraDePacote) {
                // Guarda o que faltava e a posse anterior para a cerimônia do pacote.
                var pacote = e.pacote(request.itemId());
                // Missing pieces and the owned count are read before sending and are kept only if
                // the controller accepts the request, for the ceremony.
                var faltam = pacote == null ? List.<String>of() : pacote.oferta().missing();
                int possuidos = e.possuidosTotal();
                if (controle.requestBundlePurchase(request.itemId(), () -> CosmeticsShopNetwork.buyBundle(
                        new CosmeticPurchase.Request(request.itemId(), request.expectedCatalogRevision(),
                                request.expectedPriceLumens(), request.requestId())))) {
                    compraEnviada = true;
                    e.pendente = request.itemId();
                    pacoteFaltam = faltam;
                    pacoteBase = possuidos;
                    som("confirm_menu", 1.0f, 0.5f);
                }
                return;
            }
            // The request is rebuilt with the same item, catalog revision, price and request id.
            // State becomes sent only when the controller accepts it.
            if (controle.requestPurchase(request.itemId(), () -> CosmeticsShopNetwork.buy(
                    new CosmeticPurchase.Request(request.itemId(), request.expectedCatalogRevision(),
                            request.expectedPriceLumens(), request.requestId())))) {
                compraEnviada = true;
                e.pendente = request.itemId();
                som("confirm_menu", 1.0f, 0.5f);
            }
        } catch (RuntimeException ex) {
            e.toast(CosmeticsText.text(controle.message()), true);
        }
    }

    private void fecharCompra() {
        // Compra já enviada mantém o modal aberto até o recibo.
        e.seguroDesde = -1;
        // Hold state is cleared even when the purchase was already sent, so a running hold cannot
        // fire after a cancel.
        apertado = "";
        seguroPorTecla = false;
        if (compra != null && !compraEnviada) {
            controle.discardUnsentPurchase(compra.itemId(), compra.requestId());
        }
        if (!compraEnviada) {
            compra = null;
            e.modal = GuardaRoupaEstado.Modal.NENHUM;
        }
    }

    // --- Cerimônia -----------------------------------------------------------

    private void deixasDoMomento() {
        if (!e.momento()) return;
        if (e.momentoDePacote()) {
            deixasDoPacote();
            return;
        }
        // The six ticks are due at 0.25 s to 0.75 s in 0.1 s steps, each 0.04 higher in pitch, and
        // play only before 0.95 s, so ticks that a late update skipped are dropped. Cue keys 0 to
        // 4 and 10 to 15 keep each sound to one play.
        double t = e.idadeMomento;
        // 0,02s carimbo · 0,25s em diante tiques · 0,30s orbes · 0,80s impacto ·
        // 1,05s fanfarra (raridade 4+) · 2,30s fecho.
        deixa(0, t >= 0.02, "confirm_menu", 1.0f, 0.55f);
        for (int i = 0; i < 6; i++) {
            deixa(10 + i, t >= 0.25 + i * 0.1 && t < 0.95, "missoes_tp_tique", 1.0f + i * 0.04f, 0.32f);
        }
        deixa(1, t >= 0.30, "champions_orbs_converge", 1.1f, 0.45f);
        deixa(2, t >= 0.80, "champions_explosion_pop", 1.2f, 0.45f);
        var item = e.peca(e.momentoItem);
        deixa(3, item != null && item.raridade() >= 4 && t >= 1.05, "missoes_fanfarra_saga", 1.0f, 0.5f);
        deixa(4, t >= 2.30, "tp_short", 1.2f, 0.4f);
    }

    private void deixasDoPacote() {
        // Bundle time comes from the scene rather than idadeMomento. With reduced motion, the
        // orbs, impact and per-piece cues are all skipped.
        double t = GuardaRoupaScene.tempoMomento(e);
        int total = e.momentoPecas.size();
        deixa(0, t >= 0.02, "confirm_menu", 1.0f, 0.55f);
        double chegada = GuardaRoupaScene.fimQueda(total);
        if (!e.reduzido) {
            deixa(1, t >= 0.30, "champions_orbs_converge", 1.1f, 0.45f);
            deixa(2, t >= 0.80, "champions_explosion_pop", 1.2f, 0.45f);
            for (int i = 0; i < total; i++) {
                double revelar = 1.25 + i * GuardaRoupaScene.passoLeque(total);
                // Each reveal and landing plays only inside a 0.30 s window, so a late update does
                // not play a burst of stale cues. Pitch rises 0.06 per reveal up to +0.8 and 0.03
                // per landing up to +0.5.
                deixa(100 + i, t >= revelar && t < revelar + 0.30, "pip_menu", 1.0f + Math.min(0.8f, i * 0.06f), 0.22f);
                double pouso = GuardaRoupaScene.chegada(i, total);
                deixa(200 + i, t >= pouso && t < pouso + 0.30, "missoes_tp_tique", 1.05f + Math.min(0.5f, i * 0.03f), 0.30f);
            }
        }
        deixa(3, t >= chegada, "confirm_menu", 1.3f, 0.5f);
        // The fanfare needs a piece of rarity 4 or more and plays 0.10 s after the last landing.
        int melhor = 0;
        for (String item : e.momentoPecas) {
            var peca = e.peca(item);
            if (peca != null) melhor = Math.max(melhor, peca.raridade());
        }
        deixa(4, melhor >= 4 && t >= chegada + 0.10, "missoes_fanfarra_saga", 1.0f, 0.5f);
    }

    /** Toca a deixa uma única vez por momento. */
    private void deixa(int chave, boolean verdade, String id, float pitch, float volume) {
        // Set.add returns false for a key already played, so a cue repeats only after deixas is
        // cleared for a new moment.
        if (verdade && deixas.add(chave)) som(id, pitch, volume);
    }

    private static void som(String id, float pitch, float volume) {
        try {
            // Runtime errors from the sound call are swallowed so that a sound failure never
            // reaches cair.
            CoreSounds.ui(id, pitch, volume);
        } catch (RuntimeException ignored) {
            // falha de som não interrompe a tela.
        }
    }

    /** Canvas que só mede texto, usado pela cena para o layout. */
    private final GachaScene.Canvas medida = new GachaScene.Canvas() {
        // Drawing calls do nothing; only the text width matters for layout.
        @Override public void text(String t, double x, double y, double s, int cor, boolean n, int a) {}

        @Override public double textWidth(String texto, double escala) {
            Style estilo = Style.f_131099_.m_131150_(new ResourceLocation(ChampionsFontBridge.resolve("championscore:minimalistic")));
            // The width is measured with the resolved font style and divided by 9, then scaled.
            // Example: a width of 45 at escala 18 gives 90.
            return GuardaRoupaTela.this.f_96547_.m_92852_(Component.m_237113_(texto).m_6270_(estilo)) * escala / 9.0;
        }

        @Override public void triangle(double ax, double ay, int ca, double bx, double by, int cb, double cx, double cy, int cc) {}
        @Override public void icon(String nomeIcone, double x, double y, double tamanho) {}
    };

    static final class Textos implements GuardaRoupaEstado.Textos {
        @Override public String t(String chave, Object... args) {
            // Each lookup goes straight to I18n.
            return I18n.m_118938_(chave, args);
        }

        @Override public boolean tem(String chave) {
            return I18n.m_118936_(chave);
        }

        @Override public String numero(long valor) {
            // Espaços finos e não separáveis do separador de milhar viram espaço comum.
            return String.format(local(), "%,d", valor).replace('\u202f', ' ').replace('\u00a0', ' ');
        }

        @Override public Locale local() {
            Minecraft mc = Minecraft.m_91087_();
            // Falls back to Locale.ROOT when there is no client or no tag, and turns '_' into '-'
            // so "pt_br" becomes "pt-br".
            String tag = mc == null ? null : mc.m_91102_().m_264236_();
            return tag == null ? Locale.ROOT : Locale.forLanguageTag(tag.replace('_', '-'));
        }
    }
}
