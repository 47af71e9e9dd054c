/*
 * Carries a travel-presentation JSON string of up to 8192 chars to PortalTravelOverlay on the
 * context thread. The constructor calls TravelPresentation.parse only for its checks and discards
 * the result. Anything parse throws therefore stops the packet from being built, both when sending
 * and when decoding.
 */
package com.melvora.core.network;

import com.melvora.core.api.portal.TravelPresentation;
import com.melvora.core.client.ui.PortalTravelOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PortalTravelPacket(String json) {public PortalTravelPacket{TravelPresentation.parse(json);}
    static PortalTravelPacket decode(FriendlyByteBuf b){return new PortalTravelPacket(b.m_130136_(8192));}
    void encode(FriendlyByteBuf b){b.m_130072_(json,8192);}
    static void handle(PortalTravelPacket p,Supplier<NetworkEvent.Context>s){NetworkEvent.Context c=s.get();c.enqueueWork(()->PortalTravelOverlay.accept(p.json()));c.setPacketHandled(true);}}
