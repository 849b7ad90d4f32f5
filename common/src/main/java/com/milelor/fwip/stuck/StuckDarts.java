package com.milelor.fwip.stuck;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Adding, looking up, updating and removing {@link StuckDart}s on a host, converting between the host's body-local
 * frame and the world, and the per-tick fall-out and death handling of stuck darts.
 */
public final class StuckDarts {
    private StuckDarts() { }

    // ---- Local frame <-> world ----

    /**
     * A world point in {@code entity}'s body-local frame: the offset from the entity's position with the body yaw
     * rotated out.
     */
    public static Vec3 toLocal(LivingEntity entity, Vec3 worldPos) {
        // Only the body yaw is removed. Height stays world-aligned and pitch is ignored.
        double across = worldPos.x - entity.getX();
        double height = worldPos.y - entity.getY();
        double depth = worldPos.z - entity.getZ();
        double bodyRot = Math.toRadians(entity.yBodyRot);
        /* Rotate out the body yaw. */
        double cos = Math.cos(bodyRot);
        double sin = Math.sin(bodyRot);
        // With yBodyRot 90, a point 1 block toward world +x becomes local (0, h, -1), and toWorld
        // maps that back to +1 x.
        double localX = across * cos + depth * sin;
        double localZ = -across * sin + depth * cos;
        return new Vec3(localX, height, localZ);
    }

    /** The inverse of {@link #toLocal}. */
    public static Vec3 toWorld(LivingEntity entity, Vec3 localPos) {
        double bodyRot = Math.toRadians(entity.yBodyRot);
        double cos = Math.cos(bodyRot);
        double sin = Math.sin(bodyRot);
        // This rotates in the opposite sense to toLocal, so toWorld(toLocal(p)) gives back p for
        // the same yBodyRot.
        double offsetX = localPos.x * cos - localPos.z * sin;
        double offsetZ = localPos.x * sin + localPos.z * cos;

        return new Vec3(entity.getX() + offsetX, entity.getY() + localPos.y, entity.getZ() + offsetZ);
    }

    /** Where {@code dart}'s wound is in the world now, at the host's current scale. */
    public static Vec3 woundPos(LivingEntity host, StuckDart dart) {
        return toWorld(host, dart.woundLocal(host.getScale()));
    }

    /** The body-local yaw and pitch, in degrees, of the world direction {@code dir}. */
    public static float[] localAngles(LivingEntity entity, Vec3 dir) {
        // Adding dir to the entity position cancels the offset, leaving only the rotated
        // direction.
        Vec3 l = toLocal(entity, entity.position().add(dir));
        // Yaw 0 points along local +z and pitch is positive upward.
        float yaw = (float) Math.toDegrees(Math.atan2(l.x, l.z));
        float pitch = (float) Math.toDegrees(Math.atan2(l.y, Math.sqrt(l.x * l.x + l.z * l.z)));
        return new float[]{yaw, pitch};
    }

    // ---- Persistence accessors ----

    /** Sticks a dart into {@code host} at a world hit point, along world direction {@code dir}. */
    public static StuckDart add(LivingEntity host, DartType type, boolean barbed, Vec3 worldHit, Vec3 dir, @Nullable Entity shooter) {
        Vec3 local = toLocal(host, worldHit);
        return add(host, type, barbed, local, localAngles(host, dir), BodyParts.resolve(host, local), shooter);
    }

    /** As {@link #add(LivingEntity, DartType, boolean, Vec3, Vec3, Entity)} but with the local position, angles and part given. */
    public static StuckDart add(LivingEntity host, DartType type, boolean barbed, Vec3 local, float[] ang, BodyPart part, @Nullable Entity shooter) {
        FwipEntityData ad = DartDataManager.dataFor(host);
        // The serial comes from the host's data. The stage starts at 0, and the current host scale
        // is kept for later rescaling.
        StuckDart dart = new StuckDart(ad.nextSerial(), type.id(), barbed, part, local, ang[0],
                ang[1], host.level().getGameTime(), Optional.ofNullable(shooter).map(Entity::getUUID), 0, false, host.getScale());
        List<StuckDart> list = ad.stuckDarts();
        list.add(dart);
        /* Over the cap, the oldest darts break off first. */
        while (list.size() > CoreValues.Stuck.MAX_STORED.i()) {
            // Darts are appended, so index 0 is the oldest. An over-cap dart breaks with effects
            // on a server level and is dropped silently elsewhere.
            StuckDart over = list.remove(0);
            if (host.level() instanceof ServerLevel lvl) breakEffect(lvl, host, over);
        }
        // The pull manager is told only after the dart is in the list and the cap is applied.
        DartDataManager.markStuckDirty(host);
        PullManager.onDartStuck(host, dart);
        return dart;
    }

    /** Re-adds {@code dart} with its own serial, unless a dart with that serial is already on the host. */
    public static void restore(LivingEntity host, StuckDart dart) {
        // A repeat restore is a no-op. Unlike add, this neither trims to the cap nor notifies the
        // pull manager.
        if (bySerial(host, dart.serial()) != null) return;
        FwipPlatform.INSTANCE.getOrCreateEntityData(host).stuckDarts().add(dart);
        DartDataManager.markStuckDirty(host);
    }

    public static List<StuckDart> list(LivingEntity host) {
        FwipEntityData ad = FwipPlatform.INSTANCE.getEntityData(host);
        // This returns a copy, so callers can iterate while darts are removed. It is empty when
        // the host has no data.
        return ad == null ? List.of() : List.copyOf(ad.stuckDarts());
    }

    public static @Nullable StuckDart bySerial(LivingEntity host, int serial) {
        for (StuckDart d : list(host)) if (d.serial() == serial) return d;
        return null;
    }

    /** The newest dart passing {@code filter}, or {@code null}. */
    public static @Nullable StuckDart newest(LivingEntity host, Predicate<StuckDart> filter) {
        List<StuckDart> l = list(host);
        // The scan runs from the end because the list is in insertion order.
        for (int i = l.size() - 1; i >= 0; i--) if (filter.test(l.get(i))) return l.get(i);
        return null;
    }

    public static boolean remove(LivingEntity host, int serial) {
        FwipEntityData ad = FwipPlatform.INSTANCE.getEntityData(host);
        if (ad == null) return false;
        // Every dart with that serial goes, and the data is marked dirty only if one did.
        boolean gone = ad.stuckDarts().removeIf(s -> s.serial() == serial);
        if (gone) DartDataManager.markStuckDirty(host);
        return gone;
    }

    /** Replaces the stored dart that has the same serial as {@code dart}. */
    public static void update(LivingEntity host, StuckDart dart) {
        FwipEntityData ad = FwipPlatform.INSTANCE.getEntityData(host);
        // A serial that is not on the host leaves the list unchanged, and nothing is added.
        if (ad == null) return;
        List<StuckDart> l = ad.stuckDarts();
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).serial() == dart.serial()) {
                l.set(i, dart);
                DartDataManager.markStuckDirty(host);
                return;
            }
        }
    }

    public static void clear(LivingEntity host) {
        FwipEntityData ad = FwipPlatform.INSTANCE.getEntityData(host);
        if (ad == null || ad.stuckDarts().isEmpty()) return;
        ad.stuckDarts().clear();
        DartDataManager.markStuckDirty(host);
    }

    // ---- The item a stuck dart stands for ----

    /** The dart's type, or the plain dart if its id is no longer known. */
    public static DartType typeOf(StuckDart dart) {
        // Only the path is looked up, so ids that differ only in namespace map to the same type.
        DartType t = DartTypes.byPath(dart.dartType().getPath());
        return t != null ? t : DartTypes.PLAIN;
    }

    public static ItemStack itemOf(StuckDart dart) {
        DartType t = typeOf(dart);
        // A type with no item of its own is given as the plain dart, keeping the barb.
        ItemStack s = new ItemStack(FwipItems.hasItem(t) ? FwipItems.dart(t) : FwipItems.dart(DartTypes.PLAIN));
        if (dart.barbed()) DartItem.barb(s);
        return s;
    }

    // ---- Lifecycle and death ----

    /**
     * Ticks the host's stuck darts: runs each behaviour's stuck tick, then lets darts that have been in long enough fall
     * out, dropping them as items or breaking them.
     */
    public static void tick(ServerLevel level, LivingEntity host, FwipEntityData ad, long now) {
        List<StuckDart> list = ad.stuckDarts();
        if (list.isEmpty()) return;
        int fallOutTicks = CoreValues.Stuck.FALL_OUT_TICKS.i();
        boolean submerged = host.isInWater();
        /* Collect first, remove after the loop. */
        List<StuckDart> fell = null;
        /* Iterate a copy: behaviours may change the list. */
        for (StuckDart dart : new ArrayList<>(list)) {
            DartBehavior b = DartBehaviors.get(StuckDarts.typeOf(dart));
            // Behaviours tick for every dart, including those that fall out this same tick.
            if (b.ticksWhileStuck()) b.tickStuck(level, host, dart);
            // A dart stuck at 5000 with 1200 fall-out ticks can fall from tick 6200 on.
            if (now - dart.stuckAt() < fallOutTicks) continue;
            if (!SystemValues.StuckSwitches.FALL_OUT.on() || !b.fallsOut(dart)) continue;
            /* A dart being pulled stays in. */
            if (PullManager.isBeingPulled(host, dart.serial())) continue;
            if (submerged && CoreValues.Stuck.KEEP_IN_WATER.on()) continue;
            if (fell == null) fell = new ArrayList<>();
            fell.add(dart);
        }
        if (fell != null) {
            for (StuckDart dart : fell) {
                // The dart is removed before onFallOut runs, so the hook sees the host without it.
                remove(host, dart.serial());
                DartBehaviors.get(StuckDarts.typeOf(dart)).onFallOut(level, host, dart);
                /* Either drops as an item or breaks. */
                if (FwipRandom.get(level).nextDouble() < CoreValues.Stuck.FALL_OUT_DROP_CHANCE.d()) dropAt(level, host, itemOf(dart));
                else breakEffect(level, host, dart);
            }
        }
    }

    /**
     * Runs each dart's death hook, rolls whether it drops (barbed darts use their own chance), and clears all stuck darts.
     */
    public static void onDeath(ServerLevel level, LivingEntity host) {
        FwipEntityData ad = FwipPlatform.INSTANCE.getEntityData(host);
        if (ad == null || ad.stuckDarts().isEmpty()) return;
        Iterator<StuckDart> it = ad.stuckDarts().iterator();
        while (it.hasNext()) {
            StuckDart dart = it.next();
            double chance = dart.barbed() ? CoreValues.Stuck.DEATH_DROP_CHANCE_BARBED.d() : CoreValues.Stuck.DEATH_DROP_CHANCE.d();
            // The hook runs while the dart is still in the list. The drop roll happens only when
            // DROP_ON_DEATH is on.
            DartBehaviors.get(StuckDarts.typeOf(dart)).onHostDied(level, host, dart);
            if (SystemValues.StuckSwitches.DROP_ON_DEATH.on() && FwipRandom.get(level).nextDouble() < chance) dropAt(level, host, itemOf(dart));
            it.remove();
        }
        DartDataManager.markStuckDirty(host);
    }

    /** Drops {@code stack} at the host's feet with the default pickup delay. */
    public static ItemEntity dropAt(ServerLevel level, LivingEntity host, ItemStack stack) {
        ItemEntity e = new ItemEntity(level, host.getX(), host.getY() + 0.1, host.getZ(), stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
        return e;
    }

    /** Item particles and a snap sound at the wound, if snap effects are enabled. */
    public static void breakEffect(ServerLevel level, LivingEntity host, StuckDart dart) {
        if (!SystemValues.StuckSwitches.SNAP_EFFECTS.on()) return;
        Vec3 at = woundPos(host, dart);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, itemOf(dart).getItem()),
                at.x, at.y, at.z, SystemValues.StuckSwitches.SNAP_PARTICLES.i(), 0.05, 0.05, 0.05, 0.05);
        // A null player means every nearby player hears it. The pitch varies from 1.1 to 1.4.
        level.playSound(null, at.x, at.y, at.z, FwipSounds.DART_SNAP.get(), SoundSource.NEUTRAL, 0.6f, 1.1f + FwipRandom.get(level).nextFloat() * 0.3f);
    }

    /** A representative body-local point on {@code part}, from the entity's bounding box. */
    public static Vec3 pointOnPart(LivingEntity entity, BodyPart part) {
        double h = entity.getBbHeight();
        double w = entity.getBbWidth() * 0.5;
        // The switch covers every part, so a new BodyPart needs a case here to compile. Front is
        // +z and left is +x, as in BodyParts.resolve.
        return switch (part) {
            // For a box 1.8 tall and 0.6 wide this gives (0, 1.584, 0.18), which resolve maps back
            // to HEAD.
            case HEAD -> new Vec3(0, h * 0.88, w * 0.6);
            case NECK -> new Vec3(0, h * 0.78, w * 0.4);
            case LEFT_ARM -> new Vec3(w, h * 0.62, 0);
            case RIGHT_ARM -> new Vec3(-w, h * 0.62, 0);
            case LEFT_LEG -> new Vec3(w * 0.5, h * 0.2, w * 0.6);
            case RIGHT_LEG -> new Vec3(-w * 0.5, h * 0.2, w * 0.6);
            case BODY, ROOT -> new Vec3(0, h * 0.6, w);
            case TAIL -> new Vec3(0, h * 0.6, -w);
            case LEFT_WING -> new Vec3(w, h * 0.7, 0);
            case RIGHT_WING -> new Vec3(-w, h * 0.7, 0);
        };
    }

    /** Wraps an angle to the range -180..180 degrees. */
    static float wrap(float deg) {
        return Mth.wrapDegrees(deg);
    }
}
