/*
 * Turns combat damage into floating damage numbers above the target. Damage events from living
 * attackers are queued by damage and drained once per server tick, while other code can push exact
 * amounts through committed and committedPrivado. Both routes end in publish, which checks the
 * shared settings, parses the amount as a BigDecimal, picks a preset, builds the FloatingText and
 * shows it. Shown hit ids are kept in SEEN with the tick they were shown at, so a repeated id is
 * refused until it ages out. Nothing is shown until configure succeeds, and stopped resets all
 * static state.
 */
package com.melvora.core.server.visual;

import com.melvora.core.api.model.FloatingText;
import com.melvora.core.api.model.FloatingTextImpactOptions;
import com.melvora.core.api.model.FloatingTextPresentation;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore")
public final class CombatFloatingTextService {
    /**
     * Null means combat text is off; set by configure and cleared by disable and stopped. damage
     * and publish read it once into a local and use only that copy.
     */
    private static CombatTextOptions settings;
    /**
     * Damage events waiting for the next tick end, at most 512; emptied by tick, configure,
     * disable and stopped.
     */
    private static final List<LivingDamageEvent> NORMAL = new ArrayList<>();
    /**
     * Shown hit ids mapped to the tick value at that moment; insertion order lets publish evict
     * the oldest id first.
     */
    private static final LinkedHashMap<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * Counts END phases of server ticks since start or the last stopped; used only to age SEEN
     * entries.
     */
    private static long tick;
    /**
     * Cached result of the first reflective lookup in format; searchedFormatter stops a failed
     * lookup from being retried until stopped resets both.
     */
    private static Method formatter;
    private static boolean searchedFormatter;
    /**
     * Cached result of the first lookup in usesExactHealth, with the same once-only flag rule as
     * formatter.
     */
    private static Method exactHealth;
    private static boolean searchedExactHealth;

    private CombatFloatingTextService() {
    }

    /**
     * Returns false and keeps the old settings when the server is null, m_18695_() is false, or
     * parsing throws; on success the queued events are dropped.
     */
    public static boolean configure(String json) {
        if (FloatingTextService.server() == null || !FloatingTextService.server().m_18695_()) return false;
        try {
            settings = CombatTextOptions.parse(json);
            NORMAL.clear();
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Uses the same server check as configure; SEEN is left as it is.
     */
    public static void disable() {
        if (FloatingTextService.server() == null || !FloatingTextService.server().m_18695_()) return;
        settings = null;
        NORMAL.clear();
    }

    /**
     * Lowest priority makes this run after handlers at higher priorities; the event is only queued
     * here and checked again in tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        CombatTextOptions config = settings;
        if (config == null || !config.enabled() || event.getEntity().m_9236_().m_5776_()) return;
        // Once 512 events are queued, further hits before the next tick end are dropped.
        if (NORMAL.size() >= 512) return;
        if (event.isCanceled() || usesExactHealth(event.getEntity())) return;
        // Only hits whose m_7639_() is a LivingEntity are queued, since publish needs it as the
        // attacker.
        if (!(event.getSource().m_7639_() instanceof LivingEntity)) return;
        NORMAL.add(event);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        // The queue is copied and cleared before publishing, so the loop works on a fixed list.
        List<LivingDamageEvent> pending = List.copyOf(NORMAL);
        NORMAL.clear();
        for (LivingDamageEvent hit : pending) {
            // Each condition is checked again on the stored event, and the amount must be finite
            // and above zero; 12.5F is passed as "12.5" with a fresh random hit id and shown to
            // players nearby.
            if (!hit.isCanceled() && !usesExactHealth(hit.getEntity()) && Float.isFinite(hit.getAmount())
                    && hit.getAmount() > 0.0F && hit.getSource().m_7639_() instanceof LivingEntity attacker) {
                publish(attacker, hit.getEntity(), Float.toString(hit.getAmount()), UUID.randomUUID().toString(), "forge", false);
            }
        }
        // forget hit ids older than 200 ticks
        SEEN.entrySet().removeIf(e -> tick - e.getValue() > 200L);
    }

    /**
     * Publishes an exact decimal amount under the caller's hit id to players nearby; a malformed
     * amount or id, or an id already in SEEN, gives false.
     */
    public static boolean committed(LivingEntity attacker, LivingEntity target, String raw, String hitId) {
        return publish(attacker, target, raw, hitId, "exact_commit", false);
    }

    /** Same as committed, but the text goes only to the attacking player's private scope. */
    public static boolean committedPrivado(LivingEntity attacker, LivingEntity target, String raw, String hitId) {
        // Gives false when the attacker is not a ServerPlayer, because a private scope needs one.
        return publish(attacker, target, raw, hitId, "exact_commit_privado", true);
    }

    /**
     * Returns true only when the text was shown, and only then records the hit id in SEEN.
     */
    private static boolean publish(LivingEntity attacker, LivingEntity target, String raw, String hitId, String origin,
                                   boolean privado) {
        CombatTextOptions config = settings;
        if (config == null || !config.enabled() || target == null || attacker == null
                || target.m_9236_().m_5776_() || FloatingTextService.server() == null
                || !FloatingTextService.server().m_18695_()
                || (config.playersOnly() && !(attacker instanceof ServerPlayer))) {
            return false;
        }
        try {
            // Text length, precision and scale are each capped at 16384; bad number text throws
            // NumberFormatException, which the catch below turns into false.
            if (raw == null || raw.length() > 16384) return false;
            BigDecimal amount = new BigDecimal(raw);
            // Zero and negative amounts are refused; widening the scale to long keeps Math.abs
            // from overflowing on Integer.MIN_VALUE.
            if (amount.signum() <= 0 || amount.precision() > 16384
                    || Math.abs((long) amount.scale()) > 16384L) return false;
            UUID hit = UUID.fromString(hitId);
            if (SEEN.containsKey(hit)) return false;
            // With the default thresholds 50 and 200, an amount of 75 picks heavy, so heavyColor
            // and heavyScale are used.
            String preset = config.preset(amount);
            int color = config.color(preset);
            // The id joins both m_19879_() values, so every hit between the same attacker and
            // target uses the same id.
            String id = "champions:combat_" + attacker.m_19879_() + "_" + target.m_19879_();
            // The text sits at the target's m_20185_() and m_20189_(), 0.30 above m_20186_() plus
            // m_20206_(), anchored to the target's m_20148_(); presentation settings are parsed
            // over the combat defaults for the preset.
            FloatingText value = FloatingText.at(id, format(amount),
                    target.m_9236_().m_46472_().m_135782_().toString(), target.m_20185_(),
                    target.m_20186_() + target.m_20206_() + 0.30D, target.m_20189_(),
                    color, config.scale(preset), config.duration(), false, true)
                    .withEntityAnchor(target.m_20148_(),
                            target.m_9236_().m_46472_().m_135782_().toString(), target.m_20185_(),
                            target.m_20186_() + target.m_20206_() + 0.30D, target.m_20189_())
                    .withTextStyle(FloatingText.TextStyle.OUTLINE).withImpact(FloatingTextImpactOptions.preset(preset))
                    .withPresentation(FloatingTextPresentation.parse(config.presentation(),
                            FloatingTextPresentation.combat(preset, color)));
            boolean shown = privado
                    ? attacker instanceof ServerPlayer player && FloatingTextService.show(
                            FloatingTextService.privateScope(player), value, true, false)
                    : FloatingTextService.showNearby(value, target, attacker, config.radius());
            if (shown) {
                while (SEEN.size() >= 2048) SEEN.remove(SEEN.keySet().iterator().next());
                SEEN.put(hit, tick);
            }
            if (config.debug()) LogUtils.getLogger().info(
                    "[ChampionsFloatingDebug] origin={} hit={} attacker={} target={} type={} amount={} preset={} radius={} registered={}",
                    origin, hit, attacker.m_20148_(), target.m_20148_(), target.m_6095_(),
                    raw, preset, config.radius(), shown);
            return shown;
        } catch (RuntimeException invalid) {
            if (config.debug()) LogUtils.getLogger().warn("[ChampionsFloatingDebug] rejected combat feedback", invalid);
            return false;
        }
    }

    /**
     * Asks the optional isExact method, found by class name once, about the target; no class, a
     * failed call or any result other than TRUE counts as false.
     */
    private static boolean usesExactHealth(LivingEntity target) {
        if (!searchedExactHealth) {
            searchedExactHealth = true;
            try {
                exactHealth = Class.forName("com.dragonminez.common.numeric.ChampionsExactHealthService")
                        .getMethod("isExact", LivingEntity.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        if (exactHealth == null) return false;
        try {
            return Boolean.TRUE.equals(exactHealth.invoke(null, target));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * An external formatter result is used only when it is non-null, not blank and at most 256
     * characters; otherwise the local fallback is used.
     */
    private static String format(BigDecimal amount) {
        if (!searchedFormatter) {
            searchedFormatter = true;
            try {
                formatter = Class.forName("com.dragonminez.champions.api.numeric.ChampionsNumericApi")
                        .getMethod("format", String.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        if (formatter != null) {
            try {
                String result = (String) formatter.invoke(null, amount.toString());
                if (result != null && !result.isBlank() && result.length() <= 256) return result;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // Trailing zeros are dropped, so 12.500 gives 12.5; text over 64 characters is rounded to
        // 5 significant digits, so a 70-digit integer starting 123456 gives 1.2346E+69.
        String fallback = amount.stripTrailingZeros().toString();
        return fallback.length() <= 64 ? fallback : amount.round(new MathContext(5)).toString();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        settings = null;
        NORMAL.clear();
        SEEN.clear();
        tick = 0L;
        formatter = null;
        searchedFormatter = false;
        exactHealth = null;
        searchedExactHealth = false;
    }
}
