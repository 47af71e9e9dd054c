/*
 * Holds the interactive state of a clan hub screen: the selected tab (0 to 7), the page, the
 * online and history filters, the search query, the selected siege and per-key hover fade levels.
 * navigate turns key strings into state changes and then clamps the page through pages(), which
 * asks ClanHubModel for the filtered item count and the page size of the tab. type and backspace
 * edit the query only while searching is on. advance and hover both limit each time step to 0.1
 * seconds.
 */
package com.melvora.core.client.ui;

import java.util.HashMap;
import java.util.Map;

public final class ClanHubState
{
    public int tab; public int page; public boolean online; public boolean history; public boolean searching;
    public String query=""; public String selectedSiege=""; final Map<String,Double> hovers=new HashMap<>();
    public double age; public double tabAge;

    /**
     * Each tracked key eases exponentially toward 1 while it is hovered or focused, and toward 0
     * otherwise; with dt=0.1 the step factor is 1-e^-1.8, about 0.835. Keys that fade below 0.002
     * are dropped unless they are still active, and empty keys are never added.
     */
    public void hover(String hovered,String focused,double dt){if(!hovered.isEmpty())hovers.putIfAbsent(hovered,0.0);if(!focused.isEmpty())hovers.putIfAbsent(focused,0.0);double t=1-Math.exp(-18.0*Math.min(.1,Math.max(0,dt)));hovers.replaceAll((k,v)->v+(((k.equals(hovered)||k.equals(focused))?1:0)-v)*t);hovers.entrySet().removeIf(e->e.getValue()<.002&&!e.getKey().equals(hovered)&&!e.getKey().equals(focused));}
    public void select(int value){tab=Math.max(0,Math.min(7,value));page=0;searching=false;tabAge=0;}
    public void clamp(ClanHubModel model){page=Math.max(0,Math.min(page,pages(model)-1));}
    /**
     * Ceiling division, for example 25 items with a page size of 10 gives (25+9)/10=3 pages; zero
     * items still gives 1 page, so clamp settles on page 0.
     */
    public int pages(ClanHubModel model){return Math.max(1,(model.count(tab,query,online,history)+ClanHubModel.pageSize(tab)-1)/ClanHubModel.pageSize(tab));}

    public boolean navigate(String key,ClanHubModel model)
    {
        // Rewrites "overview:N" as "tab:N" so that both share the tab parsing below.
        if(key.startsWith("overview:"))key="tab:"+key.substring(9);
        if(key.startsWith("tab:")){try{int value=Integer.parseInt(key.substring(4));if(value<0||value>7)return false;select(value);return true;}catch(NumberFormatException ignored){return false;}}
        if(key.startsWith("siege-select:")){selectedSiege=key.substring(13);return true;}
        // previous and next may step past either end, and the clamp below pulls the page back; the
        // filter toggles reset the page because the count changes; unknown keys return false
        // without clamping.
        switch(key){case"previous":page--;selectedSiege="";break;case"next":page++;selectedSiege="";break;case"online":online=!online;page=0;break;case"history":history=!history;page=0;selectedSiege="";break;case"search":searching=true;break;case"clear-search":query="";page=0;searching=false;break;default:return false;}
        clamp(model);return true;
    }
    /**
     * The query is capped at 64 chars and control characters are ignored.
     */
    public void type(char c){if(!searching||Character.isISOControl(c)||query.length()>=64)return;query+=c;page=0;}
    /**
     * Cuts back by one code point so that a surrogate pair is removed whole.
     */
    public void backspace(){if(!searching||query.isEmpty())return;query=query.substring(0,query.offsetByCodePoints(query.length(),-1));page=0;}
    public void advance(double seconds){double dt=Math.max(0,Math.min(.1,seconds));age+=dt;tabAge+=dt;}
    public int accent(){return switch(tab){case 7->0xffe8c872;case 6->0xffe2b593;case 5->0xffbaa2df;case 4->0xffebc568;case 3->0xffeb9b7d;case 2->0xff91cfad;default->0xff94cfe2;};}
}
