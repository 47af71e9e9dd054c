/*
 * Keeps each clan's rank points, turns siege, duel, fauna and admin actions into point changes,
 * and tells the rest of the server about them. Every scored change goes through change(), which
 * scales the amount, lets a cancellable Forge event veto or adjust it, applies it to the in-memory
 * ClanRankBook and marks the clan dirty; publish() then fires the change event, hooks, configured
 * commands and player notices. Writes are batched: mutators add clan ids to the dirty set or raise
 * the meta and fauna flags, and save() writes them all in one SQLite transaction. The static
 * SETTINGS overrides sit on top of CoreConfiguration, and a bounded set of settled keys keeps a
 * siege or duel result from being scored twice.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.event.ClanRankEvent;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.api.rank.ClanRankLadder;
import com.melvora.core.api.rank.ClanRankPosition;
import com.melvora.core.api.rank.ClanRankTier;
import com.melvora.core.network.ClanRankPacket;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.CoreConfiguration;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Clan rank computation and distribution: point awards on siege and duel outcomes, tier and division
 * changes, opponent scaling, persistence, projections and the leaderboard.
 */
public final class ClanRankService {
  public static final String DOC = "clan_rank";
  public static final String META = "clan_rank_meta";
  /**
   * Cap on remembered outcome keys; once it is passed the oldest key is dropped, so a very old
   * siege or duel id could be scored again.
   */
  private static final int SETTLED_MAX = 512;

  /** Administrative overrides; null falls back to the configuration. */
  public static final class Settings {
    /**
     * Every override is a boxed volatile so null can mean "use the configuration" and a change
     * made on one thread is seen by the next read on another.
     */
    volatile Boolean enabled;
    volatile Boolean tierFloor;
    volatile Boolean opponentScaling;
    volatile Boolean broadcast;
    volatile Boolean celebrate;
    volatile Boolean duelRequiresRival;
    volatile Double multiplier;
    volatile Double repeatFactor;
    volatile ClanRankLadder ladder;
    /**
     * Per-reason point overrides; a reason found here wins over the configured clanRankPoints
     * value for it.
     */
    final Map<String, Long> points = new ConcurrentHashMap<>();
    public void enabled(Boolean value) { enabled = value; }
    public void tierFloor(Boolean value) { tierFloor = value; }
    public void opponentScaling(Boolean value) { opponentScaling = value; }
    public void broadcast(Boolean value) { broadcast = value; }
    public void celebrate(Boolean value) { celebrate = value; }
    public void duelRequiresRival(Boolean value) { duelRequiresRival = value; }
    /**
     * Non-finite input clears the override, and finite input is clamped to 0..100: 250.0 is stored
     * as 100.0 and -3.0 as 0.0.
     */
    public void multiplier(Double value) { multiplier = value == null || !Double.isFinite(value) ? null : Math.max(0, Math.min(100, value)); }
    /**
     * Clamped to 0..1 the same way, so -0.5 becomes 0.0 and NaN clears the override.
     */
    public void repeatFactor(Double value) { repeatFactor = value == null || !Double.isFinite(value) ? null : Math.max(0, Math.min(1, value)); }
    public void ladder(ClanRankLadder value) { ladder = value; }
    /**
     * A blank reason is ignored; a null value removes that reason's override so the configured
     * award applies again.
     */
    public void points(String reason, Long value) {
      if (reason == null || reason.isBlank()) return;
      if (value == null) points.remove(reason); else points.put(reason, value);
    }
    public void reset() {
      enabled = null; tierFloor = null; opponentScaling = null; broadcast = null; celebrate = null;
      duelRequiresRival = null; multiplier = null; repeatFactor = null; ladder = null; points.clear();
    }
  }
  /**
   * Shared by all instances and kept across service restarts until reset() clears every field.
   */
  public static final Settings SETTINGS = new Settings();
  /** Named listeners notified of every rank change. */
  public static final Map<String, Consumer<ClanRankEvent.Changed>> HOOKS = new ConcurrentHashMap<>();
  /** Commands run with {clan},{name},{tag},{points},{delta},{reason},{tier},{division},{from_tier},{from_division},{direction}. */
  public static final Map<String, String> COMMANDS = new ConcurrentHashMap<>();

  private final ChampionsCoreServer core;
  private final SqliteStore store;
  private final ClanRankBook book = new ClanRankBook();
  /**
   * Daily per-clan fauna allowance, persisted under the "fauna" id of the meta document.
   */
  private final ClanRankFaunaQuota fauna = new ClanRankFaunaQuota();
  /**
   * Raised once a fauna reservation is confirmed and cleared only after save() has written the
   * quota.
   */
  private boolean faunaDirty;
  /**
   * Clans whose rank record must be written or, when the book no longer has an entry, deleted on
   * the next save().
   */
  private final Set<UUID> dirty = new HashSet<>();
  /**
   * Insertion order of settled keys for eviction; settledSet holds the same keys for constant-time
   * duplicate checks.
   */
  private final ArrayDeque<String> settled = new ArrayDeque<>();
  private final Set<String> settledSet = new HashSet<>();
  /**
   * Set when the season or the settled keys change; save() then rewrites the "state" meta record.
   */
  private boolean metaDirty;
  private int season = 1;
  /**
   * Parsed configuration ladder, cached until invalidateLadder() clears it.
   */
  private ClanRankLadder configLadder;
  private long ticks;

  public ClanRankService(ChampionsCoreServer core, SqliteStore store) {
    this.core = core;
    this.store = store;
  }

  // --- settings / tuning --------------------------------------------------------------------

  public boolean enabled() {
    Boolean override = SETTINGS.enabled; return override != null ? override : core.config().clanRankEnabled;
  }

  /**
   * Resolves a boolean setting: the admin override when present, otherwise the configuration
   * value.
   */
  private boolean flag(Boolean override, boolean config) {
    return override != null ? override : config;
  }

  /** The effective ladder: admin override, else the configured one, parsed once. */
  public ClanRankLadder ladder() {
    ClanRankLadder override = SETTINGS.ladder;
    if (override != null) return override;
    // A parse failure is logged and the default ladder is cached in its place, so later calls
    // neither fail nor parse again.
    if (configLadder == null) {
      try {
        configLadder = core.config().clanRankTiers == null ? ClanRankLadder.defaults()
            : ClanRankLadder.parse(core.config().clanRankTiers);
      } catch (RuntimeException invalid) {
        System.err.println("[ChampionsCore] Invalid clanRankTiers, using the default ladder: " + invalid.getMessage());
        configLadder = ClanRankLadder.defaults();
      }
    }
    return configLadder;
  }

  /** The configured award for a reason, honouring overrides; null means unconfigured. */
  public Long points(String reason) {
    if (reason == null) return null;
    Long override = SETTINGS.points.get(reason);
    return override != null ? override : core.config().clanRankPoints.get(reason);
  }

  /**
   * Built fresh on every call, so a settings or configuration change takes effect on the next
   * award.
   */
  ClanRankBook.Rules rules() {
    CoreConfiguration c = core.config();
    Double repeat = SETTINGS.repeatFactor;
    // Opponent scaling itself gets no admin override here; the repeat window is converted from
    // hours to milliseconds, 24 hours giving 86,400,000.
    return new ClanRankBook.Rules(flag(SETTINGS.tierFloor, c.clanRankTierFloor),
        flag(SETTINGS.opponentScaling, c.clanRankOpponentScaling), c.clanRankScalingSpan,
        repeat != null ? repeat : c.clanRankRepeatFactor, c.clanRankRepeatWindowHours * 3_600_000L,
        c.clanRankMaxPoints);
  }

  /**
   * No configuration value backs this; without an override, awards pass through at their scaled
   * size.
   */
  double multiplier() { Double override = SETTINGS.multiplier; return override != null ? override : 1.0; }

  // --- persistence --------------------------------------------------------------------------

  public void load() throws SQLException {
    // Reloading replaces everything held in memory; an unreadable clan record is logged and
    // skipped without stopping the others.
    book.clear();
    for (SqliteStore.Document document : store.load(DOC)) {
      try { book.read(UUID.fromString(document.id()), document.payload().getAsJsonObject()); }
      catch (RuntimeException invalid) { System.err.println("[ChampionsCore] Ignoring invalid clan rank record: " + document.id()); }
    }
    settled.clear();
    settledSet.clear();
    // The quota is first loaded with null, then loaded again from the stored payload if a fauna
    // record exists.
    fauna.carregar(null);
    for (SqliteStore.Document document : store.load(META)) {
      // The daily fauna quota is kept beside the state record, under its own id.
      if ("fauna".equals(document.id())) { fauna.carregar(document.payload()); continue; }
      if (!"state".equals(document.id())) continue;
      try {
        JsonObject meta = document.payload().getAsJsonObject();
        // A stored season below 1 is raised to 1.
        season = meta.has("season") ? Math.max(1, meta.get("season").getAsInt()) : 1;
        if (meta.has("settled")) {
          // Goes through remember(), so the 512-key cap holds on load and metaDirty is raised,
          // making the next save() rewrite the state record.
          for (JsonElement element : meta.getAsJsonArray("settled")) remember(element.getAsString());
        }
      } catch (RuntimeException invalid) { System.err.println("[ChampionsCore] Ignoring invalid clan rank state"); }
    }
  }

  /**
   * Does nothing when there is nothing pending; otherwise it snapshots all pending work before the
   * transaction opens.
   */
  private void save() {
    if (dirty.isEmpty() && !metaDirty && !faunaDirty) return;
    try {
      // A copy, so only the clans captured here are cleared after the commit and later marks stay
      // pending.
      Set<UUID> pending = Set.copyOf(dirty);
      JsonObject meta = null;
      if (metaDirty) {
        meta = new JsonObject(); meta.addProperty("season", season);
        JsonArray list = new JsonArray(); settled.forEach(list::add); meta.add("settled", list);
      }
      JsonObject state = meta;
      JsonArray quota = faunaDirty ? fauna.guardar() : null;
      store.transaction(tx -> {
        for (UUID clan : pending) {
          ClanRankBook.Entry entry = book.entry(clan);
          // A clan with no book entry has been removed, so its stored record is deleted rather
          // than written.
          if (entry == null) tx.delete(DOC, clan.toString());
          else tx.save(DOC, clan.toString(), ClanRankBook.toJson(entry));
        }
        if (state != null) tx.save(META, "state", state);
        if (quota != null) tx.save(META, "fauna", quota);
        return null;
      });
      // Reached only after the transaction succeeds; on SQLException every flag and dirty id stays
      // set and the next save() tries again.
      dirty.removeAll(pending);
      if (state != null) metaDirty = false;
      if (quota != null) faunaDirty = false;
    } catch (SQLException failure) {
      System.err.println("[ChampionsCore] Could not persist clan rank: " + failure.getMessage());
    }
  }

  public void shutdown() { save(); }

  /** Periodic housekeeping: drop records of disbanded clans (roughly once a minute). */
  public void tick() {
    // Runs the body on every 1,200th call, once a minute at 20 calls per second, which also
    // flushes dirty clans left by change().
    if (++ticks % 1_200 != 0) return;
    // Iterates a copy of the keys because book.remove() changes the map during the loop.
    for (UUID clan : Set.copyOf(book.entries().keySet())) {
      if (core.clans().snapshot(clan) == null) { book.remove(clan); dirty.add(clan); }
    }
    save();
  }

  /**
   * Returns false for a key already present, which callers use to stop a second scoring of the
   * same outcome.
   */
  private boolean remember(String key) {
    if (!settledSet.add(key)) return false;
    settled.addLast(key);
    while (settled.size() > SETTLED_MAX) settledSet.remove(settled.removeFirst());
    metaDirty = true;
    return true;
  }

  // --- queries ------------------------------------------------------------------------------

  public long pointsOf(UUID clan) { return book.points(clan); }
  public ClanRankPosition position(UUID clan) { return ladder().position(book.points(clan)); }
  public ClanRankBook.Entry entry(UUID clan) { return book.entry(clan); }
  public int place(UUID clan) { return book.place(clan); }
  public List<UUID> leaderboard() { return book.leaderboard(); }
  public int season() { return season; }

  // --- distribution -------------------------------------------------------------------------

  /** Awards the configured points for a reason; null when unconfigured, vetoed or ineffective. */
  public ClanRankBook.Result award(UUID clan, String reason, UUID opponent) {
    // An unconfigured reason or one worth 0 points gives null without touching the book.
    Long points = points(reason);
    return points == null || points == 0 ? null : change(clan, points, reason, "", opponent, true);
  }

  /**
   * The single write path: scaling, admin multiplier, event veto, storage and distribution.
   */
  public ClanRankBook.Result change(UUID clan, long points, String reason, String label, UUID opponent, boolean scaled) {
    // Returns null when ranking is off, the clan is null or disbanded, or the amount is 0; nothing
    // is stored in that case.
    if (!enabled() || clan == null || core.clans().snapshot(clan) == null || points == 0) return null;
    long now = System.currentTimeMillis();
    long proposed = points;
    // Opponent and repeat scaling come first, then the admin multiplier, rounded to a whole number
    // of points.
    if (scaled) proposed = Math.round(book.scale(clan, points, opponent, now, rules()) * multiplier());
    // A positive award never rounds away while the multiplier is above 0: a 3-point award scaled
    // to 0.4 rounds to 0 and is raised to 1.
    if (scaled && points > 0 && proposed <= 0 && multiplier() > 0) proposed = 1;
    ClanRankEvent.Gain gain = new ClanRankEvent.Gain(clan, reason, opponent, proposed);
    try {
      // A cancelled Gain event vetoes the change; a listener that throws is logged and the amount
      // as it then stands is used.
      if (MinecraftForge.EVENT_BUS.post(gain)) return null;
    } catch (RuntimeException listener) {
      Diagnostics.transition("CLAN_RANK", "gain_listener_failed=" + listener.getClass().getSimpleName());
    }
    // Listeners may rewrite the amount, so the stored change uses gain.amount(), and 0 stops it
    // here.
    if (gain.amount() == 0) return null;
    ClanSnapshot other = opponent == null ? null : core.clans().snapshot(opponent);
    ClanRankBook.Result result = book.apply(clan, gain.amount(), reason, label, opponent,
        other == null ? "" : other.tag(), now, ladder(), rules(), true);
    // Not saved here; callers save, or tick() flushes it later.
    dirty.add(clan);
    publish(clan, result, reason, label, opponent, true);
    return result;
  }

  /**
   * Awards fauna hunting points under a per-clan daily cap. The receipt names the hunt, so one hunt
   * counts once a day; only the share still free under {@code cap} is reserved, then confirmed with
   * what the rank book actually applied. Returns the points applied, 0 when none were.
   */
  public long awardFauna(UUID clan, long day, String receipt, long amount, long cap) {
    if (clan == null || receipt == null || receipt.isBlank()) return 0L;
    // A null reservation means this receipt already counted today or nothing is left under the
    // cap.
    ClanRankFaunaQuota.Reserva reserva = fauna.reservar(clan, day, receipt, amount, cap);
    if (reserva == null) return 0L;
    // Unscaled: a hunt has no opponent, and the quota already bounds the gain.
    ClanRankBook.Result result = change(clan, reserva.pontos(), "fauna", "", null, false);
    // Negative deltas count as 0, so an award that lowered the points also releases the
    // reservation.
    long applied = result == null ? 0L : Math.max(0L, result.delta());
    if (applied <= 0L) {
      // Vetoed or ineffective: the reservation is released so the points stay free today.
      fauna.cancelar(reserva);
      return 0L;
    }
    // Confirms the applied delta, which can be smaller than the reserved share.
    fauna.confirmar(reserva, applied);
    faunaDirty = true;
    save();
    return applied;
  }

  /** Admin set: no scaling, records the given reason (default "admin"). */
  public ClanRankBook.Result set(UUID clan, long points, String reason) {
    // Unlike change(), this runs whether or not ranking is enabled, and the value is applied
    // without scaling or event veto.
    if (clan == null || core.clans().snapshot(clan) == null) return null;
    String why = reason == null || reason.isBlank() ? "admin" : reason;
    ClanRankBook.Result result = book.set(clan, points, why, System.currentTimeMillis(), ladder());
    dirty.add(clan);
    publish(clan, result, why, "", null, true);
    return result;
  }

  /** Deletes the clan's rank data. */
  public void forget(UUID clan) {
    // Saves straight away, but only when the book actually held an entry for the clan.
    if (book.remove(clan)) { dirty.add(clan); save(); }
  }

  /** New season: soft reset, tier records, and announcements. */
  public int newSeason(double keep) {
    // Every remaining entry is marked dirty, while only clans whose result changed get a publish;
    // notify is false, so events, hooks and commands fire but members get no chat or packet.
    Map<UUID, ClanRankBook.Result> changed = book.season(keep, ladder(), System.currentTimeMillis());
    dirty.addAll(book.entries().keySet());
    season += 1;
    metaDirty = true;
    for (Map.Entry<UUID, ClanRankBook.Result> entry : changed.entrySet()) {
      publish(entry.getKey(), entry.getValue(), "season", "", null, false);
    }
    save();
    // The count is the number of clans whose position the season reset changed.
    return changed.size();
  }

  public void siegeOutcome(SiegeSnapshot siege) {
    if (siege == null || siege.state() == null || siege.id() == null) return;
    UUID attacker = siege.attackerClan();
    UUID defender = siege.defenderClan();
    switch (siege.state()) {
      case BREACHED -> {
        // BREACHED and DEFENDED/DISARMED share the ":result" key, so only the first result
        // reported for a siege is scored.
        if (!remember(siege.id() + ":result")) return;
        award(attacker, "siege_win", defender);
        award(defender, "siege_lost", attacker);
      }
      case DEFENDED, DISARMED -> {
        if (!remember(siege.id() + ":result")) return;
        award(defender, "siege_defended", attacker);
        award(attacker, "siege_failed", defender);
      }
      case CORE_DESTROYED -> {
        // Core destruction uses its own key, so it can be scored as well as the siege result.
        if (!remember(siege.id() + ":destroyed")) return;
        award(attacker, "siege_core_destroyed", defender);
      }
      // Other states return before save(), so nothing is written for them.
      default -> { return; }
    }
    save();
  }

  /** Duel outcome: the winner earns and each named loser is charged; without losers nothing is awarded when a rival is required. */
  public void duelOutcome(String match, UUID winner, Collection<UUID> losers) {
    if (winner == null) return;
    boolean rival = losers != null && !losers.isEmpty();
    // With no losers and the rival rule in force, nothing is awarded and the match key is not
    // remembered, so a later report with losers can still score.
    if (!rival && flag(SETTINGS.duelRequiresRival, core.config().clanRankDuelRequiresRival)) return;
    // A null match id skips duplicate detection, so each such call is scored.
    if (match != null && !remember("duel:" + match)) return;
    // The winner is scaled against an opponent only when there is exactly one loser; with two
    // losers the opponent is null.
    award(winner, "duel_win", rival && losers.size() == 1 ? losers.iterator().next() : null);
    if (rival) for (UUID loser : losers) award(loser, "duel_loss", winner);
    save();
  }

  // --- announcements ------------------------------------------------------------------------

  private void publish(UUID clan, ClanRankBook.Result result, String reason, String label, UUID opponent, boolean notify) {
    // The order is Forge event, named hooks, configured commands, then player notices; a failure
    // in any listener or hook is logged and the rest still run.
    if (result == null) return;
    ClanRankEvent.Changed changed = new ClanRankEvent.Changed(clan, reason, opponent,
        result.before(), result.after(), result.delta());
    try { MinecraftForge.EVENT_BUS.post(changed); }
    catch (RuntimeException listener) { Diagnostics.transition("CLAN_RANK", "changed_listener_failed=" + listener.getClass().getSimpleName()); }
    for (Map.Entry<String, Consumer<ClanRankEvent.Changed>> hook : HOOKS.entrySet()) {
      // LinkageError is caught as well, so a hook from a module that failed to link does not stop
      // the other hooks.
      try { hook.getValue().accept(changed); } catch (RuntimeException | LinkageError failure) {
        Diagnostics.transition("CLAN_RANK", "hook_failed=" + hook.getKey());
      }
    }
    ClanSnapshot snapshot = core.clans().snapshot(clan);
    // Commands run even when notify is false or the clan snapshot is null; in that case the name
    // and tag placeholders become empty.
    commands(snapshot, changed);
    if (!notify || snapshot == null) return;
    // Celebration has no configuration key, so without an override it is on for every non-zero
    // change.
    if (result.delta() != 0 && flag(SETTINGS.celebrate, true)) notifyMembers(snapshot, result, reason, label, opponent);
    // A tier-up with broadcasting on takes the first branch and skips the members-only promotion
    // message.
    if (result.tierUp() && flag(SETTINGS.broadcast, core.config().clanRankBroadcast)) {
      Component message = Component.m_237110_("championscore.rank.broadcast",
          snapshot.tag(), snapshot.name(), tierName(result.after()))
          .m_130938_(style -> style.m_178520_(result.after().tier().color() & 0xFFFFFF));
      core.server().m_6846_().m_240416_(message, false);
    } else if (result.promoted() || result.demoted()) {
      Component message = Component.m_237110_(result.promoted()
          ? "championscore.rank.promoted" : "championscore.rank.demoted", tierName(result.after()))
          .m_130940_(result.promoted() ? ChatFormatting.GOLD : ChatFormatting.RED);
      for (UUID member : core.clans().memberIds(clan)) {
        ServerPlayer online = core.server().m_6846_().m_11259_(member);
        if (online != null) online.m_5661_(message, false);
      }
    }
  }

  private static Component tierName(ClanRankPosition position) {
    // A blank tier name falls back to the tier's translation key.
    Component name = position.tier().name().isBlank()
        ? Component.m_237115_(position.tier().translationKey())
        : Component.m_237113_(position.tier().name());
    // The division numeral is appended after a space, so a tier named Gold in division II reads
    // "Gold II".
    return position.numeral().isBlank() ? name
        : Component.m_237119_().m_7220_(name).m_130946_(" " + position.numeral());
  }

  private void commands(ClanSnapshot clan, ClanRankEvent.Changed changed) {
    if (COMMANDS.isEmpty()) return;
    run(COMMANDS.get("change"), clan, changed);
    if (changed.promoted()) run(COMMANDS.get("promotion"), clan, changed);
    if (changed.demoted()) run(COMMANDS.get("demotion"), clan, changed);
    // One change can run several templates: a promotion into a new tier runs "change", "promotion"
    // and "tier" in that order.
    if (changed.tierChanged() && changed.promoted()) run(COMMANDS.get("tier"), clan, changed);
  }

  private void run(String template, ClanSnapshot clan, ClanRankEvent.Changed changed) {
    if (template == null || template.isBlank()) return;
    // Placeholders are plain text replacements; with points 1200, delta 40 and a promotion,
    // "{points} {delta} {direction}" becomes "1200 40 up".
    String command = template
        .replace("{clan}", changed.clanString()).replace("{name}", clan == null ? "" : clan.name())
        .replace("{tag}", clan == null ? "" : clan.tag()).replace("{points}", Long.toString(changed.points()))
        .replace("{delta}", Long.toString(changed.delta())).replace("{reason}", changed.reason() == null ? "" : changed.reason())
        .replace("{tier}", changed.after().tier().id()).replace("{division}", changed.after().numeral())
        .replace("{from_tier}", changed.before().tier().id()).replace("{from_division}", changed.before().numeral())
        .replace("{direction}", changed.promoted() ? "up" : changed.demoted() ? "down" : "same");
    // A single leading slash is removed before the command is handed to the server.
    if (command.startsWith("/")) command = command.substring(1);
    try {
      MinecraftServer server = core.server();
      server.m_129892_().m_230957_(server.m_129893_().m_81324_(), command);
    } catch (RuntimeException failure) {
      // Only the exception class is logged, keeping the expanded command text out of diagnostics.
      Diagnostics.transition("CLAN_RANK", "command_failed=" + failure.getClass().getSimpleName());
    }
  }

  private void notifyMembers(ClanSnapshot clan, ClanRankBook.Result result, String reason, String label, UUID opponent) {
    JsonObject json = new JsonObject();
    // The first matching case decides: a tier-up is "tier" even though it is also a promotion, and
    // "gain" covers every other change.
    String kind = result.tierUp() ? "tier" : result.promoted() ? "division" : result.demoted() ? "down" : "gain";
    json.addProperty("kind", kind); json.addProperty("clan", clan.name()); json.addProperty("tag", clan.tag());
    json.addProperty("delta", result.delta()); json.addProperty("reason", reason == null ? "" : reason);
    json.addProperty("label", label == null ? "" : label);
    ClanSnapshot other = opponent == null ? null : core.clans().snapshot(opponent);
    json.addProperty("opponent", other == null ? "" : other.tag());
    json.add("from", position(ladder(), result.before())); json.add("to", position(ladder(), result.after()));
    CoreConfiguration c = core.config();
    JsonObject sounds = new JsonObject();
    sounds.addProperty("gain", c.clanRankSoundGain); sounds.addProperty("build", c.clanRankSoundBuild);
    sounds.addProperty("impact", c.clanRankSoundImpact); sounds.addProperty("down", c.clanRankSoundDown);
    json.add("sounds", sounds);
    String encoded = json.toString();
    // A payload longer than 8,192 characters is not sent to anyone.
    if (encoded.length() > 8192) return;
    ClanRankPacket packet = new ClanRankPacket(encoded);
    for (UUID member : core.clans().memberIds(clan.id())) {
      ServerPlayer online = core.server().m_6846_().m_11259_(member);
      if (online != null) NetworkHandler.sendTo(online, packet);
    }
  }

  // --- projections --------------------------------------------------------------------------

  /** One player-facing position payload, fully resolved for the client. */
  public static JsonObject position(ClanRankLadder ladder, ClanRankPosition position) {
    JsonObject o = new JsonObject();
    ClanRankTier tier = position.tier();
    o.addProperty("tier", tier.id()); o.addProperty("name", tier.name());
    o.addProperty("nameKey", tier.translationKey()); o.addProperty("icon", tier.icon());
    o.addProperty("color", tier.color());
    o.addProperty("index", position.tierIndex()); o.addProperty("division", position.division());
    o.addProperty("divisions", tier.divisions()); o.addProperty("numeral", position.numeral());
    o.addProperty("points", position.points());
    o.addProperty("tierMin", position.tierMin()); o.addProperty("tierMax", position.tierMax());
    o.addProperty("divisionMin", position.divisionMin()); o.addProperty("divisionMax", position.divisionMax());
    o.addProperty("progress", position.progress()); o.addProperty("toNext", position.toNext());
    o.addProperty("top", position.top());
    if (!position.top()) {
      // The next-step preview is the position one point above the current division's maximum; with
      // divisionMax 999 it is position(1000).
      ClanRankPosition up = ladder.position(position.divisionMax() + 1);
      o.addProperty("nextName", up.tier().name()); o.addProperty("nextNameKey", up.tier().translationKey());
      o.addProperty("nextNumeral", up.numeral()); o.addProperty("nextIcon", up.tier().icon());
    }
    return o;
  }

  /** The complete panel projection: rank, ladder, leaders, history, last season. */
  public JsonObject projection(UUID clan) {
    JsonObject out = new JsonObject();
    out.addProperty("enabled", enabled()); out.addProperty("season", season);
    ClanRankLadder ladder = ladder();
    // Without a clan, the payload carries only the enabled flag and season.
    if (clan == null) return out;
    ClanRankBook.Entry entry = book.entry(clan);
    // A clan with no entry is shown at 0 points with empty stats and history.
    long points = entry == null ? 0 : entry.points();
    ClanRankPosition position = ladder.position(points);
    out.add("position", position(ladder, position));
    out.addProperty("place", book.place(clan)); out.addProperty("ranked", book.ranked());
    out.add("peak", position(ladder, ladder.position(entry == null ? 0 : entry.peak())));
    if (entry != null && !entry.lastSeason().isBlank()) {
      // lastSeason is stored as "tier:numeral"; "gold:II" gives tier "gold" and numeral "II", and
      // a value with no colon gives an empty numeral.
      String[] parts = entry.lastSeason().split(":", 2);
      ClanRankTier finished = ladder.find(parts[0]);
      JsonObject last = new JsonObject();
      // A tier id the current ladder no longer has is shown by its raw id.
      last.addProperty("tier", parts[0]); last.addProperty("name", finished == null ? parts[0] : finished.name());
      last.addProperty("nameKey", finished == null ? "" : finished.translationKey());
      last.addProperty("numeral", parts.length > 1 ? parts[1] : "");
      last.addProperty("icon", finished == null ? "" : finished.icon());
      out.add("lastSeason", last);
    }
    JsonObject stats = new JsonObject();
    stats.addProperty("siegeWins", entry == null ? 0 : entry.siegeWins());
    stats.addProperty("siegeLosses", entry == null ? 0 : entry.siegeLosses());
    stats.addProperty("duelWins", entry == null ? 0 : entry.duelWins());
    stats.addProperty("duelLosses", entry == null ? 0 : entry.duelLosses());
    out.add("stats", stats);
    JsonArray tiers = ladder.toJson();
    for (int i = 0; i < tiers.size(); i++) {
      JsonObject t = tiers.get(i).getAsJsonObject();
      // Every tier up to and including the current one is flagged as reached.
      t.addProperty("reached", i <= position.tierIndex());
      t.addProperty("current", i == position.tierIndex());
    }
    out.add("ladder", tiers);
    JsonArray history = new JsonArray();
    long now = System.currentTimeMillis();
    if (entry != null) {
      for (ClanRankBook.Change change : entry.history()) {
        // At most six history items are sent, taken in the order entry.history() yields them.
        if (history.size() >= 6) break;
        JsonObject h = new JsonObject();
        h.addProperty("delta", change.delta()); h.addProperty("reason", change.reason());
        h.addProperty("label", change.label()); h.addProperty("opponent", change.opponentLabel());
        // Age is whole seconds, floored at 0 when a stored time lies ahead of this server's clock.
        h.addProperty("ago", Math.max(0, (now - change.at()) / 1000));
        history.add(h);
      }
    }
    out.add("history", history);
    JsonArray leaders = new JsonArray();
    int place = 0;
    for (UUID id : book.leaderboard()) {
      ClanSnapshot snapshot = core.clans().snapshot(id);
      // Disbanded clans and those with zero or fewer points are skipped without taking a place, so
      // places run 1 to 5 over the shown clans only.
      if (snapshot == null || book.points(id) <= 0) continue;
      if (++place > 5) break;
      JsonObject l = new JsonObject();
      l.addProperty("place", place); l.addProperty("tag", snapshot.tag());
      l.addProperty("name", snapshot.name()); l.addProperty("points", book.points(id));
      l.addProperty("own", id.equals(clan));
      l.add("position", position(ladder, ladder.position(book.points(id))));
      leaders.add(l);
    }
    out.add("leaders", leaders);
    return out;
  }

  public String json(UUID clan) { return projection(clan).toString(); }

  /** The global leaderboard as JSON. */
  public String leaderboardJson(int limit) {
    JsonArray out = new JsonArray();
    for (UUID id : book.leaderboard()) {
      // The limit is clamped to 1..100, so 0 returns one clan and 500 returns at most 100.
      if (out.size() >= Math.max(1, Math.min(100, limit))) break;
      ClanSnapshot snapshot = core.clans().snapshot(id);
      // Disbanded clans are skipped, but unlike the panel leaders, clans with zero points are
      // kept.
      if (snapshot == null) continue;
      ClanRankPosition position = ladder().position(book.points(id));
      JsonObject o = new JsonObject();
      o.addProperty("clan", id.toString()); o.addProperty("tag", snapshot.tag());
      o.addProperty("name", snapshot.name()); o.addProperty("points", position.points());
      o.addProperty("tier", position.tier().id()); o.addProperty("division", position.numeral());
      out.add(o);
    }
    return out.toString();
  }

  /**
   * The next ladder() call parses the configuration again.
   */
  public void invalidateLadder() { configLadder = null; }
}
