package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The House's maw.
 *
 * <p>Two jobs. <b>Pull</b>: a cone in front of the mouth; every hostile inside it, in sight,
 * inside the range is dragged toward the mouth and, on contact, swallowed into a free
 * {@link HousePrison} slot by riding the house. <b>Spit</b>: prisoners are thrown back out of
 * the mouth, one per interval for {@code spitAll()}, or all at once and gently for
 * {@code spitAllNow()}.
 *
 * <p>The pull is move-based on purpose: a real drag with collision, not a teleport.
 */
public final class HouseSuction {

    // ── visuals / hold keys ──────────────────────────────────────────────

    /** Presence ⇒ this body is being dragged in. Value = house id + 1. */
    public static final String VIS_PULLED = "fwip:house_pulled";
    /** Value = slot + 1 while riding. */
    public static final String VIS_SLOT = "fwip:house_slot";
    /** Value = {@code house.now} at which it was chained. */
    public static final String VIS_AT = "fwip:house_at";
    /** Value = {@code house.now} at which it was spat. */
    public static final String VIS_SPIT = "fwip:house_spit";
    /** Value = {@code house.now} at launch. Lasts through the flight. */
    public static final String VIS_FLYING = "fwip:house_flying";
    static final String HOLD_PULL = "fwip:house_pull";
    static final String HOLD_CHAINED = "fwip:house_chained";
    static final String HOLD_FLYING = "fwip:house_spat";

    static final Identifier SQUEEZE = Fwip.id("house_squeeze");

    /** Ticks from a spit starting to the body actually leaving. */
    public static final int SPIT_DRAG = 3;

    private final PossessedBuildingEntity house;

    /** Being dragged in. */
    private final Map<LivingEntity, Pull> pulling = new IdentityHashMap<>();
    /** Riding. Keyed by uuid so it survives saving and loading. */
    private final Map<UUID, Prisoner> prisoners = new LinkedHashMap<>();
    private final ArrayDeque<UUID> spitQueue = new ArrayDeque<>();
    /**
     * Value is the tick at which impact tracking for that body ends.
     */
    private final Map<LivingEntity, Integer> flying = new IdentityHashMap<>();
    private int nextSpit;

    /** Set while unmounting a prisoner on purpose, so {@code onUnboard} ignores it. */
    private boolean launching;

    private static PossessedBuildingDart cfg() {
        return PossessedBuildingDart.cfg();
    }

    HouseSuction(PossessedBuildingEntity house) {
        this.house = house;
    }

    // ── prisoners ────────────────────────────────────────────────────────

    /** One held body. */
    static final class Prisoner {
        final UUID id;
        final int slot;
        int chainedAt;
        int spitAt;
        double squeeze = 1;
        /** The world point it launches from; set at spit. */
        @Nullable Vec3 exit;

        Prisoner(UUID id, int slot, int chainedAt) {
            this.id = id;
            this.slot = slot;
            this.chainedAt = chainedAt;
        }
    }

    /** A body being dragged in, with the gravity setting to restore. */
    private record Pull(boolean noGravity, int since) {}

    public int prisonerCount() { return prisoners.size(); }

    public boolean holds(Entity e) { return prisoners.containsKey(e.getUUID()); }

    /** The slot {@code e} sits in, or {@code -1}. */
    public int slotOf(Entity e) {
        Prisoner p = prisoners.get(e.getUUID());
        return p == null ? -1 : p.slot;
    }

    public boolean isPulling(Entity e) { return e instanceof LivingEntity l && pulling.containsKey(l); }

    /** Free slots left. */
    int room() {
        // This can go negative if the configured maximum or the slot list shrinks below the
        // current prisoner count; callers only test > 0 and <= 0.
        return Math.min(cfg().maxPrisoners(), house.prisonSlots().size()) - prisoners.size();
    }

    /** Hold the mouth open for {@code ticks}, regardless of the helm. */
    public void forceFor(int ticks) { forcedUntil = house.now() + Math.max(0, ticks); }

    /**
     * Starts far below any tick, so house.now() < forcedUntil stays false until forceFor is
     * called.
     */
    private int forcedUntil = Integer.MIN_VALUE / 2;

    /**
     * The suction tick.
     *
     * @param sl the house's server level
     */
    void tick(ServerLevel sl) {
        // Suction only happens on a house that is alive and standing.
        boolean stands = house.phase() == PossessedBuildingEntity.Phase.STANDING && house.isAlive();
        // A full house stops sucking, which also releases every body still in the pull.
        boolean on = stands && cfg().suction()
            && (house.helm().suckHeld() || house.now() < forcedUntil)
            && room() > 0;
        house.setSucking(on);

        if (on) pullTick(sl);
        else if (!pulling.isEmpty()) releasePulls(sl);

        // Keep the riders honest: a dead prisoner stops riding.
        if (!prisoners.isEmpty()) {
            // The list is copied because stopRiding changes the passenger list while it is walked.
            for (Entity e : List.copyOf(house.getPassengers())) {
                if (e instanceof LivingEntity l && !(e instanceof Player) && !l.isAlive() && holds(l)) {
                    l.stopRiding();
                }
            }
        }

        spitTick(sl);
        flyingTick(sl);

        // Restraints make noise.
        if (!prisoners.isEmpty() && (house.now() % 41) == 0) {
            LivingEntity e = anyPrisoner(sl);
            if (e != null) {
                sl.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(),
                    PossessedSounds.CHAIN_RATTLE.get(), SoundSource.HOSTILE, 0.5F,
                    0.85F + FwipRandom.get(sl).nextFloat() * 0.30F);
            }
        }
    }

    private @Nullable LivingEntity anyPrisoner(ServerLevel sl) {
        for (Entity e : house.getPassengers()) {
            if (e instanceof LivingEntity l && holds(l)) return l;
        }
        return null;
    }

    // ── pull ─────────────────────────────────────────────────────────────

    /** What the cone is allowed to grab. */
    public boolean isEnemy(LivingEntity e) {
        if (!e.isAlive() || e.isSpectator() || e == house) return false;
        if (e instanceof Player || e instanceof PossessedBuildingEntity) return false;
        // Stands and summons are decoration to this thing.
        if (e instanceof ArmorStand) return false;
        if (e instanceof TemporaryEntity) return false;
        // Already riding the house.
        if (e.getVehicle() == house) return false;
        if (DartHit.isControlImmune(e) || e.is(FwipTags.DART_NEVER_TARGET)) return false;

        LivingEntity owner = house.getOwner();
        // The owner's pets and tamed horses stay.
        if (e instanceof TamableAnimal t && t.isTame() && owner != null && t.isOwnedBy(owner)) return false;
        if (e instanceof AbstractHorse h && h.isTamed()) return false;

        if (e instanceof Enemy) return true;

        int memory = cfg().suctionAttackerMemory();
        if (owner != null) {
            if (e instanceof Mob m && m.getTarget() == owner) return true;
            // The memory window is in ticks. With memory 100, a mob that hurt the owner, or was
            // hurt by the owner, within the last 100 ticks counts as an enemy.
            if (owner.getLastHurtByMob() == e
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < memory) return true;
            if (owner.getLastHurtMob() == e
                && owner.tickCount - owner.getLastHurtMobTimestamp() < memory) return true;
        }
        if (house.getLastHurtByMob() == e
            && house.tickCount - house.getLastHurtByMobTimestamp() < memory) return true;
        if (e instanceof Mob m && m.getTarget() == house) return true;
        return false;
    }

    private void pullTick(ServerLevel sl) {
        PossessedBuildingDart c = cfg();
        Vec3 mouth = house.mouthWorld();
        Vec3 f = house.mouthDir();
        double range = c.suctionRange();
        double cone = c.suctionCone();

        Set<LivingEntity> seen = new HashSet<>();
        // One cheap net of the whole range box, then the continuous predicates do the rest. Far
        // cheaper than testing every mob in the level.
        AABB area = new AABB(mouth, mouth).inflate(range);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, area, this::isEnemy)) {
            // room() is checked on every body because each swallow uses up a slot.
            if (room() <= 0) break;
            Vec3 ec = e.getBoundingBox().getCenter();
            Vec3 rel = ec.subtract(mouth);
            double d = rel.length();
            if (d > range) continue;
            // Outside the cone is safe; a body already being pulled gets a little slack.
            if (d > 0.5 && rel.dot(f) / d < (pulling.containsKey(e) ? cone - 0.25 : cone)) continue;
            // Line of sight is only needed for the first grab; a body already in the pull keeps
            // coming even behind cover.
            if (!pulling.containsKey(e) && !inSight(sl, mouth, ec)) continue;
            seen.add(e);
            if (!pulling.containsKey(e)) startPull(e);

            // The swallow test uses the distance to the bounding box, not to its centre, so a
            // large body is swallowed once its edge reaches the mouth.
            double box = boxDistance(mouth, e.getBoundingBox());
            if (box <= c.swallowDistance()) {
                swallow(sl, e);
                seen.remove(e);
                continue;
            }

            // Unit vector from the body to the mouth; the 1.0e-4 floor avoids dividing by zero
            // when the centre sits on the mouth.
            Vec3 dir = rel.scale(-1 / Math.max(1.0e-4, d));      // toward the mouth
            // Example: range 10 and d 4 give k = 0.6, so speed = suctionPull * (0.35 + 0.39) =
            // 0.74 * suctionPull.
            double k = Mth.clamp(1.0 - d / range, 0, 1);         // 0 far, 1 close
            // Ease in, so a grab at the edge of the cone is a reach, not a snap.
            double speed = c.suctionPull() * (0.35 + 0.65 * k);
            // A vortex, not a funnel: spin about the facing axis as it comes, so it reads as
            // being swallowed. Weaker near the mouth.
            Vec3 tang = f.cross(rel);
            // When rel lies along the facing, the cross product vanishes, so the swirl axis falls
            // back to world up.
            if (tang.lengthSqr() < 1.0e-6) tang = new Vec3(0, 1, 0).cross(rel);
            // If rel is also vertical, or zero, there is no swirl. Otherwise swirl strength is
            // suctionSwirl scaled by min(1, d / 3) and by 1 - 0.6k; at d 1.5 that is already half
            // strength before the k term.
            tang = tang.lengthSqr() < 1.0e-8 ? Vec3.ZERO : tang.normalize()
                .scale(c.suctionSwirl() * Math.min(1.0, d / 3.0) * (1.0 - 0.6 * k));
            Vec3 step = dir.scale(speed).add(tang);
            // Never pull it further than it is; the swallow line does the swallowing.
            if (step.length() > d) step = dir.scale(d * 0.9);

            // move(), not setPos: collision is the point of a drag.
            e.move(MoverType.SELF, step);
            // Gravity is off and the body is dragged through the air, so built-up fall distance is
            // cleared to stop fall damage once it is let go.
            e.resetFallDistance();
            // It is being sucked, not walking. Make that legible: spin, harder when close.
            float spin = 18.0F + (float) (30.0 * k);
            e.setYRot(e.getYRot() + spin);
            e.setYHeadRot(e.getYRot());
            e.yBodyRot = e.getYRot();
        }

        // Anything we were pulling that slipped the cone lets go.
        if (pulling.size() != seen.size()) {
            Iterator<Map.Entry<LivingEntity, Pull>> it = pulling.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<LivingEntity, Pull> en = it.next();
                if (!seen.contains(en.getKey())) {
                    it.remove();
                    endPull(en.getKey(), en.getValue());
                }
            }
        }
    }

    private boolean inSight(ServerLevel sl, Vec3 mouth, Vec3 to) {
        HitResult hit = sl.clip(new ClipContext(mouth, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, house));
        // A block hit at or beyond the target counts as clear. The 0.75 slack comes off the
        // squared distance, so it shrinks with range: at 4 blocks, 16 - 0.75 = 15.25, so a hit
        // past about 3.9 blocks still passes.
        return hit.getType() == HitResult.Type.MISS
            || hit.getLocation().distanceToSqr(mouth) >= mouth.distanceToSqr(to) - 0.75;
    }

    /**
     * Distance from a point to the nearest face of the box, zero inside it. Example: a point 1
     * left of the box and 2 below it is sqrt(5) away.
     */
    private static double boxDistance(Vec3 p, AABB b) {
        double dx = Math.max(0, Math.max(b.minX - p.x, p.x - b.maxX));
        double dy = Math.max(0, Math.max(b.minY - p.y, p.y - b.maxY));
        double dz = Math.max(0, Math.max(b.minZ - p.z, p.z - b.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Riders, vehicles and leashes are cut first so move() drags only this body. The body's own
     * gravity setting is kept in Pull so endPull can restore it.
     */
    private void startPull(LivingEntity e) {
        e.ejectPassengers();
        if (e.isPassenger()) e.stopRiding();
        if (e instanceof Mob m && m.isLeashed()) m.dropLeash();
        pulling.put(e, new Pull(e.isNoGravity(), house.now()));
        e.setNoGravity(true);
        // Move-based suction with no hold means the thing walks away the moment any AI ticks.
        MobControl.hold(e, HOLD_PULL, MobControl.Hold.FROZEN);
        DartDataManager.setVisual(e, VIS_PULLED, house.getId() + 1);
    }

    private void endPull(LivingEntity e, Pull p) {
        e.setNoGravity(p.noGravity());
        MobControl.release(e, HOLD_PULL);
        DartDataManager.clearVisual(e, VIS_PULLED);
    }

    private void releasePulls(ServerLevel sl) {
        for (Map.Entry<LivingEntity, Pull> en : pulling.entrySet()) endPull(en.getKey(), en.getValue());
        pulling.clear();
    }

    /** Swallow {@code e}: slot it, mount it, gulp. */
    private void swallow(ServerLevel sl, LivingEntity e) {
        // The slot is chosen before the pull ends, and the pull is always ended. A body with no
        // free slot drops back to normal and may be grabbed again on a later tick.
        int slot = freeSlot(e);
        Pull pull = pulling.remove(e);
        if (pull != null) endPull(e, pull);
        if (slot < 0) return;

        Prisoner p = new Prisoner(e.getUUID(), slot, house.now());
        // The prisoner is recorded before mounting, since onBoard only chains bodies whose uuid is
        // already in prisoners; it is taken back out if the ride is refused.
        prisoners.put(e.getUUID(), p);

        // Mount it on the house, forced so the ride cannot be refused.
        if (!e.startRiding(house, true, true)) {
            prisoners.remove(e.getUUID());
            return;
        }

        Vec3 m = house.mouthWorld();
        sl.playSound(null, m.x, m.y, m.z, PossessedSounds.GULP.get(), SoundSource.NEUTRAL,
            1, 0.85F + FwipRandom.get(sl).nextFloat() * 0.20F);
    }

    /** The first free slot that fits {@code e}, else any free slot, else {@code -1}. */
    private int freeSlot(LivingEntity e) {
        List<HousePrison.Slot> slots = house.prisonSlots();
        int max = Math.min(cfg().maxPrisoners(), slots.size());
        Set<Integer> used = new HashSet<>();
        for (Prisoner p : prisoners.values()) used.add(p.slot);
        int any = -1;
        for (int i = 0; i < max; i++) {
            if (used.contains(i)) continue;
            HousePrison.Slot s = slots.get(i);
            // The 1.0e-3 slack absorbs float noise. A body too big for every free slot still takes
            // the first free one and is squeezed in onBoard.
            if (e.getBbHeight() <= s.height() + 1.0e-3 && e.getBbWidth() <= s.width() + 1.0e-3) {
                return i;
            }
            if (any < 0) any = i;
        }
        return any;
    }

    // ── riding ───────────────────────────────────────────────────────────

    /** A passenger boarded the house; if it is a prisoner, chain it into its slot. */
    void onBoard(Entity e) {
        Prisoner p = prisoners.get(e.getUUID());
        if (p == null || !(e instanceof LivingEntity l)) return;

        MobControl.hold(l, HOLD_CHAINED, MobControl.Hold.FROZEN);

        // Squeeze: a body bigger than its slot is scaled down to fit.
        List<HousePrison.Slot> slots = house.prisonSlots();
        if (p.slot < slots.size()) {
            HousePrison.Slot s = slots.get(p.slot);
            // Example: a slot 1 high and 1 wide holding a body 2 high and 0.6 wide gives min(1,
            // min(0.5, 1.67)) = 0.5. The 0.1 floor avoids dividing by zero for tiny boxes.
            double fit = Math.min(1.0, Math.min(
                s.height() / Math.max(0.1, l.getBbHeight()),
                s.width() / Math.max(0.1, l.getBbWidth())));
            p.squeeze = fit;
            squeeze(l, fit);
        }
        DartDataManager.setVisual(l, VIS_SLOT, p.slot + 1);
        DartDataManager.setVisual(l, VIS_AT, p.chainedAt);
        if (p.spitAt != 0) DartDataManager.setVisual(l, VIS_SPIT, p.spitAt);
    }

    private static void squeeze(LivingEntity e, double factor) {
        AttributeInstance inst = e.getAttribute(Attributes.SCALE);
        if (inst == null) return;
        // The old modifier is removed first so repeated boarding never stacks squeezes.
        inst.removeModifier(SQUEEZE);
        if (factor < 0.999) {
            // ADD_MULTIPLIED_TOTAL with factor - 1 multiplies the total scale by factor; 0.5
            // becomes -0.5, halving it.
            inst.addTransientModifier(new AttributeModifier(SQUEEZE, factor - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void unsqueeze(LivingEntity e) {
        AttributeInstance inst = e.getAttribute(Attributes.SCALE);
        if (inst != null) inst.removeModifier(SQUEEZE);
    }

    /**
     * The house dismounted {@code e}.
     *
     * <p>A deliberate launch is ignored. If the house is being removed without being destroyed
     * (an unload), the prisoner stays recorded and only loses its squeeze. Any other dismount
     * frees it.
     */
    void onUnboard(Entity e) {
        if (launching || !(e instanceof LivingEntity l)) return;
        Prisoner p = prisoners.get(e.getUUID());
        if (p == null) return;

        Entity.RemovalReason why = house.getRemovalReason();
        // A removal that does not destroy the house (an unload) keeps the prisoner recorded so
        // save() still writes it; only the scale modifier is dropped.
        boolean unloading = why != null && !why.shouldDestroy();
        if (unloading) {
            // Not a freeing. Drop the presentation and keep the occupancy.
            unsqueeze(l);
            return;
        }

        prisoners.remove(e.getUUID());
        // spitAll never queues an id twice, so removing the first match clears it.
        spitQueue.remove(e.getUUID());
        freeOf(l);
        if (house.level() instanceof ServerLevel sl && l.isAlive()) {
            // Freed, not launched. Say so.
            sl.playSound(null, l.getX(), l.getY() + l.getBbHeight() * 0.6, l.getZ(),
                PossessedSounds.CHAIN_SNAP.get(), SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
    }

    private static void freeOf(LivingEntity l) {
        MobControl.release(l, HOLD_CHAINED);
        unsqueeze(l);
        DartDataManager.clearVisual(l, VIS_SLOT);
        DartDataManager.clearVisual(l, VIS_AT);
        DartDataManager.clearVisual(l, VIS_SPIT);
    }

    /** The point {@code e} is set down at when launched, or {@code null}. */
    @Nullable Vec3 exitOf(Entity e) {
        Prisoner p = prisoners.get(e.getUUID());
        return p == null ? null : p.exit;
    }

    // ── spit ─────────────────────────────────────────────────────────────

    /** Queue every prisoner not already spat or queued; one goes per interval. */
    public boolean spitAll() {
        boolean any = false;
        for (Prisoner p : prisoners.values()) {
            if (p.spitAt != 0 || spitQueue.contains(p.id)) continue;
            spitQueue.add(p.id);
            any = true;
        }
        // An idle queue fires on the next tick, but an interval already running is not cut short.
        if (any) nextSpit = Math.max(nextSpit, house.now());
        return any;
    }

    private void spitTick(ServerLevel sl) {
        PossessedBuildingDart c = cfg();
        // The next one goes out.
        if (!spitQueue.isEmpty() && house.now() >= nextSpit) {
            UUID id = spitQueue.poll();
            Prisoner p = id == null ? null : prisoners.get(id);
            Entity e = id == null ? null : sl.getEntity(id);
            if (p != null && e instanceof LivingEntity l && l.getVehicle() == house) {
                p.spitAt = house.now();
                DartDataManager.setVisual(l, VIS_SPIT, p.spitAt);
                sl.playSound(null, l.getX(), l.getY() + l.getBbHeight() * 0.6, l.getZ(),
                    PossessedSounds.CHAIN_SNAP.get(), SoundSource.NEUTRAL, 0.9F, 1.1F);
            }
            // The interval advances even when the polled prisoner is gone or no longer riding, so
            // a stale entry still costs one interval.
            nextSpit = house.now() + c.spitInterval();
        }

        // Throw any whose drag is over.
        for (Prisoner p : new ArrayList<>(prisoners.values())) {
            // A spat prisoner rattles for SPIT_DRAG ticks before it is thrown. Prisoners no longer
            // riding the house are dropped from the record instead.
            if (p.spitAt == 0 || house.now() - p.spitAt < SPIT_DRAG) continue;
            Entity e = sl.getEntity(p.id);
            if (e instanceof LivingEntity l && l.getVehicle() == house) {
                launch(sl, l, p, false);
            } else {
                prisoners.remove(p.id);
            }
        }
    }

    private void launch(ServerLevel sl, LivingEntity l, Prisoner p, boolean gentle) {
        PossessedBuildingDart c = cfg();
        Vec3 f = house.mouthDir();
        Vec3 m = house.mouthWorld();
        // Just past the mouth, no lower than the house's feet.
        double out = l.getBbWidth() / 2.0 + 0.35;
        // Example: width 0.6 and height 1.95 give out = 0.65 and a drop of min(0.975, 0.9) = 0.9
        // below the mouth, never below the house's feet.
        Vec3 exit = new Vec3(m.x + f.x * out, Math.max(house.getY(), m.y - Math.min(l.getBbHeight() * 0.5, 0.9)), m.z + f.z * out);
        // The exit is stored while the prisoner is still recorded, because exitOf only answers for
        // recorded prisoners and it is removed right after the dismount.
        p.exit = exit;

        // The flag is set around stopRiding so onUnboard ignores this dismount instead of treating
        // it as an escape with a chain-snap sound; the finally block clears it even if the
        // dismount throws.
        launching = true;
        try { l.stopRiding(); } finally { launching = false; }
        prisoners.remove(p.id);
        // Bodies leave at normal scale, unchained.
        freeOf(l);
        l.snapTo(exit.x, exit.y, exit.z, l.getYRot(), l.getXRot());

        // Damage is part of the launch, dealt as the house's own attack.
        float dmg = gentle ? 0.0F : c.spitDamage();
        if (dmg > 0) {
            DamageSource src = house.damageSources().mobAttack(house);
            l.hurtServer(sl, src, dmg);
        }

        // Velocity, not knockback: direction plus lift plus the house's own horizontal travel.
        double speed = c.spitSpeed() * (gentle ? 0.5 : 1.0);
        Vec3 v = f.scale(speed)
            .add(0, c.spitLift() * (gentle ? 0.6 : 1.0), 0)
            .add(house.getDeltaMovement().multiply(1, 0, 1));
        l.setDeltaMovement(v);
        // Marked so the new velocity reaches clients without waiting for the next regular sync.
        l.needsSync = true;
        l.resetFallDistance();

        // Track the flight for impacts; it cannot attack meanwhile.
        if (!gentle) {
            // The value is the last tick the flight is tracked for impacts.
            flying.put(l, house.now() + c.spitImpactTicks());
            DartDataManager.setVisual(l, VIS_FLYING, house.now());
            MobControl.hold(l, HOLD_FLYING, MobControl.Hold.NO_ATTACK);
        }

        house.getEntityData().set(PossessedBuildingEntity.DATA_SPIT_TICK, house.now());
        sl.playSound(null, m.x, m.y, m.z, PossessedSounds.SPIT.get(), SoundSource.NEUTRAL,
            1.2F, 0.80F + FwipRandom.get(sl).nextFloat() * 0.25F);
    }

    /** Eject every prisoner immediately and gently. */
    void spitAllNow() {
        if (!(house.level() instanceof ServerLevel sl)) return;
        spitQueue.clear();
        for (Prisoner p : new ArrayList<>(prisoners.values())) {
            Entity e = sl.getEntity(p.id);
            if (e instanceof LivingEntity l && l.getVehicle() == house) launch(sl, l, p, true);
            else prisoners.remove(p.id);
        }
        releasePulls(sl);
    }

    // ── flight ───────────────────────────────────────────────────────────

    private void flyingTick(ServerLevel sl) {
        if (flying.isEmpty()) return;
        PossessedBuildingDart c = cfg();
        LivingEntity owner = house.getOwner();

        Iterator<Map.Entry<LivingEntity, Integer>> it = flying.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Integer> en = it.next();
            LivingEntity e = en.getKey();
            if (e.isRemoved() || !e.isAlive() || house.now() > en.getValue() || e.level() != sl) {
                it.remove();
                landed(e);
                continue;
            }

            Vec3 v = e.getDeltaMovement();
            // Wall: a hard horizontal collision hurts the thrown body and ends the flight.
            if (e.horizontalCollision && v.horizontalDistanceSqr() > 0.04) {
                e.hurtServer(sl, house.damageSources().mobAttack(house), c.spitImpactDamage());
                sl.playSound(null, e.getX(), e.getY(), e.getZ(), PossessedSounds.LAND.get(),
                    SoundSource.NEUTRAL, 0.8F, 1.5F);
                it.remove();
                landed(e);
                continue;
            }

            // Thrown body → another mob.
            AABB sweep = e.getBoundingBox().expandTowards(v).inflate(0.2);
            List<LivingEntity> near = sl.getEntitiesOfClass(LivingEntity.class, sweep,
                o -> o != e && o != house && o != owner && o.isAlive() && !o.isSpectator()
                    && o.getVehicle() != house && !flying.containsKey(o)
                    && !(o instanceof PossessedBuildingEntity));
            if (near.isEmpty()) continue;

            // Only the first body found is struck; the flight ends on that hit.
            LivingEntity o = near.getFirst();
            DamageSource src = house.damageSources().mobAttack(house);
            o.hurtServer(sl, src, c.spitImpactDamage());
            // Knock the struck mob along the flight, and hurt the thrown body too.
            Vec3 hv = v.horizontal().lengthSqr() < 1.0e-6 ? house.mouthDir() : v.horizontal().normalize();
            // knockback pushes away from the given direction, so the negated heading drives the
            // struck mob along the flight. Strength is the flight speed, capped at 2.
            o.knockback(Math.min(2.0, v.length()), -hv.x, -hv.z, src, c.spitImpactDamage());
            e.hurtServer(sl, src, c.spitImpactDamage());
            // The thrown body keeps 40% of its speed after the hit.
            e.setDeltaMovement(v.scale(0.4));
            e.needsSync = true;
            sl.playSound(null, o.getX(), o.getY() + o.getBbHeight() * 0.5, o.getZ(),
                PossessedSounds.LAND.get(), SoundSource.NEUTRAL, 0.9F, 1.3F);
            it.remove();
            landed(e);
        }
    }

    private static void landed(LivingEntity e) {
        DartDataManager.clearVisual(e, VIS_FLYING);
        MobControl.release(e, HOLD_FLYING);
    }

    /** The house went away. Drop holds; the bodies are not ours to keep. */
    void onHouseRemoved() {
        for (Map.Entry<LivingEntity, Pull> en : pulling.entrySet()) endPull(en.getKey(), en.getValue());
        pulling.clear();
        // Flying bodies lose their no-attack hold and flight visual; their motion is left as is.
        for (LivingEntity e : flying.keySet()) landed(e);
        flying.clear();
        // prisoners are NOT cleared: they are what save() writes.
    }

    // ── nbt ──────────────────────────────────────────────────────────────

    /** What rides in the house's NBT. */
    record Saved(UUID id, int slot, int age) {
        static final Codec<Saved> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Saved::id),
                Codec.INT.fieldOf("slot").forGetter(Saved::slot),
                Codec.INT.fieldOf("age").forGetter(Saved::age)
            ).apply(i, Saved::new));
    }

    List<Saved> save() {
        List<Saved> out = new ArrayList<>();
        for (Prisoner p : prisoners.values()) {
            // age is relative, so it survives a world at a different tick count.
            out.add(new Saved(p.id, p.slot, Math.max(0, house.now() - p.chainedAt)));
        }
        return out;
    }

    void load(List<Saved> list) {
        prisoners.clear();
        // Spit state, exit points and the queue are not saved, so loaded prisoners start unspat.
        // Their squeeze is worked out again in onBoard.
        for (Saved s : list) prisoners.put(s.id(), new Prisoner(s.id(), s.slot(), house.now() - Math.max(0, s.age())));
    }

    /** The prisoner ids, for tests and tools. */
    public List<UUID> testPrisoners() { return List.copyOf(prisoners.keySet()); }

    /** Bodies currently inside the pull, for tests and tools. */
    public int testPulling() { return pulling.size(); }
}
