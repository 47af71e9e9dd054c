/*
 * Decides per portal kind how many catalog, category, detail, requirement, action, reward and room
 * items fit on a page, and which label keys to show. defaults builds the baseline for a kind.
 * parse overlays the optional "presentation" object on that baseline and clamps each size to a
 * per-kind range. The compact constructor swaps any null or blank label for its "@..." key, so
 * every instance has usable labels. The market kind also depends on the root's "initialCategory",
 * which changes its catalog size.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Page sizes and labels for a portal screen.
 */
public record PortalPresentation(int catalogPageSize, int categoryPageSize,
                                 int detailLinesPerPage,
                                 int requirementPageSize, int actionPageSize,
                                 int rewardPageSize, int roomPageSize,
                                 int maxVisibleRequirements,
                                 boolean compactCards,
                                 String catalogTitle, String detailTitle,
                                 String requirementsTitle, String emptyText,
                                 String actionsPrevious,
                                 String actionsNext,
                                 boolean showProgressionRewards) {

    /**
     * Baseline for the "main" kind, which takes every default branch.
     */
    public static final PortalPresentation DEFAULT = defaults("main");

    /**
     * Shorter form that leaves showProgressionRewards enabled.
     */
    public PortalPresentation(
            int catalogPageSize,
            int categoryPageSize,
            int detailLinesPerPage,
            int requirementPageSize,
            int actionPageSize,
            int rewardPageSize,
            int roomPageSize,
            int maxVisibleRequirements,
            boolean compactCards,
            String catalogTitle,
            String detailTitle,
            String requirementsTitle,
            String emptyText,
            String actionsPrevious,
            String actionsNext
    ) {
        this(
                catalogPageSize,
                categoryPageSize,
                detailLinesPerPage,
                requirementPageSize,
                actionPageSize,
                rewardPageSize,
                roomPageSize,
                maxVisibleRequirements,
                compactCards,
                catalogTitle,
                detailTitle,
                requirementsTitle,
                emptyText,
                actionsPrevious,
                actionsNext,
                true);
    }

    public PortalPresentation {
        catalogTitle = catalogTitle == null || catalogTitle.isBlank() ? "@portal_categories" : catalogTitle;
        detailTitle = detailTitle == null || detailTitle.isBlank() ? "@portal_details" : detailTitle;
        requirementsTitle = requirementsTitle == null || requirementsTitle.isBlank()
                ? "@challenge_requirements" : requirementsTitle;
        emptyText = emptyText == null || emptyText.isBlank() ? "@portal_empty" : emptyText;
        actionsPrevious = actionsPrevious == null || actionsPrevious.isBlank()
                ? "@portal_actions_previous" : actionsPrevious;
        actionsNext = actionsNext == null || actionsNext.isBlank()
                ? "@portal_actions_next" : actionsNext;
    }

    public static PortalPresentation defaultsFor(String kind) {
        // Maps null to "main"; parse has no such guard, and switching on a null String there
        // throws NullPointerException.
        return defaults(kind == null ? "main" : kind);
    }

    public static PortalPresentation parse(JsonObject root, String kind) {
        JsonObject p = root.has("presentation")
                ? root.getAsJsonObject("presentation") : new JsonObject();
        var d = defaults(kind);
        boolean c = GachaPresentation.bool(p, "compactCards", d.compactCards());
        // Upper bound for catalogPageSize. Unlisted kinds allow 8 only when cards are compact and
        // the kind is not dungeons, last_stand or farms; otherwise they allow 6.
        int catalogMax = switch (kind) {
            case "hub" -> 6;
            case "shop", "rift_shop", "duel_shop", "lumens_shop" -> 6;
            case "masters" -> 8;
            case "backpacks", "storage" -> 18;
            case "rewards" -> 24;
            case "market" -> inventory(root) ? 12 : 6;
            case "rtp" -> 4;
            case "pass", "pass_event" -> 5;
            default -> c && !Set.of("dungeons", "last_stand", "farms").contains(kind) ? 8 : 6;
        };
        // The default is clamped to the bound. For example, a compact "main" page keeps 6 because
        // its default is 6, even though its maximum is 8.
        int cat = Math.min(d.catalogPageSize(), catalogMax);
        if (kind.equals("market")) {
            // The market ignores its own default of 8. The inventory view gets 12 cards, and any
            // other initial category gets 6, matching catalogMax.
            cat = inventory(root) ? 12 : 6;
        }
        // Pass kinds allow at most 8 detail lines and the rest 14; every kind needs at least 4.
        int det = switch (kind) {
            case "pass", "pass_event" -> 8;
            default -> 14;
        };
        return new PortalPresentation(
                GachaPresentation.integer(p, "catalogPageSize", cat, 1, catalogMax),
                GachaPresentation.integer(p, "categoryPageSize", d.categoryPageSize(), 1, 5),
                GachaPresentation.integer(p, "detailLinesPerPage", d.detailLinesPerPage(), 4, det),
                GachaPresentation.integer(p, "requirementPageSize", d.requirementPageSize(), 1, 3),
                GachaPresentation.integer(p, "actionPageSize", d.actionPageSize(), 1, 3),
                GachaPresentation.integer(p, "rewardPageSize", d.rewardPageSize(), 1, 3),
                GachaPresentation.integer(p, "roomPageSize", d.roomPageSize(), 1, 6),
                GachaPresentation.integer(p, "maxVisibleRequirements", d.maxVisibleRequirements(), 1, 5),
                c, GachaPresentation.text(p, "catalogTitle", d.catalogTitle(), 120),
                GachaPresentation.text(p, "detailTitle", d.detailTitle(), 120),
                GachaPresentation.text(p, "requirementsTitle", d.requirementsTitle(), 120),
                GachaPresentation.text(p, "emptyText", d.emptyText(), 240),
                GachaPresentation.text(p, "actionsPrevious", d.actionsPrevious(), 80),
                GachaPresentation.text(p, "actionsNext", d.actionsNext(), 80),
                GachaPresentation.bool(p, "showProgressionRewards", true));
    }

    /**
     * Kinds are checked in order, so "market" falls through to the compact branch and gets 8,
     * while "rewards" gets 24 before that branch is reached. Every kind gets 5 categories, 3
     * requirements, actions and rewards, 6 rooms and 5 visible requirements.
     */
    private static PortalPresentation defaults(String kind) {
        boolean compact = "market".equals(kind)
                || "rewards".equals(kind)
                || "backpacks".equals(kind)
                || "storage".equals(kind);
        int catalog = "masters".equals(kind) ? 8
                : "backpacks".equals(kind) || "storage".equals(kind) ? 18
                : "rewards".equals(kind) ? 24
                : compact ? 8
                : "rtp".equals(kind) ? 4
                : "pass".equals(kind) || "pass_event".equals(kind) ? 5 : 6;
        int detail = switch (kind) {
            case "pass", "pass_event" -> 8;
            default -> 14;
        };
        String detailFallback = switch (kind) {
            case "masters" -> "@masters_training";
            case "market" -> "@auction_listing_details";
            case "shop", "rift_shop", "duel_shop", "lumens_shop" -> "@shop_purchase_details";
            case "backpacks" -> "@backpack_item";
            default -> "@portal_details";
        };
        return new PortalPresentation(catalog, 5, detail, 3, 3, 3, 6, 5, compact,
                "@portal_categories", detailFallback, "@challenge_requirements",
                "@portal_empty", "@portal_actions_previous", "@portal_actions_next");
    }

    /**
     * Reads "initialCategory" from the root object, not from "presentation"; a missing value
     * compares as "" and is false.
     */
    private static boolean inventory(JsonObject root) {
        return "inventory".equals(GachaPresentation.text(root, "initialCategory", "", 64));
    }

}
