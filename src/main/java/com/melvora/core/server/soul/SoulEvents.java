/*
 * Routes server-side Forge entity events to the running core's soul services, and each handler
 * does nothing when `ChampionsCoreServer.getIfRunning()` returns null. The damage and death
 * handlers use LOWEST priority, so they run after handlers at higher priorities. The attack
 * handler records clan aggression first, then may cancel the hit in two cases. A Soul can only hit
 * the entity stored as its target, and a player cannot hit a Soul whose core belongs to the
 * player's clan. Join and leave events are forwarded to `joined` and `removed`.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.event.UiSessionEvent;
import com.melvora.core.server.ChampionsCoreServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore")
public final class SoulEvents {
    private SoulEvents() { }

    @SubscribeEvent
    public static void sessionClosed(UiSessionEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Only CLOSED sessions clear the editor state for the session owner; other session event
        // types are ignored.
        if (core != null && event.type() == UiSessionEvent.Type.CLOSED) core.souls().editor().forget(event.handle().owner());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Hits with zero or negative damage change nothing, and levels whose `f_46443_` flag is
        // set are skipped.
        if (core == null || event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0F) return;
        core.souls().editor().damaged(event.getEntity());
        core.souls().careDamaged(event.getEntity());
        // The editor is told about both sides, the damaged entity and the source's `m_7639_`
        // entity.
        core.souls().editor().damaged(event.getSource().m_7639_());
    }

    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || event.getEntity().m_9236_().f_46443_) return;
        Entity attacker = event.getSource().m_7639_();
        // Aggression is recorded before either cancellation check below, so it is kept even for
        // hits that end up canceled.
        core.souls().recordClanAggression(event.getEntity(), attacker);
        // A Soul may only hit the target it was assigned.
        if (attacker != null && attacker.getPersistentData().m_128403_("ChampionsSoul")) {
            var data = attacker.getPersistentData();
            // A Soul with no stored target, or with a target other than the victim's `m_20148_`
            // id, is blocked from dealing the hit.
            if (!data.m_128403_("ChampionsSoulTarget") || !data.m_128342_("ChampionsSoulTarget").equals(event.getEntity().m_20148_())) event.setCanceled(true);
        }
        // Clan members cannot hurt Souls bound to their own clan's core.
        var victim = event.getEntity();
        if (victim.getPersistentData().m_128403_("ChampionsSoul") && attacker instanceof ServerPlayer player) {
            var soul = core.souls().find(victim.getPersistentData().m_128342_("ChampionsSoul"));
            // An unknown Soul, or one without a coreId, gives no base, and then the hit is not
            // blocked.
            var base = soul == null || soul.coreId() == null ? null : core.cores().snapshot(soul.coreId());
            if (base != null && core.clans().isMember(base.clanId(), player.m_20148_())) event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || event.getEntity().m_9236_().f_46443_) return;
        // When `souls().death` returns false, the death is canceled and the entity is left with
        // `m_21153_(1F)`.
        if (!core.souls().death(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_21153_(1F);
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Forwarded only when the level's `f_46443_` flag is not set, which matches the leave
        // handler below.
        if (core != null && !event.getLevel().f_46443_) core.souls().joined(event.getEntity());
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core != null && !event.getLevel().f_46443_) core.souls().removed(event.getEntity());
    }
}
