/*
 * Carries a SHOW, UPDATE or HIDE instruction for a HUD named by a ResourceLocation, with a
 * non-negative generation and a document of at most 60 KiB. The document array is cloned when it
 * comes in and when it goes out, so neither the sender nor a reader can change the packet's bytes
 * afterward. handle forwards the packet to ClientNamedHuds only on the client dist.
 */
package com.melvora.core.network;

import com.melvora.core.client.ui.ClientNamedHuds;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HudInstancePacket(HudInstancePacket.Operation operation, ResourceLocation id, long generation, byte[] document) {
    public enum Operation {SHOW, UPDATE, HIDE}
    /**
     * A null document becomes an empty array. The size limit is 60*1024 = 61440 bytes.
     */
    public HudInstancePacket {if(operation==null||id==null||generation<0)throw new IllegalArgumentException("Invalid HUD instance packet");document=document==null?new byte[0]:document.clone();if(document.length>60*1024)throw new IllegalArgumentException("HUD document exceeds 60 KiB");}
    public byte[] document(){return document.clone();}
    /**
     * The operation arrives as an unsigned byte index. With three constants, any index of 3 or
     * more is rejected before the array lookup.
     */
    public static HudInstancePacket decode(FriendlyByteBuf buffer){int index=buffer.readUnsignedByte();if(index>=Operation.values().length)throw new IllegalArgumentException("Unknown HUD operation");return new HudInstancePacket(Operation.values()[index],buffer.m_130281_(),buffer.m_130258_(),buffer.m_130101_(60*1024));}
    /**
     * Only the ordinal is sent, so reordering Operation changes what existing indexes mean on the
     * other side.
     */
    public void encode(FriendlyByteBuf buffer){buffer.writeByte(operation.ordinal());buffer.m_130085_(id);buffer.m_130103_(generation);buffer.m_130087_(document);}
    public static void handle(HudInstancePacket message, Supplier<NetworkEvent.Context> context) {NetworkEvent.Context value=context.get();value.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->ClientNamedHuds.accept(message)));value.setPacketHandled(true);}
}
