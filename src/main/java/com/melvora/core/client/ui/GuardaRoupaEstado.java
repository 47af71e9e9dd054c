/*
 * Holds the client-side state of the wardrobe screen. Raw inputs (snapshot, balance, texts,
 * favourites, seen-new ids, bundle offers) arrive through dados and pacotes, which bump a version
 * counter. Most getters call modelo, which rebuilds every derived list only when that counter
 * differs from the one last built. Screen code writes the public fields and calls navigation
 * methods such as aba, espaco, filtro and busca, which reset scroll and animation ages and call
 * tocar to force a rebuild. avancar runs once per frame to age timers, apply the delayed hover
 * preview, advance the bundle carousel and ease scroll and highlights, and previa turns the
 * current focus into the loadout to render.
 */
package com.melvora.core.client.ui;

import com.melvora.core.cosmetics.api.CosmeticBundles;
import com.melvora.core.cosmetics.api.CosmeticCollections;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.melvora.core.cosmetics.client.CosmeticsNomes;
import com.melvora.core.cosmetics.client.GuardaRoupaDados;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Estado lógico e animações do Guarda-Roupa.
 *
 * <p>Aqui ficam seleção, prévia de hover, modais, rolagem e temporizadores.
 */
public final class GuardaRoupaEstado {

  /**
   * Tabs of the screen; aba() and previa() both switch on the current one.
   */
  public enum Aba { COLECAO, VISUAL, CONJUNTOS, SALVOS, PACOTES }
  public enum Filtro { TODOS, POSSUIDOS, FALTAM, FAVORITOS, EVENTO }
  public enum Ordem { RARIDADE, NOVOS, NOME }
  /**
   * Computed per item in peca(); EQUIPADO, OCULTO and POSSUIDO count as owned, and only
   * INDISPONIVEL blocks previewing.
   */
  public enum Situacao { EQUIPADO, OCULTO, POSSUIDO, A_VENDA, BLOQUEADO, INDISPONIVEL }
  public enum Modal { NENHUM, COMPRA, NOME, PACOTE }

  /**
   * Sentinel for espaco meaning no slot restriction; modelo falls back to it when the chosen slot
   * stops being listed.
   */
  public static final String TUDO = "*";

  /** Textos locais ao cliente. */
  public interface Textos {
    /**
     * Looks up a localized string by key, formatting it with the given arguments.
     */
    String t(String chave, Object... args);
    boolean tem(String chave);

    /**
     * Groups digits with the root locale's comma and swaps it for a dot, so 1234567 becomes
     * "1.234.567".
     */
    default String numero(long valor) {
      return String.format(Locale.ROOT, "%,d", valor).replace(',', '.');
    }

    /**
     * Used both as the language string for bundle names and as the collator locale for name
     * sorting.
     */
    default Locale local() { return Locale.ROOT; }
  }

  /**
   * One catalog item as shown in the grid, with localized name and description, computed
   * situation, shop price (0 unless the policy is SHOP access) and the applied selection, which is
   * non-null only when this item is the one applied in its category.
   */
  public record Peca(
      Cosmetics.Item item,
      String nome,
      String descricao,
      Situacao situacao,
      GuardaRoupaDados.Info info,
      long preco,
      boolean nova,
      boolean favorita,
      String motivo,
      Cosmetics.Selection aplicada) {

    public int raridade() {
      return info.raridade();
    }

    /**
     * Owned includes hidden equipped items, unlike a plain POSSUIDO check.
     */
    public boolean possuida() {
      return situacao == Situacao.EQUIPADO || situacao == Situacao.OCULTO
          || situacao == Situacao.POSSUIDO;
    }

    public boolean equipada() {
      return situacao == Situacao.EQUIPADO || situacao == Situacao.OCULTO;
    }

    /**
     * Locked and for-sale items still preview; only INDISPONIVEL is excluded.
     */
    public boolean previavel() {
      return situacao != Situacao.INDISPONIVEL;
    }

    public String id() {
      return item.id();
    }

    public String espaco() {
      return item.categoryId();
    }
  }

  /**
   * Counts cover only items of this category that are not INDISPONIVEL.
   */
  public record Espaco(
      String id,
      String rotulo,
      String icone,
      int possuidos,
      int total,
      int novos,
      boolean habilitado) {}

  /**
   * A collection with at least two catalog pieces; emUso is true only when every piece is visibly
   * equipped.
   */
  public record Conjunto(String id, String nome, List<Peca> pecas, int possuidas,
      boolean emUso) {
    public boolean completo() {
      return possuidas == pecas.size();
    }
  }

  /**
   * usavel is false when any saved selection points to a missing or unowned piece, to a piece in a
   * different slot, or when the preset is empty.
   */
  public record Salvo(Cosmetics.Preset preset, List<Peca> pecas, boolean usavel) {}

  /**
   * Pacote à venda, com os itens já resolvidos contra o catálogo local. Se algum item
   * falta no catálogo, o pacote fica de fora.
   */
  public record Pacote(CosmeticBundles.Offer oferta, String nome, List<Peca> pecas) {

    public String id() { return oferta.id(); }

    public int possuidas() { return oferta.owned(); }

    public boolean completo() { return oferta.complete(); }

    public boolean aVenda() { return oferta.forSale(); }

    /**
     * A piece counts as held in the bundle unless its id is in the offer's missing list.
     */
    public boolean tem(Peca peca) { return !oferta.missing().contains(peca.id()); }

    /**
     * Highest rarity among the pieces, 0 for an empty bundle.
     */
    public int raridadeMax() {
      int m = 0;
      for (Peca peca : pecas) m = Math.max(m, peca.raridade());
      return m;
    }
  }

  /**
   * Null until the first dados call; modelo then yields empty models.
   */
  private Cosmetics.Snapshot snapshot;
  private String saldo = "";
  private Textos textos;
  private Set<String> favoritos = Set.of();
  private Set<String> novas = Set.of();
  private List<CosmeticBundles.Offer> ofertas = List.of();
  private long versao;
  /**
   * Starts at -1 so the first modelo call always builds, since versao starts at 0.
   */
  private long versaoModelo = -1L;

  public Aba aba = Aba.COLECAO;
  public String espaco = TUDO;
  public String busca = "";
  public boolean digitando;
  public Filtro filtro = Filtro.TODOS;
  public Ordem ordem = Ordem.RARIDADE;
  public String filtroConjunto = "";
  public String filtroPacote = "";

  /** Carrossel de pré-visualização dos pacotes. */
  public String pacoteSel = "";
  /** Índice da peça que o carrossel destaca agora. */
  public int pacotePeca;
  /** Quando {@code pacotePeca} entrou em cena. */
  public double pacoteDesde;
  /** Segura o carrossel. */
  public boolean pausaCarrossel;
  /** Tempo que cada item fica na vitrine. */
  public static final double CARROSSEL = 1.8;

  /** Momento de pacote em curso; alternativa a {@link #momentoItem}. */
  public String momentoPacote = "";
  public List<String> momentoPecas = List.of();
  public int momentoBase;
  public long relogioMs;

  /**
   * Cleared by modelo when the id leaves the catalog, and overwritten by hover in avancar.
   */
  public String selecionado = "";
  /**
   * Hover id actually applied after the ESPERA_HOVER delay; foco prefers it over selecionado.
   */
  private String previaHover = "";
  /**
   * Clock time when the raw hover target last changed.
   */
  private double hoverDesde;
  /** Alvo sob o ponteiro, escrito pela tela a cada quadro ("item:<id>" sobre uma peça). */
  public String sobMouse = "";
  public String conjuntoSel = "";
  public String salvoSel = "";
  /** Item da compra em curso. */
  public String compraItem = "";
  public String compraPacote = "";
  public double seguroDesde = -1.0;
  /** A pré-visualização espera este atraso antes de trocar de item. */
  public static final double ESPERA_HOVER = 0.12;
  /** Marca uma troca de foco. */
  public boolean trocouFoco;
  public Modal modal = Modal.NENHUM;
  public String nomeVisual = "";
  public String pendente = "";
  /**
   * Tint under test: null keeps the applied tint, an empty string previews without tint, any other
   * value is previewed as the tint; cleared whenever the selection changes.
   */
  public String corEmTeste;

  /** Modo visual das asas na prévia. */
  public String modoAsas = "rest";
  /** Marca uma interação de arraste. */
  public boolean arrastou;
  /** Geometria da miniatura de um item, fornecida pela tela. */
  public java.util.function.Function<String, int[]> tamanhoMiniatura;

  /** Emblemas exibidos sobre a imagem do item, fornecidos pela tela. */
  public java.util.function.Function<Cosmetics.Item, java.util.List<Selo>> selos;

  /** Emblema textual de um item. */
  public record Selo(String label, int color) {}

  /** Escala fixa da interface. */
  public double escala = 1.5D;

  /**
   * Seconds accumulated by avancar; all the "since" fields are compared against it.
   */
  public double tempo;
  /**
   * Grows with time but is capped at 5 seconds.
   */
  public double abertura;
  /**
   * Ages start high so their animations read as finished until something resets them to 0.
   */
  public double idadeAba = 9;
  public double idadeEspaco = 9;
  public double idadeModal = 9;
  public double idadePrevia = 9;
  /**
   * Starts above both toast limits checked in toastVisivel, so nothing shows at first.
   */
  public double idadeToast = 99;
  public double idadeMomento = 99;
  /**
   * Drawn scroll offset, eased toward rolagemAlvo in avancar.
   */
  public double rolagem;
  public double rolagemAlvo;
  /**
   * Reduced motion: skips the hover delay and the carousel, and makes scroll and highlight jump
   * straight to their targets.
   */
  public boolean reduzido;
  public String toast = "";
  public boolean toastErro;
  public String momentoItem = "";
  public String flashItem = "";
  public double idadeFlash = 99;
  /**
   * Item id to seconds since it was first seen while new; ver inserts at 0 and avancar adds each
   * frame's delta.
   */
  public final Map<String, Double> novoSumindo = new HashMap<>();

  /**
   * Highlight level from 0 to 1 per item id, eased in avancar toward 1 for the ids passed as
   * placed or removed and toward 0 otherwise.
   */
  private final Map<String, Double> realce = new HashMap<>();
  /**
   * Press pulse per id, set to 1.0 by apertou and drained in avancar.
   */
  private final Map<String, Double> clique = new HashMap<>();
  /**
   * Insertion-ordered ids newly seen since the last tirarVistos call.
   */
  private final Set<String> vistosAgora = new LinkedHashSet<>();

  /**
   * Derived models, replaced as a whole by modelo and never edited in place.
   */
  private Map<String, Peca> pecas = Map.of();
  private List<Espaco> espacos = List.of();
  private List<Peca> lista = List.of();
  private List<Conjunto> conjuntos = List.of();
  private List<Salvo> salvos = List.of();
  private List<Pacote> pacotes = List.of();
  private int possuidosTotal;
  private int totalGeral;
  private int novosTotal;
  private Map<Filtro, Integer> contagemFiltro = Map.of();
  /**
   * Preview loadout cache; modelo clears it on every rebuild, previa refills it by key.
   */
  private Cosmetics.Loadout previaCache;
  private String previaChave = "";

  /** Ordem preferida dos espaços; os demais vão ao fim. */
  public static final List<String> ORDEM_ESPACOS = List.of(
      "champions:wings",
      "champions:head",
      "champions:aura",
      "champions:accessory",
      "champions:trail",
      "champions:companion",
      "champions:workshop");

  /**
   * Snapshot and texts compare by identity, the rest by equality, so feeding the same inputs every
   * frame does not force a rebuild. Both sets must be non-null, since equals is called on them and
   * they are copied.
   */
  public void dados(Cosmetics.Snapshot novo, String novoSaldo, Textos novosTextos,
      Set<String> novosFavoritos, Set<String> novasVistas) {
    boolean mudou = novo != snapshot
        || !Objects.equals(novoSaldo, saldo)
        || novosTextos != textos
        || !novosFavoritos.equals(favoritos)
        || !novasVistas.equals(novas);
    snapshot = novo;
    saldo = novoSaldo == null ? "" : novoSaldo;
    textos = novosTextos;
    favoritos = Set.copyOf(novosFavoritos);
    novas = Set.copyOf(novasVistas);
    if (mudou) versao++;
  }

  /** Recebe a vitrine de pacotes. */
  public void pacotes(List<CosmeticBundles.Offer> lista) {
    // A null list counts as empty; an unchanged offer list returns without bumping the version.
    List<CosmeticBundles.Offer> nova = lista == null ? List.of() : List.copyOf(lista);
    if (nova.equals(ofertas)) return;
    ofertas = nova;
    versao++;
  }

  public Cosmetics.Snapshot snapshot() { return snapshot; }
  public String saldo() { return saldo; }
  public Textos textos() { return textos; }
  /**
   * Falls back to an empty loadout before any snapshot arrives.
   */
  public Cosmetics.Loadout aplicado() {
    return snapshot == null ? Cosmetics.Loadout.empty() : snapshot.state().loadout();
  }

  /**
   * Filters, search and tab live in plain fields outside the version, so every method that changes
   * them calls this to force the next rebuild.
   */
  public void tocar() {
    versao++;
  }

  /** Recalcula modelos derivados somente quando a versão mudou. */
  private void modelo() {
    // Skips all work when nothing was touched since the last build.
    if (versaoModelo == versao) return;
    versaoModelo = versao;
    previaCache = null;
    // Without both snapshot and texts no names can be resolved, so every list is emptied instead.
    if (snapshot == null || textos == null) {
      pecas = Map.of();
      espacos = List.of();
      lista = List.of();
      conjuntos = List.of();
      salvos = List.of();
      pacotes = List.of();
      contagemFiltro = Map.of();
      return;
    }

    Cosmetics.Catalog catalogo = snapshot.catalog();
    // Items with no resolved entry get null here and become INDISPONIVEL unless applied.
    Map<String, Cosmetics.ResolvedItem> porId = new HashMap<>();
    for (Cosmetics.ResolvedItem resolvido : snapshot.resolvedItems()) {
      porId.put(resolvido.item().id(), resolvido);
    }
    // Linked map keeps catalog order, the base order before sorting.
    Map<String, Peca> todas = new LinkedHashMap<>();
    for (Cosmetics.Item item : catalogo.items().values()) {
      todas.put(item.id(), peca(item, porId.get(item.id()), catalogo));
    }
    pecas = todas;

    List<Espaco> linhas = new ArrayList<>();
    int espacoPossuidos = 0;
    int espacoTotal = 0;
    int espacoNovos = 0;
    // Counts are per category, scanning all pieces once for each category.
    for (Cosmetics.Category categoria : catalogo.categories().values()) {
      int possuidos = 0;
      int total = 0;
      int novos = 0;
      for (Peca peca : todas.values()) {
        if (!peca.espaco().equals(categoria.id())
            || peca.situacao() == Situacao.INDISPONIVEL) continue;
        total++;
        if (peca.possuida()) possuidos++;
        if (peca.nova()) novos++;
      }
      // Categories with no available pieces get no slot row.
      if (total == 0) continue;
      linhas.add(new Espaco(categoria.id(), rotulo(categoria), categoria.icon(),
          possuidos, total, novos, categoria.enabled()));
      espacoPossuidos += possuidos;
      espacoTotal += total;
      espacoNovos += novos;
    }
    // Example: "champions:head" ranks 1 and sorts before an unlisted id ranked 100; equal ranks
    // sort by label.
    linhas.sort(Comparator.<Espaco>comparingInt(e -> {
      int i = ORDEM_ESPACOS.indexOf(e.id());
      return i < 0 ? 100 : i;
    }).thenComparing(Espaco::rotulo));
    espacos = List.copyOf(linhas);
    possuidosTotal = espacoPossuidos;
    totalGeral = espacoTotal;
    novosTotal = espacoNovos;
    // Keeps the slot choice valid after items or categories disappear.
    if (!espaco.equals(TUDO) && espacos.stream().noneMatch(e -> e.id().equals(espaco))) {
      espaco = TUDO;
    }

    List<Conjunto> grupos = new ArrayList<>();
    for (CosmeticCollections.Collection colecao : CosmeticCollections.read(catalogo)) {
      List<Peca> pecas = new ArrayList<>();
      for (Cosmetics.Item item : colecao.items()) {
        Peca peca = todas.get(item.id());
        if (peca != null) pecas.add(peca);
      }
      // Collections with fewer than two known pieces are dropped.
      if (pecas.size() < 2) continue;
      int possuidas = (int) pecas.stream().filter(Peca::possuida).count();
      boolean emUso = pecas.stream().allMatch(p -> p.situacao() == Situacao.EQUIPADO);
      grupos.add(new Conjunto(colecao.id(),
          nomeConjunto(colecao.id(), colecao.name()), List.copyOf(pecas), possuidas, emUso));
    }
    // Collections in use come first (false sorts before true), then by owned percentage
    // descending, then by name; 3 of 4 owned gives key -75 and sorts before 1 of 2 at -50.
    grupos.sort(Comparator.<Conjunto, Boolean>comparing(c -> !c.emUso())
        .thenComparing(c -> -(c.possuidas() * 100 / Math.max(1, c.pecas().size())))
        .thenComparing(Conjunto::nome));
    conjuntos = List.copyOf(grupos);

    List<Salvo> visuais = new ArrayList<>();
    for (Cosmetics.Preset preset : snapshot.state().presets().values()) {
      List<Peca> pecasSalvo = new ArrayList<>();
      boolean usavel = true;
      for (Map.Entry<String, Cosmetics.Selection> selected
          : preset.loadout().equipment().entrySet()) {
        Peca peca = todas.get(selected.getValue().itemId());
        // Any missing, unowned or slot-mismatched entry makes the preset unusable.
        if (peca == null || !peca.possuida() || !peca.espaco().equals(selected.getKey())) {
          usavel = false;
        }
        // Missing items are left out of the piece list but still mark it unusable.
        if (peca != null) pecasSalvo.add(peca);
      }
      visuais.add(new Salvo(preset, List.copyOf(pecasSalvo),
          usavel && !preset.loadout().equipment().isEmpty()));
    }
    // Case-insensitive by name, with id breaking ties.
    visuais.sort(Comparator.<Salvo, String>comparing(s -> s.preset().name(),
            String.CASE_INSENSITIVE_ORDER).thenComparing(s -> s.preset().id()));
    salvos = List.copyOf(visuais);

    // Pacotes com itens fora do catálogo ficam de fora.
    List<Pacote> vitrine = new ArrayList<>();
    // Locale string such as "pt_BR" chooses the bundle's display name.
    String idioma = textos.local() == null ? "" : textos.local().toString();
    for (CosmeticBundles.Offer oferta : ofertas) {
      List<Peca> deles = new ArrayList<>();
      for (String id : oferta.items()) {
        Peca peca = todas.get(id);
        if (peca != null) deles.add(peca);
      }
      // A bundle is shown only if every item id resolved to a piece.
      if (deles.size() != oferta.items().size()) continue;
      vitrine.add(new Pacote(oferta, oferta.name(idioma), List.copyOf(deles)));
    }
    pacotes = List.copyOf(vitrine);

    // Looked up after pacotes is assigned above, so it sees this rebuild's bundles.
    Pacote noPacote = filtroPacote.isEmpty() ? null : pacote(filtroPacote);
    List<Peca> base = new ArrayList<>();
    String buscaNorm = normal(busca);
    for (Peca peca : todas.values()) {
      // Unavailable items stay hidden unless still equipped.
      if (peca.situacao() == Situacao.INDISPONIVEL && !peca.equipada()) continue;
      // Bundle filter takes precedence over collection filter, which takes precedence over slot;
      // the slot applies only without a search, so a search spans every slot but stays inside a
      // bundle or collection filter.
      if (!filtroPacote.isEmpty()) {
        if (noPacote == null || !noPacote.oferta().items().contains(peca.id())) continue;
      } else if (!filtroConjunto.isEmpty()) {
        if (!filtroConjunto.equals(peca.item().assets().get("collectionId"))) continue;
      } else if (buscaNorm.isEmpty() && !espaco.equals(TUDO)
          && !peca.espaco().equals(espaco)) continue;
      // Matches a normalized substring of localized name, description and raw catalog name.
      if (!buscaNorm.isEmpty() && !normal(peca.nome() + " " + peca.descricao()
          + " " + peca.item().name()).contains(buscaNorm)) continue;
      base.add(peca);
    }
    // Counts are taken before the active filter, so each filter shows how many items it would
    // list.
    Map<Filtro, Integer> contagens = new EnumMap<>(Filtro.class);
    for (Filtro f : Filtro.values()) {
      contagens.put(f, (int) base.stream().filter(pc -> passa(pc, f)).count());
    }
    contagemFiltro = contagens;

    List<Peca> resultado = new ArrayList<>();
    for (Peca peca : base) if (passa(peca, filtro)) resultado.add(peca);
    resultado.sort(comparador(ordem, textos.local()));
    lista = List.copyOf(resultado);
    // Drops a selection whose item left the catalog.
    if (!selecionado.isEmpty() && !todas.containsKey(selecionado)) selecionado = "";
  }

  /**
   * Example: an item not applied and not unlocked, with SHOP access and reason
   * "purchase_required", becomes A_VENDA with its lumen price.
   */
  private Peca peca(Cosmetics.Item item, Cosmetics.ResolvedItem resolvido,
      Cosmetics.Catalog catalogo) {
    Cosmetics.Category categoria = catalogo.categories().get(item.categoryId());
    Cosmetics.Selection selecao = aplicado().equipment().get(item.categoryId());
    boolean aplicada = selecao != null && selecao.itemId().equals(item.id());
    CosmeticsAdmin.ItemPolicy policy = resolvido == null ? null : resolvido.policy();
    GuardaRoupaDados.Info info = GuardaRoupaDados.info(item, policy);
    String motivo = resolvido == null ? "item_unavailable" : resolvido.reason();
    Situacao situacao;
    // Unavailable items that are still applied keep EQUIPADO or OCULTO by visibility, so worn
    // items remain listed.
    if (resolvido == null || !item.enabled() || categoria == null
        || !categoria.enabled() || indisponivel(motivo)) {
      situacao = aplicada
          ? (selecao.visible() ? Situacao.EQUIPADO : Situacao.OCULTO)
          : Situacao.INDISPONIVEL;
    } else if (aplicada && resolvido.unlocked()) {
      situacao = selecao.visible() ? Situacao.EQUIPADO : Situacao.OCULTO;
    } else if (resolvido.unlocked()) {
      situacao = Situacao.POSSUIDO;
    } else if (policy != null && policy.access() == CosmeticsAdmin.AccessMode.SHOP
        && "purchase_required".equals(motivo)) {
      situacao = Situacao.A_VENDA;
    } else {
      situacao = Situacao.BLOQUEADO;
    }
    long preco = policy != null && policy.access() == CosmeticsAdmin.AccessMode.SHOP
        ? policy.priceLumens() : 0L;
    boolean possuida = situacao == Situacao.EQUIPADO || situacao == Situacao.OCULTO
        || situacao == Situacao.POSSUIDO;
    // New marks show only on owned, for-sale or locked items, never on unavailable ones.
    boolean nova = novas.contains(item.id())
        && (possuida || situacao == Situacao.A_VENDA || situacao == Situacao.BLOQUEADO);
    return new Peca(item, nomeItem(item), descricaoItem(item), situacao, info,
        preco, nova, favoritos.contains(item.id()), motivo, aplicada ? selecao : null);
  }

  /**
   * A null reason counts as available; only the listed reasons mark an item unavailable.
   */
  static boolean indisponivel(String motivo) {
    return switch (motivo == null ? "" : motivo) {
      case "provider_not_registered", "provider_unavailable", "item_disabled",
          "category_disabled", "ownership_service_unavailable",
          "permission_service_unavailable", "workshop_whitelist_not_configured",
          "workshop_wardrobe_unavailable", "item_unavailable" -> true;
      default -> false;
    };
  }

  static boolean passa(Peca peca, Filtro filtro) {
    return switch (filtro) {
      case TODOS -> true;
      case POSSUIDOS -> peca.possuida();
      case FALTAM -> !peca.possuida();
      case FAVORITOS -> peca.favorita();
      case EVENTO -> peca.info().evento();
    };
  }

  /**
   * Primary strength ignores case and accents, and id breaks ties so the order is stable. RARIDADE
   * lists highest first; NOVOS sorts by info order descending, then rarity, then name.
   */
  static Comparator<Peca> comparador(Ordem ordem, Locale locale) {
    Collator collator = Collator.getInstance(locale == null ? Locale.ROOT : locale);
    collator.setStrength(Collator.PRIMARY);
    Comparator<Peca> nome = (a, b) -> collator.compare(a.nome(), b.nome());
    nome = nome.thenComparing(Peca::id);
    return switch (ordem) {
      case RARIDADE -> Comparator.<Peca>comparingInt(p -> -p.raridade()).thenComparing(nome);
      case NOVOS -> Comparator.<Peca>comparingInt(p -> -p.info().ordem())
          .thenComparing(p -> -p.raridade()).thenComparing(nome);
      case NOME -> nome;
    };
  }

  /**
   * Decomposes accents and strips the marks, so " Ásas" becomes "asas"; null gives "".
   */
  static String normal(String texto) {
    if (texto == null) return "";
    return Normalizer.normalize(texto, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
  }

  /**
   * Key uses the part after ':', so "champions:wings" becomes
   * "championscore.cosmetics.category.wings"; an id with no colon uses the whole id, and a missing
   * key falls back to the category label.
   */
  private String rotulo(Cosmetics.Category categoria) {
    String id = "championscore.cosmetics.category."
        + categoria.id().substring(categoria.id().indexOf(':') + 1);
    return textos.tem(id) ? textos.t(id) : categoria.label();
  }

  private String nomeConjunto(String id, String fallback) {
    return CosmeticsNomes.resolver(CosmeticsNomes.chaveConjunto(id), fallback, this::doLang);
  }

  private String nomeItem(Cosmetics.Item item) {
    return CosmeticsNomes.resolver(CosmeticsNomes.chaveItem(item.id(), "name"), item.name(),
        this::doLang);
  }

  private String descricaoItem(Cosmetics.Item item) {
    return CosmeticsNomes.resolver(CosmeticsNomes.chaveItem(item.id(), "description"),
        item.description(), this::doLang);
  }

  /**
   * Returns null for missing keys so the resolver uses its fallback text.
   */
  private String doLang(String chave) { return textos.tem(chave) ? textos.t(chave) : null; }

  /**
   * Each of these getters rebuilds first if the version changed.
   */
  public List<Peca> lista() {
    modelo();
    return lista;
  }

  public List<Espaco> espacos() {
    modelo();
    return espacos;
  }

  public List<Conjunto> conjuntos() {
    modelo();
    return conjuntos;
  }

  public List<Salvo> salvos() {
    modelo();
    return salvos;
  }

  public List<Pacote> pacotes() {
    modelo();
    return pacotes;
  }

  /**
   * Does not rebuild; searches the bundles from the last build and returns null when not found.
   */
  public Pacote pacote(String id) {
    for (Pacote pacote : pacotes) if (pacote.id().equals(id)) return pacote;
    return null;
  }

  /** Pacote exibido no carrossel: o selecionado, ou o primeiro da vitrine. */
  public Pacote pacoteAtual() {
    modelo();
    Pacote atual = pacote(pacoteSel);
    return atual == null && !pacotes.isEmpty() ? pacotes.get(0) : atual;
  }

  /** Peça que ocupa a vitrine agora — o centro do carrossel. */
  public Peca pecaCarrossel() {
    Pacote pacote = pacoteAtual();
    if (pacote == null || pacote.pecas().isEmpty()) return null;
    // floorMod keeps the index in range after the bundle shrinks or the index goes negative: index
    // 5 of 3 pieces gives 2, and -1 gives 2.
    return pacote.pecas().get(Math.floorMod(pacotePeca, pacote.pecas().size()));
  }

  /** Muda de pacote na vitrine e zera o compasso do carrossel. */
  public void escolherPacote(String id) {
    // Reselecting the same bundle keeps the carousel where it is; id must be non-null.
    if (id.equals(pacoteSel)) return;
    pacoteSel = id;
    pacotePeca = 0;
    pacoteDesde = tempo;
    idadePrevia = 0;
  }

  /** Foca outra peça do pacote e reinicia o compasso de quem assume o centro. */
  public void pecaPacote(int indice) {
    // No bounds check here; pecaCarrossel wraps the index.
    if (indice == pacotePeca) return;
    pacotePeca = indice;
    pacoteDesde = tempo;
    idadePrevia = 0;
  }

  /** Leva para a coleção mostrando só os itens daquele pacote, limpando os outros filtros. */
  public void verPacote(String id) {
    // Switching tab first resets scroll and hover, then the bundle filter replaces any collection
    // filter or search.
    aba(Aba.COLECAO);
    filtroPacote = id;
    filtroConjunto = "";
    busca = "";
    filtro = Filtro.TODOS;
    idadeEspaco = 0;
    rolagemAlvo = 0;
    rolagem = 0;
    tocar();
  }

  /** Há um momento de pacote em curso. */
  public boolean momentoDePacote() {
    // Set and cleared by screen code; temModal treats it as modal while within the end time.
    return !momentoPacote.isEmpty();
  }

  public Peca peca(String id) {
    modelo();
    return id == null ? null : pecas.get(id);
  }

  public Collection<Peca> todas() {
    modelo();
    return pecas.values();
  }

  public int possuidosTotal() {
    modelo();
    return possuidosTotal;
  }

  public int totalGeral() {
    modelo();
    return totalGeral;
  }

  public int novosTotal() {
    modelo();
    return novosTotal;
  }

  /**
   * Returns 0 for any filter before the first build.
   */
  public int contagem(Filtro filtro) {
    modelo();
    return contagemFiltro.getOrDefault(filtro, 0);
  }

  /**
   * Null while espaco is TUDO or names no listed slot.
   */
  public Espaco espacoAtual() {
    modelo();
    for (Espaco item : espacos) if (item.id().equals(espaco)) return item;
    return null;
  }

  public Conjunto conjunto(String id) {
    for (Conjunto item : conjuntos()) if (item.id().equals(id)) return item;
    return null;
  }

  public Salvo salvo(String id) {
    for (Salvo item : salvos()) if (item.preset().id().equals(id)) return item;
    return null;
  }

  /**
   * Null when the item has no collectionId asset or its collection was dropped for having fewer
   * than two pieces.
   */
  public Conjunto conjuntoDe(Peca peca) {
    if (peca == null) return null;
    String id = peca.item().assets().get("collectionId");
    return id == null ? null : conjunto(id);
  }

  /**
   * The applied hover preview wins over the clicked selection.
   */
  public Peca foco() {
    Peca sobMouse = previaHover.isEmpty() ? null : peca(previaHover);
    if (sobMouse != null) return sobMouse;
    return selecionado.isEmpty() ? null : peca(selecionado);
  }

  /** Loadout efetivamente renderizado por hover, conjunto/salvo ou tinta em teste. */
  public Cosmetics.Loadout previa() {
    // Builds the preview per tab, then reuses the cached loadout when the choice key and the
    // applied loadout object are unchanged, so the renderer keeps getting the same instance.
    modelo();
    Cosmetics.Loadout real = aplicado();
    Map<String, Cosmetics.Selection> eq = null;
    String chaveEscolha;
    switch (aba) {
      case CONJUNTOS -> {
        Conjunto conjunto = conjunto(conjuntoSel);
        // Piece count is part of the key so a rebuilt collection refreshes the preview.
        chaveEscolha = "c:" + conjuntoSel + ":"
            + (conjunto == null ? 0 : conjunto.pecas().size());
        if (conjunto != null) {
          eq = new LinkedHashMap<>(real.equipment());
          for (Peca peca : conjunto.pecas()) {
            // Previewable collection pieces replace the applied item of their slot, visible and
            // without tint.
            if (peca.previavel()) eq.put(peca.espaco(), new Cosmetics.Selection(peca.id(), true, null));
          }
        }
      }
      case SALVOS -> {
        Salvo salvo = salvo(salvoSel);
        chaveEscolha = "s:" + salvoSel;
        if (salvo != null) {
          // A saved preset replaces the whole loadout, dropping entries whose item is unknown or
          // unavailable.
          eq = new LinkedHashMap<>();
          for (Map.Entry<String, Cosmetics.Selection> entrada
              : salvo.preset().loadout().equipment().entrySet()) {
            Peca peca = peca(entrada.getValue().itemId());
            if (peca != null && peca.previavel()) eq.put(entrada.getKey(), entrada.getValue());
          }
        }
      }
      case VISUAL -> {
        // Leaves eq null, so the applied loadout itself is shown.
        chaveEscolha = "v";
      }
      case PACOTES -> {
        // A peça em foco no carrossel vai para a prévia.
        Peca item = pecaCarrossel();
        chaveEscolha = "k:" + (item == null ? "" : item.id());
        if (item != null && item.previavel()) {
          Cosmetics.Selection nova = new Cosmetics.Selection(item.id(), true, null);
          // When the same selection is already applied, eq stays null and the real loadout is
          // returned.
          if (!nova.equals(real.equipment().get(item.espaco()))) {
            eq = new LinkedHashMap<>(real.equipment());
            eq.put(item.espaco(), nova);
          }
        }
      }
      default -> {
        Peca item = foco();
        // corEmTeste is in the key so changing the test tint refreshes the preview.
        chaveEscolha = "p:" + (item == null ? "" : item.id()) + ":" + corEmTeste;
        if (item != null && item.previavel()) {
          Cosmetics.Selection atual = real.equipment().get(item.espaco());
          // Only the applied item keeps a tint: the applied one when no test is running, none for
          // an empty test, otherwise the test value; an item that is not applied previews
          // untinted.
          String tinta = atual != null && atual.itemId().equals(item.id())
              ? (corEmTeste == null ? atual.tint() : (corEmTeste.isEmpty() ? null : corEmTeste))
              : null;
          Cosmetics.Selection nova = new Cosmetics.Selection(item.id(), true,
              item.item().tintable() ? tinta : null);
          if (!nova.equals(atual)) {
            eq = new LinkedHashMap<>(real.equipment());
            eq.put(item.espaco(), nova);
          }
        }
      }
    }
    // Identity of the applied loadout makes a new snapshot's loadout give a new key.
    String chave = chaveEscolha + "|" + System.identityHashCode(real);
    if (previaCache != null && chave.equals(previaChave)) return previaCache;
    previaChave = chave;
    previaCache = eq == null ? real : new Cosmetics.Loadout(eq);
    return previaCache;
  }

  public void aba(Aba nova) {
    // Reselecting the current tab resets nothing.
    if (aba == nova) return;
    aba = nova;
    idadeAba = 0;
    rolagemAlvo = 0;
    rolagem = 0;
    digitando = false;
    previaHover = "";
    sobMouse = "";
    // Entering a tab with an invalid choice picks its first collection, preset or bundle when one
    // exists.
    if (nova == Aba.CONJUNTOS && conjunto(conjuntoSel) == null && !conjuntos().isEmpty()) {
      conjuntoSel = conjuntos().get(0).id();
    }
    if (nova == Aba.SALVOS && salvo(salvoSel) == null && !salvos().isEmpty()) {
      salvoSel = salvos().get(0).preset().id();
    }
    if (nova == Aba.PACOTES) {
      if (pacote(pacoteSel) == null && !pacotes().isEmpty()) pacoteSel = pacotes().get(0).id();
      // Reinicia o compasso do carrossel.
      pacoteDesde = tempo;
    }
    idadePrevia = 0;
  }

  public void espaco(String id) {
    // Moves to the collection tab first, which also resets scroll and hover.
    aba(Aba.COLECAO);
    // Returns early only when the slot is unchanged and no collection or package filter or search
    // is active.
    if (espaco.equals(id) && filtroConjunto.isEmpty() && filtroPacote.isEmpty() && busca.isEmpty()) return;
    espaco = id;
    filtroConjunto = "";
    filtroPacote = "";
    busca = "";
    digitando = false;
    idadeEspaco = 0;
    rolagemAlvo = 0;
    rolagem = 0;
    tocar();
  }

  /**
   * Same filter does nothing; otherwise scroll resets and the list rebuilds.
   */
  public void filtro(Filtro novo) {
    if (filtro == novo) return;
    filtro = novo;
    idadeEspaco = 0;
    rolagemAlvo = 0;
    rolagem = 0;
    tocar();
  }

  public void proximaOrdem() {
    // Cycles RARIDADE, NOVOS, NOME and back, keeping the scroll position.
    ordem = Ordem.values()[(ordem.ordinal() + 1) % Ordem.values().length];
    idadeEspaco = 0;
    tocar();
  }

  public void busca(String novo) {
    if (novo.equals(busca)) return;
    // Stored text is capped at 40 characters; null input is not accepted.
    busca = novo.length() > 40 ? novo.substring(0, 40) : novo;
    rolagemAlvo = 0;
    rolagem = 0;
    // Caps the transition age at ESPERA_HOVER instead of resetting it to 0.
    idadeEspaco = Math.min(idadeEspaco, ESPERA_HOVER);
    tocar();
  }

  /**
   * Shows one collection in the collection tab, clearing bundle filter, search and filter.
   */
  public void verConjunto(String id) {
    aba(Aba.COLECAO);
    filtroConjunto = id;
    filtroPacote = "";
    busca = "";
    filtro = Filtro.TODOS;
    idadeEspaco = 0;
    rolagemAlvo = 0;
    rolagem = 0;
    tocar();
  }

  public void selecionar(String id) {
    // A new selection resets the tint test and flags the focus change; ver runs either way.
    if (!id.equals(selecionado)) {
      selecionado = id;
      idadePrevia = 0;
      corEmTeste = null;
      trocouFoco = true;
    }
    ver(id);
  }

  /**
   * Marks a new item as seen only once, starting its fade at 0 and queuing it for tirarVistos.
   */
  public void ver(String id) {
    Peca peca = peca(id);
    if (peca != null && peca.nova() && !novoSumindo.containsKey(id)) {
      novoSumindo.put(id, 0D);
      vistosAgora.add(id);
    }
  }

  /**
   * Returns a copy of the queued ids and empties the queue.
   */
  public Set<String> tirarVistos() {
    Set<String> saida = new LinkedHashSet<>(vistosAgora);
    vistosAgora.clear();
    return saida;
  }

  /**
   * Null text shows as empty; resetting the age restarts the display window.
   */
  public void toast(String texto, boolean erro) {
    toast = texto == null ? "" : texto;
    toastErro = erro;
    idadeToast = 0;
  }

  public void flash(String id) {
    flashItem = id;
    idadeFlash = 0;
  }

  /**
   * Non-finite or negative deltas count as 0 and long stalls advance at most 0.25 s; colocado and
   * desequipado must be non-null, empty meaning none.
   */
  public void avancar(double delta, String colocado, String desequipado) {
    if (!Double.isFinite(delta) || delta < 0) delta = 0;
    delta = Math.min(0.25, delta);
    tempo += delta;
    abertura = Math.min(5.0, abertura + delta);
    idadeAba += delta;
    idadeEspaco += delta;
    idadeModal += delta;
    idadePrevia += delta;
    idadeToast += delta;
    idadeMomento += delta;
    idadeFlash += delta;
    double passo = delta;
    // Copied into passo because the lambda cannot capture the reassigned delta.
    novoSumindo.replaceAll((id, dados) -> dados + passo);

    // "item:abc" yields "abc"; any other target yields "".
    String hover = sobMouse.startsWith("item:") ? sobMouse.substring(5) : "";
    // Raw target changes restart the hover timer.
    if (!hover.equals(previaHoverAlvo)) {
      previaHoverAlvo = hover;
      hoverDesde = tempo;
    }
    // Leaving an item clears the preview at once; a new item applies after 0.12 s of steady hover,
    // or at once in reduced motion. Entering at tempo 2.00 applies once tempo reaches 2.12.
    if (!hover.equals(previaHover)
        && (hover.isEmpty() || tempo - hoverDesde >= ESPERA_HOVER || reduzido)) {
      Peca antes = foco();
      previaHover = hover;
      if (!hover.isEmpty()) {
        if (!hover.equals(selecionado)) corEmTeste = null;
        // Hovering also moves the selection, so it follows the pointer.
        selecionado = hover;
        ver(hover);
      }
      Peca depois = foco();
      // Only a real change of focused item resets the preview age.
      if (depois != null && (antes == null || !antes.id().equals(depois.id()))) {
        idadePrevia = 0;
        trocouFoco = true;
      }
    }

    // Sem modal, pausa ou movimento reduzido, a vitrine avança para a próxima peça.
    if (aba == Aba.PACOTES && !pausaCarrossel && !reduzido && !temModal()) {
      Pacote pacote = pacoteAtual();
      // Advances one piece, wrapping, once 1.8 s have passed and the bundle has more than one
      // piece.
      if (pacote != null && pacote.pecas().size() > 1
          && tempo - pacoteDesde >= CARROSSEL) {
        pacotePeca = Math.floorMod(pacotePeca + 1, pacote.pecas().size());
        pacoteDesde = tempo;
        idadePrevia = 0;
      }
    }

    // Exponential easing: at 1/60 s per frame about 26% of the remaining gap closes each frame.
    rolagem = reduzido ? rolagemAlvo : rolagem + (rolagemAlvo - rolagem)
        * (1 - Math.exp(-delta * 18));
    // Snaps when within 0.3 so the easing ends instead of creeping.
    if (Math.abs(rolagem - rolagemAlvo) < 0.3) rolagem = rolagemAlvo;

    // Eases every known highlight plus the two ids passed this frame; at 1/60 s each step covers
    // about 22% of the gap.
    Set<String> ids = new HashSet<>(realce.keySet());
    if (!colocado.isEmpty()) ids.add(colocado);
    if (!desequipado.isEmpty()) ids.add(desequipado);
    for (String id : ids) {
      double alvo = id.equals(colocado) || id.equals(desequipado) ? 1.0 : 0.0;
      double atual = realce.getOrDefault(id, 0.0);
      double novo = atual + (alvo - atual) * (reduzido ? 1.0
          : 1.0 - Math.exp(-delta * 15));
      // Faded highlights are removed so the map stays small.
      if (novo < 0.001 && alvo == 0.0) realce.remove(id);
      else realce.put(id, novo);
    }
    Iterator<Map.Entry<String, Double>> pulsos = clique.entrySet().iterator();
    while (pulsos.hasNext()) {
      Map.Entry<String, Double> pulso = pulsos.next();
      // Drains the pulse so it lasts about 45 ms; at 1/60 s it drops about 0.37 per frame and is
      // gone after three frames.
      pulso.setValue(pulso.getValue() - delta / 0.045);
      if (pulso.getValue() <= 0) pulsos.remove();
    }
  }

  /**
   * Raw hover target last seen, kept apart from previaHover, which is applied only after the
   * delay.
   */
  private String previaHoverAlvo = "";

  public double realce(String id) {
    return realce.getOrDefault(id, 0.0);
  }

  /**
   * Clamped to 0..1; ids without a pulse give 0.
   */
  public double clique(String id) {
    return Math.max(0, Math.min(1, clique.getOrDefault(id, 0.0)));
  }

  public void apertou(String id) {
    clique.put(id, 1.0);
  }

  /**
   * A running purchase or bundle moment also counts as modal, which stops the carousel.
   */
  public boolean temModal() {
    return modal != Modal.NENHUM || momento();
  }

  /** Resultado de compra ou momento de pacote ainda em exibição. */
  public boolean momento() {
    // Shown while an item or bundle moment is set and its age is below the scene's end time.
    return (!momentoItem.isEmpty() || !momentoPacote.isEmpty())
        && idadeMomento < GuardaRoupaScene.momentoFim(this);
  }

  public boolean toastVisivel() {
    // Error toasts stay 6 seconds, others 3.2 seconds.
    return !toast.isEmpty() && (toastErro ? idadeToast < 6 : idadeToast < 3.2);
  }
}
