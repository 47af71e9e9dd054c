/*
 * Holds the limits and hooks of one server UI session type: payload size, lifetime, accepted
 * actions, handler, open policy and action cooldowns. Every constructor and factory funnels into
 * the eight-argument constructor, which rejects a missing id or handler and clamps or normalizes
 * every other value before assignment. actionCooldownTicks(action) then resolves the cooldown for
 * one action, falling back to the session-wide default.
 */
package com.melvora.core.api.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Definition of one server UI session type.
 *
 * @param id stable UI type identifier
 * @param maxPayloadBytes maximum encoded payload bytes
 * @param timeoutTicks maximum session lifetime in server ticks
 * @param actions complete set of actions accepted by the session
 * @param handler server-side action handler
 */
public record UiSessionDefinition(
      ResourceLocation id,
      int maxPayloadBytes,
      int timeoutTicks,
      Set<ResourceLocation> actions,
      UiSessionHandler handler,
      UiSessionOpenPolicy openPolicy,
      int actionCooldownTicks,
      Map<ResourceLocation, Integer> actionCooldowns) {
   public UiSessionDefinition(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler) {
      // Defaults: clients cannot request an open, a one-tick cooldown, and no per-action
      // cooldowns.
      this(id, maxPayloadBytes, timeoutTicks, actions, handler, UiSessionOpenPolicy.serverOnly(), 1, Map.of());
   }

   public UiSessionDefinition(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler, UiSessionOpenPolicy openPolicy) {
      this(id, maxPayloadBytes, timeoutTicks, actions, handler, openPolicy, 1, Map.of());
   }

   public UiSessionDefinition(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler, UiSessionOpenPolicy openPolicy,
         int actionCooldownTicks) {
      this(id, maxPayloadBytes, timeoutTicks, actions, handler, openPolicy, actionCooldownTicks, Map.of());
   }

   public UiSessionDefinition(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler, UiSessionOpenPolicy openPolicy,
         int actionCooldownTicks, Map<ResourceLocation, Integer> actionCooldowns) {
      // Only id and handler are required; null actions, a null policy and a null cooldown map get
      // defaults below.
      if (id == null || handler == null) {
         throw new IllegalArgumentException("UiSession id/handler is required");
      }
      // Clamped to 0..65536 bytes, so -1 becomes 0 and 70000 becomes 65536.
      maxPayloadBytes = Math.max(0, Math.min(64 * 1024, maxPayloadBytes));
      // Lifetime is clamped to 20..72000 ticks, so 5 becomes 20 and 100000 becomes 72000.
      timeoutTicks = Math.max(20, Math.min(72_000, timeoutTicks));
      actions = actions == null ? Set.of() : Set.copyOf(actions);
      // A null policy falls back to serverOnly, which denies every client open request.
      openPolicy = openPolicy == null ? UiSessionOpenPolicy.serverOnly() : openPolicy;
      // Clamped to 1..1200 ticks, so a cooldown of 0 still means one tick.
      actionCooldownTicks = Math.max(1, Math.min(1_200, actionCooldownTicks));
      if (actionCooldowns == null || actionCooldowns.isEmpty()) {
         actionCooldowns = Map.of();
      } else {
         Map<ResourceLocation, Integer> normalized = new LinkedHashMap<>();
         // Copied into a local because the lambda needs an effectively final variable and the
         // parameter is reassigned above.
         int defaultCooldown = actionCooldownTicks;
         actionCooldowns.forEach((action, cooldown) -> {
            if (action == null) {
               throw new IllegalArgumentException("UiSession action cooldown has no action id");
            }
            // A null cooldown takes the default, and each value is clamped like the default, so 0
            // becomes 1 and 5000 becomes 1200.
            normalized.put(action, Math.max(1, Math.min(1_200, cooldown == null ? defaultCooldown : cooldown)));
         });
         // Map.copyOf makes the result immutable. Its iteration order is unspecified, so the
         // LinkedHashMap order is not kept.
         actionCooldowns = Map.copyOf(normalized);
      }
      this.id = id;
      this.maxPayloadBytes = maxPayloadBytes;
      this.timeoutTicks = timeoutTicks;
      this.actions = actions;
      this.handler = handler;
      this.openPolicy = openPolicy;
      this.actionCooldownTicks = actionCooldownTicks;
      this.actionCooldowns = actionCooldowns;
   }

   /**
    * Creates a session definition that clients may request to open, subject to
    * the supplied server-side policy.
    */
   public static UiSessionDefinition clientRequestable(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler,
         UiSessionOpenPolicy openPolicy) {
      return new UiSessionDefinition(id, maxPayloadBytes, timeoutTicks, actions, handler, openPolicy, 1, Map.of());
   }

   /**
    * Creates a client-requestable session with an explicit action cooldown.
    */
   public static UiSessionDefinition clientRequestable(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler,
         UiSessionOpenPolicy openPolicy, int actionCooldownTicks) {
      return new UiSessionDefinition(id, maxPayloadBytes, timeoutTicks, actions, handler, openPolicy, actionCooldownTicks, Map.of());
   }

   /**
    * Same as the seven-argument factory above, with the cooldown and policy parameters in the
    * other order.
    */
   public static UiSessionDefinition clientRequestable(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler,
         int actionCooldownTicks, UiSessionOpenPolicy openPolicy) {
      return new UiSessionDefinition(id, maxPayloadBytes, timeoutTicks, actions, handler, openPolicy, actionCooldownTicks, Map.of());
   }

   /**
    * Adds per-action cooldowns. Actions absent from that map use actionCooldownTicks.
    */
   public static UiSessionDefinition clientRequestable(
         ResourceLocation id, int maxPayloadBytes, int timeoutTicks,
         Set<ResourceLocation> actions, UiSessionHandler handler,
         int actionCooldownTicks, Map<ResourceLocation, Integer> actionCooldowns,
         UiSessionOpenPolicy openPolicy) {
      return new UiSessionDefinition(id, maxPayloadBytes, timeoutTicks, actions, handler, openPolicy, actionCooldownTicks, actionCooldowns);
   }

   /**
    * A null action, or one without its own entry, gets the session-wide cooldown. Both values are
    * clamped, so the result is always within 1..1200.
    */
   public int actionCooldownTicks(ResourceLocation action) {
      return action == null ? this.actionCooldownTicks : this.actionCooldowns.getOrDefault(action, this.actionCooldownTicks);
   }
}
