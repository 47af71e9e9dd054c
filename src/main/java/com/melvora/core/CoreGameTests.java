/*
 * Holds two game tests, both registered through the same mod-bus event. The artifact test gives a
 * fake player a tagged item and scans it to get a reference. It then checks four things: a
 * reference taken before the item moved is refused, a fresh reference equips only once,
 * unequipping is refused while the inventory is full and the artifact stays stored, and the item
 * comes back unchanged once a slot is free. The block test places both core blocks and waits until
 * each one is present at its position.
 */
package com.melvora.core;

import com.melvora.core.api.ChampionsArtifactInventoryApi;
import com.melvora.core.common.CoreBlocks;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("championscore")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(
    modid = "championscore",
    bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class CoreGameTests {

    private CoreGameTests() {
    }

    @GameTest(
        templateNamespace = "championscore",
        template = "empty"
    )
    public static void artifactInventoryRejectsStaleItemsAndNeverDropsOnFullInventory(
        GameTestHelper helper
    ) {
        // The fixed UUID and name give the fake player the same identity on every run, so the
        // reset calls that follow act on that same player.
        FakePlayer player = FakePlayerFactory.get(
            helper.m_177100_(), new GameProfile(
                UUID.fromString("ac332f09-2dce-4620-a93f-f33614595c73"), "ArtifactTest"
            ));
        player.m_150109_().m_6211_();
        player.getPersistentData().m_128473_("PlayerPersisted");
        ItemStack item = new ItemStack(Items.f_42383_);
        item.m_41784_().m_128379_("artifact_test", true);
        // expected is taken before the item enters the inventory, so the final comparison catches
        // any change made while the artifact was stored.
        ItemStack expected = item.m_41777_();
        player.m_150109_().m_6836_(0, item);
        // The scan filters by item id and the "artifact_test" tag, and the supplier takes the
        // "reference" of the first match. If the scan finds nothing, get(0) on the empty array
        // throws and the test fails.
        Supplier<String> scan = () -> JsonParser.parseString(
            ChampionsArtifactInventoryApi.scan(player, "minecraft:iron_sword", "artifact_test")
        ).getAsJsonArray().get(0).getAsJsonObject().get("reference").getAsString();
        // This reference is taken before the move below, so it describes the item's old position.
        String old = scan.get();
        player.m_150109_().m_6836_(1, player.m_150109_().m_8016_(0));
        // Per the message, the item has moved since the old reference was taken, and equip must
        // report STALE_ITEM.
        helper.m_246336_(ChampionsArtifactInventoryApi.equip(player, old, "slot-1")
            .equals("STALE_ITEM"), "Moved item was accepted");
        String fresh = scan.get();
        helper.m_246336_(ChampionsArtifactInventoryApi.equip(player, fresh, "slot-1")
            .equals("SUCCESS"), "Equip failed");
        // The fresh reference has already been used to equip slot-1, so using it again for slot-2
        // must also report STALE_ITEM.
        helper.m_246336_(ChampionsArtifactInventoryApi.equip(player, fresh, "slot-2")
            .equals("STALE_ITEM"), "Duplicate ticket accepted");
        // Fills slots 0 through 35 with 64-item stacks so the returned artifact has nowhere to go.
        for (int i = 0; i < 36; i++) {
            player.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
        }
        helper.m_246336_(ChampionsArtifactInventoryApi.unequip(player, "slot-1")
            .equals("INVENTORY_FULL"), "Full inventory not protected");
        // The refused unequip must leave exactly one equipped artifact, showing that nothing was
        // dropped or lost.
        helper.m_246336_(ChampionsArtifactInventoryApi.equipped(player).size() == 1,
            "Stored artifact lost");
        player.m_150109_().m_6836_(3, ItemStack.f_41583_);
        helper.m_246336_(ChampionsArtifactInventoryApi.unequip(player, "slot-1")
            .equals("SUCCESS"), "Unequip failed");
        // After slot 3 is emptied, the artifact must reappear there and match expected exactly,
        // tag included.
        helper.m_246336_(ItemStack.m_41728_(expected, player.m_150109_().m_8020_(3)),
            "Artifact not returned intact");
        helper.m_177412_();
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(CoreGameTests.class);
    }

    @GameTest(
        templateNamespace = "championscore",
        template = "empty"
    )
    public static void registeredBlocksCanBePlaced(GameTestHelper helper) {
        // The blocks go at relative positions (1,1,1) and (2,1,1), and the check below looks up
        // each block type at the same coordinates.
        helper.m_177107_(1, 1, 1, CoreBlocks.BASE_CORE.get());
        helper.m_177107_(2, 1, 1, CoreBlocks.FUTURISTIC_ENERGY_CORE.get());

        helper.m_177361_(() -> {
            helper.m_177203_(CoreBlocks.BASE_CORE.get(), 1, 1, 1);
            helper.m_177203_(CoreBlocks.FUTURISTIC_ENERGY_CORE.get(), 2, 1, 1);
        });
    }
}
