/*
 * Builds the clan finder screen as one scaled scene drawn by ClanFinderScene, then turns mouse and
 * keyboard input into string keys. Each render stores the scene's hit rectangles and stage box.
 * Input is matched against those rectangles only while they are marked current. A key is first
 * offered to ClanFinderState.navigate for local changes, and any key it does not handle goes to
 * the action consumer. After a key is handled, the stored hits are cleared until the next render.
 * A character portrait is drawn separately, in screen pixels, inside the stage box.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.character.CharacterPortrait;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class UiClanFinder extends UiNode{
	/**
	 * hits and stage hold the last render's output, and hitsCurrent says whether they still match
	 * the state. parsedSource and parsed cache the last appearance string and its parsed tag, so
	 * it is not parsed again every frame.
	 */
	private ClanFinderModel model=new ClanFinderModel(null);private final ClanFinderState state;private final Consumer<String>action;private List<ClanHubScene.Hit>hits=List.of();private ClanFinderScene.Stage stage;private boolean hitsCurrent,pending;private String hover="",focus="",pressed="",parsedSource="";private CompoundTag parsed=new CompoundTag();
	/**
	 * update clears pressed so that a press begun on the old layout cannot fire on the new one.
	 * The hover state receives the focus key only while this node has focus.
	 */
	public UiClanFinder(ClanFinderState state,Consumer<String> action){this.state=state;this.action=action;clip(true);}public ClanFinderModel model(){return model;}public void update(JsonObject value,boolean pending){model=new ClanFinderModel(value);this.pending=pending;state.load(model);hitsCurrent=false;pressed="";}public void pending(boolean pending){this.pending=pending;hitsCurrent=false;}private PortalViewport viewport(){return PortalViewport.fit(bounds().x(),bounds().y(),bounds().width(),bounds().height());}@Override public boolean focusable(){return true;}@Override protected void updateSelf(float tick){state.advance(tick);state.hover(hover,focused()?focus:"",tick);}
	/**
	 * Nothing is drawn when the fitted scale is zero or negative. The calls using vp.x(), vp.y()
	 * and vp.scale() set up the space that vp.localX and vp.localY reverse during hit tests.
	 * drawStage runs after the finally block because it works out its own screen pixels from vp.
	 */
	@Override protected void renderSelf(UiRenderContext context){var vp=viewport();if(vp.scale()<=0){return;}var minecraft=Minecraft.m_91087_();ClanFinderLanguage.current(ChampionsLanguageBridge.selectedLanguage(minecraft));state.portraits=CharacterPortrait.available();GuiGraphics graphics=context.graphics();graphics.m_280168_().m_85836_();try{graphics.m_280168_().m_85837_(vp.x(),vp.y(),0);graphics.m_280168_().m_85841_((float)vp.scale(),(float)vp.scale(),1);var frame=ClanFinderScene.draw(new GachaGuiCanvas(context,Map.of(),"championscore:minimalistic"),model,state,text(),hover,focused()?focus:"",pending,UiMotionStyle.reducedMotion(),System.currentTimeMillis());hits=frame.hits();stage=frame.stage();hitsCurrent=true;graphics.m_280262_();}finally{graphics.m_280168_().m_85849_();}drawStage(context,vp);}
	/**
	 * label returns "" for a null or blank key. It uses the translation when one exists, otherwise
	 * ClanFinderScene.prettify(key), and passes the result through a ChatFormatting helper whose
	 * null result becomes "".
	 */
	static ClanFinderScene.Text text(){return new ClanFinderScene.Text(){@Override public String get(String key,Object... values){return Component.m_237110_(key,values).getString();}@Override public String label(String key){if(key==null||key.isBlank()){return"";}var translated=I18n.m_118936_(key)?Component.m_237115_(key).getString():ClanFinderScene.prettify(key);var plain=ChatFormatting.m_126649_(translated);return plain==null?"":plain;}};}
	/**
	 * The stage box is mapped to screen pixels and shrunk by one pixel on each side. For example,
	 * with vp.x 10, scale 2, stage x 5 and w 40, left is floor(20)+1=21 and right is
	 * ceil(100)-1=99. Boxes narrower than 8 or shorter than 16 are skipped. The model scale is the
	 * height above the floor divided by 2.55, with a minimum of 8, so 102 pixels gives 40. A
	 * hidden or blank appearance draws a silhouette instead. Parse failures leave an empty tag,
	 * and because parsedSource is still updated, the same bad string is not parsed again.
	 */
	private void drawStage(UiRenderContext context,PortalViewport vp){var current=stage;if(current==null||!CharacterPortrait.available()){return;}int left=(int)Math.floor(vp.x()+current.x()*vp.scale())+1,top=(int)Math.floor(vp.y()+current.y()*vp.scale())+1,right=(int)Math.ceil(vp.x()+(current.x()+current.w())*vp.scale())-1,bottom=(int)Math.ceil(vp.y()+(current.y()+current.h())*vp.scale())-1;if(right-left<8||bottom-top<16){return;}int centerX=(left+right)/2,floorY=(int)Math.round(vp.y()+(current.y()+current.h()-20)*vp.scale()),scale=Math.max(8,Math.round((floorY-top)/2.55F));boolean reduced=UiMotionStyle.reducedMotion();float yaw=reduced?22F:22F+14F*(float)Math.sin(state.age*.9);float partial=Minecraft.m_91087_().m_91296_();GuiGraphics graphics=context.graphics();if(current.hidden()||current.appearance().isBlank()){float sweep=reduced?Float.NaN:top+(float)((state.age/3.2)%1)*(bottom-top);CharacterPortrait.silhouette(graphics,left,top,right,bottom,centerX,floorY,scale,yaw,partial,current.tint(),1,sweep);return;}if(!current.appearance().equals(parsedSource)){parsedSource=current.appearance();try{parsed=TagParser.m_129359_(current.appearance());}catch(Exception invalid){parsed=new CompoundTag();}}CharacterPortrait.model(graphics,left,top,right,bottom,centerX,floorY,scale,yaw,parsed,partial);}
	/**
	 * The first hit in list order that contains the point wins. Points outside the viewport match
	 * nothing.
	 */
	private ClanHubScene.Hit hit(double x,double y){var vp=viewport();if(!vp.contains(x,y)){return null;}return hits.stream().filter(hit->hit.contains(vp.localX(x),vp.localY(y))).findFirst().orElse(null);}@Override public void updateHover(double x,double y){super.updateHover(x,y);var hit=hit(x,y);hover=hit==null?"":hit.key();}
	/**
	 * A click on empty space closes one layer, in order popover, then detail, then field, and
	 * returns false only when none is open. A disabled hit takes the click without acting. The
	 * action waits for the release.
	 */
	@Override public boolean mouseClicked(double x,double y,int button){if(button!=0||!visible()||!enabled()||!hitsCurrent){return false;}var hit=hit(x,y);if(hit==null){if(!state.popover.isEmpty()){state.popover="";staleHits();return true;}if(!state.detail.isEmpty()){perform("detail-close");return true;}if(!state.field.isEmpty()){state.field="";staleHits();return true;}return false;}if(!hit.enabled()){return true;}focus=pressed=hit.key();return true;}
	/**
	 * pressed is cleared before any check. The key fires only if the release lands on the same
	 * enabled hit, but the release is consumed either way.
	 */
	@Override public boolean mouseReleased(double x,double y,int button){var key=pressed;pressed="";if(button!=0||key.isBlank()||!hitsCurrent){return false;}var hit=hit(x,y);if(hit!=null&&hit.enabled()&&hit.key().equals(key)){perform(key);}return true;}
	/**
	 * Any key other than a field: key, recruit, publish or pitch-save leaves the active text
	 * field.
	 */
	private void perform(String key){if(!key.startsWith("field:")&&!state.field.isEmpty()&&!key.equals("recruit")&&!key.equals("publish")&&!key.equals("pitch-save")){state.field="";}if(state.navigate(key,model)){staleHits();return;}action.accept(key);staleHits();}private void staleHits(){hits=List.of();hitsCurrent=false;}
	/**
	 * Paging by wheel happens only over the viewport, with more than one page, no detail open and
	 * tab not 1. A positive delta goes to the previous page.
	 */
	@Override public boolean mouseScrolled(double x,double y,double delta){if(!viewport().contains(x,y)||state.pages(model)<=1||!state.detail.isEmpty()||state.tab==1){return false;}perform(delta>0?"previous":"next");return true;}
	@Override public boolean charTyped(char value,int modifiers){if(state.field.isEmpty()){return false;}state.type(String.valueOf(value),model);staleHits();return true;}
	/**
	 * While a field is active, cursor moves do not clear hits, and every key except F11 and F2 is
	 * consumed. Enter in the message field performs recruit. Ctrl+V types the returned text, null
	 * as empty, with whitespace runs collapsed, so "a\n  b" becomes "a b". Otherwise, Tab and the
	 * arrow keys cycle focus through the hits, going backward on Left, Up or Shift+Tab.
	 */
	@Override public boolean keyPressed(int key,int scanCode,int modifiers){boolean control=(modifiers&GLFW.GLFW_MOD_CONTROL)!=0||Screen.m_96637_();if(!state.field.isEmpty()){switch(key){case GLFW.GLFW_KEY_ESCAPE->{state.field="";staleHits();return true;}case GLFW.GLFW_KEY_ENTER,GLFW.GLFW_KEY_KP_ENTER->{if(state.field.equals("message")){perform("recruit");}else{state.field="";staleHits();}return true;}case GLFW.GLFW_KEY_TAB->{state.field="";staleHits();return true;}case GLFW.GLFW_KEY_BACKSPACE->{state.backspace(control);staleHits();return true;}case GLFW.GLFW_KEY_DELETE->{state.delete();staleHits();return true;}case GLFW.GLFW_KEY_LEFT->{state.move(-1);return true;}case GLFW.GLFW_KEY_RIGHT->{state.move(1);return true;}case GLFW.GLFW_KEY_HOME->{state.home();return true;}case GLFW.GLFW_KEY_END->{state.end();return true;}default->{}}if(control&&key==GLFW.GLFW_KEY_V){var text=Minecraft.m_91087_().f_91068_.m_90876_();state.type(text==null?"":text.replaceAll("\\s+"," "),model);staleHits();return true;}if(control&&key==GLFW.GLFW_KEY_A){state.end();return true;}return key!=GLFW.GLFW_KEY_F11&&key!=GLFW.GLFW_KEY_F2;}if(key==GLFW.GLFW_KEY_ESCAPE){if(!state.popover.isEmpty()){state.popover="";staleHits();return true;}if(!state.detail.isEmpty()){perform("detail-close");return true;}return false;}if(key==GLFW.GLFW_KEY_TAB||key==GLFW.GLFW_KEY_LEFT||key==GLFW.GLFW_KEY_RIGHT||key==GLFW.GLFW_KEY_DOWN||key==GLFW.GLFW_KEY_UP){var choices=hits;if(!choices.isEmpty()&&hitsCurrent){int current=-1;for(int i=0;i<choices.size();i++){if(choices.get(i).key().equals(focus)){current=i;}}int direction=key==GLFW.GLFW_KEY_LEFT||key==GLFW.GLFW_KEY_UP||key==GLFW.GLFW_KEY_TAB&&(modifiers&GLFW.GLFW_MOD_SHIFT)!=0?-1:1;focus=choices.get(UiFocusManager.step(current,direction,choices.size())).key();}return true;}if(key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_SPACE){var hit=hitsCurrent?hits.stream().filter(item->item.enabled()&&item.key().equals(focus)).findFirst():Optional.<ClanHubScene.Hit>empty();if(hit.isPresent()){perform(hit.get().key());return true;}}return false;}
	/**
	 * The spoken text is the focused hit's label, or "Champions" when no hit matches. Disposal
	 * also releases the portrait resources.
	 */
	public boolean typing(){return !state.field.isEmpty();}@Override public Component accessibilityText(){return Component.m_237113_(hits.stream().filter(hit->hit.key().equals(focus)).map(ClanHubScene.Hit::label).findFirst().orElse("Champions"));}@Override protected void disposeSelf(){hits=List.of();hitsCurrent=false;CharacterPortrait.release();}
}
