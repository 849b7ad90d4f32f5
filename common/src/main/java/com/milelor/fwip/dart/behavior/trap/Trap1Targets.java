package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipTags;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/** Targeting shared by the seeking darts: which entities may be aimed at, the Ricochet, Seedpod
 *  and Skitter candidate rules, line-of-sight tests and a nearest-of-class query. */
public final class Trap1Targets {
    /** How many ticks a hit between players still counts as a current fight. */
    public static final int RECENT_FIGHT_TICKS = 200;

    private Trap1Targets() {}

    /** Whether a dart may take aim at this entity at all. */
    public static boolean targetable(LivingEntity e) {
        // Dead, dying, spectating, invulnerable and armor stand entities are never aimed at, nor
        // is anything tagged DART_NEVER_TARGET.
        if (!e.isAlive() || e.isDeadOrDying() || e.isSpectator() || e.isInvulnerable()
            || e instanceof ArmorStand) return false;
        if (e instanceof Player p && (p.isCreative() || p.getAbilities().invulnerable)) return false;
        return !e.is(FwipTags.DART_NEVER_TARGET);
    }

    /** A hostile mob — stock {@link Enemy}, or one currently targeting {@code shooter}. */
    public static boolean hostileMob(LivingEntity e, @Nullable Entity shooter) {
        if (e instanceof Player) return false;
        if (e instanceof Enemy) return true;
        // A non-Enemy mob counts only while its current target is the shooter itself. It never
        // counts when there is no shooter.
        return shooter != null && e instanceof Mob m && currentTarget(m) == shooter;
    }

    @Nullable
    public static LivingEntity currentTarget(Mob m) {
        // Mobs that do not use getTarget fall back to the brain's attack-target memory.
        LivingEntity t = m.getTarget();
        if (t != null) return t;
        Brain<?> brain = m.getBrain();
        if (brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            return brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        }
        return null;
    }

    public static boolean hasTarget(Mob m) {
        LivingEntity t = currentTarget(m);
        return t != null && t.isAlive();
    }

    public static boolean isPetOf(LivingEntity e, @Nullable Entity owner) {
        // With a null owner, any entity with an owner reference counts as a pet.
        if (!(e instanceof OwnableEntity o) || o.getOwnerReference() == null) return false;
        return owner == null || o.getOwnerReference().getUUID().equals(owner.getUUID());
    }

    /** Whether a Ricochet bounce may fly at {@code e}: never the shooter, villagers, iron golems or
     *  the shooter's own pets; players only when allowed and hostile; otherwise hostile mobs. */
    public static boolean ricochetCandidate(LivingEntity e, @Nullable Entity shooter) {
        if (!targetable(e) || e == shooter) return false;
        if (e instanceof AbstractVillager || e instanceof IronGolem) return false;
        if (shooter != null && isPetOf(e, shooter)) return false;
        if (e instanceof Player p) return playersAllowed(DartTypes.RICOCHET) && hostilePlayer(p, shooter);
        return hostileMob(e, shooter);
    }

    /** Whether the given dart type's config lets it target players. */
    static boolean playersAllowed(DartType type) {
        DartBehavior b = DartBehaviors.get(type);
        if (b instanceof RicochetDart r) return r.bouncesToPlayers();
        if (b instanceof SeedpodDart s) return s.firesAtPlayers();
        if (b instanceof SkitterDart k) return k.huntsPlayers();
        // Dart types not listed here never target players.
        return false;
    }

    /** Whether {@code p} counts as an enemy of the player {@code shooter}: on an opposing team, or
     *  in a recent fight with the shooter or the shooter's allies. Non-player shooters never count. */
    public static boolean hostilePlayer(Player p, @Nullable Entity shooter) {
        // Only a player shooter can have hostile players, and never itself.
        if (!(shooter instanceof Player s) || s == p) return false;
        // If the scoreboard forbids harming or calls them allies, the player is never hostile.
        // That holds even after a recent fight.
        if (!s.canHarmPlayer(p) || s.isAlliedTo(p)) return false;
        // Team hostility is ongoing: it does not go stale.
        if (s.getTeam() != null && p.getTeam() != null && !s.getTeam().isAlliedTo(p.getTeam())) return true;
        int now = p.tickCount;
        LivingEntity hitByP = p.getLastHurtMob();
        // p hit the shooter, or one of the shooter's allies, within 200 ticks. Each timestamp is
        // compared with its own entity's tickCount.
        if (hitByP != null && now - p.getLastHurtMobTimestamp() <= RECENT_FIGHT_TICKS
            && (hitByP == s || s.isAlliedTo(hitByP))) return true;
        LivingEntity hitS = s.getLastHurtByMob();
        // The shooter was hurt by p within 200 ticks.
        if (hitS == p && s.tickCount - s.getLastHurtByMobTimestamp() <= RECENT_FIGHT_TICKS) return true;
        LivingEntity lastS = s.getLastHurtMob();
        return lastS == p && s.tickCount - s.getLastHurtMobTimestamp() <= RECENT_FIGHT_TICKS;
    }

    /** Whether a Seedpod owned by {@code owner} may take aim at {@code e}: never villagers, iron
     *  golems or anyone's pets; players only when allowed and hostile; otherwise hostile mobs. */
    public static boolean seedpodCandidate(LivingEntity e, @Nullable Entity owner) {
        if (!targetable(e)) return false;
        // Players are decided before the villager and pet checks. Pets of any owner are excluded,
        // not only the owner's.
        if (e instanceof Player p) return playersAllowed(DartTypes.SEEDPOD) && hostilePlayer(p, owner);
        if (e instanceof AbstractVillager || e instanceof IronGolem
            || isPetOf(e, null)) return false;
        return hostileMob(e, owner);
    }

    /** Whether a Skitter may hunt {@code e}: players only when allowed and hostile, everything else
     *  by the Ricochet rule. */
    public static boolean skitterCandidate(LivingEntity e, @Nullable Entity shooter) {
        if (e instanceof Player p) {
            // Only players are covered by the Skitter config. Other entities use the Ricochet rule
            // unchanged.
            return playersAllowed(DartTypes.SKITTER) && targetable(p) && hostilePlayer(p, shooter);
        }
        return ricochetCandidate(e, shooter);
    }

    /** Unobstructed straight line through colliding blocks, ignoring fluids. */
    public static boolean clearLine(Level level, Vec3 from, Vec3 to, @Nullable Entity context) {
        // Points closer than 0.001 blocks count as clear without casting a ray.
        if (from.distanceToSqr(to) < 1.0e-6) return true;
        ClipContext cc = context != null
            ? new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context)
            : new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        return level.clip(cc).getType() == HitResult.Type.MISS;
    }

    public static boolean canSee(Level level, Vec3 from, LivingEntity target, @Nullable Entity context) {
        // Eyes first, then the bounding-box centre as a fallback.
        return clearLine(level, from, target.getEyePosition(), context)
            || clearLine(level, from, target.getBoundingBox().getCenter(), context);
    }

    /** Nearest {@code type} living entity passing {@code test} within {@code radius}. */
    @Nullable
    public static <T extends LivingEntity> T nearest(ServerLevel level, Class<T> type, Vec3 centre,
                                                     double radius, Predicate<T> test) {
        // The query box is a cube. Starting bestD at radius² drops its corners outside the sphere.
        // Distance is measured to the bounding-box centre, and on a tie the later entity wins.
        List<T> list = level.getEntitiesOfClass(type, new AABB(centre, centre).inflate(radius), test);
        T best = null;
        double bestD = radius * radius;
        for (T t : list) {
            double d = t.getBoundingBox().getCenter().distanceToSqr(centre);
            if (d <= bestD) { bestD = d; best = t; }
        }
        return best;
    }
}
