/*
 * Groups three pause-menu messages: a server-to-client model carrying JSON text, a
 * client-to-server open signal with no payload, and a client-to-server action naming an entry.
 * Every handle queues its work on the context's thread and marks the packet handled. The two
 * server-bound handlers look up the sending player inside the queued task and do nothing when
 * there is none. The model handler runs only on the client dist.
 */
package com.melvora.core.network;

import com.melvora.core.client.pause.PauseMenuClient;
import com.melvora.core.server.pause.PauseMenuService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class PauseMenuPackets {
    /**
     * These limits are shared by the constructors and the codec: JSON up to 262144 chars and entry
     * ids up to 64.
     */
    public static final int MAX_JSON=256*1024; public static final int MAX_ID=64;
    private PauseMenuPackets() {}
    public record PauseMenuModelS2C(String json){public PauseMenuModelS2C{if(json==null||json.length()>MAX_JSON)throw new IllegalArgumentException("pause_menu_model");}
        public static PauseMenuModelS2C decode(FriendlyByteBuf b){return new PauseMenuModelS2C(b.m_130136_(MAX_JSON));}
        public void encode(FriendlyByteBuf b){b.m_130072_(json,MAX_JSON);}
        public static void handle(PauseMenuModelS2C p,Supplier<NetworkEvent.Context> ctx){var c=ctx.get();c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()-> PauseMenuClient.receive(p.json())));c.setPacketHandled(true);}}
    /**
     * The message type alone is the signal, since encode writes nothing and decode reads nothing.
     */
    public record PauseMenuOpenC2S(){public static PauseMenuOpenC2S decode(FriendlyByteBuf b){return new PauseMenuOpenC2S();}public void encode(FriendlyByteBuf b){}
        public static void handle(PauseMenuOpenC2S p,Supplier<NetworkEvent.Context> ctx){var c=ctx.get();c.enqueueWork(()->{ServerPlayer sp=c.getSender();if(sp!=null)PauseMenuService.openedBy(sp);});c.setPacketHandled(true);}}
    /**
     * An empty entry id is accepted here, although PauseMenuNetwork.action never sends one.
     */
    public record PauseMenuActionC2S(String entryId){public PauseMenuActionC2S{if(entryId==null||entryId.length()>MAX_ID)throw new IllegalArgumentException("pause_menu_action");}
        public static PauseMenuActionC2S decode(FriendlyByteBuf b){return new PauseMenuActionC2S(b.m_130136_(MAX_ID));}
        public void encode(FriendlyByteBuf b){b.m_130072_(entryId,MAX_ID);}
        public static void handle(PauseMenuActionC2S p,Supplier<NetworkEvent.Context> ctx){var c=ctx.get();c.enqueueWork(()->{ServerPlayer sp=c.getSender();if(sp!=null)PauseMenuService.actionBy(sp,p.entryId());});c.setPacketHandled(true);}}
}
