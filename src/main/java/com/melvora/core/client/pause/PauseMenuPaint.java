package com.melvora.core.client.pause;

import com.melvora.core.client.ChampionsPresentationTheme;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Pintura do pause menu: primitivas sobre o GuiGraphics, alpha em pilha, translação em pilha, e todo texto passando
 * pela lente de apresentação do tema.
 */
public final class PauseMenuPaint {

  // ---- paleta de tinta (ARGB) ------------------------------------------------------------------------------------
  public static final int GOLD = 0xFFEBC568;
  public static final int CYAN = 0xFF94CFE2;
  public static final int TEXT = 0xFFE4EDF3;
  public static final int MUTED = 0xFF8C9DAC;
  public static final int SALMAO = 0xFFEB9B7D;
  public static final int INK = 0xFF0B1218;
  public static final int KEY = 0xD5192937;

  // ---- caches finitas, invalidadas quando a fonte do tema muda ---------------------------------------------------
  private static final Map<String, Integer> WIDTHS = new HashMap<>();
  private static final Map<String, String> FITS = new HashMap<>();
  private static final Map<String, Boolean> TEXTURES = new HashMap<>();
  private static final Map<String, ItemStack> ITEMS = new HashMap<>();
  private static ResourceLocation cachedFont;

  public final GuiGraphics g;
  public final Font font;

  private float alpha = 1F;
  private final float[] alphas = new float[48];
  private int alphaDepth;
  public int offX;
  public int offY;
  private final int[] offsets = new int[96];
  private int offsetDepth;

  public PauseMenuPaint(GuiGraphics graphics, Minecraft minecraft) {
    g = graphics;
    font = minecraft.f_91062_;
    // Invalida as caches de medida se a fonte ativa do tema mudou; o limite de tamanho evita crescimento sem fim.
    ResourceLocation current = ChampionsPresentationTheme.text(Component.m_237119_()).m_7383_().m_131192_();
    if (!current.equals(cachedFont)) {
      cachedFont = current;
      WIDTHS.clear();
      FITS.clear();
    }
    if (WIDTHS.size() > 4096) WIDTHS.clear();
    if (FITS.size() > 4096) FITS.clear();
  }

  // ---- camadas: alpha e translação em pilha ----------------------------------------------------------------------

  /** Multiplica o alpha global das operações seguintes até o pop. */
  public void pushAlpha(float multiplier) { alphas[alphaDepth++] = alpha; alpha *= Math.max(0F, Math.min(1F, multiplier)); }
  public void popAlpha() { alpha = alphas[--alphaDepth]; }
  public float alpha() { return alpha; }

  public int a(int argb) {
    if (alpha >= 0.999F) return argb;
    return (Math.round(((argb >>> 24) & 0xFF) * alpha) << 24) | (argb & 0x00FFFFFF);
  }

  public void translate(int dx, int dy) {
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(dx, dy, 0);
    offsets[offsetDepth++] = offX;
    offsets[offsetDepth++] = offY;
    offX += dx;
    offY += dy;
  }

  public void untranslate() {
    offY = offsets[--offsetDepth];
    offX = offsets[--offsetDepth];
    g.m_280168_().m_85849_();
  }

  // ---- helpers de cor --------------------------------------------------------------------------------------------

  public static int alpha(int c, float opacity) {
    return (Math.round(Math.max(0F, Math.min(1F, opacity)) * 255) << 24) | (c & 0x00FFFFFF);
  }

  public static int mix(int from, int to, float t) {
    t = Math.max(0F, Math.min(1F, t));
    int alphaOut = Math.round(((from >>> 24) * (1 - t)) + ((to >>> 24) * t));
    int red = Math.round((((from >> 16) & 0xFF) * (1 - t)) + (((to >> 16) & 0xFF) * t));
    int green = Math.round((((from >> 8) & 0xFF) * (1 - t)) + (((to >> 8) & 0xFF) * t));
    int blue = Math.round(((from & 0xFF) * (1 - t)) + ((to & 0xFF) * t));
    return (alphaOut << 24) | (red << 16) | (green << 8) | blue;
  }

  // ---- primitivas vetoriais --------------------------------------------------------------------------------------

  public void fill(int x0, int y0, int x1, int y1, int argb) {
    if (x1 <= x0 || y1 <= y0) return;
    int c = a(argb);
    if (c >>> 24 == 0) return;
    g.m_280509_(x0, y0, x1, y1, c);
  }

  /** Gradiente vertical (topo → base). */
  public void gradient(int x0, int y0, int x1, int y1, int top, int bottom) {
    if (x1 <= x0 || y1 <= y0) return;
    int topColor = a(top);
    int bottomColor = a(bottom);
    if (topColor >>> 24 == 0 && bottomColor >>> 24 == 0) return;
    g.m_280024_(x0, y0, x1, y1, topColor, bottomColor);
  }

  /** Placa com os cantos superior-esquerdo e inferior-direito cortados em diagonal. */
  public void plate(int x, int y, int w, int h, int cut, int color) {
    if (w <= 0 || h <= 0) return;
    cut = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
    fill(x, y + cut, x + w, y + h - cut, color);
    for (int i = 0; i < cut; i++) {
      fill(x + cut - i, y + i, x + w, y + i + 1, color);
      fill(x, y + h - i - 1, x + w - cut + i, y + h - i, color);
    }
  }

  /** Painel de conteúdo: placa escura, filete tint no topo e entalhe tint no canto superior-esquerdo. */
  public void panel(int x, int y, int w, int h, int tint, float opacity) {
    if (opacity <= 0F || w <= 0 || h <= 0) return;
    plate(x, y, w, h, 4, alpha(0x101B27, 0.94F * opacity));
    fill(x + 8, y, x + w - 4, y + 1, alpha(tint, 0.24F * opacity));
    fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alpha(tint, 0.60F * opacity));
    fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alpha(tint, 0.72F * opacity));
  }

  /**
   * Botão: placa cuja cor acompanha o hover, com barra inferior que se enche de tint conforme o hover (0..1) e fica
   * cheia quando selecionado.
   */
  public void button(int x, int y, int w, int h, float hover, boolean selected, boolean enabled, int tint) {
    int face = enabled ? mix(0xD5192937, 0xF02B4253, hover) : 0x90131F2A;
    int selectedFace = tint == GOLD ? 0xED302D25 : 0xED253A49;
    plate(x, y, w, h, Math.min(4, h / 3), selected ? selectedFace : face);
    int accent = selected ? tint : mix(0xFF425562, tint, hover);
    if (selected || hover > 0.01F) {
      int rail = Math.max(0, w - 8);
      fill(x + 3, y + h - 2, x + 3 + Math.round(rail * (selected ? 1F : hover)), y + h - 1, alpha(accent, selected ? 0.95F : hover * 0.75F));
      fill(x + 2, y + 4, x + 3, y + h - 4, alpha(accent, selected ? 0.9F : hover * 0.5F));
      // Brilho na ponta da barra do hover.
      if (enabled && hover > 0.02F && w > 28) {
        int tip = x + 3 + Math.round(rail * hover);
        fill(Math.max(x + 3, tip - 5), y + h - 3, tip, y + h - 1, alpha(accent, 0.30F * hover));
      }
    }
  }

  /** Contorno de foco para navegação por teclado, seguindo os cantos cortados da placa. */
  public void focusRing(int x, int y, int w, int h, int cut, int color) {
    int radius = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
    fill(x + radius, y, x + w, y + 1, color);
    fill(x, y + h - 1, x + w - radius, y + h, color);
    fill(x, y + radius, x + 1, y + h, color);
    fill(x + w - 1, y, x + w, y + h - radius, color);
    for (int i = 1; i < radius; i++) {
      fill(x + radius - i, y + i, x + radius - i + 1, y + i + 1, color);
      fill(x + w - radius + i - 1, y + h - i - 1, x + w - radius + i, y + h - i, color);
    }
  }

  /** Uma tecla do teclado: placa escura com o rótulo. Devolve a largura ocupada (com pad). */
  public int keycap(String key, int x, int y) {
    int kw = width(key) + 6;
    plate(x, y, kw, 12, 2, KEY);
    text(key, x + 3, y + 2, MUTED, false);
    return kw;
  }

  // ---- texto: toda mensagem exibida passa pela lente da apresentação --------------------------------------------

  public static Component themed(String s) { return ChampionsPresentationTheme.text(Component.m_237113_(s)); }

  public int width(String s) {
    if (s == null || s.isEmpty()) return 0;
    Integer cached = WIDTHS.get(s);
    if (cached != null) return cached;
    int w = font.m_92852_(themed(s));
    WIDTHS.put(s, w);
    return w;
  }

  public void text(String s, int x, int y, int argb, boolean shadow) {
    if (s == null || s.isEmpty()) return;
    int c = a(argb);
    if (((c >>> 24) & 0xFF) < 5) return;             // alpha quase nulo: não desenha
    g.m_280614_(font, themed(s), x, y, c, shadow);
  }

  public void textCentered(String s, float cx, int y, int argb) {
    text(s, Math.round(cx - width(s) / 2F), y, argb, false);
  }

  public void textRight(String s, int rightX, int y, int argb) {
    text(s, rightX - width(s), y, argb, false);
  }

  /** Trunca com reticências sem estourar a largura. */
  public String fit(String s, int w) {
    if (s == null || s.isEmpty()) return "";
    if (width(s) <= w) return s;
    String key = w + "\u0000" + s;
    String cached = FITS.get(key);
    if (cached != null) return cached;
    String t = s;
    while (t.codePointCount(0, t.length()) > 1 && width(t + "…") > w) t = t.substring(0, t.offsetByCodePoints(t.length(), -1));
    String out = width("…") > w ? "" : t + "…";
    FITS.put(key, out);
    return out;
  }

  /**
   * Quebra por palavras em no máximo {@code maxLines}; se sobrar texto, a última linha termina em reticências.
   * Cada linha já sai cabendo na largura.
   */
  public List<String> wrap(String s, int w, int maxLines) {
    List<String> out = new ArrayList<>();
    if (s == null || maxLines <= 0) return out;
    String[] parts = s.trim().isEmpty() ? new String[0] : s.trim().split("\\s+");
    String linha = "";
    int i = 0;
    for (; i < parts.length; i++) {
      String candidate = linha.isEmpty() ? parts[i] : linha + " " + parts[i];
      if (width(candidate) <= w) {
        linha = candidate;
      } else {
        if (!linha.isEmpty()) out.add(linha);
        linha = parts[i];
        if (out.size() == maxLines) break;
      }
    }
    if (out.size() < maxLines && !linha.isEmpty()) { out.add(linha); i = parts.length; }
    if (i < parts.length && !out.isEmpty()) out.set(out.size() - 1, fit(out.get(out.size() - 1) + " …", w));
    while (out.size() > maxLines) out.remove(out.size() - 1);
    out.replaceAll(line -> fit(line, w));
    return out;
  }

  // ---- glyphs: atlas com fatias nomeadas, tintura via shader -----------------------------------------------------

  /** Glyph do atlas: célula 16x16 desenhada em escala (1 = 16px, 2 = 32px). */
  public void glyph(String name, int x, int y, int argb, int scale) {
    int[] cell = PauseMenuGlyphs.cell(name);
    if (cell == null) return;
    int c = a(argb);
    float ca = ((c >>> 24) & 0xFF) / 255F;
    if (ca <= 0.01F) return;
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShaderColor(((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F, ca);
    try {
      g.m_280411_(PauseMenuGlyphs.ATLAS, x, y, 16 * scale, 16 * scale, cell[0], cell[1], 16, 16, PauseMenuGlyphs.width(), PauseMenuGlyphs.height());
    } finally {
      RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
      RenderSystem.disableBlend();
    }
  }

  /** Textura com alpha; ausente → nada. */
  public void texture(String spec, int x, int y, int w, int h) {
    ResourceLocation id = texture(spec);
    if (id == null) return;
    float ca = alpha;
    if (ca <= 0.01F) return;
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShaderColor(1F, 1F, 1F, ca);
    try {
      g.m_280411_(id, x, y, w, h, 0, 0, 1, 1, 1, 1);   // região 1x1 = textura esticada
    } finally {
      RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
      RenderSystem.disableBlend();
    }
  }

  /** Ícone por referência ({@code glyph:}, {@code item:} ou textura), centrado na caixa. */
  public void icon(String spec, int x, int y, int boxSize, int argb, float opacity) {
    if (spec == null || spec.isEmpty()) return;
    pushAlpha(opacity);
    try {
      if (spec.startsWith("glyph:")) {
        int scale = boxSize >= 30 ? 2 : 1;             // caixa grande usa escala 2 (32px)
        glyph(spec.substring(6), x + Math.round((boxSize - 16F * scale) / 2F), y + Math.round((boxSize - 16F * scale) / 2F), argb, scale);
        return;
      }
      int iconSize = boxSize >= 30 ? 32 : 16;
      int ox = x + Math.round((boxSize - iconSize) / 2F);
      int oy = y + Math.round((boxSize - iconSize) / 2F);
      if (spec.startsWith("item:")) {
        item(spec.substring(5), ox, oy, iconSize);
        return;
      }
      texture(spec, ox, oy, iconSize, iconSize);
    } finally {
      popAlpha();
    }
  }

  private void item(String id, int x, int y, int size) {
    if (alpha < 0.5F) return;
    ItemStack stack = ITEMS.computeIfAbsent(id, key -> {
      ResourceLocation rl = ResourceLocation.m_135820_(key);
      Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
      return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    });
    if (stack.m_41619_()) return;
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(x, y, 0);
    if (size != 16) g.m_280168_().m_85841_(size / 16F, size / 16F, 1F);  // escala o item de 16px para o tamanho pedido
    g.m_280480_(stack, 0, 0);
    g.m_280168_().m_85849_();
  }

  private static ResourceLocation texture(String spec) {
    if (spec == null || spec.isEmpty()) return null;
    ResourceLocation id = ResourceLocation.m_135820_(spec);
    if (id == null) return null;
    Boolean exists = TEXTURES.computeIfAbsent(spec,
        key -> Minecraft.m_91087_().m_91098_().m_213713_(id).isPresent());
    return exists ? id : null;
  }
}
