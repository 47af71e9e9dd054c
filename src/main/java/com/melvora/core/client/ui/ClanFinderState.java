/*
 * Holds the client-side presentation state of the clan finder: the tab and page, search and facet
 * choices, the player card and recruiter notice drafts, the focused text field with its caret, and
 * the animation clocks. load must be called with each new ClanFinderModel: it resets when the mode
 * changes and replaces the drafts with server values unless they are dirty. navigate turns click
 * action strings into state changes and calls clamp so the page stays within
 * ClanFinderModel.count. The editing methods reach whichever field has focus through value() and
 * set(), which also marks the matching draft dirty.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ui.ClanFinderProtocol;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Client-side presentation state of the clan finder.  Drafts are marked
 *  dirty only when they are edited.  */
public final class ClanFinderState {
    /** Minimum-BP facet steps; index 0 disables the filter. */
    public static final long[] BP_FLOORS = {
        0L, 1_000_000L, 100_000_000L, 10_000_000_000L, 1_000_000_000_000L};
    /**
     * Bounds the sort index to 0..2, matching the two explicit comparator cases and the default in
     * ClanFinderModel.
     */
    public static final int SORTS = 3;

    /**
     * Kept within 0..2 by select; page is reset by select and clamped by clamp.
     */
    public int tab;
    public int page;
    /**
     * These clocks gain seconds only through advance; select resets tabAge to zero, and the
     * editing methods reset caretAge.
     */
    public double age;
    public double tabAge;
    public double overlayAge;
    public double toastAge = 99;

    public String query = "";
    public String role = "";
    /** Race facet key; empty means the facet is not used. */
    public String race = "";
    /** Index into {@link #BP_FLOORS}. */
    public int bpFloor;
    public int sort;
    public boolean onlineOnly;
    public boolean openOnly;
    /** The open facet popover; empty when none is open. */
    public String popover = "";
    /** The id of the card or clan the inspector is showing; empty closes it. */
    public String detail = "";

    /**
     * The player card draft; toggle caps roles at 3, periods at 4 and hidden stats at 8.
     */
    public final LinkedHashSet<String> roles = new LinkedHashSet<>();
    public final LinkedHashSet<String> periods = new LinkedHashSet<>();
    public final LinkedHashSet<String> hidden = new LinkedHashSet<>();
    public String motivation = "";
    public boolean draftDirty;
    /** Applications default open for a newly posted notice. */
    public boolean noticeOpen = true;
    /**
     * The recruiter notice's role draft, capped at 3 by toggle.
     */
    public final LinkedHashSet<String> noticeRoles = new LinkedHashSet<>();
    public String pitch = "";
    public boolean noticeDirty;

    /** The composed message. */
    public String message = "";
    /** The editing field: empty, or the name of one model-owned scalar. */
    public String field = "";
    /** Code-unit caret position inside the editing field, clamped before every edit. */
    public int caret;
    public double caretAge;

    public boolean portraits;

    /** Last server acknowledgement already turned into local feedback. */
    public long ackSeen = -1;
    public String toast = "";
    public String toastKind = "";

    public boolean welcome;

    /**
     * The last mode adopted by load, and whether load has adopted a mode yet.
     */
    String mode = "";
    boolean started;
    /**
     * Hover weight per control id, kept between 0 and 1 by hover.
     */
    final Map<String, Double> hovers = new HashMap<>();

    /** Eases hover weights toward the controls under the pointer or keyboard focus. */
    public void hover(String hovered, String focused, double seconds) {
        // New ids enter at 0, so they ease in instead of appearing at full weight.
        if (!hovered.isEmpty()) hovers.putIfAbsent(hovered, 0.0);
        if (!focused.isEmpty()) hovers.putIfAbsent(focused, 0.0);
        // With dt clamped to 0..0.1, step is 1 - e^(-18 dt); at dt 1/60 that is about 0.26, and
        // the largest possible step is about 0.83.
        double step = 1 - Math.exp(-18 * Math.min(.1, Math.max(0, seconds)));
        // Hovered and focused ids move a step toward 1 and all others a step toward 0.
        hovers.replaceAll((id, value) -> value
            + ((id.equals(hovered) || id.equals(focused)) ? 1 - value : -value) * step);
        // Weights below .002 are dropped unless the id is still hovered or focused, so the map
        // holds only active or fading ids.
        hovers.entrySet().removeIf(entry -> entry.getValue() < .002
            && !entry.getKey().equals(hovered) && !entry.getKey().equals(focused));
    }

    public void advance(double seconds) {
        // Clamping to 0..0.1 seconds keeps one long frame from jumping every clock ahead.
        double dt = Math.max(0, Math.min(.1, seconds));
        age += dt;
        tabAge += dt;
        overlayAge += dt;
        toastAge += dt;
        caretAge += dt;
    }

    public void select(int next) {
        // The tab is clamped to 0..2, and page, popover and inspector reset with each change.
        tab = Math.max(0, Math.min(2, next));
        page = 0;
        popover = "";
        detail = "";
        tabAge = 0;
        // Tab changes keep the motivation and pitch editors focused.
        if (!field.equals("motivation") && !field.equals("pitch") && !field.equals("search"))
            field = "";
        // Search stays focused only on tab 0; motivation and pitch survive any tab, and message
        // was already cleared above.
        if (tab == 0) field = field.equals("search") ? field : "";
        else if (field.equals("search")) field = "";
    }

    public int pages(ClanFinderModel model) {
        int size = ClanFinderModel.pageSize(model.player(), tab);
        // Ceiling division with a floor of 1: count 13 at size 6 gives (13 + 5) / 6 = 3 pages, and
        // count 0 gives 1.
        return Math.max(1, (model.count(tab, this) + size - 1) / size);
    }

    public void clamp(ClanFinderModel model) {
        // This also corrects a page pushed below 0 by previous or past the end by next.
        page = Math.max(0, Math.min(page, pages(model) - 1));
    }

    /** Resets on a mode change and adopts the server card or notice unless
     *  the local draft is dirty. */
    public void load(ClanFinderModel model) {
        String next = model.mode();
        // Runs only when the mode differs from the last one adopted; mode starts empty, so a
        // snapshot with no mode never triggers it.
        if (!next.equals(mode)) {
            // true only on the first mode adoption, so the offers tab opens by itself only then.
            boolean first = !started;
            mode = next;
            started = true;
            draftDirty = false;
            noticeDirty = false;
            detail = "";
            popover = "";
            int tab = 0;
            String requested = model.startTab();
            if (model.player()) {
                // && binds tighter than ||: player mode opens offers when asked or when offers
                // exist on the first load, else the card tab when asked or when no card exists,
                // else tab 0; recruiter mode always starts at tab 0.
                if (requested.equals("offers") || first && !model.offers().isEmpty()) tab = 2;
                else if (requested.equals("card") || !model.hasCard()) tab = 1;
            }
            select(tab);
        }
        // The server card replaces the draft only while the draft is clean, and ids the protocol
        // does not accept are dropped.
        if (model.player() && !draftDirty) {
            JsonObject card = model.card();
            roles.clear();
            periods.clear();
            hidden.clear();
            ClanFinderModel.strings(card, "roles").stream()
                .filter(ClanFinderProtocol::role).forEach(roles::add);
            ClanFinderModel.strings(card, "periods").stream()
                .filter(ClanFinderProtocol::period).forEach(periods::add);
            ClanFinderModel.strings(card, "hidden").stream()
                .filter(ClanFinderProtocol::stat).forEach(hidden::add);
            motivation = ClanHubModel.string(card, "motivation");
            // The adopted text may be shorter than before, so the caret is pulled back inside it.
            if (field.equals("motivation")) caret = Math.min(caret, motivation.length());
        }
        if (model.recruiter() && !noticeDirty) {
            JsonObject notice = ClanHubModel.object(model.clan(), "notice");
            // The notice loads as open unless it has an open key set false and a non-blank pitch.
            noticeOpen = notice.size() == 0 || !notice.has("open")
                || ClanHubModel.flag(notice, "open")
                || ClanHubModel.string(notice, "pitch").isBlank();
            noticeRoles.clear();
            ClanFinderModel.strings(notice, "roles").stream()
                .filter(ClanFinderProtocol::role).forEach(noticeRoles::add);
            pitch = ClanHubModel.string(notice, "pitch");
            if (field.equals("pitch")) caret = Math.min(caret, pitch.length());
        }
        // The inspector closes when its id is missing from the board (recruiter) or from the clans
        // and offers (player), and the message editor loses focus with it.
        if (!detail.isEmpty()) {
            boolean exists = model.recruiter()
                ? model.boardCard(detail).size() > 0 : model.clanEntry(detail).size() > 0;
            if (!exists) {
                detail = "";
                if (field.equals("message")) field = "";
            }
        }
        // Runs last because a new tab or shorter lists can leave the page out of range.
        clamp(model);
    }

    // --- Click routing. -------------------------------------------------------

    public boolean navigate(String action, ClanFinderModel model) {
        // goto: is an alias for tab:.
        if (action.startsWith("goto:")) action = "tab:" + action.substring(5);
        if (action.startsWith("tab:")) {
            try {
                int index = Integer.parseInt(action.substring(4));
                // An out-of-range index is rejected here rather than clamped.
                if (index < 0 || index > 2) return false;
                select(index);
                return true;
            } catch (NumberFormatException invalid) {
                return false;
            }
        }
        if (action.startsWith("pop:")) {
            String facet = action.substring(4);
            // Picking the facet that is already open closes it.
            popover = popover.equals(facet) ? "" : facet;
            return true;
        }
        if (action.startsWith("opt:")) {
            // The split limit of 3 keeps any further colons inside the value; * clears a role or
            // race facet.
            String[] part = action.split(":", 3);
            if (part.length < 3) return false;
            switch (part[1]) {
                case "role" -> role = part[2].equals("*") ? "" : part[2];
                case "race" -> race = part[2].equals("*") ? "" : part[2];
                case "bp" -> {
                    try {
                        bpFloor = Math.max(0, Math.min(BP_FLOORS.length - 1,
                            Integer.parseInt(part[2])));
                    } catch (NumberFormatException invalid) {
                        return false;
                    }
                }
                case "sort" -> {
                    try {
                        sort = Math.max(0, Math.min(SORTS - 1, Integer.parseInt(part[2])));
                    } catch (NumberFormatException invalid) {
                        return false;
                    }
                }
                default -> {
                    return false;
                }
            }
            // Choosing a facet option closes the popover and restarts from the
            // first page.
            popover = "";
            page = 0;
            clamp(model);
            return true;
        }
        if (action.startsWith("field:")) {
            focus(action.substring(6));
            popover = "";
            return true;
        }
        // Draft edits set the dirty flag so that load stops overwriting them with server values.
        if (action.startsWith("role:")) {
            String role = action.substring(5);
            if (!ClanFinderProtocol.role(role)) return false;
            toggle(roles, role, 3);
            draftDirty = true;
            return true;
        } else if (action.startsWith("period:")) {
            String period = action.substring(7);
            if (!ClanFinderProtocol.period(period)) return false;
            toggle(periods, period, 4);
            draftDirty = true;
            return true;
        } else if (action.startsWith("hide:")) {
            String stat = action.substring(5);
            if (!ClanFinderProtocol.stat(stat)) return false;
            toggle(hidden, stat, 8);
            draftDirty = true;
            return true;
        } else if (action.startsWith("nrole:")) {
            String role = action.substring(6);
            if (!ClanFinderProtocol.role(role)) return false;
            toggle(noticeRoles, role, 3);
            noticeDirty = true;
            return true;
        } else switch (action) {
            // These may step out of range; the clamp at the end brings the page back.
            case "previous" -> page--;
            case "next" -> page++;
            case "online" -> {
                onlineOnly = !onlineOnly;
                page = 0;
            }
            case "open-only" -> {
                openOnly = !openOnly;
                page = 0;
            }
            case "notice-open" -> {
                noticeOpen = !noticeOpen;
                noticeDirty = true;
            }
            case "clear-search" -> {
                query = "";
                page = 0;
                if (field.equals("search")) field = "";
            }
            case "dismiss" -> {
                popover = "";
                // Returns before the clamp at the end, since no paging input changed.
                return true;
            }
            default -> {
                return false;
            }
        }
        clamp(model);
        return true;
    }

    private static void toggle(Set<String> set, String id, int maximum) {
        // Removes the id if present, otherwise adds it only while the set is below its maximum, so
        // a full set ignores new ids.
        if (!set.remove(id) && set.size() < maximum) set.add(id);
    }

    // --- Field editing. -------------------------------------------------------

    public void focus(String id) {
        // An unknown id clears focus; the caret then goes to the end of the focused value, or to
        // 0.
        field = switch (id) {
            case "search", "motivation", "pitch", "message" -> id;
            default -> "";
        };
        caret = value().length();
        caretAge = 0; // Restart the caret blink.
    }

    public String value() {
        return switch (field) {
            case "search" -> query;
            case "motivation" -> motivation;
            case "pitch" -> pitch;
            case "message" -> message;
            default -> "";
        };
    }

    /**
     * Writes to the focused field; search also resets the page, and motivation and pitch mark
     * their drafts dirty.
     */
    private void set(String value) {
        switch (field) {
            case "search" -> {
                query = value;
                page = 0;
            }
            case "motivation" -> {
                motivation = value;
                draftDirty = true;
            }
            case "pitch" -> {
                pitch = value;
                noticeDirty = true;
            }
            case "message" -> message = value;
            default -> {
            }
        }
    }

    /** Code-point limit of the focused field. */
    public int max(ClanFinderModel model) {
        // Search has a fixed limit; the other fields read server limits, with fallbacks for values
        // that are absent or not positive.
        return switch (field) {
            case "search" -> 48;
            case "motivation" -> model.limit("motivationMax", 140);
            case "pitch" -> model.limit("pitchMax", 140);
            case "message" -> model.limit("messageMax", 80);
            default -> 0;
        };
    }

    /** @return true only when the typed text actually changed. */
    public boolean type(String typed, ClanFinderModel model) {
        if (field.isEmpty() || typed == null || typed.isEmpty()) return false;
        StringBuilder clean = new StringBuilder();
        // ISO control code points and the section sign are dropped before anything is inserted.
        typed.codePoints().filter(value -> !Character.isISOControl(value) && value != '§')
            .forEach(clean::appendCodePoint);
        String current = value();
        // Room is counted in code points, while the caret and substring offsets are UTF-16 units.
        int available = max(model) - current.codePointCount(0, current.length());
        if (available <= 0 || clean.length() == 0) return false;
        String text = clean.toString();
        // Cut at a code-point boundary: with room for 2, the text "abc" becomes "ab".
        if (text.codePointCount(0, text.length()) > available)
            text = text.substring(0, text.offsetByCodePoints(0, available));
        // The caret is clamped because the value may have changed since the caret was set.
        int at = Math.max(0, Math.min(caret, current.length()));
        set(current.substring(0, at) + text + current.substring(at));
        caret = at + text.length();
        caretAge = 0; // Keep the caret lit while text arrives.
        return true;
    }

    public void backspace(boolean word) {
        String current = value();
        int at = Math.max(0, Math.min(caret, current.length()));
        if (field.isEmpty() || at == 0) return;
        // A plain backspace steps back one code point, so a surrogate pair is deleted whole; word
        // mode uses wordStart.
        int from = word ? wordStart(current, at) : current.offsetByCodePoints(at, -1);
        set(current.substring(0, from) + current.substring(at));
        caret = from;
        caretAge = 0;
    }

    /** Forward delete. */
    public void delete() {
        String current = value();
        int at = Math.max(0, Math.min(caret, current.length()));
        if (field.isEmpty() || at >= current.length()) return;
        set(current.substring(0, at) + current.substring(current.offsetByCodePoints(at, 1)));
        caretAge = 0;
    }

    public void move(int direction) {
        String current = value();
        int at = Math.max(0, Math.min(caret, current.length()));
        if (direction < 0 && at > 0) caret = current.offsetByCodePoints(at, -1);
        if (direction > 0 && at < current.length())
            caret = current.offsetByCodePoints(at, 1);
        caretAge = 0;
    }

    public void home() {
        caret = 0;
        caretAge = 0;
    }

    public void end() {
        caret = value().length();
        caretAge = 0;
    }

    private static int wordStart(String value, int at) {
        // Skips the whitespace before the caret, then the word before that: in "foo bar  " with
        // the caret at 9, the result is 4.
        int index = at;
        while (index > 0 && Character.isWhitespace(value.charAt(index - 1))) index--;
        while (index > 0 && !Character.isWhitespace(value.charAt(index - 1))) index--;
        return index;
    }

    public boolean unsaved(ClanFinderModel model) {
        // A player with no server card always counts as unsaved.
        if (!model.hasCard()) return true;
        JsonObject card = model.card();
        // Roles are compared as ordered lists, so reordering counts as a change; periods and
        // hidden are compared as sets, and motivation is stripped first.
        return !new ArrayList<>(roles).equals(ClanFinderModel.strings(card, "roles"))
            || !new LinkedHashSet<>(periods).equals(new LinkedHashSet<>(
                ClanFinderModel.strings(card, "periods")))
            || !new LinkedHashSet<>(hidden).equals(new LinkedHashSet<>(
                ClanFinderModel.strings(card, "hidden")))
            || !motivation.strip().equals(ClanHubModel.string(card, "motivation"));
    }

    /**
     * Returns an ARGB colour by tab; tabs 0 and 1 give the same colour in both modes, and tab 2
     * differs between them.
     */
    public int accent(boolean player) {
        return player ? switch (tab) {
            case 1 -> 0xFFEBC568;
            case 2 -> 0xFF91CFAD;
            default -> 0xFF94CFE2;
        } : switch (tab) {
            case 1 -> 0xFFEBC568;
            case 2 -> 0xFFE2B593;
            default -> 0xFF94CFE2;
        };
    }

    /** Whether the notice editor differs from the server's notice. */
    public boolean noticeUnsaved(ClanFinderModel model) {
        JsonObject notice = ClanHubModel.object(model.clan(), "notice");
        // The open flag is compared as read, and roles are compared as sets, so order alone does
        // not count as a change.
        return noticeOpen != ClanHubModel.flag(notice, "open")
            || !pitch.strip().equals(ClanHubModel.string(notice, "pitch"))
            || !new LinkedHashSet<>(noticeRoles).equals(
                new LinkedHashSet<>(ClanFinderModel.strings(notice, "roles")));
    }
}
