/*
 * Tells the client to play one of five siege effects at a block position in a dimension named by a
 * string of at most 128 chars. The packet is handed to SiegeEffects on the client only. Each
 * effect carries an event UUID and a non-negative revision, and decode reads the five fields in
 * the same order encode writes them.
 */
package com.melvora.core.network;

import com.melvora.core.client.visual.SiegeEffects;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SiegeEffectPacket(String dimension,BlockPos position,SiegeEffectPacket.Kind kind,UUID eventId,long revision){
    public enum Kind{CHARGE,ATTACK,DISARM,VICTORY,DEFENSE}
    public SiegeEffectPacket{if(dimension==null||dimension.length()>128||position==null||kind==null||eventId==null||revision<0)throw new IllegalArgumentException("siege_effect");}
    /**
     * This shorthand creates a fresh random event UUID and revision 0. Two calls with identical
     * arguments still produce different event ids.
     */
    public SiegeEffectPacket(String dimension,BlockPos position,Kind kind){this(dimension,position,kind,UUID.randomUUID(),0L);}
    static SiegeEffectPacket decode(FriendlyByteBuf buffer){return new SiegeEffectPacket(buffer.m_130136_(128),buffer.m_130135_(),buffer.m_130066_(Kind.class),buffer.m_130259_(),buffer.m_130258_());}
    void encode(FriendlyByteBuf buffer){buffer.m_130072_(dimension,128);buffer.m_130064_(position);buffer.m_130068_(kind);buffer.m_130077_(eventId);buffer.m_130103_(revision);}
    static void handle(SiegeEffectPacket packet,Supplier<NetworkEvent.Context> contextSupplier){NetworkEvent.Context context=contextSupplier.get();context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->SiegeEffects.accept(packet)));context.setPacketHandled(true);}
}
