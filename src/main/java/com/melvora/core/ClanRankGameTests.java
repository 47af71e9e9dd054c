/*
 * Registers with Forge's game test system and runs one test against the live server core. The test
 * creates two fresh clans, then feeds them siege outcomes, duels, a runtime point grant and a
 * reward override, checking points, tier, the JSON projection and the hook events after each step.
 * A hook registered as "gametest" collects every change event. The finally block removes that hook
 * and dissolves any clan still standing, so a failing check leaves no clans or hook behind on the
 * shared server.
 */
package com.melvora.core;

import com.melvora.core.api.ChampionsClanRankApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.ClanRankEvent;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.clan.ClanRankService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The clan rank, proved against a running server: sieges and duels move it,
 * promotions fire events, and dissolving a clan wipes its rank.
 */
@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClanRankGameTests {

    /**
     * The class only holds static test members.
     */
    private ClanRankGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ClanRankGameTests.class);
    }

    /**
     * Only attacker, defender and state vary between calls, and the remaining fields are fixed
     * zeros, ones and nulls. The first and fourth UUIDs are random, so two calls never share them.
     * For that reason the double-pay check below reuses the same snapshot object instead of
     * building a new one.
     */
    private static SiegeSnapshot siege(
        UUID attacker, UUID defender, SiegeState state
    ) {
        return new SiegeSnapshot(
            UUID.randomUUID(), attacker, defender, UUID.randomUUID(),
            null, state, 1, 0L, 0L, 0, 1, 0L, null, 0, 0, null);
    }

    @GameTest(templateNamespace = "championscore", template = "empty")
    public static void siegesAndDuelsMoveClanRankAndDissolutionWipesIt(GameTestHelper helper) {
        var core = ChampionsCoreServer.get();
        ClanRankService ranks = core.ranks();
        // The remainder lies in -8999..8999, its absolute value in 0..8999, and adding 1000 gives
        // a four-digit suffix in 1000..9999. For example, a hash of -12345 gives -3345, then 3345,
        // then 4345.
        String suffix = Integer.toString(Math.abs(UUID.randomUUID().hashCode() % 9000) + 1000);

        UUID ownerA = UUID.randomUUID();
        UUID ownerB = UUID.randomUUID();
        // With suffix 4345, the clans are named "RankA4345" and "RankB4345" with tags "RA4345" and
        // "RB4345", so they do not collide with clans already on the server.
        helper.m_246336_(core.clans().create(ownerA, "RankA" + suffix, "RA" + suffix) == ResultCode.SUCCESS,
            "clan A not created");
        helper.m_246336_(core.clans().create(ownerB, "RankB" + suffix, "RB" + suffix) == ResultCode.SUCCESS,
            "clan B not created");
        // clanOf returns the clan's UUID, which the siege snapshots and the rank service use as
        // the clan key.
        var a = core.clans().clanOf(ownerA);
        var b = core.clans().clanOf(ownerB);

        List<ClanRankEvent.Changed> seen
            = new ArrayList<>();
        // Every rank change made during the test lands in seen, and the later promotion check
        // searches that list.
        ChampionsClanRankApi.registerHook("gametest", seen::add);
        try {
            // A defeats B: the winner gains, the loser never goes below zero.
            var won = siege(a, b, SiegeState.BREACHED);
            // A breached siege pays the attacker, so A starts from 0 and must reach exactly 60. B
            // had no points, so its loss has to stop at 0.
            ranks.siegeOutcome(won);
            helper.m_246336_(ranks.pointsOf(a) == 60, "siege win should give 60, got " + ranks.pointsOf(a));
            helper.m_246336_(ranks.pointsOf(b) == 0, "a loss never goes below zero");

            // The same siege may not pay twice.
            ranks.siegeOutcome(won);
            // The identical snapshot is passed a second time, and A must stay at 60.
            helper.m_246336_(ranks.pointsOf(a) == 60, "the same siege counted twice");

            // A defends against B: half of the defence reward.
            ranks.siegeOutcome(siege(b, a, SiegeState.DEFENDED));
            // A goes from 60 to 82, so this defended siege adds 22, the halved same-clan defence
            // payout that the message describes.
            helper.m_246336_(ranks.pointsOf(a) == 82, "defence should pay half against the same clan, got " + ranks.pointsOf(a));

            // A duel pays only once, and a solo duel not at all.
            long beforeDuel = ranks.pointsOf(a);
            // Both calls use the same duel id. The check requires a positive gain that stays below
            // 60 for both calls together.
            ranks.duelOutcome("gametest-" + suffix, a, Set.of(b));
            ranks.duelOutcome("gametest-" + suffix, a, Set.of(b));
            helper.m_246336_(ranks.pointsOf(a) > beforeDuel && ranks.pointsOf(a) < beforeDuel + 60, "duel paid once");
            // An empty opponent set makes this a solo duel. A must still be below the pre-duel
            // total plus 60.
            ranks.duelOutcome("solo-" + suffix, a, Set.of());
            helper.m_246336_(ranks.pointsOf(a) < beforeDuel + 60, "a solo duel must not count");

            // The runtime API drives the same transition and emits the hook event.
            String text = a.toString();
            // The runtime API identifies A by the string form of its UUID. Adding 300 points on
            // top of the 82-plus A already has must land it on the "prata" tier.
            ChampionsClanRankApi.add(text, 300L, "gametest", "GameTest");
            helper.m_246336_("prata".equals(ChampionsClanRankApi.tier(text)),
                "should reach Prata, is " + ChampionsClanRankApi.tier(text));
            // Passes only if at least one collected event is a promotion that changed tier and
            // belongs to A.
            helper.m_246336_(seen.stream().anyMatch(
                c -> c.promoted() && c.tierChanged() && c.clan().equals(a)), "promotion hook not called");

            // The projection carries the whole ladder, the history and the place.
            JsonObject projection = JsonParser.parseString(ChampionsClanRankApi.json(text)).getAsJsonObject();
            // The ladder must list exactly 7 tiers, and the history must hold at least one entry
            // from the changes above.
            helper.m_246336_(projection.getAsJsonArray("ladder").size() == 7, "ladder missing");
            helper.m_246336_(projection.getAsJsonArray("history").size() > 0, "history missing");
            helper.m_246336_(ChampionsClanRankApi.place(text) >= 1, "a ranked clan has a place");

            // Administration takes effect without a restart.
            helper.m_246336_("OK".equals(ChampionsClanRankApi.set("reward.siege_win", "100")), "text setter");
            // The text setter returned "OK", and the override must be visible right away through
            // reward().
            helper.m_246336_(ChampionsClanRankApi.reward("siege_win") == 100, "runtime reward override");
            // Setting "default" clears the override, so the siege win reward must read 60 again,
            // the same amount the first siege paid.
            ChampionsClanRankApi.set("reward.siege_win", "default");
            helper.m_246336_(ChampionsClanRankApi.reward("siege_win") == 60, "default restored");

            // Destroying the clan wipes its rank.
            helper.m_246336_(core.clans().dissolve(ownerA) == ResultCode.SUCCESS, "dissolve A");
            // Once A is dissolved, the service must hold no entry for it and report 0 points.
            helper.m_246336_(ranks.entry(a) == null && ranks.pointsOf(a) == 0, "dissolving keeps no rank");
        } finally {
            // This cleanup runs whether or not a check above throws.
            ChampionsClanRankApi.unregisterHook("gametest");
            // On the success path A was already dissolved above, so clanOf returns null and A is
            // not dissolved a second time.
            if (core.clans().clanOf(ownerA) != null) {
                core.clans().dissolve(ownerA);
            }
            if (core.clans().clanOf(ownerB) != null) {
                core.clans().dissolve(ownerB);
            }
        }
        // This check sits after the finally block, so B has already been dissolved by the cleanup
        // and its rank entry must be gone.
        helper.m_246336_(ranks.entry(b) == null, "B rank wiped with B");
        helper.m_177412_();
    }
}
