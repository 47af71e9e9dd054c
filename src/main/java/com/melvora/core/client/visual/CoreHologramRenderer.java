/*
 * Renders a floating status card above each core listed in the latest server packet. Packets
 * replace the volatile `entries` list wholesale, and logging out clears it. Each frame,
 * `renderCards` keeps only entries in the current dimension and within 40 blocks, and builds a
 * `Panel` of derived values from each. `draw` runs twice per card: a faint pass that shows through
 * walls, then a normal depth-tested pass. Quads and text go through the private `BUFFERS` source,
 * wrapped in `HoloLayer` render types that switch depth state for each pass.
 */
package com.melvora.core.client.visual;

import com.melvora.core.api.model.CoreState;
import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.network.CoreHologramPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Renders a hologram panel above each core the server reports. */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class CoreHologramRenderer {
    /**
     * Cards vanish beyond `VISIBLE` and fade linearly from `FADE_FROM` out to it.
     */
    private static final double VISIBLE = 40.0;
    private static final double FADE_FROM = 30.0;
    /**
     * Vertical offset of the card above the core's block position.
     */
    private static final double HEIGHT = 3.6;
    private static final float SCALE = 0.02F;

    /**
     * Layout values are in panel units, which `SCALE` later maps to world size; rows run from
     * `TOP` to `BOTTOM` around the card origin.
     */
    private static final int MIN_HALF_WIDTH = 64;
    private static final int TOP = -17;
    private static final int BOTTOM = 15;
    private static final int BAR_TOP = -2;
    private static final int BAR_BOTTOM = 5;
    private static final int SEGMENTS = 20;
    private static final int MIN_BAR = 88;

    /** Alpha multiplier for the pass drawn through walls. */
    private static final float WALL_ALPHA = 0.34F;
    /**
     * A private buffer source, so the hologram can be flushed on its own schedule, apart from the
     * game's main buffers.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(8192));

    /**
     * Written from packet handling and read once per frame; readers copy the reference first, so
     * each frame sees one consistent list.
     */
    private static volatile List<CoreHologramPacket.Entry> entries = List.of();

    private CoreHologramRenderer() {}

    public static List<CoreHologramPacket.Entry> entries() { return entries; }

    public static void accept(CoreHologramPacket packet) {
        // A null packet counts as "no cores"; otherwise the entries are copied into an immutable
        // list.
        entries = packet == null ? List.of() : List.copyOf(packet.entries());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops the previous server's cores so they are not drawn in the next world.
        entries = List.of();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The card drawing is passed as a callback to `WorldCardStage.run` together with the
        // `AFTER_PARTICLES` stage.
        WorldCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                () -> renderCards(event));
    }

    private static void renderCards(RenderLevelStageEvent event) {
        List<CoreHologramPacket.Entry> current = entries;
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing without a level and a player, when there are no entries, or when the flag
        // `mc.f_91066_.f_92062_` is set.
        if (current.isEmpty() || mc.f_91073_ == null || mc.f_91074_ == null
                || mc.f_91066_.f_92062_) return;

        String dimension = mc.f_91073_.m_46472_().m_135782_().toString();
        Vec3 camera = event.getCamera().m_90583_();
        // The clock is wrapped at 24000 before adding the partial tick and dividing by 20, which
        // keeps the float small enough for smooth animation phases.
        float time = (CorePresentationClock.now(mc.f_91073_) % 24_000L
                + event.getPartialTick()) / 20.0F;
        PoseStack pose = event.getPoseStack();
        for (CoreHologramPacket.Entry entry : current) {
            // Entries carry their dimension id as a string, so it is compared with the current
            // level's id string.
            if (!dimension.equals(entry.dimension())) continue;
            BlockPos position = entry.position();
            double x = position.m_123341_() + 0.5;
            double y = position.m_123342_() + HEIGHT;
            double z = position.m_123343_() + 0.5;
            double distance = camera.m_82554_(new Vec3(x, y, z));
            if (distance > VISIBLE) continue;

            // Example: at 35 blocks, proximity = (40 − 35) / (40 − 30) = 0.5.
            float proximity = distance <= FADE_FROM ? 1.0F
                    : (float) ((VISIBLE - distance) / (VISIBLE - FADE_FROM));
            // Slow breathing plus a faint fast shimmer.
            float flicker = 0.93F + 0.05F * Mth.m_14031_(time * 2.3F)
                    + 0.02F * Mth.m_14031_(time * 17.0F);
            // A panel is rebuilt from its entry every frame, so pulsing values stay current.
            Panel panel = Panel.of(entry, time);

            pose.m_85836_();
            pose.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
            // Rotating by the camera orientation makes the card face the viewer. The negative X
            // and Y scale flips it so text reads upright and left-to-right.
            pose.m_252781_(event.getCamera().m_253121_());
            pose.m_85841_(-SCALE, -SCALE, SCALE);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // The through-walls pass runs first, at 34% of the visible alpha.
            draw(matrix, panel, time, proximity * flicker * WALL_ALPHA, true);
            draw(matrix, panel, time, proximity * flicker, false);
            pose.m_85849_();
        }
    }

    private record Panel(int percent, float fill, int accent, int barColor, Component status,
            Component detail, boolean powered, boolean critical) {
        /**
         * Clamps capacity to at least 0 and energy into [0, capacity] before deriving the fill
         * fraction, which is 0 when capacity is 0.
         */
        static Panel of(CoreHologramPacket.Entry entry, float time) {
            long capacity = Math.max(0L, entry.capacity());
            long energy = Math.max(0L, Math.min(entry.energy(), capacity));
            float fill = capacity <= 0L ? 0.0F : (float) ((double) energy / (double) capacity);
            // Any positive energy shows at least 1%, e.g. 4 of 1000 gives floor(0.4) = 0, raised
            // to 1; full energy gives exactly 100.
            int percent = energy <= 0L ? 0 : Math.max(1, (int) Math.floor(fill * 100.0F));
            // A state index outside the enum's range is treated as `DISABLED`.
            CoreState state = entry.state() >= 0 && entry.state() < CoreState.values().length
                    ? CoreState.values()[entry.state()] : CoreState.DISABLED;

            String statusKey;
            int accent;
            // Checks run in priority order: power off or disabled wins over everything, then no
            // energy, then breach, and so on; `on` is the fallback.
            if (!entry.powerIntent() || state == CoreState.DISABLED) {
                statusKey = "off";
                accent = 0xFF5C6A;
            } else if (state == CoreState.NO_ENERGY || energy <= 0L) {
                statusKey = "no_energy";
                accent = 0xFF5C6A;
            } else if (state == CoreState.BREACHED) {
                statusKey = "breached";
                accent = 0xFF5C6A;
            } else if (state == CoreState.RECOVERY) {
                statusKey = "recovery";
                accent = 0xF1C24B;
            } else if (state == CoreState.PROVIDER_PAUSED) {
                statusKey = "paused";
                accent = 0x9AA7B4;
            } else if (state == CoreState.UNDER_SIEGE) {
                statusKey = "siege";
                accent = 0xFF9F43;
            } else if (state == CoreState.UPGRADING) {
                statusKey = "upgrading";
                accent = 0x6BB8FF;
            } else {
                statusKey = "on";
                accent = 0x56F2D2;
            }

            boolean powered = entry.operational();
            // Bar color by fill: at least 0.50 uses the first color, at least 0.20 the second,
            // below that the third; unpowered cores use grey instead.
            int meter = fill >= 0.50F ? 0x56F2D2 : fill >= 0.20F ? 0xF1C24B : 0xFF5C6A;
            int barColor = powered ? meter : 0x7F8C99;
            Component detail = Component.m_237110_("championscore.core_holo.detail",
                    entry.level(), compact(energy), compact(capacity));
            // `critical` holds only for a powered core under 15% fill; it drives the bar's
            // pulsing.
            return new Panel(percent, fill, accent, barColor,
                    Component.m_237115_("championscore.core_holo." + statusKey), detail,
                    powered, powered && fill < 0.15F);
        }
    }

    /** Half of the panel width needed to fit every row, never below the minimum. */
    static int halfWidth(int title, int status, int percent, int detail) {
        // Example: title 60, status 30, percent 20, detail 100 gives top 116, bar 123, detail row
        // 81. The widest is 123, so (123 + 1) / 2 = 62, and the minimum raises it to 64.
        int top = 5 + title + 8 + status + 8 + 5;
        int bar = 6 + MIN_BAR + 4 + percent + 5;
        // The detail row is drawn at 0.70 scale in `draw`, so its measured width is scaled the
        // same way here.
        int galactic = 6 + (int) Math.ceil(detail * 0.70D) + 5;
        return Math.max(MIN_HALF_WIDTH, (Math.max(top, Math.max(bar, galactic)) + 1) / 2);
    }

    private static void draw(Matrix4f matrix, Panel panel, float time, float alpha, boolean walls) {
        // Skips passes too faint to matter, such as the wall pass of a card near the edge of the
        // fade range.
        if (alpha <= 0.01F) return;
        // Every render type asked of this source is swapped for its `HoloLayer` twin for this
        // pass, so text and quads share the depth handling.
        MultiBufferSource source = type -> BUFFERS.m_6299_(HoloLayer.of(type, walls));
        Font font = Minecraft.m_91087_().f_91062_;
        Component title = ChampionsPresentationTheme.text(
                Component.m_237115_("championscore.core_holo.title"));
        Component status = ChampionsPresentationTheme.text(panel.status());
        int statusWidth = font.m_92852_(status);
        // The width is measured on "100%", the widest label, so the bar length does not shift as
        // the percentage changes.
        Component percentLabel = ChampionsPresentationTheme.text(Component.m_237113_("100%"));
        int percentWidth = font.m_92852_(percentLabel);
        Component detail = ChampionsPresentationTheme.text(panel.detail());
        int detailWidth = font.m_92852_(detail);
        int contentHalf = halfWidth(font.m_92852_(title), statusWidth, percentWidth, detailWidth);
        int panelLeft = -contentHalf;
        int panelRight = contentHalf;
        int barLeft = panelLeft + 6;
        // The bar ends 4 units before the percent label, which sits 5 units in from the right
        // edge.
        int barRight = panelRight - 5 - percentWidth - 4;

        VertexConsumer fill = source.m_6299_(RenderType.m_269166_());
        // A glow below the card: a trapezoid 44 units wide at `BOTTOM`, narrowing to 4 units 30
        // units lower, fading from 0.16 alpha to none.
        gradient(fill, matrix, -22, BOTTOM, 22, BOTTOM, -2, BOTTOM + 30, 2, BOTTOM + 30, panel.accent(),
                0.16F * alpha, 0.0F);
        // The background is one full-width band plus top and bottom strips inset by 2, which
        // leaves the corners notched.
        rect(fill, matrix, panelLeft, TOP + 2, panelRight, BOTTOM - 2, 0x07131D, 0.66F * alpha);
        rect(fill, matrix, panelLeft + 2, TOP, panelRight - 2, TOP + 2, 0x07131D, 0.66F * alpha);
        rect(fill, matrix, panelLeft + 2, BOTTOM - 2, panelRight - 2, BOTTOM, 0x07131D, 0.66F * alpha);
        rect(fill, matrix, panelLeft + 2, TOP, panelRight - 2, TOP + 1, panel.accent(), 0.85F * alpha);
        rect(fill, matrix, panelLeft + 2, BOTTOM - 1, panelRight - 2, BOTTOM, panel.accent(), 0.30F * alpha);
        brackets(fill, matrix, panelRight, panel.accent(), alpha);

        // A faint line sweeps down 12 units per time unit, wrapping every `BOTTOM − TOP − 4` = 28
        // units.
        float scanY = TOP + 2 + ((time * 12.0F) % (BOTTOM - TOP - 4));
        rect(fill, matrix, panelLeft + 1, scanY, panelRight - 1, scanY + 1, panel.accent(), 0.10F * alpha);

        int pillRight = panelRight - 5;
        // The status pill is sized to its text plus 8 units of padding and is right-aligned 5
        // units from the edge.
        int pillLeft = pillRight - statusWidth - 8;
        // An unpowered core's pill pulses between 0.5 and 1.0 of its alpha; a powered one stays
        // steady.
        float pillPulse = panel.powered() ? 1.0F : 0.75F + 0.25F * Mth.m_14031_(time * 4.0F);
        rect(fill, matrix, pillLeft, TOP + 3, pillRight, TOP + 13, panel.accent(), 0.20F * alpha * pillPulse);
        rect(fill, matrix, pillLeft, TOP + 3, pillRight, TOP + 4, panel.accent(), 0.70F * alpha * pillPulse);

        float gap = 1.0F;
        // The bar width, minus the 19 one-unit gaps, is split evenly among the 20 segments.
        float segmentWidth = ((barRight - barLeft) - gap * (SEGMENTS - 1)) / SEGMENTS;
        // Example: fill 0.43 gives `filled` = 8.6, so segments 0–7 draw full, segment 8 draws 60%
        // of its width, and the rest show only the dim track.
        float filled = panel.fill() * SEGMENTS;
        float criticalPulse = panel.critical() ? 0.55F + 0.45F * Mth.m_14031_(time * 7.0F) : 1.0F;
        // The highlight index cycles through 28 positions, so it spends 8 steps past the last
        // segment between sweeps. When unpowered it is −1, which no index matches.
        int shine = panel.powered() ? (int) ((time * 9.0F) % (SEGMENTS + 8)) : -1;
        for (int i = 0; i < SEGMENTS; i++) {
            float left = barLeft + i * (segmentWidth + gap);
            float right = left + segmentWidth;
            rect(fill, matrix, left, BAR_TOP, right, BAR_BOTTOM, 0xFFFFFF, 0.07F * alpha);
            float portion = Mth.m_14036_(filled - i, 0.0F, 1.0F);
            if (portion <= 0.0F) continue;
            float endX = left + segmentWidth * portion;
            rect(fill, matrix, left, BAR_TOP, endX, BAR_BOTTOM, panel.barColor(), 0.88F * alpha * criticalPulse);
            rect(fill, matrix, left, BAR_TOP, endX, BAR_TOP + 1, 0xFFFFFF, 0.28F * alpha * criticalPulse);
            if (i == shine || i == shine - 1) {
                rect(fill, matrix, left, BAR_TOP, endX, BAR_BOTTOM, 0xFFFFFF,
                        (i == shine ? 0.32F : 0.14F) * alpha);
            }
        }
        if (panel.fill() > 0.0F) {
            // A thin underline under the bar, proportional to the fill and unsegmented.
            rect(fill, matrix, barLeft, BAR_BOTTOM + 1, barLeft + (barRight - barLeft) * panel.fill(),
                    BAR_BOTTOM + 2, panel.barColor(), 0.25F * alpha * criticalPulse);
        }
        // Flushing `BUFFERS` here gets the quads drawn before the text that goes on top of them.
        BUFFERS.m_109911_();

        int ink = 0xCFE3F0;
        font.m_272077_(title, panelLeft + 5, TOP + 4, color(ink, 0.90F * alpha), false,
                matrix, source, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        font.m_272077_(status, pillLeft + 4, TOP + 4, color(panel.accent(), alpha * pillPulse),
                false, matrix, source, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        Component percent = ChampionsPresentationTheme.text(
                Component.m_237113_(panel.percent() + "%"));
        font.m_272077_(percent, barRight + 4, BAR_TOP - 1,
                color(panel.powered() ? panel.barColor() : 0xB7C3CF, alpha * criticalPulse),
                false, matrix, source, Font.DisplayMode.NORMAL, 0, 0xF000F0);

        // Works on a copy, so the shared `matrix` stays unchanged for the next pass.
        Matrix4f small = new Matrix4f(matrix)
                .translate(barLeft, BAR_BOTTOM + 3.5F, 0.0F).scale(0.70F, 0.70F, 1.0F);
        font.m_272077_(detail, 0.0F, 0.0F, color(0x8FA6BA, 0.85F * alpha), false,
                small, source, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        BUFFERS.m_109911_();
    }

    private static void brackets(VertexConsumer out, Matrix4f matrix, int right, int accent, float alpha) {
        // The brackets are symmetric about the origin, which `draw` keeps by centring the panel at
        // zero. Top arms are drawn at full alpha, bottom arms at 60%.
        int left = -right;
        int arm = 7;
        float edge = 0.6F * alpha;
        rect(out, matrix, left, TOP + 2, left + 1, TOP + 2 + arm, accent, alpha);
        rect(out, matrix, right - 1, TOP + 2, right, TOP + 2 + arm, accent, alpha);
        rect(out, matrix, left, BOTTOM - 2 - arm, left + 1, BOTTOM - 2, accent, edge);
        rect(out, matrix, right - 1, BOTTOM - 2 - arm, right, BOTTOM - 2, accent, edge);
    }

    private static void rect(VertexConsumer out, Matrix4f matrix, float x1, float y1,
                             float x2, float y2, int color, float alpha) {
        // Alpha is clamped to [0, 1] and rounded to a byte; quads that round to 0 are skipped
        // entirely.
        int a = Math.round(Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F);
        if (a <= 0) return;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        out.m_252986_(matrix, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, x1, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, x2, y2, 0.0F).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, x2, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Top vertices carry `topAlpha` and bottom vertices `bottomAlpha`, so the fade runs
     * vertically. The points need not form a rectangle.
     */
    private static void gradient(VertexConsumer out, Matrix4f matrix,
                                 float topLeftX, float topLeftY, float topRightX, float topRightY,
                                 float bottomLeftX, float bottomLeftY, float bottomRightX, float bottomRightY,
                                 int color, float topAlpha, float bottomAlpha) {
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        int ta = Math.round(Mth.m_14036_(topAlpha, 0.0F, 1.0F) * 255.0F);
        int ba = Math.round(Mth.m_14036_(bottomAlpha, 0.0F, 1.0F) * 255.0F);
        out.m_252986_(matrix, topLeftX, topLeftY, 0.0F).m_6122_(r, g, b, ta).m_5752_();
        out.m_252986_(matrix, bottomLeftX, bottomLeftY, 0.0F).m_6122_(r, g, b, ba).m_5752_();
        out.m_252986_(matrix, bottomRightX, bottomRightY, 0.0F).m_6122_(r, g, b, ba).m_5752_();
        out.m_252986_(matrix, topRightX, topRightY, 0.0F).m_6122_(r, g, b, ta).m_5752_();
    }

    private static int color(int rgb, float alpha) {
        // Text alpha never drops below 5, even when the pass alpha would round lower.
        int a = Math.max(5, Math.round(Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Examples: 950 gives "950"; 12345 gives "12.3k"; 150000 gives "150k"; 999500 crosses into
     * millions as 0.9995, printed "1.0" and trimmed to "1M" rather than "1000k".
     */
    private static String compact(long value) {
        if (value < 1_000L) return Long.toString(value);
        if (value < 999_500L) return trim(value / 1_000.0D) + "k";
        if (value < 999_500_000L) return trim(value / 1_000_000.0D) + "M";
        return trim(value / 1_000_000_000.0D) + "B";
    }

    private static String trim(double value) {
        // Values of 100 and above drop the decimal, and a trailing ".0" is removed, e.g. 2.0 gives
        // "2".
        String text = String.format(Locale.ROOT, value >= 100.0D ? "%.0f" : "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    private static final class HoloLayer extends RenderType {
        /**
         * One wrapper per base type per pass, keyed by identity, so repeated frames reuse the same
         * render type objects.
         */
        private static final Map<RenderType, RenderType> NORMAL = new IdentityHashMap<>();
        private static final Map<RenderType, RenderType> WALLS = new IdentityHashMap<>();

        static RenderType of(RenderType base, boolean walls) {
            return (walls ? WALLS : NORMAL).computeIfAbsent(base, source -> new HoloLayer(source, walls));
        }

        private HoloLayer(RenderType base, boolean walls) {
            // Reuses the base type's format, mode and buffer size. Setup runs the base setup, then
            // turns off depth writes so overlapping translucent pieces do not hide each other.
            super("championscore_core_hologram", base.m_110508_(), base.m_173186_(),
                    base.m_110507_(), false, false,
                    () -> {
                        base.m_110185_();
                        RenderSystem.depthMask(false);
                        // Only the wall pass disables the depth test, letting the card show
                        // through blocks; the clear step restores both depth settings.
                        if (walls) RenderSystem.disableDepthTest();
                    },
                    () -> {
                        base.m_110188_();
                        RenderSystem.depthMask(true);
                        RenderSystem.enableDepthTest();
                    });
        }
    }
}
