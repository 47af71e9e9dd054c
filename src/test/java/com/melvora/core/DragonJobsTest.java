/*
 * Drives the dragon-ball cycle end to end through the test host. Each test stands players on
 * floors it builds, stores a started set beside them, ticks the server, and checks phases,
 * holders, messages and boons. FAKE logs radar calls into RADAR and hands cosmetic grants to the
 * core's DragonBoons; hookUp installs it with rewards and world-policy hooks that accept
 * everything. The BeforeEach and AfterEach pair saves and then reinstates whatever hooks were
 * installed before. Helpers chain: standAt places the player, seed builds a set near him,
 * ballEntity finds a ball by its stored token, and pickUp and choose act as the player would.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycle;
import com.melvora.core.server.dragon.DragonCycleService;
import host.Host;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.blockentity.DragonAltarBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DragonJobsTest {
    /**
     * Shared by all tests and written by FAKE.radar. It is a copy-on-write list, so the stream a
     * test runs over it cannot throw if an add happens meanwhile. The first test clears it after
     * hookUp, so lines from earlier tests cannot satisfy its check.
     */
    private static final List<String> RADAR = new CopyOnWriteArrayList<>();
    /**
     * Answers every eligibility check with success and claims support for every effect, so any
     * refusal a test sees comes from the core itself. sphere returns the same item whatever the
     * set or star.
     */
    private static final ChampionsDragonApi.Integration FAKE = new ChampionsDragonApi.Integration() {
        @Override public ItemStack sphere(String set, int star) { return new ItemStack(Items.f_42587_); }
        @Override public void radar(ServerPlayer player, String set, List<DragonCycle.Position> balls) {
            // Example: player g5a with set g5cab12cd and a list of seven positions adds
            // g5a:g5cab12cd:7. The first test checks only the prefix, so the count is not pinned.
            RADAR.add(player.m_36316_().getName() + ":" + set + ":" + balls.size());
        }
        @Override public void presentation(ServerPlayer player, String phase, DragonCycle.Ritual ritual, long now) {}
        @Override public String eligible(DragonCycle.Grant grant) { return "success"; }
        @Override public ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) {
            // As an add-on would, boons the core keeps (the pure-heart cosmetic) are handed to DragonBoons.
            return grant.wish().effect().equals("cosmetic") ? ChampionsCoreServer.get().dragonBoons().grant(grant)
                    : ChampionsDragonApi.Delivery.APPLIED;
        }
        // Claiming every effect means configure and deliver are never refused for lack of support
        // from this integration.
        @Override public boolean supportsEffect(String effect) { return true; }
    };
    /**
     * The three hooks live before each test are captured in hooks and put back in unhook. A test
     * that calls hookUp, or clears the integration as the first test does, therefore leaves
     * nothing behind for the next one.
     */
    private ChampionsDragonApi.Integration previousIntegration;
    private ChampionsDragonApi.Rewards previousRewards;
    private ChampionsDragonApi.WorldPolicy previousPolicy;

    @BeforeEach
    void hooks() {
        // The host is started before the hooks are read, since the API statics belong to the
        // running server.
        Boot.start();
        previousIntegration = ChampionsDragonApi.integration();
        previousRewards = ChampionsDragonApi.rewards();
        previousPolicy = ChampionsDragonApi.worldPolicy();
    }

    @AfterEach
    void unhook() {
        ChampionsDragonApi.integration(previousIntegration);
        ChampionsDragonApi.rewards(previousRewards);
        ChampionsDragonApi.worldPolicy(previousPolicy);
    }

    /**
     * Adds a rewards hook that reports every delivery APPLIED and a world policy that allows every
     * position and summon. The tests then meet only refusals that the core makes on its own.
     */
    private static void hookUp() {
        ChampionsDragonApi.integration(FAKE);
        ChampionsDragonApi.rewards((player, delivery, source, amount) -> ChampionsDragonApi.Delivery.APPLIED);
        ChampionsDragonApi.worldPolicy((dimension, x, y, z, summon) -> true);
    }

    private static DragonCycleService dragons() { return ChampionsCoreServer.get().dragons(); }

    /** Logs the player in (op) and stands him on a stone floor of his own at (x, 64, z). */
    private static ServerPlayer standAt(String name, int x, int z) {
        // Ops the name before the login inside the overload. That is what lets these players run
        // /admesferas, which the admin test shows a non-op cannot reach.
        Boot.run("op " + name);
        return standAt(name, Host.server.m_129783_(), x, z);
    }

    private static ServerPlayer standAt(String name, ServerLevel level, int x, int z) {
        Boot.run("login " + name);
        ServerPlayer player = Host.server.m_6846_().m_11255_(name);
        // Lays the floor at y 63 over a 13 by 9 area, dx from -2 to 10 and dz from -2 to 6. It
        // covers the seven balls seed lays at x..x+6, z+3, and the altar placed at x+2, z-1.
        for (int dx = -2; dx <= 10; dx++) for (int dz = -2; dz <= 6; dz++)
            level.m_7731_(new BlockPos(x + dx, 63, z + dz), Blocks.f_50069_.m_49966_(), 3);
        // The tp line moves the player within its own level; into another level (the end) the host's part stays here.
        if (level == player.m_284548_()) Boot.run(name + " tp " + (x + 0.5) + " 64 " + (z + 0.5));
        else player.m_8999_(level, x + 0.5, 64, z + 0.5, 0.0F, 0.0F);
        return player;
    }

    /** Configures a fresh set in the overworld and stores it started, its balls in a row beside the player. */
    private static String seed(String prefix, ServerPlayer player) {
        // Appends six hex characters of a random UUID to the prefix, e.g. g5c plus 3f9a1b gives
        // g5c3f9a1b. Each call thus gets its own set name in the shared repository, with a ritual
        // radius of 8.
        return seed(prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 6), player, 8.0);
    }

    private static String seed(String set, ServerPlayer player, double ritualRadius) {
        // The set's dimension is the player's current level. A player standing in the end, as in
        // the altar test, gets a set whose balls and lookups are in the end.
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        var base = DragonCycle.Config.earth();
        // Keeps the earth zone and wishes, passes ritualRadius through, and fixes the remaining
        // flags and timing values for every set seeded here.
        var config = new DragonCycle.Config(set, dim, base.zone(), 20, 1_000L, 60_000L, 2_000L, 30_000L,
                ritualRadius, false, false, base.wishes());
        // configure reports failure as a string rather than throwing, so this assertion is what
        // stops a refused config from being stored below.
        assertEquals("success", ChampionsDragonApi.configure(config, "g5"));
        BlockPos feet = player.m_20183_();
        // One position per star, in a row one block apart in x and three blocks along +z from the
        // feet, e.g. feet at (5000, 64, 5000) gives (5000..5006, 64, 5003).
        var positions = IntStream.range(0, 7)
                .mapToObj(i -> new DragonCycle.Position(dim, feet.m_123341_() + i, feet.m_123342_(), feet.m_123343_() + 3))
                .toList();
        // Saving a started state directly means the set exists without any start command. The
        // balls only become entities once a tick runs with the hooks in place.
        dragons().repository().save(DragonCycle.start(DragonCycle.State.empty(config), positions,
                System.currentTimeMillis()), "g5", "start");
        return set;
    }

    /** The player walks over each ball of the set and picks it up; what the pickups printed. */
    private static List<String> pickUpAll(ServerPlayer player, String set) {
        List<String> printed = new java.util.ArrayList<>();
        // Stars go in order 1 to 7. A ball already swept up with a neighbour's pickup no longer
        // resolves to an entity, so ballEntity returns null and pickUp adds nothing for it.
        for (int star = 1; star <= 7; star++) printed.addAll(pickUp(player, ballEntity(set, star)));
        return printed;
    }

    /** The player walks to the item entity, picks up what is within reach and walks back. */
    private static List<String> pickUp(ServerPlayer player, ItemEntity item) {
        // A missing entity yields an empty list, so callers can pass ballEntity's result straight
        // in.
        if (item == null) return List.of();
        String name = player.m_36316_().getName();
        // The start position is read before walking, so the player returns to the same spot and
        // later commands in the test stay anchored there.
        var stood = player.m_20182_();
        // Walk and pickup go in one run, so the returned lines hold the pickup result, e.g. "[g5b]
        // pickup: cancelled" when the service takes the ball into custody.
        List<String> printed = Boot.run(name + " walk " + item.m_20185_() + " " + item.m_20186_() + " " + item.m_20189_(), name + " pickup");
        Boot.run(name + " walk " + stood.f_82479_ + " " + stood.f_82480_ + " " + stood.f_82481_);
        return printed;
    }

    /** Chooses an entry of the open portal menu as the client's button does (ActionC2S with the intent). */
    private static boolean choose(ServerPlayer player, String entry, String action) {
        var sessions = ChampionsCoreServer.get().uiSessions();
        var session = sessions.active(player);
        if (session == null) return false;
        // The payload is decoded as UTF-8 to find the menu revision the intent must echo.
        String document = new String(session.payload(), StandardCharsets.UTF_8);
        // The pattern allows an optional backslash before each quote. It therefore matches the
        // revision both in plain JSON and inside JSON embedded as an escaped string, and captures
        // the 36-character id after it.
        Matcher revision = Pattern.compile("\\\\?\"revision\\\\?\":\\\\?\"([0-9a-f-]{36})").matcher(document);
        // Without an open session or a revision there is nothing to answer, so false is returned
        // and no action is sent.
        if (!revision.find()) return false;
        // A fresh requestId goes with the revision read from the document. The action call
        // separately passes sequence 1 and the session's own revision.
        String intent = "{\"requestId\":\"" + UUID.randomUUID() + "\",\"revision\":\"" + revision.group(1)
                + "\",\"kind\":\"dragon\",\"entry\":\"" + entry + "\",\"action\":\"choose\",\"fields\":{}}";
        return sessions.action(player, session.id(), new ResourceLocation(action), 1L, session.revision(),
                intent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call asks the repository again, so assertions after a tick or command read the phase
     * and grants as last saved.
     */
    private static DragonCycle.State state(String set) { return dragons().repository().get(set); }

    private static ItemEntity ballEntity(String set, int star) {
        // The ball's token is the UUID of its item entity. It is looked up in the level named by
        // the set's dimension, so sets seeded in the end are searched there.
        UUID token = state(set).balls().get(star - 1).token();
        ServerLevel level = Host.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(state(set).config().dimension())));
        // Returns null when no entity has that id or it is not an item entity, e.g. after a pickup
        // removed it.
        return level.m_8791_(token) instanceof ItemEntity item ? item : null;
    }

    @Test
    void cycleStartsOnlyWithHooksAndItsTickPutsTheBallsInTheWorld() {
        ServerPlayer player = standAt("g5a", 5000, 5000);
        String set = seed("g5c", player);
        // Without the hooks no start and no tick work.
        ChampionsDragonApi.integration(null);
        assertEquals(List.of("[g5a] message: Dragon Balls: providers_unavailable"),
                Boot.messages("g5a /admesferas iniciar " + set));
        hookUp();
        // Cleared after hookUp so only radar lines produced by the coming tick are checked.
        RADAR.clear();
        Boot.run("tick 20");
        ItemEntity ball = ballEntity(set, 3);
        // tagged inspects the stack the entity carries, confirming the entity found by token is a
        // dragon ball.
        assertTrue(ball != null && DragonCycleService.tagged(ball.m_32055_()), "ball 3 not materialized");
        assertTrue(RADAR.stream().anyMatch(line -> line.startsWith("g5a:" + set + ":")), RADAR.toString());
        assertEquals(DragonCycle.Phase.SURGE, state(set).phase());
        assertEquals(List.of("[g5a] message: Dragon Balls: success"), Boot.messages("g5a /admesferas cancelar " + set));
        assertEquals(DragonCycle.Phase.DORMANT, state(set).phase());
        // The UUID was read before cancelling. The overworld lookup then finding nothing shows
        // cancel removed the entity as well as resetting the phase.
        assertTrue(Host.server.m_129783_().m_8791_(ball.m_20148_()) == null, "cancel left the ball in the world");
    }

    @Test
    void carriedBallStaysWithItsCarrierUntilDroppedAndNeverEntersCraftingOrOtherWorlds() {
        ServerPlayer player = standAt("g5b", 5100, 5000);
        hookUp();
        String set = seed("g5k", player);
        Boot.run("tick 20");
        List<String> pickup = pickUp(player, ballEntity(set, 2));
        // The pickup event itself is cancelled, yet the player carries: the service moves the ball
        // into custody on its own and records the holder as player:<uuid>.
        assertTrue(pickup.contains("[g5b] pickup: cancelled") && dragons().carrying(player), "pickup not taken into custody");
        assertEquals("player:" + player.m_20148_(), state(set).balls().get(1).holder());
        // Searches the 36 main inventory slots for a tagged stack and gives -1 when none holds
        // one.
        int slot = IntStream.range(0, 36).filter(i -> DragonCycleService.tagged(player.m_150109_().m_8020_(i))).findFirst().orElse(-1);
        assertTrue(slot >= 0, "no tagged ball in the inventory");
        // The container mixin asks the service before each click: the ball goes onto the cursor, the crafting grid refuses it.
        int menuSlot = slot < 9 ? 36 + slot : slot;
        // The first click lifts the ball onto the cursor and the second tries crafting slot 1. The
        // check that slot 1 is empty and the cursor still holds the ball shows the grid refused
        // it.
        Boot.run("g5b slot " + menuSlot, "g5b slot 1");
        assertTrue(player.f_36095_.m_38853_(1).m_7993_().m_41619_() && DragonCycleService.tagged(player.f_36095_.m_142621_()),
                "crafting slot accepted a ball");
        // Clicking the original slot again puts the ball back, so the drop below finds it there.
        Boot.run("g5b slot " + menuSlot);
        // Posting the travel event directly exercises the service's listener without a real
        // portal; a cancelled event means the carrier stays.
        var travel = new EntityTravelToDimensionEvent(player, Level.f_46429_);
        MinecraftForge.EVENT_BUS.post(travel);
        assertTrue(travel.isCanceled(), "a carrier changed dimension");
        // The carrier tosses one ball he carries; a teleport releases the others (the pickup took the neighbours
        // within reach too), as same-world teleports drop the balls by default.
        player.m_150109_().f_35977_ = slot;
        Boot.run("g5b drop");
        // Still carrying after one drop shows more than one ball was held.
        assertTrue(dragons().carrying(player), "only one ball was carried");
        Boot.run("g5b tp 5110 64 5000");
        // Star 2's holder reads ground once the same-world teleport has released the remaining
        // balls.
        assertTrue(!dragons().carrying(player) && state(set).balls().get(1).holder().equals("ground"), state(set).balls().get(1).holder());
        // Cancelling the set removes its balls, so none stay in play for later tests.
        dragons().cancel(set, "g5");
    }

    @Test
    void sevenBallsAtTheShrineSummonTheDragonAndTheChosenWishIsDelivered() throws Exception {
        ServerPlayer player = standAt("g5c", 5200, 5000);
        hookUp();
        // The shared earth set is read before seed overwrites it. The finally block restores its
        // config first and then its state, so an assertion failing midway still leaves earth as it
        // was.
        DragonCycle.State earth = state("earth");
        try {
            seed("earth", player, 8.0);
            assertEquals(List.of("[g5c] message: Dragon Balls: success"), Boot.messages("g5c /admesferas shrine"));
            Boot.run("tick 20");
            // Before any pickup the summon is refused because balls are missing.
            assertTrue(Boot.messages("g5c /esferas invocar").get(0).contains("You need all seven Dragon Balls."));
            pickUpAll(player, "earth");
            assertTrue(Boot.messages("g5c /esferas invocar").stream().anyMatch(line -> line.startsWith("[g5c] message: The ritual has begun.")));
            assertEquals(DragonCycle.Phase.RITUAL, state("earth").phase());
            // The sleep lets wall-clock time pass before the tick that should find the ritual over
            // and the phase at SELECTION.
            Thread.sleep(2_100L);
            Boot.run("tick 20");
            assertEquals(DragonCycle.Phase.SELECTION, state("earth").phase());
            assertTrue(choose(player, "pure_heart", "championscore:dragon_choose"), "wish action refused");
            // The newest grant is the last in the list. Its id is kept so the same grant can be
            // found after the delivering tick.
            var grant = state("earth").grants().get(state("earth").grants().size() - 1);
            assertEquals("pure_heart", grant.wish().id());
            Boot.run("tick 40");
            // After 40 ticks the grant's status must be applied, delivered through FAKE.grant into
            // DragonBoons, which the pureHeart check confirms.
            assertEquals("applied", state("earth").grants().stream().filter(g -> g.id().equals(grant.id())).findFirst().orElseThrow().status());
            assertTrue(ChampionsCoreServer.get().dragonBoons().pureHeart(player.m_20148_()), "cosmetic boon missing");
        } finally {
            ChampionsDragonApi.configure(earth.config(), "g5");
            dragons().repository().save(earth, "g5", "restore");
        }
    }

    @Test
    void altarTakesDepositsAndAStrangerMustChannelToStealThem() {
        // Owner and thief stand on the same spot in the end, so the set seeded for the owner and
        // the altar both live there.
        ServerLevel end = Host.server.m_129880_(Level.f_46430_);
        ServerPlayer owner = standAt("g5e", end, 5300, 5000);
        ServerPlayer thief = standAt("g5f", end, 5300, 5000);
        hookUp();
        String set = seed("g5t", owner);
        Boot.run("tick 20");
        pickUpAll(owner, set);
        BlockPos at = owner.m_20183_().m_7918_(2, 0, -1);
        var altarState = CoreBlocks.DRAGON_ALTAR.get().m_49966_();
        end.m_7731_(at, altarState, 3);
        // Calling the block's hook with the owner as placer binds the altar to the set he carries,
        // as altar.set() then confirms.
        altarState.m_60734_().m_6402_(end, at, altarState, owner, ItemStack.f_41583_);
        var altar = (DragonAltarBlockEntity) end.m_7702_(at);
        assertEquals(set, altar.set());
        String useAltar = " use " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
        Boot.run("g5e" + useAltar);
        // One use deposits every ball. The altar is full and the owner no longer carries any.
        assertTrue(altar.full() && !dragons().carrying(owner), "deposit did not fill the altar");
        // A stranger sneaking at the altar must hold the channel for the steal time before the balls move.
        Boot.run("g5f sneak on");
        // Up to 30 rounds of one use and 5 ticks, 150 ticks at most, for the channel to finish.
        // The loop stops as soon as the thief carries.
        for (int i = 0; i < 30 && !dragons().carrying(thief); i++) {
            Boot.run("g5f" + useAltar);
            // After the first use the thief is channelling but not yet carrying, so the steal is
            // not instant.
            if (i == 0) assertTrue(dragons().altarSteal().canalizando(thief.m_20148_()) && !dragons().carrying(thief));
            Boot.run("tick 5");
        }
        // The altar empties as the balls move to the thief.
        assertTrue(dragons().carrying(thief) && altar.count() == 0, "the steal did not complete");
        dragons().cancel(set, "g5");
    }

    @Test
    void pureHeartWishGivesAnAuraOnlyItsOwnerCanToggle() {
        ServerPlayer player = standAt("g5g", 5400, 5000);
        standAt("g5h", 5400, 5000);
        hookUp();
        // g5h has no boon, so toggling the aura prints nothing for him.
        assertEquals(List.of(), Boot.messages("g5h /esferas aura"));
        var wish = DragonCycle.Config.earth().wishes().stream().filter(w -> w.id().equals("pure_heart")).findFirst().orElseThrow();
        var grant = new DragonCycle.Grant(UUID.randomUUID(), player.m_20148_(), null, wish, "", "pending", System.currentTimeMillis());
        // deliver goes through FAKE.grant, which hands this cosmetic wish to DragonBoons and
        // returns its delivery.
        assertEquals(ChampionsDragonApi.Delivery.APPLIED, ChampionsDragonApi.deliver(grant));
        var boons = ChampionsCoreServer.get().dragonBoons();
        assertTrue(boons.cosmeticVisible(player.m_20148_()));
        // The owner's toggle prints one message and hides the aura that delivery made visible.
        assertEquals(1, Boot.messages("g5g /esferas aura").size());
        assertTrue(!boons.cosmeticVisible(player.m_20148_()), "aura still shown after toggling off");
        // A personal wish is refused again while its cooldown runs.
        assertEquals("wish_recently_used", ChampionsDragonApi.eligible(new DragonCycle.Grant(UUID.randomUUID(),
                player.m_20148_(), null, wish, "", "pending", System.currentTimeMillis())));
    }

    @Test
    void dragonAdminCommandsChangeSettingsThatTheGenericAdminReads() {
        ServerPlayer player = standAt("g5i", 5500, 5000);
        String set = seed("g5s", player);
        // The set's wait radius, set to 12, reads back through the generic admin key
        // wait_radius.<set> as 12.0.
        assertEquals(List.of("[g5i] message: Dragon Balls: success"), Boot.messages("g5i /admesferas raioespera " + set + " 12"));
        assertEquals(List.of("[g5i] message: 12.0"), Boot.messages("g5i /championscore admin get dragon wait_radius." + set));
        assertEquals(List.of("[g5i] message: Dragon Balls: success"), Boot.messages("g5i /admesferas mensagem g5_probe en_us Sonda {0}"));
        assertEquals(List.of("[g5i] message: Sonda {0}"), Boot.messages("g5i /championscore admin get dragon message.g5_probe.en_us"));
        // After the reset the same key answers not_configured, so reset removes the override
        // instead of blanking it.
        Boot.run("g5i /admesferas resetarmensagem g5_probe en_us");
        assertEquals(List.of("[g5i] message: not_configured"), Boot.messages("g5i /championscore admin get dragon message.g5_probe.en_us"));
        assertTrue(Boot.messages("g5i /admesferas invocador regra desligar").get(0).contains("desligada"));
        assertTrue(Boot.messages("g5i /admesferas invocador ver").get(0).contains("desligada"));
        // The rule goes back to padrao so later tests see the default summoner rule.
        Boot.run("g5i /admesferas invocador regra padrao");
        assertEquals(List.of("[g5i] message: Dragon Balls: success"), Boot.messages("g5i /admesferas cancelar " + set));
        // g5j logs in without op, and for him the command does not exist at all.
        Boot.run("login g5j");
        assertTrue(Boot.messages("g5j /admesferas status").get(0).contains("Unknown command"), "a player without op reached /admesferas");
    }

    @Test
    void crystalHuntDropsTheCrystalNearbyAndWhoHoldsItWins() {
        ServerPlayer player = standAt("g5k", 6000, 6000);
        ServerLevel level = Host.server.m_129783_();
        // A 73 by 73 floor, from -36 to +36 around 6000, covers the 32 to 33 block ring in which
        // the wish drops the crystal.
        for (int dx = -36; dx <= 36; dx++) for (int dz = -36; dz <= 36; dz++)
            level.m_7731_(new BlockPos(6000 + dx, 63, 6000 + dz), Blocks.f_50069_.m_49966_(), 3);
        hookUp();
        var hunt = ChampionsCoreServer.get().dragonBoons().crystal();
        // A world wish with the crystal_hunt effect. A hold_seconds of 10 is what the 11 s clock
        // jump below must pass, and clan_head_start 0 adds no delay.
        var wish = new DragonCycle.Wish("g5_hunt", "world", "crystal_hunt", "1000", "0", 60_000L, 1.0,
                java.util.Map.of("min_distance", "32", "max_distance", "33", "hold_seconds", "10", "clan_head_start", "0"));
        var grant = new DragonCycle.Grant(UUID.randomUUID(), player.m_20148_(), null, wish, "", "pending", System.currentTimeMillis());
        assertEquals("success", ChampionsDragonApi.eligible(grant));
        assertEquals(ChampionsDragonApi.Delivery.APPLIED, ChampionsDragonApi.deliver(grant));
        try {
            Boot.run("tick 20");
            assertEquals("active", hunt.current().status());
            ItemEntity crystal = null;
            // Scans loaded entities for a live item whose stack carries the
            // ChampionsShenlongCrystal tag. If several match, the last one wins.
            for (var entity : level.m_8583_())
                if (entity instanceof ItemEntity item && item.m_32055_().m_41782_()
                        && item.m_32055_().m_41783_().m_128441_("ChampionsShenlongCrystal") && item.m_6084_()) crystal = item;
            // Distance is compared squared at y 64: under 40*40 = 1600. A crystal 32 to 33 blocks
            // away passes with room for offset.
            assertTrue(crystal != null && player.m_20275_(crystal.m_20185_(), 64, crystal.m_20189_()) < 40 * 40, "no crystal dropped in the ring");
            assertTrue(pickUp(player, crystal).contains("[g5k] pickup: cancelled") && player.m_20148_().equals(hunt.current().holder()), "crystal not held");
            // Moves the hunt's clock 11 s ahead, past the 10 hold seconds, so the next tick
            // declares the holder the winner. finally resets it with -1.
            hunt.paraTeste(System.currentTimeMillis() + 11_000L, null);
            Boot.run("tick 20");
            assertEquals("won", hunt.current().status());
        } finally {
            hunt.paraTeste(-1L, null);
        }
    }
}
