package com.melvora.core.server.dragon;

/**
 * Pairs an inventory slot with a star.
 */
record Deposit(int slot, int star) {}
