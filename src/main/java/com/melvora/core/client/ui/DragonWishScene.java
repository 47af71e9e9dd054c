/*
 * Builds the hit areas for the Dragon Balls wish screen from a PortalState and draws that screen.
 * draw() gets its buttons by calling controls() again, so drawn buttons and clickable areas share
 * the same geometry. There are three modes: a confirmation dialog when confirmation is non-empty,
 * a ritual countdown when the event id is "ritual", and otherwise a gallery of six entries per
 * page with a detail panel.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;

import java.util.ArrayList;
import java.util.List;

/** Dragon Balls wishes rendered in the shared portal chrome. */
final class DragonWishScene {
    static final int GOLD = 0xFFEBC568;
    static final int JADE = 0xFF88D5BC;
    private DragonWishScene() { }

    static boolean ritual(PortalState s) { return s.model().eventId().equals("ritual"); }

    static List<PortalScene.Hit> controls(PortalState s) {
        List<PortalScene.Hit> hits = new ArrayList<>();
        // While confirming, only back and confirm are returned, so nothing behind the dialog can
        // be clicked. Back stays disabled while a request is pending.
        if (!s.confirmation.isEmpty()) {
            hits.add(new PortalScene.Hit("back", "@dragon_cancel", 272, 383, 194, 36, !s.pending));
            hits.add(new PortalScene.Hit("confirm", s.pending ? "@dragon_pending" : "@choose", 486, 383, 202, 36,
                    s.canConfirm() && s.cooldownRemaining(null) > 0.0D));
            return hits;
        }
        hits.add(new PortalScene.Hit("markers", "@dragon_markers", 28, 479, 236, 27, true));
        // Ritual mode offers only the markers button.
        if (ritual(s)) { return hits; }
        List<PortalModel.Entry> list = s.filtered();
        // Page p covers indices p*6 to p*6+5 in a two-column, three-row grid. For example, index
        // 11 on page 1 is slot 5, placed at x=608, y=284.
        for (int i = s.page * 6; i < Math.min(list.size(), s.page * 6 + 6); i++) {
            int slot = i % 6; PortalModel.Entry e = list.get(i);
            hits.add(new PortalScene.Hit("entry:" + e.id(), e.title(),
                    290 + (slot % 2) * 318, 110 + (slot / 2) * 87, 306, 77, !s.pending));
        }
        if (list.size() > 6) {
            hits.add(new PortalScene.Hit("prev", "‹", 808, 80, 44, 23, s.page > 0));
            // Next is enabled while more entries remain. With 12 entries on page 1, 12 < 12 is
            // false.
            hits.add(new PortalScene.Hit("next", "›", 862, 80, 44, 23, (s.page + 1) * 6 < list.size()));
        }
        // Only the first action gets a button. It requires a selected entry, no pending request,
        // and permission from the model.
        if (s.entry() != null && !s.actions().isEmpty()) {
            PortalModel.Action a = s.actions().get(0);
            hits.add(new PortalScene.Hit("action:" + a.id(), a.label(), 684, 457, 230, 38,
                    !ritual(s) && s.cooldownRemaining(null) > 0.0D && !s.pending && s.model().permitted(s.entry(), a)));
        }
        return hits;
    }

    static void draw(GachaScene.Canvas c, PortalState s, String hover, String focus, boolean reduced) {
        ChampionsPortalStyle.window(c, "");
        ChampionsPortalStyle.chrome(c, s.text(s.model().title()), s.text(s.model().subtitle()), JADE, s.openAge, reduced, 79, 650);
        ChampionsPortalStyle.plate(c, 14, 81, 932, 434, 7, 0xF509141D);
        ChampionsPortalStyle.close(c, s.highlight("close"), focus.equals("close"), JADE);
        boolean ritual = ritual(s);
        // The total is kept at least 1, so the divisions below never divide by zero.
        double remaining = s.cooldownRemaining(null), total = Math.max(1.0D, s.model().duration());
        if (ritual) {
            // Reveal is (total-remaining+1)/min(total,8). With total 30 and remaining 28 that is
            // 3/8, so the dragon is fully drawn after about seven seconds.
            c.pushClip(30,90,900,368); DragonRitualArt.draw(c,480,302,1.1D,s.time,Math.min(1,(total-remaining+1)/Math.min(total,8)),reduced); c.popClip();
            c.text(s.text("@dragon_summoning"),480,100,18,GOLD,true,700); GachaScene.rect(c,318,463,324,3,0xFF263943);
            GachaScene.rect(c,318,463,324*Math.max(0,Math.min(1,1-remaining/total)),3,JADE);
            // Ceil makes 0.2 seconds show as "1s" rather than "0s".
            c.text((long)Math.ceil(remaining)+"s",480,479,16,GOLD,true,180);
            for (PortalScene.Hit h : controls(s)) { button(c,s,h,hover,focus); }
            c.text(s.text(s.feedback.isBlank()?s.model().message():s.feedback),28,521,9,0xFF8C9DAC,false,890);
            return;
        }
        ChampionsPortalStyle.panel(c,26,95,240,375,0xEF101B27,JADE);
        // ritual is false in this branch, so the art is always drawn fully revealed.
        c.pushClip(28,98,236,328); DragonRitualArt.draw(c,146,285,0.83D,s.time,ritual?Math.min(1,(total-remaining+2)/Math.min(total,8)):1,reduced); c.popClip();
        c.text("SHENLONG",146,408,18,GOLD,true,210); c.text(s.text(ritual?"@dragon_summoning":"@dragon_one_wish"),146,439,10,0xFF8C9DAC,true,214);
        if (s.model().cooldownSeconds() > 0.0D) {
            // The countdown turns a warmer colour below six seconds, and its bar shrinks in
            // proportion to remaining/total.
            c.text((long)Math.ceil(remaining)+"s",800,36,18,remaining<6?0xFFFFAA91:GOLD,true,80);
            GachaScene.rect(c,730,65,130,2,0xFF263943); GachaScene.rect(c,730,65,130*Math.max(0,Math.min(1,remaining/total)),2,GOLD);
        }
        c.text(s.text("@dragon_gallery"),294,90,10,GOLD,false,480);
        List<PortalModel.Entry> list = s.filtered();
        for (int i = s.page * 6; i < Math.min(list.size(), s.page * 6 + 6); i++) {
            int slot=i%6, x=290+(slot%2)*318, y=110+(slot/2)*87; PortalModel.Entry e=list.get(i); String key="entry:"+e.id();
            // A card is highlighted by either mouse hover or keyboard focus. Selection is matched
            // by entry id.
            boolean selected=e.id().equals(s.selected), over=hover.equals(key)||focus.equals(key);
            ChampionsPortalStyle.panel(c,x,y,306,77,selected?0xFF203D3A:(over?0xFF1C303A:0xEE101B27),selected?GOLD:JADE);
            if(selected) ChampionsPortalStyle.selection(c,x,y,306,77,1,GOLD);
            c.icon(e.icon(),x+12,y+16,38); c.text(s.text(e.subtitle()),x+62,y+11,9,GOLD,false,228);
            List<String> lines=c.lines(s.text(e.title()),14,226); for(int l=0;l<Math.min(2,lines.size());l++) c.text(lines.get(l),x+62,y+29+l*18,14,0xFFE4EDF3,false,226);
        }
        ChampionsPortalStyle.panel(c,290,379,624,123,0xEF101B27,JADE); PortalModel.Entry e=s.entry();
        c.text(s.text(e==null?"@dragon_pick":e.title()),308,393,15,e==null?0xFF8C9DAC:GOLD,false,586);
        List<String> lines=c.lines(s.text(e==null?"@dragon_preview":e.description()),12,576);
        for(int i=0;i<Math.min(2,lines.size());i++) c.text(lines.get(i),308,417+i*17,12,0xFFE4EDF3,false,576);
        // The first action's reason is shown only when that action is disabled, in at most two
        // wrapped lines.
        if(e!=null&&!s.actions().isEmpty()&&!s.actions().get(0).enabled()){ List<String> reasons=c.lines(s.text(s.actions().get(0).reason()),10,358); for(int i=0;i<Math.min(2,reasons.size());i++) c.text(reasons.get(i),308,461+i*14,10,0xFF8C9DAC,false,358); }
        // Entry hits are skipped because the cards are drawn above. While confirming, the buttons
        // are drawn over the dialog further down instead.
        if (s.confirmation.isEmpty()) for (PortalScene.Hit h : controls(s)) { if(!h.key().startsWith("entry:")) button(c,s,h,hover,focus); }
        c.text(s.text(s.feedback.isBlank()?s.model().message():s.feedback),28,521,9,0xFF8C9DAC,false,896);
        if (!s.confirmation.isEmpty()) {
            // A near-opaque overlay covers the main plate before the dialog is drawn, so the
            // gallery is dimmed behind it.
            GachaScene.rect(c,14,81,932,434,0xE609111A); ChampionsPortalStyle.panel(c,247,139,466,300,0xFF13262C,GOLD); if(e!=null) c.icon(e.icon(),456,163,48);
            c.text(s.text(e==null?"@confirm":e.title()),480,229,22,GOLD,true,410); List<String> desc=c.lines(s.text(e==null?"@confirm":e.description()),13,400); for(int i=0;i<Math.min(3,desc.size());i++) c.text(desc.get(i),480,266+i*20,13,0xFFE4EDF3,true,400); c.text(s.text("@confirm"),480,347,12,0xFF8C9DAC,true,400);
            for (PortalScene.Hit h : controls(s)) button(c,s,h,hover,focus);
        }
    }

    private static void button(GachaScene.Canvas c, PortalState s, PortalScene.Hit h, String hover, String focus) {
        ChampionsPortalStyle.button(c,h.x(),h.y(),h.w(),h.h(),hover.equals(h.key())?1:0,focus.equals(h.key()),h.enabled(),GOLD);
        // The label is centred vertically for a 12-pixel font and keeps 8 pixels of padding on
        // each side.
        c.text(s.text(h.label()),h.x()+h.w()/2.0,h.y()+(h.h()-12)/2.0,12,h.enabled()?0xFFE4EDF3:0xFF8C9DAC,true,h.w()-16);
    }
}
