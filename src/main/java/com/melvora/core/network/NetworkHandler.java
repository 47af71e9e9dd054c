/*
 * Sets up one Forge network channel and keeps each player's client copy of clan, core, siege,
 * territory and related state in step by sending only what changed. register gives every packet
 * type a numeric id in call order and binds it to its codec and a main-thread handler. sync builds
 * the current packets, compares them with the copies kept in the player's SyncState, and sends the
 * differences through sendTo, which wraps state packets in an envelope carrying an epoch and a
 * rising sequence number. reset opens a new epoch with empty copies, so the next sync resends
 * everything, and forget drops the player's state. SyncPass caches server-wide data so players
 * synced together share one build.
 */
package com.melvora.core.network;

import com.melvora.core.Reference;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.SiegeDetails;
import com.melvora.core.api.model.SiegePlayerRole;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {
    /**
     * Stays null until register runs; sendTo and sendToServer drop every packet while it is null.
     */
    private static SimpleChannel CHANNEL;
    /**
     * Next message id; it starts at 0 and advances once per registration, so ids follow
     * registration order.
     */
    private static int id;
    /**
     * Per-player record of what was last sent, keyed by m_20148_(); reset adds or replaces entries
     * and forget removes them.
     */
    private static final Map<UUID, SyncState> SYNCED = new HashMap<>();
    /**
     * Shared by all SyncState instances and pre-incremented, so the first epoch is 1 and each new
     * state gets a larger one.
     */
    private static long nextEpoch;

    private NetworkHandler() {}

    public static void register() {
        // Both sides accept only the exact PROTOCOL string, so a client and server with different
        // PROTOCOL values fail the channel's version check.
        CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("championscore", "network"))
                .networkProtocolVersion(() -> Integer.toString(Reference.PROTOCOL))
                .clientAcceptedVersions(v -> v.equals(Integer.toString(Reference.PROTOCOL)))
                .serverAcceptedVersions(v -> v.equals(Integer.toString(Reference.PROTOCOL)))
                .simpleChannel();
        // Envelope gets id 0, DisarmBeginC2S 1, and so on; client and server must register in the
        // same order, and inserting a line shifts the id of every message after it.
        message(StateSyncPackets.Envelope.class, StateSyncPackets.Envelope::decode, StateSyncPackets.Envelope::encode, StateSyncPackets.Envelope::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(SiegePackets.DisarmBeginC2S.class, SiegePackets.DisarmBeginC2S::decode, SiegePackets.DisarmBeginC2S::encode, SiegePackets.DisarmBeginC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(SiegePackets.DisarmInputC2S.class, SiegePackets.DisarmInputC2S::decode, SiegePackets.DisarmInputC2S::encode, SiegePackets.DisarmInputC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(SiegePackets.DisarmCancelC2S.class, SiegePackets.DisarmCancelC2S::decode, SiegePackets.DisarmCancelC2S::encode, SiegePackets.DisarmCancelC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(SiegePackets.DisarmPromptS2C.class, SiegePackets.DisarmPromptS2C::decode, SiegePackets.DisarmPromptS2C::encode, SiegePackets.DisarmPromptS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(SiegePackets.DisarmStoppedS2C.class, SiegePackets.DisarmStoppedS2C::decode, SiegePackets.DisarmStoppedS2C::encode, SiegePackets.DisarmStoppedS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(SiegePackets.BreachDestroyStartC2S.class, SiegePackets.BreachDestroyStartC2S::decode, SiegePackets.BreachDestroyStartC2S::encode, SiegePackets.BreachDestroyStartC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(SiegePackets.BreachDestroyHeartbeatC2S.class, SiegePackets.BreachDestroyHeartbeatC2S::decode, SiegePackets.BreachDestroyHeartbeatC2S::encode, SiegePackets.BreachDestroyHeartbeatC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(SiegePackets.BreachDestroyCancelC2S.class, SiegePackets.BreachDestroyCancelC2S::decode, SiegePackets.BreachDestroyCancelC2S::encode, SiegePackets.BreachDestroyCancelC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(SiegePackets.BreachDestroyProgressS2C.class, SiegePackets.BreachDestroyProgressS2C::decode, SiegePackets.BreachDestroyProgressS2C::encode, SiegePackets.BreachDestroyProgressS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(StatePackets.ClanSnapshotS2C.class, StatePackets.ClanSnapshotS2C::decode, StatePackets.ClanSnapshotS2C::encode, StatePackets.ClanSnapshotS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(StatePackets.CoreSnapshotS2C.class, StatePackets.CoreSnapshotS2C::decode, StatePackets.CoreSnapshotS2C::encode, StatePackets.CoreSnapshotS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(StatePackets.SiegeSnapshotS2C.class, StatePackets.SiegeSnapshotS2C::decode, StatePackets.SiegeSnapshotS2C::encode, StatePackets.SiegeSnapshotS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(StatePackets.ClanClearedS2C.class, StatePackets.ClanClearedS2C::decode, StatePackets.ClanClearedS2C::encode, StatePackets.ClanClearedS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(StatePackets.CoreRemovedS2C.class, StatePackets.CoreRemovedS2C::decode, StatePackets.CoreRemovedS2C::encode, StatePackets.CoreRemovedS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(StatePackets.SiegeRemovedS2C.class, StatePackets.SiegeRemovedS2C::decode, StatePackets.SiegeRemovedS2C::encode, StatePackets.SiegeRemovedS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        // The direction argument limits each message to one way of travel: C2S types are read on
        // the server, S2C types on the client.
        message(UiSessionPackets.OpenRequestC2S.class, UiSessionPackets.OpenRequestC2S::decode, UiSessionPackets.OpenRequestC2S::encode, UiSessionPackets.OpenRequestC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(UiSessionPackets.ActionC2S.class, UiSessionPackets.ActionC2S::decode, UiSessionPackets.ActionC2S::encode, UiSessionPackets.ActionC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(UiSessionPackets.CloseC2S.class, UiSessionPackets.CloseC2S::decode, UiSessionPackets.CloseC2S::encode, UiSessionPackets.CloseC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(UiSessionPackets.OpenS2C.class, UiSessionPackets.OpenS2C::decode, UiSessionPackets.OpenS2C::encode, UiSessionPackets.OpenS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(UiSessionPackets.UpdateS2C.class, UiSessionPackets.UpdateS2C::decode, UiSessionPackets.UpdateS2C::encode, UiSessionPackets.UpdateS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(UiSessionPackets.AckS2C.class, UiSessionPackets.AckS2C::decode, UiSessionPackets.AckS2C::encode, UiSessionPackets.AckS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(UiSessionPackets.CloseS2C.class, UiSessionPackets.CloseS2C::decode, UiSessionPackets.CloseS2C::encode, UiSessionPackets.CloseS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(DeclarativeHudPacket.class, DeclarativeHudPacket::decode, DeclarativeHudPacket::encode, DeclarativeHudPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(HudInstancePacket.class, HudInstancePacket::decode, HudInstancePacket::encode, HudInstancePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(StructuredChatPacket.class, StructuredChatPacket::decode, StructuredChatPacket::encode, StructuredChatPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(TerritoryPacket.class, TerritoryPacket::decode, TerritoryPacket::encode, TerritoryPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(FloatingTextPacket.class, FloatingTextPacket::decode, FloatingTextPacket::encode, FloatingTextPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(WaypointPacket.class, WaypointPacket::decode, WaypointPacket::encode, WaypointPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(SiegeEffectPacket.class, SiegeEffectPacket::decode, SiegeEffectPacket::encode, SiegeEffectPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(PlayerTagsPacket.class, PlayerTagsPacket::decode, PlayerTagsPacket::encode, PlayerTagsPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(PortalTravelPacket.class, PortalTravelPacket::decode, PortalTravelPacket::encode, PortalTravelPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(CombatNoticePacket.class, CombatNoticePacket::decode, CombatNoticePacket::encode, CombatNoticePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(WantedMarkPacket.class, WantedMarkPacket::decode, WantedMarkPacket::encode, WantedMarkPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(ScreenNoticePacket.class, ScreenNoticePacket::decode, ScreenNoticePacket::encode, ScreenNoticePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(DragonCarriersPacket.class, DragonCarriersPacket::decode, DragonCarriersPacket::encode, DragonCarriersPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(DeathPackets.StateS2C.class, DeathPackets.StateS2C::decode, DeathPackets.StateS2C::encode, DeathPackets.StateS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(DeathPackets.PresenceS2C.class, DeathPackets.PresenceS2C::decode, DeathPackets.PresenceS2C::encode, DeathPackets.PresenceS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(DeathPackets.DeathInfoS2C.class, DeathPackets.DeathInfoS2C::decode, DeathPackets.DeathInfoS2C::encode, DeathPackets.DeathInfoS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(DeathPackets.ResurrectC2S.class, DeathPackets.ResurrectC2S::decode, DeathPackets.ResurrectC2S::encode, DeathPackets.ResurrectC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(DeathPackets.ResurrectS2C.class, DeathPackets.ResurrectS2C::decode, DeathPackets.ResurrectS2C::encode, DeathPackets.ResurrectS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(CoreHologramPacket.class, CoreHologramPacket::decode, CoreHologramPacket::encode, CoreHologramPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(ClanRankPacket.class, ClanRankPacket::decode, ClanRankPacket::encode, ClanRankPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(SiegeForecastPacket.class, SiegeForecastPacket::decode, SiegeForecastPacket::encode, SiegeForecastPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(SiegeConclusionPacket.class, SiegeConclusionPacket::decode, SiegeConclusionPacket::encode, SiegeConclusionPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(PauseMenuPackets.PauseMenuModelS2C.class, PauseMenuPackets.PauseMenuModelS2C::decode, PauseMenuPackets.PauseMenuModelS2C::encode, PauseMenuPackets.PauseMenuModelS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(PauseMenuPackets.PauseMenuOpenC2S.class, PauseMenuPackets.PauseMenuOpenC2S::decode, PauseMenuPackets.PauseMenuOpenC2S::encode, PauseMenuPackets.PauseMenuOpenC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(PauseMenuPackets.PauseMenuActionC2S.class, PauseMenuPackets.PauseMenuActionC2S::decode, PauseMenuPackets.PauseMenuActionC2S::encode, PauseMenuPackets.PauseMenuActionC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(CharacterRosterS2C.class, CharacterRosterS2C::decode, CharacterRosterS2C::encode, CharacterRosterS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(CharacterActionC2S.class, CharacterActionC2S::decode, CharacterActionC2S::encode, CharacterActionC2S::handle, NetworkDirection.PLAY_TO_SERVER);
        message(CharacterSwitchFxS2C.class, CharacterSwitchFxS2C::decode, CharacterSwitchFxS2C::encode, CharacterSwitchFxS2C::handle, NetworkDirection.PLAY_TO_CLIENT);
        message(CantoPacket.class, CantoPacket::decode, CantoPacket::encode, CantoPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * The decoder builds a T from the buffer, the encoder writes one back, and consumerMainThread
     * runs the handler on the game's main thread instead of the network thread, so handlers may
     * touch game state.
     */
    private static <T> void message(Class<T> type, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, FriendlyByteBuf> encoder,
                                    BiConsumer<T, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {
        // The post-increment hands out the current id and then advances it; the channel must
        // already be built, which register ensures before its first call.
        CHANNEL.messageBuilder(type, id++, direction).decoder(decoder).encoder(encoder).consumerMainThread(handler).add();
    }

    /**
     * Null player, packet or channel makes this a silent no-op; only the six StatePackets types
     * are wrapped, every other packet goes out as given.
     */
    public static void sendTo(ServerPlayer player, Object packet) {
        if (player == null || CHANNEL == null || packet == null) return;
        // State packets are wrapped with the player's epoch and a running sequence number
        if (packet instanceof StatePackets.ClanSnapshotS2C
                || packet instanceof StatePackets.CoreSnapshotS2C
                || packet instanceof StatePackets.SiegeSnapshotS2C
                || packet instanceof StatePackets.ClanClearedS2C
                || packet instanceof StatePackets.CoreRemovedS2C
                || packet instanceof StatePackets.SiegeRemovedS2C) {
            // A player with no record yet is reset first, which stores a new state and sends the
            // epoch-opening envelope before this packet.
            SyncState state = SYNCED.get(player.m_20148_());
            if (state == null) {
                reset(player);
                state = SYNCED.get(player.m_20148_());
            }
            // Pre-increment gives the first wrapped packet of an epoch sequence 1, leaving 0 to
            // the reset envelope; after a reset to epoch 3, snapshots go out as (3,1), (3,2),
            // (3,3).
            packet = new StateSyncPackets.Envelope(state.epoch, ++state.sequence, packet);
        }
        // PacketDistributor.PLAYER delivers to this one player only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Client-side send; dropped without error before register has built the channel.
     */
    public static void sendToServer(Object packet) {
        if (CHANNEL != null && packet != null) CHANNEL.sendToServer(packet);
    }

    /**
     * Dropping the cached pass makes sync reread cores, sieges, tags and carriers even if a pass
     * for the current tick and online count already exists.
     */
    public static void syncNow(ServerPlayer player, ChampionsCoreServer core) {
        SyncPass.invalidate();
        sync(player, core);
    }

    /**
     * Each section builds the current packet for one kind of data, sends it only if it differs
     * from the stored copy, and then stores it, so after a call the SyncState matches what the
     * client was sent.
     */
    public static void sync(ServerPlayer player, ChampionsCoreServer core) {
        if (player == null || core == null) return;
        // A player's first sync goes through reset, so the client gets the new epoch before any
        // state packet.
        if (!SYNCED.containsKey(player.m_20148_())) reset(player);
        SyncState previous = SYNCED.computeIfAbsent(player.m_20148_(), ignored -> new SyncState());
        SyncPass pass = SyncPass.of(core);

        // pass.tags is null when more than 256 players are online, and the packet is then built
        // per viewer.
        PlayerTagsPacket tags = pass.tags;
        if (tags == null) {
            Map<UUID, String> tagValues = new HashMap<>();
            // Players are sorted ascending by p.m_20280_(player) and the first 256 kept; with 300
            // online each viewer gets its own 256-entry packet, rebuilt on every call.
            core.server().m_6846_().m_11314_().stream()
                    .sorted(Comparator.comparingDouble(p -> p.m_20280_(player)))
                    .limit(256)
                    .forEach(p -> tagValues.put(p.m_20148_(), core.clans().tagPrefixOfPlayer(p.m_20148_())));
            tags = new PlayerTagsPacket(tagValues, core.config().clanTagsInNativeChat);
        }
        // The identity test runs first because SyncPass hands back the same instance when nothing
        // changed, which skips equals.
        if (tags != previous.tags && !tags.equals(previous.tags)) sendTo(player, tags);
        previous.tags = tags;

        DragonCarriersPacket carriers = pass.carriers;
        // pass.carriers is built by every pass, so it is never null here.
        if (carriers != previous.carriers && !carriers.equals(previous.carriers)) sendTo(player, carriers);
        previous.carriers = carriers;

        ClanSnapshot clan = core.clans().snapshotOf(player.m_20148_());
        StatePackets.ClanSnapshotS2C currentClan = clan == null ? null : StatePackets.ClanSnapshotS2C.from(clan);
        // Three cases: clan lost since last sync sends ClanClearedS2C once; a new or changed clan
        // sends the snapshot; no clan before or now sends nothing.
        if (currentClan == null && previous.clan != null) sendTo(player, new StatePackets.ClanClearedS2C());
        else if (!Objects.equals(currentClan, previous.clan) && currentClan != null) sendTo(player, currentClan);
        previous.clan = currentClan;

        // May be null for a player without a clan; the filters below compare with Objects.equals,
        // so a null does not throw.
        UUID playerClan = core.clans().clanOf(player.m_20148_());
        Map<UUID, StatePackets.CoreSnapshotS2C> currentCores = new HashMap<>();
        // Only cores whose clanId equals the player's clan enter the map, keyed by core id.
        pass.cores.stream()
                .filter(snapshot -> Objects.equals(snapshot.clanId(), playerClan))
                .forEach(snapshot -> currentCores.put(snapshot.id(), StatePackets.CoreSnapshotS2C.from(snapshot)));
        // Ids present last time but missing now are reported as removed before changed cores are
        // sent.
        previous.cores.keySet().stream()
                .filter(id -> !currentCores.containsKey(id))
                .forEach(id -> sendTo(player, new StatePackets.CoreRemovedS2C(id)));
        currentCores.forEach((id, snapshot) -> {
            if (!Objects.equals(snapshot, previous.cores.get(id))) sendTo(player, snapshot);
        });
        // The whole map is replaced rather than edited, so a stored map is never changed after it
        // is saved.
        previous.cores = currentCores;

        Map<UUID, StatePackets.SiegeSnapshotS2C> currentSieges = new HashMap<>();
        // A siege is kept if the player's clan defends it, if the clan attacks it and the player
        // is on its attacker roster, or if canAttackerBreak allows this player on its core.
        core.sieges().snapshotsFor(player).stream()
                .filter(snapshot -> {
                    // Details may be null; the roster test only runs when they are present.
                    SiegeDetails details = core.sieges().details(snapshot.id());
                    return Objects.equals(snapshot.defenderClan(), playerClan)
                            || (Objects.equals(snapshot.attackerClan(), playerClan) && details != null
                            && details.attackerRoster().contains(player.m_20148_()))
                            || core.sieges().canAttackerBreak(snapshot.coreId(), player.m_20148_());
                })
                .forEach(snapshot -> currentSieges.put(snapshot.id(), StatePackets.SiegeSnapshotS2C.from(snapshot)));
        // Same diff as for cores: removals first, then new or changed snapshots.
        previous.sieges.keySet().stream()
                .filter(id -> !currentSieges.containsKey(id))
                .forEach(id -> sendTo(player, new StatePackets.SiegeRemovedS2C(id)));
        currentSieges.forEach((id, snapshot) -> {
            if (!Objects.equals(snapshot, previous.sieges.get(id))) sendTo(player, snapshot);
        });
        previous.sieges = currentSieges;

        // Keeps sieges where the player is an eligible attacker with a known position, sorted by
        // id string so equal inputs give equal lists, capped at 8, each paired with its
        // deviceForecastTicks.
        SiegeForecastPacket forecast = new SiegeForecastPacket(currentSieges.values().stream()
                .filter(snapshot -> snapshot.playerRole() == SiegePlayerRole.ATTACKER.ordinal()
                        && snapshot.playerEligible() && snapshot.position() != null)
                .sorted(Comparator.comparing(snapshot -> snapshot.id().toString()))
                .limit(8)
                .map(snapshot -> new SiegeForecastPacket.Entry(snapshot.id(),
                        core.sieges().deviceForecastTicks(snapshot.id())))
                .toList());
        // Only the very first empty forecast is held back: after the first call previous.forecast
        // is never null, so any later change, including a drop to empty, is sent.
        if (!forecast.equals(previous.forecast) && (!forecast.entries().isEmpty() || previous.forecast != null)) {
            sendTo(player, forecast);
        }
        previous.forecast = forecast;

        // Enemy cores shown on the territory map: those the player is an eligible attacker for
        // once the siege's core is located, plus any the player may break.
        HashSet<UUID> visibleEnemyCores = new HashSet<>();
        for (SiegeDetails details : pass.sieges) {
            SiegeSnapshot siege = details.snapshot();
            if (TerritoryInterestPolicy.attackerEligible(player.m_20148_(), playerClan, siege.attackerClan(),
                    details.attackerRoster(), siege.state())
                    && core.sieges().coreLocated(siege.id())) visibleEnemyCores.add(siege.coreId());
            if (core.sieges().canAttackerBreak(siege.coreId(), player.m_20148_())) visibleEnemyCores.add(siege.coreId());
        }
        // Wrapped in an ArrayList because Stream.toList is unmodifiable and search zones are
        // appended below; cores need a position, a radius in (0, 4096] and the player's dimension,
        // and the last Entry flag marks enemy cores.
        var geometry = new ArrayList<>(pass.cores.stream()
                .filter(snapshot -> snapshot.position() != null && snapshot.radius() > 0
                        && snapshot.radius() <= 4096)
                .filter(snapshot -> snapshot.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString()))
                .filter(snapshot -> Objects.equals(snapshot.clanId(), playerClan)
                        || visibleEnemyCores.contains(snapshot.id()))
                .sorted(Comparator.comparing(snapshot -> snapshot.id().toString()))
                .limit(128)
                .map(snapshot -> new TerritoryPacket.Entry(snapshot.id(), snapshot.dimension(),
                        snapshot.position(), snapshot.radius(), !Objects.equals(snapshot.clanId(), playerClan))).toList());
        // Zones fill only the space left under the 128-entry cap, so 126 cores leave room for 2
        // zones; each zone uses the player's current dimension and two true flags.
        core.sieges().searchZonesFor(player).forEach((siegeId, zone) -> {
            if (geometry.size() < 128) geometry.add(new TerritoryPacket.Entry(siegeId,
                    player.m_9236_().m_46472_().m_135782_().toString(), zone.center(), zone.radius(), true, true));
        });
        TerritoryPacket territories = new TerritoryPacket(geometry);
        // Compared as a whole packet, so any change in order, count or one entry resends the full
        // list.
        if (!territories.equals(previous.territories)) sendTo(player, territories);
        previous.territories = territories;

        // Unlike the core map, this requires a non-null clan; the cap of 16 applies before the
        // details lookup, so cores without details leave fewer than 16 entries.
        CoreHologramPacket holograms = new CoreHologramPacket(pass.cores.stream()
                .filter(snapshot -> playerClan != null && Objects.equals(snapshot.clanId(), playerClan)
                        && snapshot.position() != null)
                .sorted(Comparator.comparing(snapshot -> snapshot.id().toString()))
                .limit(16)
                .map(snapshot -> core.cores().details(snapshot.id()))
                .filter(Objects::nonNull)
                .map(details -> new CoreHologramPacket.Entry(details.snapshot().id(), details.snapshot().dimension(),
                        details.snapshot().position(), details.energy(), details.maxEnergy(), details.snapshot().state().ordinal(),
                        details.powerIntent(), details.protectionActive(), details.snapshot().level())).toList());
        if (!holograms.equals(previous.holograms)) sendTo(player, holograms);
        previous.holograms = holograms;
    }

    /**
     * Starts a new epoch: the new SyncState has empty copies, so the next sync resends every kind
     * of state.
     */
    public static void reset(ServerPlayer player) {
        if (player == null) return;
        // The cached pass is dropped so the next sync reads fresh data.
        SyncPass.invalidate();
        SyncState state = new SyncState();
        SYNCED.put(player.m_20148_(), state);
        // Sequence 0 with no payload opens the epoch; an Envelope is not one of the wrapped types,
        // so sendTo sends it as is and does not call reset again.
        sendTo(player, new StateSyncPackets.Envelope(state.epoch, 0L, null));
    }

    /**
     * Removes the player's record, so a later sync starts over through reset with a new epoch.
     */
    public static void forget(ServerPlayer player) {
        if (player != null) SYNCED.remove(player.m_20148_());
        SyncPass.invalidate();
    }

    /**
     * Last values sent to one player, used by sync as the baseline for its diffs.
     */
    private static final class SyncState {
        /**
         * Fixed when the state is created, from the shared counter, so each reset gives a larger
         * epoch than any before it.
         */
        private final long epoch = ++nextEpoch;
        /**
         * Counts wrapped state packets in this epoch; starts at 0 and sendTo pre-increments it.
         */
        private long sequence;
        private StatePackets.ClanSnapshotS2C clan;
        /**
         * Start as empty immutable maps; sync replaces them with new maps and never edits them.
         */
        private Map<UUID, StatePackets.CoreSnapshotS2C> cores = Map.of();
        private Map<UUID, StatePackets.SiegeSnapshotS2C> sieges = Map.of();
        private TerritoryPacket territories;
        private PlayerTagsPacket tags;
        private DragonCarriersPacket carriers;
        private CoreHologramPacket holograms;
        private SiegeForecastPacket forecast;
    }

    // Shared data reused for every player synced within the same tick and online count
    private static final class SyncPass {
        /**
         * One slot for the whole server; a pass for a different core or tick replaces it.
         */
        private static SyncPass current;
        private final ChampionsCoreServer core;
        private final long tick;
        private final int online;
        private final PlayerTagsPacket tags;
        private final DragonCarriersPacket carriers;
        private final Collection<BaseCoreSnapshot> cores;
        private final List<SiegeDetails> sieges;

        /**
         * Builds the server-wide data once; last is the previous pass for the same core, or null,
         * and is only used to reuse unchanged packet instances.
         */
        private SyncPass(ChampionsCoreServer core, long tick, int online, SyncPass last) {
            this.core = core;
            this.tick = tick;
            this.online = online;
            PlayerTagsPacket builtTags = null;
            List<ServerPlayer> players = core.server().m_6846_().m_11314_();
            // Above 256 players tags stay null and sync builds a per-viewer packet instead.
            if (players.size() <= 256) {
                Map<UUID, String> values = new HashMap<>();
                for (ServerPlayer p : players) values.put(p.m_20148_(), core.clans().tagPrefixOfPlayer(p.m_20148_()));
                builtTags = new PlayerTagsPacket(values, core.config().clanTagsInNativeChat);
                // Reusing the previous instance when equal lets sync's identity check skip equals
                // and sending for unchanged tags.
                if (last != null && builtTags.equals(last.tags)) builtTags = last.tags;
            }
            this.tags = builtTags;
            DragonCarriersPacket builtCarriers = new DragonCarriersPacket(core.dragons().carrierMasks());
            // Same reuse for carriers, which are built on every pass.
            this.carriers = last != null && builtCarriers.equals(last.carriers) ? last.carriers : builtCarriers;
            // Cores and live sieges are read once here and shared by every player synced from this
            // pass.
            this.cores = core.cores().snapshots();
            this.sieges = core.sieges().liveDetails();
        }

        /**
         * Returns the cached pass when core, tick and online all match, otherwise builds and
         * caches a new one.
         */
        static SyncPass of(ChampionsCoreServer core) {
            long tick = core.server().m_129921_();
            int online = core.server().m_6846_().m_11309_();
            SyncPass last = current;
            if (last != null && last.core == core && last.tick == tick && last.online == online) return last;
            // The old pass is passed on for instance reuse only when it belongs to the same core.
            SyncPass next = new SyncPass(core, tick, online, last != null && last.core == core ? last : null);
            current = next;
            return next;
        }

        /**
         * Forces the next of call to build a fresh pass.
         */
        static void invalidate() { current = null; }
    }
}
