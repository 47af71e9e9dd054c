/*
 * Parses a JSON payload into an immutable notice of a combat result: an event id, a world
 * position, title text, up to three reward rows and settings for timing, colour, sound and motion.
 * Reading and bounding of single fields go through GachaPresentation helpers. Reward rows and hex
 * colours are checked here, and bad input is rejected with IllegalArgumentException codes.
 */
package com.melvora.core.api.combat;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * parse rejects null or input over 16384 characters before parsing, the root must be an object,
 * and eventId must read as a UUID. Reward ids must match a lowercase identifier pattern and be
 * unique. Each id enters the set before zero amounts are skipped, so a repeated id fails even when
 * its first row was zero. Amounts are decimal strings with no leading zeros and at most 512
 * digits. Labels default to TP, Zeni or the id, and icons to a glyph picked by id, with lumen for
 * unknown ids. color needs #rrggbb and ORs in 0xff000000 for full alpha, so "#3a7bd5" gives
 * 0xff3a7bd5. The JSON key reducedMotion fills reduced.
 */
public record CombatNotice(UUID eventId, String dimension, double x, double y, double z, String title, String subtitle, List<Reward> rewards, double seconds, int accent, String sound, float volume, boolean muted, boolean reduced, PresentationMedia media) { public record Reward(String id, String label, BigInteger amount, String icon, int color) {} public static CombatNotice parse(String json) { if(json==null||json.length()>16384) throw new IllegalArgumentException("combat_notice_size"); JsonObject o=JsonParser.parseString(json).getAsJsonObject(); UUID id=UUID.fromString(GachaPresentation.text(o,"eventId","",40)); ArrayList<Reward> rewards=new ArrayList<>(); if(o.has("rewards")){ JsonArray a=o.getAsJsonArray("rewards"); if(a.size()>3) throw new IllegalArgumentException("combat_notice_rows"); HashSet<String> ids=new HashSet<>(); for(JsonElement raw:a){JsonObject r=raw.getAsJsonObject(); String key=GachaPresentation.text(r,"id","",32); if(!key.matches("[a-z][a-z0-9_]{0,31}")||!ids.add(key)) throw new IllegalArgumentException("combat_resource"); String amount=GachaPresentation.text(r,"amount","0",512); if(!amount.matches("0|[1-9][0-9]{0,511}")) throw new IllegalArgumentException("combat_amount"); if(amount.equals("0")) continue; String glyph=switch(key){case "tp"->"icontp";case "zeni"->"iconzeni";case "essencias"->"iconessencia";default->"iconlumen";}; rewards.add(new Reward(key,GachaPresentation.text(r,"label",key.equals("tp")?"TP":key.equals("zeni")?"Zeni":key,48),new BigInteger(amount),GachaPresentation.resource(r,"icon","championscore:textures/legacy/necrotempus/textures/"+glyph+".png"),color(r,"color",key.equals("zeni")?0xffebc568:0xff9ce6d1)));} } return new CombatNotice(id,GachaPresentation.resource(o,"dimension","minecraft:overworld"),GachaPresentation.number(o,"x",0,-3.0e7,3.0e7),GachaPresentation.number(o,"y",0,-3.0e7,3.0e7),GachaPresentation.number(o,"z",0,-3.0e7,3.0e7),GachaPresentation.text(o,"title","@combat_eliminated",96),GachaPresentation.text(o,"subtitle","",96),List.copyOf(rewards),GachaPresentation.number(o,"seconds",3.2,1,8),color(o,"accent",0xffffcf79),GachaPresentation.resource(o,"sound","dragonminez:confirm_menu"),(float)GachaPresentation.number(o,"volume",.45,0,1),GachaPresentation.bool(o,"muted",false),GachaPresentation.bool(o,"reducedMotion",false),PresentationMedia.parse(o)); } private static int color(JsonObject o,String k,int fallback){if(!o.has(k))return fallback;String value=o.get(k).getAsString();if(!value.matches("#[0-9a-fA-F]{6}"))throw new IllegalArgumentException("combat_color");return 0xff000000|Integer.parseInt(value.substring(1),16);}}
