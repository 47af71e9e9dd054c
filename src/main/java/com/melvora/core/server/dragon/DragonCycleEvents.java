/*
 * Routes Forge server events to the dragon-cycle service of the running core. Handlers cancel or
 * adjust an event when the service reports that a rule applies. Most handlers first call service()
 * and do nothing when it returns null. The tagged-item checks in use() and useBlock() run before
 * any service lookup, and the cosmetic handlers go to the core's dragonBoons() directly. While a
 * player carries, dimension travel, pearls and chorus fruit are blocked. Death, logout and a
 * completed dimension change release the carried item, treasure hooks guard protected blocks, and
 * the "esferas" command tree is registered here.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.common.block.DragonAltarBlock;
import com.melvora.core.server.ChampionsCoreServer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** All Forge custody, durability, lifecycle and container boundaries. */
@Mod.EventBusSubscriber(modid = "championscore")
public final class DragonCycleEvents {
  /**
   * Returns null whenever ChampionsCoreServer.getIfRunning() gives null. Every caller checks for
   * null and then leaves the event untouched.
   */
  private static DragonCycleService service() {
    var c = ChampionsCoreServer.getIfRunning();
    return c == null ? null : c.dragons();
  }

  /**
   * LOWEST priority runs this after handlers at higher priorities. When dragons.pickup returns
   * true, the event is cancelled so the normal pickup does not go ahead.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void pickup(EntityItemPickupEvent event) {
    var dragons = service();
    if (dragons != null
        && event.getEntity() instanceof ServerPlayer player
        && dragons.pickup(player, event.getItem())) event.setCanceled(true);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void join(EntityJoinLevelEvent event) {
    // Only item entities matter here, and handling ends early whenever the level's m_5776_ check
    // holds.
    if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ItemEntity item)) return;
    var dragons = service();
    // A tagged item entity that the service does not accept as a valid ground ball is kept out of
    // the level by cancelling its join.
    if (dragons != null
        && DragonCycleService.tagged(item.m_32055_())
        && !dragons.validGroundBall(item)) event.setCanceled(true);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void death(LivingDeathEvent event) {
    var dragons = service();
    if (dragons == null || !(event.getEntity() instanceof ServerPlayer player)) return;
    // release(player, false) runs before the inventory sweep, which only handles untagged stacks.
    dragons.release(player, false);
    var inventory = player.m_150109_();
    // Scans every slot for stacks that look like a sphere but carry no tag. Each match is cleared
    // from its slot before it is handed to m_7197_, so it does not also stay in the inventory.
    for (int slot = 0; slot < inventory.m_6643_(); slot++) {
      var stack = inventory.m_8020_(slot);
      if (!stack.m_41619_()
          && !DragonCycleService.tagged(stack)
          && DragonCycleService.sphereLike(stack)) {
        inventory.m_6836_(slot, ItemStack.f_41583_);
        player.m_7197_(stack, true, false);
      }
    }
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    var dragons = service();
    if (dragons != null && event.getEntity() instanceof ServerPlayer player) {
      // Logout passes true to release, while death and dimension change pass false. Menu state for
      // the player's m_20148_ id is forgotten as well.
      dragons.release(player, true);
      DragonCycleMenu.forget(player.m_20148_());
    }
  }

  @SubscribeEvent
  public static void stop(ServerStoppingEvent event) {
    var dragons = service();
    if (dragons != null) dragons.stopping();
  }

  @SubscribeEvent
  public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
    var dragons = service();
    // A completed dimension change releases the carried item only if the player is still carrying
    // one.
    if (dragons != null
        && event.getEntity() instanceof ServerPlayer player
        && dragons.carrying(player)) dragons.release(player, false);
  }

  @SubscribeEvent
  public static void dimension(EntityTravelToDimensionEvent event) {
    var dragons = service();
    // Travel is cancelled outright while carrying. changed() covers any change that still goes
    // through.
    if (dragons != null
        && event.getEntity() instanceof ServerPlayer player
        && dragons.carrying(player)) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void pearl(EntityTeleportEvent.EnderPearl event) {
    var dragons = service();
    // Unlike chorus(), this passes event.getPlayer() straight to carrying() without a ServerPlayer
    // check.
    if (dragons != null && dragons.carrying(event.getPlayer())) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void chorus(EntityTeleportEvent.ChorusFruit event) {
    var dragons = service();
    if (dragons != null
        && event.getEntity() instanceof ServerPlayer player
        && dragons.carrying(player)) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void name(PlayerEvent.NameFormat event) {
    var core = ChampionsCoreServer.getIfRunning();
    // The name is decorated only when the boon cosmetic is visible for this player's id. Otherwise
    // the default display name stays.
    if (core == null || !core.dragonBoons().cosmeticVisible(event.getEntity().m_20148_())) return;
    event.setDisplayname(
        Component.m_237113_("✦ ")
            .m_130940_(ChatFormatting.GOLD)
            .m_7220_(event.getUsername())
            .m_7220_(Component.m_237113_(" · ").m_7220_(Component.m_237115_("championscore.dragon.pure_heart"))));
  }

  @SubscribeEvent
  public static void cosmetics(TickEvent.PlayerTickEvent event) {
    // Runs only in the END phase, on every 12th tick of f_19797_, and skips the player whenever
    // m_20145_ holds.
    if (event.phase != TickEvent.Phase.END
        || !(event.player instanceof ServerPlayer player)
        || player.f_19797_ % 12 != 0
        || player.m_20145_()) return;
    var core = ChampionsCoreServer.getIfRunning();
    if (core == null || !core.dragonBoons().cosmeticVisible(player.m_20148_())) return;
    // The angle grows 0.08 per tick, so spawns 12 ticks apart step 0.96 rad around a radius of
    // 0.65. At tick 24 the angle is 1.92, which gives an x offset of about -0.22 and a z offset of
    // about 0.61, 0.8 above the player.
    double angle = player.f_19797_ * 0.08;
    player.m_284548_().m_8767_(
        new DustParticleOptions(new Vector3f(1.0F, 0.81F, 0.30F), 0.55F),
        player.m_20185_() + Math.cos(angle) * 0.65,
        player.m_20186_() + 0.8, player.m_20189_() + Math.sin(angle) * 0.65,
        1, 0.0, 0.10, 0.0, 0.0);
  }

  @SubscribeEvent
  public static void use(PlayerInteractEvent.RightClickItem event) {
    // Tagged stacks never carry out their right-click item use.
    if (DragonCycleService.tagged(event.getItemStack())) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
    // A tagged stack may be used only on a DragonAltarBlock. On any other block the click is
    // cancelled before the service is consulted.
    if (DragonCycleService.tagged(event.getItemStack())
        && !(event.getLevel().m_8055_(event.getPos()).m_60734_()
            instanceof DragonAltarBlock)) {
      event.setCanceled(true);
      return;
    }
    var dragons = service();
    if (dragons == null
        || !(event.getEntity() instanceof ServerPlayer player)) return;
    // treasures() may be null. When it handles the interaction, the event is cancelled and the
    // container is not remembered.
    if (dragons.treasures() != null
        && dragons.treasures().interact(player, event.getPos())) {
      event.setCanceled(true);
      return;
    }
    // Any other clicked position that reaches here is recorded as a container for this player.
    dragons.rememberContainer(player, event.getPos());
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void damage(LivingHurtEvent event) {
    var dragons = service();
    // Only positive damage to a server player is reported, keyed by the player's UUID.
    if (dragons != null
        && dragons.treasures() != null
        && event.getEntity() instanceof ServerPlayer player
        && event.getAmount() > 0.0F) dragons.treasures().damage(player.m_20148_());
  }

  @SubscribeEvent
  public static void breakCache(BlockEvent.BreakEvent event) {
    var dragons = service();
    // Protection is looked up by the dimension key string, the same form that explosion() builds.
    if (dragons != null
        && dragons.treasures() != null
        && event.getPlayer() instanceof ServerPlayer player
        && dragons.treasures().protectedBlock(
            player.m_9236_().m_46472_().m_135782_().toString(), event.getPos()))
      event.setCanceled(true);
  }

  @SubscribeEvent
  public static void explosion(ExplosionEvent.Detonate event) {
    var dragons = service();
    // An empty affected list skips the protected-block lookup altogether.
    if (dragons == null || dragons.treasures() == null || event.getAffectedBlocks().isEmpty())
      return;
    var protectedBlocks =
        dragons.treasures().protectedBlocks(event.getLevel().m_46472_().m_135782_().toString());
    // The protected set is fetched once per detonation, and its positions are removed from the
    // affected list so the explosion leaves them intact.
    if (!protectedBlocks.isEmpty()) event.getAffectedBlocks().removeIf(protectedBlocks::contains);
  }

  @SubscribeEvent
  public static void toss(ItemTossEvent event) {
    var dragons = service();
    // Tosses are only forwarded and are never cancelled here.
    if (dragons != null && event.getPlayer() instanceof ServerPlayer player)
      dragons.toss(player, event.getEntity());
  }

  @SubscribeEvent
  public static void commands(RegisterCommandsEvent event) {
    // The bare "esferas" command opens the menu on the repository's "earth" entry. "aura" toggles
    // the cosmetic and "invocar" invokes "earth".
    event.getDispatcher()
        .register(
            Commands.m_82127_("esferas")
                .executes(
                    c -> {
                      // Each branch returns 1 whatever the outcome, and this one does nothing if
                      // no service is running.
                      var p = c.getSource().m_81375_();
                      var s = service();
                      if (s != null) DragonCycleMenu.open(s, p, s.repository().get("earth"));
                      return 1;
                    })
                .then(Commands.m_82127_("aura").executes(c -> {
                  var p = c.getSource().m_81375_();
                  var core = ChampionsCoreServer.getIfRunning();
                  if (core != null && core.dragonBoons().toggleCosmetic(p.m_20148_())) {
                    // Refreshing the display name makes name() add or drop the prefix to match the
                    // new toggle state.
                    p.refreshDisplayName();
                    p.m_213846_(ChampionsDragonApi.message(p, "championscore.dragon.cosmetic_toggled"));
                  }
                  return 1;
                }))
                .then(Commands.m_82127_("invocar").executes(c -> {
                  var p = c.getSource().m_81375_();
                  p.m_213846_(ChampionsDragonApi.message(p,
                      "championscore.dragon." + ChampionsDragonApi.invoke(p, "earth")));
                  return 1;
                })));
    // The admin commands are registered on the same dispatcher.
    DragonAdminCommands.register(event.getDispatcher());
  }
}
