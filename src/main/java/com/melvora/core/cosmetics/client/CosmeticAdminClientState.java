/*
 * Shares one admin controller across the client, with requests sent through the admin network
 * action. It forwards incoming snapshots and results to that controller, and a snapshot flagged as
 * open also reaches the registered callback.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.melvora.core.cosmetics.network.CosmeticsAdminNetwork;

import java.util.Objects;
import java.util.function.Consumer;

/** Process-wide admin controller and open callback shared by packet receivers. */
public final class CosmeticAdminClientState {
  private CosmeticAdminClientState() {}
  public static final CosmeticAdminClientController CONTROLLER =
      new CosmeticAdminClientController(CosmeticsAdminNetwork::action);
  /**
   * Defaults to a no-op, so an open snapshot that arrives before onOpen is harmless; each onOpen
   * call replaces the previous callback.
   */
  private static Consumer<CosmeticsAdmin.AdminSnapshot> opened = state -> {};

  public static void onOpen(Consumer<CosmeticsAdmin.AdminSnapshot> callback) {
    opened = Objects.requireNonNull(callback);
  }
  public static void receive(CosmeticsAdmin.AdminSnapshot state, boolean open) {
    CONTROLLER.receive(state);
    if (open) opened.accept(state);
  }
  public static void receive(CosmeticsAdmin.AdminResult result) { CONTROLLER.receive(result); }
  public static void disconnected() { CONTROLLER.disconnected(); }
}
