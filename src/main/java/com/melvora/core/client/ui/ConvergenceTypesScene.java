/*
 * Builds the clickable layout for choosing convergence categories and draws the type list. Root
 * categories sit in one row, five per page or four plus paging arrows when there are more than
 * five; types under the selected category sit in a column of eight per page. controls and draw
 * recompute the same clamped page from the state, so drawn tiles line up with hit boxes. Category
 * and type entries are disabled while the state is pending or the hierarchy reports them blocked.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.ConvergenceHierarchy;
import com.melvora.core.api.portal.PortalModel.Category;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;

final class ConvergenceTypesScene {
    /**
     * Eight 38-pixel slots from y 156 end at 455, above the arrows at y 477.
     */
    static final int PAGE_SIZE = 8;

    private ConvergenceTypesScene() {}

    static List<PortalScene.Hit> roots(PortalState state) {
        List<Category> all = ConvergenceHierarchy.roots(state.model());
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        // With more than five roots, one slot is given up to the paging arrows.
        int page_size = all.size() > 5 ? 4 : 5;
        // A stored page past the end is clamped to the last page; with 7 roots the page size is 4,
        // so the last page is 6 / 4 = 1, showing indices 4 to 6.
        int page = Math.min(state.convergence.rootPage, Math.max(0, (all.size() - 1) / page_size));
        for (int index = page * page_size; index < Math.min(all.size(), (page + 1) * page_size); index++) {
            Category category = all.get(index);
            // The column is the position within the page, so each page fills from the left slot.
            int column = index % page_size;
            // Four-slot pages start further right at 274, leaving room for the back arrow at 236.
            hits.add(new PortalScene.Hit("category:" + category.id(), category.title(),
                all.size() > 5 ? 274 + column * 151 : 236 + column * 137, 96,
                all.size() > 5 ? 141 : 129, 35,
                !state.pending && !ConvergenceHierarchy.blocked(state.model(), category.id())));
        }
        if (all.size() > 5) {
            // Back is enabled only past the first page and next only while entries remain beyond
            // this page.
            hits.add(new PortalScene.Hit("convergence:roots-prev", "\u2039", 236, 96, 28, 35, !state.pending && page > 0));
            hits.add(new PortalScene.Hit("convergence:roots-next", "\u203A", 882, 96, 42, 35,
                !state.pending && (page + 1) * page_size < all.size()));
        }
        return hits;
    }

    /**
     * Tiles stack down the left side, 38 pixels per slot from y 156.
     */
    static PortalScene.Hit tile(Category type, int slot, boolean enabled) {
        return new PortalScene.Hit("convergence:type:" + type.id(), typeTitle(type), 28, 156 + slot * 38, 184, 33,
            enabled);
    }

    /**
     * A type with no parent is shown under the default-rituals label in place of its own title.
     */
    private static String typeTitle(Category type) {
        return type.parent().isEmpty() ? "@convergence_default_rituals" : type.title();
    }

    static List<PortalScene.Hit> controls(PortalState state) {
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        List<Category> types = ConvergenceHierarchy.types(state.model(), state.category);
        // The same clamp as in draw, so a stale typePage still lands on a page that has tiles.
        int page = Math.min(state.convergence.typePage, Math.max(0, (types.size() - 1) / PAGE_SIZE));
        for (int index = page * PAGE_SIZE; index < Math.min(types.size(), (page + 1) * PAGE_SIZE); index++) {
            hits.add(tile(types.get(index), index % PAGE_SIZE, !state.pending
                && !ConvergenceHierarchy.blocked(state.model(), types.get(index).id())));
        }
        if (types.size() > PAGE_SIZE) {
            hits.add(new PortalScene.Hit("convergence:types-prev", "\u2039", 28, 477, 44, 27, !state.pending && page > 0));
            hits.add(new PortalScene.Hit("convergence:types-next", "\u203A", 168, 477, 44, 27,
                !state.pending && (page + 1) * PAGE_SIZE < types.size()));
        }
        return hits;
    }

    static void draw(GachaScene.Canvas canvas, PortalState state) {
        GachaTheme theme = state.model().theme();
        List<Category> types = ConvergenceHierarchy.types(state.model(), state.category);
        int page = Math.min(state.convergence.typePage, Math.max(0, (types.size() - 1) / PAGE_SIZE));
        int accent = ConvergenceScene.accent(state);
        for (int index = page * PAGE_SIZE; index < Math.min(types.size(), (page + 1) * PAGE_SIZE); index++) {
            Category type = types.get(index);
            // Enabled is passed as true only to get the geometry; the blocked state is shown
            // through the button's own flag.
            PortalScene.Hit tile = tile(type, index % PAGE_SIZE, true);
            ChampionsPortalStyle.button(canvas, tile.x(), tile.y(), tile.w(), tile.h(),
                state.highlight(tile.key()), type.id().equals(state.category),
                !ConvergenceHierarchy.blocked(state.model(), type.id()), accent);
            String icon = type.icon();
            // A remote icon URL takes priority, with the local icon also passed to remoteIcon;
            // otherwise a non-empty local icon is drawn as a texture.
            if (!type.iconUrl().isEmpty()) {
                canvas.remoteIcon(type.iconUrl(), icon, tile.x() + 8, tile.y() + 6, 20, 0xFFFFFFFF);
            } else if (!icon.isEmpty()) {
                canvas.texture(icon, tile.x() + 8, tile.y() + 6, 20, 20, 0xFFFFFFFF);
            }
            // Without any icon the label moves to x + 8 and widens to 168; with one it starts at x
            // + 34 and is 143 wide.
            PortalScene.centeredLabel(canvas, state.text(typeTitle(type)),
                tile.x() + (icon.isEmpty() && type.iconUrl().isEmpty() ? 8 : 34), tile.y() + 3,
                icon.isEmpty() && type.iconUrl().isEmpty() ? 168 : 143, 27, 10, 2, theme.text());
        }
        if (types.size() > PAGE_SIZE) {
            // The page count rounds up; 19 types give (19 + 7) / 8 = 3 pages, and Math.max keeps
            // the total at least 1.
            canvas.text("@page|" + (page + 1) + "|" + Math.max(1, (types.size() + PAGE_SIZE - 1) / PAGE_SIZE),
                120, 486, 9, theme.mutedText(), true, 87);
        }
    }
}
