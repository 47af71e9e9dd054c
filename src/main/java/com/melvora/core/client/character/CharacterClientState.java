package com.melvora.core.client.character;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's copy of the character roster ({@code CharacterRosterS2C}) and the switch effect
 * ({@code CharacterSwitchFxS2C}). Runs on the client main thread.
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class CharacterClientState {
	private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Personagens");

	private static CharacterRosterView roster = CharacterRosterView.EMPTY;
	private static boolean received;

	private CharacterClientState() {
	}

	/** The last roster received, or an empty one. */
	public static CharacterRosterView roster() {
		return roster;
	}

	/** True once the server sent a roster in this session. */
	public static boolean received() {
		return received;
	}

	/**
	 * Stores the roster. An open character menu is refreshed; otherwise a roster sent with
	 * {@code open} opens the menu over the current screen.
	 */
	public static void receiveRoster(CompoundTag data) {
		CharacterRosterView view = CharacterRosterView.fromTag(data == null ? new CompoundTag() : data, Util.m_137550_());
		roster = view;
		received = true;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91080_ instanceof CharacterSelectScreen screen) {
			screen.rosterChanged(view);
		} else if (view.open() && minecraft.f_91074_ != null) {
			minecraft.m_91152_(new CharacterSelectScreen(minecraft.f_91080_, true));
		}
	}

	/** A switch started ({@code cancelled} false) or failed ({@code cancelled} true). */
	public static void receiveFx(int from, int to, boolean created, String name, boolean cancelled) {
		LOGGER.debug("Character switch {} -> {} (created={}, name={}, cancelled={})", from, to, created, name, cancelled);
		sound(cancelled ? "pip_menu" : "confirm_menu");
	}

	/** Nothing carries over to the next connection. */
	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		roster = CharacterRosterView.EMPTY;
		received = false;
	}

	private static void sound(String id) {
		// Same sounds as the character menu, from the dragonminez namespace; an unregistered id is silent.
		SoundEvent event = BuiltInRegistries.f_256894_.m_7745_(new ResourceLocation("dragonminez", id));
		if (event != null) {
			Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, 1F, 0.5F));
		}
	}
}
