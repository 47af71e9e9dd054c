/*
 * Carries cosmetic shop traffic over one Forge channel. The client turns a purchase request into
 * JSON and sends it as Buy or BuyBundle. The server passes that JSON to CosmeticsForge on its main
 * thread. The server then sends a Receipt to one player, and the client parses its JSON back into
 * a result. register must run before any send so that ids 0, 1 and 2 map to these three records,
 * each of which only wraps a JSON string.
 */
package com.melvora.core.cosmetics.network;

import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.client.CosmeticClientState;
import com.melvora.core.cosmetics.server.CosmeticJson;
import com.melvora.core.cosmetics.server.CosmeticsForge;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CosmeticsShopNetwork {
	private CosmeticsShopNetwork() {}

	/**
	 * Every record's decode and encode passes this bound (8192) to the buffer string calls, so
	 * both directions use the same value.
	 */
	private static final int LIMIT = 8192;
	/**
	 * The client and the server acceptance checks both compare against "1", so a peer that reports
	 * any other protocol version is refused.
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
		new ResourceLocation("championscore", "cosmetics_shop"), () -> "1", "1"::equals, "1"::equals);
	private static boolean registered;

	public static void register() {
		// Guards against registering ids 0 to 2 twice when register is called more than once.
		if (registered) return;
		registered = true;
		// Each id has a fixed direction: Buy and BuyBundle travel only to the server, and Receipt
		// travels only to the client.
		CHANNEL.registerMessage(0, Buy.class, Buy::encode, Buy::decode, Buy::handle,
			Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(1, Receipt.class, Receipt::encode, Receipt::decode, Receipt::handle,
			Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(2, BuyBundle.class, BuyBundle::encode, BuyBundle::decode, BuyBundle::handle,
			Optional.of(NetworkDirection.PLAY_TO_SERVER));
	}

	public static void buy(CosmeticPurchase.Request request) {
		CHANNEL.sendToServer(new Buy(CosmeticJson.write(request)));
	}

	public static void buyBundle(CosmeticPurchase.Request request) {
		CHANNEL.sendToServer(new BuyBundle(CosmeticJson.write(request)));
	}

	public static void receipt(ServerPlayer player, CosmeticPurchase.Result result) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Receipt(CosmeticJson.write(result)));
	}

	public record Buy(String json) {
		static Buy decode(FriendlyByteBuf buf) {
			return new Buy(buf.m_130136_(LIMIT));
		}

		void encode(FriendlyByteBuf buf) {
			buf.m_130072_(json, LIMIT);
		}

		/**
		 * The purchase runs through enqueueWork on the main thread, not the network thread.
		 * getSender is checked inside the task, so a missing player skips the call. The packet is
		 * marked handled before the queued work runs.
		 */
		static void handle(Buy message, Supplier<NetworkEvent.Context> context) {
			NetworkEvent.Context value = context.get();
			value.enqueueWork(() -> {
				if (value.getSender() != null) CosmeticsForge.purchase(value.getSender(), message.json);
			});
			value.setPacketHandled(true);
		}
	}

	public record BuyBundle(String json) {
		static BuyBundle decode(FriendlyByteBuf buf) {
			return new BuyBundle(buf.m_130136_(LIMIT));
		}

		void encode(FriendlyByteBuf buf) {
			buf.m_130072_(json, LIMIT);
		}

		static void handle(BuyBundle message, Supplier<NetworkEvent.Context> context) {
			NetworkEvent.Context value = context.get();
			value.enqueueWork(() -> {
				if (value.getSender() != null) CosmeticsForge.purchaseBundle(value.getSender(), message.json);
			});
			value.setPacketHandled(true);
		}
	}

	public record Receipt(String json) {
		static Receipt decode(FriendlyByteBuf buf) {
			return new Receipt(buf.m_130136_(LIMIT));
		}

		void encode(FriendlyByteBuf buf) {
			buf.m_130072_(json, LIMIT);
		}

		static void handle(Receipt message, Supplier<NetworkEvent.Context> context) {
			NetworkEvent.Context value = context.get();
			// unsafeRunWhenOn with Dist.CLIENT runs the CosmeticClientState call only on the
			// client distribution. A malformed receipt throws from CosmeticJson.read inside the
			// queued task.
			value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
				Dist.CLIENT, () -> () ->
					CosmeticClientState.CONTROLLER.receivePurchase(CosmeticJson.read(message.json, CosmeticPurchase.Result.class))));
			value.setPacketHandled(true);
		}
	}
}
