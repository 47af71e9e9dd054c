/*
 * Carries one floating-text entry, keyed by a string and a generation UUID, and hands it to
 * FloatingTextRenderer on the context's work thread. encode writes the key and the generation,
 * then a presence flag. When value is null nothing else follows, so the packet serves as a
 * key-only message. Otherwise encode writes the two tick counts, the FloatingText fields, then the
 * impact and presentation options, and decode reads them back in exactly that order. Any field
 * that is added, removed or moved must change both methods together, or every later field is
 * misread.
 */
package com.melvora.core.network;

import com.melvora.core.api.model.FloatingText;
import com.melvora.core.api.model.FloatingTextImpactOptions;
import com.melvora.core.api.model.FloatingTextPresentation;
import com.melvora.core.client.visual.FloatingTextRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record FloatingTextPacket(String key, UUID generation, FloatingText value, int ageTicks, int remainingTicks) {
/**
 * An explicit canonical constructor checks its inputs. The key must be non-null and at most 160
 * chars, the generation must be non-null, and both tick counts must lie in 0..72000. The value may
 * be null.
 */
public FloatingTextPacket(String key, UUID generation, FloatingText value, int ageTicks, int remainingTicks) {
if(key==null||key.length()>160||generation==null||ageTicks<0||ageTicks>72000||remainingTicks<0||remainingTicks>72000)
throw new IllegalArgumentException("floating_packet_bounds");this.key=key;this.generation=generation;this.value=value;this.ageTicks=ageTicks;this.remainingTicks=remainingTicks;
}
static FloatingTextPacket decode(FriendlyByteBuf b){String key=b.m_130136_(160);UUID generation=b.m_130259_();
// A null value never carries tick counts, because encode returns before writing them. A packet
// built with ages 5 and 10 and no value therefore decodes with ages 0 and 0.
if(!b.readBoolean())return new FloatingTextPacket(key,generation,null,0,0);
// The reads sit inside constructor arguments, and Java evaluates arguments left to right, so the
// argument order here is the wire order and must match the write order in encode.
int age=b.m_130242_();int remaining=b.m_130242_();FloatingText v=new FloatingText(b.m_130136_(96),b.m_130136_(256),b.m_130136_(256),
b.m_130136_(256),b.m_130136_(256),b.m_130136_(128),
b.readBoolean()?b.m_130259_():null,b.readDouble(),b.readDouble(),b.readDouble(),b.readInt(),b.readFloat(),
b.m_130242_(),b.readBoolean(),b.readBoolean(),b.m_130066_(FloatingText.TextStyle.class),
new FloatingTextImpactOptions(b.readFloat(),b.readFloat(),b.readFloat(),b.readFloat(),b.m_130242_(),b.readBoolean(),b.readBoolean(),
b.m_130242_(),b.readFloat(),b.readFloat(),b.readFloat(),b.readFloat()),
new FloatingTextPresentation(b.readBoolean(),b.readBoolean(),b.readInt(),b.readInt(),b.readInt(),b.readFloat(),
b.readFloat(),b.m_130242_(),b.m_130242_(),b.m_130242_(),b.readFloat(),b.m_130242_()));
return new FloatingTextPacket(key,generation,v,age,remaining);
}
void encode(FriendlyByteBuf b){b.m_130072_(key,160);b.m_130077_(generation);b.writeBoolean(value!=null);if(value==null)return;b.m_130130_(ageTicks);b.m_130130_(remainingTicks);b.m_130072_(value.id(),96);b.m_130072_(value.text(),256);b.m_130072_(value.enUs(),256);b.m_130072_(value.ptBr(),256);b.m_130072_(value.frFr(),256);b.m_130072_(value.dimension(),128);
// The entity UUID is written only when it is present, after a flag saying so.
b.writeBoolean(value.entity()!=null);if(value.entity()!=null)b.m_130077_(value.entity());b.writeDouble(value.x());b.writeDouble(value.y());b.writeDouble(value.z());
b.writeInt(value.color());b.writeFloat(value.scale());b.m_130130_(value.durationTicks());
b.writeBoolean(value.throughWalls());b.writeBoolean(value.shrink());b.m_130068_(value.style());
FloatingTextImpactOptions impact=value.impact();b.writeFloat(impact.arcX());b.writeFloat(impact.rise());b.writeFloat(impact.arcZ());b.writeFloat(impact.popScale());b.m_130130_(impact.flashTicks());b.writeBoolean(impact.echo());b.writeBoolean(impact.burst3d());b.m_130130_(impact.visualHoldTicks());b.writeFloat(impact.screenFlash());b.writeFloat(impact.vignette());b.writeFloat(impact.cameraShake());b.writeFloat(impact.fovKick());
FloatingTextPresentation presentation=value.presentation();b.writeBoolean(presentation.combatMotion());b.writeBoolean(presentation.gradient());b.writeInt(presentation.topColor());b.writeInt(presentation.bottomColor());b.writeInt(presentation.outlineColor());b.writeFloat(presentation.tiltDegrees());b.writeFloat(presentation.spread());b.m_130130_(presentation.followTicks());b.m_130130_(presentation.fadeTicks());b.m_130130_(presentation.sparkCount());b.writeFloat(presentation.sparkScale());b.m_130130_(presentation.lingerTicks());}
/**
 * Rendering is queued on the context's work thread. The packet is marked handled at once, so the
 * queued task runs after handle returns.
 */
static void handle(FloatingTextPacket p,Supplier<NetworkEvent.Context>s){NetworkEvent.Context c=s.get();c.enqueueWork(()->FloatingTextRenderer.accept(p));c.setPacketHandled(true);}
}
