/*
 * Turns a JSON string into a validated on-screen notice and picks its accent colour from its
 * severity. parse checks size first, then id and title, then severity and anchor, and only then
 * builds the record from the remaining fields, which are read through GachaPresentation helpers
 * and PresentationMedia.parse. Each failed check throws IllegalArgumentException with a short
 * code.
 */
package com.melvora.core.api.hud;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

public record ScreenNotice(String id,String title,String body,String icon,
String severity,double seconds,boolean bottom,boolean reduced,String sound,
float volume,PresentationMedia media) {
 private static final Set<String> SEVERITY=Set.of("info","success","warning","danger");
 /**
  * Accepts 1 to 64 letters, digits, underscores, dots, colons or hyphens, so "quest:done" passes
  * and "" or null fails.
  */
 public static boolean validId(String id){return id!=null&&id.matches("[a-zA-Z0-9_.:-]{1,64}");}
 public static ScreenNotice parse(String json){
  // The length is checked before parsing, so oversized input is rejected without building a JSON
  // tree.
  if(json==null||json.length()>8192)throw new IllegalArgumentException("notice_size");
  // JSON that is not an object fails here with Gson's own exception rather than a notice code.
  JsonObject o=JsonParser.parseString(json).getAsJsonObject();
  String id=GachaPresentation.text(o,"id","",64),
   title=GachaPresentation.text(o,"title","",96);
  if(!validId(id)||title.isBlank())throw new IllegalArgumentException("notice_id_title");
  String severity=GachaPresentation.text(o,"severity","info",16);
  if(!SEVERITY.contains(severity))throw new IllegalArgumentException("notice_severity");
  String anchor=GachaPresentation.text(o,"anchor","top",16);
  // The anchor string is reduced to the boolean bottom, so "top" stores false.
  if(!Set.of("top","bottom").contains(anchor))throw new IllegalArgumentException("notice_anchor");
  return new ScreenNotice(id,title,GachaPresentation.text(o,"body","",240),
   GachaPresentation.resource(o,"icon",""),severity,
   GachaPresentation.number(o,"seconds",5,1,60),anchor.equals("bottom"),
   GachaPresentation.bool(o,"reducedMotion",false),
   GachaPresentation.resource(o,"sound",""),
   (float)GachaPresentation.number(o,"volume",0.35,0,1),
   PresentationMedia.parse(o));
 }
 /**
  * Any severity outside the three named cases, including "info", gets the default colour.
  */
 public int accent(){return switch(severity){case "success"->0xFF9CE0BC;
  case "warning"->0xFFF0CB80;case "danger"->0xFFF39498;default->0xFF93D7E4;};}
}
