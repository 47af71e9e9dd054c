/*
 * Keeps an ordered registry of territory resolvers and asks them, in registration order, which
 * territory a dimension and block position belong to. The first non-null answer wins and no answer
 * gives null. A throwing resolver is logged and reported as the FAILED sentinel, which the mining
 * service treats as having no territory.
 */
package com.melvora.core.server.core;

import com.melvora.core.api.territory.CoreTerritory;
import com.melvora.core.api.territory.CoreTerritoryResolver;
import com.melvora.core.server.Diagnostics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Runtime resolver registry. A failing resolver is logged and yields FAILED instead of throwing. */
public final class CoreTerritories {
    /**
     * Sentinel returned on resolver failure; callers compare against it by identity.
     */
    public static final CoreTerritory FAILED=new CoreTerritory("championscore:territory_failed",Component.m_237115_("championscore.territory.unknown"),Component.m_237115_("championscore.territory.unavailable"));
    /**
     * Insertion-ordered so resolve tries resolvers in registration order; re-registering an id
     * replaces the resolver but keeps its original position.
     */
    private static final Map<String,CoreTerritoryResolver> RESOLVERS=new LinkedHashMap<>();
    private CoreTerritories(){}
    /**
     * Ids must be non-blank and at most 128 characters.
     */
    public static synchronized void register(String id,CoreTerritoryResolver resolver){if(id==null||id.isBlank()||id.length()>128||resolver==null)throw new IllegalArgumentException("Invalid territory resolver");RESOLVERS.put(id,resolver);}
    public static synchronized void unregister(String id){if(id!=null)RESOLVERS.remove(id);}
    public static synchronized void clear(){RESOLVERS.clear();}
    /**
     * Entries are copied under the lock and the resolvers run outside it, so a slow resolver does
     * not hold up registration. A thrown exception ends the search, so later resolvers are not
     * consulted.
     */
    public static CoreTerritory resolve(String dimension,BlockPos position){if(dimension==null||position==null)return null;List<Map.Entry<String,CoreTerritoryResolver>> snapshot;synchronized(CoreTerritories.class){if(RESOLVERS.isEmpty())return null;snapshot=List.copyOf(RESOLVERS.entrySet());}for(Map.Entry<String,CoreTerritoryResolver> entry:snapshot){try{CoreTerritory territory=entry.getValue().resolve(dimension,position);if(territory!=null)return territory;}catch(RuntimeException failure){Diagnostics.transition("CORE","territory_resolver_failed id="+entry.getKey()+" cause="+failure.getClass().getSimpleName());return FAILED;}}return null;}
}
