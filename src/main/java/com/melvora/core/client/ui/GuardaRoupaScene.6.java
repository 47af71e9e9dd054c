package com.melvora.core.client.ui;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

// This file shows part 6 of the GuardaRoupaScene class. It draws the secondary buttons of a
// wardrobe item, the tab bar, the footer, the toast message and the purchase and name dialogs.
// Members used here but declared in other parts of the class:
//   static int cor(int raridade)
//   static int corTexto(int raridade)
//   static String t(GuardaRoupaEstado estado, String chave, Object... args)
//   static double ease(double progresso)
//   static boolean pendente(GuardaRoupaEstado estado)
//   static String numero(GuardaRoupaEstado estado, String valor)
//   static boolean compraPossivel(GuardaRoupaEstado estado)
//   static void miniatura(GachaScene.Canvas canvas, GuardaRoupaEstado estado, Cosmetics.Item item, double x, double y, double largura, double altura, int cor)
//   static int tam(GuardaRoupaEstado estado, int base)
//   static double tempoMomento(GuardaRoupaEstado estado)
//   static int chegadas(GuardaRoupaEstado estado, double tempo)
//   static void botao(GachaScene.Canvas canvas, GuardaRoupaEstado estado, String id, int x, int y, int largura, int altura, String rotulo, int cor, boolean ativo, boolean destaque)
//   static void anel(GachaScene.Canvas canvas, double x, double y, double largura, double altura, int espessura, int cor)
//   static void estrela(GachaScene.Canvas canvas, double cx, double cy, double raio, int cor)
//   static void iconeAba(GachaScene.Canvas canvas, GuardaRoupaEstado.Aba aba, double x, double y, int cor)
final class GuardaRoupaScene {
    /**
     * Slot 0 is null and means "no tint". It is drawn as a dark plate with a cross instead of a
     * colour.
     */
    static final String[] CORES = {null, "#EBC568", "#94CFE2", "#658FFF", "#B793EB", "#EF7183", "#8ED7AF", "#F1EFE5"};

    static final String[] SECUNDARIOS = {"ocultar", "favorito", "ver-conjunto", "cor"};

    /**
     * Packed button data: is[0..3] are x, y, width and height, is[4] indexes SECUNDARIOS, is[5] is
     * the colour slot (used only when is[4] is 3) and is[6] is 1 when the button is enabled.
     * Colour swatches get one id per slot, such as "cor:2", so each swatch keeps its own
     * highlight.
     */
    static void secundario(GachaScene.Canvas canvas, GuardaRoupaEstado estado, int[] is, GuardaRoupaEstado.Peca peca) {
    	String id = SECUNDARIOS[is[4]] + (is[4] == 3 ? ":" + is[5] : "");
    	double realce = estado.realce(id);
    	boolean ativo = is[6] == 1;
    	switch (is[4]) {
    		case 0 -> {
    			boolean oculto = peca != null && peca.situacao() == GuardaRoupaEstado.Situacao.OCULTO;
    			// The hide button ignores hover highlight while it is disabled.
    			ChampionsPortalStyle.iconButton(canvas, is[0], is[1], is[2], is[3], ativo ? realce : 0, oculto, ativo,
    					0xFF94CFE2);
    			olho(canvas, is[0] + is[2] / 2.0, is[1] + is[3] / 2.0,
    					oculto ? MarketPortalScene.alpha(0xFF8C9DAC, 0.9)
    							: realce > 0.1 ? 0xFFE4EDF3 : 0xFF94CFE2,
    					oculto);
    		}
    		case 1 -> {
    			boolean favorita = peca != null && peca.favorita();
    			ChampionsPortalStyle.iconButton(canvas, is[0], is[1], is[2], is[3], realce, favorita, true, 0xFFEBC568);
    			estrela(canvas, is[0] + is[2] / 2.0, is[1] + is[3] / 2.0, 5.5,
    					favorita ? 0xFFFFE7A6 : realce > 0.1 ? 0xFFEBC568 : MarketPortalScene.alpha(0xFF8C9DAC, 0.9));
    			}
    		case 2 -> {
    			ChampionsPortalStyle.iconButton(canvas, is[0], is[1], is[2], is[3], realce, false, true, 0xFFB6A4E3);
    			iconeAba(canvas, GuardaRoupaEstado.Aba.CONJUNTOS, is[0] + 5, is[1] + 5,
    					realce > 0.1 ? 0xFFE4EDF3 : 0xFFB6A4E3);
    		}
    		case 3 -> {
    			String hex = CORES[is[5]];
    			// A colour under test overrides the applied tint. An empty test value means
    			// testing "no colour" and becomes null. Without a test, the applied tint is used,
    			// or null when nothing is applied.
    			String corAtual = estado.corEmTeste != null
    					? estado.corEmTeste.isEmpty() ? null : estado.corEmTeste
    					: peca != null && peca.aplicada() != null ? peca.aplicada().tint() : null;
    			// Only the slot's hex is uppercased, so the current tint matches only if it is
    			// stored in uppercase. The null slot matches when no colour is in effect, so the
    			// "no colour" swatch gets the gold ring.
    			boolean mesmaCor = Objects.equals(hex == null ? null : hex.toUpperCase(Locale.ROOT), corAtual);
    			// Drops the leading '#' and forces full alpha. For example, "#EBC568" becomes
    			// 0xFFEBC568.
    			int corInt = hex == null ? 0xFF243E4C : 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
    			ChampionsPortalStyle.plate(canvas, is[0], is[1], is[2], is[3], 2,
    					ativo ? corInt : 0xFF23333D);
    			if (hex == null) MarketPortalScene.cross(canvas, is[0] + 3, is[1] + 3, MarketPortalScene.alpha(0xFF94CFE2, 0.9));
    			if (mesmaCor || realce > 0.1) anel(canvas, is[0] - 2, is[1] - 2, is[2] + 4, is[3] + 4, 3, mesmaCor ? 0xFFEBC568 : MarketPortalScene.alpha(0xFF94CFE2, realce));
    		}
    		default -> {
    		}
    	}
    	// Swatches never get a text label. For the other buttons, the label appears once realce
    	// passes 0.3 and reaches full opacity at 0.7. For example, realce 0.5 gives 0.5 opacity.
    	if (realce > 0.3 && is[4] != 3) {
    		String rotulo = switch (is[4]) {
    			case 0 -> t(estado, peca != null && peca.situacao() == GuardaRoupaEstado.Situacao.OCULTO
    					? "botao.mostrar" : "botao.ocultar");
    			case 1 -> t(estado, peca != null && peca.favorita() ? "botao.desfavoritar" : "botao.favoritar");
    			default -> t(estado, "botao.conjunto");
    		};
    		int tam = tam(estado, 9);
    		int largura = (int) canvas.textWidth(rotulo, tam) + 10;
    		GachaScene.Canvas canvasFade = new OpacityCanvas(canvas,
    				Math.min(1, (realce - 0.3) / 0.4));
    		// The label plate sits to the left of the button with a 4 px gap, vertically centred
    		// on it.
    		ChampionsPortalStyle.plate(canvasFade, is[0] - largura - 4, is[1] + (is[3] - tam - 4) / 2, largura, tam + 4, 2,
    				0xF00A111C);
    		canvasFade.text(rotulo, is[0] - largura + 1, is[1] + (is[3] - tam) / 2 + 1, tam, 0xFFE4EDF3,
    				false, largura);
    	}
    }

    /**
     * Two triangles form a 14 × 8 eye with a dark pupil. A closed eye adds a diagonal slash.
     */
    static void olho(GachaScene.Canvas canvas, double x, double y, int cor, boolean fechado) {
    	canvas.triangle(x - 7, y, cor, x, y - 4, cor, x + 7, y, cor);
    	canvas.triangle(x - 7, y, cor, x + 7, y, cor, x, y + 4, cor);
    	GachaScene.rect(canvas, x - 1.5, y - 1.5, 3, 3, MarketPortalScene.alpha(0xFF0A111C, 0.95));
    	if (fechado) GachaScene.line(canvas, x - 7, y + 5, x + 7, y - 5, 1.5, cor);
    }

    static void navegacao(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	GuardaRoupaEstado.Aba[] abas = GuardaRoupaEstado.Aba.values();
    	// Five tabs share 894 px with 6 px gaps: (894 - 24) / 5 = 174 px each. Any remainder from
    	// the integer division is dropped.
    	int largura = (894 - (abas.length - 1) * 6) / abas.length;
    	int x = 33;
    	for (GuardaRoupaEstado.Aba aba : abas) {
    		String id = "aba:" + aba.name();
    		boolean ativo = estado.aba == aba;
    		double realce = estado.realce(id);
    		ChampionsPortalStyle.button(canvas, x, 486, largura, 30, realce, ativo, true, 0xFFE8A2D5);
    		String rotulo = t(estado, "aba." + aba.name().toLowerCase(Locale.ROOT));
    		// This switch has no default, so adding an Aba constant will not compile until it gets
    		// a case here.
    		String contagem = switch (aba) {
    			case COLECAO -> estado.possuidosTotal() + "/" + estado.totalGeral();
    			case CONJUNTOS -> estado.conjuntos().stream().filter(GuardaRoupaEstado.Conjunto::completo).count()
    					+ "/" + estado.conjuntos().size();
    			case PACOTES -> estado.pacotes().stream().filter(GuardaRoupaEstado.Pacote::completo).count()
    					+ "/" + estado.pacotes().size();
    			case SALVOS -> estado.salvos().size() + "/8";
    			case VISUAL -> Integer.toString(estado.aplicado().equipment().size());
    		};
    		// Durante o momento de um pacote, a contagem da Coleção mostra só o que já chegou.
    		String contagemMostrada = contagem;
    		// During a pack moment, the Collection count is rebuilt from momentoBase plus the
    		// items that have arrived so far, so it ticks up as they land.
    		if (aba == GuardaRoupaEstado.Aba.COLECAO && estado.momento() && estado.momentoDePacote()) {
    			contagemMostrada = estado.momentoBase + chegadas(estado, tempoMomento(estado)) + "/" + estado.totalGeral();
    		}
    		double larguraRotulo = canvas.textWidth(rotulo, 11);
    		double larguraContagem = canvas.textWidth(contagemMostrada, 10);
    		// Centres the group: an 18 px icon, the label, a 6 px gap and the count. That is why
    		// the count is drawn at +24.
    		double xConteudo = x + (largura - (18 + larguraRotulo + 6 + larguraContagem)) / 2;
    		iconeAba(canvas, aba, xConteudo, 495, ativo ? 0xFFF8D6EE : realce > 0.1 ? 0xFFE4EDF3 : 0xFF8C9DAC);
    		canvas.text(rotulo, xConteudo + 18, 496, 11, ativo ? 0xFFE4EDF3 : realce > 0.1 ? 0xFFE4EDF3 : 0xFF8C9DAC,
    				false, (int) (largura - 40 - larguraContagem));
    		canvas.text(contagemMostrada, xConteudo + 24 + larguraRotulo, 497, 10, ativo ? 0xFFE8A2D5 : 0xFF5E6E7C,
    				false, (int) larguraContagem + 4);
    		x += largura + 6;
    	}
    }

    static void rodape(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	GachaScene.rect(canvas, 14, 520, 932, 18, 0xED081B28);
    	// While a moment or any modal is open, the footer shows the generic window hint instead of
    	// the per-tab one.
    	String sugestao = estado.momento() || estado.modal != GuardaRoupaEstado.Modal.NENHUM
    			? "rodape.janela" : "rodape." + estado.aba.name().toLowerCase(Locale.ROOT);
    	canvas.text(t(estado, sugestao), 28, 525, 10,
    			MarketPortalScene.alpha(0xFF8C9DAC, 0.95), false, 906);
    }

    // ============================================================ toast / modais -------

    static void toast(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	if (!estado.toastVisivel()) return;
    	double idade = estado.idadeToast;
    	// Aparece depressa, fica o bastante pra ser lido e some suave. Durações diferentes
    	// conforme sucesso/erro: o erro fica mais tempo.
    	double vida = estado.toastErro ? 5.6 : 2.8;
    	// The toast fades in over 0.12 s, stays opaque until its life ends (2.8 s, or 5.6 s for
    	// errors) and then fades out over 0.4 s. For example, an error toast at 5.8 s is at 0.5.
    	// Reduced motion keeps it fully opaque.
    	double opacidade = estado.reduzido ? 1 : Math.min(1, idade / 0.12)
    			* (idade > vida ? Math.max(0, 1 - (idade - vida) / 0.4) : 1);
    	// The opacity wrapper is added only while the toast is actually fading.
    	GachaScene.Canvas canvasFade = opacidade < 1 ? new OpacityCanvas(canvas, opacidade) : canvas;
    	// The width follows the text plus padding and is capped at 620 px. Longer text is clipped
    	// to the width minus 34.
    	int largura = (int) Math.min(620, canvas.textWidth(estado.toast, 11) + 44);
    	int x = 480 - largura / 2;
    	// The toast starts 6 px low and rises into place over 0.18 s. This slide ignores reduced
    	// motion.
    	int y = 461 + (int) Math.round((1 - Math.min(1, idade / 0.18)) * 6);
    	ChampionsPortalStyle.plate(canvasFade, x, y, largura, 24, 4, estado.toastErro ? 0xF6381614 : 0xF6102018);
    	GachaScene.rect(canvasFade, x, y + 5, 1, 14, estado.toastErro ? 0xFFE0675A : 0xFF8EDB8C);
    	if (estado.toastErro) {
    		MarketPortalScene.cross(canvasFade, x + 10, y + 8, 0xFFFF9A8C);
    	} else {
    		MarketPortalScene.check(canvasFade, x + 9, y + 8, 0xFF8EDB8C);
    	}
    	canvasFade.text(estado.toast, x + 26, y + 7, 11,
    			estado.toastErro ? 0xFFFF9A8C : 0xFFC6F2C4, false, largura - 34);
    }

    /** Janela de compra: foto da peça à esquerda; preço, saldo e legado à direita. */

    static void modalCompra(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	GuardaRoupaEstado.Peca peca = estado.peca(estado.compraItem);
    	// Nothing is drawn when the purchase item does not resolve to a piece.
    	if (peca == null) return;
    	double opacidade = estado.reduzido ? 1 : ease(estado.idadeModal / 0.16);
    	GachaScene.Canvas canvasFade = opacidade < 1 ? new OpacityCanvas(canvas, opacidade) : canvas;
    	GachaScene.rect(canvasFade, 14, 81, 932, 439, 0xD805080C);

    	int x = 225, y = 111, largura = 510, altura = 321;
    	int cor = cor(peca.raridade());
    	// Quadro mestre do painel.
    	ChampionsPortalStyle.plate(canvasFade, x, y, largura, altura, 6, 0xFF111B26);
    	// Filete de tomo no topo.
    	GachaScene.rect(canvasFade, x + 10, y, largura - 14, 1, MarketPortalScene.alpha(0xFF7DF3E6, 0.35));
    	GachaScene.rect(canvasFade, x + 6, y, 56, 1, 0xFF7DF3E6);
    	GachaScene.rect(canvasFade, x, y + 10, 1, altura - 20, MarketPortalScene.alpha(0xFF7DF3E6, 0.6));
    	canvasFade.text(t(estado, "compra.titulo"), x + 14, y + 12, 12, 0xFF7DF3E6, false, largura - 28);

    	// Foto da peça num poço à esquerda.
    	int xConteudo = x + 14, larguraFoto = 190;
    	ChampionsPortalStyle.plate(canvasFade, xConteudo, y + 36, larguraFoto, altura - 96, 5, 0xC00A1118);
    	NucleoFx.glow(canvasFade, xConteudo + larguraFoto / 2.0, y + 96, 70, cor, 0.25);
    	miniatura(canvasFade, estado, peca.item(), xConteudo + 10, y + 50, larguraFoto - 20, 92, 0xFFFFFFFF);
    	List<String> linhas = canvasFade.lines(peca.nome(), 11, larguraFoto - 12);
    	int yNome = y + 150;
    	// At most two lines of the name are shown, and further lines are dropped. The rarity line
    	// follows directly below the last line drawn.
    	for (int i = 0; i < Math.min(2, linhas.size()); i++) {
    		canvasFade.text(linhas.get(i), xConteudo + larguraFoto / 2.0, yNome, 11, corTexto(peca.raridade()),
    				true, larguraFoto - 10);
    		yNome += 14;
    	}
    	canvasFade.text(t(estado, "raridade." + peca.raridade()), xConteudo + larguraFoto / 2.0, yNome + 2, 10,
    			MarketPortalScene.alpha(cor, 0.95), true, larguraFoto - 10);

    	// Coluna de preço.
    	int xDireita = xConteudo + larguraFoto + 16;
    	// This is what remains of the panel after the photo column and the 14 px right margin: 735
    	// - 14 - 445 = 276 px.
    	int larguraDireita = x + largura - 14 - xDireita;
    	int yPreco = y + 40;
    	ledger(canvasFade, t(estado, "compra.preco"), estado.textos().numero(peca.preco()), xDireita, yPreco,
    			larguraDireita, 0xFF8C9DAC, 0xFFE4EDF3);
    	yPreco += 17;
    	GachaScene.rect(canvasFade, xDireita, yPreco - 1, larguraDireita, 1, 0x30497687);
    	canvasFade.text(t(estado, "compra.voce_paga"), xDireita, yPreco + 4, 11, 0xFFE4EDF3, false,
    			larguraDireita - 120);
    	String precoTexto = estado.textos().numero(peca.preco());
    	double textWidth = canvasFade.textWidth(precoTexto, 11);
    	canvasFade.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
    			xDireita + larguraDireita - textWidth - 16, yPreco + 3, 12);
    	canvasFade.text(precoTexto, xDireita + larguraDireita - textWidth, yPreco + 4, 11, 0xFFD6FFFA, false,
    			(int) textWidth + 4);

    	// Caixa de saldo antes/depois.
    	int ySaldo = yPreco + 24;
    	ChampionsPortalStyle.plate(canvasFade, xDireita, ySaldo, larguraDireita, 42, 3, 0xB00A1118);
    	canvasFade.text(t(estado, "compra.saldo"), xDireita + 8, ySaldo + 5, 10, 0xFF5E6E7C, false,
    			larguraDireita - 16);
    	// An empty balance leaves only the heading in the box.
    	if (!estado.saldo().isEmpty()) {
    		try {
    			// A balance that is not a plain long falls to the catch, which shows the raw value
    			// formatted and skips the before/after arrow.
    			long saldo = Long.parseLong(estado.saldo());
    			long depois = saldo - peca.preco();
    			String saldoTexto = estado.textos().numero(saldo);
    			double larguraSaldo = canvasFade.textWidth(saldoTexto, 11);
    			canvasFade.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
    					xDireita + 8, ySaldo + 21, 12);
    			canvasFade.text(saldoTexto, xDireita + 24, ySaldo + 22, 11, 0xFFE4EDF3, false,
    					(int) larguraSaldo + 4);
    			MarketPortalScene.arrowRight(canvasFade, xDireita + 30 + larguraSaldo, ySaldo + 24, 0xFF8C9DAC);
    			// A negative result shows the shortfall, for example "missing 300" for a balance
    			// of 200 and a price of 500, in red.
    			canvasFade.text(depois < 0 ? t(estado, "compra.falta", estado.textos().numero(-depois))
    					: estado.textos().numero(depois), xDireita + 44 + larguraSaldo, ySaldo + 22, 11,
    					depois < 0 ? 0xFFFF9A8C : 0xFFD6FFFA, false,
    					(int) (larguraDireita - 52 - larguraSaldo));
    		} catch (NumberFormatException ignorado) {
    			canvasFade.text(numero(estado, estado.saldo()), xDireita + 8, ySaldo + 22, 11,
    					0xFFE4EDF3, false, larguraDireita - 16);
    		}
    	}

    	// Bloco do legado.
    	int yRecebe = ySaldo + 54;
    	canvasFade.text(t(estado, "compra.recebe"), xDireita, yRecebe, 10, 0xFF5E6E7C, false, larguraDireita);
    	canvasFade.text(peca.nome(), xDireita, yRecebe + 15, 11, 0xFFE4EDF3, false, larguraDireita);
    	canvasFade.text(t(estado, "compra.para_sempre"), xDireita, yRecebe + 30, 10, 0xFF8C9DAC, false, larguraDireita);
    	canvasFade.text(t(estado, "compra.sem_reembolso"), xDireita, yRecebe + 48, 10,
    			MarketPortalScene.alpha(0xFFEB9B7D, 0.9), false, larguraDireita);

    	// Botões: Cancelar / Confirmar.
    	int larguraBotao = (largura - 30) / 2;
    	int yBotoes = y + altura - 42;
    	botao(canvasFade, estado, "modal-cancelar", x + 10, yBotoes, larguraBotao, 30,
    			t(estado, "modal.cancelar"), 0xFF94CFE2, true, false);
    	boolean possivel = compraPossivel(estado);
    	// O botão de confirmar se preenche enquanto é mantido pressionado.
    	double segurado = estado.seguroDesde >= 0 ? Math.min(1, (estado.tempo - estado.seguroDesde) / 0.6) : 0;
    	ChampionsPortalStyle.button(canvasFade, x + 20 + larguraBotao, yBotoes, larguraBotao, 30,
    			estado.realce("modal-confirmar"), possivel, possivel, 0xFF7DF3E6);
    	if (segurado > 0) {
    		GachaScene.rect(canvasFade, x + 23 + larguraBotao, yBotoes + 3, (larguraBotao - 6) * segurado, 24,
    				MarketPortalScene.alpha(0xFF7DF3E6, 0.28));
    	}
    	// A pending request wins over everything. "Hold" shows only while the fill is partial, and
    	// a full fill reads as "confirm" again.
    	String rotuloConfirmar = pendente(estado) ? t(estado, "compra.aguarde")
    			: segurado > 0 && segurado < 1 ? t(estado, "compra.segure")
    			: t(estado, "compra.confirmar");
    	canvasFade.text(rotuloConfirmar, x + 20 + larguraBotao + larguraBotao / 2.0, yBotoes + 10, 11,
    			possivel ? 0xFFD6FFFA : 0xFF5E6E7C, true, larguraBotao - 8);
    	// The hold hint appears only for prices of 1 000 or more, and only when the purchase is
    	// possible.
    	if (possivel && peca.preco() >= 1_000) {
    		String dica = t(estado, "compra.segure_dica");
    		canvasFade.text(dica, x + largura - 14 - canvasFade.textWidth(dica, 10), yBotoes - 16, 10,
    				0xFF5E6E7C, false, 300);
    	}
    }

    /** Linha de conta: rótulo, valor com ícone de lúmen. */
    static void ledger(GachaScene.Canvas canvas, String rotulo, String valor, int x, int y, int largura,
    		int corRotulo, int corValor) {
    	// The label is limited so that 120 px stay free for the value and its icon.
    	canvas.text(rotulo, x, y, 10, corRotulo, false, largura - 120);
    	double textWidth = canvas.textWidth(valor, 11);
    	// The icon is placed 15 px to the left of the right-aligned value.
    	canvas.icon("championscore:textures/legacy/necrotempus/textures/iconlumen.png",
    			x + largura - textWidth - 15, y - 1, 11);
    	canvas.text(valor, x + largura - textWidth, y, 11, corValor, false, (int) textWidth + 4);
    }

    /** Modal de nome do salvo, centrado. */

    static void modalNome(GachaScene.Canvas canvas, GuardaRoupaEstado estado) {
    	double opacidade = estado.reduzido ? 1 : ease(estado.idadeModal / 0.16);
    	GachaScene.Canvas canvasFade = opacidade < 1 ? new OpacityCanvas(canvas, opacidade) : canvas;
    	GachaScene.rect(canvasFade, 14, 81, 932, 439, 0xD805080C);
    	int x = 300, y = 190, largura = 360, altura = 150;
    	ChampionsPortalStyle.plate(canvasFade, x, y, largura, altura, 6, 0xFF111B26);
    	GachaScene.rect(canvasFade, x + 10, y, largura - 14, 1, MarketPortalScene.alpha(0xFFE8A2D5, 0.35));
    	GachaScene.rect(canvasFade, x + 6, y, 56, 1, 0xFFE8A2D5);
    	GachaScene.rect(canvasFade, x, y + 10, 1, altura - 20, MarketPortalScene.alpha(0xFFE8A2D5, 0.6));
    	canvasFade.text(t(estado, "modal.nome.titulo"), x + 14, y + 14, 12, 0xFFE8A2D5, false, largura - 28);
    	canvasFade.text(t(estado, "modal.nome.texto"), x + 14, y + 32, 10, 0xFF8C9DAC, false, largura - 28);

    	// Campo com o texto digitado e um cursor que pisca.
    	ChampionsPortalStyle.plate(canvasFade, x + 14, y + 50, largura - 28, 26, 4, 0xE00A1118);
    	GachaScene.rect(canvasFade, x + 17, y + 75, largura - 34, 1, 0xFFE8A2D5);
    	canvasFade.text(estado.nomeVisual.isEmpty() ? t(estado, "modal.nome.dica") : estado.nomeVisual,
    			x + 22, y + 59, 11, estado.nomeVisual.isEmpty() ? 0xFF5E6E7C : 0xFFE4EDF3, false, largura - 44);
    	// The cursor blinks at 1 Hz: it is visible during the first half of every second and
    	// hidden during the second half.
    	if ((int) (estado.tempo * 2) % 2 == 0) {
    		// With an empty name, the placeholder is shown but the cursor stays at the start of
    		// the field.
    		double xCursor = x + 23 + (estado.nomeVisual.isEmpty() ? 0 : canvasFade.textWidth(estado.nomeVisual, 11));
    		GachaScene.rect(canvasFade, xCursor, y + 57, 1, 12, 0xFFE8A2D5);
    	}
    	String contador = estado.nomeVisual.length() + "/40";
    	int tam = tam(estado, 9);
    	canvasFade.text(contador, x + largura - 14 - canvasFade.textWidth(contador, tam), y + 81, tam, 0xFF5E6E7C, false, 40);

    	int larguraBotao = (largura - 34) / 2;
    	botao(canvasFade, estado, "modal-cancelar", x + 14, y + altura - 40, larguraBotao, 28,
    			t(estado, "modal.cancelar"), 0xFF94CFE2, true, false);
    	botao(canvasFade, estado, "modal-confirmar", x + 20 + larguraBotao, y + altura - 40, larguraBotao, 28,
    			t(estado, "modal.salvar"), 0xFFE8A2D5, !estado.nomeVisual.isBlank(), true);
    }

}
