/*
 * Lists temporary-master entity types and spawns one near a player with a lease stored in its
 * persistent data. masters filters the entity type registry by a fixed namespace and the "master_"
 * path prefix. candidate checks the player's dimension against an allowed set, creates the mob and
 * searches a few heights three blocks ahead for a valid spot; summon then attaches the lease and
 * adds the mob to the level. All spawning runs on the server thread.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.MasterLease;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Discovers temporary-summon candidates from built-in registries and spawns them with an expiring lease. */
public final class ChampionsMastersApi {
    /**
     * Key under which the lease compound is stored in the mob's persistent data.
     */
    public static final String TAG="ChampionsTemporaryMaster";
    public static final int MAX_DURATION_SECONDS=604_800; // one week
    private ChampionsMastersApi(){}

    /**
     * Sorted so script output and membership checks see a stable order.
     */
    public static List<String> masters(){return BuiltInRegistries.f_256780_.m_6566_().stream()
            .filter(id->id.m_135827_().equals("dragonminez")&&id.m_135815_().startsWith("master_"))
            .map(ResourceLocation::toString).sorted().toList();}

    public static boolean canSummon(UUID playerId,String type,Set<String> dimensions){
        ChampionsCoreServer.requireServerThreadStatic();
        // An offline player is null, which candidate treats as not summonable.
        ServerPlayer user=ChampionsCoreServer.get().server().m_6846_().m_11259_(playerId);
        return candidate(user,type,dimensions)!=null;
    }

    /** Spawns one persistent, invulnerable master in front of the player with a lease tag and returns its UUID. */
    public static String summon(UUID playerId,String type,int seconds,Set<String> dimensions,boolean shared){
        ChampionsCoreServer.requireServerThreadStatic();
        // Durations outside 1 to 604800 seconds return "" before any lookup.
        if(seconds<1||seconds>MAX_DURATION_SECONDS)return "";
        ServerPlayer user=ChampionsCoreServer.get().server().m_6846_().m_11259_(playerId);
        Mob mob=candidate(user,type,dimensions);
        if(mob==null)return "";
        CompoundTag lease=new CompoundTag();
        lease.m_128362_("Owner",playerId);
        // Deadline comes from MasterLease using the current wall-clock milliseconds and the
        // requested seconds.
        lease.m_128356_("ExpiresAt",MasterLease.deadline(System.currentTimeMillis(),seconds));
        lease.m_128379_("Shared",shared);
        // The chosen spawn coordinates are recorded with the lease.
        lease.m_128347_("X",mob.m_20185_());lease.m_128347_("Y",mob.m_20186_());lease.m_128347_("Z",mob.m_20189_());
        mob.getPersistentData().m_128365_(TAG,lease);
        mob.m_21530_();mob.m_21557_(true);mob.m_20331_(true);
        // Returns the mob's UUID only if the level accepts the entity, else "".
        return user.m_284548_().m_7967_(mob)?mob.m_20148_().toString():"";
    }

    public static String document(String model,String action){
        // Only portal models of kind "masters" are accepted; anything else throws.
        if(!PortalModel.parse(model).kind().equals("masters"))
            throw new IllegalArgumentException("masters portal required");
        return ChampionsPortalApi.document(model,action);
    }

    private static @Nullable Mob candidate(@Nullable ServerPlayer player,String type,Set<String> dimensions){
        // Null player, null set, a dimension not in the set, or a type not in the masters list all
        // give null.
        if(player==null||dimensions==null||!dimensions.contains(
                player.m_284548_().m_46472_().m_135782_().toString())||!masters().contains(type))return null;
        Entity entity=((EntityType<?>)BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(type))).m_20615_(player.m_284548_());
        if(!(entity instanceof Mob mob))return null;
        // The look vector's vertical part is zeroed; a nearly vertical look (squared length under
        // 0.01) falls back to +Z.
        Vec3 direction=player.m_20154_().m_82542_(1,0,1);
        if(direction.m_82556_()<.01)direction=new Vec3(0,0,1);
        // The search starts three blocks ahead in the flattened look direction.
        Vec3 start=player.m_20182_().m_82549_(direction.m_82541_().m_82490_(3));
        // Heights are tried in the order 0, +1, -1, +2, -2, with the mob facing back toward the
        // player.
        for(int vertical:new int[]{0,1,-1,2,-2}){
            mob.m_7678_(start.f_82479_,start.f_82480_+vertical,start.f_82481_,player.m_146908_()+180,0);
            ServerLevel level=player.m_284548_();
            // The first height that passes every check on the position, the block below and
            // collisions is returned.
            if(level.m_46805_(mob.m_20183_())&&level.m_6857_().m_61935_(mob.m_20191_())
                    &&level.m_6425_(mob.m_20183_()).m_76178_()
                    &&level.m_8055_(mob.m_20183_().m_7495_()).m_60804_(level,mob.m_20183_().m_7495_())
                    &&level.m_45786_(mob)&&level.m_45933_(mob,mob.m_20191_()).isEmpty())return mob;
        }
        // No valid height means no summon.
        return null;
    }
}
