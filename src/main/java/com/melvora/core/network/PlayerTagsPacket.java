/*
 * Sends player-UUID-to-prefix mappings and a nativeChat flag to ClanTagPresentation on the client
 * only. The constructor takes an immutable copy with Map.copyOf, which throws on a null map, key
 * or value. It then allows at most 256 entries with prefixes of at most 24 chars. decode checks
 * the count before its loop, so an out-of-range count fails without reading any entries.
 */
package com.melvora.core.network;

import com.melvora.core.client.ClanTagPresentation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * If a decoded stream repeats a UUID, the HashMap keeps the later prefix, and the packet ends up
 * with fewer entries than the count.
 */
public record PlayerTagsPacket(Map<UUID,String> prefixes,boolean nativeChat){public PlayerTagsPacket{prefixes=Map.copyOf(prefixes);if(prefixes.size()>256||prefixes.values().stream().anyMatch(v->v.length()>24))throw new IllegalArgumentException("tag_bounds");}static PlayerTagsPacket decode(FriendlyByteBuf b){boolean native_=b.readBoolean();int n=b.m_130242_();if(n<0||n>256)throw new IllegalArgumentException("tag_count");Map<UUID,String> values=new HashMap<>();for(int i=0;i<n;i++)values.put(b.m_130259_(),b.m_130136_(24));return new PlayerTagsPacket(values,native_);}void encode(FriendlyByteBuf b){b.writeBoolean(nativeChat);b.m_130130_(prefixes.size());prefixes.forEach((id,p)->{b.m_130077_(id);b.m_130072_(p,24);});}static void handle(PlayerTagsPacket p,Supplier<NetworkEvent.Context>s){NetworkEvent.Context c=s.get();c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->ClanTagPresentation.accept(p)));c.setPacketHandled(true);}}
