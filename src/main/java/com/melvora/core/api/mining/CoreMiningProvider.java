/*
 * Single-method interface, usable as a lambda, that supplies the mining profile for a core inside
 * a territory.
 */
package com.melvora.core.api.mining;

import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.territory.CoreTerritory;

@FunctionalInterface
public interface CoreMiningProvider {
	CoreMiningProfile profile(CoreTerritory territory, BaseCoreSnapshot core);
}
