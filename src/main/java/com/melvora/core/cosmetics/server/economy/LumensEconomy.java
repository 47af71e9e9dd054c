/*
 * Defines the currency operations that cosmetic purchases use: charging with a caller-supplied
 * key, receipt lookup, uncertainty checks, refunds and balance. purchaseReason builds the reason
 * string that callers compare to tie a receipt to one purchase.
 */
package com.melvora.core.cosmetics.server.economy;

import java.util.UUID;

/** The currency boundary consumed by cosmetic purchases. */
public interface LumensEconomy {
  enum Decision { APPROVED, INSUFFICIENT, UNAVAILABLE, DENIED }
  record Transaction(UUID id, UUID actor, long amount, Decision decision, boolean refunded, String reason) {}
  static String purchaseReason(String paymentOperationKey) { return "cosmetics.purchase/" + paymentOperationKey; }
  boolean supportsRefund();
  Transaction charge(UUID actor, long amount, String idempotencyKey);
  Transaction transaction(UUID transactionId);
  boolean uncertain(UUID transactionId);
  boolean refund(UUID transactionId);
  String balance(UUID actor);
}
