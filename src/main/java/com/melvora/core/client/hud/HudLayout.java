/*
 * Places HUD rectangles on screen so they stay inside an outer margin and keep a gap from areas
 * already taken. Callers record occupied space in two stores: a per-frame list that beginFrame
 * empties, and an owner-keyed map that lasts until it is replaced or cleared. resolve merges both
 * stores and sorts the requests. It puts each request at its anchored spot, or at the cheapest
 * free spot nearby. Each rectangle it places becomes an obstacle for the requests after it, and a
 * request with no free spot is counted in lastUnresolved.
 */
package com.melvora.core.client.hud;

import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.client.ui.UiRect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Deterministic edge-anchored HUD collision layout. */
public final class HudLayout {
    /**
     * Only left versus right matters to the thickness methods; the top and bottom variants behave
     * the same.
     */
    public enum Anchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * Width and height are unscaled; resolve multiplies them by the placement scale, and id keys
     * the result map and breaks sort ties.
     */
    public record Request(String id, int width, int height, HudPlacement placement,
                          boolean critical) {}

    /**
     * Holds both exact frame rectangles and 1-wide thickness records, told apart only by x.
     */
    private static final List<UiRect> EXTERNAL = new ArrayList<>();
    /** Owned reservations that survive across frames until replaced or cleared. */
    private static final Map<String, UiRect> PERSISTENT_EXTERNAL = new HashMap<>();
    /**
     * Outer inset every placed rectangle must respect.
     */
    private static final int MARGIN = 8;
    /**
     * Extra spacing intersects adds around each occupied rectangle, so touching within this
     * distance counts as a collision.
     */
    private static final int GAP = 4;
    /**
     * Overwritten at the end of each resolve call and read without locking.
     */
    private static volatile int lastUnresolved;

    private HudLayout() {}

    static void beginFrame() { EXTERNAL.clear(); }

    /** Reserves exact occupied space for the current frame. */
    public static void reserve(UiRect bounds) {
        // Rectangles with zero or negative size are dropped, so they never block anything.
        if (bounds != null && bounds.width() > 0 && bounds.height() > 0) EXTERNAL.add(bounds);
    }
    /** Stores a reservation for the owner; an empty or null rectangle clears it. */
    public static synchronized void reserveExternal(String owner, UiRect bounds) {
        // A null or blank owner is ignored, so it can neither store nor clear a reservation.
        if (owner == null || owner.isBlank()) return;
        if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0)
            PERSISTENT_EXTERNAL.remove(owner);
        else PERSISTENT_EXTERNAL.put(owner, bounds);
    }
    public static synchronized void clearExternal(String owner) {
        if (owner != null) PERSISTENT_EXTERNAL.remove(owner);
    }
    public static synchronized List<UiRect> externalReservations() {
        // Returns a snapshot, so later reserveExternal calls do not change a list already handed
        // out.
        return List.copyOf(PERSISTENT_EXTERNAL.values());
    }

    /** Thickness reservation at the left or right side. */
    public static void reserve(Anchor anchor, int pixels) {
        if (pixels <= 0) return;
        // Right-side records sit at a far-off sentinel x so they can be told apart.
        int x = anchor == Anchor.TOP_RIGHT || anchor == Anchor.BOTTOM_RIGHT ? Integer.MAX_VALUE / 4 : 0;
        // Thickness is stored as the height of a rectangle at y 0; the right-side x works out to
        // 536870911, above the 100000 cut used by reserved and reservations.
        EXTERNAL.add(new UiRect(x, 0, 1, pixels));
    }
    public static int reserved(Anchor anchor) {
        boolean right = anchor == Anchor.TOP_RIGHT || anchor == Anchor.BOTTOM_RIGHT;
        // Returns the largest height on the requested side, or 0 if there is none; any frame
        // rectangle is classified by its x alone, so exact reservations add their heights too.
        return EXTERNAL.stream().filter(r -> right == (r.x() > 100_000))
                .mapToInt(UiRect::height).max().orElse(0);
    }

    public static Map<String, UiRect> resolve(int screenWidth, int screenHeight, Collection<Request> requests) {
        // Uses both the persistent and the frame reservations from reservations().
        return resolve(screenWidth, screenHeight, requests, reservations());
    }

    /** Places requests in priority order. Requests with no collision-free spot
     * are left out and counted as unresolved. */
    public static Map<String, UiRect> resolve(int screenWidth, int screenHeight,
                                              Collection<Request> requests,
                                              Collection<UiRect> reservations) {
        int unresolved = 0;
        // Booleans sort false before true, so the reversal puts critical requests first, then
        // higher occupationPriority, then ids in ascending order.
        List<Request> ordered = requests.stream().sorted(Comparator
                .comparing(Request::critical).reversed()
                .thenComparing(Comparator.comparingInt(
                        (Request r) -> r.placement().occupationPriority()).reversed())
                .thenComparing(Request::id)).toList();
        // Sorted so collision resolution does not depend on reservation order.
        java.util.List<UiRect> occupied = new java.util.ArrayList<>(reservations);
        occupied.sort(java.util.Comparator.comparingInt(UiRect::x)
                .thenComparingInt(UiRect::y).thenComparingInt(UiRect::width)
                .thenComparingInt(UiRect::height));
        Map<String, UiRect> result = new HashMap<>();
        for (Request request : ordered) {
            HudPlacement p = request.placement();
            // A width of 100 at scale 0.5 gives 50; the size never drops below 1.
            int w = Math.max(1, Math.round(request.width() * p.scale()));
            int h = Math.max(1, Math.round(request.height() * p.scale()));
            UiRect base = anchored(screenWidth, screenHeight, w, h, p);
            UiRect chosen = base;
            // A request larger than the screen minus both margins can never fit, so it is counted
            // as unresolved even in overlap mode; on a 320-wide screen, anything wider than 304
            // fails.
            if (w > screenWidth - MARGIN * 2 || h > screenHeight - MARGIN * 2) {
                unresolved++;
                continue;
            }
            // Overlap placements keep their anchored spot, but are still added to occupied so
            // later requests avoid them.
            if (p.collision() != HudPlacement.Collision.OVERLAP && intersects(chosen, occupied)) {
                chosen = null;
                // Candidate coordinates: the anchor, the screen edges and centre,
                // and the sides of every occupied area.
                java.util.Set<Integer> columns = new java.util.LinkedHashSet<>(List.of(
                        base.x(), screenWidth - MARGIN - w, MARGIN, (screenWidth - w) / 2));
                // Columns keep insertion order and rows ascend; because ties are rejected, the
                // first candidate found at a given cost wins.
                java.util.Set<Integer> rows = new java.util.TreeSet<>(List.of(
                        MARGIN, base.y(), screenHeight - MARGIN - h));
                for (UiRect area : occupied) {
                    columns.add(area.right() + GAP);
                    columns.add(area.x() - w - GAP);
                    rows.add(area.bottom() + GAP);
                    rows.add(area.y() - h - GAP);
                }
                // cost weights horizontal distance double: moving 10 across and 15 down costs 35,
                // which loses to moving 30 straight down at 30.
                long best = Long.MAX_VALUE;
                for (int x : columns) for (int y : rows) {
                    // Candidates must stay inside the outer margin.
                    if (x < MARGIN || x + w > screenWidth - MARGIN
                            || y < MARGIN || y + h > screenHeight - MARGIN) continue;
                    // Skip candidates no closer than the best found so far.
                    long cost = Math.abs(x - base.x()) * 2L + Math.abs(y - base.y());
                    if (cost >= best) continue;
                    UiRect candidate = new UiRect(x, y, w, h);
                    if (intersects(candidate, occupied)) continue;
                    chosen = candidate;
                    best = cost;
                }
                // No candidate was both inside the margins and clear of every occupied area.
                if (chosen == null) { unresolved++; continue; }
            }
            result.put(request.id(), chosen);
            // Later, lower-priority requests must avoid this one.
            occupied.add(chosen);
        }
        lastUnresolved = unresolved;
        return result;
    }
    /**
     * The count from the most recent resolve call, plus any added by carryUnresolved.
     */
    public static int lastUnresolved() { return lastUnresolved; }
    /** Adds the unresolved count of an earlier pass. */
    static void carryUnresolved(int earlier) { lastUnresolved += Math.max(0, earlier); }
    public static synchronized List<UiRect> reservations() {
        List<UiRect> all = new java.util.ArrayList<>(PERSISTENT_EXTERNAL.values());
        // Right-side thickness records are excluded, while left-side ones at x 0 pass the filter
        // and act as 1-pixel-wide obstacles.
        for (var rect : EXTERNAL) if (rect.x() < 100_000) all.add(rect);
        return List.copyOf(all);
    }

    /**
     * Gives the same scaled, anchored rectangle that resolve starts from, before any collision
     * search.
     */
    static UiRect anchorRect(Request request, int sw, int sh) {
        var p = request.placement();
        return anchored(sw, sh, Math.max(1, Math.round(request.width() * p.scale())),
                Math.max(1, Math.round(request.height() * p.scale())), p);
    }

    /**
     * Left anchors sit at the margin, centre anchors at the middle, and any other anchor at the
     * far edge. For example, width 100 on a 640-wide screen anchored right gives x 532.
     */
    private static UiRect anchored(int sw, int sh, int w, int h, HudPlacement p) {
        int x = switch (p.anchor()) {
            case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> MARGIN;
            case TOP_CENTER, CENTER, BOTTOM_CENTER -> (sw - w) / 2;
            default -> sw - MARGIN - w;
        };
        int y = switch (p.anchor()) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> MARGIN;
            case CENTER_LEFT, CENTER, CENTER_RIGHT -> (sh - h) / 2;
            default -> sh - MARGIN - h;
        };
        boolean bottom = p.anchor() == HudPlacement.Anchor.BOTTOM_LEFT
                || p.anchor() == HudPlacement.Anchor.BOTTOM_CENTER
                || p.anchor() == HudPlacement.Anchor.BOTTOM_RIGHT;
        // On bottom anchors the offset's size always moves the rectangle upward, whatever its
        // sign.
        int dy = bottom ? -Math.abs(p.offsetY()) : p.offsetY();
        return clamp(new UiRect(x + p.offsetX(), y + dy, w, h), sw, sh);
    }

    private static UiRect candidate(UiRect base, HudPlacement.Anchor anchor,
                                    int attempt, int w, int h) {
        int step = attempt * (h + GAP);
        boolean down = anchor.name().startsWith("BOTTOM");
        boolean center = anchor.name().startsWith("CENTER");
        if (center) return new UiRect(base.x(), base.y() + ((attempt & 1) == 0 ? -1 : 1)
                * ((attempt + 1) / 2) * (h + GAP), w, h);
        return new UiRect(base.x(), base.y() + (down ? -step : step), w, h);
    }

    /**
     * Occupied rectangles with zero size are skipped. If the other rectangle ends at x 100, a
     * value starting at x 103 still collides, because 103 is less than 104.
     */
    private static boolean intersects(UiRect value, List<UiRect> occupied) {
        for (UiRect other : occupied)
            if (other.width() > 0 && other.height() > 0
                    && value.x() < other.right() + GAP && value.right() + GAP > other.x()
                    && value.y() < other.bottom() + GAP && value.bottom() + GAP > other.y())
                return true;
        return false;
    }

    /**
     * min is applied before max, so a rectangle too wide to fit lands at MARGIN rather than off
     * the left edge.
     */
    private static UiRect clamp(UiRect r, int sw, int sh) {
        return new UiRect(Math.max(MARGIN, Math.min(sw - MARGIN - r.width(), r.x())),
                Math.max(MARGIN, Math.min(sh - MARGIN - r.height(), r.y())),
                r.width(), r.height());
    }
}
