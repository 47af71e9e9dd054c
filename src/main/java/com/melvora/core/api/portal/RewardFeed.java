/*
 * Keeps a stacked list of reward cards across frames: sync admits model entries by id, advance
 * ages the slots and eases their rows, and sample turns the visible slots into Card values. An id
 * still in the seen set is admitted only once. Re-sent entries only refresh their content.
 */
package com.melvora.core.api.portal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Owns reward stack stable-IDs, FIFO admission, and overflow wall-clock scheduling. */
public final class RewardFeed {
    public record Visual(PortalModel.Entry entry, RewardTimeline.Card card) {}
    private static final class Slot {
        PortalModel.Entry entry; double age,y,exitAt;
        /**
         * Age starts at minus the delay, so a card stays hidden until that many seconds pass;
         * exitAt is the hold duration plus .42.
         */
        Slot(PortalModel.Entry e,double delay,double y,double s){entry=e;age=-delay;this.y=y;exitAt=s+.42;}
    }
    private final List<Slot> active=new ArrayList<>();
    private final Set<String> seen=new LinkedHashSet<>();
    public void clear(){active.clear();seen.clear();}
    public void sync(PortalModel m){
        if(!m.kind().equals("reward")||!m.rewardStyle().stacking()){clear();return;}
        int added=0;
        for(PortalModel.Entry e:m.entries()){
            var existing=active.stream().filter(s->s.entry.id().equals(e.id())).findFirst().orElse(null);
            if(existing!=null){existing.entry=e;continue;}
            if(!seen.add(e.id()))continue;
            long holding=active.stream().filter(s->s.age<s.exitAt).count();
            // When the stack is full, the first slot not yet leaving gets exitAt set to its
            // current age, or 0 while it is still delayed, so its exit starts now.
            if(holding>=m.rewardStyle().visible())active.stream().filter(s->s.age<s.exitAt).findFirst().ifPresent(s->s.exitAt=Math.max(0,s.age));
            // Cards added in one sync cascade: with stagger .1, three new ids wait 0, .1 and .2
            // seconds.
            double delay=added++*m.rewardStyle().stagger();
            // A full stack forces a wait of at least .36, just past the .32 exit of the card being
            // pushed out.
            if(active.size()>=m.rewardStyle().visible())delay=Math.max(.36,delay);
            active.add(new Slot(e,delay,Math.min(active.size(),m.rewardStyle().visible()-1)*RewardTimeline.stride(m),m.duration()));
        }
        while(active.size()>20)active.remove(0); while(seen.size()>512)seen.remove(seen.iterator().next());
    }
    public void advance(PortalModel m,double dt,boolean reduced){
        if(!Double.isFinite(dt)||dt<0)return; double step=dt/m.motionStyle().durationScale();
        // Step is dt over durationScale, so a scale of 2 ages cards at half speed; a slot is
        // dropped .32 after its exitAt.
        active.forEach(s->s.age+=step); active.removeIf(s->s.age>=s.exitAt+.32);
        // Rows close on their target by the factor e^(-15·step): a step of .1 leaves about 22% of
        // the gap.
        for(int i=0;i<active.size();i++){Slot s=active.get(i); double target=Math.min(i,m.rewardStyle().visible()-1)*RewardTimeline.stride(m); s.y=reduced?target:target+(s.y-target)*Math.exp(-step*15.0);} }
    public List<Visual> sample(PortalModel m,boolean reduced){
        List<Visual> result=new ArrayList<>(); var style=m.rewardStyle();
        for(int i=0;i<active.size();i++){Slot s=active.get(i); if(s.age<0||i>=style.visible())continue;
            double reveal=PresentationMotion.ease(s.age/.32),exit=PresentationMotion.ease((s.age-s.exitAt)/.32),alpha=PresentationMotion.ease(s.age/.16)*(1-exit); if(alpha<=.001)continue;
            double slide=reduced?0:((1-reveal)*18+exit*14)*m.motionStyle().movement()*(style.anchor().equals("right")?1:-1);
            // Remaining is (exitAt - age)/duration clamped to 0..1, so 2 of 4 seconds left gives
            // .5.
            result.add(new Visual(s.entry,new RewardTimeline.Card(i,RewardTimeline.baseX(m)+slide,RewardTimeline.top(m,style.visible())+s.y,RewardTimeline.cardWidth(m),RewardTimeline.cardHeight(m),s.age,alpha,reveal,Math.max(0,Math.min(1,(s.exitAt-s.age)/m.duration())))));
        } return List.copyOf(result);}}
