/*
 * Keeps one view of the bosses screen per PortalState, and each frame draws it and records where
 * its clickable controls are. bind parses the JSON under "model.bosses" into a View stored under
 * the state. frame then reads three live text channels through VIVO, merges any that changed into
 * that View, and rebuilds its hit lists while drawing the header, the tab content and the bottom
 * nav. controls returns those hits shifted by the navigation offset. perform and esc turn "bp-"
 * keys into View changes, navigation, or requests sent through PEDIDO that also close the screen
 * through FECHAR.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Tela Bosses do portal. O estado de cada tela fica num WeakHashMap indexado
 * pelo PortalState; os dados ao vivo vêm do cliente do DMZ, achado por reflexão.
 */
final class BossPortalScene {

    /**
     * Static-only holder; nothing creates an instance.
     */
    private BossPortalScene() {
    }

    // estado da tela por PortalState; some junto com o próprio estado
    private static final java.util.Map<com.melvora.core.api.portal.PortalState, BossPortalSceneDados.View> VIEWS
            = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    // a tela só está ativa enquanto o último bind trouxe bosses válidos
    static boolean active(com.melvora.core.api.portal.PortalState state) {
        // A null state is reported inactive before any lookup is made.
        return state != null && VIEWS.containsKey(state);
    }

    /**
     * Returns null until a bind for this state succeeds, and again after a bind fails.
     */
    static BossPortalSceneDados.View view(com.melvora.core.api.portal.PortalState state) {
        return VIEWS.get(state);
    }

    /**
     * An existing View is passed back to ler instead of a new one, so whatever ler does not
     * overwrite carries over from one bind to the next.
     */
    static void bind(com.melvora.core.api.portal.PortalState state,
                     com.google.gson.JsonObject data) {
        try {
            // A null data object or a missing "model" gives null here; a "model" that is not an
            // object throws, and the catch below handles it.
            com.google.gson.JsonObject model = data != null && data.has("model")
                    ? data.getAsJsonObject("model") : null;
            // A missing or non-object "bosses" entry removes the View, so active and every entry
            // point treat the screen as unbound.
            if (model == null || !model.has("bosses") || !model.get("bosses").isJsonObject()) {
                // sem bosses válidos: limpa o estado antigo
                VIEWS.remove(state);
                return;
            }
            BossPortalSceneDados.View v = VIEWS.get(state);
            if (v == null) {
                v = new BossPortalSceneDados.View();
            }
            // ler fills v in place. For a new View the put only happens after ler returns, so a
            // throwing ler never stores a half-filled View.
            BossPortalSceneDados.ler(v, model.getAsJsonObject("bosses"));
            VIEWS.put(state, v);
        } catch (RuntimeException ignored) {
            // Any runtime failure, such as a JSON value of the wrong type or an exception inside
            // ler, drops the View instead of keeping stale data.
            VIEWS.remove(state);
        }
    }

    // encaminha a ação escolhida (ação, id do evento) para o DMZ
    static java.util.function.BiConsumer<String, String> PEDIDO = BossPortalScene::pedirPeloDmz;

    // Reflexão: o DMZ pode não estar no classpath; sem ele, os pedidos não
    // fazem nada e não há dados ao vivo.
    private static java.lang.reflect.Method REDE;
    /**
     * Both handles stay null when their class or method cannot be found, and every caller checks
     * for null.
     */
    private static java.lang.reflect.Method ULTIMO;
    /**
     * Set before the lookups run, so lookup happens once per class load; a lookup that failed is
     * not retried.
     */
    private static boolean procurou;

    private static void procura() {
        if (procurou) {
            return;
        }
        procurou = true;
        try {
            // The method is found by its name and String parameters, and it is invoked later with
            // a null receiver, as a static method.
            REDE = Class.forName("com.dragonminez.champions.bosses.rede.BossesRede")
                    .getMethod("pedir", String.class, String.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            ULTIMO = Class.forName("com.dragonminez.champions.bosses.cliente.BossesCliente")
                    .getMethod("ultimo", int.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    /**
     * Does nothing when the lookup failed. Any exception from the call is swallowed, so a failed
     * request gives no sign on this screen.
     */
    private static void pedirPeloDmz(String acao, String eventoId) {
        procura();
        try {
            if (REDE != null) {
                REDE.invoke(null, acao, eventoId);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    private static String ultimoDoDmz(int canal) {
        procura();
        try {
            // A return value that is not a String fails the cast with a RuntimeException, which is
            // caught below, so the result is a String or null.
            return ULTIMO == null ? null : (String) ULTIMO.invoke(null, canal);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    // lê, a cada frame, os últimos snapshots (estado/barra/parte) guardados pelo DMZ
    static java.util.function.IntFunction<String> VIVO = BossPortalScene::ultimoDoDmz;

    /**
     * Channel numbers passed to VIVO; aoVivo sends each parsed snapshot to its own merge method.
     */
    static final int ESTADO = 0;
    static final int BARRA = 1;
    static final int PARTE = 2;

    /**
     * All three channels are read before the try. The default VIVO catches its own failures, so it
     * yields null there instead of throwing.
     */
    private static void aoVivo(BossPortalSceneDados.View v) {
        String estado = VIVO.apply(ESTADO);
        String barra = VIVO.apply(BARRA);
        String parte = VIVO.apply(PARTE);
        try {
            // cada canal só é aplicado quando o texto mudou desde a última vez
            if (estado != null && !estado.equals(v.vivoEstado)) {
                // The cache is updated before parsing, so a malformed text is remembered and not
                // parsed again each frame. If estado fails to parse, barra and parte are skipped
                // this frame, but their caches are still old, so they are applied on the next
                // frame.
                v.vivoEstado = estado;
                mesclaEstado(v, com.google.gson.JsonParser.parseString(estado).getAsJsonObject());
            }
            if (barra != null && !barra.equals(v.vivoBarra)) {
                v.vivoBarra = barra;
                mesclaBarra(v, com.google.gson.JsonParser.parseString(barra).getAsJsonObject());
            }
            if (parte != null && !parte.equals(v.vivoParte)) {
                v.vivoParte = parte;
                mesclaParte(v, com.google.gson.JsonParser.parseString(parte).getAsJsonObject());
            }
        } catch (RuntimeException ignored) {
            // pacote malformado não derruba a tela; mantém a última boa
        }
    }

    /**
     * A snapshot with an older agoraMs is dropped, and an equal one is applied. Example: stored
     * 5000, packet 4990 → ignored; packet 5000 → merged. A packet without agoraMs is always merged
     * and leaves agoraMs and recebidoEm as they were.
     */
    private static void mesclaEstado(BossPortalSceneDados.View v, com.google.gson.JsonObject o) {
        // snapshot mais antigo que o já visto é ignorado
        if (o.has("agoraMs") && o.get("agoraMs").getAsLong() < v.agoraMs) {
            return;
        }
        if (o.has("agoraMs")) {
            v.agoraMs = o.get("agoraMs").getAsLong();
            // Pairs the packet's agoraMs with the RELOGIO reading taken when it arrived.
            v.recebidoEm = BossPortalSceneDados.RELOGIO.getAsLong();
        }
        // rastroPlaneta is replaced even when the packet carries no "eventos" array.
        v.rastroPlaneta = PassPortalScene.str(o, "rastroPlaneta", "");
        if (!o.has("eventos") || !o.get("eventos").isJsonArray()) {
            return;
        }
        // o destaque de cada categoria é remendado pelos eventos do pacote;
        // campos ausentes mantêm o valor atual
        boolean[] viu = new boolean[BossPortalSceneDados.Cat.values().length];
        for (com.google.gson.JsonElement el : o.getAsJsonArray("eventos")) {
            com.google.gson.JsonObject ev = el.getAsJsonObject();
            // An event without "categoria" counts as mundial.
            BossPortalSceneDados.Cat cat = BossPortalSceneDados.Cat.de(PassPortalScene.str(ev, "categoria", "mundial"));
            BossPortalSceneDados.Destaque atual = v.destaque(cat);
            // Events without an id are skipped and do not mark their category as seen, so the loop
            // below may clear that category.
            if (!ev.has("id")) {
                continue;
            }
            // When two events share a category, the later one replaces the destaque built from the
            // earlier one.
            viu[cat.ordinal()] = true;
            // Each field falls back to the current value when the event leaves it out. rastro,
            // distKm, eta, acao and the bonus fields come only from the current value.
            // vagasPorFrente is clamped to at least 1, so a 0 or -3 becomes 1. porFrente is set to
            // null, and aberto and enfurecido are read from the event through bool.
            v.destaques[cat.ordinal()] = new BossPortalSceneDados.Destaque(
                    PassPortalScene.str(ev, "id", atual.id()),
                    BossPortalSceneDados.normaliza(PassPortalScene.str(ev, "bossId", atual.bossId())),
                    PassPortalScene.str(ev, "nomeKey", atual.nomeKey()),
                    PassPortalScene.str(ev, "tituloKey", atual.tituloKey()),
                    PassPortalScene.str(ev, "fase", atual.fase()),
                    PassPortalScene.lng(ev, "faseInicioMs", atual.inicioMs()),
                    PassPortalScene.lng(ev, "faseFimMs", atual.fimMs()),
                    BossPortalSceneDados.planeta(PassPortalScene.str(ev, "planeta", atual.planeta()), cat),
                    PassPortalScene.str(ev, "pontoNomeKey", atual.pontoKey()),
                    PassPortalScene.dbl(ev, "barra", atual.barra()),
                    atual.rastro(),
                    PassPortalScene.num(ev, "lutadores", atual.lutadores()),
                    PassPortalScene.num(ev, "noPortal", atual.noPortal()),
                    PassPortalScene.num(ev, "frentes", atual.frentes()),
                    Math.max(1, PassPortalScene.num(ev, "vagasPorFrente", atual.vagas())),
                    null,
                    PassPortalScene.bool(ev, "aberto"),
                    PassPortalScene.bool(ev, "enfurecido"),
                    PassPortalScene.num(ev, "ancorasCheias", atual.ancoras()),
                    PassPortalScene.num(ev, "ancorasTotal", atual.ancorasTotal()),
                    atual.distKm(),
                    atual.eta(), atual.acao(), atual.vidasBase(), atual.bonusPct(), atual.bonusMin(),
                    atual.bonusPlanetaKey());
        }
        // categoria ausente no pacote: zera o destaque, se ainda não estiver vazio
        for (BossPortalSceneDados.Cat cat : BossPortalSceneDados.Cat.values()) {
            // An unseen category is reset only if its phase does not already map to the empty
            // state (M_NENHUM for mundial, U_NENHUM otherwise), so an empty destaque is not
            // rebuilt on every packet.
            if (!viu[cat.ordinal()]
                    && BossPortalSceneDados.estadoDe(cat, v.destaque(cat).fase())
                    != (cat == BossPortalSceneDados.Cat.MUNDIAL
                    ? BossPortalSceneDados.Estado.M_NENHUM
                    : BossPortalSceneDados.Estado.U_NENHUM)) {
                v.destaques[cat.ordinal()] = semEvento(v.destaque(cat));
            }
        }
    }

    // destaque sem evento: fase inativa e tempos zerados; mantém planeta,
    // vagas, eta, ação e bônus base do anterior
    private static BossPortalSceneDados.Destaque semEvento(BossPortalSceneDados.Destaque atual) {
        // Clears the id, boss, keys and counters. The phase becomes "inativo", barra and rastro
        // become 1.0, distKm becomes -1.0, and the start and end times become 0. planeta, vagas,
        // eta, acao, vidasBase, bonusPct and bonusMin are kept.
        return new BossPortalSceneDados.Destaque(
                "", "", "", "", "inativo", 0L, 0L,
                atual.planeta(), "", 1.0, 1.0, 0, 0, 0, atual.vagas(),
                null, false, false, 0, 0, -1.0, atual.eta(), atual.acao(),
                atual.vidasBase(), atual.bonusPct(), atual.bonusMin(), "");
    }

    // barra: só remenda o destaque cujo id bate com o eventoId do pacote
    private static void mesclaBarra(BossPortalSceneDados.View v, com.google.gson.JsonObject o) {
        // An empty eventoId matches no destaque, so such a packet changes nothing.
        String ev = PassPortalScene.str(o, "eventoId", "");
        for (BossPortalSceneDados.Cat cat : BossPortalSceneDados.Cat.values()) {
            BossPortalSceneDados.Destaque atual = v.destaque(cat);
            if (ev.isEmpty() || !ev.equals(atual.id())) {
                continue;
            }
            // Only barra, lutadores and aberto come from the packet; every other field is copied
            // from the current destaque.
            v.destaques[cat.ordinal()] = new BossPortalSceneDados.Destaque(
                    atual.id(), atual.bossId(), atual.nomeKey(), atual.tituloKey(), atual.fase(), atual.inicioMs(),
                    atual.fimMs(),
                    atual.planeta(), atual.pontoKey(),
                    PassPortalScene.dbl(o, "barra", atual.barra()),
                    atual.rastro(),
                    PassPortalScene.num(o, "lutadores", atual.lutadores()),
                    atual.noPortal(), atual.frentes(), atual.vagas(), atual.porFrente(),
                    PassPortalScene.bool(o, "aberto"),
                    atual.enfurecido(), atual.ancoras(), atual.ancorasTotal(),
                    atual.distKm(), atual.eta(), atual.acao(), atual.vidasBase(),
                    atual.bonusPct(), atual.bonusMin(), atual.bonusPlanetaKey());
        }
    }

    /**
     * Replaces v.parte as a whole, with no age check like the one in mesclaEstado. A missing
     * number reads as 0, except vidas, which reads as -1.
     */
    private static void mesclaParte(BossPortalSceneDados.View v, com.google.gson.JsonObject o) {
        java.util.List<BossPortalSceneDados.TopL> top = new java.util.ArrayList<>();
        if (o.has("top") && o.get("top").isJsonArray()) {
            for (com.google.gson.JsonElement e : o.getAsJsonArray("top")) {
                com.google.gson.JsonObject t = e.getAsJsonObject();
                top.add(new BossPortalSceneDados.TopL(PassPortalScene.str(t, "nome", ""), PassPortalScene.num(t, "golpes", 0)));
                // Keeps at most the first three entries. Example: five "top" entries → the first
                // three are kept and the rest are not read.
                if (top.size() >= 3) {
                    break;
                }
            }
        }
        v.parte = new BossPortalSceneDados.Parte(
                PassPortalScene.str(o, "eventoId", ""), PassPortalScene.num(o, "golpes", 0),
                PassPortalScene.num(o, "posicao", 0), PassPortalScene.num(o, "total", 0),
                BossPortalSceneDados.medalha(PassPortalScene.str(o, "medalha", "")),
                PassPortalScene.num(o, "vidas", -1), PassPortalScene.bool(o, "ativoNoEvento"),
                java.util.List.copyOf(top));
    }

    // ESC: sai do detalhe, volta pra aba AGORA ou usa o voltar da navegação
    static String esc(com.melvora.core.api.portal.PortalState state) {
        // The order of checks sets what ESC undoes first: an open detail, then a tab other than
        // AGORA, then the back navigation. The returned keys are strings that perform handles.
        BossPortalSceneDados.View v = VIEWS.get(state);
        if (v == null) {
            return null;
        }
        if (!v.detalhe.isEmpty()) {
            return "bp-todos";
        }
        if (v.aba != BossPortalSceneDados.Aba.AGORA) {
            return "bp-aba:agora";
        }
        return state.model().navigation().showBack() ? "bp-voltar" : null;
    }

    /**
     * Returns null for keys without the "bp-" prefix, or when no View is bound. Every handled
     * "bp-" key returns "", and an unrecognised "bp-" key also returns "".
     */
    static String perform(com.melvora.core.api.portal.PortalState state, String key) {
        BossPortalSceneDados.View v = VIEWS.get(state);
        if (v == null || !key.startsWith("bp-")) {
            return null;
        }
        if (key.equals("bp-voltar")) {
            if (state.model().navigation().showBack()) {
                // With back navigation shown, the result is whatever root builds from the
                // navigation's backAction with an empty parameter map.
                return PassPortalScene.root(state, state.model().navigation().backAction(), java.util.Map.of());
            }
            // veio do menu V: volta pra ele; senão fecha a tela
            if (com.melvora.core.api.ChampionsCantoClient.veioDoV()) {
                com.melvora.core.api.ChampionsCantoClient.voltar();
            } else {
                fechar();
            }
            return "";
        }
        if (key.startsWith("bp-cat:")) {
            // substring(7) strips "bp-cat:", so "bp-cat:universal" passes "universal" to Cat.de.
            // Changing the category also closes any open detail.
            v.cat = BossPortalSceneDados.Cat.de(key.substring(7));
            v.detalhe = "";
            // cacadaVisivel requires UNIVERSAL, so switching to mundial while on CACADA falls back
            // to AGORA.
            if (v.aba == BossPortalSceneDados.Aba.CACADA && !cacadaVisivel(v)) {
                v.aba = BossPortalSceneDados.Aba.AGORA;
            }
            return "";
        }
        if (key.startsWith("bp-aba:")) {
            // Only tabs offered for the current state can be chosen. An unknown id leaves the tab
            // unchanged but still clears the detail.
            for (BossPortalSceneDados.Aba aba : abas(v)) {
                if (aba.id().equals(key.substring(7))) {
                    if (aba == BossPortalSceneDados.Aba.CACADA && v.aba != BossPortalSceneDados.Aba.CACADA) {
                        // The hunt selection is recomputed only when entering CACADA from another
                        // tab, not when CACADA is clicked again.
                        v.cacadaSel = aoVivoNaCacada(v);
                    }
                    v.aba = aba;
                }
            }
            v.detalhe = "";
            return "";
        }
        if (key.startsWith("bp-cacada:")) {
            if (v.aba == BossPortalSceneDados.Aba.CACADA) {
                // Ignored unless the CACADA tab is open. The id is normalised like the bossId
                // values in mesclaEstado.
                v.cacadaSel = BossPortalSceneDados.normaliza(key.substring(10));
            }
            return "";
        }
        if (key.startsWith("bp-boss:")) {
            v.detalhe = key.substring(8);
            return "";
        }
        if (key.equals("bp-todos")) {
            v.detalhe = "";
            return "";
        }
        // The remaining actions use the destaque of the category currently shown.
        BossPortalSceneDados.Destaque atual = v.destaque(v.cat);
        // ações sobre o destaque da categoria atual; pedir também fecha a tela
        if (key.equals("bp-rastrear")) {
            pedido("rastrear", atual);
            return "";
        }
        if (key.equals("bp-acao")) {
            // Only these four action types are forwarded. Any other type does nothing, and the
            // screen stays open.
            String t = atual.acao().tipo();
            if (t.equals("rastrear") || t.equals("rota") || t.equals("carona")
                    || t.equals("carona_volta")) {
                pedido(t, atual);
            }
            return "";
        }
        return "";
    }

    /**
     * Sends the destaque id, which is "" after semEvento, and then closes the screen.
     */
    private static void pedido(String acao, BossPortalSceneDados.Destaque atual) {
        PEDIDO.accept(acao, atual.id());
        fechar();
    }

    // fecha a tela aberta no cliente
    static Runnable FECHAR = () -> {
        // Does nothing when either the instance or its field is null.
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91080_ != null) {
            mc.f_91080_.m_7379_();
        }
    };

    private static void fechar() {
        FECHAR.run();
    }

    // hits na coordenada virtual, deslocados pelo navigationOffset
    static java.util.List<PortalScene.Hit> controls(com.melvora.core.api.portal.PortalState state) {
        // Returns the hits recorded by the last frame: buttons, then header and nav hits, then the
        // fixed close button. Before the first frame only the close button is present.
        java.util.ArrayList<PortalScene.Hit> out = new java.util.ArrayList<>();
        BossPortalSceneDados.View v = VIEWS.get(state);
        if (v == null) {
            return out;
        }
        out.addAll(v.botoes);
        out.addAll(v.topo);
        // botão fechar no canto direito do cabeçalho
        out.add(new PortalScene.Hit("close", "×", 914, 22, 28, 26, true));
        // Only x is shifted. Example: offset 40 moves the close hit from x 914 to 874. The hits
        // are rebuilt rather than edited, and the lists in the View stay unshifted.
        int off = state.navigationOffset();
        if (off != 0) {
            List<PortalScene.Hit> shifted = new ArrayList<>(out.size());
            for (PortalScene.Hit h : out) {
                shifted.add(new PortalScene.Hit(
                        h.key(), h.label(), h.x() - off, h.y(), h.w(), h.h(), h.enabled()));
            }
            out.clear();
            out.addAll(shifted);
        }
        return out;
    }

    static void frame(GachaScene.Canvas canvas, com.melvora.core.api.portal.PortalState state, String window, boolean motion) {
        BossPortalSceneDados.View v = VIEWS.get(state);
        if (v == null) {
            return;
        }
        // Live data is merged before the Tela is built, so this frame draws the newest snapshots.
        aoVivo(v);
        BossPortalScenePecas.idioma(state.model().media(), state.language);
        // aba CAÇADA que deixou de existir volta pra AGORA
        if (v.aba == BossPortalSceneDados.Aba.CACADA && !cacadaVisivel(v)) {
            v.aba = BossPortalSceneDados.Aba.AGORA;
        }
        // With motion set, time is fixed at 3.2 and open age at 2.0, so every element is drawn
        // fully settled.
        BossPortalSceneDados.Tela scene = new BossPortalSceneDados.Tela(v, state, window, motion ? 3.2 : state.time);
        // The trail advances before the hit lists are cleared. The lists are refilled by the
        // drawing calls below, so controls always sees the last complete frame.
        anda(v, state, motion);
        v.botoes.clear();
        v.topo.clear();
        int accent = scene.acc();
        double open = motion ? 2.0 : state.openAge;
        ChampionsPortalStyle.window(canvas, "");
        ChampionsPortalStyle.chrome(canvas, "", "", accent, open, motion, 79, 300);
        // véu escuro sobre a janela inteira só na categoria universal
        if (scene.cat == BossPortalSceneDados.Cat.UNIVERSAL) {
            // The veil covers the full 960 by 540 area.
            ChampionsPortalStyle.plate(canvas, 0, 0, 960, 540, 14, ConvergenciaFx.alpha(-16054506, 0.42));
        }
        cabecalho(canvas, scene);
        // só o CONTEÚDO da aba anima no fade; cabeçalho/nav ficam nítidos
        GachaScene.Canvas conteudo = motion ? canvas : new OpacityCanvas(canvas, ConvergenciaFx.ease(open / 0.28));
        // Without motion, the content is drawn through an OpacityCanvas whose factor is ease(open
        // / 0.28); for example, open 0.14 gives ease(0.5). The header and nav use the plain
        // canvas.
        switch (scene.aba) {
            case AGORA -> {
                BossPortalSceneColunas.agendaCol(conteudo, scene);
                BossPortalScenePalco.palco(conteudo, scene);
                BossPortalSceneColunas.paraVoce(conteudo, scene);
            }
            case CODICE -> { if (scene.detalhe) BossPortalSceneAbas.codiceDetalhe(conteudo, scene); else BossPortalSceneAbas.codiceGrade(conteudo, scene); }
            case RECOMPENSAS -> BossPortalSceneAbas.recompensas(conteudo, scene);
            case HISTORICO -> BossPortalSceneAbas.historico(conteudo, scene);
            case CACADA -> BossPortalSceneCacada.cacada(conteudo, scene);
        }
        // Nav hits are appended to topo after the header hits.
        nav(canvas, scene);
        BossPortalScenePecas.tx(canvas, BossPortalScenePecas.t("rodape"), 28, 515, 9, -10588548, 500);
    }

    // a trilha desce com o tempo (0,05/s) até a barra atual; começa no rastro
    private static void anda(BossPortalSceneDados.View v, com.melvora.core.api.portal.PortalState state, boolean motion) {
        // The time step is clamped to 0–0.25 s, so a long pause moves the trail by at most 0.0125.
        // Example: trail 0.80, barra 0.60, dt 0.25 → 0.7875. The trail never goes below barra, and
        // it jumps up when barra rises above it. A negative trail is seeded from rastro. With
        // motion, the trail stays frozen while trilhaEm still advances.
        double dt = Math.max(0.0, Math.min(0.25, state.time - v.trilhaEm));
        v.trilhaEm = state.time;
        for (BossPortalSceneDados.Cat cat : BossPortalSceneDados.Cat.values()) {
            BossPortalSceneDados.Destaque atual = v.destaque(cat);
            int i = cat.ordinal();
            if (v.trilha[i] < 0) {
                v.trilha[i] = atual.rastro();
            } else if (!motion) {
                v.trilha[i] = Math.max(atual.barra(), v.trilha[i] - 0.05 * dt);
            }
        }
    }

    // ── cabeçalho ──

    private static void cabecalho(GachaScene.Canvas canvas, BossPortalSceneDados.Tela scene) {
        // The suffix is placed right after the width of "CHAMPIONS" at size 9.
        BossPortalScenePecas.tx(canvas, " · " + BossPortalScenePecas.t("bosses"), 28 + canvas.textWidth("CHAMPIONS", 9) - 1, 12, 9, -7561812, 300);
        double x = 28;
        // pontinho vivo: mundial AO VIVO/presságio; universal em luta/selando/preparo
        BossPortalSceneDados.Estado emMundial = scene.v.estado(BossPortalSceneDados.Cat.MUNDIAL);
        BossPortalSceneDados.Estado emUniversal = scene.v.estado(BossPortalSceneDados.Cat.UNIVERSAL);
        boolean mundialVivo = emMundial == BossPortalSceneDados.Estado.M_AO_VIVO
                || emMundial == BossPortalSceneDados.Estado.M_PRESSAGIO;
        boolean universalVivo = emUniversal == BossPortalSceneDados.Estado.U_LUTA
                || emUniversal == BossPortalSceneDados.Estado.U_SELANDO
                || emUniversal == BossPortalSceneDados.Estado.U_PREPARO;
        String[] mkrs = {BossPortalScenePecas.t("mundiais"), BossPortalScenePecas.t("universais"),
                BossPortalScenePecas.t("dimensoes") + " · " + BossPortalScenePecas.t("embreve")};
        // Three category plates; index 2 is always locked, gets no hover and records no hit.
        for (int k = 0; k < 3; k++) {
            boolean on = (k == 0 && scene.cat == BossPortalSceneDados.Cat.MUNDIAL)
                    || (k == 1 && scene.cat == BossPortalSceneDados.Cat.UNIVERSAL);
            // Dimensões ainda bloqueada
            boolean lock = k == 2;
            boolean vivoP = (k == 0 && mundialVivo) || (k == 1 && universalVivo);
            int ico = k == 0 ? -34227 : k == 1 ? -5796865 : -10588548;
            int tone = k == 0 ? -11592 : k == 1 ? -1910017 : -10588548;
            String vivoT = BossPortalScenePecas.t("aovivo");
            // Plate width: 42 + label width, plus the "ao vivo" text width + 18 when the live dot
            // is shown.
            double pw = 42 + BossPortalScenePecas.lw(canvas, mkrs[k], 11) + (vivoP ? canvas.textWidth(vivoT, 9) + 18 : 0);
            double h = lock ? 0 : scene.over(k == 0 ? "bp-cat:mundial" : "bp-cat:universal");
            BossPortalScenePecas.placaP(canvas, x, 36, pw, 30, 6,
                    on ? ConvergenciaFx.mix(-267379929, ico, 0.11) : ConvergenciaFx.mix(-938534622, -535354319, h));
            if (on) {
                GachaScene.rect(canvas, x + 6, 36, pw - 12, 1, tone);
                GachaScene.rect(canvas, x, 42, 1, 18, ConvergenciaFx.alpha(ico, 0.9));
                GachaScene.rect(canvas, x + 3, 78, pw - 6, 1, ico);
            }
            if (k == 0) {
                ConvergenciaFx.tex(canvas, "championscore:textures/gui/portals/rtp_icon_earth.png", x + 18, 51, 16, on ? 1 : 0.6);
            } else if (k == 1) {
                double glow = on ? 1.0 : 0.6;
                NucleoFx.glow(canvas, x + 18, 51, 11, -5796865, 0.35 * glow);
                BossPortalScenePecas.iconeFenda(canvas, x + 18, 51, 20, glow);
            } else {
                ConvergenciaFx.lock(canvas, x + 13, 46, -10588548);
            }
            BossPortalScenePecas.tx(canvas, mkrs[k], x + 32, 46, 11, on ? tone : lock ? -10588548 : -7561812, BossPortalScenePecas.lw(canvas, mkrs[k], 11) + 2);
            // pontinho + "ao vivo" logo após o texto
            if (vivoP) {
                double dx = x + 32 + BossPortalScenePecas.lw(canvas, mkrs[k], 11) + 8;
                BossPortalScenePecas.pontoVivo(canvas, dx + 3, 51, -2076086, scene.t, 1);
                BossPortalScenePecas.tx(canvas, vivoT, dx + 9, 47, 9, ConvergenciaFx.mix(-2076086, -1, 0.35), canvas.textWidth(vivoT, 9) + 18);
            }
            if (!lock) {
                // Hits use the same truncated x and width as the drawn plate.
                scene.v.topo.add(new PortalScene.Hit(k == 0 ? "bp-cat:mundial" : "bp-cat:universal", mkrs[k], (int) x, 36, (int) pw, 30, true));
            }
            // Plates are laid left to right with a 6 px gap.
            x += pw + 6;
        }
        // voltar: seta + texto, à esquerda do botão fechar
        String bv = BossPortalScenePecas.t("voltar");
        // Width is the text width + 30. The button ends at x 908, 6 px left of the close button at
        // 914.
        int vw = (int) canvas.textWidth(bv, 10) + 30, vx = 908 - vw;
        double v = scene.over("bp-voltar");
        ChampionsPortalStyle.button(canvas, vx, 22, vw, 26, v, false, true, -7024670);
        BossPortalScenePecas.triEsq(canvas, vx + 9, 32, v > 0.30 ? -1774093 : -7561812);
        BossPortalScenePecas.tx(canvas, bv, vx + 20, 31, 10, v > 0.30 ? -1774093 : -7561812, vw - 22);
        scene.v.topo.add(new PortalScene.Hit("bp-voltar", bv, vx, 22, vw, 26, true));
        fechar(canvas, scene);
    }

    /**
     * Draws at the same 914, 22, 28 × 26 box that controls adds as the "close" hit.
     */
    private static void fechar(GachaScene.Canvas c, BossPortalSceneDados.Tela s) {
        double h = s.over("close");
        int tone = h > 0.30 ? -1774093 : -7561812;
        ChampionsPortalStyle.button(c, 914, 22, 28, 26, h, false, true, s.acc());
        // X desenhado pixel a pixel
        for (int k = 0; k < 7; k++) {
            // Two diagonals of 7 pixels each, spanning x 925–931 and y 31–37, form the X.
            GachaScene.rect(c, 925 + k, 31 + k, 1, 1, tone);
            GachaScene.rect(c, 931 - k, 31 + k, 1, 1, tone);
        }
    }

    // ── abas ──

    // aba CAÇADA só existe na categoria UNIVERSAL e com a lista de caçada preenchida
    static boolean cacadaVisivel(BossPortalSceneDados.View v) {
        return v.cat == BossPortalSceneDados.Cat.UNIVERSAL && !v.cacada.isEmpty();
    }

    static BossPortalSceneDados.Aba[] abas(BossPortalSceneDados.View v) {
        // Otherwise a fixed four-tab array without CACADA, which nav and perform both use.
        return cacadaVisivel(v)
                ? BossPortalSceneDados.Aba.values()
                : new BossPortalSceneDados.Aba[]{BossPortalSceneDados.Aba.AGORA, BossPortalSceneDados.Aba.CODICE,
                BossPortalSceneDados.Aba.RECOMPENSAS, BossPortalSceneDados.Aba.HISTORICO};
    }

    // qual boss a aba CAÇADA abre: com o universal em preparo/luta/selando, o
    // do evento (se estiver na lista); senão o já escolhido
    static String aoVivoNaCacada(BossPortalSceneDados.View v) {
        // Falls back to the current selection when the universal event is not active, or when its
        // boss is not in the hunt list.
        BossPortalSceneDados.Estado em = v.estado(BossPortalSceneDados.Cat.UNIVERSAL);
        if (em == BossPortalSceneDados.Estado.U_PREPARO || em == BossPortalSceneDados.Estado.U_LUTA
                || em == BossPortalSceneDados.Estado.U_SELANDO) {
            String vivo = v.destaque(BossPortalSceneDados.Cat.UNIVERSAL).bossId();
            for (BossPortalSceneDados.CacadaBoss l : v.cacada) {
                if (l.bossId().equals(vivo)) {
                    return vivo;
                }
            }
        }
        return v.cacadaSel;
    }

    // ── rodapé ──

    private static void nav(GachaScene.Canvas canvas, BossPortalSceneDados.Tela scene) {
        // rótulos por índice do enum
        String[] labels = {BossPortalScenePecas.t("nav.agora"), BossPortalScenePecas.t("nav.codice"),
                BossPortalScenePecas.t("nav.recompensas"), BossPortalScenePecas.t("nav.historico"),
                BossPortalScenePecas.t("nav.cacada")};
        BossPortalSceneDados.Aba[] shown = abas(scene.v);
        // Tab width is (924 − 4·(n − 1)) / n with integer division: 4 tabs → 228, 5 tabs → 181.
        int x = 18, y = 472, w = (924 - 4 * (shown.length - 1)) / shown.length, h = 32;
        // aba CAÇADA ganha o ponto vivo quando o universal está em luta/selando/preparo
        BossPortalSceneDados.Estado emUniversal = scene.v.estado(BossPortalSceneDados.Cat.UNIVERSAL);
        boolean cacadaVivo = emUniversal == BossPortalSceneDados.Estado.U_LUTA
                || emUniversal == BossPortalSceneDados.Estado.U_SELANDO
                || emUniversal == BossPortalSceneDados.Estado.U_PREPARO;
        for (int k = 0; k < shown.length; k++) {
            boolean on = shown[k] == scene.aba;
            int bx = x + k * (w + 4);
            // Only with five tabs does the last one stretch to the right edge 942. Example: bx =
            // 18 + 4·185 = 758, so bw = 184 instead of 181. With four tabs the last one already
            // ends at 942.
            int bw = k == shown.length - 1 && shown.length > 4 ? 942 - bx : w; // a última aba vai até a direita
            String key = "bp-aba:" + shown[k].id();
            double h2 = scene.over(key);
            // Labels are taken by enum ordinal, so the labels array must follow the order of Aba's
            // constants.
            String s = labels[shown[k].ordinal()];
            ChampionsPortalStyle.button(canvas, bx, y, bw, h, h2, on, true, scene.acc());
            double lw = canvas.textWidth(s, 11);
            // With the dot shown, the label shifts 5 px right and its width limit shrinks by 10;
            // the dot sits 5 px left of the unshifted label start.
            boolean ring = shown[k] == BossPortalSceneDados.Aba.CACADA && cacadaVivo && !on;
            BossPortalScenePecas.tx(canvas, s, bx + (bw - lw) / 2.0 + (ring ? 5 : 0), y + 11, 11,
                    on || h2 > 0.30 ? -1774093 : -7561812, bw - 12 - (ring ? 10 : 0));
            if (ring) {
                BossPortalScenePecas.pontoVivo(canvas, bx + (bw - lw) / 2.0 - 5, y + 16, -2076086, scene.t, 1);
            }
            scene.v.topo.add(new PortalScene.Hit(key, s, bx, y, bw, h, true));
        }
    }

}
