/*
 * Parses a JSON payload of at most 8192 characters into a bounty marker with a title, a
 * whole-number amount, a resource label and a display duration.
 */
package com.melvora.core.api.combat;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;

/**
 * amount must be a decimal string with no leading zeros and at most 512 digits, or wanted_amount
 * is thrown. seconds is requested with range 1 to 3600 and default 300, then cast to int.
 */
public record WantedMark(String title, BigInteger amount, String resource, int seconds, PresentationMedia media) { public static WantedMark parse(String json) { if(json==null||json.length()>8192) throw new IllegalArgumentException("wanted_size"); JsonObject o=JsonParser.parseString(json).getAsJsonObject(); String amount=GachaPresentation.text(o,"amount","0",512); if(!amount.matches("0|[1-9][0-9]{0,511}")) throw new IllegalArgumentException("wanted_amount"); return new WantedMark(GachaPresentation.text(o,"title","@combat_wanted",64),new BigInteger(amount),GachaPresentation.text(o,"resource","Zeni",24),(int)GachaPresentation.number(o,"seconds",300,1,3600),PresentationMedia.parse(o)); }}
