/*
 * Turns pairs of darts stuck into blocks into a cord between them, and knocks down living entities
 * that cross it fast enough. onHitBlock either spawns a cord entity holding only end A, which
 * lives for endAWait ticks, or completes the nearest waiting cord that findPartner accepts.
 * tickCord runs one tick of a cord: it expires or snaps it when its anchors fail, tracks each
 * nearby entity's last position and cooldown, and hands each crossing to trip. trip applies
 * knockDown, counts the trip, can place short-lived pulse blocks beside both anchors, and snaps
 * the cord at the configured limit. The effect callbacks freeze the entity and write a wrapped
 * game-time stamp that fallAge turns back into elapsed ticks.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tripwire dart. The first dart anchors one end of a cord; a second dart landing within range
 * pairs with it and strings the cord. Entities crossing a strung cord fast enough are knocked
 * down, and each trip can pulse a redstone token at both anchors.
 */
public final class TripwireDart extends DartBehavior {
    /**
     * Owner tag given to Trap1Blocks.place for pulse blocks; HOLD and VISUAL share one string but
     * key separate MobControl and DartDataManager entries.
     */
    public static final String OWNER = "fwip:tripwire_dart";
    public static final String HOLD = "fwip:tripped";
    public static final String VISUAL = "fwip:tripped";

    /**
     * Cord entity type with a 0.1-block box and an Integer.MAX_VALUE update interval, so the
     * tracker does not resend its position periodically.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<TripwireCord>> CORD = Reg.keyed(Registries.ENTITY_TYPE, "tripwire_cord",
            key -> EntityType.Builder.<TripwireCord>of(TripwireCord::new, MobCategory.MISC)
                    .noLootTable().noSummon().sized(0.1f, 0.1f).clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE).build(key));
    /**
     * Redstone token block: no collision, breaks instantly, replaceable, and destroyed rather than
     * moved when pushed.
     */
    public static final RegistryEntry<Block, TripwirePulseBlock> PULSE = Reg.block("tripwire_pulse", TripwirePulseBlock::new,
            () -> BlockBehaviour.Properties.of().noCollision().noOcclusion().instabreak().noLootTable()
                    .replaceable().pushReaction(PushReaction.DESTROY));
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> FIBRE = FwipParticles.simple("tripwire_fibre");

    private final ConfigSpec.Builder cordCfg = cfg.section("cord");
    /**
     * Life given to a cord that has only end A; stringing it replaces this with cordDuration via
     * setEndB.
     */
    private final ConfigValue.Int waitTicks = cordCfg.ticks("endAWait", 400);
    private final ConfigValue.Int cordTicks = cordCfg.ticks("cordDuration", 1200);
    private final ConfigValue.Dbl maxLength = cordCfg.blocks("maxLength", 10.0);
    /**
     * Limited to 1..1000; trip snaps the cord once its trip count reaches this value, so the
     * default 3 snaps on the third trip.
     */
    private final ConfigValue.Int maxTrips = cordCfg.integer("tripsBeforeBreaking", 3, 1, 1000);
    private final ConfigValue.Bool anyShooter = cordCfg.bool("pairsWithAnyonesDart", false);
    private final ConfigSpec.Builder tripCfg = cfg.section("trip");
    /**
     * Compared against horizontal distance moved in one tick, so it is a per-tick speed.
     */
    private final ConfigValue.Dbl tripSpeed = tripCfg.number("tripSpeed", 0.2, 0.0, 10.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Int tripTicks = tripCfg.ticks("tripDuration", 40);
    private final ConfigValue.Dbl tripDamage = tripCfg.health("tripDamage", 1.0);
    /**
     * Added on top of tripDuration when trip sets an entity's per-cord cooldown.
     */
    private final ConfigValue.Int tripCooldown = tripCfg.ticks("tripCooldown", 20);
    private final ConfigValue.Bool walkingPlayersSafe = tripCfg.bool("walkingPlayersPassSafely", true);
    private final ConfigValue.Bool tripsPlayers = tripCfg.bool("tripsPlayers", true);
    private final ConfigSpec.Builder redstoneCfg = cfg.section("redstone");
    private final ConfigValue.Bool sendsPulse = redstoneCfg.bool("sendsRedstonePulse", true);
    /**
     * Clamped to 0..15 and read through pulseStrength().
     */
    private final ConfigValue.Int pulseStrength = redstoneCfg.integer("pulseStrength", 15, 0, 15);
    /**
     * The token's world-change ledger expiry is this value plus 40 ticks.
     */
    private final ConfigValue.Int pulseTicks = redstoneCfg.ticks("pulseDuration", 10);
    private final ConfigValue.Bool twangs = cfg.section("feedback").bool("twangSounds", true);

    public TripwireDart() {
        super(DartTypes.TRIPWIRE);
        registerEffect(MobEffectCategory.HARMFUL, 0xD8D8D8);
    }

    public static TripwireDart get() {
        return (TripwireDart) DartBehaviors.get(DartTypes.TRIPWIRE);
    }

    int pulseStrength() {
        return pulseStrength.i();
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        DartEntity dart = hit.dart();
        var dir = dart != null && dart.getDeltaMovement().lengthSqr() > 1.0e-6
                ? dart.getDeltaMovement().normalize() : hit.dir().normalize();
        float yaw = (float) (Math.atan2(dir.x, dir.z) * 180 / Math.PI);
        float pitch = (float) (Math.atan2(dir.y, dir.horizontalDistance()) * 180 / Math.PI);
        Vec3 at = hit.location();
        TripwireCord partner = findPartner(level, at, hit.pos(), hit.face(), hit.shooter());
        if (partner != null) {
            partner.setEndB(at, hit.pos(), hit.face(), yaw, pitch, dart, cordTicks.i());
            // Stringing twangs at the cord's midpoint at pitch 1.2; anchoring a lone end twangs at
            // the hit point at pitch 1.7.
            Vec3 mid = partner.endA().add(at).scale(0.5);
            if (twangs.on()) level.playSound(null, mid.x, mid.y, mid.z, FwipSounds.TRIPWIRE_TWANG.get(), SoundSource.NEUTRAL, 1f, 1.2f);
        } else {
            TripwireCord cord = CORD.get().create(level, EntitySpawnReason.TRIGGERED);
            if (cord == null) return BlockOutcome.STICK;
            // Stored as a UUID so sameShooter can match a later dart and trip can resolve the
            // shooter for attribution.
            cord.shooter = hit.shooter() != null ? hit.shooter().getUUID() : null;
            cord.setEndA(at, hit.pos(), hit.face(), yaw, pitch, dart, waitTicks.i());
            level.addFreshEntity(cord);
            if (twangs.on()) level.playSound(null, at.x, at.y, at.z, FwipSounds.TRIPWIRE_TWANG.get(), SoundSource.NEUTRAL, 0.5f, 1.7f);
        }
        return dart != null ? BlockOutcome.STICK_NO_PICKUP : BlockOutcome.CONSUMED;
    }

    /**
     * Scans cords within maxLength of the hit that are alive, unstrung, not anchored on this same
     * block face, and from the same shooter unless any shooter may pair. It keeps the nearest by
     * squared distance: with a range of 10, bestD starts at 100, a cord 6 blocks away lowers it to
     * 36, and a cord 8 away (64) is then skipped. Cords closer than 0.25 blocks (0.0625 squared)
     * are ignored.
     */
    public @Nullable TripwireCord findPartner(ServerLevel level, Vec3 at, BlockPos pos, Direction face, @Nullable Entity shooter) {
        double r = maxLength.d();
        TripwireCord best = null;
        double bestD = r * r;
        for (TripwireCord c : level.getEntitiesOfClass(TripwireCord.class, new AABB(at, at).inflate(r),
                other -> other.isAlive() && !other.strung() && (anyShooter.on() || other.sameShooter(shooter)) && !other.isAnchor(pos, face))) {
            double d = c.endA().distanceToSqr(at);
            if (d > bestD || d < 0.0625) continue;
            // Both line-of-sight endpoints are nudged 0.05 blocks out of their anchor faces so the
            // anchor blocks do not block the clearLine check.
            Vec3 a = c.endA().add(Vec3.atLowerCornerOf(c.faceA.getUnitVec3i()).scale(0.05));
            Vec3 b = at.add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.05));
            if (!Trap1Targets.clearLine(level, a, b, null)) continue;
            bestD = d;
            best = c;
        }
        return best;
    }

    void tickCord(ServerLevel level, TripwireCord cord) {
        // Expiry is checked first; then end A must hold, and end B only once the cord is strung.
        // An unstrung cord does nothing more.
        if (cord.age >= cord.life) { end(level, cord, false); return; }
        if (!endHolds(level, cord, false) || cord.strung() && !endHolds(level, cord, true)) {
            end(level, cord, true);
            return;
        }
        if (!cord.strung()) {
            return;
        }
        Vec3 a = cord.endA(), b = cord.endB();
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(a, b).inflate(1.5),
                living -> living.isAlive() && !living.isSpectator() && !living.isPassenger());
        // Dropping entities that left the 1.5-block margin means one that re-enters has no
        // previous position and cannot trip on its first tick back.
        cord.lastPos.keySet().removeIf(entity -> !near.contains(entity));
        long now = level.getGameTime();
        // A cooldown entry stores the game tick at which it expires and is kept through that tick
        // itself.
        cord.cooldown.values().removeIf(time -> time < now);
        List<LivingEntity> tripped = new java.util.ArrayList<>();
        for (LivingEntity e : near) {
            Vec3 cur = e.position();
            Vec3 prev = cord.lastPos.put(e, cur);
            // A newly seen entity only gets its position recorded; entities on cooldown or already
            // holding the effect are skipped.
            if (prev == null || cord.cooldown.containsKey(e.getUUID()) || isTripped(e)) continue;
            if (e instanceof Player p && (p.getAbilities().flying || p.isCreative() || !tripsPlayers.on())) continue;
            Vec3 move = cur.subtract(prev);
            // Sweep the box back over this tick's motion so fast movers still cross the cord.
            AABB swept = e.getBoundingBox().move(move.scale(-1.0)).minmax(e.getBoundingBox());
            if (!crosses(swept, a, b) || !fastEnough(e, move.horizontalDistance())) continue;
            tripped.add(e);
        }
        // Trips are applied after the scan because trip can snap and discard the cord; the loop
        // stops once it is gone.
        for (LivingEntity e : tripped) {
            if (!cord.isAlive()) break;
            trip(level, cord, e);
        }
    }

    /**
     * True when either endpoint lies inside the box or the segment between them intersects it.
     */
    static boolean crosses(AABB box, Vec3 a, Vec3 b) {
        return box.contains(a) || box.contains(b) || box.clip(a, b).isPresent();
    }

    /**
     * Movement must strictly exceed tripSpeed; with 0.2, a 0.25-block horizontal move qualifies.
     * When walking players are safe, a grounded player who is neither sprinting nor gliding is
     * still exempt.
     */
    boolean fastEnough(LivingEntity e, double speed) {
        if (speed <= tripSpeed.d()) return false;
        boolean safe = walkingPlayersSafe.on() && e instanceof Player p
                && p.onGround() && !p.isSprinting() && !p.isFallFlying();
        return !safe;
    }

    private boolean endHolds(ServerLevel level, TripwireCord cord, boolean endB) {
        var dartId = endB ? cord.dartB : cord.dartA;
        BlockPos anchor = endB ? cord.anchorB : cord.anchorA;
        // An anchor in an unloaded chunk counts as holding, so unloading never snaps a cord; an
        // anchor block with an empty collision shape does not hold.
        if (!level.isLoaded(anchor)) return true;
        if (level.getBlockState(anchor).getCollisionShape(level, anchor).isEmpty()) return false;
        // A missing dart only breaks the cord after its first few ticks.
        return dartId == null || cord.dart(level, endB) != null || cord.age < 3;
    }

    private void end(ServerLevel level, TripwireCord cord, boolean snapped) {
        // Darts are released on both expiry and snapping, but only a snap plays the low twang and
        // scatters fibres. The fibre count is max(4, length × 3) + 1, so a 5-block cord gets 16
        // particles; an unstrung end uses endA for both points.
        cord.releaseDarts(level);
        if (snapped || cord.strung()) {
            Vec3 a = cord.endA(), b = cord.strung() ? cord.endB() : cord.endA();
            Vec3 mid = a.add(b).scale(0.5);
            if (snapped) {
                if (twangs.on()) level.playSound(null, mid.x, mid.y, mid.z, FwipSounds.TRIPWIRE_TWANG.get(), SoundSource.NEUTRAL, 1f, 0.6f);
                int n = (int) Math.max(4, a.distanceTo(b) * 3);
                for (int i = 0; i <= n; i++) {
                    Vec3 point = a.lerp(b, i / (double) n);
                    level.sendParticles(FIBRE.get(), point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.02);
                }
            }
        }
        cord.discard();
    }

    void trip(ServerLevel level, TripwireCord cord, LivingEntity e) {
        // The cooldown runs until tripDuration plus tripCooldown after this tick, 60 ticks with
        // the defaults. The pulses go out before the trip-limit check, so the tripping crossing
        // still signals.
        Entity shooter = cord.shooter == null ? null : shooter(level, cord.shooter);
        knockDown(level, e, shooter);
        cord.cooldown.put(e.getUUID(), level.getGameTime() + tripTicks.i() + tripCooldown.i());
        cord.setTrips(cord.trips() + 1);
        level.broadcastEntityEvent(cord, TripwireCord.EVENT_TWANG);
        if (sendsPulse.on()) {
            pulse(level, cord.anchorA, cord.faceA, shooter);
            pulse(level, cord.anchorB, cord.faceB, shooter);
        }
        if (cord.trips() >= maxTrips.i()) end(level, cord, true);
    }

    public void knockDown(ServerLevel level, LivingEntity e, @Nullable Entity shooter) {
        // Bosses get the duration scaled by the core boss multiplier, never below 1 tick.
        int ticks = DartHit.isBoss(e) ? Math.max(1, Math.round(tripTicks.i() * (float) CoreValues.Effects.BOSS_DURATION.d())) : tripTicks.i();
        e.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, false, true), shooter);
        // Horizontal motion and any upward motion are removed, while falling speed is kept;
        // syncVelocity pushes the change to clients.
        e.setDeltaMovement(0, Math.min(0.0, e.getDeltaMovement().y), 0);
        e.syncVelocity = true;
        e.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.TRIP, null, shooter), (float) tripDamage.d());
        level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.TRIPWIRE_TRIP.get(), SoundSource.NEUTRAL, 1f,
                0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.1, e.getZ(), 5, e.getBbWidth() * 0.4, 0.05, e.getBbWidth() * 0.4, 0.02);
    }

    void pulse(ServerLevel level, BlockPos anchor, Direction face, @Nullable Entity shooter) {
        // The token goes in the cell in front of the anchor face. An existing token only gets its
        // scheduled tick and ledger expiry renewed. A new one needs a free cell and a successful
        // placement, and then blocks around the anchor are notified.
        BlockPos cell = anchor.relative(face);
        BlockState here = level.getBlockState(cell);
        BlockState pulse = PULSE.get().defaultBlockState().setValue(TripwirePulseBlock.FACING, face);
        if (here.is(PULSE.get())) {
            level.scheduleTick(cell, PULSE.get(), Math.max(1, pulseTicks.i()));
            // Already pulsing: extend the existing token's ledger expiry instead of placing again.
            WorldChangeLedger.setExpiry(level, cell, pulseTicks.i() + 40);
            return;
        }
        if (!Trap1Blocks.free(level, cell)) return;
        if (!Trap1Blocks.place(level, cell, pulse, OWNER, pulseTicks.i() + 40, shooter, face)) return;
        level.scheduleTick(cell, PULSE.get(), Math.max(1, pulseTicks.i()));
        level.updateNeighborsAt(anchor, PULSE.get());
    }

    /**
     * Looks the UUID up in this level first, then falls back to the server's player list, which
     * finds a player not present in this level.
     */
    private static @Nullable Entity shooter(ServerLevel level, java.util.UUID id) {
        Entity e = level.getEntity(id);
        return e != null ? e : level.getServer().getPlayerList().getPlayer(id);
    }

    public boolean isTripped(LivingEntity e) {
        // False when no effect holder is registered.
        return effectHolder() != null && e.hasEffect(effectHolder());
    }

    @Override
    public void effectAdded(LivingEntity entity, int amplifier) {
        // Freezes the entity under the HOLD key, stamps the fall start at the current tick, and
        // stops a mob's pathing so it does not resume moving.
        MobControl.hold(entity, HOLD, MobControl.Hold.FROZEN);
        DartDataManager.setVisual(entity, VISUAL, visualStamp(entity.level().getGameTime()));
        if (entity instanceof Mob m) m.getNavigation().stop();
    }

    @Override
    public void effectResumed(LivingEntity entity, int amplifier) {
        MobControl.hold(entity, HOLD, MobControl.Hold.FROZEN);
        // Back-date the stamp so the fall shows as already finished.
        DartDataManager.setVisual(entity, VISUAL, visualStamp(entity.level().getGameTime() - 12L));
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        // Undoes both the freeze and the visual stamp set when the effect was added or resumed.
        MobControl.release(entity, HOLD);
        DartDataManager.clearVisual(entity, VISUAL);
    }

    /** Game time wrapped to 2^30, plus one. */
    public static int visualStamp(long gameTime) {
        // floorMod keeps the value in 0..2^30−1, and the +1 makes every stamp non-zero; game time
        // 2^30 + 5 gives 6.
        return (int) Math.floorMod(gameTime, 1L << 30) + 1;
    }

    /** Ticks since the stamp, wrap-safe, plus the partial tick. */
    public static float fallAge(int stamp, long gameTime, float partialTick) {
        // Undoes the +1, then takes the wrapped difference. A stamp of 2^30 records tick 2^30 − 1,
        // and at game time 2^30 + 2 the wrapped now is 2, giving floorMod(2 − (2^30 − 1), 2^30) =
        // 3 ticks.
        long start = stamp - 1, now = Math.floorMod(gameTime, 1L << 30);
        long d = Math.floorMod(now - start, 1L << 30);
        return d + partialTick;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() { return FIBRE.get(); }

    @Override
    public int defaultDuration() { return tripTicks.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, false, true), shooter);
    }

    @Override
    public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return false;
        knockDown(level, target, null);
        return true;
    }

    @Override
    public void onHitEntity(DartHit hit) { }
}
