package com.melvora.core.client.ui;

import com.melvora.core.api.portal.ItemDetailLine;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Miolo compartilhado da inspeção de item do {@code /ah details}.
 *
 * <p>A cadeia de {@link Source fontes} registradas devolve as linhas do item;
 * sem nenhuma, a tooltip do Minecraft vira o último recurso. Um {@link Look}
 * opcional desenha o item em 3D. Cache de 1s por item; falha de fonte ou de
 * look vira aviso único e o painel segue.
 */
public final class MarketItemDetails {

    private MarketItemDetails() {}

    /**
     * Fonte de linhas registrada por mod. Devolve as linhas, ou {@code null}
     * pra passar a vez; exceção vira aviso e cai na próxima.
     */
    @FunctionalInterface
    public interface Source {
        List<ItemDetailLine> lines(ItemStack stack, boolean complete);
    }

    /**
     * Render 3D do item. {@code draw} devolve NONE, DRAWN ou LOADING;
     * {@code has} confirma se o look cobre o item.
     */
    public interface Look {

        /** Nada desenhado. */
        int NONE = 0;

        /** Plugin desenhou. */
        int DRAWN = 1;

        /** Plugin ainda montando. */
        int LOADING = 2;

        int draw(GuiGraphics g, ItemStack stack,
                 float left, float top, float right, float bottom,
                 float yPos, float partialTick);

        /** Se o look cobre o item. */
        default boolean has(ItemStack stack) {
            return true;
        }

        /** O painel entrou ({@code true}) ou saiu ({@code false}) de um empréstimo do jogador. */
        default void lent(Player player, boolean on) {
        }
    }

    /** id → fonte, na ordem de registro; o mesmo id substitui. */
    private static final Map<String, Source> SOURCES = new LinkedHashMap<>();
    /**
     * Volatile, so look() needs no lock. Each reader copies it once into a local, so one call
     * never sees two different looks.
     */
    private static volatile Look look;
    private static final Set<String> WARNED = new HashSet<>();

    /**
     * Entries go away once their stack is no longer referenced elsewhere. Every access is inside
     * synchronized(CACHE).
     */
    private static final Map<ItemStack, Cached> CACHE = new WeakHashMap<>();
    private static final long REFRESH_MS = 1_000L;

    static final int LORE = -4602673;
    static final int SECTION = -7024670;
    static final int GOOD = -7414900;
    static final int WARN = -1325720;
    static final int BAD = -25972;

    private record Cached(List<ItemDetailLine> lines, boolean complete,
                          boolean shift, String language, long at) {
    }

    /** Registra (ou substitui, no mesmo id) uma fonte; {@code null} tira. Limpa o cache. */
    public static synchronized void source(String id, Source source) {
        // A null or blank id is ignored, so nothing is registered and the cache stays.
        if (id == null || id.isBlank()) {
            return;
        }
        if (source == null) {
            SOURCES.remove(id);
        } else {
            SOURCES.put(id, source);
        }
        // lines() never holds CACHE while it takes the class lock, so nesting the locks here
        // cannot deadlock with it. Clearing the cache makes the next read use the new chain.
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** Instala o render 3D ({@code null} tira) e zera o cache. */
    public static void look(Look value) {
        look = value;
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    public static boolean hasLook() {
        return look != null;
    }

    /** Se o look instalado cobre o item; falha vira aviso e {@code false}. */
    static boolean hasLook(ItemStack stack) {
        Look current = look;
        if (current == null || stack == null || stack.m_41619_()) {
            return false;
        }
        try {
            return current.has(stack);
        } catch (RuntimeException | LinkageError failure) {
            warn("look.has", failure);
            return false;
        }
    }

    /**
     * Linhas pro inspecionar, com cache de 1s por item (invalidado por shift,
     * idioma e {@code complete}).
     */
    static List<ItemDetailLine> lines(ItemStack stack, boolean complete) {
        if (stack == null || stack.m_41619_()) {
            return List.of();
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean shift = Screen.m_96638_();
        String language = mc.m_91102_() == null ? "" : mc.m_91102_().m_264236_();
        long now = System.currentTimeMillis();
        synchronized (CACHE) {
            Cached c = CACHE.get(stack);
            // A hit needs the same complete flag, shift state and language, and an age under 1000
            // ms. For example, an entry stored at 10_000 is served until 10_999.
            if (c != null && c.complete == complete && c.shift == shift
                    && c.language.equals(language) && now - c.at < REFRESH_MS) {
                return c.lines;
            }
        }
        // Computed outside the lock so a slow source never blocks other readers. Two threads may
        // compute the same stack; the last put wins.
        List<ItemDetailLine> rows = compute(stack, complete);
        synchronized (CACHE) {
            CACHE.put(stack, new Cached(rows, complete, shift, language, now));
        }
        return rows;
    }

    /** Deriva fresca (cache fora): primeira fonte não-nula vence; {@code tooltip} é o último resto. */
    private static List<ItemDetailLine> compute(ItemStack stack, boolean complete) {
        List<ItemDetailLine> out = null;
        List<Map.Entry<String, Source>> sources;
        // Copies the chain under the same lock as source(). Sources then run unlocked, and a
        // registration made meanwhile cannot disturb this loop.
        synchronized (MarketItemDetails.class) {
            sources = new ArrayList<>(SOURCES.entrySet());
        }
        for (Map.Entry<String, Source> s : sources) {
            try {
                // A throwing source is logged once and treated like null, so the next source gets
                // its turn.
                out = s.getValue().lines(stack, complete);
            } catch (RuntimeException | LinkageError failure) {
                warn(s.getKey(), failure);
                out = null;
            }
            if (out != null) {
                break;
            }
        }
        if (out == null) {
            // A non-complete request with no source answer returns empty, without the durability
            // row.
            if (!complete) {
                return List.of(); // tooltip só entra no pedido completo
            }
            try {
                out = tooltip(stack);
            } catch (RuntimeException | LinkageError failure) {
                warn("tooltip", failure);
                out = List.of();
            }
        }
        // Copied because a source's list may be immutable and durability() appends to it. The
        // final copyOf gives every cache hit a read-only list.
        List<ItemDetailLine> rows = new ArrayList<>(out);
        durability(stack, rows);
        return List.copyOf(ItemDetailLine.tidy(rows));
    }

    /**
     * Fallback universal: a tooltip do vanilla, sem o nome (a primeira linha).
     * Advanced segue a opção de tooltips avançadas.
     */
    static List<ItemDetailLine> tooltip(ItemStack stack) {
        Minecraft mc = Minecraft.m_91087_();
        TooltipFlag.Default d = mc.f_91066_ != null && mc.f_91066_.f_92125_
                ? TooltipFlag.Default.f_256730_ : TooltipFlag.Default.f_256752_;
        List<Component> tip = stack.m_41651_(mc.f_91074_, d);
        return rows(tip.size() <= 1 ? List.of() : tip.subList(1, tip.size()));
    }

    /**
     * Componentes → linhas: linha em branco vira espaço, cabeçalho de
     * modificadores vira seção, o resto vira texto com a cor da linha.
     */
    static List<ItemDetailLine> rows(List<Component> tip) {
        List<ItemDetailLine> out = new ArrayList<>();
        for (Component c : tip) {
            if (c == null) {
                continue;
            }
            String text = ItemDetailLineText.plain(c.getString());
            if (text.isBlank()) {
                out.add(ItemDetailLine.gap());
                continue;
            }
            if (header(c)) {
                out.add(ItemDetailLine.section(text.strip(), SECTION));
                continue;
            }
            int color = color(c);
            out.add(ItemDetailLine.text(text, color == 0 ? 0 : color));
        }
        return out;
    }

    /** Cabeçalho de modificadores: translate {@code item.modifiers.*} no nó, ou num filho com o mesmo texto. */
    static boolean header(Component c) {
        // A child only counts when its text is the whole line, so a modifier fragment inside a
        // longer line stays as plain text.
        if (c.m_214077_() instanceof TranslatableContents t && t.m_237508_().startsWith("item.modifiers.")) {
            return true;
        }
        for (Component s : c.m_7360_()) {
            if (s.m_214077_() instanceof TranslatableContents t
                    && t.m_237508_().startsWith("item.modifiers.")
                    && c.getString().strip().equals(s.getString().strip())) {
                return true;
            }
        }
        return false;
    }

    /** Paleta legacy do vanilla por código de cor hex ({@code §0}..{@code §f}). */
    private static final int[] LEGACY = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };

    /**
     * Cor de uma linha: a primeira cor de estilo num trecho com texto, senão
     * o primeiro código legacy. Sem cor = 0; cor escura demais (luma &lt; 70)
     * vira {@link #LORE}.
     */
    static int color(Component c) {
        int[] color = {-1}; // -1 = nenhuma cor achada ainda
        // The first non-blank segment with a style colour wins. Returning Optional.empty() keeps
        // the walk going, but later colours are ignored.
        c.m_7451_((style, text) -> {
            if (color[0] < 0 && !text.isBlank() && style.m_131135_() != null) {
                color[0] = style.m_131135_().m_131265_();
            }
            return Optional.empty();
        }, Style.f_131099_);
        if (color[0] < 0) {
            Matcher legacy = Pattern.compile("§([0-9a-fA-F])").matcher(c.getString());
            if (legacy.find()) {
                // The hex digit indexes LEGACY directly, for example "§c" selects index 12.
                color[0] = LEGACY[Integer.parseInt(legacy.group(1), 16)];
            }
        }
        if (color[0] < 0) {
            return 0;
        }
        int rgb = color[0] & 0xFFFFFF;
        // Example: 0x0000AA gives 0.114 * 170 = 19, below 70, so it becomes LORE. 0xAAAAAA gives
        // 170 and is returned fully opaque.
        int luma = (int) (0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255));
        if (luma < 70) {
            return LORE;
        }
        return (0xFF << 24) | rgb;
    }

    /**
     * Acrescenta a durabilidade de item danificável, a menos que alguma linha
     * já mostre "x / max".
     */
    static void durability(ItemStack stack, List<ItemDetailLine> out) {
        if (!stack.m_41763_() || stack.m_41776_() <= 0) {
            return;
        }
        for (ItemDetailLine r : out) {
            // This is a loose check: any line holding the max value and a "/" suppresses the row.
            // For example, max 250 matches "250 / 250".
            if (r.text().toLowerCase(Locale.ROOT).contains(Integer.toString(stack.m_41776_()))
                    && r.text().contains("/")) {
                return; // já mostrada: dupla seria ruído
            }
        }
        int max = stack.m_41776_();
        int left = Math.max(0, max - stack.m_41773_());
        out.add(ItemDetailLine.gap());
        out.add(durabilityRow(left, max));
    }

    /** Linha de durabilidade: verde acima de 50%, amarela acima de 20%, vermelha no resto. */
    static ItemDetailLine durabilityRow(int left, int max) {
        // Example: 30/100 = 0.3 is WARN. Exactly 50/100 is still WARN, because 0.5 is not above
        // 0.5. A max of 0 or less reads as full.
        double k = max <= 0 ? 1.0 : left / (double) max;
        return ItemDetailLine.stat("@mkt_durability", left + " / " + max, 0,
                k > 0.5 ? GOOD : k > 0.2 ? WARN : BAD);
    }

    /** Desenha o item pelo look; resultado fora de DRAWN/LOADING ou falha vira NONE. */
    static int drawLook(GuiGraphics g, ItemStack stack, float left, float top, float right, float bottom,
                        float yPos, float partialTick) {
        Look current = look;
        if (current == null || stack == null || stack.m_41619_()) {
            return Look.NONE;
        }
        try {
            int result = current.draw(g, stack, left, top, right, bottom, yPos, partialTick);
            // Any other return code is reported as NONE so callers only see the three documented
            // values.
            return result == Look.DRAWN || result == Look.LOADING ? result : Look.NONE;
        } catch (RuntimeException | LinkageError failure) {
            warn("look", failure);
            return Look.NONE;
        }
    }

    /** Repassa ao look a entrada ou saída do empréstimo. No-op sem look. */
    static void lent(Player player, boolean on) {
        Look current = look;
        if (current == null || player == null) {
            return;
        }
        try {
            current.lent(player, on);
        } catch (RuntimeException | LinkageError failure) {
            warn("lent", failure);
        }
    }

    private static void warn(String where, Throwable failure) {
        synchronized (WARNED) {
            // One log line per key for the life of the process. Logging happens outside the lock.
            if (!WARNED.add(where)) {
                return;
            }
        }
        LogUtils.getLogger().warn("[AH1] /ah details: '{}' failed, the panel falls back: {}", where, failure.toString());
    }

    /** Texto limpo: sem códigos de cor, sem caracteres de controle, sem espaço no fim. */
    static final class ItemDetailLineText {

        private ItemDetailLineText() {}

        static String plain(String s) {
            if (s == null) {
                return "";
            }
            // "§." removes the section sign together with the code character after it, before
            // control characters are stripped.
            return s.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", "").stripTrailing();
        }
    }
}
