/*
 * Computes the non-stacking reward sequence as pure functions of time: entries play in pages of up
 * to visible cards, and each page reveals, holds and exits before the next begins. duration and
 * sample both build on span, so the total length and the page lookup agree.
 */
package com.melvora.core.api.portal;

import java.util.ArrayList;
import java.util.List;

/** Utilitário puro de timeline para sequência de recompensas sem Minecraft. */
public final class RewardTimeline {
    private RewardTimeline(){}
    public record Card(int index,double x,double y,double width,double height,double age,double alpha,double reveal,double remaining){}
    public record Frame(List<Card>cards,int first,int count,double headerAlpha,boolean done){}
    /**
     * Clamped smoothstep: .25 maps to .15625 and .5 to .5.
     */
    private static double ease(double v){v=Math.max(0,Math.min(1,v));return v*v*(3-2*v);}
    public static int visibleRows(PortalModel m){return m.rewardStyle().stacking()?m.rewardStyle().visible():Math.min(m.rewardStyle().visible(),m.entries().size());}
    public static double cardWidth(PortalModel m){return (m.rewardStyle().compact()?224:312)*m.rewardStyle().scale();}
    public static double cardHeight(PortalModel m){return (m.rewardStyle().compact()?48:74)*m.rewardStyle().scale();}
    /**
     * Row pitch is card height plus a gap, so non-compact at scale 1 gives 74 + 9 = 83.
     */
    public static double stride(PortalModel m){return cardHeight(m)+(m.rewardStyle().compact()?5:9)*m.rewardStyle().scale();}
    public static double headerHeight(PortalModel m){return m.rewardStyle().showHeader()?22*m.rewardStyle().scale():0;}
    /**
     * A right anchor puts the card's right edge at 940, for example 940 - 312 = 628; otherwise x
     * is 20.
     */
    public static double baseX(PortalModel m){return m.rewardStyle().anchor().equals("right")?940-cardWidth(m):20;}
    public static int panelWidth(PortalModel m){return (int)Math.ceil(cardWidth(m)+48);}
    public static int panelHeight(PortalModel m){return (int)Math.ceil(headerHeight(m)+stride(m)*visibleRows(m)+16);}
    /**
     * Keeps the stack bottom at or above 460: three rows of 83 cap top at 211.
     */
    public static double top(PortalModel m,int rows){return Math.min(m.rewardStyle().top(),460-rows*stride(m));}
    /**
     * Sums a .42 reveal, the stagger until the last card starts, the hold, a .42 exit, .07 of exit
     * offset per extra card and a .12 pause; n=3, stagger .1 and duration 4 give 5.3.
     */
    private static double span(PortalModel m,int n){return .42+(n-1)*m.rewardStyle().stagger()+m.duration()+.42+(n-1)*.07+.12;}
    public static double duration(PortalModel m){double time=0;for(int i=0;i<m.entries().size();i+=m.rewardStyle().visible())time+=span(m,Math.min(m.rewardStyle().visible(),m.entries().size()-i));return time*m.motionStyle().durationScale();}
    public static Frame sample(PortalModel m,double seconds,boolean reduced){
        if(!Double.isFinite(seconds)||seconds<0)return new Frame(List.of(),0,0,0,true);var s=m.rewardStyle();int first=0,n=0;double local=seconds/m.motionStyle().durationScale();
        // Subtracts whole page spans until the local time falls inside one; first is that page's
        // first entry and n its card count.
        while(first<m.entries().size()){n=Math.min(s.visible(),m.entries().size()-first);double span=span(m,n);if(local<span)break;local-=span;first+=n;}
        if(first>=m.entries().size())return new Frame(List.of(),first,0,0,true); double scale=s.scale(),w=cardWidth(m),h=cardHeight(m),gap=stride(m)-h,top=top(m,n),x=s.anchor().equals("right")?940-w:20,holdEnd=.42+(n-1)*s.stagger()+m.duration();
        // Card j starts j*stagger late and exits j*.07 after the card above it; it is left out
        // before it starts or once nearly transparent, and drops 5 units while revealing.
        List<Card>cards=new ArrayList<>();for(int j=0;j<n;j++){double age=local-j*s.stagger(),exit=ease((local-holdEnd-j*.07)/.42);double reveal=ease(age/.42),alpha=ease(age/.18)*(1-exit);if(age<0||alpha<=.001)continue;double slide=reduced?0:((1-PresentationMotion.ease(age/.42))*32+exit*22)*m.motionStyle().movement()*(s.anchor().equals("right")?1:-1);cards.add(new Card(first+j,x+slide,top+j*(h+gap)+(reduced?0:(1-reveal)*5),w,h,age,alpha,reveal,Math.max(0,Math.min(1,(holdEnd-local)/m.duration()))));}
        // The header fades in over .20 and fades out with the last card's exit.
        return new Frame(List.copyOf(cards),first,n,ease(local/.20)*(1-ease((local-holdEnd-(n-1)*.07)/.42)),false);
    }
}
