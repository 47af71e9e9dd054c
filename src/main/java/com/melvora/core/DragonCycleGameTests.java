/*
 * One game test walks a managed dragon sphere through its whole custody path in
 * DragonCycleService. It installs a stub ChampionsDragonApi integration, saves a fresh
 * seven-position cycle, then has a fake player pick up an item entity tagged as ball 0. The test
 * then checks replay rejection, menu and container custody, refusal by hopper and Forge storage,
 * and release to the ground. Steps depend on order: later checks read inventory slot 0, which only
 * the pickup fills. The finally block restores the previous integration and saves an empty state
 * for the set, so no cycle outlives the test.
 */
package com.melvora.core;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.api.ChampionsDragonScriptApi;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.dragon.DragonCycle;
import com.melvora.core.server.dragon.DragonCycleService;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

@GameTestHolder(Reference.MOD_ID)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = Reference.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonCycleGameTests {
    private DragonCycleGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) { event.register(DragonCycleGameTests.class); }

    /**
     * Passes only through the call at the end of the method; any failed assertion throws first and
     * fails the test within the 100-tick limit.
     */
    @GameTest(templateNamespace = Reference.MOD_ID, template = "empty", timeoutTicks = 100)
    public static void authoritativePickupStorageAndReplay(GameTestHelper helper) {
        ChampionsCoreServer core = ChampionsCoreServer.get();
        DragonCycleService service = core.dragons();
        // A random profile id gives each run its own fake player, and clearing the inventory makes
        // slots 0 and 1 hold only what the test puts there.
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "DragonTest"));
        player.m_150109_().m_6211_();
        BlockPos origin = helper.m_177449_(new BlockPos(2, 2, 2));
        player.m_20248_(origin.m_123341_() + 0.5, origin.m_123342_(), origin.m_123343_() + 0.5);
        // Kept so the finally block can put back whatever integration was installed before.
        var previous = ChampionsDragonApi.integration();
        // Eight hex characters of a random UUID make a set id that repeated runs do not share; the
        // cleanup looks the cycle up by this id.
        String set = "test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // The stub accepts every eligibility check and reports every grant as applied, and radar
        // and presentation do nothing, so only the service's own custody logic is tested.
        ChampionsDragonApi.integration(new ChampionsDragonApi.Integration() {
            @Override public ItemStack sphere(String setId, int star) { return new ItemStack(Items.f_42587_); }
            @Override public void radar(ServerPlayer player, String setId, List<DragonCycle.Position> positions) {}
            @Override public void presentation(ServerPlayer player, String phase, DragonCycle.Ritual ritual, long finishAtMillis) {}
            @Override public String eligible(DragonCycle.Grant grant) { return "success"; }
            @Override public ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) { return ChampionsDragonApi.Delivery.APPLIED; }
        });
        try {
            var base = DragonCycle.Config.earth();
            // Takes zone and wishes from the earth preset but binds the cycle to this set and to
            // the test level's dimension.
            var config = new DragonCycle.Config(
                set, helper.m_177100_().m_46472_().m_135782_().toString(), base.zone(),
                20, 1_000L, 1_000L, 1_000L, 1_000L, 8.0D, false, false, base.wishes());
            // Seven positions, one block apart along x from the origin.
            var positions = IntStream.range(0, 7)
                .mapToObj(i -> new DragonCycle.Position(config.dimension(), origin.m_123341_() + i, origin.m_123342_(), origin.m_123343_()))
                .toList();
            var cycle = DragonCycle.start(DragonCycle.State.empty(config), positions, System.currentTimeMillis());
            // Saved before the pickup so the service can resolve the ball by set and token.
            service.repository().save(cycle, "gametest", "start");
            var ball = cycle.balls().get(0);
            ItemStack stack = new ItemStack(Items.f_42587_);
            // The tag copies the cycle id and ball token, and the entity UUID is set to the same
            // token, so the entity matches ball 0.
            var marker = new CompoundTag();
            marker.m_128362_("cycle", cycle.id()); marker.m_128362_("token", ball.token());
            marker.m_128359_("set", set); marker.m_128405_("star", 1);
            stack.m_41784_().m_128365_("ChampionsDragonBall", marker);
            ItemEntity entity = new ItemEntity(helper.m_177100_(), origin.m_123341_(), origin.m_123342_(), origin.m_123343_(), stack);
            entity.m_20084_(ball.token());
            helper.m_246336_(service.pickup(player, entity), "Managed pickup was not intercepted");
            helper.m_246336_(service.carrying(player), "Custody not assigned");
            helper.m_246336_(player.m_150109_().m_8020_(0).m_41613_() == 1, "Unique item missing");
            helper.m_246336_(!ChampionsDragonScriptApi.canStoreExternally(player.m_150109_().m_8020_(0)),
                "External escrow accepted a managed sphere");
            helper.m_246336_(ChampionsDragonScriptApi.canStoreExternally(new ItemStack(Items.f_41905_)),
                "External escrow blocked an ordinary item");
            // A copy of the same stack with the same UUID; a second pickup must leave slot 1 empty
            // instead of granting another sphere.
            ItemEntity replay = new ItemEntity(helper.m_177100_(), origin.m_123341_(), origin.m_123342_(), origin.m_123343_(), stack.m_41777_());
            replay.m_20084_(ball.token());
            service.pickup(player, replay);
            helper.m_246336_(player.m_150109_().m_8020_(1).m_41619_(), "Replay duplicated an item");
            helper.m_246336_(!service.menuAllowed(player, player.f_36095_, 1, 0, ClickType.PICKUP),
                "Crafting allowed a managed sphere");
            // The container goes one block below the origin and is remembered before any move, so
            // the service can attribute custody to that position.
            BlockPos chestAt = origin.m_7495_();
            helper.m_177100_().m_7731_(chestAt, Blocks.f_50618_.m_49966_(), 3);
            service.rememberContainer(player, chestAt);
            var barrel = (BarrelBlockEntity) helper.m_177100_().m_7702_(chestAt);
            var menu = ChestMenu.m_39237_(1, player.m_150109_(), barrel);
            // Moves the sphere from inventory slot 0 into container slot 0 and reports the menu
            // change, which should move the holder to a "container:" prefix.
            barrel.m_6836_(0, player.m_150109_().m_8016_(0));
            service.menuChanged(player, menu);
            helper.m_246336_(service.repository().get(set).balls().get(0).holder().startsWith("container:"),
                "Container custody not committed");
            // Moving it back and reporting again must return custody to the player.
            player.m_150109_().m_6836_(0, barrel.m_8016_(0));
            service.menuChanged(player, menu);
            helper.m_246336_(service.carrying(player), "Container retrieval lost custody");
            SimpleContainer automated = new SimpleContainer(9);
            // With no source and an empty nine-slot target, the call must return the sphere as
            // leftover and leave the target empty.
            var rejected = HopperBlockEntity.m_59326_(
                null, automated, player.m_150109_().m_8020_(0).m_41777_(), Direction.DOWN);
            helper.m_246336_(!rejected.m_41619_() && automated.m_7983_(), "Hopper automation accepted a managed sphere");
            ItemStackHandler forgeStorage = new ItemStackHandler(9);
            // Insertion is real rather than simulated, so a non-empty remainder and an empty slot
            // 0 both show refusal.
            helper.m_246336_(!forgeStorage.insertItem(0, player.m_150109_().m_8020_(0).m_41777_(), false).m_41619_()
                && forgeStorage.getStackInSlot(0).m_41619_(), "Forge storage accepted an automated sphere");
            InvWrapper wrapper = new InvWrapper(player.m_150109_());
            helper.m_246336_(wrapper.extractItem(0, 1, false).m_41619_(), "Forge pipe extracted a managed sphere");
            // After release the sphere must leave the inventory and the stored holder must become
            // "ground".
            service.release(player, false);
            helper.m_246336_(!service.carrying(player) && player.m_150109_().m_8020_(0).m_41619_(),
                "Release did not remove carried sphere");
            helper.m_246336_(service.repository().get(set).balls().get(0).holder().equals("ground"),
                "Release did not create recoverable cache");
            helper.m_177412_();
        } finally {
            // Runs even when an assertion failed; the lookup is null only if nothing was saved for
            // this set.
            var current = service.repository().get(set);
            if (current != null) service.repository().save(DragonCycle.State.empty(current.config()), "gametest", "cleanup");
            ChampionsDragonApi.integration(previous);
        }
    }
}
