/*
 * Acts only on entities whose persistent data holds a ChampionsTemporaryMaster compound. It
 * removes such an entity once MasterLease reports that its ExpiresAt has passed the current
 * wall-clock time, holds it each tick at the X, Y and Z stored in the compound, and cancels player
 * interactions unless the lease is Shared or the player's UUID matches Owner.
 */
package com.melvora.core.server.masters;

import com.melvora.core.api.portal.MasterLease;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Enforces lifetime, fixed position and ownership of temporary masters. */
@Mod.EventBusSubscriber(modid = "championscore")
public final class TemporaryMasterEvents {

  private static boolean expired(Entity entity) {
    // False when the lease compound is absent, so ordinary entities never count as expired.
    return entity.getPersistentData().m_128441_("ChampionsTemporaryMaster")
        && MasterLease.expired(
            entity.getPersistentData().m_128469_("ChampionsTemporaryMaster").m_128454_("ExpiresAt"),
            System.currentTimeMillis());
  }

  @SubscribeEvent
  public static void join(EntityJoinLevelEvent event) {
    if (!event.getLevel().m_5776_() && expired(event.getEntity())) {
      // An expired master is discarded and its join cancelled, so it is not added to the level.
      event.getEntity().m_146870_();
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void tick(LivingEvent.LivingTickEvent event) {
    LivingEntity entity = event.getEntity();
    if (entity.m_9236_().f_46443_
        || !entity.getPersistentData().m_128441_("ChampionsTemporaryMaster")) {
      return;
    }
    // An expired entity is removed and left where it is, so it is not repositioned.
    if (expired(entity)) {
      entity.m_146870_();
      return;
    }
    CompoundTag lease = entity.getPersistentData().m_128469_("ChampionsTemporaryMaster");
    // Movement is cleared and the position reset to the lease coordinates each tick, so motion
    // never carries into the next tick.
    entity.m_20256_(Vec3.f_82478_);
    entity.m_6034_(lease.m_128459_("X"), lease.m_128459_("Y"), lease.m_128459_("Z"));
  }

  private static boolean denied(Entity target, Entity player) {
    if (!target.getPersistentData().m_128441_("ChampionsTemporaryMaster")) {
      return false;
    }
    CompoundTag lease = target.getPersistentData().m_128469_("ChampionsTemporaryMaster");
    // Denied when the lease is expired, or when it is not shared and Owner is missing or belongs
    // to another player; a shared, unexpired lease admits everyone.
    return expired(target) || (!lease.m_128471_("Shared")
        && (!lease.m_128403_("Owner") || !lease.m_128342_("Owner").equals(player.m_20148_())));
  }

  /**
   * HIGHEST priority cancels the interaction before lower-priority handlers see it.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void interact(PlayerInteractEvent.EntityInteract event) {
    if (denied(event.getTarget(), event.getEntity())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
    // The specific-position interaction is a separate event and needs the same ownership check.
    if (denied(event.getTarget(), event.getEntity())) {
      event.setCanceled(true);
    }
  }
}
