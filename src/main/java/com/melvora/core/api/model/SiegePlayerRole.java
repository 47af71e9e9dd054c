/*
 * Roles a player can hold relative to a siege: attacker, defender or observer.
 */
package com.melvora.core.api.model;

public enum SiegePlayerRole { ATTACKER, DEFENDER, OBSERVER }
