/*
 * Events for clan rank points. Gain is cancelable and its amount is mutable, so listeners can
 * block or rescale an award. Changed reports the clan's position before and after, with the delta.
 */
package com.melvora.core.api.event;

import com.melvora.core.api.rank.ClanRankPosition;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Changed derives its flags from the two positions. promoted and demoted compare step values,
 * while tierChanged compares tier indexes, so moving from step 4 to step 5 inside one tier is
 * promoted but not tierChanged. delta is stored, not recomputed from points. clanString turns a
 * null clan into the empty string.
 */
public abstract class ClanRankEvent extends Event{private final UUID clan;private final String reason;private final UUID opponent;protected ClanRankEvent(UUID clan,String reason,UUID opponent){this.clan=clan;this.reason=reason;this.opponent=opponent;}public UUID clan(){return clan;}public String clanString(){return clan==null?"":clan.toString();}public String reason(){return reason;}public UUID opponent(){return opponent;}@Cancelable public static final class Gain extends ClanRankEvent{private long amount;public Gain(UUID clan,String reason,UUID opponent,long amount){super(clan,reason,opponent);this.amount=amount;}public long amount(){return amount;}public void setAmount(long value){amount=value;}}public static final class Changed extends ClanRankEvent{private final ClanRankPosition before;private final ClanRankPosition after;private final long delta;public Changed(UUID clan,String reason,UUID opponent,ClanRankPosition before,ClanRankPosition after,long delta){super(clan,reason,opponent);this.before=before;this.after=after;this.delta=delta;}public ClanRankPosition before(){return before;}public ClanRankPosition after(){return after;}public long delta(){return delta;}public long points(){return after.points();}public boolean promoted(){return after.step()>before.step();}public boolean demoted(){return after.step()<before.step();}public boolean tierChanged(){return after.tierIndex()!=before.tierIndex();}public String tier(){return after.tier().id();}public String previousTier(){return before.tier().id();}}}
