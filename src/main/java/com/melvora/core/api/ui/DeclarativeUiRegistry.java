/*
 * Keeps a process-wide concurrent map from UI id to a parsed declarative document with its actions
 * and handlers. Both register methods parse the JSON, wrap the Definition with a fresh owner token
 * and claim the id with putIfAbsent, so registering an id that is already taken throws. The
 * returned handle can remove only the entry it created, and find and size read the same map.
 */
package com.melvora.core.api.ui;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;

public final class DeclarativeUiRegistry {
   private static final Map<ResourceLocation, Owned> DEFINITIONS = new ConcurrentHashMap<>();

   private DeclarativeUiRegistry() {
   }

   public static UiRegistration register(ResourceLocation id, String documentJson, Set<ResourceLocation> actions, UiSessionHandler handler, Runnable removeUiSession) {
      // Parsing runs before the id is claimed, so if it throws nothing is stored and the id stays
      // free.
      DeclarativeUiDocument document = DeclarativeUiDocument.parse(documentJson, actions);
      Definition definition = new Definition(id, document, actions, handler);
      // A new Object per call makes each Owned unequal to any other, even when two Definitions are
      // equal, so the map's remove(id, owned) and the == check in active() match only this
      // registration.
      Object identity = new Object();
      Owned owned = new Owned(identity, definition);
      // putIfAbsent is atomic, so of two concurrent registrations for one id exactly one stores
      // its entry and the other gets this exception.
      if (DEFINITIONS.putIfAbsent(id, owned) != null) {
         throw new IllegalStateException("Duplicate declarative UI definition: " + id);
      } else {
         AtomicBoolean active = new AtomicBoolean(true);
         return new UiRegistration() {
            @Override
            public ResourceLocation id() {
               return id;
            }

            @Override
            public boolean active() {
               return active.get() && DeclarativeUiRegistry.DEFINITIONS.get(id) == owned;
            }

            @Override
            public void close() {
               // compareAndSet lets only the first close proceed. remove(id, owned) leaves a later
               // registration of the same id in place, and the cleanup callback runs only when
               // this entry was actually removed.
               if (active.compareAndSet(true, false) && DeclarativeUiRegistry.DEFINITIONS.remove(id, owned) && removeUiSession != null) {
                  removeUiSession.run();
               }
            }
         };
      }
   }

   /**
    * Registers a declarative document whose actions are handled by a typed
    * handler. The untyped handler of the definition is a no-op.
    */
   public static UiRegistration registerTyped(
         ResourceLocation id, String documentJson, Set<ResourceLocation> actions,
         UiTypedSessionHandler handler, Runnable removeUiSession) {
      if (handler == null) {
         throw new IllegalArgumentException("Typed UI handler is required");
      }
      DeclarativeUiDocument document = DeclarativeUiDocument.parse(documentJson, actions);
      // Needed because Definition rejects a null untyped handler.
      UiSessionHandler fallback = (player, session, action, payload) -> {
      };
      Definition definition = new Definition(id, document, actions, fallback, handler);
      Object identity = new Object();
      Owned owned = new Owned(identity, definition);
      if (DEFINITIONS.putIfAbsent(id, owned) != null) {
         throw new IllegalStateException("Duplicate declarative UI definition: " + id);
      } else {
         AtomicBoolean active = new AtomicBoolean(true);
         return registration(id, removeUiSession, identity, owned, active);
      }
   }

   private static UiRegistration registration(ResourceLocation id, Runnable removeUiSession,
         Object identity, Owned owned, AtomicBoolean active) {
      return new UiRegistration() {
         @Override
         public ResourceLocation id() {
            return id;
         }

         @Override
         public boolean active() {
            return active.get() && DEFINITIONS.get(id) == owned;
         }

         @Override
         public void close() {
            if (active.compareAndSet(true, false) && DEFINITIONS.remove(id, owned)
                  && removeUiSession != null) {
               removeUiSession.run();
            }
         }
      };
   }

   public static Optional<Definition> find(ResourceLocation id) {
      // A null id is answered before the lookup because ConcurrentHashMap.get throws on a null
      // key.
      Owned owned = id == null ? null : DEFINITIONS.get(id);
      return owned == null ? Optional.empty() : Optional.of(owned.definition);
   }

   public static int size() {
      return DEFINITIONS.size();
   }

   public record Definition(ResourceLocation id, DeclarativeUiDocument document, Set<ResourceLocation> actions, UiSessionHandler handler, UiTypedSessionHandler typedHandler) {
      public Definition(ResourceLocation id, DeclarativeUiDocument document, Set<ResourceLocation> actions, UiSessionHandler handler) {
         this(id, document, actions, handler, null);
      }

      public Definition(ResourceLocation id, DeclarativeUiDocument document, Set<ResourceLocation> actions, UiSessionHandler handler, UiTypedSessionHandler typedHandler) {
         // Only id, document and handler are required. A null typedHandler is allowed, and it is
         // what the four-argument constructor passes.
         if (id == null || document == null || handler == null) {
            throw new IllegalArgumentException("UI definition id/document/handler is required");
         } else {
            // A null action set becomes empty. Otherwise Set.copyOf takes an immutable snapshot,
            // so later changes to the caller's set have no effect, and a null element throws.
            actions = actions == null ? Set.of() : Set.copyOf(actions);
            this.id = id;
            this.document = document;
            this.actions = actions;
            this.handler = handler;
            this.typedHandler = typedHandler;
         }
      }
   }

   private record Owned(Object owner, Definition definition) {
   }
}
