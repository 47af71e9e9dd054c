/*
 * Draws the player tab list in place of the native overlay, reading players, header, footer and
 * health states through the mixin accessor. The header and footer are wrapped and capped at three
 * and two lines. The layout is built twice, first to learn the width for wrapping and then with
 * the header and footer heights, and is then scaled to fit the height and centered. Each player
 * row gets a background, an optional highlight from DragonCarrierPresentation.mask, a face, a
 * fitted name, badges, ping and score.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.DragonCarrierPresentation;
import com.melvora.core.client.hud.DragonBadgeLayout;
import com.melvora.core.client.hud.TabListLayout;
import com.melvora.core.client.mixin.ChampionsTabListMixin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** Custom renderer for the player tab list. */
public final class ChampionsPlayerListRenderer {
 private ChampionsPlayerListRenderer() {}
 public static void render(GuiGraphics g, PlayerTabOverlay nativeList, int width,int height,Scoreboard scoreboard,Objective objective){
   Minecraft mc=Minecraft.m_91087_(); ChampionsTabListMixin access=(ChampionsTabListMixin)nativeList;
   List<PlayerInfo> players=access.championsCore$players();
   // Health-state entries whose UUID is no longer listed are removed, so the map only holds
   // current players.
   HashSet<UUID> ids=new HashSet<>(); players.forEach(p->ids.add(p.m_105312_().getId()));
   access.championsCore$healthStates().keySet().retainAll(ids);
   // This probe has no header or footer height; it serves only to get the width used to wrap those
   // lines.
   TabListLayout probe=TabListLayout.of(players.size(),width,0,0,objective!=null);
   // The header is capped after filtering, so blank or rejected lines do not use up one of its
   // three slots.
   List<FormattedCharSequence> header=lines(access.championsCore$header(),probe.width()-32).stream().limit(3).toList();
   List<FormattedCharSequence> footer=lines(access.championsCore$footer(),probe.width()-32).stream().limit(2).toList();
   TabListLayout layout=TabListLayout.of(players.size(),width,header.size()*11,footer.size()*10,objective!=null);
   // The state opened here is closed in the finally block even if drawing a row throws.
   double scale=layout.fit(height); g.m_280168_().m_85836_();
   try{
    // The scaled layout is centered horizontally and placed 12 units from the top.
    g.m_280168_().m_85837_((width-layout.width()*scale)/2,12,0); g.m_280168_().m_85841_((float)scale,(float)scale,1);
    GachaGuiCanvas c=new GachaGuiCanvas(new UiRenderContext(g,mc.f_91062_,UiTheme.dark(),0),Map.of(),"championscore:minimalistic").backgroundLayer();
    TabListScene.frame(c,layout);
    for(int i=0;i<header.size();i++) center(g,header.get(i),layout.width()/2,25+i*11,0.9f,-2628118);
    for(int i=0;i<players.size();i++){
      PlayerInfo info=players.get(i); int x=layout.rowX(i),y=layout.rowY(i),rw=layout.columnWidth(),rh=layout.rowHeight()-3;
      TabListScene.row(c,layout,i,info.m_105312_().getId().equals(mc.f_91074_.m_20148_()));
      int mask=DragonCarrierPresentation.mask(info.m_105312_().getId());
      // A nonzero mask adds a tinted fill and a one-unit left stripe whose alpha is 100±18,
      // cycling over time (sin of milliseconds / 650).
      if(mask!=0){
        int glow=100+(int)(18*Math.sin(Util.m_137550_()/650D));
        g.m_280509_(x,y,x+rw,y+rh,317241683); g.m_280509_(x,y+2,x+1,y+rh-2,(glow<<24)|0xF0C76D);
      }
      Player entity=mc.f_91073_.m_46003_(info.m_105312_().getId());
      // If the player entity is not loaded, the face is not flipped and the hat layer is shown.
      boolean flip=entity!=null&&LivingEntityRenderer.m_194453_(entity);
      boolean hat=entity==null||entity.m_36170_(PlayerModelPart.HAT);
      if(mc.m_91090_()||mc.m_91403_().m_104910_().m_129535_()) PlayerFaceRenderer.m_280029_(g,info.m_105337_(),x+6,y+(rh-10)/2,10,hat,flip);
      else g.m_280509_(x+6,y+(rh-10)/2,x+16,y+(rh+10)/2,-10979965);
      Component name=nativeList.m_94549_(info); boolean score=objective!=null&&info.m_105325_()!=GameType.SPECTATOR;
      // The score column is 0 without an objective or for spectators; hearts take min(82, rw/3);
      // numbers take the text width plus 8, at least 24 and at most rw/3.
      int scoreWidth=!score?0:objective.m_83324_()==ObjectiveCriteria.RenderType.HEARTS?Math.min(82,rw/3):Math.min(rw/3,Math.max(24,mc.f_91062_.m_92895_(Integer.toString(scoreboard.m_83471_(info.m_105312_().getName(),objective).m_83400_()))+8));
      // Reserve room for the score column and dragon ball badges before sizing the name.
      DragonBadgeLayout badgeLayout=DragonBadgeLayout.of(mask,rw-43-scoreWidth-60); int badgeWidth=badgeLayout.width();
      // The badges were offered 60 units less than this space, and the name is kept at least 4
      // wide.
      int nameWidth=Math.max(4,rw-43-scoreWidth-badgeWidth);
      // The scale is clamped to 0.60..0.92. With nameWidth 60 and a 120-wide name it becomes 0.60,
      // so fit() trims the name to 60/0.6 = 100 unscaled units.
      float nameScale=Math.min(0.92F,Math.max(0.60F,(float)nameWidth/Math.max(1,mc.f_91062_.m_92852_(name))));
      text(g,fit(name,nameWidth/nameScale),x+22,y+(rh-9*nameScale)/2,nameScale,-1839632);
      // Badges sit right-aligned, ending 24 units before the score column.
      if(badgeWidth>0) badges(g,badgeLayout,x+rw-24-scoreWidth-badgeWidth,y+(rh-10)/2);
      int pingY=y+(rh-8)/2;
      access.championsCore$ping(g,rw-8,x,pingY,info);
      if(score) access.championsCore$score(objective,y+(rh-9)/2,info.m_105312_().getName(),x+rw-22-scoreWidth,x+rw-22,info.m_105312_().getId(),g);
    }
    for(int i=0;i<footer.size();i++) center(g,footer.get(i),layout.width()/2,layout.footerY()+9+i*10,0.85f,-7163974);
    g.m_280262_();
   } finally{ g.m_280168_().m_85849_(); }
 }

 /**
  * A null or blank component yields no lines. Wrapping uses width/0.9 to offset the 0.9 drawing
  * scale, and each wrapped line's plain text is rebuilt code point by code point so
  * TabHeaderPolicy.meaningful can reject it.
  */
 private static List<FormattedCharSequence> lines(Component c,int width){
  if(c==null||c.getString().isBlank()) return List.of();
  return Minecraft.m_91087_().f_91062_.m_92923_(c,(int)(width/.9)).stream().filter(line->{StringBuilder s=new StringBuilder(); line.m_13731_((position,style,codePoint)->{s.appendCodePoint(codePoint);return true;}); return TabHeaderPolicy.meaningful(s.toString());}).toList(); }
 /**
  * Stars 1 to 7 are drawn only when bit star-1 is set in visibleMask, each in a 10-unit slot. Item
  * icons use scale 0.625, so a 16-unit icon fills 10; an empty stack shows the star number
  * instead.
  */
 private static void badges(GuiGraphics g,DragonBadgeLayout badges,int x,int y){ int offset=0;
  for(int star=1;star<=7;star++){
    if((badges.visibleMask()&(1<<(star-1)))==0) continue;
    ItemStack stack=DragonCarrierPresentation.icon(star);
    if(stack.m_41619_()) text(g,Component.m_237113_(Integer.toString(star)),x+offset+2,y+2,0.7F,-10374);
    else { g.m_280262_(); g.m_280168_().m_85836_(); try{g.m_280168_().m_252880_(x+offset,y,0); g.m_280168_().m_85841_(.625F,.625F,1); g.m_280480_(stack,0,0); g.m_280262_();}finally{g.m_280168_().m_85849_();} }
    offset+=10; }
  // Count of badges that did not fit.
  if(badges.hidden()>0) text(g,Component.m_237113_("+"+badges.hidden()),x+offset,y+2,.65F,-10374); }

 /**
  * Returns the component unchanged when it fits; otherwise it keeps the longest styled prefix that
  * leaves room for the ellipsis width, then appends the ellipsis.
  */
 private static Component fit(Component c,float width){ Font f=Minecraft.m_91087_().f_91062_; if(f.m_92852_(c)<=width) return c;
  MutableComponent out=Component.m_237119_();
  // Truncate with the font's own width measurement, keeping each part's style.
  f.m_92854_(c,Math.max(0,(int)width-f.m_92895_("…"))).m_7451_((style,value)->{out.m_7220_(Component.m_237113_(value).m_130948_(style)); return Optional.empty();},Style.f_131099_);
  return out.m_130946_("…"); }
 private static void text(GuiGraphics g,Component c,float x,float y,float s,int color){g.m_280262_();g.m_280168_().m_85836_();try{g.m_280168_().m_252880_(x,y,0);g.m_280168_().m_85841_(s,s,1);g.m_280614_(Minecraft.m_91087_().f_91062_,c,0,0,color,false);g.m_280262_();}finally{g.m_280168_().m_85849_();}}
 /**
  * The x is shifted left by half the scaled text width, so the given x is the text's center.
  */
 private static void center(GuiGraphics g,FormattedCharSequence c,int x,int y,float s,int color){Font f=Minecraft.m_91087_().f_91062_;g.m_280262_();g.m_280168_().m_85836_();try{g.m_280168_().m_252880_(x-f.m_92724_(c)*s/2,y,0);g.m_280168_().m_85841_(s,s,1);g.m_280649_(f,c,0,0,color,false);g.m_280262_();}finally{g.m_280168_().m_85849_();}}
}
