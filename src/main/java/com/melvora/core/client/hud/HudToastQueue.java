/*
 * Queues short notices, keyed by an explicit key or by their text, and folds repeats into a count.
 * New notices fill up to three visible slots, and the overflow waits in a pending list sorted by
 * priority, then arrival, capped at sixteen. Each render drops expired or long-hidden entries,
 * promotes pending ones into free slots, and lays each visible notice out at the top right through
 * HudLayout. Each box is reserved so the next notice stacks below it. Age is counted from a birth
 * time shifted by HudSceneClock's hidden total, so takeover time does not use up the display
 * window. BY_KEY must hold exactly the entries in both lists.
 */
package com.melvora.core.client.hud;

import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.ui.UiMotionStyle;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiTheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Bounded non-blocking notices with duplicate coalescing, priority admission, and fade-out. */
public final class HudToastQueue {
    private static final int MAX_VISIBLE = 3;
    private static final int MAX_PENDING = 16;
    private static final long DISPLAY_NANOS = 4_000_000_000L;
    private static final long STALE_HIDDEN = 15_000_000_000L;
    /** Fade-in duration after the HUD returns from a takeover */
    private static final long RETURN_FADE = 180_000_000L;
    private static final List<Entry> VISIBLE = new ArrayList<>();
    private static final List<Entry> PENDING = new ArrayList<>();
    private static final Map<String, Entry> BY_KEY = new HashMap<>();
    private static long nextOrder;

    private HudToastQueue() {}

    public static synchronized void push(Component message) {
        if (message != null) push(message.getString(), message, 0);
    }

    public static synchronized void push(String key, Component message, int priority) {
        if (message == null) return;
        // A null or blank key falls back to the message text, so identical texts coalesce into one
        // entry.
        String safeKey = key == null || key.isBlank() ? message.getString() : key;
        Entry existing = BY_KEY.get(safeKey);
        // A repeat swaps in the newest text and bumps the count but keeps the original age,
        // priority and order, so it does not extend the display time.
        if (existing != null) {
            existing.message = message;
            existing.count++;
            return;
        }
        Entry added = new Entry(safeKey, message, priority, nextOrder++);
        BY_KEY.put(safeKey, added);
        // While fewer than three are shown, a new notice becomes visible at once, whatever its
        // priority.
        if (VISIBLE.size() < MAX_VISIBLE) VISIBLE.add(added);
        else {
            PENDING.add(added);
            sortPending();
            // After sorting, trimming removes the lowest-priority, latest entries, which can
            // include the one just added.
            trimPending();
        }
    }

    public static synchronized void clear() { VISIBLE.clear(); PENDING.clear(); BY_KEY.clear(); }

    public static synchronized void render(GuiGraphics graphics, int width) {
        render(graphics, width, graphics.m_280206_(), 0);
    }

    static synchronized void render(GuiGraphics graphics, int width, int screenH, int topReserved) {
        long now = System.nanoTime();
        long held = HudSceneClock.hiddenTotal();
        for (var queue : List.of(VISIBLE, PENDING)) {
            for (Iterator<Entry> iterator = queue.iterator(); iterator.hasNext();) {
                var entry = iterator.next();
                // Hidden time does not age a notice, but one hidden for too long is dropped
                if (!ToastMotion.expired(entry.born(held), now)
                        && held - entry.heldMark <= STALE_HIDDEN) continue;
                iterator.remove();
                // The two-argument remove deletes the mapping only if it still points at this
                // entry.
                BY_KEY.remove(entry.key, entry);
            }
        }

        long back = HudSceneClock.returnedAt();
        // This factor runs from 0 at the moment the HUD returns to 1 after 180 ms; for example, 90
        // ms after a return gives 0.5. It stays at 1 if there has been no return yet or under
        // reduced motion.
        float returning = back == 0L || UiMotionStyle.reducedMotion() ? 1f
                : (float) Math.min(1f, Math.max(0L, now - back) / (double) RETURN_FADE);

        sortPending();
        // Promotion takes the head of the sorted pending list, so the highest priority goes first
        // and ties go to the earliest notice.
        while (VISIBLE.size() < MAX_VISIBLE && !PENDING.isEmpty()) {
            VISIBLE.add(PENDING.remove(0));
        }

        Minecraft mc = Minecraft.m_91087_();
        boolean owned = ChampionsTabList.ownsHud() || DeathCards.ownsHud();
        for (Entry entry : VISIBLE) {
            // Skipped while another surface owns the HUD or the HUD is hidden; the notice stays queued
            if (owned || !HudVisibility.visible(mc.f_91074_ != null, mc.f_91066_.f_92062_,
                    mc.f_91066_.f_92063_, mc.f_91080_ != null)) continue;
            // A coalesced notice shows its latest text followed by " ×N", for example " ×3".
            var component = ChampionsPresentationTheme.text(entry.count <= 1 ? entry.message
                    : Component.m_237119_()
                            .m_7220_(entry.message).m_130946_(" \u00d7" + entry.count));
            // The wrap width is the screen width minus 40, clamped to 20..220; a 200 px screen
            // gives 160.
            List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(component,
                    Math.max(20, Math.min(220, width - 40)));
            int lineCount = Math.min(4, lines.size()); // never merge lines; truncate instead
            // Each line adds 9 px to a 12 px base, so three lines give a height of 39.
            int height = 12 + lineCount * 9;
            // The box is the widest kept line plus 20 px of padding, capped at the screen width
            // minus 16.
            int lineWidth = Math.min(width - 16, lines.stream().limit(lineCount)
                    .mapToInt(mc.f_91062_::m_92724_).max().orElse(1) + 20);
            // Toasts stack below whatever is already reserved at the top right
            var placement = new HudPlacement(
                    HudPlacement.Anchor.TOP_RIGHT,
                    0, topReserved, 0, 0, 1f, "notices",
                    HudPlacement.Collision.MOVE, 1, 0);
            Map<String, UiRect> boxes = HudLayout.resolve(
                    width, screenH, List.of(new HudLayout
                            .Request(entry.key, lineWidth, height, placement, false)));
            UiRect box = boxes.get(entry.key);
            if (box == null) continue; // no room: skip rather than clip the text
            // Reserving the box makes the next entry's resolve place it below this one.
            HudLayout.reserve(box);
            int x = box.x(), y = box.y();
            var frame = ToastMotion.at(
                    ToastMotion.age(entry.born(held), now),
                    UiMotionStyle.reducedMotion());
            float alpha = frame.alpha() * returning;
            ChampionsPresentationTheme.panel(graphics, x, y, lineWidth, height,
                    -7024670, alpha);
            for (int i = 0; i < lineCount; i++) {
                // Text alpha is floored at 0.05.
                graphics.m_280649_(mc.f_91062_, lines.get(i), x + 10, y + 6 + i * 9,
                        UiTheme.withAlpha(
                                15003123,
                                Math.max(0.05f, alpha)), false);
            }
        }
    }

    static synchronized int visibleCount() { return VISIBLE.size(); }

    static synchronized int pendingCount() { return PENDING.size(); }

    private static void sortPending() {
        // The order is priority descending, then arrival order ascending.
        PENDING.sort(Comparator.comparingInt((Entry entry) -> entry.priority).reversed()
                .thenComparingLong(entry -> entry.order));
    }

    private static void trimPending() {
        while (PENDING.size() > MAX_PENDING) {
            // Removal is from the tail, which holds the lowest priority and, among ties, the
            // latest arrival.
            Entry removed = PENDING.remove(PENDING.size() - 1);
            BY_KEY.remove(removed.key, removed);
        }
    }

    private static final class Entry {
        private final String key;
        private Component message;
        private final int priority;
        private final long order;
        private int count = 1;
        private final long created = System.nanoTime();
        /** Hidden-time total at birth; age excludes time spent hidden, so a takeover does not
         *  use up the display window */
        private final long heldMark = HudSceneClock.hiddenTotal();

        private Entry(String key, Component message, int priority, long order) {
            this.key = key;
            this.message = message;
            this.priority = priority;
            this.order = order;
        }

        /**
         * Creation time is pushed forward by the hidden time since creation; an entry made at t
         * that then spends 2 s hidden is treated as born at t + 2 s.
         */
        private long born(long held) { return created + (held - heldMark); }
    }
}
