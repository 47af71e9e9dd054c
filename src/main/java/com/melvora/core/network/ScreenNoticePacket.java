/*
 * Sends a notice id and its JSON, capped at 64 and 8192 chars, to ScreenNoticeOverlay on the
 * context thread.
 */
package com.melvora.core.network;

import com.melvora.core.api.hud.ScreenNotice;
import com.melvora.core.client.ui.ScreenNoticeOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * `&&` binds tighter than `||`, so parsing runs only for non-null, non-empty JSON. That JSON must
 * parse to a notice with the same id, while empty JSON skips the id match.
 */
public record ScreenNoticePacket(String id,String json){public ScreenNoticePacket{if(!ScreenNotice.validId(id)||json==null||!json.isEmpty()&&!ScreenNotice.parse(json).id().equals(id))throw new IllegalArgumentException("notice_packet");}
    static ScreenNoticePacket decode(FriendlyByteBuf b){return new ScreenNoticePacket(b.m_130136_(64),b.m_130136_(8192));}
    void encode(FriendlyByteBuf b){b.m_130072_(id,64);b.m_130072_(json,8192);}
    static void handle(ScreenNoticePacket p,Supplier<NetworkEvent.Context>s){NetworkEvent.Context c=s.get();c.enqueueWork(()->ScreenNoticeOverlay.accept(p.id(),p.json()));c.setPacketHandled(true);}}
