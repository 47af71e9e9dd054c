/*
 * Transports waypoint changes to WaypointRenderer as one of three operations: upsert a full
 * waypoint, remove one by id, or a namespace-wide clear that carries only a namespace. The
 * constructor enforces which fields each operation needs, and the static factories fill in the
 * unused ones. encode and decode share a layout that depends on the operation. It starts with the
 * operation, then holds only the namespace for a clear, the id for a remove, or the id followed by
 * dimension, position, label, visual options and presentation for an upsert.
 */
package com.melvora.core.network;

import com.melvora.core.api.waypoint.Waypoint;
import com.melvora.core.api.waypoint.WaypointOptions;
import com.melvora.core.api.waypoint.WaypointPresentation;
import com.melvora.core.client.visual.WaypointRenderer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

/** Bounded visual waypoint transport. */
public record WaypointPacket(WaypointPacket.Operation operation, ResourceLocation id,
                             String namespace, Waypoint waypoint) {
    public enum Operation { UPSERT, REMOVE, CLEAR_NAMESPACE }

    public WaypointPacket {
        if (operation == null) throw new IllegalArgumentException("waypoint operation is required");
        // CLEAR_NAMESPACE is the only operation allowed without an id.
        if (operation != Operation.CLEAR_NAMESPACE && id == null) {
            throw new IllegalArgumentException("waypoint id is required");
        }
        namespace = namespace == null ? "" : namespace;
        // && binds tighter than ||, so a namespace over 64 chars fails for every operation, while
        // the ResourceLocation namespace check applies only to CLEAR_NAMESPACE.
        if (namespace.length() > 64 || operation == Operation.CLEAR_NAMESPACE
                && !ResourceLocation.m_135843_(namespace)) {
            throw new IllegalArgumentException("invalid waypoint namespace");
        }
        if (operation == Operation.UPSERT && waypoint == null) {
            throw new IllegalArgumentException("waypoint value is required");
        }
    }

    public static WaypointPacket upsert(ResourceLocation id, Waypoint value) {
        return new WaypointPacket(Operation.UPSERT, id, "", value);
    }

    public static WaypointPacket remove(ResourceLocation id) {
        return new WaypointPacket(Operation.REMOVE, id, "", null);
    }

    public static WaypointPacket clear(String namespace) {
        return new WaypointPacket(Operation.CLEAR_NAMESPACE, null, namespace, null);
    }

    static WaypointPacket decode(FriendlyByteBuf buffer) {
        // The operation is read first because it decides which fields follow; REMOVE and
        // CLEAR_NAMESPACE stop after their single field.
        Operation op = buffer.m_130066_(Operation.class);
        ResourceLocation id = op == Operation.CLEAR_NAMESPACE ? null : buffer.m_130281_();
        String namespace = op == Operation.CLEAR_NAMESPACE ? buffer.m_130136_(64) : "";
        if (op != Operation.UPSERT) return new WaypointPacket(op, id, namespace, null);
        ResourceKey<net.minecraft.world.level.Level> dimension = ResourceKey.m_135785_(
                Registries.f_256858_, buffer.m_130281_());
        BlockPos pos = buffer.m_130135_();
        net.minecraft.network.chat.Component label = buffer.m_130238_();
        WaypointOptions options = new WaypointOptions(buffer.readInt(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean());
        // Presentation fields are read in encode's order. The entity UUID is read only when the
        // preceding boolean is true and otherwise stays null.
        WaypointPresentation detail = new WaypointPresentation(
                buffer.m_130238_(), buffer.m_130136_(128), buffer.readDouble(),
                buffer.readBoolean() ? buffer.m_130259_() : null,
                buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_());
        // Decoded upserts go through upsert(), so they pass the same constructor checks as locally
        // built ones.
        return upsert(id, new Waypoint(dimension, pos, label, options, detail));
    }

    /**
     * This encode is static and takes the packet as an argument. Its write order must mirror
     * decode field for field, including the nine option fields.
     */
    static void encode(WaypointPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.operation());
        if (packet.operation() == Operation.CLEAR_NAMESPACE) {
            buffer.m_130072_(packet.namespace(), 64);
            return;
        }
        buffer.m_130085_(packet.id());
        // REMOVE carries only its id, so nothing after it is written.
        if (packet.operation() == Operation.REMOVE) return;
        Waypoint value = packet.waypoint();
        buffer.m_130085_(value.dimension().m_135782_());
        buffer.m_130064_(value.position());
        buffer.m_130083_(value.label());
        WaypointOptions options = value.options();
        buffer.writeInt(options.color());
        buffer.writeFloat(options.alpha());
        buffer.writeFloat(options.beamHeight());
        buffer.writeFloat(options.radius());
        buffer.writeDouble(options.maxDistance());
        buffer.writeBoolean(options.pulse());
        buffer.writeBoolean(options.showLabel());
        buffer.writeBoolean(options.showDistance());
        buffer.writeBoolean(options.throughWalls());
        // Presentation section follows the visual options.
        WaypointPresentation presentation = value.presentation();
        buffer.m_130083_(presentation.subtitle());
        buffer.m_130072_(presentation.icon(), 128);
        buffer.writeDouble(presentation.areaRadius());
        // A presence flag precedes the optional entity UUID so decode knows whether to read it.
        buffer.writeBoolean(presentation.entity() != null);
        if (presentation.entity() != null) {
            buffer.m_130077_(presentation.entity());
        }
        buffer.m_130130_(presentation.priority());
        buffer.writeBoolean(presentation.focused());
        buffer.m_130130_(presentation.lifetimeTicks());
    }

    static void handle(WaypointPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> WaypointRenderer.accept(packet));
        ctx.setPacketHandled(true);
    }
}
