/*
 * Keeps seven item slots for an altar, addressed by star numbers 1 to 7 (slot index star-1), and
 * derives a seven-bit presence mask from which slots hold an item. deposit, take and activate
 * change the slots, and each change goes through sync. Clients receive the mask and timing fields
 * through the presentation tag but not the items. Once all seven slots are filled and readyAt has
 * passed, serverTick sends one message to nearby players and clientTick spawns particles.
 * Container removal calls clear the depositor and stamp the removal time, while every insertion or
 * extraction query answers false or no slots.
 */
package com.melvora.core.common.blockentity;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.block.DragonAltarBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class DragonAltarBlockEntity extends BlockEntity implements WorldlyContainer {

    /**
     * Timings are in game ticks; deposit adds PLACE_TICKS + READY_MARGIN_TICKS, which is 24 ticks,
     * before a full altar counts as ready.
     */
    public static final int PLACE_TICKS = 18;
    public static final int STAGGER_TICKS = 6;
    public static final int READY_MARGIN_TICKS = 6;
    public static final int REMOVE_TICKS = 7;
    public static final int ACTIVATE_TICKS = 16;

    private static final int[] NO_SLOTS = new int[0];
    /**
     * In blocks; serverTick compares it squared (256) against squared player distance.
     */
    private static final double ANNOUNCE_RADIUS = 16.0D;

    /**
     * Index i holds star i+1.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(7, ItemStack.f_41583_);
    /**
     * Passed to ChampionsDragonApi.setKey to build the ready message key; an empty string means
     * unbound.
     */
    private String set = "";

    /**
     * Game time of the last deposit or removal per slot, indexed star-1, and sent to clients in
     * the presentation tag.
     */
    private final long[] placedAt = new long[7];
    private final long[] removedAt = new long[7];
    /**
     * Earliest game time at which a full altar counts as ready; deposit only ever raises it and
     * activate resets it to 0.
     */
    private long readyAt;
    private long activatedAt;
    // Slot mask received from the server; clients don't hold the actual items.
    private int clientMask;
    /**
     * Snapshot of the mask taken at activation, kept after the slots are emptied.
     */
    private int activatedMask;
    /**
     * Stops serverTick from repeating the message; any deposit, removal or activation clears it.
     */
    private boolean announced;

    public DragonAltarBlockEntity(BlockPos pos, BlockState state) {
        super(CoreBlocks.DRAGON_ALTAR_BE.get(), pos, state);
    }

    public String set() {
        return this.set;
    }

    /**
     * null is stored as an empty string.
     */
    public void bind(String set) {
        this.set = set == null ? "" : set;
        sync();
    }

    /**
     * Items are not synced to clients, so the client side returns clientMask. With no level or on
     * the server, bit i is set for each non-empty slot i; for example, filled slots 0 and 2 give
     * 0b101 = 5.
     */
    public int mask() {
        if (this.f_58857_ != null && this.f_58857_.f_46443_) {
            return this.clientMask;
        }
        int m = 0;
        for (int i = 0; i < 7; i++) {
            if (!this.items.get(i).m_41619_()) {
                m |= 1 << i;
            }
        }
        return m;
    }

    /**
     * Star 1 tests bit 0. Star 0 shifts by -1, which Java treats as bit 31, so it reads false
     * because masks only use the low seven bits.
     */
    public boolean present(int star) {
        return (mask() & (1 << (star - 1))) != 0;
    }

    /**
     * (1 << 7) - 1 = 127, meaning all seven bits are set.
     */
    public boolean full() {
        return mask() == (1 << 7) - 1;
    }

    public int count() {
        return Integer.bitCount(mask());
    }

    /**
     * Both conditions are needed: all slots filled and game time at or past readyAt.
     */
    public boolean ready(long gameTime) {
        return full() && gameTime >= this.readyAt;
    }

    /**
     * star must be 1 to 7, otherwise the array access throws.
     */
    public long placedAt(int star) {
        return this.placedAt[star - 1];
    }

    public long removedAt(int star) {
        return this.removedAt[star - 1];
    }

    public long readyAt() {
        return this.readyAt;
    }

    public long activatedAt() {
        return this.activatedAt;
    }

    public int activatedMask() {
        return this.activatedMask;
    }

    /**
     * Depositor id, name, clan and time per slot, indexed star-1; entries are null until set or
     * loaded, and the getters turn null into "".
     */
    private final String[] donoId = new String[7];
    private final String[] donoNome = new String[7];
    private final String[] donoCla = new String[7];
    private final long[] donoEm = new long[7];

    public String depositor(int star) {
        return this.donoId[star - 1] == null ? "" : this.donoId[star - 1];
    }

    public String depositorName(int star) {
        return this.donoNome[star - 1] == null ? "" : this.donoNome[star - 1];
    }

    public String depositorClan(int star) {
        return this.donoCla[star - 1] == null ? "" : this.donoCla[star - 1];
    }

    public long depositedAt(int star) {
        return this.donoEm[star - 1];
    }

    /**
     * UUIDs are kept as strings, and a null clan or id becomes "". This marks the entity changed
     * but does not call sync.
     */
    public void depositedBy(int star, UUID id, String nome, @Nullable UUID cla, long em) {
        this.donoId[star - 1] = id == null ? "" : id.toString();
        this.donoNome[star - 1] = nome == null ? "" : nome;
        this.donoCla[star - 1] = cla == null ? "" : cla.toString();
        this.donoEm[star - 1] = em;
        m_6596_();
    }

    /**
     * Takes a 0-based index, unlike the star-based public methods.
     */
    private void semDono(int i) {
        this.donoId[i] = "";
        this.donoNome[i] = "";
        this.donoCla[i] = "";
        this.donoEm[i] = 0L;
    }

    /**
     * Does not record who deposited; depositedBy is a separate call. Math.max keeps readyAt from
     * moving earlier: a deposit at 1000 gives 1024, and a later one at 1010 moves it to 1034.
     */
    public void deposit(int star, ItemStack stack, long gameTime) {
        this.items.set(star - 1, stack);
        this.placedAt[star - 1] = gameTime;
        this.readyAt = Math.max(this.readyAt, gameTime + PLACE_TICKS + READY_MARGIN_TICKS);
        this.announced = false;
        sync();
    }

    /**
     * Returns the previous stack, which may be empty, and clears its depositor data.
     */
    public ItemStack take(int star, long gameTime) {
        ItemStack taken = this.items.get(star - 1);
        this.items.set(star - 1, ItemStack.f_41583_);
        semDono(star - 1);
        this.removedAt[star - 1] = gameTime;
        this.announced = false;
        sync();
        return taken;
    }

    /**
     * The mask is read before the slots are cleared, since it would be 0 afterwards.
     */
    public void activate(long gameTime) {
        this.activatedMask = mask();
        for (int i = 0; i < 7; i++) {
            this.items.set(i, ItemStack.f_41583_);
            semDono(i);
        }
        this.activatedAt = gameTime;
        this.readyAt = 0L;
        this.announced = false;
        sync();
    }

    /**
     * Unlike take, this stamps no removal times and does not sync.
     */
    public void clearForRemoval() {
        for (int i = 0; i < 7; i++) {
            this.items.set(i, ItemStack.f_41583_);
            semDono(i);
        }
    }

    /**
     * Marks the entity changed. Only a server-side level pushes the block update, so a client-side
     * call just marks it changed.
     */
    private void sync() {
        m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            // Flag 2: send the block update to clients.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    /**
     * Returns unless the message is still pending, the altar is full and readyAt has passed, and
     * the level is a ServerLevel.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DragonAltarBlockEntity altar) {
        if (altar.announced || !altar.full() || level.m_46467_() < altar.readyAt || !(level instanceof ServerLevel server)) {
            return;
        }
        // Set before sending so the message goes out once, until a deposit, removal or activation
        // clears the flag.
        altar.announced = true;
        altar.m_6596_();
        Component msg = Component.m_237115_(ChampionsDragonApi.setKey(altar.set(), "championscore.dragon.altar.ready"));
        for (ServerPlayer player : server.m_6907_()) {
            // Squared distance from the block centre, so there is no square root.
            if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) {
                player.m_5661_(msg, true);
            }
        }
    }

    /**
     * On the client, ready() works from clientMask and the synced readyAt.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, DragonAltarBlockEntity altar) {
        long now = level.m_46467_();
        if (!altar.ready(now)) {
            return;
        }
        var rng = level.m_213780_();
        double cx = pos.m_123341_() + 0.5D;
        double cz = pos.m_123343_() + 0.5D;
        // Altar blocks whose planet is "namek" switch the rising particle type.
        boolean namek = state.m_60734_() instanceof DragonAltarBlock block && "namek".equals(block.planet());
        // Every third tick, one particle within ±0.15 of the centre, rising at 0.045 to 0.065.
        if (now % 3L == 0L) {
            level.m_7106_(namek ? ParticleTypes.f_175827_ : ParticleTypes.f_123810_,
                    cx + (rng.m_188500_() - 0.5D) * 0.3D, pos.m_123342_() + 0.45D,
                    cz + (rng.m_188500_() - 0.5D) * 0.3D, 0.0D, 0.045D + rng.m_188500_() * 0.02D, 0.0D);
        }
        if (now % 9L == 0L) {
            // Picks one of seven evenly spaced angles, a multiple of 2π/7, on a ring of radius
            // 1.35 every ninth tick.
            double a = rng.m_188503_(7) * Math.PI * 2.0D / 7.0D;
            level.m_7106_(ParticleTypes.f_175827_, cx + Math.cos(a) * 1.35D, pos.m_123342_() + 1.15D,
                    cz + Math.sin(a) * 1.35D, 0.0D, 0.02D, 0.0D);
        }
    }

    /**
     * Saves items, set, announced and the depositor data, with the string fields as seven-entry
     * lists, then adds the presentation fields.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, this.items);
        tag.m_128359_("Set", this.set);
        tag.m_128379_("Announced", this.announced);
        var idList = new ListTag();
        var nomeList = new ListTag();
        var claList = new ListTag();
        for (int i = 0; i < 7; i++) {
            idList.add(StringTag.m_129297_(this.donoId[i] == null ? "" : this.donoId[i]));
            nomeList.add(StringTag.m_129297_(this.donoNome[i] == null ? "" : this.donoNome[i]));
            claList.add(StringTag.m_129297_(this.donoCla[i] == null ? "" : this.donoCla[i]));
        }
        tag.m_128365_("DonoId", idList);
        tag.m_128365_("DonoNome", nomeList);
        tag.m_128365_("DonoCla", claList);
        tag.m_128388_("DonoEm", this.donoEm.clone());
        presentation(tag);
    }

    // State the client needs for rendering; also used as the update tag.
    private void presentation(CompoundTag tag) {
        // The server computes this from the items, and clients load it into clientMask.
        tag.m_128405_("Mask", mask());
        tag.m_128388_("PlacedAt", this.placedAt.clone());
        tag.m_128388_("RemovedAt", this.removedAt.clone());
        tag.m_128356_("ReadyAt", this.readyAt);
        tag.m_128356_("ActivatedAt", this.activatedAt);
        tag.m_128405_("ActivatedMask", this.activatedMask);
    }

    /**
     * Items are reset to seven empty slots before reading, so slots missing from the tag end up
     * empty. Optional keys keep their current values when absent, while presentation keys always
     * overwrite, falling back to 0 or all-zero arrays.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.items = NonNullList.m_122780_(7, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, this.items);
        if (tag.m_128441_("Set")) {
            this.set = tag.m_128461_("Set");
        }
        if (tag.m_128441_("Announced")) {
            this.announced = tag.m_128471_("Announced");
        }
        if (tag.m_128441_("DonoId")) {
            // 8 is the NBT string tag type.
            lista(tag.m_128437_("DonoId", 8), this.donoId);
        }
        if (tag.m_128441_("DonoNome")) {
            lista(tag.m_128437_("DonoNome", 8), this.donoNome);
        }
        if (tag.m_128441_("DonoCla")) {
            lista(tag.m_128437_("DonoCla", 8), this.donoCla);
        }
        if (tag.m_128441_("DonoEm")) {
            copy(tag.m_128467_("DonoEm"), this.donoEm);
        }
        // Masked to seven bits so stray high bits cannot make present() or full() misread.
        this.clientMask = tag.m_128451_("Mask") & 0x7F;
        copy(tag.m_128467_("PlacedAt"), this.placedAt);
        copy(tag.m_128467_("RemovedAt"), this.removedAt);
        this.readyAt = tag.m_128454_("ReadyAt");
        this.activatedAt = tag.m_128454_("ActivatedAt");
        this.activatedMask = tag.m_128451_("ActivatedMask") & 0x7F;
    }

    /**
     * Fills every entry of destino, using "" where the list is shorter.
     */
    private static void lista(ListTag lista, String[] destino) {
        for (int i = 0; i < destino.length; i++) {
            destino[i] = i < lista.size() ? lista.m_128778_(i) : "";
        }
    }

    /**
     * Pads with 0 when the source is shorter and ignores extra source entries.
     */
    private static void copy(long[] from, long[] into) {
        for (int i = 0; i < into.length; i++) {
            into[i] = i < from.length ? from[i] : 0L;
        }
    }

    /**
     * The update tag carries only presentation fields, so items and depositor data stay on the
     * server.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        presentation(tag);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Spans five blocks wide and three tall around the altar, horizontally centred on it.
        return new AABB(this.f_58858_.m_7918_(-2, 0, -2), this.f_58858_.m_7918_(3, 3, 3));
    }

    @Override
    public int m_6643_() {
        return 7;
    }

    @Override
    public boolean m_7983_() {
        return this.items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // Out-of-range slots return an empty stack instead of throwing.
        return slot < 0 || slot >= 7 ? ItemStack.f_41583_ : this.items.get(slot);
    }

    /**
     * A non-empty result counts as a removal: the depositor is cleared, the time is stamped and
     * announced is reset.
     */
    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(this.items, slot, amount);
        if (!taken.m_41619_()) {
            markRemoved(slot);
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack taken = ContainerHelper.m_18966_(this.items, slot);
        if (!taken.m_41619_()) {
            markRemoved(slot);
        }
        return taken;
    }

    /**
     * Replacing an item with an empty stack counts as a removal. Any other set only syncs and
     * leaves placedAt and readyAt unchanged.
     */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= 7) {
            return;
        }
        boolean had = !this.items.get(slot).m_41619_();
        this.items.set(slot, stack);
        if (had && stack.m_41619_()) {
            markRemoved(slot);
        } else {
            sync();
        }
    }

    /**
     * Takes a 0-based slot; the removal time is recorded only when a level is attached.
     */
    private void markRemoved(int slot) {
        semDono(slot);
        if (this.f_58857_ != null) {
            this.removedAt[slot] = this.f_58857_.m_46467_();
        }
        this.announced = false;
        sync();
    }

    @Override
    public boolean m_6542_(Player player) {
        return false;
    }

    /**
     * Clears the items only; depositor data and removal times are left as they were.
     */
    @Override
    public void m_6211_() {
        for (int i = 0; i < 7; i++) {
            this.items.set(i, ItemStack.f_41583_);
        }
        sync();
    }

    /**
     * Rejects every stack, and the sided queries below likewise expose no slots.
     */
    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        return false;
    }

    @Override
    public int[] m_7071_(Direction side) {
        return NO_SLOTS;
    }

    @Override
    public boolean m_7155_(int index, ItemStack stack, @Nullable Direction dir) {
        return false;
    }

    @Override
    public boolean m_7157_(int index, ItemStack stack, Direction dir) {
        return false;
    }
}
