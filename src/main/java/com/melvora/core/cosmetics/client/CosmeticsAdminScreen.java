/*
 * Administers a cosmetics catalog, player access, equipment, purchases and an audit log, all read
 * from snapshots that the controller supplies. State changes go to the server as AdminRequest
 * objects through the controller; the screen never edits a snapshot itself. Each interaction
 * changes a few fields and then calls rebuild, which throws away every widget and recreates the
 * ones for the current section and tab from those fields. The tick method watches for a new
 * snapshot object, settles any pending save or removal, and rebuilds. Remove, rollback and
 * reconcile each need a second click before they send.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.client.pause.PauseMenuPaint;
import com.melvora.core.cosmetics.CosmeticsText;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * The form state lives in values (text fields keyed by name) and assets (the item's asset map), so
 * it survives the frequent widget rebuilds. Several fields are declared beside the methods that
 * use them.
 */
public final class CosmeticsAdminScreen extends Screen {
 /**
  * values holds the editor fields "id", "name", "category", "provider", "description",
  * "permission", "slots", "price" and "assets_json". It also holds "player_query", so the player
  * search text survives rebuilds.
  */
 private final Screen previous; private final CosmeticAdminClientController controller; private final Map<String,String> values = new LinkedHashMap<>();
 /**
  * seen is compared by reference in the tick method to detect a new snapshot. labels collects
  * captions that are drawn later in the render pass, because they are not widgets.
  */
 private final List<Label> labels=new ArrayList<>(); private CosmeticsAdmin.AdminSnapshot seen; private String section="catalog", editorTab="identity", selected="", query="", targetItem="", notice="";
 private String targetView="access",targetSlot="champions:wings";
 /**
  * creating is true while the form describes an item that does not exist on the server yet (New or
  * Clone). advancedDirty means the assets_json text has been edited and not yet parsed back into
  * assets. The two armed flags hold the first click of a two-click confirmation.
  */
 private boolean creating,enabled=true,tintable,deleteArmed,advancedDirty,rollbackArmed; private CosmeticsAdmin.AccessMode access=CosmeticsAdmin.AccessMode.FREE;
 /**
  * The offsets are first visible rows of scrolled lists and are clamped when widgets are built.
  * editorRevision is the catalog revision at the time of the last load, and it is sent with an
  * upsert.
  */
 private int listOffset,auditOffset,playerOffset,left,rightX,top,footer; private long editorRevision,noticeAt; private final List<EditBox> inputs=new ArrayList<>(); private Map<String,String> assets=new LinkedHashMap<>();

 /**
  * The controller must be non-null; previous is kept so that closing can hand it back.
  */
 public CosmeticsAdminScreen(Screen previous, CosmeticAdminClientController controller){super(Component.m_237115_("championscore.cosmetics.adminscreen.title"));this.previous=previous;this.controller=Objects.requireNonNull(controller);}
 private CosmeticsAdmin.AdminSnapshot snapshot(){return controller.snapshot();}
 /**
  * Serves as the enabled test for nearly every action button, so those buttons go inactive while
  * no snapshot exists or a request is still pending.
  */
 private boolean writable(){return snapshot()!=null&&!controller.pending();}
 /**
  * Items are re-sorted by name on every call from the live snapshot, so list positions can shift
  * when a new snapshot arrives.
  */
 private List<Cosmetics.Item>items(){return snapshot()==null?List.of():snapshot().catalog().items().values().stream().sorted(Comparator.comparing(Cosmetics.Item::name)).toList();}
 private List<Cosmetics.Category>categories(){return snapshot()==null?List.of():snapshot().catalog().categories().values().stream().sorted(Comparator.comparing(CosmeticsScreen::label)).toList();}
 private Cosmetics.Item selectedItem(){return snapshot()==null?null:snapshot().catalog().items().get(selected);}
 /**
  * Case-insensitive substring match over name, id and category together; an empty query keeps
  * every item. For example, the query "WING" matches any item whose category id contains "wings".
  */
 private List<Cosmetics.Item>matching(){String s=query.toLowerCase(Locale.ROOT);return items().stream().filter(i->(i.name()+" "+i.id()+" "+i.categoryId()).toLowerCase(Locale.ROOT).contains(s)).toList();}
 private static String price(long value)
 {
  return CosmeticsScreen.number(value);
 }
/**
 * All screen strings share the "championscore.cosmetics.adminscreen." key prefix.
 */
private static String tr(String key,Object...args){return I18n.m_118938_("championscore.cosmetics.adminscreen."+key,args);}
private static String msg(String encoded){return CosmeticsText.text(encoded);}
 /**
  * The notice is shown in the status line for 5000 ms after this call. It holds an encoded message
  * that msg decodes at draw time.
  */
 private void say(String message){notice=message;noticeAt=Util.m_137550_();}

 /**
  * The layout is fixed here: top is 62, footer is 28 above f_96544_, and left is a third of
  * f_96543_ clamped to 104..228. For example, 480 gives 160 and 900 gives 228. The first item is
  * auto-selected only when nothing is selected yet.
  */
 @Override protected void m_7856_(){top=62;footer=f_96544_-28;left=Math.min(228,Math.max(104,f_96543_/3));rightX=left+24;if(selected.isEmpty()&&!items().isEmpty()){selected=items().get(0).id();load(selectedItem(),false);}rebuild();}
 /**
  * Resets the whole form from item, or to defaults when item is null. With create true the id
  * becomes a placeholder and the name a translated default, so Clone keeps the other fields but
  * needs a new id. Create always starts with a free policy. Otherwise the policy comes from the
  * snapshot, or free if none is stored.
  */
 private void load(Cosmetics.Item item,boolean create){creating=create;deleteArmed=false;advancedDirty=false;values.clear();assets=new LinkedHashMap<>(item==null?Map.of("kind","wing"):item.assets());values.put("id",create?"champions:novo_cosmetico":item==null?"":item.id());values.put("name",create?tr("new_item_name"):item==null?"":item.name());values.put("category",item==null?"champions:wings":item.categoryId());values.put("provider",item==null?"champions:native":item.provider());values.put("description",item==null?"":item.description());values.put("permission",item==null?"":item.permission());values.put("slots",item==null?values.get("category"):String.join(",",item.occupiedSlots()));CosmeticsAdmin.ItemPolicy p=item==null||create?CosmeticsAdmin.ItemPolicy.free():snapshot().policies().getOrDefault(item.id(),CosmeticsAdmin.ItemPolicy.free());access=p.access();values.put("price",Long.toString(p.priceLumens()));enabled=item==null||item.enabled();tintable=item!=null&&item.tintable();editorRevision=snapshot()==null?0:snapshot().catalog().revision();}

 /**
  * Tab width is (f_96543_-24)/4 clamped to 55..116; for example, 480 gives 114. Switching sections
  * disarms all pending confirmations. Without a snapshot, only the tabs and ESC are built.
  */
 private void rebuild(){m_169413_();labels.clear();inputs.clear();int tabWidth=Math.max(55,Math.min(116,(f_96543_-24)/4));String[] ids={"catalog","players","overview","audit"},names={tr("tab.catalog"),tr("tab.players"),tr("tab.overview"),tr("tab.audit")};for(int n=0;n<ids.length;n++){String id=ids[n];add(12+n*tabWidth,38,tabWidth-4,19,names[n],()->{section=id;deleteArmed=false;rollbackArmed=false;reconcileArmed=null;rebuild();},()->section.equals(id),()->true);}add(f_96543_-46,9,33,19,"ESC",this::m_7379_,()->false,()->!controller.pending());if(snapshot()==null)return;switch(section){case "catalog" -> catalogWidgets();case "players" -> playerWidgets();case "audit" -> auditWidgets();default -> overviewWidgets();}}
 /**
  * Adds the caption at y and the box 10 px below it. The responder writes into assets or values.
  * For assets, a blank value removes the key instead of storing an empty string, so cleared asset
  * fields are left out of the saved map.
  */
 private EditBox field(String key,String label,int x,int y,int w,int max,boolean isAsset){labels.add(new Label(label,x,y,w));EditBox box=m_142416_(new EditBox(f_96547_,x+3,y+10,w-6,17,Component.m_237113_(label)));box.m_94182_(false);box.m_94199_(max);box.m_94144_((isAsset?assets:values).getOrDefault(key,""));box.m_94151_(v->{if(isAsset){if(v.isBlank())assets.remove(key);else assets.put(key,v);}else values.put(key,v);});inputs.add(box);return box;}
 /**
  * A cycling selector drawn as a captioned button. It is never shown as selected and works only
  * while writable.
  */
 private void captionButton(String label,int x,int y,int w,String text,Runnable action){labels.add(new Label(label,x,y,w));add(x,y+10,w,18,text,action,()->false,this::writable);}
 /**
  * Rebuilding on each keystroke replaces the search box, so focus is moved back to the first
  * EditBox, which is the search box because it is the first one added. Rows fit
  * (footer-top-66)/28; with footer 332 that gives 7. The editor tabs refuse to switch while
  * assets_json fails to parse. The category cycle carries slots along only when slots still equals
  * the old category, so custom slot lists are kept. Leaving SHOP access sets the price to 0, and
  * entering it with price 0 suggests 100. On the advanced tab, assets_json is rewritten from
  * assets unless it has unsaved edits, and a second responder marks it dirty.
  */
 private void catalogWidgets(){EditBox find=m_142416_(new EditBox(f_96547_,16,top+19,left-8,17,Component.m_237115_("championscore.cosmetics.adminscreen.search_catalog")));find.m_94182_(false);find.m_94199_(64);find.m_257771_(Component.m_237115_("championscore.cosmetics.adminscreen.search_catalog_hint"));find.m_94144_(query);find.m_94151_(v->{query=v;listOffset=0;rebuild();m_7522_(m_6702_().stream().filter(c->c instanceof EditBox).map(c->(EditBox)c).findFirst().orElse(null));});inputs.add(find);List<Cosmetics.Item>list=matching();int count=Math.max(1,(footer-top-66)/28);listOffset=Math.max(0,Math.min(listOffset,Math.max(0,list.size()-count)));for(int n=listOffset;n<Math.min(list.size(),listOffset+count);n++){Cosmetics.Item item=list.get(n);int y=top+42+(n-listOffset)*28;add(12,y,left,24,item.name(),()->{selected=item.id();load(item,false);rebuild();},()->!creating&&selected.equals(item.id()),this::writable);}add(12,footer-25,left/2-2,20,tr("new"),()->{load(null,true);rebuild();},()->false,this::writable);add(14+left/2,footer-25,left/2-2,20,tr("clone"),()->{load(selectedItem(),true);rebuild();},()->false,()->writable()&&selectedItem()!=null);int w=f_96543_-rightX-12,tw=Math.max(25,(w-6)/4),x=rightX;String[]ids={"identity","resources","access","advanced"},names={tr("editor.identity"),tr("editor.resources"),tr("editor.access"),tr("editor.advanced")};for(int n=0;n<ids.length;n++){String id=ids[n];add(x+n*(tw+2),top+4,tw,18,names[n],()->{if(!flushAdvanced())return;editorTab=id;rebuild();},()->editorTab.equals(id),()->true);}int y=top+29,gap=8,col=(w-gap)/2;switch(editorTab){case "identity"->{EditBox id=field("id",tr("field.id"),x,y,col,129,false);id.m_94186_(creating);field("name",tr("field.name"),x+col+gap,y,col,96,false);Cosmetics.Category cat=snapshot().catalog().categories().get(values.get("category"));captionButton(tr("field.category"),x,y+29,col,cat==null?values.get("category"):CosmeticsScreen.label(cat),()->{List<Cosmetics.Category>all=categories();if(all.isEmpty())return;int n=0;for(int i=0;i<all.size();i++)if(all.get(i).id().equals(values.get("category")))n=i;String old=values.get("category"),next=all.get((n+1)%all.size()).id();values.put("category",next);if(values.get("slots").equals(old))values.put("slots",next);rebuild();});field("provider",tr("field.provider"),x+col+gap,y+29,col,129,false);field("description",tr("field.description"),x,y+58,w,512,false);}case "resources"->{boolean aura="aura".equals(assets.getOrDefault("kind","wing"));if(aura){field("palette",tr("field.palette"),x,y,col,64,true);field("format",tr("field.format"),x+col+gap,y,col,16,true);field("intensity",tr("field.intensity"),x,y+29,col,8,true);field("thumbnail",tr("field.thumbnail"),x+col+gap,y+29,col,160,true);}else{field("geo",tr("field.geo"),x,y,col,160,true);field("texture",tr("field.texture"),x+col+gap,y,col,160,true);field("animation",tr("field.animation"),x,y+29,col,160,true);field("glow",tr("field.glow"),x+col+gap,y+29,col,160,true);}captionButton(tr("field.kind"),x,y+58,col,switch(assets.getOrDefault("kind","wing")){case "hat"->tr("kind.hat");case "aura"->tr("kind.aura");case "accessory"->tr("kind.accessory");case "trail"->tr("kind.trail");case "companion"->tr("kind.companion");default->tr("kind.wing");},()->{String k=assets.getOrDefault("kind","wing");List<String>kinds=List.of("wing","hat","aura","accessory","trail","companion");assets.put("kind",kinds.get((kinds.indexOf(k)+1)%kinds.size()));rebuild();});if(aura)labels.add(new Label(tr("aura_note"),x+col+gap,y+62,col));else field("thumbnail",tr("field.thumbnail"),x+col+gap,y+58,col,160,true);}case "access"->{captionButton(tr("field.availability"),x,y,col,access==CosmeticsAdmin.AccessMode.FREE?tr("access.free"):access==CosmeticsAdmin.AccessMode.GRANT?tr("access.grant"):tr("access.shop"),()->{access=CosmeticsAdmin.AccessMode.values()[(access.ordinal()+1)%CosmeticsAdmin.AccessMode.values().length];if(access!=CosmeticsAdmin.AccessMode.SHOP)values.put("price","0");else if(values.getOrDefault("price","0").equals("0"))values.put("price","100");rebuild();});EditBox price=field("price",tr("field.price"),x+col+gap,y,col,11,false);price.m_94186_(access==CosmeticsAdmin.AccessMode.SHOP);captionButton(tr("field.enabled"),x,y+29,col,enabled?tr("enabled_on"):tr("enabled_off"),()->{enabled=!enabled;rebuild();});captionButton(tr("field.tint"),x+col+gap,y+29,col,tintable?tr("tint_on"):tr("tint_off"),()->{tintable=!tintable;rebuild();});field("permission",tr("field.permission"),x,y+58,w,128,false);}default->{field("slots",tr("field.slots"),x,y,w,1024,false);if(!advancedDirty)values.put("assets_json",new Gson().toJson(assets));EditBox json=field("assets_json",tr("field.assets_json"),x,y+32,w,8192,false);json.m_94151_(v->{values.put("assets_json",v);advancedDirty=true;});labels.add(new Label(tr("advanced_note"),x,y+65,w));}}
 // Reload re-reads the server copy of the selected item but keeps creating as it is. Remove only
 // changes its label once armed.
 int bw=Math.min(100,(w-8)/3);add(rightX,footer-25,bw,20,deleteArmed?tr("confirm_remove"):tr("remove"),this::remove,()->deleteArmed,()->writable()&&!creating&&selectedItem()!=null);add(rightX+bw+4,footer-25,bw,20,tr("reload"),()->{load(selectedItem(),creating);rebuild();},()->false,this::writable);add(f_96543_-12-bw,footer-25,bw,20,tr("save"),this::saveItem,()->true,this::writable);}
 /**
  * Markers for requests in flight. The tick method clears them once a snapshot shows the result.
  */
 private Cosmetics.Item submitted; private String removing;
 /**
  * Slots are split on commas, trimmed, with blanks dropped and duplicates merged in first-seen
  * order: " a, ,b,a" becomes [a, b]. The duplicate-id check only runs when creating and only
  * against the current snapshot. A price such as "12x" throws NumberFormatException, whose message
  * matches no known code, so the generic hint is shown. Any runtime error while building the
  * request becomes a check_form notice instead of escaping.
  */
 private void saveItem(){if(!writable())return;try{if(!flushAdvanced())return;Map<String,String>map=new LinkedHashMap<>(assets);Set<String>slots=new LinkedHashSet<>();for(String s:values.getOrDefault("slots","").split(","))if(!s.isBlank())slots.add(s.trim());Cosmetics.Item next=new Cosmetics.Item(values.get("id").trim(),values.get("name").trim(),values.get("category"),values.get("provider").trim(),values.get("description").trim(),enabled,tintable,values.get("permission").trim(),slots,map);if(creating&&snapshot().catalog().items().containsKey(next.id())){say(CosmeticsText.key("adminscreen.duplicate_id"));return;}long price=access==CosmeticsAdmin.AccessMode.SHOP?Long.parseLong(values.get("price").trim()):0;CosmeticsAdmin.ItemPolicy policy=new CosmeticsAdmin.ItemPolicy(access,price);submitted=next;selected=next.id();send(new CosmeticsAdmin.AdminRequest("upsert_item",editorRevision,next.id(),next,policy,null,null,0,null));}catch(RuntimeException error){say(CosmeticsText.key("adminscreen.check_form", safe(error.getMessage())));}}
 /**
  * Accepts only a JSON object whose values are all strings. For example, {"kind":"hat","glow":1}
  * fails because 1 is a number. Non-object JSON also fails, because getAsJsonObject throws. On
  * failure, assets and advancedDirty stay as they were and false is returned, so callers abort.
  */
 private boolean flushAdvanced(){if(!advancedDirty)return true;try{JsonObject object=JsonParser.parseString(values.getOrDefault("assets_json","{}")).getAsJsonObject();Map<String,String>map=new LinkedHashMap<>();for(var e:object.entrySet()){if(!e.getValue().isJsonPrimitive()||!e.getValue().getAsJsonPrimitive().isString())throw new IllegalArgumentException();map.put(e.getKey(),e.getValue().getAsString());}assets=map;advancedDirty=false;return true;}catch(RuntimeException invalid){say(CosmeticsText.key("adminscreen.invalid_json"));return false;}}
 /**
  * Maps known error codes to hint keys and everything else to a generic hint, so raw exception
  * text is never shown.
  */
 private static String safe(String message){if(message==null)return "";return switch(message){case "invalid_resource_id"->tr("hint.resource_id");case "invalid_lumens_price"->tr("hint.price");case "invalid_text"->tr("hint.text");default->tr("hint.invalid");};}
 /**
  * The first call only arms and shows a hint. The second sends removal at the current catalog
  * revision, and the tick method picks a new selection once the id disappears.
  */
 private void remove(){if(!writable()||creating||selectedItem()==null)return;if(!deleteArmed){deleteArmed=true;say(CosmeticsText.key("adminscreen.remove_confirm_hint"));rebuild();return;}removing=selected;send(new CosmeticsAdmin.AdminRequest("remove_item",snapshot().catalog().revision(),selected,null,null,null,null,0,null));}
 /**
  * A send failure becomes a notice instead of propagating. The form state is left as it was.
  */
 private void send(CosmeticsAdmin.AdminRequest request){try{controller.send(request);}catch(RuntimeException ignored){say(CosmeticsText.key("adminscreen.send_failed_kept"));}}

 /**
  * The search sends the trimmed text; results arrive as snapshot().players(). Player rows fit
  * (footer-top-47)/26. Without a selected target, the right panel has no widgets. targetItem falls
  * back to the first item when it does not resolve. In the equipment view, clicking a category row
  * selects that slot and preloads its equipped item. Visibility and slot removal need that slot to
  * be occupied.
  */
 private void playerWidgets(){EditBox find=m_142416_(new EditBox(f_96547_,16,top+20,left-55,17,Component.m_237115_("championscore.cosmetics.adminscreen.search_player")));find.m_94199_(64);find.m_94182_(false);find.m_94144_(values.getOrDefault("player_query",""));find.m_257771_(Component.m_237115_("championscore.cosmetics.adminscreen.search_player_hint"));find.m_94151_(v->values.put("player_query",v));inputs.add(find);add(left-35,top+17,47,20,tr("search"),()->send(new CosmeticsAdmin.AdminRequest("search_players",0,null,null,null,null,null,0,find.m_94155_().trim())),()->false,this::writable);List<CosmeticsAdmin.Target>players=snapshot().players();int count=Math.max(1,(footer-top-47)/26);playerOffset=Math.max(0,Math.min(playerOffset,Math.max(0,players.size()-count)));for(int n=playerOffset;n<Math.min(players.size(),playerOffset+count);n++){CosmeticsAdmin.Target p=players.get(n);add(12,top+42+(n-playerOffset)*26,left,22,p.online()?tr("player_online",p.name()):p.name(),()->send(new CosmeticsAdmin.AdminRequest("select_player",0,null,null,null,null,p.id(),0,null)),()->snapshot().target()!=null&&snapshot().target().player().id().equals(p.id()),this::writable);}CosmeticsAdmin.TargetDetail detail=snapshot().target();if(detail==null)return;int w=f_96543_-rightX-12,y=top+62,tw=(w-8)/3;String[]modes={"access","equipment","purchases"},names={tr("target.access"),tr("target.equipment"),tr("target.purchases")};for(int n=0;n<modes.length;n++){String mode=modes[n];add(rightX+n*(tw+4),top+38,tw,18,names[n],()->{targetView=mode;reconcileArmed=null;rebuild();},()->targetView.equals(mode),()->true);}Cosmetics.Item choice=snapshot().catalog().items().get(targetItem);if(choice==null&&!items().isEmpty()){targetItem=items().get(0).id();choice=items().get(0);}Cosmetics.Item current=choice;if(targetView.equals("purchases")){purchaseWidgets();return;}if(targetView.equals("equipment")){int equipmentCount=Math.max(1,(footer-top-97)/24);List<Cosmetics.Category>cats=categories();equipmentOffset=Math.max(0,Math.min(equipmentOffset,Math.max(0,cats.size()-equipmentCount)));for(int n=equipmentOffset;n<Math.min(cats.size(),equipmentOffset+equipmentCount);n++){Cosmetics.Category c=cats.get(n);Cosmetics.Selection s=detail.loadout().equipment().get(c.id());String title=tr(s!=null&&!s.visible()?"equipment_row_hidden":"equipment_row",CosmeticsScreen.label(c),s==null?tr("empty"):java.util.Optional.ofNullable(snapshot().catalog().items().get(s.itemId())).map(Cosmetics.Item::name).orElse(s.itemId()));add(rightX,y+(n-equipmentOffset)*24,w,21,title,()->{targetSlot=c.id();if(s!=null)targetItem=s.itemId();rebuild();},()->targetSlot.equals(c.id()),this::writable);}int bw=(w-8)/3;add(rightX,footer-25,bw,20,tr("equip"),()->equipTarget(false,false),()->true,()->writable()&&current!=null);add(rightX+bw+4,footer-25,bw,20,tr("visibility"),()->equipTarget(false,true),()->false,()->writable()&&detail.loadout().equipment().containsKey(targetSlot));add(rightX+(bw+4)*2,footer-25,bw,20,tr("remove_slot"),()->equipTarget(true,false),()->false,()->writable()&&detail.loadout().equipment().containsKey(targetSlot));return;}captionButton(tr("field.cosmetic"),rightX,y,w,current==null?tr("catalog_empty"):current.name(),()->{List<Cosmetics.Item>all=items();if(all.isEmpty())return;int n=0;for(int i=0;i<all.size();i++)if(all.get(i).id().equals(targetItem))n=i;targetItem=all.get((n+1)%all.size()).id();rebuild();});int bw=(w-8)/3;add(rightX,y+38,bw,21,tr("grant"),()->access("grant"),()->true,()->writable()&&current!=null);add(rightX+bw+4,y+38,bw,21,tr("revoke"),()->access("revoke"),()->false,()->writable()&&current!=null);add(rightX+(bw+4)*2,y+38,bw,21,tr("reset"),()->access("reset_access"),()->false,()->writable()&&current!=null);}
 /**
  * There are three modes. Visibility flips the current selection in targetSlot and keeps its tint.
  * Equip places targetItem in the item's own category slot, not necessarily targetSlot, as a
  * visible selection with no tint. Remove sends a null selection for targetSlot. Each mode sends
  * the target's equipmentRevision.
  */
 private void equipTarget(boolean remove,boolean visibility){CosmeticsAdmin.TargetDetail target=snapshot().target();if(target==null||!writable())return;Cosmetics.Item item=snapshot().catalog().items().get(targetItem);Cosmetics.Selection current=target.loadout().equipment().get(targetSlot);String slot=targetSlot;Cosmetics.Selection next=null;if(visibility){if(current==null)return;next=new Cosmetics.Selection(current.itemId(),!current.visible(),current.tint());}else if(!remove){if(item==null)return;slot=item.categoryId();next=new Cosmetics.Selection(item.id(),true,null);}send(CosmeticsAdmin.equipRequest(snapshot().catalog().revision(),target.player().id(),target.equipmentRevision(),slot,next));}
 /**
  * Newest purchase first, by updatedAt.
  */
 private List<CosmeticsAdmin.PurchaseAudit>purchases(){return snapshot()==null?List.of():snapshot().purchases().stream().sorted(Comparator.comparingLong(CosmeticsAdmin.PurchaseAudit::updatedAt).reversed()).toList();}
 /**
  * Clamps purchaseIndex to the current list; for example, index 4 on a list that shrank to 3
  * becomes 2. Returns null for an empty list.
  */
 private CosmeticsAdmin.PurchaseAudit currentPurchase(){List<CosmeticsAdmin.PurchaseAudit>all=purchases();if(all.isEmpty())return null;purchaseIndex=Math.max(0,Math.min(purchaseIndex,all.size()-1));return all.get(purchaseIndex);}
 /**
  * The header button cycles purchases with wraparound and disarms reconcile. Arming is keyed by
  * the purchase's requestId, so a confirmation never carries over to a different purchase. The
  * confirmed send includes the target's revision and the request id as text.
  */
 private void purchaseWidgets(){CosmeticsAdmin.PurchaseAudit purchase=currentPurchase();if(purchase==null)return;int w=f_96543_-rightX-12,y=top+62;Cosmetics.Item item=snapshot().catalog().items().get(purchase.itemId());add(rightX,y,w,20,(purchaseIndex+1)+"/"+purchases().size()+" · "+(item==null?purchase.itemId():item.name()),()->{purchaseIndex=(purchaseIndex+1)%purchases().size();reconcileArmed=null;rebuild();},()->false,this::writable);add(rightX,footer-25,w,20,purchase.requestId().equals(reconcileArmed)?tr("reconcile_confirm"):tr("reconcile"),()->{if(!purchase.requestId().equals(reconcileArmed)){reconcileArmed=purchase.requestId();say(CosmeticsText.key("adminscreen.reconcile_hint"));rebuild();return;}send(new CosmeticsAdmin.AdminRequest("reconcile_purchase",snapshot().catalog().revision(),purchase.itemId(),null,null,null,snapshot().target().player().id(),snapshot().target().revision(),purchase.requestId().toString()));reconcileArmed=null;},()->purchase.requestId().equals(reconcileArmed),this::writable);} private UUID reconcileArmed;

 /**
  * Rollback needs two clicks. It disarms after sending and rebuilds so the label reverts.
  */
 private void overviewWidgets(){int w=Math.min(220,f_96543_-24);add(f_96543_-12-w,footer-25,w,20,rollbackArmed?tr("rollback_confirm"):tr("rollback"),()->{if(!rollbackArmed){rollbackArmed=true;say(CosmeticsText.key("adminscreen.rollback_hint"));rebuild();return;}send(new CosmeticsAdmin.AdminRequest("rollback_catalog",snapshot().catalog().revision(),null,null,null,null,null,0,null));rollbackArmed=false;rebuild();},()->rollbackArmed,this::writable);}
 /**
  * op is one of "grant", "revoke" or "reset_access". It is sent for targetItem with the catalog
  * revision and the target's general revision, not its equipment revision.
  */
 private void access(String op){CosmeticsAdmin.TargetDetail target=snapshot().target();if(target==null||!writable())return;send(new CosmeticsAdmin.AdminRequest(op,snapshot().catalog().revision(),targetItem,null,null,null,target.player().id(),target.revision(),null));}
 /**
  * Builds no widgets; the rows are drawn by drawAuditRows. This only clamps auditOffset to the
  * same row count that drawing uses.
  */
 private void auditWidgets(){int count=Math.max(1,(footer-top-28)/28);auditOffset=Math.max(0,Math.min(auditOffset,Math.max(0,snapshot().audit().size()-count)));}

 /**
  * Snapshots are compared by reference, so only a new object triggers this work. A save counts as
  * confirmed when the server item equals the submitted one, and the form then reloads from it,
  * which leaves create mode. A removal counts as confirmed once the id is gone, and the first
  * remaining item is selected.
  */
 @Override public void m_86600_(){for(EditBox box:inputs)box.m_94120_();CosmeticsAdmin.AdminSnapshot current=snapshot();if(current!=seen){seen=current;if(current!=null){if(submitted!=null&&submitted.equals(current.catalog().items().get(submitted.id()))){load(current.catalog().items().get(submitted.id()),false);submitted=null;}if(removing!=null&&!current.catalog().items().containsKey(removing)){removing=null;selected=items().stream().findFirst().map(Cosmetics.Item::id).orElse("");load(selectedItem(),false);}if(!creating&&selected.isEmpty()&&!items().isEmpty()){selected=items().get(0).id();load(selectedItem(),false);}else if(values.isEmpty())load(selectedItem(),false);}rebuild();}}
 @Override public boolean m_7043_(){return false;}
 /**
  * Leaving is refused while a request is pending, so a response is not lost mid-flight. The ESC
  * button and key 256 both end up here.
  */
 @Override public void m_7379_(){if(controller.pending()){say(CosmeticsText.key("adminscreen.wait_server"));return;}f_96541_.m_91152_(previous);}

 /**
  * Draws the backdrop and a dot grid every 12 px. Without a snapshot, only a waiting message and
  * the widgets are drawn. Each frame, input boxes follow the pending state. The status line
  * prefers a fresh notice, then the controller message, then an OK text.
  */
 @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){PauseMenuPaint p=new PauseMenuPaint(g,f_96541_);g.m_280024_(0,0,f_96543_,f_96544_,-15391184,-16182501);for(int y=15;y<f_96544_;y+=12)for(int x=11;x<f_96543_;x+=12)p.fill(x,y,x+1,y+1,373252465);p.text("DMZ CHAMPIONS / ADMIN",12,8,-7561812,false);p.text(tr("header"),12,21,-1325720,false);p.fill(12,33,f_96543_-12,34,-13215898);p.fill(12,33,49,34,-1325720);p.fill(12,footer+1,f_96543_-12,footer+2,-13215898);if(snapshot()==null){p.textCentered(tr("waiting"),f_96543_/2f,f_96544_/2,-1774093);super.m_88315_(g,mx,my,partial);return;}switch(section){case "catalog" -> drawCatalog(p);case "players" -> drawPlayers(p);case "overview" -> drawOverview(p);case "audit" -> drawAudit(p);}for(Label label:labels)p.text(p.fit(label.text(),label.width()),label.x(),label.y(),-7561812,false);for(EditBox box:inputs){box.f_93623_=!controller.pending();p.plate(box.m_252754_()-3,box.m_252907_()-2,box.m_5711_()+6,20,3,-16247008);p.fill(box.m_252754_(),box.m_252907_()+17,box.m_252754_()+box.m_5711_(),box.m_252907_()+18,-13280919);}super.m_88315_(g,mx,my,partial);String status=Util.m_137550_()-noticeAt<5000?msg(notice):controller.message().isBlank()?tr("status_ok"):msg(controller.message());p.text(p.fit(status,f_96543_-28),14,f_96544_-18,controller.pending()?-7024670:-7561812,false);} 
 /**
  * The panels stop 28 px above the footer to leave room for the action row.
  */
 private void drawCatalog(PauseMenuPaint p){p.panel(12,top,left,footer-top-28,-7024670,.55f);p.panel(rightX,top,f_96543_-rightX-12,footer-top-28,-7024670,.68f);p.text(tr("catalog_count",items().size()),17,top+5,-7561812,false);if(matching().isEmpty())p.text(p.fit(tr("none_found"),left-14),18,top+50,-7561812,false);}
 /**
  * The balance is a decimal string parsed as BigInteger, so amounts beyond long range still get
  * grouping. Purchase detail lines are added only while they stay above footer-31. The access
  * state ranks revoked over granted over the default rule. The exception list, shown only when
  * f_96544_ exceeds 350, merges grants and revocations in insertion order, marks revocations with
  * a minus, and stops at the footer.
  */
 private void drawPlayers(PauseMenuPaint p){p.panel(12,top,left,footer-top,-7024670,.55f);p.panel(rightX,top,f_96543_-rightX-12,footer-top,-7024670,.68f);p.text(tr("players_header"),17,top+5,-7561812,false);CosmeticsAdmin.TargetDetail detail=snapshot().target();int w=f_96543_-rightX-25;if(detail==null){p.text(p.fit(tr("select_player"),w),rightX+8,top+18,-7561812,false);return;}p.text(p.fit(detail.player().name(),w),rightX+8,top+9,-1325720,false);String balance=detail.balanceLumens().isBlank()?tr("balance_unavailable"):tr("lumens",String.format(CosmeticsScreen.locale(),"%,d",new BigInteger(detail.balanceLumens())));p.text(p.fit(tr("balance_line",balance),w),rightX+8,top+23,-7561812,false);if(targetView.equals("equipment")){if(f_96544_>330)p.text(p.fit(tr("revision_confirmed",detail.equipmentRevision()),w),rightX+8,footer-43,-7561812,false);return;}if(targetView.equals("purchases")){CosmeticsAdmin.PurchaseAudit purchase=currentPurchase();if(purchase==null){p.text(p.fit(tr("no_purchases"),w),rightX+8,top+70,-7561812,false);return;}int yy=top+88;p.text(p.fit(purchase.phase()+" · "+purchase.code(),w),rightX+8,yy,-1325720,false);p.text(p.fit(tr("lumens",price(purchase.priceLumens())),w),rightX+8,yy+12,-1774093,false);if(yy+28<footer-31)p.text(p.fit(tr("request",purchase.requestId()),w),rightX+8,yy+26,-7561812,false);if(yy+40<footer-31)p.text(p.fit(tr("transaction",purchase.transactionId()==null?tr("no_receipt"):purchase.transactionId().toString()),w),rightX+8,yy+38,-7561812,false);if(yy+64<footer-31)for(String line:p.wrap(purchase.detail(),w,2)){p.text(line,rightX+8,yy+53,-7561812,false);yy+=11;}return;}Cosmetics.Item item=snapshot().catalog().items().get(targetItem);String state=item==null?"":detail.revoked().contains(targetItem)?tr("state.revoked"):detail.grants().contains(targetItem)?tr("state.granted"):tr("state.rule");if(top+132<footer-8)p.text(p.fit(state,w),rightX+8,top+132,-7024670,false);if(f_96544_>350){int y=top+153;p.text(tr("exceptions"),rightX+8,y,-7561812,false);y+=15;Set<String>all=new LinkedHashSet<>(detail.grants());all.addAll(detail.revoked());for(String id:all){if(y>footer-14)return;String name=java.util.Optional.ofNullable(snapshot().catalog().items().get(id)).map(Cosmetics.Item::name).orElse(id);p.text(p.fit((detail.revoked().contains(id)?"− ":"+ ")+name,w),rightX+8,y,detail.revoked().contains(id)?-1336451:-1774093,false);y+=12;}}}
 /**
  * The four stat cards count items, enabled items, SHOP policies and listed players. Below them,
  * recent audit rows are drawn without scrolling.
  */
 private void drawOverview(PauseMenuPaint p){int w=(f_96543_-36)/4;String[]labels={tr("stat.items"),tr("stat.active"),tr("stat.shop"),tr("stat.players")};long[]count={items().size(),items().stream().filter(Cosmetics.Item::enabled).count(),snapshot().policies().values().stream().filter(v->v.access()==CosmeticsAdmin.AccessMode.SHOP).count(),snapshot().players().size()};for(int i=0;i<4;i++){int x=12+i*(w+4);p.panel(x,top,w,54,-7024670,.7f);p.text(p.fit(labels[i],w-12),x+7,top+9,-7561812,false);p.text(Long.toString(count[i]),x+8,top+31,-1325720,false);}p.text(tr("recent_actions"),15,top+68,-7024670,false);drawAuditRows(p,top+88,Math.max(1,(footer-top-115)/28));}
 private void drawAudit(PauseMenuPaint p){p.text(tr("audit_title"),15,top+7,-7024670,false);drawAuditRows(p,top+28,Math.max(1,(footer-top-28)/28));}
 /**
  * Newest entries first. The offset applies only in the audit section, and a row is skipped with a
  * break once it would cross the footer. The date is formatted with a fixed day/month pattern. The
  * second line shows the item id, or the target when the item id is blank.
  */
 private void drawAuditRows(PauseMenuPaint p,int start,int limit){List<CosmeticsAdmin.AuditEntry>events=snapshot().audit().stream().sorted(Comparator.comparingLong(CosmeticsAdmin.AuditEntry::timeMillis).reversed()).toList();int off=section.equals("audit")?auditOffset:0;var date=new SimpleDateFormat("dd/MM HH:mm:ss");if(events.isEmpty()){p.text(tr("audit_empty"),16,start,-7561812,false);return;}for(int n=off;n<Math.min(events.size(),off+limit);n++){int y=start+(n-off)*28;if(y+21>footer)break;CosmeticsAdmin.AuditEntry e=events.get(n);p.fill(12,y+25,f_96543_-12,y+26,-14270643);p.text(date.format(new Date(e.timeMillis())),16,y,-7561812,false);p.text(p.fit(e.action()+" · "+e.actor(),f_96543_-122),115,y,-1325720,false);p.text(p.fit((e.itemId().isBlank()?e.target():e.itemId())+" · "+e.detail(),f_96543_-34),16,y+12,-1774093,false);}}
 /**
  * Scrolling up moves lists toward their start. The left half scrolls the catalog or the player
  * list; the right side scrolls equipment rows only in that view. The offsets are clamped on the
  * rebuild that follows.
  */
 @Override public boolean m_6050_(double x,double y,double delta){int step=delta>0?-1:1;if(section.equals("catalog")&&x<rightX){listOffset+=step;rebuild();return true;}if(section.equals("players")&&x<rightX){playerOffset+=step;rebuild();return true;}if(section.equals("players")&&targetView.equals("equipment")){equipmentOffset+=step;rebuild();return true;}if(section.equals("audit")){auditOffset+=step;rebuild();return true;}return super.m_6050_(x,y,delta);} private int equipmentOffset;
 /**
  * Key 256 goes through the same close path as the ESC button. Key 257 with m_96637_() true saves,
  * but only in the catalog section.
  */
 @Override public boolean m_7933_(int key,int scan,int modifiers){if(key==256){m_7379_();return true;}if(m_96637_()&&key==257&&section.equals("catalog")){saveItem();return true;}return super.m_7933_(key,scan,modifiers);} private int purchaseIndex;

 /**
  * Every action button goes through here. selected and enabled are evaluated live at draw and
  * press time, not captured once.
  */
 private void add(int x,int y,int w,int h,String label,Runnable action,BooleanSupplier selected,BooleanSupplier enabled){m_142416_(new AdminButton(x,y,w,h,label,action,selected,enabled));}
 private final class AdminButton extends AbstractButton
 {
  private final Runnable action; private final BooleanSupplier selected,enabled;
  AdminButton(int x,int y,int w,int h,String label,Runnable action,BooleanSupplier selected,BooleanSupplier enabled){super(x,y,w,h,Component.m_237113_(label));this.action=action;this.selected=selected;this.enabled=enabled;}
  /**
   * enabled is checked again at press time, because f_93623_ is only refreshed while drawing.
   */
  @Override public void m_5691_(){if(enabled.getAsBoolean())action.run();}
  @Override protected void m_87963_(GuiGraphics g,int mx,int my,float partial){
    f_93623_ = enabled.getAsBoolean();
    PauseMenuPaint p=new PauseMenuPaint(g,CosmeticsAdminScreen.this.f_96541_);
    // The label is clipped to the button width minus 9. Its color distinguishes selected, enabled
    // and inactive buttons, and a focus ring is drawn when m_93696_() is true.
    boolean chosen=selected.getAsBoolean(); p.button(m_252754_(),m_252907_(),f_93618_,f_93619_,m_198029_()?1f:0f,chosen,f_93623_,chosen?-1325720:-7024670); p.textCentered(p.fit(m_6035_().getString(),f_93618_-9),m_252754_()+f_93618_/2f,m_252907_()+(f_93619_-8)/2,f_93623_?chosen?-1325720:-1774093:-7561812); if(m_93696_())p.focusRing(m_252754_(),m_252907_(),f_93618_,f_93619_,3,-7024670);
  }
  @Override protected void m_168797_(NarrationElementOutput output){m_168802_(output);}
 }
 /**
  * A caption drawn in the render pass and clipped to width.
  */
 private record Label(String text,int x,int y,int width){}
}
