/*
 * Keeps the latest admin snapshot from the server and allows one admin request in flight at a
 * time. A send marks the request pending, and a result or a fresh snapshot clears it.
 * Disconnecting drops the snapshot, the pending flag and the message.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.CosmeticsText;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;

import java.util.Objects;
import java.util.function.Consumer;

/** Authoritative server snapshot plus one in-flight admin action. */
public final class CosmeticAdminClientController {
  private final Consumer<CosmeticsAdmin.AdminRequest> sender;
  private CosmeticsAdmin.AdminSnapshot snapshot;
  private boolean pending;
  private String message = "";
  public CosmeticAdminClientController(Consumer<CosmeticsAdmin.AdminRequest> sender) { this.sender = Objects.requireNonNull(sender); }
  public CosmeticsAdmin.AdminSnapshot snapshot() { return snapshot; }
  public boolean pending() { return pending; }
  public String message() { return message; }
  public void receive(CosmeticsAdmin.AdminSnapshot state) { snapshot = Objects.requireNonNull(state); pending = false; }
  public void receive(CosmeticsAdmin.AdminResult result) {
    pending = false;
    // A result without a snapshot keeps the previous snapshot, so only the message changes.
    if (result.snapshot() != null) snapshot = result.snapshot();
    message = result.message();
  }
  public boolean send(CosmeticsAdmin.AdminRequest request) {
    // Returns false without calling the sender while a request is outstanding or before the first
    // snapshot arrives.
    if (pending || snapshot == null) return false;
    pending = true;
    message = CosmeticsText.key("admin.saving");
    // If the sender throws, the pending flag is cleared so a later send can retry, and the
    // exception still propagates.
    try { sender.accept(request); return true; }
    catch (RuntimeException error) { pending = false; message = CosmeticsText.key("admin.send_failed"); throw error; }
  }
  public void disconnected() { snapshot = null; pending = false; message = ""; }
}
