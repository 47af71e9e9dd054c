package com.melvora.core.api.ui;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side authority for a client request to create a declarative session.
 */
@FunctionalInterface
public interface UiSessionOpenPolicy {

   /**
    * Evaluates whether the player may open the session and, if allowed,
    * produces the initial payload for that open.
    */
   Decision evaluate(ServerPlayer player, long currentTick);

   /** Client-requested open is denied for this session type. */
   static UiSessionOpenPolicy serverOnly() {
      return (player, tick) -> Decision.deny("server_only");
   }

   record Decision(boolean allowed, byte[] payload, String reason) {

      public Decision {
         payload = payload == null ? new byte[0] : payload.clone();
         // A denial with a blank or missing reason becomes "denied", and an allowed decision
         // always carries a null reason.
         reason = reason == null || reason.isBlank() ? (allowed ? null : "denied") : reason;
         if (allowed) {
            reason = null;
         }
      }

      /**
       * The payload is cloned so the decision stays unchanged after it is created.
       */
      public byte[] payload() {
         return this.payload.clone();
      }

      public static Decision allow(byte[] payload) {
         return new Decision(true, payload, null);
      }

      public static Decision deny(String reason) {
         return new Decision(false, new byte[0], reason);
      }
   }
}
