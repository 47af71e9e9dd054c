package com.melvora.core.server.dragon;

/**
 * Pairs a star with an inventory slot.
 */
record Take(int star, int slot) {}
