package com.melvora.core.client.character;

import com.melvora.core.api.character.CharacterSummary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The character roster as the server sent it (see {@code CharacterRosterService.rosterTag}): limits,
 * waits and one entry per slot. Waits are counted down on the client's clock from the moment the
 * tag arrived.
 */
public final class CharacterRosterView {

	/** One slot of the roster. */
	public record Slot(int index, boolean active, boolean empty, boolean locked, String hint, CharacterSummary summary) {
		public Slot {
			hint = hint == null ? "" : hint;
			summary = summary == null ? CharacterSummary.EMPTY : summary;
		}
	}

	/** Nothing received yet: no slots, disabled, no waits. */
	static final CharacterRosterView EMPTY = new CharacterRosterView(false, "", null, false, "", 0, 0,
			0L, 0L, 0L, false, 0, List.of(), 0L);

	private final boolean open;
	private final String result;
	@Nullable
	private final Component message;
	private final boolean enabled;
	private final String disabledReason;
	private final int active;
	private final int limit;
	private final long serverNow;
	private final long switchWait;
	private final long createWait;
	private final boolean allowDelete;
	private final int deleteConfirm;
	private final List<Slot> slots;
	/** Client clock ({@code Util.m_137550_}) when the tag arrived. */
	private final long receivedAt;

	private CharacterRosterView(boolean open, String result, @Nullable Component message, boolean enabled,
			String disabledReason, int active, int limit, long serverNow, long switchWait, long createWait,
			boolean allowDelete, int deleteConfirm, List<Slot> slots, long receivedAt) {
		this.open = open;
		this.result = result;
		this.message = message;
		this.enabled = enabled;
		this.disabledReason = disabledReason;
		this.active = active;
		this.limit = limit;
		this.serverNow = serverNow;
		this.switchWait = switchWait;
		this.createWait = createWait;
		this.allowDelete = allowDelete;
		this.deleteConfirm = deleteConfirm;
		this.slots = List.copyOf(slots);
		this.receivedAt = receivedAt;
	}

	/** Reads the server's tag; {@code now} is the client clock at arrival. */
	static CharacterRosterView fromTag(CompoundTag tag, long now) {
		List<Slot> slots = new ArrayList<>();
		ListTag list = tag.m_128437_("slots", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag entry = list.m_128728_(i);
			slots.add(new Slot(entry.m_128451_("index"), entry.m_128471_("active"), entry.m_128471_("empty"),
					entry.m_128471_("locked"), entry.m_128461_("hint"),
					CharacterSummary.fromTag(entry.m_128469_("summary"))));
		}
		return new CharacterRosterView(tag.m_128471_("open"), tag.m_128461_("result"), message(tag.m_128461_("message")),
				tag.m_128471_("enabled"), tag.m_128461_("disabledReason"), tag.m_128451_("active"),
				tag.m_128451_("limit"), tag.m_128454_("serverNow"), Math.max(0L, tag.m_128454_("switchWait")),
				Math.max(0L, tag.m_128454_("createWait")), tag.m_128471_("allowDelete"),
				Math.max(0, tag.m_128451_("deleteConfirm")), slots, now);
	}

	@Nullable
	private static Component message(String json) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return Component.Serializer.m_130701_(json);
		} catch (RuntimeException invalid) {
			return null;
		}
	}

	boolean open() {
		return open;
	}

	/** The result code of the last action ({@code CharacterResult} name), or empty. */
	public String result() {
		return result;
	}

	/** The server's explanation of a failure, or null. */
	@Nullable
	public Component message() {
		return message;
	}

	public boolean enabled() {
		return enabled;
	}

	/** {@code disabled}, {@code unavailable}, {@code scripts}, or empty when enabled. */
	public String disabledReason() {
		return disabledReason;
	}

	public int active() {
		return active;
	}

	public int limit() {
		return limit;
	}

	public boolean allowDelete() {
		return allowDelete;
	}

	/** Seconds the delete key must be held. */
	public int deleteConfirm() {
		return deleteConfirm;
	}

	public List<Slot> slots() {
		return slots;
	}

	@Nullable
	public Slot slot(int index) {
		for (Slot slot : slots) {
			if (slot.index() == index) {
				return slot;
			}
		}
		return null;
	}

	/** Position of the slot in {@link #slots()}, or -1. */
	public int position(int index) {
		for (int i = 0; i < slots.size(); i++) {
			if (slots.get(i).index() == index) {
				return i;
			}
		}
		return -1;
	}

	/** Slots holding a character. */
	public int occupied() {
		int count = 0;
		for (Slot slot : slots) {
			if (!slot.empty()) {
				count++;
			}
		}
		return count;
	}

	/** Milliseconds left before switching is allowed, at client time {@code now}. */
	public long switchWaitLeft(long now) {
		return Math.max(0L, switchWait - elapsed(now));
	}

	/** Milliseconds left before creating is allowed, at client time {@code now}. */
	public long createWaitLeft(long now) {
		return Math.max(0L, createWait - elapsed(now));
	}

	/** The server's clock at client time {@code now}. */
	public long serverTime(long now) {
		return serverNow + elapsed(now);
	}

	private long elapsed(long now) {
		return Math.max(0L, now - receivedAt);
	}
}
