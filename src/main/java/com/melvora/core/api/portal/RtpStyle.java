/*
 * Reads the optional rtpStyle object, or an empty one when it is absent, into an orbit texture
 * resource and two numbers, passing 1 as each default and 0 to 1.5 as each range.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;

/** Immutable random-teleport raster effect selection; no client resource access. */
public record RtpStyle(String orbit,double effects,double motion){
 public static RtpStyle parse(JsonObject p){var j=p.has("rtpStyle")?p.getAsJsonObject("rtpStyle"):new JsonObject();return new RtpStyle(GachaPresentation.resource(j,"orbit","championscore:textures/gui/portals/rtp_orbit.png"),GachaPresentation.number(j,"effects",1,0,1.5),GachaPresentation.number(j,"motion",1,0,1.5));}
}
