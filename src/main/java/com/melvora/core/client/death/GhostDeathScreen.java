/*
 * Draws a death screen with a staggered animated title, a subtitle, an info card, a primary
 * release/respawn button and an exit button. Each frame rebuilds the whole layout from the
 * milliseconds since `openedAt`, and picks between a spirit flow (when `DeathClientState` has
 * death info or a pending state) and a standard respawn flow. The button rectangles stored by each
 * frame are what clicks are tested against. `activate` re-derives the action and, when it is
 * enabled, marks the release in `DeathClientState` and calls the player. The periodic method then
 * closes the screen once the player is alive and the release is under way, or after 1.5 s.
 */
package com.melvora.core.client.death;

import com.melvora.core.client.ui.TitleText;
import com.melvora.core.client.ui.UiRect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GhostDeathScreen extends Screen {
    /**
     * Zero-sized placeholder used for both button rectangles until the first frame lays them out.
     */
    private static final UiRect NONE = new UiRect(0, 0, 0, 0);
    /**
     * Lock in milliseconds after opening, during which the button stays disabled in the standard
     * flow and in the spirit flow without info. At 250 ms the remaining lock is 750 and the
     * progress rail shows 0.25.
     */
    private static final long STANDARD_LOCK = 1_000L;
    /**
     * Upper bound on card width: cardWidth = min(340, screen width - 32), so a 300 px screen gets
     * a 268 px card.
     */
    private static final int CARD_MAX = 340;

    /**
     * Single time origin for every animation stage, both lock timers and the close timeout.
     */
    private final long openedAt = System.currentTimeMillis();
    /** A specific reason for the fall to lead the screen, or null to use the generic one. */
    private final Component cause;
    /**
     * Holds "x, y, z" captured at construction, or empty when there was no player or level. `rows`
     * uses the empty case to drop the location row.
     */
    private final String fellAt;
    private final String fellIn;
    private UiRect primary = NONE;
    private UiRect exit = NONE;
    private float primaryHover;
    private float exitHover;
    /**
     * Previous frame time, used only to derive dt for the hover easing.
     */
    private long lastFrame = openedAt;
    /** Flow the layout is currently built for, and when it last switched. */
    private boolean spiritShown;
    private long flowChangedAt = openedAt;

    public GhostDeathScreen() {
        this(null);
    }

    public GhostDeathScreen(Component cause) {
        // `drawTitle` translates this same key itself and animates it glyph by glyph.
        super(Component.m_237115_("championscore.death.screen.title"));
        // A blank cause counts as none.
        this.cause = cause == null
                || cause.getString().isBlank() ? null : Component.m_237113_(cause.getString());
        // The location is read once, so it shows where the player was when the screen opened, not
        // where they are later.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            BlockPos pos = mc.f_91074_.m_20183_();
            fellAt = pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
            fellIn = DeathText.dimension(mc.f_91073_.m_46472_().m_135782_().toString());
        } else {
            fellAt = "";
            fellIn = "";
        }
        // Seeds the current flow so the first frame does not count as a switch and restart the
        // card fade.
        spiritShown = spiritFlow();
    }

    @Override
    public boolean m_7043_() {
        return false; // a ghost does not freeze the world
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * Re-read on every call, so the screen can move between flows while it stays open.
     */
    private static boolean spiritFlow() {
        return DeathClientState.deathInfo() != null || DeathClientState.pending();
    }

    @Override
    public void m_86600_() {
        // Close once the player is alive again and either the release went
        // through or a short safety timeout has passed.
        if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_6084_()
                && (DeathClientState.releasing() || System.currentTimeMillis() - openedAt > 1500L)) {
            f_96541_.m_91152_(null);
        }
    }

    /**
     * Turns elapsed seconds into eased progress for a window that begins at `start` and lasts
     * `duration`. For example, stage(0.6, 0.35, 0.65) passes (0.6 - 0.35) / 0.65 ≈ 0.385 to
     * `DeathText.ease`.
     */
    private static float stage(float t, float start, float duration) {
        return DeathText.ease((t - start) / duration);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.currentTimeMillis();
        // dt is capped at 0.1 s so a long stall cannot snap the hover values in one jump.
        float dt = Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;
        float t = (now - openedAt) / 1000F;
        boolean spirit = spiritFlow();
        if (spirit != spiritShown) {
            // Restart the card content fade when the flow switches.
            spiritShown = spirit;
            flowChangedAt = now;
        }
        DeathClientState.DeathInfo info = DeathClientState.deathInfo();

        // Background veil, fading in over the first second.
        float veil = stage(t, 0.0F, 1.1F);
        g.m_280024_(0, 0, f_96543_, f_96544_,
                DeathStyle.alpha(0x05080C, 0.48F + 0.24F * veil),
                DeathStyle.alpha(0x0A0F15, 0.72F + 0.16F * veil));
        // Darker bands at the top and bottom, plus a faint tint from the top.
        int band = f_96544_ / 3;
        g.m_280024_(0, 0, f_96543_, band, DeathStyle.alpha(0x000000, 0.38F * veil), 0);
        g.m_280024_(0, f_96544_ - band, f_96543_, f_96544_, 0, DeathStyle.alpha(0x000000, 0.42F * veil));
        g.m_280024_(0, 0, f_96543_, Math.min(f_96544_ / 2, 180), DeathStyle.alpha(DeathStyle.ACCENT, 0.05F * veil), 0);
        // Side marks at both edges: a line followed by four small dots.
        for (int side = 0; side < 2; side++) {
            int edge = side == 0 ? 10 : f_96543_ - 11;
            int from = f_96544_ / 2 - 40;
            g.m_280509_(edge, from, edge + 1, from + Math.round(30F * veil), DeathStyle.alpha(DeathStyle.ACCENT, 0.24F * veil));
            for (int i = 0; i < 4; i++) {
                g.m_280509_(edge, from + 37 + i * 5, edge + 1, from + 38 + i * 5 + 1, DeathStyle.alpha(DeathStyle.ACCENT, 0.12F * veil));
            }
        }

        int cardWidth = Math.min(CARD_MAX, f_96543_ - 32);
        // The subtitle wraps to the card width (at least 60 px) and keeps at most two lines,
        // matching the 11 px per line reserved below.
        List<FormattedCharSequence> subtitle = f_96547_.m_92923_(DeathStyle.text(subtitle(info, spirit)), Math.max(60, cardWidth));
        if (subtitle.size() > 2) subtitle = subtitle.subList(0, 2);

        List<Row> rows = rows(info, spirit, now, cardWidth - 28);
        // Height is 12 px of top padding, the rows, and 4 px below. A location row (one line plus
        // a gap of 6, 17 px) and a two-line hint (22 px) give 12 + 17 + 22 + 4 = 55.
        int cardHeight = 12 + rows.stream().mapToInt(Row::height).sum() + 4;
        // The whole stage is sized and centred as one block.
        int blockHeight = 38 + subtitle.size() * 11 + 14 + cardHeight + 16 + 22 + 10 + 16;
        // On screens shorter than the block, the top is held at 16 and the block may run past the
        // bottom.
        int top = Math.max(16, (f_96544_ - blockHeight) / 2);
        int center = f_96543_ / 2;

        int titleBottom = drawTitle(g, center, top, t);
        int ruleY = titleBottom + 8;
        // The rule grows from nothing to 96 px between 0.35 s and 1.0 s.
        float draw = stage(t, 0.35F, 0.65F);
        int ruleWidth = Math.round(96F * draw);
        g.m_280509_(center - ruleWidth / 2, ruleY, center + ruleWidth / 2, ruleY + 1,
                DeathStyle.fade(DeathStyle.ACCENT, 0.9F * draw));
        // A one-off highlight sweep along the rule, then a recurring heartbeat pulse.
        if (t > 1.0F && t < 1.7F) {
            // The sweep head crosses the 96 px rule in 0.7 s. Its brightness follows sin(sweep·π),
            // peaking halfway.
            float sweep = (t - 1.0F) / 0.7F;
            int head = center - 48 + Math.round(96F * sweep);
            g.m_280509_(Math.max(center - 48, head - 10), ruleY, Math.min(center + 48, head), ruleY + 1,
                    DeathStyle.alpha(0xFFFFFF, 0.75F * (float) Math.sin(sweep * Math.PI)));
        }
        if (t > 1.6F) {
            // The heartbeat starts at 1.6 s and repeats every 2.2 s.
            float beat = beat((t - 1.6F) % 2.2F);
            if (beat > 0.01F) {
                g.m_280509_(center - 48, ruleY - 1, center + 48, ruleY + 2, DeathStyle.alpha(DeathStyle.ACCENT, 0.22F * beat));
                g.m_280509_(center - 64, ruleY, center + 64, ruleY + 1, DeathStyle.alpha(DeathStyle.ACCENT, 0.18F * beat));
            }
        }

        float sub = stage(t, 0.45F, 0.55F);
        // The subtitle slides up by 5 px while it fades in.
        int y = ruleY + 8 + Math.round((1.0F - sub) * 5F);
        if (sub > 0.02F) {
            for (FormattedCharSequence line : subtitle) {
                g.m_280649_(f_96547_, line, center - f_96547_.m_92724_(line) / 2, y, DeathStyle.fade(DeathStyle.MUTED, sub), false);
                y += 11;
            }
        } else {
            // y still advances while the subtitle is invisible, so the card position does not
            // depend on the fade.
            y += subtitle.size() * 11;
        }

        float card = stage(t, 0.6F, 0.55F);
        int cardY = y + 12 + Math.round((1.0F - card) * 10F);
        int cardX = center - cardWidth / 2;
        // Card text fades in with the card and again whenever the flow switches.
        float content = card * stage((now - flowChangedAt) / 1000F, 0.0F, 0.35F);
        if (card > 0.02F) {
            // The panel is accented in the spirit flow and grey-blue in the standard flow.
            DeathStyle.panel(g, cardX, cardY, cardWidth, cardHeight, spirit ? DeathStyle.ACCENT : 0xFF9FB0C2, card);
            // rowY advances by the same 11 px per line and per-row gap as `Row.height`, so text
            // fills exactly the height computed above.
            int rowY = cardY + 10;
            for (Row row : rows) {
                for (FormattedCharSequence line : row.lines()) {
                    if (content > 0.02F) g.m_280649_(f_96547_, line, cardX + 14, rowY, DeathStyle.fade(row.color(), content), false);
                    rowY += 11;
                }
                rowY += row.gap();
            }
        }

        float act = stage(t, 0.8F, 0.5F);
        int buttonY = cardY + cardHeight + 16 + Math.round((1.0F - act) * 8F);
        // The action is recomputed every frame, so its label, enabled state and progress follow
        // the timers live.
        Action action = action(info, spirit, now);
        Component label = DeathStyle.text(action.label());
        int buttonWidth = Math.max(200, f_96547_.m_92852_(label) + 36);
        primary = new UiRect(center - buttonWidth / 2, buttonY, buttonWidth, 22);
        {
            // Hover only counts on an enabled button, so a locked button never lights up.
            boolean over = action.enabled() && primary.contains(mouseX, mouseY);
            primaryHover = DeathStyle.approach(primaryHover, over ? 1.0F : 0.0F, dt, 14F);
        }
        if (act > 0.02F) {
            DeathStyle.button(g, primary.x(), primary.y(), primary.width(), primary.height(),
                    primaryHover, true, action.enabled(), DeathStyle.ACCENT, act);
            // A progress rail runs along the bottom while the button is locked. On a 200 px button
            // the rail is 192 px, so progress 0.5 draws 96 px.
            if (!action.enabled() && action.progress() > 0.0F) {
                int rail = Math.max(0, primary.width() - 8);
                g.m_280509_(primary.x() + 3, primary.bottom() - 2,
                        primary.x() + 3 + Math.round(rail * action.progress()),
                        primary.bottom() - 1, DeathStyle.fade(DeathStyle.ACCENT, 0.7F * act));
            }
            g.m_280614_(f_96547_, label, center - f_96547_.m_92852_(label) / 2, primary.y() + 7,
                    DeathStyle.fade(action.enabled() ? DeathStyle.TEXT : DeathStyle.MUTED, act), false);
        }

        float leave = stage(t, 0.95F, 0.45F);
        Component exitLabel = DeathStyle.text("championscore.death.screen.exit");
        int exitWidth = f_96547_.m_92852_(exitLabel) + 24;
        // The exit rectangle is placed 10 px below the primary button, and both rectangles are
        // replaced on every frame.
        exit = new UiRect(center - exitWidth / 2, primary.bottom() + 10, exitWidth, 16);
        {
            exitHover = DeathStyle.approach(exitHover,
                    exit.contains(mouseX, mouseY) ? 1.0F : 0.0F, dt, 14F);
        }
        if (leave > 0.02F) {
            DeathStyle.button(g, exit.x(), exit.y(), exit.width(), exit.height(),
                    exitHover, false, true, 0xFF9FB0C2, leave * 0.9F);
            g.m_280614_(f_96547_, exitLabel, center - f_96547_.m_92852_(exitLabel) / 2, exit.y() + 4,
                    DeathStyle.fade(DeathStyle.mix(DeathStyle.FAINT, DeathStyle.TEXT, exitHover), leave), false);
        }
    }

    /**
     * Splits the title by code points so that characters outside the basic plane stay whole.
     * Returns the y where the title ends.
     */
    private int drawTitle(GuiGraphics g, int center, int top, float t) {
        String title = Component.m_237115_("championscore.death.screen.title").getString();
        int[] points = title.codePoints().toArray();
        List<Component> glyphs = new ArrayList<>(points.length);
        int natural = 0;
        for (int point : points) {
            Component glyph = DeathStyle.text(Component.m_237113_(new String(Character.toChars(point))));
            glyphs.add(glyph);
            natural += f_96547_.m_92852_(glyph);
        }
        // The letters start widely spaced and condense; the scale is fitted to
        // the screen width at the final spacing and snapped to a whole step.
        float condense = stage(t, 0.15F, 0.9F);
        float tracking = 1.5F + 5.0F * (1.0F - condense);
        // The scale fits (width - 40) to the final 1.5 px spacing and is clamped to 1.5–2.6 before
        // `TitleText.snap`. For example, a 427 px width, 60 px of glyphs and 10 letters give 387 /
        // 73.5 ≈ 5.3, clamped to 2.6.
        float scale = TitleText.snap(Math.max(1.5F, Math.min(2.6F,
                (f_96543_ - 40F) / Math.max(1F, natural + 1.5F * (points.length - 1)))));
        // Centring uses the current tracking, which condenses from 6.5 to 1.5. The title is
        // re-centred on every frame as it tightens.
        float total = natural + tracking * Math.max(0, points.length - 1);
        float x = -total / 2F;
        for (int i = 0; i < glyphs.size(); i++) {
            Component glyph = glyphs.get(i);
            // Each glyph starts 0.05 s after the previous one, which gives the left-to-right
            // reveal.
            float a = stage(t, 0.15F + i * 0.05F, 0.55F);
            if (a > 0.02F) {
                float lift = (1.0F - a) * 3F;
                if (a < 0.98F) {
                // A faint offset ghost pass while the glyph is still arriving.
                g.m_280168_().m_85836_();
                // The ghost copy sits right of and below the glyph, offset in proportion to 1 - a.
                // Its alpha, 0.45·(1-a)·a·2, peaks at 0.225 when a = 0.5.
                g.m_280168_().m_252880_(center + (x + (1F - a) * 2.5F) * scale, top + (lift + 1.2F * (1F - a)) * scale, 0F);
                g.m_280168_().m_85841_(scale, scale, 1F);
                g.m_280614_(f_96547_, glyph, 0, 0, DeathStyle.fade(DeathStyle.ACCENT, 0.45F * (1F - a) * a * 2F), false);
                g.m_280168_().m_85849_();
                }
                TitleText.title(g, glyph, center + x * scale, top + lift * scale,
                        DeathStyle.TEXT, a, scale, DeathStyle.ACCENT);
            }
            x += f_96547_.m_92852_(glyph) + tracking;
        }
        // The bottom is the top plus 9 scaled units, rounded.
        return top + Math.round(9F * scale);
    }

    /** A weak lub-dub pulse over one cycle. */
    private static float beat(float p) {
        // Two Gaussian bumps: the first peaks at 0.05 s, the second at 0.28 s with 0.65 height.
        // Their sum is capped at 1.
        double lub = Math.exp(-Math.pow((p - 0.05) / 0.06, 2));
        double dub = 0.65 * Math.exp(-Math.pow((p - 0.28) / 0.07, 2));
        return (float) Math.min(1.0, lub + dub);
    }

    /**
     * Precedence: an explicit cause, then the killer (spirit flow only, when non-blank), then the
     * generic fallen text.
     */
    private Component subtitle(DeathClientState.DeathInfo info, boolean spirit) {
        if (cause != null) return cause;
        if (spirit && info != null && !info.killer().isBlank()) {
            return Component.m_237110_("championscore.death.screen.killer", info.killer());
        }
        return Component.m_237115_("championscore.death.screen.fallen");
    }

    /**
     * The height must match the drawing loop: 11 px per kept line plus the trailing gap.
     */
    private record Row(List<FormattedCharSequence> lines, int color, int gap) {
        int height() {
            return lines.size() * 11 + gap;
        }
    }

    /**
     * Standard flow: an optional location row and the respawn hint. Spirit flow with corpse info:
     * items, expiry and a mode hint. Any other spirit case: a single waiting row.
     */
    private List<Row> rows(DeathClientState.DeathInfo info, boolean spirit, long now, int width) {
        List<Row> rows = new ArrayList<>(3);
        if (!spirit) {
            if (!fellAt.isEmpty()) {
                rows.add(row(Component.m_237110_("championscore.death.screen.fell_at", fellAt, fellIn),
                        DeathStyle.TEXT, width, 1, 6));
            }
            rows.add(row(Component.m_237115_("championscore.death.screen.hint_respawn"), DeathStyle.FAINT, width, 2, 0));
            return rows;
        }
        if (info != null && info.corpse()) {
            rows.add(row(Component.m_237110_("championscore.death.screen.items",
                            info.items(), DeathText.dimension(info.dimension())),
                    DeathStyle.TEXT, width, 2, 2));
            // A negative `expiresAt` marks a corpse that never expires. The five-minute threshold
            // below is 300,000 ms.
            boolean never = info.expiresAt() < 0L;
            long left = info.expiresAt() - now;
            rows.add(row(never ? Component.m_237115_("championscore.death.screen.never")
                            : Component.m_237110_("championscore.death.screen.expires",
                            DeathText.clock(left)),
                    // Under five minutes left, the countdown turns warm red.
                    never || left >= 5L * 60L * 1000L ? DeathStyle.MUTED : DeathStyle.DANGER, width, 1, 6));
            // The hint depends on the respawn mode.
            String hint = switch (info.respawnMode()) {
                // Respawn mode 1 selects the free hint, 2 selects the corpse hint, and any other
                // value falls to the penalty hint.
                case 1 -> "championscore.death.screen.hint_free";
                case 2 -> "championscore.death.screen.hint_corpse";
                default -> "championscore.death.screen.hint_penalty";
            };
            rows.add(row(Component.m_237115_(hint), DeathStyle.FAINT, width, 2, 0));
            return rows;
        }
        rows.add(row(Component.m_237115_("championscore.death.screen.waiting"), DeathStyle.MUTED, width, 1, 0));
        return rows;
    }

    private Row row(Component text, int color, int width, int maxLines, int gap) {
        // Wraps to at least 40 px and truncates to `maxLines`, so long translations cannot grow
        // the card.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(DeathStyle.text(text), Math.max(40, width));
        return new Row(lines.size() > maxLines ? lines.subList(0, maxLines) : lines, color, gap);
    }

    private record Action(Component label, boolean enabled, float progress) {
    }

    /**
     * Checked in order: releasing shows a disabled status; spirit without info uses the 1 s lock;
     * spirit with info waits for `releaseAt`. For example, received at 10,000 with release at
     * 40,000 and now at 25,000 gives wait 15,000 of 30,000, so progress is 0.5. The max(1, …)
     * keeps the divisor non-zero.
     */
    private Action action(DeathClientState.DeathInfo info, boolean spirit, long now) {
        if (DeathClientState.releasing()) {
            return new Action(Component.m_237115_(spirit
                    ? "championscore.death.screen.releasing"
                    : "championscore.death.screen.respawning"), false, 0F);
        }
        if (spirit && info == null) {
            long lock = STANDARD_LOCK - (now - openedAt);
            if (lock > 0L) {
                return new Action(Component.m_237115_("championscore.death.screen.release"),
                        false, 1.0F - (float) lock / STANDARD_LOCK);
            }
            return new Action(Component.m_237115_("championscore.death.screen.release"), true, 1.0F);
        }
        if (spirit) {
            long wait = info.releaseAt() - now;
            if (wait > 0L) {
                long total = Math.max(1L, info.releaseAt() - info.receivedAt());
                return new Action(Component.m_237110_("championscore.death.screen.release_wait",
                        DeathText.clock(wait)), false, 1.0F - (float) wait / total);
            }
            return new Action(Component.m_237115_("championscore.death.screen.release"), true, 1.0F);
        }
        long lock = STANDARD_LOCK - (now - openedAt);
        if (lock > 0L) {
            return new Action(Component.m_237115_("championscore.death.screen.respawn"),
                    false, 1.0F - (float) lock / STANDARD_LOCK);
        }
        return new Action(Component.m_237115_("championscore.death.screen.respawn"), true, 1.0F);
    }

    /**
     * Re-derives the action at the current time instead of trusting the last drawn one, so input
     * during a lock is refused. The release is marked before the player call, which lets the
     * periodic check see `releasing()`.
     */
    private boolean activate() {
        if (f_96541_ == null) return false;
        Action action = action(DeathClientState.deathInfo(), spiritFlow(), System.currentTimeMillis());
        if (!action.enabled()) return false;
        DeathClientState.markReleased();
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_7583_();
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || f_96541_ == null) return false;
        // Tests against the rectangles from the most recent frame, with the primary button checked
        // first.
        if (primary.contains((int) mouseX, (int) mouseY)) return activate();
        if (exit.contains((int) mouseX, (int) mouseY)) {
            // Leave the world and return to the title screen.
            if (f_96541_.f_91073_ != null) f_96541_.f_91073_.m_7462_();
            f_96541_.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
            f_96541_.m_91152_(new TitleScreen());
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter, keypad Enter and Space trigger the primary action.
        if (key != 257
                && key != 335
                && key != 32) {
            // Any key other than these three keeps the superclass handling.
            return super.m_7933_(key, scan, modifiers);
        }
        return activate();
    }
}
