/*
 * Remembers, for each client action sequence, a SHA-256 fingerprint of the action and its encoded
 * payload, together with the stored response, result code and revision. lookup classifies an
 * incoming sequence against that memory, and complete records a finished action and evicts the
 * earliest inserted entries beyond CAPACITY. highestSequence keeps rising after eviction, so
 * evicted sequences are still answered as TOO_OLD.
 */
package com.melvora.core.api.ui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Bounded action replay cache retained by a server-authoritative session.
 */
public final class UiActionReplayCache {
   public static final int CAPACITY = 32;

   public enum Status {
      NEW,
      IDENTICAL_REPLAY,
      ALTERED_REPLAY,
      TOO_OLD
   }

   public record Lookup(Status status, byte[] response, String result, long revision) {
      public Lookup {
         // Byte arrays are copied in and again on every read, so no caller can change a stored
         // response.
         response = response == null ? new byte[0] : response.clone();
      }

      public Lookup(Status status, byte[] response) {
         this(status, response, "success", -1L);
      }

      public byte[] response() {
         return response.clone();
      }
   }

   private final Map<Long, Entry> entries = new LinkedHashMap<>();
   private long highestSequence;

   public Lookup lookup(long sequence, ResourceLocation action, byte[] encodedPayload) {
      Entry previous = entries.get(sequence);
      byte[] fingerprint = fingerprint(action, encodedPayload);
      if (previous != null) {
         return new Lookup(Arrays.equals(previous.fingerprint(), fingerprint)
               ? Status.IDENTICAL_REPLAY : Status.ALTERED_REPLAY,
               previous.response(), previous.resultCode(), previous.revision());
      }
      // No entry exists, and the sequence is not above the highest completed one. For example,
      // after sequences 1 to 40 complete in order only 9 to 40 remain, so 5 is TOO_OLD and 41 is
      // NEW. With nothing completed, 0 and negatives are TOO_OLD as well.
      return sequence <= highestSequence
            ? new Lookup(Status.TOO_OLD, new byte[0])
            : new Lookup(Status.NEW, new byte[0]);
   }

   public void complete(long sequence, ResourceLocation action, byte[] encodedPayload, byte[] response) {
      complete(sequence, action, encodedPayload, response, "success", -1L);
   }

   public void complete(long sequence, ResourceLocation action, byte[] encodedPayload, byte[] response,
         String resultCode, long revision) {
      // Non-positive sequences and a null action are not recorded and do not move highestSequence.
      if (sequence <= 0L || action == null) {
         return;
      }
      highestSequence = Math.max(highestSequence, sequence);
      entries.put(sequence, new Entry(fingerprint(action, encodedPayload),
            response == null ? new byte[0] : response.clone(),
            resultCode == null ? "failed" : resultCode, revision));
      // LinkedHashMap keeps insertion order, so the first key is the earliest inserted. Storing an
      // existing sequence again keeps its old position.
      while (entries.size() > CAPACITY) {
         entries.remove(entries.keySet().iterator().next());
      }
   }

   public int size() {
      return entries.size();
   }

   private static byte[] fingerprint(ResourceLocation action, byte[] encodedPayload) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         digest.update(action == null ? new byte[0] : action.toString().getBytes(StandardCharsets.UTF_8));
         // A zero byte separates the action name from the payload. A null action or payload hashes
         // the same as an empty one.
         digest.update((byte) 0);
         digest.update(encodedPayload == null ? new byte[0] : encodedPayload);
         return digest.digest();
      } catch (NoSuchAlgorithmException impossible) {
         throw new IllegalStateException(impossible);
      }
   }

   private record Entry(byte[] fingerprint, byte[] response, String resultCode, long revision) {
   }
}
