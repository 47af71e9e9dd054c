/*
 * Computes a soul definition's efficiency multiplier for a progression role. A roleEfficiency
 * entry in the definition's JSON npcProfile wins; otherwise the definition's function list chooses
 * between full and reduced rate. The profile is parsed again on every call.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.model.SoulDefinition;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class SoulRoleService {
    private SoulRoleService() {
    }

    public static double efficiency(SoulDefinition definition, SoulProgression.Role role) {
        if (!definition.npcProfile().isBlank()) {
            JsonObject profile = JsonParser.parseString(definition.npcProfile()).getAsJsonObject();
            if (profile.has("roleEfficiency")) {
                JsonObject values = profile.getAsJsonObject("roleEfficiency");
                if (values.has(role.name())) {
                    double value = values.get(role.name()).getAsDouble();
                    // An override may be any finite value from 0 to 1000, so 0 disables the role
                    // and values above 1 boost it; any other value throws instead of falling back
                    // to the function list.
                    if (!Double.isFinite(value) || value < 0 || value > 1000) {
                        throw new IllegalArgumentException("soul_role_efficiency");
                    }
                    return value;
                }
            }
        }
        // Without a profile override, roles outside the definition's functions run at 75%.
        boolean matched = switch (role) {
            case COMBAT -> definition.functions().contains("defense") || definition.functions().contains("patrol");
            case SUPPORT -> definition.functions().contains("heal") || definition.functions().contains("repair");
            case COLLECTION -> definition.functions().contains("production");
        };
        // For example, a definition whose functions contain only "heal" gives SUPPORT 1.0 and
        // COMBAT 0.75.
        return matched ? 1.0 : 0.75;
    }
}
