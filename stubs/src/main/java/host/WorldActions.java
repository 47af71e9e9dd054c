// Stand-in for the host program (a Forge server and client): what the game does for a player's actions in the world and for the world's own changes.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * The launcher's lines for what players do in the world ({@code <name> give|use|hit|break|attack|interact|
 * interact-entity|die|drop|pickup|tp|walk|sneak|say|slot ...}) and for the world itself ({@code setblock}, {@code block},
 * {@code explode}, {@code piston}, {@code fluid}). Each posts the Forge event the game posts and, unless it is
 * cancelled, carries the action out on the stand-in world; a cancelled action prints {@code [<name>] <verb>: cancelled}.
 */
public final class WorldActions {
    private static final Set<String> VERBS = Set.of("give", "use", "hit", "break", "attack", "interact", "interact-entity",
        "die", "drop", "pickup", "tp", "walk", "sneak", "say", "slot");
    /** The player whose death the host last carried out (the die line tells a cancelled death by it). */
    private static ServerPlayer lastDied;

    private WorldActions() {
    }

    /** A world line: {@code setblock <id> x y z}, {@code block x y z}, {@code explode x y z [radius]}, {@code piston x y z <direction>}, {@code fluid x y z}. */
    public static void world(String verb, String rest) {
        String[] a = rest.split("\\s+");
        ServerLevel level = Host.server.m_129783_();
        switch (verb) {
            case "setblock" -> {
                ResourceLocation id = new ResourceLocation(a[0]);
                if (!BuiltInRegistries.f_256975_.m_7804_(id)) {
                    out("no block " + a[0]);
                    return;
                }
                level.m_7731_(pos(a, 1), BuiltInRegistries.f_256975_.m_7745_(id).m_49966_(), 3);
            }
            case "block" -> {
                BlockPos pos = pos(a, 0);
                out("block " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": "
                    + BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()));
            }
            case "explode" -> explode(level, pos(a, 0), a.length > 3 ? Double.parseDouble(a[3]) : 4.0D);
            case "piston" -> piston(level, pos(a, 0), Direction.m_122402_(a[3]));
            case "fluid" -> {
                // Lava meeting water makes stone where the fluid would flow, unless a listener stops it.
                BlockPos pos = pos(a, 0);
                if (MinecraftForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, pos))) out("fluid: cancelled");
                else level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            }
            default -> throw new IllegalArgumentException(verb);
        }
    }

    /** A player's line {@code <name> <verb> ...}; an unknown verb prints {@code unknown line: <line>}. */
    public static void act(String line, String name, String rest) {
        String[] a = rest.split("\\s+");
        if (!VERBS.contains(a[0])) {
            out("unknown line: " + line);
            return;
        }
        ServerPlayer player = Host.server.m_6846_().m_11255_(name);
        if (player == null) player = Launcher.login(name);
        switch (a[0]) {
            case "give" -> give(player, a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "use" -> {
                if (a.length > 3) useOn(player, pos(a, 1));
                else use(player);
            }
            case "hit" -> {
                if (a.length > 4 && player == Host.localPlayer) holdAttack(player, pos(a, 1), Integer.parseInt(a[4]));
                else leftClick(player, pos(a, 1));
            }
            case "break" -> destroyBlock(player, pos(a, 1), "break");
            case "attack" -> attack(player, entity(player, a[1]), a.length > 2 ? Float.parseFloat(a[2]) : 1.0F);
            case "interact" -> interact(player, entity(player, a[1]));
            case "interact-entity" -> interact(player, a.length > 3 ? entityAt(player, pos(a, 1)) : entity(player, a[1]));
            case "die" -> die(player);
            case "drop" -> drop(player);
            case "pickup" -> pickup(player);
            // As the server's /tp: the player's own teleport, keeping its rotation.
            case "tp" -> player.m_264318_(player.m_284548_(), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                Double.parseDouble(a[3]), Set.of(), player.m_146908_(), player.m_146909_());
            case "walk" -> walk(player, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "sneak" -> {
                player.sneaking = a[1].equals("on");
                if (player == Host.localPlayer && Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.sneaking = player.sneaking;
            }
            case "say" -> say(player, rest.substring(3).trim());
            case "slot" -> slot(player, Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0);
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    private static void give(ServerPlayer player, String itemId, int count) {
        ResourceLocation id = new ResourceLocation(itemId);
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) {
            out("no item " + itemId);
            return;
        }
        // As the server's /give: into the held slot when it is empty, else into the inventory (what does not fit drops).
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), count);
        if (player.m_21205_().m_41619_()) player.m_21008_(InteractionHand.MAIN_HAND, stack.m_41620_(stack.m_41741_()));
        player.m_150109_().m_150079_(stack);
    }

    /** The player walks there: its own movement, no teleport (the client's player moves itself, and the server takes its move). */
    private static void walk(ServerPlayer player, double x, double y, double z) {
        Minecraft minecraft = player == Host.localPlayer ? Minecraft.m_91087_() : null;
        if (minecraft != null && minecraft.f_91074_ != null) minecraft.f_91074_.m_6034_(x, y, z);
        player.m_6034_(x, y, z);
    }

    /** Right click in the air: RightClickItem (no item of this project has a use of its own in the air). */
    private static void use(ServerPlayer player) {
        if (post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) cancelled(player, "use");
    }

    /**
     * Right click on the top of a block. The client's player first does the client's part (its game mode's useItemOn):
     * it aims at the block, RightClickBlock on the client, then the block's use on the client's level. Then, as the
     * server's useItemOn: RightClickBlock, then the block's use (unless denied, or the player sneaks holding
     * something), else the held item's useOn (a block item places against it).
     */
    private static void useOn(ServerPlayer player, BlockPos pos) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D),
            Direction.UP, pos, false);
        Minecraft minecraft = player == Host.localPlayer ? Minecraft.m_91087_() : null;
        boolean sneakBlocks = player.m_6144_() && (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_());
        if (minecraft != null && minecraft.f_91074_ != null && minecraft.f_91073_ != null) {
            minecraft.f_91077_ = hit;
            PlayerInteractEvent.RightClickBlock client = new PlayerInteractEvent.RightClickBlock(minecraft.f_91074_, hand, pos, hit);
            if (!post(client) && client.getUseBlock() != Event.Result.DENY && !sneakBlocks) {
                BlockState state = minecraft.f_91073_.m_8055_(pos);
                state.m_60734_().m_6227_(state, minecraft.f_91073_, pos, minecraft.f_91074_, hand, hit);
            }
        }
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (post(event)) {
            cancelled(player, "use");
            return;
        }
        ServerLevel level = player.m_284548_();
        ItemStack stack = player.m_21120_(hand);
        InteractionResult result = InteractionResult.PASS;
        if (event.getUseBlock() != Event.Result.DENY && !sneakBlocks) {
            BlockState state = level.m_8055_(pos);
            result = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
        }
        if ((result == InteractionResult.PASS || result == InteractionResult.FAIL) && !stack.m_41619_()) {
            stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
        }
    }

    /** Left click on a block (the start of mining): LeftClickBlock; a creative player breaks it at once. */
    private static void leftClick(ServerPlayer player, BlockPos pos) {
        if (post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START))) {
            cancelled(player, "hit");
        } else if (player.m_7500_()) {
            destroyBlock(player, pos, "hit");
        }
    }

    /**
     * The client's player aims at the block and holds attack for n ticks, as the mouse does: the press (Forge's
     * MouseButton.Pre; unless a listener takes it, the attack mapping goes down and the click starts mining), the ticks,
     * in which the client continues the attack, and the release.
     */
    private static void holdAttack(ServerPlayer player, BlockPos pos, int ticks) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91077_ = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        boolean taken = post(new InputEvent.MouseButton.Pre(0, 1));
        if (!taken) {
            minecraft.f_91066_.f_92096_.setHeld(true);
            leftClick(player, pos);
        }
        Launcher.tick(ticks);
        post(new InputEvent.MouseButton.Pre(0, 0));
        minecraft.f_91066_.f_92096_.setHeld(false);
    }

    /**
     * The block breaks as finished mining does (the server's destroyBlock): BreakEvent, then it is removed, and
     * unless the player is in creative it drops what it drops for the held tool. False when nothing broke.
     */
    public static boolean destroyBlock(ServerPlayer player, BlockPos pos, String verb) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        if (post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            cancelled(player, verb);
            return false;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!level.m_7471_(pos, false)) return false;
        if (!player.m_7500_() && player.m_36298_(state)) Block.m_49881_(state, level, pos, blockEntity, player, player.m_21205_());
        return true;
    }

    /** The player hits the entity: AttackEntityEvent, then the entity is hurt by the player (its own events follow). */
    private static void attack(ServerPlayer player, Entity target, float damage) {
        if (target == null) return;
        if (post(new AttackEntityEvent(player, target))) {
            cancelled(player, "attack");
            return;
        }
        target.m_6469_(player.m_284548_().m_269111_().m_269075_(player), damage);
    }

    /** Right click on an entity: EntityInteractSpecific, then EntityInteract and the entity's own interaction. */
    private static void interact(ServerPlayer player, Entity target) {
        if (target == null) return;
        if (post(new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target))
                || post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target))) {
            cancelled(player, "interact");
            return;
        }
        target.m_6096_(player, InteractionHand.MAIN_HAND);
    }

    /** The player dies from its last attacker: its health goes to 0 and it dies (LivingDeathEvent, its drops, LivingDropsEvent). */
    private static void die(ServerPlayer player) {
        if (player.f_20890_) {
            Host.print(player.m_36316_().getName(), "die", "already dead");
            return;
        }
        LivingEntity attacker = player.m_21232_();
        ServerLevel level = player.m_284548_();
        DamageSource source = attacker instanceof Player killer ? level.m_269111_().m_269075_(killer) : level.m_269111_().m_269264_();
        player.m_21153_(0.0F);
        lastDied = null;
        player.m_6667_(source);
        if (lastDied != player) cancelled(player, "die");
    }

    /** As the server handles the client's click in the open menu: the menu's clicked (a plain click), then its changes go out. */
    private static void slot(ServerPlayer player, int index, int button) {
        AbstractContainerMenu menu = player.f_36096_;
        menu.m_150399_(index, button, ClickType.PICKUP, player);
        menu.m_38946_();
    }

    /**
     * What the server and client do once a player has died: everyone is told; the client's player gets its death
     * screen and respawns when that screen asks; any other player presses Respawn at once.
     */
    public static void died(ServerPlayer player, DamageSource source) {
        lastDied = player;
        Entity killer = source.m_7639_();
        Component message = Component.m_237113_(killer == null ? player.m_36316_().getName() + " died"
            : player.m_36316_().getName() + " was slain by " + killer.m_5446_().getString());
        Host.server.m_6846_().m_240416_(message, false);
        if (player == Host.localPlayer && Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91073_ != null) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_91152_(new DeathScreen(message, minecraft.f_91073_.m_6106_().m_5466_()));
        } else {
            respawn(player);
        }
    }

    /**
     * The server respawns the player: full health, at its respawn point if it has one that holds, else at the world's
     * spawn; then PlayerRespawnEvent.
     */
    public static void respawn(ServerPlayer player) {
        ServerLevel level = Host.server.m_129880_(player.m_8963_());
        if (level == null) level = Host.server.m_129783_();
        Optional<Vec3> point = player.m_8961_() == null ? Optional.empty()
            : Player.m_36130_(level, player.m_8961_(), player.m_8962_(), player.m_8964_(), false);
        Vec3 at = point.orElse(Vec3.m_82539_(level.m_220360_()));
        player.f_20890_ = false;
        player.m_21153_(player.m_21233_());
        if (level != player.m_284548_()) player.m_264318_(level, at.f_82479_, at.f_82480_, at.f_82481_, Set.of(), player.m_146908_(), 0.0F);
        else player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
        positionPacket(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
    }

    /** The server tells a player's client where its player now is (the player-position packet): at a join, a teleport, a respawn. */
    public static void positionPacket(ServerPlayer player) {
        Minecraft minecraft = player == Host.localPlayer ? Minecraft.m_91087_() : null;
        if (minecraft != null && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        }
    }

    /** Tosses the held stack: it leaves the hand, ItemTossEvent, and unless cancelled the item entity lands at the player's feet. */
    private static void drop(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) return;
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.captureDrops(new ArrayList<>());
        ItemEntity item = player.m_7197_(stack, false, true);
        player.captureDrops(null);
        if (item == null) return;
        ItemTossEvent event = new ItemTossEvent(item, player);
        if (post(event)) cancelled(player, "drop");
        else player.m_284548_().m_7967_(event.getEntity());
    }

    /** Picks up the item entities within reach that may be picked up: EntityItemPickupEvent, then into the inventory. */
    private static void pickup(ServerPlayer player) {
        AABB reach = player.m_20191_().m_82377_(1.0D, 0.5D, 1.0D);
        for (ItemEntity item : player.m_284548_().m_6443_(ItemEntity.class, reach, e -> !e.m_213877_() && !e.m_32063_())) {
            if (post(new EntityItemPickupEvent(player, item))) {
                cancelled(player, "pickup");
                continue;
            }
            ItemStack stack = item.m_32055_();
            player.m_150109_().m_36054_(stack);
            if (stack.m_41619_()) item.m_146870_();
        }
    }

    /** A chat line: the client's player's goes through Forge's ClientChatEvent and its connection first. */
    private static void say(ServerPlayer player, String text) {
        Minecraft minecraft = player == Host.localPlayer ? Minecraft.m_91087_() : null;
        if (minecraft == null || minecraft.m_91403_() == null) {
            chat(player, text);
            return;
        }
        ClientChatEvent event = new ClientChatEvent(text);
        if (post(event)) cancelled(player, "say");
        else minecraft.m_91403_().m_246175_(event.getMessage());
    }

    /** The server takes a player's chat line: ServerChatEvent, then every player is sent it (this process's client as player chat). */
    public static void chat(ServerPlayer player, String text) {
        ChatType.Bound bound = new ChatType.Bound(player.m_5446_());
        ServerChatEvent event = new ServerChatEvent(player, text, bound.m_240977_(Component.m_237113_(text)));
        if (post(event)) {
            cancelled(player, "say");
            return;
        }
        for (ServerPlayer to : new ArrayList<>(Host.server.m_6846_().m_11314_())) {
            to.m_5661_(event.getMessage(), false);
        }
        Minecraft minecraft = Host.client ? Minecraft.m_91087_() : null;
        if (minecraft != null && minecraft.f_91074_ != null) {
            ClientChatReceivedEvent.Player received = new ClientChatReceivedEvent.Player(bound, event.getMessage(),
                new PlayerChatMessage(text), player.m_20148_());
            if (!post(received)) minecraft.f_91065_.m_93076_().m_93785_(received.getMessage());
        }
    }

    /** An explosion: ExplosionEvent.Start, then Detonate with the blocks in the radius; those left in the list become air. */
    private static void explode(Level level, BlockPos center, double radius) {
        if (post(new ExplosionEvent.Start(level))) {
            out("explode: cancelled");
            return;
        }
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (x * x + y * y + z * z <= radius * radius && !state.m_60795_() && state.m_60800_(level, pos) >= 0) blocks.add(pos);
                }
        post(new ExplosionEvent.Detonate(level, blocks));
        for (BlockPos pos : blocks) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** A piston at pos pushes: PistonEvent.Pre; unless cancelled, the blocks in front move one step (a replaceable end is destroyed). */
    private static void piston(Level level, BlockPos pos, Direction direction) {
        if (post(new PistonEvent.Pre(level, pos, direction, PistonEvent.PistonMoveType.EXTEND))) {
            out("piston: cancelled");
            return;
        }
        PistonStructureResolver structure = new PistonStructureResolver(level, pos, direction, true);
        for (BlockPos destroyed : structure.m_60437_()) level.m_7740_(destroyed, true, null, 512);
        List<BlockPos> pushed = structure.m_60436_();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos from : pushed) states.add(level.m_8055_(from));
        for (BlockPos from : pushed) level.m_7731_(from, Blocks.f_50016_.m_49966_(), 2);
        for (int i = 0; i < pushed.size(); i++) level.m_7731_(pushed.get(i).m_121945_(direction), states.get(i), 3);
    }

    /** A player by name, else an entity of the player's level by UUID; null (printed) when there is none. */
    private static Entity entity(ServerPlayer player, String nameOrId) {
        Entity found = Host.server.m_6846_().m_11255_(nameOrId);
        if (found == null && nameOrId.matches("[0-9a-fA-F-]{36}")) found = player.m_284548_().m_8791_(UUID.fromString(nameOrId));
        if (found == null) out("no entity " + nameOrId);
        return found;
    }

    /** The entity (not a player) standing in the block at pos. */
    private static Entity entityAt(ServerPlayer player, BlockPos pos) {
        List<Entity> found = player.m_284548_().m_6443_(Entity.class, new AABB(pos), e -> !(e instanceof Player));
        if (found.isEmpty()) out("no entity at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        return found.isEmpty() ? null : found.get(0);
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    private static void cancelled(ServerPlayer player, String verb) {
        Host.print(player.m_36316_().getName(), verb, "cancelled");
    }

    /** A line that belongs to no player, to every output. */
    private static void out(String line) {
        for (var sink : Host.output) sink.accept(line);
    }
}
