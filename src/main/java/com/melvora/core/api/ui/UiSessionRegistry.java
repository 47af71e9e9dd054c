package com.melvora.core.api.ui;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Registry of server-authoritative UI session types.
 */
public final class UiSessionRegistry {
   private static final Map<ResourceLocation, UiSessionDefinition> DEFINITIONS = new ConcurrentHashMap<>();

   private UiSessionRegistry() {
   }

   /**
    * Registers one UI session type definition.
    *
    * @param definition session type definition
    */
   public static void register(UiSessionDefinition definition) {
      if (definition == null) {
         throw new IllegalArgumentException("UiSession definition is required");
      }
      // The first registration wins and a duplicate throws, so definitions are never silently
      // replaced.
      if (DEFINITIONS.putIfAbsent(definition.id(), definition) != null) {
         throw new IllegalStateException("Duplicate UiSession type: " + definition.id());
      }
   }

   /**
    * Finds a registered UI session type definition.
    *
    * @param id stable type identifier
    * @return definition when registered
    */
   public static Optional<UiSessionDefinition> find(ResourceLocation id) {
      return id == null ? Optional.empty() : Optional.ofNullable(DEFINITIONS.get(id));
   }

   /**
    * Returns the number of registered session definitions.
    */
   public static int size() {
      return DEFINITIONS.size();
   }

   /**
    * Removes only when the mapped instance is equal to the one given, so a caller cannot drop
    * another registration's replacement. Null arguments return false.
    */
   public static boolean remove(ResourceLocation id, UiSessionDefinition expected) {
      return id != null && expected != null && DEFINITIONS.remove(id, expected);
   }
}
