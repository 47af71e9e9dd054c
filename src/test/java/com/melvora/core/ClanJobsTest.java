/*
 * Drives a simulated server through Boot with players' chat commands, operator commands and
 * client-side screen steps. Each test then checks chat lines, the core's clan and power services,
 * or the JSON projection held by a player's active menu session. The helpers take two paths.
 * press, clickOn and at act on the drawn screen as a player would. ui instead encodes, decodes and
 * handles menu packets directly, and opens an overview session first when none is active. Each
 * test uses its own player names, clan names and tags, and places cores at different x
 * coordinates.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.api.ui.UiSession;
import com.melvora.core.network.UiSessionPackets;
import com.melvora.core.server.ChampionsCoreServer;
import host.Host;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** Start and lifecycle, clans, membership, roles, cooldown admin, truces, core protection and clan power. */
class ClanJobsTest {
    /**
     * Sequence number shared by every ui call across all tests. ui pre-increments it, so the first
     * action sent carries 1 and each later action a higher number.
     */
    private static long sequence;

    @Test
    void loadsContentOpensChannelsAndRunsTheServerLifecycle() throws Exception {
        // core() calls Boot.start before reading the server singleton, which is why isRunning can
        // be asserted straight after.
        ChampionsCoreServer server = core();
        assertTrue(ChampionsCoreServer.isRunning());
        // The deferred block registration must resolve to the object the Forge block registry
        // holds under championscore:base_core.
        assertEquals(com.melvora.core.common.CoreBlocks.BASE_CORE.get(),
                net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(new ResourceLocation("championscore", "base_core")));
        // Each get() throws if its registration never happened. These lines therefore prove that
        // the block entity, item, corpse entity and menu, creative tab and builder channel all
        // exist.
        assertNotNull(com.melvora.core.common.CoreBlocks.BASE_CORE_BE.get());
        assertNotNull(com.melvora.core.common.CoreBlocks.BASE_CORE_ITEM.get());
        assertNotNull(com.melvora.core.common.CoreEntities.CORPSE.get());
        assertNotNull(com.melvora.core.common.CoreMenus.CORPSE.get());
        assertNotNull(com.melvora.core.common.CoreCreativeTabs.CHAMPIONS.get());
        assertNotNull(com.melvora.core.builder.BuilderNetwork.channel());
        // The network channel carries the login sync to the new player.
        assertTrue(Boot.run("login g1s1").contains("[g1s1] packet: TerritoryPacket"));
        // Starting the server is expected to have written these four config files under the run
        // directory's config/championscore folder.
        java.nio.file.Path config = Host.runDir.resolve("config").resolve("championscore");
        for (String file : List.of("core.json", "recrutamento.json", "pause_menu.json", "personagens.json")) {
            // The file name is the failure message, so a missing config file names itself.
            assertTrue(java.nio.file.Files.isRegularFile(config.resolve(file)), file);
        }
        // The SQLite database lives under the run directory's championscore/data folder, apart
        // from the config files.
        assertTrue(java.nio.file.Files.isRegularFile(Host.runDir.resolve("championscore/data/championscore.db")));
        // The logical tick is read before and after five host ticks. Only a strict increase is
        // checked, not an exact step of five.
        long before = server.logicalTick();
        Boot.run("tick 5");
        assertTrue(server.logicalTick() > before, "the server tick does not reach the core clock");

        // A run of the program that ticks 40 times and quits: stopping checkpoints the logical clock into the database.
        java.nio.file.Path run = java.nio.file.Files.createTempDirectory("championscore-lifecycle");
        // A child JVM runs the launcher over a fresh temporary run directory, so its database is
        // separate from the one the other tests share. runLauncher fails unless that process exits
        // with 0.
        runLauncher(run, "tick 40", "quit");
        // The child's database is opened over JDBC only after the process has exited, so the row
        // read is what the stopped program left behind.
        try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + run.resolve("championscore/data/championscore.db"));
             java.sql.ResultSet row = db.createStatement().executeQuery("SELECT payload FROM documents WHERE type='core_clock'")) {
            assertTrue(row.next());
            // The check is at least, not equal: the stored tick may exceed the 40 ticks fed in.
            assertTrue(JsonParser.parseString(row.getString(1)).getAsJsonObject().get("tick").getAsLong() >= 40, row.getString(1));
        }
    }

    @Test
    void dissolvesByCommandAndFoundsAndDissolvesThroughTheMenuWithItsToken() {
        // Dissolving by command clears the owner's clan. A second dissolve then finds no clan and
        // answers NOT_FOUND.
        Boot.run("login g1a", "g1a /championscore clan create Gone1 GN1");
        assertEquals(List.of("[g1a] message: SUCCESS"), Boot.messages("g1a /championscore clan dissolve"));
        assertNull(clanOf("g1a"));
        assertEquals(List.of("[g1a] message: NOT_FOUND"), Boot.messages("g1a /championscore clan dissolve"));

        // The steps in this block name no player; they act through the player given to
        // Boot.asClient.
        Boot.asClient("g1b", () -> {
            // The hub's create-clan form: K, Create clan, the name and tag typed in their fields, Create clan.
            Boot.run("key key.championscore.open");
            clickOn("Create clan");
            clickOn("Clan name");
            Boot.run("type Menu1");
            clickOn("Tag");
            Boot.run("type MN1");
            clickOn("Create clan");
            // Two ticks let the server handle the create action before its reply is read from the
            // projection.
            Boot.run("tick 2");
            JsonObject created = projection("g1b");
            assertEquals("SUCCESS", ack(created));
            assertEquals("Menu1", created.getAsJsonObject("clan").get("name").getAsString());
            // The destructive token comes from the projection sent after founding. A dissolve
            // carrying any other string is denied and the clan remains.
            String token = created.get("destructiveNonce").getAsString();
            assertEquals("DENIED", ack(ui("g1b", CoreMenuProtocol.CLAN_DISSOLVE, "not-the-token")));
            assertNotNull(clanOf("g1b"));
            assertEquals("SUCCESS", ack(ui("g1b", CoreMenuProtocol.CLAN_DISSOLVE, token)));
            assertNull(clanOf("g1b"));
            // The owner who dissolved waits out the rejoin cooldown before founding again.
            assertEquals("CLAN_COOLDOWN", ack(ui("g1b", CoreMenuProtocol.CLAN_CREATE, "Menu3", "MN3")));
        });
    }

    @Test
    void membersAreInvitedJoinLeaveAndAreKickedAndTheRejoinCooldownIsNoticed() {
        // Joining takes the clan's UUID as its argument, not the name or tag.
        Boot.run("login g1c", "login g1d", "login g1e", "g1c /championscore clan create Host1 HS1");
        UUID clan = clanOf("g1c");
        assertEquals(List.of("[g1c] message: SUCCESS"), Boot.messages("g1c /championscore clan invite g1d"));
        assertEquals(List.of("[g1d] message: SUCCESS"), Boot.messages("g1d /championscore clan join " + clan));
        assertEquals(clan, clanOf("g1d"));
        // The owner is refused leaving its own clan with INVALID_STATE, while a plain member
        // leaves freely.
        assertEquals(List.of("[g1c] message: INVALID_STATE"), Boot.messages("g1c /championscore clan leave"));
        assertEquals(List.of("[g1d] message: SUCCESS"), Boot.messages("g1d /championscore clan leave"));
        assertNull(clanOf("g1d"));
        // Leaving starts the rejoin cooldown: the player is told how long it lasts along with the refusal.
        List<String> refused = Boot.messages("g1d /championscore clan create Solo1 SL1");
        // Only the second line is matched exactly, because the first carries the remaining time,
        // which varies.
        assertEquals(2, refused.size(), refused.toString());
        assertEquals("[g1d] message: CLAN_COOLDOWN", refused.get(1));

        assertEquals(List.of("[g1c] message: SUCCESS"), Boot.messages("g1c /championscore clan invite g1e"));
        assertEquals(List.of("[g1e] message: SUCCESS"), Boot.messages("g1e /championscore clan join " + clan));
        // A plain member cannot kick the owner. The owner's kick succeeds and leaves the kicked
        // member with no clan.
        assertEquals(List.of("[g1e] message: NO_PERMISSION"), Boot.messages("g1e /championscore clan kick g1c"));
        assertEquals(List.of("[g1c] message: SUCCESS"), Boot.messages("g1c /championscore clan kick g1e"));
        assertNull(clanOf("g1e"));
        // A join argument that is not a UUID is refused as INVALID.
        assertEquals(List.of("[g1e] message: INVALID"), Boot.messages("g1e /championscore clan join not-a-uuid"));
    }

    @Test
    void theMenuInvitesAcceptsDeclinesTransfersKicksAndLeaves() {
        // g1f founds and owns the clan, and g1h and g1i are invited by command. g1g is invited
        // later through the menu, and g1i joins at once by command.
        Boot.run("login g1f", "login g1g", "login g1h", "login g1i", "g1f /championscore clan create Menu2 MN2",
                "g1f /championscore clan invite g1h", "g1f /championscore clan invite g1i");
        UUID clan = clanOf("g1f");
        Boot.run("g1i /championscore clan join " + clan);
        // The core at x 21000 is what the core-bound menu needs for the transfer and kick below.
        placeCore("g1f", 21000, 0);
        // The invited player accepts in the hub: K, Clan, Invitations, Accept.
        Boot.asClient("g1h", () -> {
            // A step with ↓ turns the wheel over the first text until the second text shows, and
            // the following step clicks it.
            press("key key.championscore.open", "Clan", "Invitations (1)", "Create a clan ↓ Accept", "Accept");
            assertEquals("SUCCESS", answer("g1h", CoreMenuProtocol.CLAN_ACCEPT));
        });
        // Transfer and kick need the player at the clan's core, in the menu the core opens; no screen offers them elsewhere.
        assertEquals("DENIED", ack(ui("g1f", CoreMenuProtocol.CLAN_TRANSFER, "g1h")));
        Boot.asClient("g1f", () -> {
            // answer waits ten ticks and fails unless the projection acknowledges exactly this
            // action, so a stale reply cannot pass.
            press("key key.championscore.open", "Clan", "Invite", "▼", "type g1g", "key enter", "Invite");
            assertEquals("SUCCESS", answer("g1f", CoreMenuProtocol.CLAN_INVITE));
            openCoreMenu("g1f");
            // Transfer is picked through the member search in the core menu and confirmed with
            // Yes. Afterwards the clan snapshot names the invited member as owner.
            press("Clan", "Search", "type g1h", "Manage", "Custom role ↓ Make owner", "Make owner", "Yes");
            assertEquals("SUCCESS", answer("g1f", CoreMenuProtocol.CLAN_TRANSFER));
            assertEquals(id("g1h"), core().clans().snapshot(clan).owner());
            // No longer the owner, g1f can now leave, unlike the refused owner in the command
            // test.
            press("Settings", "Leave clan", "Yes");
            assertEquals("SUCCESS", answer("g1f", CoreMenuProtocol.CLAN_LEAVE));
        });
        Boot.asClient("g1g", () -> {
            press("key key.championscore.open", "Clan", "Invitations (1)", "Create a clan ↓ Decline", "Decline");
            assertEquals("SUCCESS", answer("g1g", CoreMenuProtocol.CLAN_DECLINE));
            // Declining removes the invitation, so the projection's invites array is empty.
            assertEquals(0, projection("g1g").getAsJsonArray("invites").size());
        });
        Boot.run("login g1g");
        Boot.asClient("g1h", () -> {
            openCoreMenu("g1h");
            // g1g declined this clan, which may not invite g1g again for a while.
            press("Clan", "Invite", "▼", "type g1g", "key enter", "Invite");
            assertEquals("DECLINED_RECENTLY", answer("g1h", CoreMenuProtocol.CLAN_INVITE));
            press("Search", "type g1i", "Manage", "Custom role ↓ Kick", "Kick", "Yes");
            assertEquals("SUCCESS", answer("g1h", CoreMenuProtocol.CLAN_KICK));
        });
        // g1f left, g1i was kicked and g1g never joined, so only the new owner g1h remains.
        assertEquals(List.of(id("g1h")), List.copyOf(core().clans().memberIds(clan)));
    }

    @Test
    void theCoreMenuSetsRolesCustomRolesPermissionsTagsAndCustomisesTheClan() {
        // g1k joins as a plain member so that its custom-role attempt can be refused for lacking
        // permission.
        Boot.run("login g1j", "login g1k", "g1j /championscore clan create Role1 RL1", "g1j /championscore clan invite g1k");
        UUID clan = clanOf("g1j");
        Boot.run("g1k /championscore clan join " + clan);
        placeCore("g1j", 22000, 0);
        openCoreMenu("g1k");
        assertEquals("NO_PERMISSION", ack(ui("g1k", CoreMenuProtocol.CLAN_CUSTOM_ROLE, "rogue")));
        Boot.asClient("g1j", () -> {
            openCoreMenu("g1j");
            press("Clan", "Roles", "New role", "Role name", "type Builder", "Create role");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_CUSTOM_ROLE));
            press("Roles", "New role", "Role name", "type builder", "Create role");
            // Role names clash regardless of case: creating Builder stores it as builder, so
            // builder is ALREADY_EXISTS, and later steps refer to the role by that stored form.
            assertEquals("ALREADY_EXISTS", answer("g1j", CoreMenuProtocol.CLAN_CUSTOM_ROLE));
            press("Roles", "New role ↓ Edit role: builder", "Edit role: builder", "Choose what this role can do. ↓ ○ Declare sieges",
                    "○ Declare sieges", "Save permissions");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_PERMISSION));
            press("Roles", "Role tags", "▼", "type builder", "key enter", "Role tag", "type BLD", "Save tag");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_ROLE_TAG));
            press("Roles", "New role ↓ Members", "Members", "g1k · None", "Custom role ↓ Make recruiter", "Make recruiter");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_MEMBER_RECRUIT));
            // The recruiter grant is also confirmed on the clan service, not only through the ack.
            assertTrue(core().clans().canRecruit(clan, id("g1k")));
            // The member's dialog saves its native role (the first ▼), custom role and restrictions at once.
            press("Roles", "New role ↓ Members", "Members", "g1k · None", "Member", "type officer", "key enter", "None", "type builder", "key enter", "Custom role ↓ ○ Break blocks: restricted",
                    "○ Break blocks: restricted", "Save member");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_ROLE));
            // The owner's own dialog restricts the owner at once.
            press("Roles", "New role ↓ Members", "Members", "g1j · None", "Break blocks: inherited");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_MEMBER_DENIED));
            JsonObject role = projection("g1j").getAsJsonArray("customRoles").get(0).getAsJsonObject();
            // Name, tag and member count are joined into one string. builder|BLD|1 means the role
            // has tag BLD and exactly one holder, g1k.
            assertEquals("builder|BLD|1", role.get("name").getAsString() + "|" + role.get("tag").getAsString() + "|" + role.get("members").getAsLong());
            assertTrue(role.getAsJsonArray("permissions").toString().contains("siege.declare"), role.toString());
            assertEquals(com.melvora.core.api.model.ClanRole.OFFICER, core().clans().snapshot(clan).members().get(id("g1k")));
            // The member and the owner now each have exactly core.break denied; the owner got it
            // through its own dialog.
            assertEquals(java.util.Set.of("core.break"), core().clans().memberDenied(clan, id("g1k")));
            assertEquals(java.util.Set.of("core.break"), core().clans().memberDenied(clan, id("g1j")));
            // The chat prefix puts the clan tag first, then the custom role's tag.
            assertEquals("[RL1] [BLD]", core().clans().tagPrefixOfPlayer(id("g1k")));
            // No screen sends clan_assign_custom_role (the member's dialog saves the custom role with clan_role), nor these
            // refusals (the owner's dialog offers no role; deleting a role always names a replacement): they are sent
            // straight, in a menu of their own, and the core opens a fresh one for the screen after.
            openCoreMenu("g1j");
            // Giving the role to the owner itself succeeds, and the owner's prefix gains the role
            // tag as well.
            assertEquals("SUCCESS", ack(ui("g1j", CoreMenuProtocol.CLAN_ASSIGN_CUSTOM_ROLE, "g1j", "builder")));
            assertEquals("[RL1] [BLD]", core().clans().tagPrefixOfPlayer(id("g1j")));
            assertEquals("INVALID_STATE", ack(ui("g1j", CoreMenuProtocol.CLAN_ROLE, "g1j", "member")));
            assertEquals("INVALID_STATE", ack(ui("g1j", CoreMenuProtocol.CLAN_DELETE_ROLE, "builder", "")));
            openCoreMenu("g1j");
            press("Clan", "Roles", "New role ↓ Edit role: builder", "Edit role: builder", "Choose what this role can do. ↓ Delete role",
                    "Delete role", "Delete role", "Yes");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_DELETE_ROLE));
            // Deleting the only custom role leaves the clan's definitions an empty map.
            assertEquals(java.util.Map.of(), core().clans().customRoleDefinitions(clan));
            // These edits turn Role1 and RL1 into Hole1 and HL1, which the assertion after the
            // block confirms.
            press("Settings", "Role1", "key backspace", "type H", "RL1", "key backspace", "type H", "Clan name ↓ Save changes", "Save changes");
            assertEquals("SUCCESS", answer("g1j", CoreMenuProtocol.CLAN_CUSTOMIZE));
        });
        assertEquals("Hole1/HL1", core().clans().snapshot(clan).name() + "/" + core().clans().snapshot(clan).tag());
    }

    @Test
    void operatorsSeeAndClearClanCooldownsAndReloadTheirSettings() throws Exception {
        // g1n is the operator. g1l joins and leaves at once to start a rejoin cooldown, and g1m is
        // never opped.
        Boot.run("login g1l", "login g1m", "login g1n", "op g1n", "g1n /championscore clan create Cool1 CL1", "g1n /championscore clan invite g1l");
        Boot.run("g1l /championscore clan join " + clanOf("g1n"), "g1l /championscore clan leave");
        // An admin cooldown command from a non-operator yields no cooldown listing.
        assertFalse(Boot.messages("g1m /championscore clan admin cooldown g1l").stream().anyMatch(line -> line.contains("Cooldowns")));
        List<String> seen = Boot.messages("g1n /championscore clan admin cooldown g1l ver");
        // The ver subcommand's first line reports that g1l's joining or founding is still blocked.
        assertTrue(seen.get(0).contains("Entrar/criar clã: bloqueado por mais"), seen.toString());
        List<String> cleared = Boot.messages("g1n /championscore clan admin cooldown g1l limpar");
        assertEquals(2, cleared.size(), cleared.toString()); // the player's notice and the operator's reply
        assertTrue(cleared.get(1).startsWith("[g1n] message: Cooldowns de clã de g1l liberados"), cleared.toString());
        // With the cooldown cleared, g1l founds a clan at once. Clearing again reports that there
        // was nothing to clear.
        assertEquals(List.of("[g1l] message: SUCCESS"), Boot.messages("g1l /championscore clan create Cool2 CL2"));
        assertEquals(List.of("[g1n] message: g1l não tinha cooldown de clã ativo."), Boot.messages("g1n /championscore clan admin cooldown g1l limpar"));

        // Reloading picks up core.json: with the cooldown after a kick switched on, a kicked member has to wait.
        java.nio.file.Path file = Host.runDir.resolve("config/championscore/core.json");
        // The original text is kept so the finally block restores it and reloads, giving later
        // tests the default setting back.
        String original = java.nio.file.Files.readString(file);
        try {
            // This relies on the generated core.json holding the key with exactly this spacing and
            // a false value.
            java.nio.file.Files.writeString(file, original.replace("\"clanRejoinCooldownAfterKick\": false", "\"clanRejoinCooldownAfterKick\": true"));
            // The reload reply echoes the setting's new value, showing that the file was read
            // again.
            assertTrue(Boot.messages("g1n /championscore clan admin recarregar").get(0).contains("clanRejoinCooldownAfterKick=true"));
            Boot.run("g1n /championscore clan invite g1m", "g1m /championscore clan join " + clanOf("g1n"), "g1n /championscore clan kick g1m");
            // contains, not equals, because the refusal arrives with a cooldown notice line as
            // seen earlier.
            assertTrue(Boot.messages("g1m /championscore clan create Cool3 CL3").contains("[g1m] message: CLAN_COOLDOWN"));
        } finally {
            java.nio.file.Files.writeString(file, original);
            Boot.run("g1n /championscore clan admin recarregar");
        }
    }

    @Test
    void operatorsAddCheckListReleaseAndRemoveTruces() {
        // g1p is the operator and owns Truce1 with member g1r. g1q owns Truce2 and is never opped.
        Boot.run("login g1p", "login g1q", "login g1r", "op g1p", "g1p /championscore clan create Truce1 TR1",
                "g1q /championscore clan create Truce2 TR2", "g1p /championscore clan invite g1r");
        Boot.run("g1r /championscore clan join " + clanOf("g1p"));
        // A truce command from a non-operator produces no truce message.
        assertTrue(Boot.messages("g1q /championscore truce add TR1 TR2").stream().noneMatch(line -> line.contains("Trégua")));
        // The trailing word pacto is the truce's reason, which the list shows at the end of its
        // line.
        List<String> added = Boot.messages("g1p /championscore truce add TR1 TR2 pacto");
        assertTrue(added.contains("[g1p] message: Trégua criada entre [TR1] Truce1 e [TR2] Truce2: nenhum dos dois pode dar siege no outro."), added.toString());
        assertTrue(added.stream().anyMatch(line -> line.startsWith("[g1q] message: ")), "the other clan was not told: " + added);
        // Adding the same pair in reverse order is refused, so a truce pair has no order.
        assertEquals(List.of("[g1p] message: Já existe trégua entre [TR2] Truce2 e [TR1] Truce1."), Boot.messages("g1p /championscore truce add TR2 TR1"));
        // TR1 and Truce1 resolve to the same clan, so a truce needs two different clans.
        assertEquals(List.of("[g1p] message: Uma trégua precisa de dois clãs diferentes."), Boot.messages("g1p /championscore truce add TR1 Truce1"));
        String list = Boot.messages("g1p /championscore truce list").get(0);
        // The regex allows either clan order and either 2 x 1 or 1 x 2 players, since Truce1 has
        // two players and Truce2 one.
        assertTrue(list.matches("(?s).*\\n- \\[TR[12]\\] Truce[12] <-> \\[TR[12]\\] Truce[12] \\((2 x 1|1 x 2) jogadores\\) — pacto.*"), list);

        // A player who was in the truce keeps it into a new clan until released.
        Boot.run("g1p /championscore clan kick g1r", "g1r /championscore clan create Truce3 TR3");
        // The new clan TR3 is in truce with TR2 only through g1r, who kept the truce after the
        // kick.
        assertTrue(Boot.messages("g1p /championscore truce check TR3 TR2").get(0).startsWith("[g1p] message: Em trégua: [TR3] Truce3 e [TR2] Truce2 (jogadores da trégua"));
        // Release reports one truce left, and TR3 and TR2 are then no longer in truce.
        assertEquals(List.of("[g1p] message: g1r saiu de 1 trégua(s)."), Boot.messages("g1p /championscore truce release g1r"));
        assertEquals(List.of("[g1p] message: Sem trégua: [TR3] Truce3 e [TR2] Truce2."), Boot.messages("g1p /championscore truce check TR3 TR2"));
        // Removal names the clans in the reverse of the order they were added, and still finds the
        // truce.
        assertTrue(Boot.messages("g1p /championscore truce remove TR2 TR1").contains("[g1p] message: Trégua encerrada entre [TR2] Truce2 e [TR1] Truce1."));
        assertEquals(List.of("[g1p] message: Sem trégua: [TR1] Truce1 e [TR2] Truce2."), Boot.messages("g1p /championscore truce check TR1 TR2"));
    }

    @Test
    void operatorsProtectACoreCheckListAndRemoveIt() {
        // Protection needs a placed Core, so the add is refused before placing.
        Boot.run("login g1s", "login g1t", "op g1s", "g1s /championscore clan create Prot1 PR1");
        assertEquals(List.of("[g1s] message: [PR1] Prot1 não tem Core."), Boot.messages("g1s /championscore protection add PR1 2"));
        placeCore("g1s", 23000, 0);
        // An add from a non-operator makes no message naming the clan.
        assertTrue(Boot.messages("g1t /championscore protection add PR1 2").stream().noneMatch(line -> line.contains("Prot1")));
        // Adding 2 gives two hours. The regex also takes 1h 59min, since time passes before the
        // reply is formatted.
        assertTrue(Boot.messages("g1s /championscore protection add PR1 2").get(0).matches("\\[g1s\\] message: Proteção do Core de \\[PR1\\] Prot1: (1h 59min|2h 0min) restantes\\."));
        // check accepts the clan's UUID as well as its tag, and ends with the clan's power.
        assertTrue(Boot.messages("g1s /championscore protection check " + clanOf("g1s")).get(0)
                .matches("\\[g1s\\] message: \\[PR1\\] Prot1 protegido por mais (1h 59min|2h 0min)\\. Poder do clã: \\d+\\."));
        assertTrue(Boot.messages("g1s /championscore protection list").get(0).matches("(?s).*\n- \\[PR1\\] Prot1: (1h 59min|2h 0min).*"));
        // The clan is named here by its name rather than its tag. A post-siege shield is a
        // separate state, and none exists here.
        assertEquals(List.of("[g1s] message: [PR1] Prot1 não tem escudo pós-cerco."), Boot.messages("g1s /championscore protection removeshield Prot1"));
        assertEquals(List.of("[g1s] message: Proteção do Core removida de [PR1] Prot1."), Boot.messages("g1s /championscore protection remove PR1"));
        // A second remove finds no Core protection to remove.
        assertEquals(List.of("[g1s] message: [PR1] Prot1 não tem proteção do Core."), Boot.messages("g1s /championscore protection remove PR1"));
        assertTrue(Boot.messages("g1s /championscore protection check PR1").get(0).startsWith("[g1s] message: [PR1] Prot1 sem proteção do Core."));
    }

    @Test
    void clanPowerFollowsMembersAcrossLoginMembershipAndLogout() {
        // Power level per player name. The provider reads this map on each summary, so the later
        // put changes what logout records.
        java.util.Map<String, Long> levels = new java.util.concurrent.ConcurrentHashMap<>(java.util.Map.of("g1u", 1500L, "g1v", 700L));
        // Only summarizeLive does work here: capture returns an empty tag, and restore and blank
        // do nothing.
        com.melvora.core.api.character.CharacterDataProvider provider = new com.melvora.core.api.character.CharacterDataProvider() {
            public String id() { return "g1-power"; }
            public net.minecraft.nbt.CompoundTag capture(ServerPlayer player) { return new net.minecraft.nbt.CompoundTag(); }
            public void restore(ServerPlayer player, net.minecraft.nbt.CompoundTag state) { }
            public void blank(ServerPlayer player) { }
            public void summarizeLive(ServerPlayer player, com.melvora.core.api.character.CharacterSummary.Builder out) {
                // Players missing from the map report no power level.
                Long level = levels.get(player.m_36316_().getName());
                if (level != null) out.powerLevel(level);
            }
        };
        // core() runs first so the server exists before the provider is registered.
        core();
        com.melvora.core.api.character.ChampionsCharacterApi.registerProvider(provider);
        try {
            Boot.run("login g1u", "login g1v", "op g1u");
            // Login records the provider's 1500 as g1u's power.
            assertEquals(1500L, core().power().playerPower(id("g1u")), "login did not record the player's power");
            Boot.run("g1u /championscore clan create Power1 PW1", "g1u /championscore clan invite g1v");
            UUID clan = clanOf("g1u");
            Boot.run("g1v /championscore clan join " + clan, "g1v /championscore clan leave");
            // The membership events keep the power roster: the member who left is remembered and still counts.
            assertEquals(java.util.Set.of(id("g1v")), core().power().departedMembers(clan));
            // 2.20K is 1500 from the owner plus 700 from the member who left, so departed members
            // still add to clan power.
            assertTrue(Boot.messages("g1u /championscore protection check PW1").get(0).endsWith("Poder do clã: 2.20K."));
            levels.put("g1u", 3000L);
            // Posting the logout event directly makes the core read the level again, which is now
            // 3000.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player("g1u")));
            assertEquals(3000L, core().power().playerPower(id("g1u")), "logout did not refresh the player's power");
        } finally {
            // Unregistering in finally keeps this provider from feeding levels into other tests.
            com.melvora.core.api.character.ChampionsCharacterApi.unregisterProvider("g1-power");
        }
    }

    /**
     * Starts host.Launcher in a child JVM using this JVM's java binary and class path, with the
     * given run directory. It writes the lines to the child's standard input and fails with the
     * child's combined output unless the exit code is 0.
     */
    private static void runLauncher(java.nio.file.Path run, String... lines) throws Exception {
        // The class path this test runs with (a launcher may keep it in its own class loader rather than java.class.path).
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // Walks the loader chain up to null and appends the URLs of each URLClassLoader; other
        // loaders add nothing.
        for (ClassLoader loader = ClanJobsTest.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (!(loader instanceof java.net.URLClassLoader urls)) continue;
            // toURI and Path.of turn file URLs into plain file-system paths, so escaped characters
            // in URLs become usable entries.
            for (java.net.URL url : urls.getURLs()) classPath.append(java.io.File.pathSeparator).append(java.nio.file.Path.of(url.toURI()));
        }
        Process process = new ProcessBuilder(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath.toString(), "host.Launcher", "--run", run.toString())
                .redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing standard input gives the child end of input after the last line.
        process.getOutputStream().close();
        // All output is read before waitFor, so the child is not left blocked on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    /**
     * A player's steps on the open screen: "type ..." and "key ..." lines as they are,
     * "A ↓ B" turns the wheel over the text A, a notch at a time, until the text B shows where A was, and any other step clicks its text.
     */
    private static void press(String... steps) {
        for (String step : steps) {
            // Splitting on the arrow with its surrounding spaces gives exactly two parts for a
            // scroll step.
            String[] scroll = step.split(" ↓ ");
            // type and key steps are checked first, so they are passed on as they are even if they
            // contain an arrow.
            if (step.startsWith("type ") || step.startsWith("key ")) Boot.run(step);
            else if (scroll.length == 2) {
                // The wheel turns at the position where the first text was last drawn.
                int[] over = at(scroll[0]);
                Boot.scrollTo(over[0], over[1], scroll[1]);
            } else clickOn(step);
        }
    }

    /** Clicks the open screen on the last text drawn exactly so, as a player clicks what it sees. */
    private static void clickOn(String text) {
        // The 250 ms wait lets fades and scrolling settle before the text is located.
        Boot.run("wait 250");
        // Boot.clickOn gives the command line that Boot.run then executes.
        Boot.run(Boot.clickOn(text));
    }

    /** Where the last text drawn exactly so is, once the screen's fades and scrolling have played. */
    private static int[] at(String text) {
        Boot.run("wait 250");
        int[] at = Boot.drawnAt(text);
        // On failure the message includes the launcher's current screen, showing what was drawn
        // instead.
        assertNotNull(at, text + " is not on the screen: " + host.Launcher.screen());
        return at;
    }

    /** The server's answer to the player's menu action, once the server has ticked on (failing if the menu sent none or another). */
    private static String answer(String name, ResourceLocation action) {
        // Ten ticks let the server handle the action and update the projection before it is read.
        Boot.run("tick 10");
        JsonObject answer = projection(name);
        // The ackAction must be this action's id, so an acknowledgement of an earlier action is
        // not taken for this one.
        assertEquals(action.toString(), answer.get("ackAction").getAsString());
        return ack(answer);
    }

    private static ChampionsCoreServer core() {
        // Boot.start is called on every use, so any helper can be the first one to need the
        // server.
        Boot.start();
        return ChampionsCoreServer.get();
    }

    private static ServerPlayer player(String name) {
        ServerPlayer online = Host.server.m_6846_().m_11255_(name);
        // A name the lookup does not find is passed to host.Launcher.login, so helpers can name
        // players a test never logged in.
        return online != null ? online : host.Launcher.login(name);
    }

    private static UUID id(String name) {
        return player(name).m_20148_();
    }

    private static UUID clanOf(String name) {
        // Null when the player has no clan; tests rely on this after leave, kick or dissolve.
        return core().clans().clanOf(id(name));
    }

    /** A client packet as the client sends it: encoded, decoded and handed to its handler with the sender set. */
    private static <M> void send(String sender, M message, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // The round trip through a buffer runs the message's real encoder and decoder, not just
        // its handler.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        encoder.accept(message, buffer);
        // The context marks the packet as client to server and carries the named player as its
        // sender.
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player(sender));
        handler.accept(decoder.apply(buffer), () -> context);
    }

    /** Runs one core-menu action as the player (opening the overview first) and returns the projection sent back. */
    private static JsonObject ui(String name, ResourceLocation action, String... fields) {
        ServerPlayer player = player(name);
        // An overview is opened only when no session is active, so an open core menu session is
        // reused and keeps its physical access.
        if (core().uiSessions().active(player) == null) {
            send(name, new UiSessionPackets.OpenRequestC2S(CoreMenuProtocol.OVERVIEW), UiSessionPackets.OpenRequestC2S::encode,
                    UiSessionPackets.OpenRequestC2S::decode, UiSessionPackets.OpenRequestC2S::handle);
        }
        UiSession session = core().uiSessions().active(player);
        assertNotNull(session, "overview did not open for " + name);
        // Ten ticks pass before the action is sent, giving the opened session time to settle.
        Boot.run("tick 10");
        // Fields are joined with the protocol's separator into one UTF-8 payload; with no fields
        // the payload is empty.
        byte[] payload = String.join(CoreMenuProtocol.FIELD_SEPARATOR, fields).getBytes(StandardCharsets.UTF_8);
        send(name, new UiSessionPackets.ActionC2S(session.id(), action, ++sequence, payload), UiSessionPackets.ActionC2S::encode,
                UiSessionPackets.ActionC2S::decode, UiSessionPackets.ActionC2S::handle);
        // The projection is read right after handling, without ticking, so it shows whatever the
        // session holds at that moment.
        return projection(name);
    }

    /** Moves the player to (x, 64, z), where its clan's core is placed with `core place`. */
    private static void placeCore(String owner, int x, int z) {
        // Adding 0.5 stands the player in the middle of the block.
        Boot.run(owner + " tp " + (x + 0.5) + " 64 " + (z + 0.5));
        // Only message lines are kept, and exactly one SUCCESS line must remain. The owner is
        // opped in the same run before placing.
        assertEquals(List.of("[" + owner + "] message: SUCCESS"), Boot.run("op " + owner, owner + " /championscore core place").stream()
                .filter(line -> line.contains("] message: ")).toList());
    }

    /** The player walks to its clan's core and right-clicks it, which opens the core-bound menu. */
    private static void openCoreMenu(String name) {
        // The core is found through the player's clan, so the player must already belong to a clan
        // with a placed core.
        net.minecraft.core.BlockPos at = core().cores().findForClan(clanOf(name)).position;
        Boot.run(name + " walk " + (at.m_123341_() + 0.5) + " " + at.m_123342_() + " " + (at.m_123343_() + 0.5));
        Boot.run(name + " use " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
        // A true physicalAccess in the projection is what confirms that the core menu opened.
        assertTrue(projection(name).get("physicalAccess").getAsBoolean(), "the core menu did not open for " + name);
    }

    private static JsonObject projection(String name) {
        // Needs an active session for the player; the payload is the UTF-8 JSON text of the latest
        // projection.
        return JsonParser.parseString(new String(core().uiSessions().active(player(name)).payload(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String ack(JsonObject projection) {
        // The status is a code such as SUCCESS, DENIED or NO_PERMISSION, read from the
        // projection's ackStatus field.
        return projection.get("ackStatus").getAsString();
    }
}
