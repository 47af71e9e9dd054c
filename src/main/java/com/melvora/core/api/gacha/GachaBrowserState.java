/*
 * Holds the client-side state of the gacha browser, which drills down from category to banner to
 * offer, with an optional info page. It also holds the animation clocks and hover highlights.
 * navigate changes the selection from string keys. confirm builds an invoke request and locks
 * input until refresh receives a catalog whose action result echoes that request id. refresh also
 * clears any selection the new catalog no longer contains and clamps every page index, so the
 * getters stay valid after the data changes.
 */
package com.melvora.core.api.gacha;

import com.melvora.core.api.portal.MeasuredText;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Navigation and animation state for the Gacha browser. */
public final class GachaBrowserState {
    private GachaCatalog catalog;
    /**
     * This is the default language passed to catalog text lookups; callers may overwrite it.
     */
    public String language = "pt_br";
    /**
     * The default wrapper counts each code point as 10.0 wide against a 758.0 limit. Callers can
     * replace it with a real font measure.
     */
    public Function<String, List<String>> wrapText =
            value -> MeasuredText.wrap(value, 758.0, text ->
                    text.codePointCount(0, text.length()) * 10.0D);
    private String category = "";
    private String selected = "";
    private String offer = "";
    private String info = "";
    private int categoryPage;
    private int page;
    private int rewardPage;
    private int infoPage;
    private boolean pending;
    /**
     * This holds the request id from the last confirm; refresh compares it against the catalog's
     * action result.
     */
    private String pendingRequest = "";
    /**
     * age and openAge are capped at 2.0 for transitions, while time grows without limit for
     * looping motion.
     */
    private double age;
    private double openAge;
    private double time;
    /**
     * This maps a key to a highlight level between 0 and 1. A key is removed once it fades out, so
     * the map holds only keys that are lit or still fading.
     */
    private final Map<String, Double> highlights = new HashMap<>();

    public String text(String value) { return catalog.media().text(value, language); }
    public double openAge() { return openAge; }
    public double time() { return time; }

    /**
     * Each key moves a share of the way toward 1 if it is the hover or focus key, and toward 0
     * otherwise. With delta 0.05 the share is 1 - e^-0.8, about 0.55. The delta is capped at 0.25,
     * so one step closes at most about 98% of the gap. Reduced motion jumps straight to the
     * target. An empty key means nothing is hovered and is skipped.
     */
    public void animateFocus(String hover, String focus, double delta, boolean reduced) {
        if (!Double.isFinite(delta) || delta < 0.0D) return;
        Set<String> keys = new HashSet<>(highlights.keySet());
        keys.add(hover);
        keys.add(focus);
        double blend = reduced ? 1.0D : 1.0D - Math.exp(-Math.min(delta, 0.25D) * 16.0D);
        for (String key : keys) {
            if (key.isEmpty()) continue;
            double target = key.equals(hover) || key.equals(focus) ? 1.0D : 0.0D;
            double value = highlights.getOrDefault(key, 0.0D)
                    + (target - highlights.getOrDefault(key, 0.0D)) * blend;
            if (value < 0.002D && target == 0.0D) highlights.remove(key);
            else highlights.put(key, value);
        }
    }

    public double highlight(String key) { return highlights.getOrDefault(key, 0.0D); }
    public GachaBrowserState(GachaCatalog value) { catalog = value; }
    public GachaCatalog catalog() { return catalog; }
    public String category() { return category; }
    public String selected() { return selected; }
    public String offer() { return offer; }
    public String info() { return info; }
    public int infoPage() { return infoPage; }
    /**
     * The info key "rules" shows the banner's general text and its offer list, and "entry:<id>"
     * shows one reward entry. Any other key, or no banner, gives an empty string.
     */
    public String infoText() {
        if (banner() == null) return "";
        if (info.equals("rules")) return banner().description() + "\n\n" + banner().requirement()
                + "\n\n" + banner().pity() + "\n\n" + banner().rules() + "\n\n"
                + banner().offers().stream().map(o -> o.count() + " disparo(s): "
                + o.cost() + " " + o.disabledReason()).collect(Collectors.joining("\n"));
        return banner().entries().stream()
                .filter(e -> ("entry:" + e.id()).equals(info))
                .map(e -> e.title() + "\n\n" + e.detail() + "\n\n"
                        + catalog.theme().tiers().get(e.tier()).label() + " \u00b7 Chance: " + e.chance())
                .findFirst().orElse("");
    }

    /** Wrapped info lines, each paragraph wrapped on its own. */
    public List<String> infoLines() {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so blank lines between paragraphs survive.
        // Each paragraph is localized through text() before wrapping.
        for (String paragraph : infoText().split("\n", -1)) {
            lines.addAll(wrapText.apply(text(paragraph)));
        }
        return lines;
    }
    public boolean pending() { return pending; }
    public int page() { return page; }
    public int categoryPage() { return categoryPage; }
    public int rewardPage() { return rewardPage; }
    public double age() { return age; }

    public void advance(double delta) {
        if (!Double.isFinite(delta) || delta < 0.0D) return;
        // The frame delta is capped at 0.25, then stretched by the motion style's duration scale.
        // A delta of 0.5 with scale 2.0 advances by 0.125.
        double dt = Math.min(0.25D, delta) / catalog.media().motionStyle().durationScale();
        age = Math.min(2.0D, age + dt);
        openAge = Math.min(2.0D, openAge + dt);
        time += dt;
    }

    /**
     * An empty category means no filter, so every banner is listed.
     */
    public List<GachaCatalog.Banner> filtered() {
        return catalog.banners().stream().filter(b -> category.isEmpty()
                || b.categories().contains(category)).toList();
    }

    public GachaCatalog.Banner banner() { return catalog.banner(selected); }

    public void refresh(GachaCatalog next) {
        // A pending request ends only when the catalog actually changed and its action result
        // carries the request id sent by confirm.
        boolean changed = !catalog.equals(next);
        catalog = next;
        if (changed && pending && next.actionResult().requestId().equals(pendingRequest)) {
            pending = false;
            offer = "";
            pendingRequest = "";
        }
        // Here the category, selection and pages are revalidated against the new catalog.
        if (catalog.categories().stream().noneMatch(c -> c.id().equals(category))) category = "";
        if (catalog.banner(selected) == null) { selected = ""; info = ""; }
        // Pages hold 6 items, so the last page index is (size-1)/6. For 13 banners that is 2. For
        // 0 banners, Java's integer division gives 0, and max keeps it at 0.
        page = Math.min(page, Math.max(0, (filtered().size() - 1) / 6));
        categoryPage = Math.min(categoryPage, Math.max(0, (catalog.categories().size() - 1) / 6));
        rewardPage = Math.min(rewardPage, banner() == null ? 0
                : Math.max(0, (banner().entries().size() - 1) / 6));
    }

    public void navigate(String key) {
        // Every key is ignored while a request is pending.
        if (pending) return;
        if (key.equals("back")) {
            // "back" closes one layer at a time: the info view first, then the offer, then the
            // banner selection.
            if (!info.isEmpty()) info = "";
            else if (!offer.isEmpty()) offer = "";
            else selected = "";
            age = 0.0D;
        } else if (key.equals("info-prev")) {
            infoPage = Math.max(0, infoPage - 1);
        } else if (key.equals("info-next")) {
            // Info pages hold 14 lines; 30 lines give a last page of 29/14 = 2.
            infoPage = Math.min(infoPage + 1, (infoLines().size() - 1) / 14);
        } else if (key.startsWith("info:") && banner() != null) {
            info = key.substring("info:".length());
            infoPage = 0;
            age = 0.0D;
        } else if (key.startsWith("category:")) {
            // The category is not checked here; an unknown id gives an empty filter until refresh
            // clears it.
            category = key.substring("category:".length());
            selected = ""; offer = ""; info = ""; page = 0; age = 0.0D;
        } else if (key.startsWith("banner:")) {
            // Only a banner the catalog can resolve is selected; an unknown id leaves the state as
            // it was.
            if (catalog.banner(key.substring("banner:".length())) != null) {
                selected = key.substring("banner:".length());
                rewardPage = 0;
                age = 0.0D;
            }
        } else if (key.equals("next")) {
            page = Math.min(page + 1, Math.max(0, (filtered().size() - 1) / 6)); age = 0.0D;
        } else if (key.equals("prev")) {
            page = Math.max(0, page - 1); age = 0.0D;
        } else if (key.equals("categories-next")) {
            categoryPage = Math.min(categoryPage + 1,
                    Math.max(0, (catalog.categories().size() - 1) / 6));
            age = 0.0D;
        } else if (key.equals("categories-prev")) {
            categoryPage = Math.max(0, categoryPage - 1);
            age = 0.0D;
        } else if (key.equals("rewards-next") && banner() != null) {
            rewardPage = Math.min(rewardPage + 1,
                    Math.max(0, (banner().entries().size() - 1) / 6));
            age = 0.0D;
        } else if (key.equals("rewards-prev")) {
            rewardPage = Math.max(0, rewardPage - 1);
            age = 0.0D;
        } else if (key.startsWith("offer:") && banner() != null && banner().enabled()) {
            String id = key.substring("offer:".length());
            if (banner().offers().stream().anyMatch(o -> o.id().equals(id)
                    && o.enabled() && o.disabledReason().isEmpty())) {
                offer = id; age = 0.0D;
            }
        }
    }

    /**
     * Returns the JSON invoke request, or null if nothing can be sent. The offer is rechecked
     * here, since the catalog may have changed after it was selected.
     */
    public String confirm() {
        if (pending || banner() == null || !banner().enabled()) return null;
        GachaCatalog.Offer selectedOffer = banner().offers().stream()
                .filter(o -> o.id().equals(offer) && o.enabled() && o.disabledReason().isEmpty())
                .findFirst().orElse(null);
        if (selectedOffer == null) return null;
        JsonObject p = new JsonObject();
        p.addProperty("operation", "invoke");
        p.addProperty("revision", catalog.revision());
        p.addProperty("banner", selected);
        p.addProperty("offer", offer);
        p.addProperty("count", selectedOffer.count());
        // A fresh request id is stored before the payload is returned. Setting pending blocks
        // navigate and confirm until refresh sees that id echoed back.
        pendingRequest = UUID.randomUUID().toString();
        p.addProperty("requestId", pendingRequest);
        pending = true;
        return p.toString();
    }
}
