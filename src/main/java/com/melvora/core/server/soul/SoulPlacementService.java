/*
 * Keeps one revisioned placement per soul, loads it from and saves it to the SQLite store under
 * DOMAIN, and drives the soul's mob each tick to follow it. Placements are checked against the
 * mob, its world and the base before saving. Saves first re-read the soul, the base and the
 * revision so that concurrent changes return CONFLICT, and memory changes only after the store
 * write succeeds. The entries, invalid, recovery, motion and pendingApplication collections are
 * shared by the lookup, save, teleport, tick and targeting paths, so load must run before any of
 * them.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * The state is held in plain HashMap and HashSet collections with no locks; entry points guard it
 * by calling core.requireServerThread().
 */
public final class SoulPlacementService {
    /**
     * Store domain used for every document this service reads, writes or deletes; document ids are
     * soul UUID strings.
     */
    public static final String DOMAIN = "soul_placement";
    /**
     * The first save of a soul passes expected revision 0 and stores revision 1, because
     * revision() reports 0 for a soul with no entry.
     */
    public record Entry(long revision, SoulPlacement placement){
        public Entry{ if(revision<1||placement==null) throw new IllegalArgumentException("placement_entry_invalid"); }
    }
    /**
     * An expectedRevision of 0 means the soul has no stored placement yet.
     */
    public record BatchItem(UUID soulId,long expectedRevision,SoulPlacement placement){public BatchItem{java.util.Objects.requireNonNull(soulId,"soul_id");java.util.Objects.requireNonNull(placement,"placement");if(expectedRevision<0)throw new IllegalArgumentException("revision");}}
    private static final Gson JSON=new Gson();
    /**
     * invalid holds souls whose stored document failed to parse. recovery is set when a document's
     * id itself can't be parsed, and it blocks every soul. canHover rejects every mob until
     * hoverCapability replaces it.
     */
    private final ChampionsCoreServer core;private final SqliteStore store;private final Map<UUID,Entry> entries=new HashMap<>();private final Map<UUID,Motion> motion=new HashMap<>();private final Set<UUID> invalid=new HashSet<>();private boolean recovery;private Predicate<Mob> canHover=mob->false;
    /**
     * point is the index of the failing placement point, or -1 for whole-placement failures and
     * for OK.
     */
    public record Diagnostic(int point,String reason){public boolean valid(){return reason.equals("OK");}}
    /**
     * Filled only by saveBatch and cleared at the start of each call; it holds at most one entry
     * because the batch stops at the first failing item.
     */
    private final Map<UUID,Diagnostic> validationFailures=new LinkedHashMap<>();
    public Map<UUID,Diagnostic> validationFailures(){return Map.copyOf(validationFailures);}
    /** Sets the capability check for entities that can sustain hover/flight. */
    public void hoverCapability(Predicate<Mob> capability){core.requireServerThread();canHover=java.util.Objects.requireNonNull(capability);}
    /**
     * Runtime patrol progress for one soul, never persisted. from = -1 means there is no previous
     * point, and arrivedAt = Long.MIN_VALUE means the mob has not arrived at the current point.
     */
    private static final class Motion{final UUID entity;SoulPlacement.Route route=new SoulPlacement.Route(0,1);int from=-1;long arrivedAt=Long.MIN_VALUE;Motion(UUID entity){this.entity=entity;}}
    /**
     * Souls whose stored placement has not yet been teleported into place; load and saveBatch add
     * to it, and applySavedPosition and reset remove from it.
     */
    private final Set<UUID> pendingApplication=new HashSet<>();
    public SoulPlacementService(ChampionsCoreServer core,SqliteStore store){this.core=Objects.requireNonNull(core);this.store=Objects.requireNonNull(store);}
    /**
     * Everything is cleared first so that a reload replaces the state rather than merging into it.
     */
    public void load()throws SQLException{core.requireServerThread();entries.clear();invalid.clear();motion.clear();pendingApplication.clear();recovery=false;
        // A bad id sets global recovery because the failure can't be tied to a soul; a bad or null
        // payload marks only that soul invalid.
        for(SqliteStore.Document d:store.load(DOMAIN)){UUID id=null;try{id=UUID.fromString(d.id());Entry e=JSON.fromJson(d.payload(),Entry.class);if(e==null)throw new IllegalArgumentException("null_entry");entries.put(id,e);pendingApplication.add(id);}catch(RuntimeException ex){if(id==null)recovery=true;else invalid.add(id);}}
        // Documents the store itself reports as invalid block their soul, or everything if their
        // id can't be parsed.
        for(SqliteStore.InvalidDocument d:store.invalidDocuments(DOMAIN)){try{invalid.add(UUID.fromString(d.id()));}catch(RuntimeException ignored){recovery=true;}}
    }
    public long revision(UUID id){core.requireServerThread();Entry e=entries.get(id);return e==null?0:e.revision();}
    public SoulPlacement find(UUID id){core.requireServerThread();Entry e=entries.get(id);return e==null?null:e.placement();}
    /**
     * A soul is blocked when global recovery is set or its own document was invalid.
     */
    public boolean blocked(UUID id){core.requireServerThread();return recovery||invalid.contains(id);}
    public boolean fixed(UUID id){SoulPlacement p=find(id);return p!=null&&p.mode()==SoulPlacement.Mode.FIXED;}
    /**
     * The delete is staged in the caller's transaction, and the in-memory removal is returned as a
     * Runnable, so memory changes only when the caller runs it after committing.
     */
    public Runnable stageReset(SqliteStore.Transaction tx,UUID id)throws SQLException{if(blocked(id))throw new SQLException("Soul placement requires recovery");tx.delete(DOMAIN,id.toString());return()->{entries.remove(id);motion.remove(id);pendingApplication.remove(id);};}
    /**
     * expectedRevision Long.MAX_VALUE is refused because adding one would overflow. Example:
     * stored revision 3 with expected 2 returns CONFLICT.
     */
    public ResultCode save(UUID id,long expectedRevision,SoulPlacement placement){core.requireServerThread();if(id==null||placement==null||expectedRevision<0)return ResultCode.INVALID;if(recovery||invalid.contains(id))return ResultCode.RECOVERY_REQUIRED;if(revision(id)!=expectedRevision||expectedRevision==Long.MAX_VALUE)return ResultCode.CONFLICT;
        SoulRecord soul=core.souls().find(id);if(soul==null)return ResultCode.NOT_FOUND;if(soul.state()!=SoulRecord.State.ASSIGNED)return ResultCode.INVALID_STATE;BaseCoreSnapshot base=core.cores().snapshot(soul.coreId());if(base==null||soul.entityId()==null)return ResultCode.NOT_FOUND;
        // Finds the server level whose m_46472_().m_135782_() string equals the base's dimension.
        ServerLevel world=null;for(ServerLevel candidate:core.server().m_129785_()){if(candidate.m_46472_().m_135782_().toString().equals(base.dimension())){world=candidate;break;}}
        // The soul's entity must resolve to a Mob in that level; otherwise PROVIDER_UNAVAILABLE is
        // returned.
        if(world==null||!(world.m_8791_(soul.entityId()) instanceof Mob mob))return ResultCode.PROVIDER_UNAVAILABLE;
        ResultCode checked=validate(world,mob,base,placement);if(checked!=ResultCode.SUCCESS)return checked;
        // Validation can run outside code through canHover, so the soul, the base snapshot and the
        // revision are re-read, and any change returns CONFLICT instead of writing over it.
        if(!soul.equals(core.souls().find(id))||!base.equals(core.cores().snapshot(soul.coreId()))||revision(id)!=expectedRevision)return ResultCode.CONFLICT;
        // The store is written before memory, so a SQLException leaves entries unchanged.
        Entry next=new Entry(expectedRevision+1,placement);try{store.save(DOMAIN,id.toString(),JSON.toJsonTree(next));}catch(SQLException e){return ResultCode.PERSISTENCE_FAILURE;}
        // Dropping motion makes the next apply start the new route from point 0.
        entries.put(id,next);motion.remove(id);return ResultCode.SUCCESS;}
    public ResultCode saveBatch(UUID baseId,List<BatchItem> batch){return saveBatch(baseId,batch,null);}
    /** Atomic batch save. The optional guard runs after every item validates and before the batch is written. */
    public ResultCode saveBatch(UUID baseId,List<BatchItem> batch,java.util.function.Supplier<ResultCode> finalGuard){
        core.requireServerThread();validationFailures.clear();
        // Failures are cleared before anything else so the map reflects only this call.
        if(baseId==null||!validBatchShape(batch))return ResultCode.INVALID;if(recovery)return ResultCode.RECOVERY_REQUIRED;
        LinkedHashMap<UUID,Entry>next=new LinkedHashMap<>();LinkedHashMap<UUID,SoulRecord>generations=new LinkedHashMap<>();LinkedHashMap<UUID,BaseCoreSnapshot>bases=new LinkedHashMap<>();List<net.minecraft.world.phys.AABB>destinations=new ArrayList<>();
        // Every soul must be ASSIGNED to baseId. Each item's destination box is built from the
        // mob's box and its first point and compared with m_82381_ against the boxes of earlier
        // items. A hit returns CONFLICT, so two items in one batch can't both have their first
        // point there.
        for(BatchItem i:batch){if(invalid.contains(i.soulId()))return ResultCode.INVALID;if(revision(i.soulId())!=i.expectedRevision()||i.expectedRevision()==Long.MAX_VALUE)return ResultCode.CONFLICT;SoulRecord soul=core.souls().find(i.soulId());if(soul==null||soul.state()!=SoulRecord.State.ASSIGNED||!baseId.equals(soul.coreId()))return ResultCode.NOT_FOUND;BaseCoreSnapshot base=core.cores().snapshot(baseId);if(base==null||soul.entityId()==null)return ResultCode.NOT_FOUND;Mob mob=core.souls().entity(soul);if(mob==null||!(mob.m_9236_() instanceof ServerLevel world))return ResultCode.PROVIDER_UNAVAILABLE;Diagnostic d=diagnose(world,mob,base,i.placement());if(!d.valid()){validationFailures.put(i.soulId(),d);return ResultCode.INVALID;}net.minecraft.world.phys.AABB destination=mob.m_20191_().m_82383_(position(base,i.placement().points().get(0)).m_82546_(mob.m_20182_()));if(destinations.stream().anyMatch(destination::m_82381_))return ResultCode.CONFLICT;destinations.add(destination);generations.put(i.soulId(),soul);bases.put(i.soulId(),base);next.put(i.soulId(),new Entry(i.expectedRevision()+1,i.placement()));}
        // The guard runs only after every item validates; its non-SUCCESS code is returned
        // unchanged and nothing is written.
        if(finalGuard!=null){ResultCode guard=finalGuard.get();if(guard!=ResultCode.SUCCESS)return guard;}
        // Re-check before writing: the soul record and revision must be unchanged and the base
        // must keep its id, dimension, position, radius and level. A base that is UNDER_SIEGE,
        // BREACHED or in RECOVERY also returns CONFLICT.
        for(BatchItem i:batch){SoulRecord current=core.souls().find(i.soulId());BaseCoreSnapshot currentBase=core.cores().snapshot(baseId);BaseCoreSnapshot originalBase=bases.get(i.soulId());if(!generations.get(i.soulId()).equals(current)||revision(i.soulId())!=i.expectedRevision()||currentBase==null||originalBase==null||!samePlacementGeometry(originalBase,currentBase)||currentBase.state()==CoreState.UNDER_SIEGE||currentBase.state()==CoreState.BREACHED||currentBase.state()==CoreState.RECOVERY)return ResultCode.CONFLICT;}
        // Every entry plus one audit row carrying the base id and the item count are written
        // inside a single store transaction.
        try{store.transaction(tx->{for(var e:next.entrySet())tx.save(DOMAIN,e.getKey().toString(),JSON.toJsonTree(e.getValue()));tx.audit(null,"soul_placement.batch",baseId.toString(),Integer.toString(batch.size()));return null;});}
        catch(SQLException e){return ResultCode.PERSISTENCE_FAILURE;}
        // Memory changes only after the transaction commits, and each soul is queued so
        // applySavedPosition will move it to its new first point.
        for(var e:next.entrySet()){entries.put(e.getKey(),e.getValue());motion.remove(e.getKey());pendingApplication.add(e.getKey());}return ResultCode.SUCCESS;}
    /** Checks batch size, unique souls and that patrols have at least two points. */
    public static boolean validBatchShape(List<BatchItem> batch){if(batch==null||batch.isEmpty()||batch.size()>16)return false;Set<UUID>ids=new HashSet<>();for(BatchItem item:batch)if(item==null||!ids.add(item.soulId())||item.placement().mode()==SoulPlacement.Mode.PATROL&&item.placement().points().size()<2)return false;return true;}
    /**
     * Base state is ignored here, so a change of state alone still counts as the same geometry.
     */
    private static boolean samePlacementGeometry(BaseCoreSnapshot first,BaseCoreSnapshot second){return first!=null&&second!=null&&first.id().equals(second.id())&&Objects.equals(first.dimension(),second.dimension())&&Objects.equals(first.position(),second.position())&&first.radius()==second.radius()&&first.level()==second.level();}
    public ResultCode validate(ServerLevel world,Mob mob,BaseCoreSnapshot base,SoulPlacement placement){core.requireServerThread();return diagnose(world,mob,base,placement).valid()?ResultCode.SUCCESS:ResultCode.INVALID;}
    public Diagnostic diagnose(ServerLevel world,Mob mob,BaseCoreSnapshot base,SoulPlacement placement){
        // A null argument, a mob in another level, a dimension mismatch or a range beyond the base
        // radius all report point -1 with INVALID_RANGES.
        if(world==null||mob==null||base==null||base.position()==null||placement==null||mob.m_9236_()!=world||!world.m_46472_().m_135782_().toString().equals(base.dimension())||!rangesWithinBase(placement,base.radius()))return new Diagnostic(-1,"INVALID_RANGES");
        for(int i=0;i<placement.points().size();i++){
            // A point that demands flight fails for any mob the current canHover predicate
            // rejects.
            if(placement.flightAt(i)==SoulPlacement.Flight.YES&&!canHover.test(mob))return new Diagnostic(i,"FLIGHT_UNSUPPORTED");
            String reason=destinationFailure(world,mob,base,position(base,placement.points().get(i)));if(!reason.equals("OK"))return new Diagnostic(i,reason);
            // When a point needs ground, the support slab 0.1 below the box must hit a collision
            // even for hovering mobs, unlike destinationFailure, where hover skips the support
            // test.
            if(placement.groundRequired(i)){Vec3 destination=position(base,placement.points().get(i));net.minecraft.world.phys.AABB box=mob.m_20191_().m_82383_(destination.m_82546_(mob.m_20182_()));net.minecraft.world.phys.AABB support=new net.minecraft.world.phys.AABB(box.f_82288_,box.f_82289_-.1,box.f_82290_,box.f_82291_,box.f_82289_,box.f_82293_);if(!world.m_186434_(mob,support).iterator().hasNext())return new Diagnostic(i,"NO_SUPPORT");}
        }
        return new Diagnostic(-1,"OK");}
    /**
     * Point coordinates are offsets from base.position().m_252807_().
     */
    public static Vec3 position(BaseCoreSnapshot base,SoulPlacement.Point point){return base.position().m_252807_().m_82520_(point.x(),point.y(),point.z());}
    /**
     * Example: radius 16 with pursuitRange 20 returns false; a negative radius always fails.
     */
    public static boolean rangesWithinBase(SoulPlacement placement,int radius){return placement!=null&&radius>=0&&placement.detectionRange()<=radius&&placement.pursuitRange()<=radius;}
    private boolean safe(ServerLevel world,Mob mob,BaseCoreSnapshot base,Vec3 destination){return destinationFailure(world,mob,base,destination).equals("OK");}
    /**
     * Tests run in a fixed order and the first failure is returned: outside the base sphere, world
     * bounds, unloaded blocks, collision, liquid, then support. The radius is squared in double,
     * so radius 10 allows a squared distance up to 100 with no int overflow.
     */
    private String destinationFailure(ServerLevel world,Mob mob,BaseCoreSnapshot base,Vec3 destination){if(destination.m_82557_(base.position().m_252807_())>(double)base.radius()*base.radius())return "OUTSIDE_BASE";var box=mob.m_20191_().m_82383_(destination.m_82546_(mob.m_20182_()));if(box.f_82289_<world.m_141937_()||box.f_82292_>world.m_151558_()||!world.m_6857_().m_61935_(box))return "WORLD_BOUNDS";BlockPos minimum=BlockPos.m_274561_(box.f_82288_,box.f_82289_-.1,box.f_82290_);BlockPos maximum=BlockPos.m_274561_(box.f_82291_,box.f_82292_,box.f_82293_);if(!world.m_46832_(minimum,maximum))return "UNLOADED";if(!world.m_45756_(mob,box))return "COLLISION";if(world.m_46855_(box))return "LIQUID";var support=new net.minecraft.world.phys.AABB(box.f_82288_,box.f_82289_-.1,box.f_82290_,box.f_82291_,box.f_82289_,box.f_82293_);return canHover.test(mob)||world.m_186434_(mob,support).iterator().hasNext()?"OK":"NO_SUPPORT";}
    /** Teleports the mob to the first stored point when it still matches its assigned base. */
    public boolean applySavedPosition(Mob mob,SoulRecord soul,BaseCoreSnapshot base){core.requireServerThread();if(soul==null||mob==null||base==null||blocked(soul.id()))return false;long revision=revision(soul.id());SoulPlacement placement=find(soul.id());if(placement==null||!matches(mob,soul,base)||mob.m_5448_()!=null||!(mob.m_9236_() instanceof ServerLevel world)||validate(world,mob,base,placement)!=ResultCode.SUCCESS)return false;
        // After validation the soul, revision, base geometry, match and target are checked again
        // before the mob is moved to the first point and faced to its yaw. Motion and
        // pendingApplication are then cleared so the tick loop starts fresh from there.
        if(!soul.equals(core.souls().find(soul.id()))||revision(soul.id())!=revision||!samePlacementGeometry(base,core.cores().snapshot(base.id()))||!matches(mob,soul,base)||mob.m_5448_()!=null||mob.m_213877_()||!mob.m_6084_())return false;SoulPlacement.Point point=placement.points().get(0);Vec3 destination=position(base,point);mob.m_21573_().m_26573_();mob.m_20256_(Vec3.f_82478_);mob.m_7678_(destination.f_82479_,destination.f_82480_,destination.f_82481_,point.yaw(),mob.m_146909_());mob.m_5616_(point.yaw());mob.m_5618_(point.yaw());mob.getPersistentData().m_128379_("ChampionsSoulFixed",placement.mode()==SoulPlacement.Mode.FIXED);motion.remove(soul.id());pendingApplication.remove(soul.id());return true;}
    public boolean pendingApplication(UUID id){return pendingApplication.contains(id);}
    /**
     * Returns false only when an unblocked soul has no placement; every other path returns true.
     * The flight tag is removed at the start of each tick, so flight lasts only while a tick keeps
     * commanding it.
     */
    public boolean apply(Mob mob,SoulRecord soul,BaseCoreSnapshot base,long now){core.requireServerThread();mob.getPersistentData().m_128473_("ChampionsSoulFlight");
        // A blocked soul is held still with its target cleared. Motion is rebuilt whenever the
        // mob's UUID differs from the stored one, so a replacement entity restarts at point 0.
        if(blocked(soul.id())){mob.m_21573_().m_26573_();mob.m_6710_(null);mob.m_20256_(Vec3.f_82478_);mob.getPersistentData().m_128473_("ChampionsSoulTarget");return true;}SoulPlacement placement=find(soul.id());if(placement==null)return false;if(!matches(mob,soul,base))return true;boolean fixed=placement.mode()==SoulPlacement.Mode.FIXED;Motion state=motion.compute(soul.id(),(id,old)->old==null||!old.entity.equals(mob.m_20148_())?new Motion(mob.m_20148_()):old);SoulPlacement.Flight legFlight=placement.flightForLeg(state.from,state.route.index());mob.getPersistentData().m_128379_("ChampionsSoulGroundOnly",legFlight==SoulPlacement.Flight.NO);mob.getPersistentData().m_128379_("ChampionsSoulFixed",fixed);if(fixed){mob.m_21573_().m_26573_();mob.m_20256_(Vec3.f_82478_);}
        // A non-fixed soul with a target drops its motion, so it resumes from point 0 afterwards,
        // and it chases only while allowsTarget accepts that target.
        if(!fixed&&mob.m_5448_()!=null){motion.remove(soul.id());if(allowsTarget(mob,soul,base,mob.m_5448_()))mob.m_21573_().m_5624_(mob.m_5448_(),1);else mob.m_21573_().m_26573_();return true;}
        // An unsafe destination stops navigation and resets the arrival time rather than moving
        // the mob.
        SoulPlacement.Point point=placement.points().get(state.route.index());Vec3 destination=position(base,point);if(!(mob.m_9236_() instanceof ServerLevel world)||!safe(world,mob,base,destination)){mob.m_21573_().m_26573_();state.arrivedAt=Long.MIN_VALUE;return true;}
        // A fixed soul never walks back; a squared distance above 0.25, that is more than 0.5
        // blocks, only records FIXED_DISPLACED.
        if(fixed){if(mob.m_20182_().m_82557_(destination)>.25)mob.getPersistentData().m_128359_("ChampionsSoulMovementFailure","FIXED_DISPLACED");else mob.getPersistentData().m_128473_("ChampionsSoulMovementFailure");mob.m_146922_(point.yaw());mob.m_5616_(point.yaw());mob.m_5618_(point.yaw());return true;}
        if(!arrived(mob.m_20182_(),destination,mob.m_21573_().m_26571_())){state.arrivedAt=Long.MIN_VALUE;navigateToPoint(mob,destination,placement.movementSpeed(),base,legFlight);return true;}
        // The arrival tick is recorded once, and it is reset if now runs behind it. With waitTicks
        // 40 and arrival at tick 100, a patrol advances at tick 140: from takes the current index,
        // the route steps on, and the mob heads for the next point if that point is safe.
        mob.m_21573_().m_26573_();mob.m_146922_(point.yaw());mob.m_5616_(point.yaw());mob.m_5618_(point.yaw());if(legFlight!=SoulPlacement.Flight.NO&&canHover.test(mob)&&(!mob.m_20096_()||legFlight==SoulPlacement.Flight.YES))commandFlight(mob,mob.m_20182_(),placement.movementSpeed(),base);if(state.arrivedAt==Long.MIN_VALUE||now<state.arrivedAt)state.arrivedAt=now;if(placement.mode()==SoulPlacement.Mode.PATROL&&waitComplete(state.arrivedAt,now,point.waitTicks())){state.from=state.route.index();state.route=state.route.next(placement.points().size(),placement.pingPong());state.arrivedAt=Long.MIN_VALUE;Vec3 next=position(base,placement.points().get(state.route.index()));if(safe(world,mob,base,next))navigateToPoint(mob,next,placement.movementSpeed(),base,placement.flightForLeg(state.from,state.route.index()));}return true;}
    /**
     * A YES leg skips pathfinding and flies, or records FLIGHT_UNSUPPORTED. Otherwise a path is
     * used only when m_77403_ holds and its end node's y is within 0.6 of the destination; failing
     * that, the mob flies if useFlight allows it, or NO_PATH is recorded.
     */
    private void navigateToPoint(Mob mob,Vec3 destination,double speed,BaseCoreSnapshot base,SoulPlacement.Flight flight){mob.getPersistentData().m_128473_("ChampionsSoulFlight");mob.getPersistentData().m_128379_("ChampionsSoulGroundOnly",flight==SoulPlacement.Flight.NO);if(flight==SoulPlacement.Flight.YES){mob.m_21573_().m_26573_();if(SoulPlacement.useFlight(flight,canHover.test(mob),false))commandFlight(mob,destination,speed,base);else mob.getPersistentData().m_128359_("ChampionsSoulMovementFailure","FLIGHT_UNSUPPORTED");return;}Path path=mob.m_21573_().m_7864_(BlockPos.m_274446_(destination),0);if(path!=null&&path.m_77403_()&&path.m_77395_()!=null&&Math.abs(path.m_77395_().f_77272_-destination.f_82480_)<=.6){mob.m_21573_().m_26536_(path,speed);mob.getPersistentData().m_128473_("ChampionsSoulMovementFailure");}else{mob.m_21573_().m_26573_();if(!SoulPlacement.useFlight(flight,canHover.test(mob),false))mob.getPersistentData().m_128359_("ChampionsSoulMovementFailure","NO_PATH");else commandFlight(mob,destination,speed,base);}}
    /**
     * The flight tag carries the destination, base centre, radius and speed, and expires 25 game
     * ticks after it is written.
     */
    private static void commandFlight(Mob mob,Vec3 destination,double speed,BaseCoreSnapshot base){CompoundTag flight=new CompoundTag();flight.m_128347_("x",destination.f_82479_);flight.m_128347_("y",destination.f_82480_);flight.m_128347_("z",destination.f_82481_);Vec3 center=base.position().m_252807_();flight.m_128347_("cx",center.f_82479_);flight.m_128347_("cy",center.f_82480_);flight.m_128347_("cz",center.f_82481_);flight.m_128347_("radius",base.radius());flight.m_128347_("speed",speed);flight.m_128356_("expires",mob.m_9236_().m_46467_()+25);mob.getPersistentData().m_128365_("ChampionsSoulFlight",flight);}
    /**
     * Vertical tolerance is 0.6; the horizontal radius is 0.5, or 1.1 once navigation reports
     * done. Example: dx 0.8 and dz 0 counts as arrived only when navigationDone is true.
     */
    public static boolean arrived(Vec3 current,Vec3 destination,boolean navigationDone){double dx=current.f_82479_-destination.f_82479_,dz=current.f_82481_-destination.f_82481_;double radius=navigationDone?1.1:.5;return Math.abs(current.f_82480_-destination.f_82480_)<=.6&&dx*dx+dz*dz<=radius*radius;}
    /**
     * A clock that runs behind the arrival tick never completes the wait.
     */
    public static boolean waitComplete(long arrival,long now,int waitTicks){return now>=arrival&&now-arrival>=waitTicks;}
    /** Blocked placement denies every target; a soul without placement allows it. */
    public boolean allowsTarget(Mob mob,SoulRecord soul,BaseCoreSnapshot base,LivingEntity target){core.requireServerThread();if(blocked(soul.id()))return false;SoulPlacement placement=find(soul.id());if(placement==null)return true;if(!matches(mob,soul,base)||target==null||target.m_9236_()!=mob.m_9236_()||!target.m_6084_())return false;Vec3 anchor=position(base,placement.points().get(0));boolean pursuing=mob.m_5448_()==target;double range=pursuing&&placement.mode()!=SoulPlacement.Mode.FIXED?placement.pursuitRange():placement.detectionRange();return mob.m_20280_(target)<=range*range&&target.m_20238_(anchor)<=placement.pursuitRange()*placement.pursuitRange()&&mob.m_20238_(anchor)<=placement.pursuitRange()*placement.pursuitRange()&&target.m_20238_(base.position().m_252807_())<=(double)base.radius()*base.radius();}
    /**
     * Returns null when the soul has no stored placement.
     */
    public SoulPlacement.Behavior behavior(UUID soulId){SoulPlacement placement=find(soulId);return placement==null?null:placement.behavior();}
    /**
     * The mob must be the soul's own entity in the base's dimension, and the soul must be ASSIGNED
     * to that base.
     */
    private static boolean matches(Mob mob,SoulRecord soul,BaseCoreSnapshot base){return mob!=null&&base!=null&&base.position()!=null&&soul.state()==SoulRecord.State.ASSIGNED&&base.id().equals(soul.coreId())&&mob.m_20148_().equals(soul.entityId())&&mob.m_9236_().m_46472_().m_135782_().toString().equals(base.dimension());}
}
