/*
 * Forwards Forge player events to the DeathService returned by DeathService.current() and does
 * nothing while that is null. Death, drop and experience-drop events are passed on at LOWEST
 * priority, so other listeners handle them first. Respawn, login, logout, dimension-change and
 * end-of-tick events are passed on at default priority. The remaining handlers run at HIGHEST
 * priority and cancel the event when a ghost player is the actor or the target, so ghosts cannot
 * fight, build, use blocks or items, pick things up, drop items, be targeted or take falls. The
 * combat handlers trace projectiles back to their owner and let damage tagged
 * DamageTypeTags.f_268738_ through.
 */
package com.melvora.core.server.death;

import com.melvora.core.common.entity.CorpseEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DeathEvents {
    private DeathEvents() {}
    private static DeathService service() { return DeathService.current(); }
    /**
     * Only ServerPlayer entities can be ghosts, so null or non-player entities give false.
     */
    private static boolean ghost(Entity entity) {
        DeathService service = service();
        return service != null && entity instanceof ServerPlayer player && service.isGhost(player.m_20148_());
    }
    /**
     * A projectile with a non-null m_19749_ stands for that entity, so a projectile fired by a
     * ghost counts as the ghost's attack; anything else, including null, is returned unchanged.
     */
    private static Entity owner(Entity entity) {
        return entity instanceof Projectile projectile && projectile.m_19749_() != null ? projectile.m_19749_() : entity;
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        DeathService service = service();
        if (service != null && event.getEntity() instanceof ServerPlayer player) service.onDeath(player, event.getSource());
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        DeathService service = service();
        if (service != null && event.getEntity() instanceof ServerPlayer player) service.onDrops(player, event);
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void experience(LivingExperienceDropEvent event) {
        DeathService service = service();
        if (service != null && event.getEntity() instanceof ServerPlayer player) service.onExperience(player, event);
    }
    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        DeathService service = service();
        // Respawns with isEndConquered set are not forwarded.
        if (service != null && !event.isEndConquered() && event.getEntity() instanceof ServerPlayer player) service.onRespawn(player);
    }
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        DeathService service = service();
        if (service != null && event.getEntity() instanceof ServerPlayer player) service.onLogin(player);
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        DeathService service = service();
        if (service != null && event.getEntity() instanceof ServerPlayer player) service.onLogout(player);
    }
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        DeathService service = service();
        if (service != null && event.getEntity() instanceof ServerPlayer player) service.onDimensionChange(player);
    }
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        DeathService service = service();
        // Forwards once per tick, in the END phase, and only for server-side players.
        if (service != null && event.phase == TickEvent.Phase.END
            && event.player instanceof ServerPlayer player) service.playerTick(player);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        DeathService service = service();
        if (service == null) return;
        Entity attacker = owner(event.getSource().m_7639_());
        // A protected player who attacks loses protection at once, before any cancel below, so
        // even an attack that is then cancelled ends it.
        if (attacker instanceof ServerPlayer player && service.protectedPlayer(player.m_20148_())) {
            service.breakProtection(player.m_20148_());
        }
        // Sources with this tag skip both the ghost check and the protection check below.
        boolean bypass = event.getSource().m_269533_(DamageTypeTags.f_268738_);
        if (!bypass && (ghost(event.getEntity()) || ghost(attacker))) {
            event.setCanceled(true);
            return;
        }
        // A protected victim has every non-bypassing attack cancelled, whoever the attacker is.
        if (!bypass && event.getEntity() instanceof ServerPlayer player
            && service.protectedPlayer(player.m_20148_())) {
            event.setCanceled(true);
        }
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        // Repeats the ghost check at the hurt stage with the same bypass tag, looking at both the
        // victim and the resolved attacker.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (ghost(event.getEntity()) || ghost(owner(event.getSource().m_7639_()))) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void strike(AttackEntityEvent event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hitBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        // Ghosts may still interact with CorpseEntity targets; every other entity interaction is
        // cancelled.
        if (ghost(event.getEntity()) && !(event.getTarget() instanceof CorpseEntity)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (ghost(event.getEntity()) && !(event.getTarget() instanceof CorpseEntity)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (ghost(event.getPlayer())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pickup(EntityItemPickupEvent event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pickupXp(PlayerXpEvent.PickupXp event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void toss(ItemTossEvent event) {
        if (!ghost(event.getPlayer())) return;
        event.setCanceled(true);
        // After cancelling, the tossed entity's stack is handed back to the player through
        // m_36054_ so the item is not lost.
        event.getPlayer().m_150109_().m_36054_(event.getEntity().m_32055_().m_41777_());
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        // Mobs cannot switch their target onto a ghost.
        if (ghost(event.getNewTarget())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent event) {
        if (ghost(event.getEntity())) event.setCanceled(true);
    }
}
