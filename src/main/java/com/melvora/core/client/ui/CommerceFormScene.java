/*
 * Draws the confirmation form for the current portal action and builds its clickable hit regions.
 * `controls` and `draw` use the same layout coordinates and the same review-page clamp, so each
 * button lines up with what is drawn under it. Both read only from `PortalState`, and both return
 * early when there is no action. The right column shows one of several things: input fields, a
 * batch storage selection summary, a paged shop review, or a centred message.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Choice-and-quantity submission form.
 */
final class CommerceFormScene {
    private CommerceFormScene() {}

    /**
     * True only for storage models whose confirmation key is batch_deposit or batch_withdraw. In
     * that case the right column shows the selection summary instead of the action's fields.
     */
    static boolean storageBatch(PortalState s) {
        return s.model().isStorage() && Set.of("batch_deposit", "batch_withdraw").contains(s.confirmation);
    }
    /**
     * Wraps each shop term with `s.wrapReview` and flattens the results in order, so a page count
     * is a count of display lines rather than terms.
     */
    static List<String> reviewLines(PortalState s) {
        return ShopPortalScene.terms(s).stream().flatMap(v -> s.wrapReview.apply(v).stream()).toList();
    }

    /**
     * Field i is placed at y = 245 + i*47, so field 0 is at 245 and field 1 at 292. Every control
     * except confirm is disabled while a request is pending.
     */
    static List<PortalScene.Hit> controls(PortalState s) {
        ArrayList<PortalScene.Hit> h = new ArrayList<>(); PortalModel.Action a = s.action(); if (a == null) return h;
        if (!storageBatch(s)) for (int i=0;i<a.fields().size();i++) { var f=a.fields().get(i); h.add(new PortalScene.Hit("field:"+f.id(), f.label(), 391, 245+i*47, 349, 38, !s.pending)); }
        // Each page holds five lines. With 12 lines the last page index is (12-1)/5 = 2, and a
        // stale larger `shopReviewPage` is clamped down to it. With 0 lines, (0-1)/5 truncates to
        // 0. On page 2, next is disabled because 3*5 = 15 is not less than 12.
        if (s.model().isShop() && a.fields().isEmpty() && s.entry()!=null) { int count=reviewLines(s).size(); int page=Math.min(s.shopReviewPage,Math.max(0,(count-1)/5));
            h.add(new PortalScene.Hit("shop-review-prev", "←", 640, 353, 44, 26, !s.pending&&page>0));
            h.add(new PortalScene.Hit("shop-review-next", "→", 696, 353, 44, 26, !s.pending&&(page+1)*5<count)); }
        // The −1, +1 and max stepper appears only when the sole field is an integer field named
        // amount.
        if (a.fields().size()==1 && a.fields().get(0).id().equals("amount") && a.fields().get(0).integer()) {
            h.add(new PortalScene.Hit("quantity:minus", "−1", 391, 315, 76, 31, !s.pending));
            h.add(new PortalScene.Hit("quantity:plus", "+1", 477, 315, 76, 31, !s.pending));
            h.add(new PortalScene.Hit("quantity:max", "@storage_max", 563, 315, 177, 31, !s.pending));
        }
        h.add(new PortalScene.Hit("back", "@commerce_cancel", 207, 421, 253, 38, !s.pending));
        h.add(new PortalScene.Hit("confirm", s.pending ? "@commerce_pending" : "@commerce_confirm", 480, 421, 260, 38, s.canConfirm()));
        return h;
    }

    /**
     * Draws the dimmed backdrop, the panel, the title and at most two wrapped confirmation lines.
     * Below that come the item plate and whichever right-column content the state selects.
     */
    static void draw(GachaScene.Canvas c, PortalState s) {
        PortalModel.Action a = s.action(); if (a == null) return; GachaTheme t=s.model().theme();
        GachaScene.rect(c,0,81,960,439,0xF208111A);
        PortalScene.panel(c,184,123,579,355,0xFF11212A,t.accent()); c.text(a.label(),207,145,21,t.text(),false,530);
        List<String> lines=c.lines(s.text(a.confirmation()),12,530); for (int i=0;i<Math.min(2,lines.size());i++) c.text(lines.get(i),207,183+i*17,12,t.mutedText(),false,530);
        ChampionsPortalStyle.plate(c,207,240,158,139,8,0xFF0A151E); PortalModel.Entry e=s.entry();
        // Market and shop entries use their tier's icon. Any other model, and the no-entry case,
        // uses the bag icon.
        if (e!=null) { StoragePortalScene.item(c,e,256,252,60, s.model().kind().equals("market") || s.model().isShop() ? t.tiers().get(e.tier()).icon() : "dragonminez:textures/item/champions/bag_icon.png"); PortalScene.centeredLabel(c,s.text(e.title()),215,322,141,46,11,3,t.text()); }
        else { c.icon("dragonminez:textures/item/champions/bag_icon.png",256,252,60); PortalScene.centeredLabel(c,s.text(s.model().title()),215,322,141,46,11,3,t.text()); }
        // Lists the titles of up to five selected entries, then a "+n" overflow line. With 8
        // selected, "+3" is shown.
        if (storageBatch(s)) { c.text(s.text("@storage_selection_count|"+s.storageSelection.size()),391,244,14,t.accent(),false,349); List<PortalModel.Entry> items=s.model().entries().stream().filter(v->s.storageSelection.contains(v.id())).toList(); for (int i=0;i<Math.min(5,items.size());i++) c.text(s.text(items.get(i).title()),391,273+i*20,11,t.text(),false,349); if (items.size()>5) c.text("+"+(items.size()-5),391,377,10,t.mutedText(),false,349); }
        // Uses the same clamp as `controls`, so the drawn page matches the arrow states. The total
        // is (n+4)/5 with a floor of 1: 12 lines give 3 pages, and 0 lines give 1.
        if (a.fields().isEmpty() && s.model().isShop() && e!=null) { List<String> review=reviewLines(s); int page=Math.min(s.shopReviewPage,Math.max(0,(review.size()-1)/5)); for (int i=page*5;i<Math.min(review.size(),(page+1)*5);i++) c.text(review.get(i),391,244+(i%5)*20,11,t.mutedText(),false,349); c.text("@page|"+(page+1)+"|"+Math.max(1,(review.size()+4)/5),391,361,10,t.accent(),false,225); }
        else if (a.fields().isEmpty()) { PortalScene.centeredLabel(c,s.text(e==null?s.model().message():e.subtitle()),391,250,349,76,17,3,t.accent()); PortalScene.centeredLabel(c,s.text("@commerce_review_hint"),391,333,349,45,11,3,t.mutedText()); }
        // The field's max is printed with `toPlainString`, so it never appears in exponent form.
        if (a.fields().size()==1 && a.fields().get(0).id().equals("amount")) c.text(s.text("@storage_available|"+a.fields().get(0).max().toPlainString()),391,365,11,t.mutedText(),false,349);
        if (s.pending) c.text("@commerce_pending_hint",480,399,10,t.mutedText(),true,530);
    }
}
