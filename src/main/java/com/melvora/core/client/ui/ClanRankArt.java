/*
 * Turns clan rank JSON positions into display text and draws the rank art on a GachaScene.Canvas.
 * The text helpers fall back from a label or server name to localization keys and then to raw
 * values. The drawing helpers build glows, rings, rays and stars out of triangles and lines, and
 * alpha() scales their opacity. Each drawing method except meter returns early when its opacity or
 * size would make the shape invisible.
 */
package com.melvora.core.client.ui;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;

public final class ClanRankArt
{
    /**
     * Reason codes listed here have a localized text key; any other reason is shown as plain text
     * with its first letter capitalized.
     */
    static final Set<String> REASONS=Set.of("siege_win","siege_core_destroyed","siege_defended","siege_lost","siege_failed","duel_win","duel_loss","admin","season","invasion_repelled","invasion_lost","planet_boss","planet_hunt");
    static final int GAIN=0xff9be3a4, LOSS=0xffe8857c;

    private ClanRankArt(){}

    /** Server-provided name first, then the localized name key, then the raw tier; numeral appended. */
    static String tierName(JsonObject position,ClanHubScene.Text text)
    {
        String name=ClanHubModel.string(position,"name"); if(name.isBlank()){String key=ClanHubModel.string(position,"nameKey");name=key.isBlank()?ClanHubModel.string(position,"tier"):text.get(key);}
        String numeral=ClanHubModel.string(position,"numeral"); return numeral.isBlank()?name:name+" "+numeral;
    }

    static String reason(String reason,String label,ClanHubScene.Text text)
    {
        if(label!=null&&!label.isBlank())return label;
        if(reason==null||reason.isBlank())return "";
        if(REASONS.contains(reason))return text.get("championscore.rank.reason."+reason);
        // For example "custom_bonus" becomes "Custom bonus"; only the first character is
        // uppercased.
        String plain=reason.replace('_',' ').strip();return plain.isEmpty()?"":plain.substring(0,1).toUpperCase(Locale.ROOT)+plain.substring(1);
    }

    /** Digits grouped in threes with '.' separators, e.g. 1234567 -> 1.234.567. */
    static String signed(long delta){return (delta<0?"-":"+")+grouped(Math.abs(delta));}
    /**
     * A dot goes before a digit when the number of remaining digits is a multiple of three: for
     * 1234567 the dots fall before i=1 (6 left) and i=4 (3 left).
     */
    static String grouped(long value){String digits=Long.toString(Math.abs(value));StringBuilder out=new StringBuilder();for(int i=0;i<digits.length();i++){if(i>0&&(digits.length()-i)%3==0)out.append('.');out.append(digits.charAt(i));}return(value<0?"-":"")+out;}
    /**
     * A color of zero counts as unset and gets the default gold; any other value is forced fully
     * opaque.
     */
    static int color(JsonObject position){long c=ClanHubModel.number(position,"color");return c==0L?0xfff0c75a:(int)c|0xff000000;}

    static String next(JsonObject position,ClanHubScene.Text text)
    {
        // Shows the top-rank text when the position is flagged top or has no next name or next
        // name key.
        if(ClanHubModel.flag(position,"top")||(ClanHubModel.string(position,"nextNameKey").isBlank()&&ClanHubModel.string(position,"nextName").isBlank()))return text.get("championscore.rank.top");
        // Builds a temporary position so that tierName's fallback order also applies to the next
        // tier fields.
        JsonObject up=new JsonObject();up.addProperty("name",ClanHubModel.string(position,"nextName"));up.addProperty("nameKey",ClanHubModel.string(position,"nextNameKey"));up.addProperty("numeral",ClanHubModel.string(position,"nextNumeral"));
        return text.get("championscore.rank.to_next",grouped(ClanHubModel.number(position,"toNext")),tierName(up,text));
    }

    /**
     * A missing or non-numeric progress value throws, and the catch turns that into 0.
     */
    static double progress(JsonObject position){try{return clamp(position.get("progress").getAsDouble());}catch(RuntimeException ignored){return 0.0;}}
    /**
     * Scales the color's existing alpha by a, clamped to [0,1]; base 255 with a=0.5 gives
     * round(127.5)=128.
     */
    static int alpha(int color,double a){int base=color>>>24&255;return ((int)Math.round(Math.max(0,Math.min(1,a))*base)<<24)|(color&0x00ffffff);}
    static double clamp(double v){return Math.max(0.0,Math.min(1.0,v));}
    static double easeOut(double t){t=clamp(t);return 1-Math.pow(1-t,3);}
    /**
     * Starts at 0, overshoots above 1 near the end and settles at exactly 1 when t=1.
     */
    static double easeOutBack(double t){t=clamp(t);double c1=1.70158,c3=c1+1;return 1+c3*Math.pow(t-1,3)+c1*Math.pow(t-1,2);}
    /**
     * Returns the fractional part, in [0,1), and always gives the same value for the same n.
     */
    static double hash(int n){double s=Math.sin(n*127.1+311.7)*43758.5453;return s-Math.floor(s);}

    static void glow(GachaScene.Canvas c,double x,double y,double r,int color,double a)
    {
        // Forty segments, each with an inner triangle that runs from the center alpha to 32% of it
        // at 45% of the radius, and two triangles that fade from there to a fully transparent
        // edge.
        if(a<=.003||r<=0)return;int center=alpha(color|0xff000000,a),mid=alpha(color|0xff000000,a*.32),edge=color&0x00ffffff;int steps=40;
        for(int i=0;i<steps;i++){double p=Math.PI*2*i/steps,q=Math.PI*2*(i+1)/steps,ax=Math.cos(p),ay=Math.sin(p),bx=Math.cos(q),by=Math.sin(q);c.triangle(x,y,center,x+ax*r*.45,y+ay*r*.45,mid,x+bx*r*.45,y+by*r*.45,mid);c.triangle(x+ax*r*.45,y+ay*r*.45,mid,x+ax*r,y+ay*r,edge,x+bx*r,y+by*r,edge);c.triangle(x+ax*r*.45,y+ay*r*.45,mid,x+bx*r,y+by*r,edge,x+bx*r*.45,y+by*r*.45,mid);}
    }

    static void ring(GachaScene.Canvas c,double x,double y,double r,double width,int color)
    {
        // Approximates the circle with 72 straight segments.
        if(((color>>>24)&0xff)<2||r<=0)return;int steps=72;for(int i=0;i<steps;i++){double p=Math.PI*2*i/steps,q=Math.PI*2*(i+1)/steps;GachaScene.line(c,x+Math.cos(p)*r,y+Math.sin(p)*r,x+Math.cos(q)*r,y+Math.sin(q)*r,width,color);}
    }

    static void rays(GachaScene.Canvas c,double x,double y,double inner,double outer,int count,double rotation,int color,double a)
    {
        // Even rays are wider (0.075 rad half-angle) and full length, odd rays are narrower and
        // 72% as long, and every tip fades to transparent.
        if(a<=.003||outer<=inner)return;int base=alpha(color|0xff000000,a),tip=color&0x00ffffff;for(int i=0;i<count;i++){double angle=rotation+Math.PI*2*i/count,half=i%2==0?.075:.045,length=outer*(i%2==0?1:.72),l=angle-half,r=angle+half;c.triangle(x+Math.cos(l)*inner,y+Math.sin(l)*inner,base,x+Math.cos(angle)*length,y+Math.sin(angle)*length,tip,x+Math.cos(r)*inner,y+Math.sin(r)*inner,base);}
    }

    static void star(GachaScene.Canvas c,double x,double y,double r,int color)
    {
        // Four thin triangles, each 22% of r wide at the center, form the points, and every point
        // fades to transparent.
        if(((color>>>24)&0xff)<2||r<=0)return;int edge=color&0x00ffffff;double w=r*.22;c.triangle(x,y-r,edge,x+w,y,color,x-w,y,color);c.triangle(x,y+r,edge,x-w,y,color,x+w,y,color);c.triangle(x-r,y,edge,x,y-w,color,x,y+w,color);c.triangle(x+r,y,edge,x,y+w,color,x,y-w,color);
    }

    static void emblem(GachaScene.Canvas c,String icon,double x,double y,double size,double opacity)
    {
        if(icon==null||icon.isBlank()||opacity<=.003||size<=0)return; c.texture(icon,x-size/2,y-size/2,size,size,alpha(0xffffffff,opacity));
    }

    static void meter(GachaScene.Canvas c,double x,double y,double w,double h,double fraction,int color,double phase)
    {
        GachaScene.rect(c,x,y,w,h,0xff22323f);double fill=w*clamp(fraction);if(fill<=0)return;GachaScene.rect(c,x,y,fill,h,color);GachaScene.rect(c,x,y,fill,Math.max(1,h*.35),alpha(0xffffffff,.22));
        // A 22-wide shine band sweeps from -40 to the fill end once every 1.6 phase units and is
        // clipped to the filled part; a negative phase turns it off.
        if(phase>=0&&fill>6){double s=(phase%1.6)/1.6*(fill+40)-40,from=Math.max(0,s),to=Math.min(fill,s+22);if(to>from)GachaScene.rect(c,x+from,y,to-from,h,alpha(0xffffffff,.32));}
    }
}
