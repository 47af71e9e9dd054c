package com.melvora.core.api.ui;

/**
 * Bounded result of an authoritative UI action, identified on the wire by a
 * stable name.
 */
public enum UiActionResult {
   /**
    * Wire names are part of the protocol, so renaming one breaks peers that match on the string.
    */
   SUCCESS("success"),
   DENIED("denied"),
   INVALID("invalid"),
   COOLDOWN("cooldown"),
   PROVIDER_FAILURE("provider_failure");

   private final String wireName;

   UiActionResult(String wireName) {
      this.wireName = wireName;
   }

   public String wireName() {
      return wireName;
   }
}
