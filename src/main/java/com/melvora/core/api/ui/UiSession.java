package com.melvora.core.api.ui;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Opaque, server-owned declarative UI session.
 */
public final class UiSession {
   private final UUID id;
   private final UUID owner;
   private final ResourceLocation type;
   private final long createdTick;
   private final long expiresTick;
   private long lastSequence;
   /**
    * MIN_VALUE marks that no action has been accepted yet, which bypasses the cooldown check and
    * avoids overflow in the subtraction.
    */
   private long lastActionTick = Long.MIN_VALUE;
   private long revision;
   private byte[] payload;
   private final UiActionReplayCache replayCache = new UiActionReplayCache();

   public UiSession(UUID id, UUID owner, ResourceLocation type, long createdTick, long expiresTick, byte[] payload) {
      this.id = id;
      this.owner = owner;
      this.type = type;
      this.createdTick = createdTick;
      this.expiresTick = expiresTick;
      this.payload = payload == null ? new byte[0] : payload.clone();
   }

   /**
    * Returns the opaque session identifier.
    */
   public UUID id() {
      return this.id;
   }

   /**
    * Returns the authoritative session owner.
    */
   public UUID owner() {
      return this.owner;
   }

   /**
    * Returns the server UI type identifier.
    */
   public ResourceLocation type() {
      return this.type;
   }

   /**
    * Returns the server tick on which the session was opened.
    */
   public long createdTick() {
      return this.createdTick;
   }

   /**
    * Returns the server tick on which the session expires.
    */
   public long expiresTick() {
      return this.expiresTick;
   }

   /**
    * Returns the highest accepted client action sequence.
    */
   public long lastSequence() {
      return this.lastSequence;
   }

   /**
    * Returns the state revision, incremented on each payload replacement.
    */
   public long revision() {
      return this.revision;
   }

   /**
    * Returns a defensive copy of the server-authored state payload.
    */
   public byte[] payload() {
      return this.payload.clone();
   }

   /**
    * Returns the public, non-authoritative session handle.
    */
   public UiSessionHandle handle() {
      return new UiSessionHandle(this.id, this.owner, this.type);
   }

   /**
    * Replaces the current state payload.
    *
    * @param payload new state payload
    */
   public void payload(byte[] payload) {
      // Every replacement bumps the revision, even when the new bytes are the same, and null
      // becomes empty.
      this.payload = payload == null ? new byte[0] : payload.clone();
      this.revision++;
   }

   /**
    * Returns whether an action sequence is newer, still inside the session
    * lifetime, and at least one tick after the last accepted action.
    *
    * @param sequence action sequence
    * @param currentTick server tick
    */
   public boolean accepts(long sequence, long currentTick) {
      return this.accepts(sequence, currentTick, 1L);
   }

   /**
    * Returns whether an action sequence satisfies the session replay window and
    * per-session action cooldown.
    *
    * @param sequence action sequence
    * @param currentTick server tick
    * @param cooldownTicks minimum server-tick interval between accepted actions
    */
   public boolean accepts(long sequence, long currentTick, long cooldownTicks) {
      // A negative cooldown counts as zero, which disables the interval check. Expiry is
      // exclusive, so with expiresTick 100 an action at tick 100 is refused.
      long cooldown = Math.max(0L, cooldownTicks);
      return sequence > this.lastSequence && currentTick < this.expiresTick
            && (cooldown == 0L || this.lastActionTick == Long.MIN_VALUE
            || currentTick - this.lastActionTick >= cooldown);
   }

   /**
    * Commits a newly accepted action sequence for replay rejection.
    *
    * @param sequence accepted action sequence
    * @param currentTick server tick of the accepted action
    */
   public void accepted(long sequence, long currentTick) {
      // Nothing checks ordering here, so callers should commit only after accepts() succeeded, or
      // lastSequence could move backwards.
      this.lastSequence = sequence;
      this.lastActionTick = currentTick;
   }

   public UiActionReplayCache.Lookup replay(long sequence, ResourceLocation action, byte[] encodedPayload) {
      return this.replayCache.lookup(sequence, action, encodedPayload);
   }

   public void completed(long sequence, ResourceLocation action, byte[] encodedPayload, byte[] response) {
      this.replayCache.complete(sequence, action, encodedPayload, response);
   }

   public void completed(long sequence, ResourceLocation action, byte[] encodedPayload,
         byte[] response, String resultCode) {
      // Records the current revision, so the revision should already reflect any payload change
      // made while handling.
      this.replayCache.complete(sequence, action, encodedPayload, response, resultCode, this.revision);
   }
}
