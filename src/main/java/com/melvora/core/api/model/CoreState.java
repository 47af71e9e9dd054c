/*
 * The lifecycle states a base core can report, covering energy, upgrades, sieges and pauses.
 */
package com.melvora.core.api.model;

public enum CoreState {
	ACTIVE,
	LOW_ENERGY,
	GRACE,
	VULNERABLE,
	UPGRADING,
	UNDER_SIEGE,
	BREACHED,
	RECOVERY,
	PROVIDER_PAUSED,
	DISABLED,
	NO_ENERGY
}
