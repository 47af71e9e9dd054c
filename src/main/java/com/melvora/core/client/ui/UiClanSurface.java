/*
 * Draws a panel or shell background with an accent line that grows in over the panel's first
 * quarter second of age.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PresentationMotion;

import java.util.Map;
import java.util.function.IntSupplier;

/**
 * Age rises by each non-negative dt and stops at 1. Reduced motion draws the finished state.
 */
public final class UiClanSurface extends UiPanel{private final boolean shell;private final IntSupplier accent;private float age;public UiClanSurface(UiTheme theme,boolean shell,IntSupplier accent){super(theme);this.shell=shell;this.accent=accent;}@Override protected void updateSelf(float dt){age=Math.min(1,age+Math.max(0,dt));}@Override protected void renderSelf(UiRenderContext context){var b=bounds();draw(new GachaGuiCanvas(context,Map.of(),"championscore:minimalistic"),b.x(),b.y(),b.width(),b.height(),accent.getAsInt(),shell,UiMotionStyle.reducedMotion()?1:age);}
	/**
	 * For a shell, the line sits 65 down. The accent part is at most 76 wide and grows with eased
	 * age/.25, so at age .125 it spans ease(.5)×76.
	 */
	public static void draw(GachaScene.Canvas c,int x,int y,int w,int h,int accent,boolean shell,double age){if(shell){ChampionsPortalStyle.plate(c,x,y,w,h,12,0xFC0A111C);ChampionsPortalStyle.plate(c,x+1,y+1,w-2,h-2,11,0xC707121E);}else{ChampionsPortalStyle.panel(c,x,y,w,h,0xF0101E2A,accent);}int lineY=y+(shell?65:0);GachaScene.rect(c,x+10,lineY,Math.max(0,w-20),1,UiTheme.withAlpha(accent,.16F));GachaScene.rect(c,x+10,lineY,Math.min(Math.max(0,w-20),76)*PresentationMotion.ease(Math.min(1,age/.25)),1,accent);}
}
