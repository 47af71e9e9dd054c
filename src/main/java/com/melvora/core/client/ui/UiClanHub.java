/*
 * Shows the clan hub as one scaled scene from ClanHubScene and turns clicks, scrolls and keys into
 * string keys. State.navigate gets each key first, and anything it does not handle goes to the
 * action consumer. Hit rectangles from the last render are used only while hitsCurrent is set. A
 * search mode sends typed characters to the state.
 */
package com.melvora.core.client.ui;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class UiClanHub extends UiNode {
	private ClanHubModel model=new ClanHubModel(null);private final ClanHubState state;private final Consumer<String> action;private final Map<String,ItemStack> items=new HashMap<>();private List<ClanHubScene.Hit> hits=List.of();private boolean hitsCurrent;private String hover="",focus="",pressed="",status="";private boolean pending;
	/**
	 * The state is clamped to the new model, the item cache handed to the canvas is emptied, and
	 * any pending press is dropped.
	 */
	public UiClanHub(ClanHubState state,Consumer<String> action){this.state=state;this.action=action;clip(true);}public void update(JsonObject source,boolean pending,String status){model=new ClanHubModel(source);this.pending=pending;this.status=status;state.clamp(model);items.clear();hitsCurrent=false;pressed="";}
	private PortalViewport viewport(){return PortalViewport.fit(bounds().x(),bounds().y(),bounds().width(),bounds().height());}@Override public boolean focusable(){return true;}@Override protected void updateSelf(float tick){state.advance(tick);state.hover(hover,focused()?focus:"",tick);}
	/**
	 * The stored hits are replaced on every successful render, which marks them current again.
	 */
	@Override protected void renderSelf(UiRenderContext context){var vp=viewport();if(vp.scale()<=0){return;}GuiGraphics g=context.graphics();g.m_280168_().m_85836_();try{g.m_280168_().m_85837_(vp.x(),vp.y(),0);g.m_280168_().m_85841_((float)vp.scale(),(float)vp.scale(),1);hits=ClanHubScene.draw(new GachaGuiCanvas(context,items,"championscore:minimalistic"),model,state,(key,values)->Component.m_237110_(key,values).getString(),hover,focused()?focus:"",pending,UiMotionStyle.reducedMotion(),status);hitsCurrent=true;g.m_280262_();}finally{g.m_280168_().m_85849_();}}
	private ClanHubScene.Hit hit(double x,double y){var vp=viewport();if(!vp.contains(x,y)){return null;}return hits.stream().filter(hit->hit.contains(vp.localX(x),vp.localY(y))).findFirst().orElse(null);}@Override public void updateHover(double x,double y){super.updateHover(x,y);var hit=hit(x,y);hover=hit==null?"":hit.key();}
	/**
	 * Unlike the finder, a miss or a disabled hit is not consumed here.
	 */
	@Override public boolean mouseClicked(double x,double y,int button){if(button!=0||!visible()||!enabled()||!hitsCurrent){return false;}var hit=hit(x,y);if(hit==null||!hit.enabled()){return false;}focus=pressed=hit.key();return true;}
	@Override public boolean mouseReleased(double x,double y,int button){var key=pressed;pressed="";if(button!=0||key.isBlank()||!hitsCurrent){return false;}var hit=hit(x,y);if(hit!=null&&hit.enabled()&&hit.key().equals(key)){perform(key);}return true;}
	/**
	 * Hits are cleared only after local navigation. Keys sent to the action consumer keep the
	 * current hits.
	 */
	private void perform(String key){if(state.navigate(key,model)){hits=List.of();hitsCurrent=false;return;}action.accept(key);}
	@Override public boolean mouseScrolled(double x,double y,double delta){if(!viewport().contains(x,y)||state.pages(model)<=1){return false;}perform(delta>0?"previous":"next");return true;}
	/**
	 * The state is clamped after each character because the search text can change what the model
	 * shows.
	 */
	@Override public boolean charTyped(char value,int modifiers){if(!state.searching){return false;}state.type(value);state.clamp(model);hits=List.of();hitsCurrent=false;return true;}
	/**
	 * Escape and Enter end search mode, and Backspace edits the search. The arrow keys and Tab
	 * return true even when there are no hits. Because && binds tighter than ||, Enter always
	 * tries the focused hit, but Space does so only outside search mode.
	 */
	@Override public boolean keyPressed(int key,int scanCode,int modifiers){if(key==GLFW.GLFW_KEY_ESCAPE&&state.searching){state.searching=false;return true;}if(key==GLFW.GLFW_KEY_BACKSPACE&&state.searching){state.backspace();hits=List.of();hitsCurrent=false;return true;}if(key==GLFW.GLFW_KEY_ENTER&&state.searching){state.searching=false;return true;}if(key==GLFW.GLFW_KEY_TAB||key==GLFW.GLFW_KEY_LEFT||key==GLFW.GLFW_KEY_RIGHT||key==GLFW.GLFW_KEY_DOWN||key==GLFW.GLFW_KEY_UP){var choices=hits;if(choices.isEmpty()||!hitsCurrent){return true;}int current=-1;for(int i=0;i<choices.size();i++){if(choices.get(i).key().equals(focus)){current=i;}}int direction=key==GLFW.GLFW_KEY_LEFT||key==GLFW.GLFW_KEY_UP||key==GLFW.GLFW_KEY_TAB&&(modifiers&GLFW.GLFW_MOD_SHIFT)!=0?-1:1;focus=choices.get(UiFocusManager.step(current,direction,choices.size())).key();return true;}if(key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_SPACE&&!state.searching){var hit=hitsCurrent?hits.stream().filter(item->item.enabled()&&item.key().equals(focus)).findFirst():Optional.<ClanHubScene.Hit>empty();if(hit.isPresent()){perform(hit.get().key());return true;}}return false;}
	/**
	 * With no focused hit, the spoken text is "Champions".
	 */
	@Override public Component accessibilityText(){return Component.m_237113_(hits.stream().filter(hit->hit.key().equals(focus)).map(ClanHubScene.Hit::label).findFirst().orElse("Champions"));}@Override protected void disposeSelf(){items.clear();hits=List.of();hitsCurrent=false;}
}
