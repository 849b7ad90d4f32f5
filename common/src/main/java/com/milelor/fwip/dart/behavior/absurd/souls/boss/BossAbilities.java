package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.behavior.absurd.souls.SoulsParticles;
import com.milelor.fwip.dart.behavior.absurd.souls.SoulsSounds;
import com.milelor.fwip.dart.behavior.absurd.souls.SoulsUtil;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The whole toolkit of {@link BossAbility abilities} a souls boss throws around. They share
 * a handful of little needs – "keep ticking this for N ticks", "who owns this mob", "is this entity on
 * my side", "what's near this point" – which live in the helpers below.
 *
 * <p>Minions a boss summons count as its own side and are spared by its abilities.
 */
public final class BossAbilities {
    private BossAbilities() {
    }

    // ======== tunables ========

    private static final ConfigSpec.Builder CFG = FwipConfig.server("darts.boss_kit", "absurd", "second_phase_dart");

    public static final ConfigValue.Int GLOBAL_COOLDOWN = CFG.ticks("globalCooldown", 60);
    public static final ConfigValue.Int CHARGE_COOLDOWN = CFG.ticks("chargeCooldown", 120);
    public static final ConfigValue.Int CHARGE_WINDUP = CFG.ticks("chargeWindup", 15);
    public static final ConfigValue.Dbl CHARGE_SPEED = CFG.number("chargeSpeed", 0.8, 0.0, 8.0, ConfigValue.Unit.BLOCKS_PER_TICK); // blocks per tick locked in
    public static final ConfigValue.Int CHARGE_TICKS = CFG.ticks("chargeMaxTicks", 25);     // a cap, even if the rush finds no one
    public static final ConfigValue.Dbl CHARGE_DAMAGE = CFG.health("chargeDamage", 5.0);
    public static final ConfigValue.Dbl CHARGE_KNOCKBACK = CFG.number("chargeKnockback", 1.5, 0.0, 16.0);

    public static final ConfigValue.Int SUMMON_COOLDOWN = CFG.ticks("summonCooldown", 400);
    public static final ConfigValue.Int SUMMON_COUNT = CFG.integer("summonCount", 3, 1, 16);
    public static final ConfigValue.Int SUMMON_MAX = CFG.integer("summonMaxAlive", 6, 1, 64);

    public static final ConfigValue.Int SLAM_COOLDOWN = CFG.ticks("slamCooldown", 160);
    public static final ConfigValue.Dbl SLAM_LEAP = CFG.number("slamLeap", 0.9, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK); // how hard it springs into the air first
    public static final ConfigValue.Dbl SLAM_RADIUS = CFG.blocks("slamRadius", 5.0);
    public static final ConfigValue.Dbl SLAM_DAMAGE = CFG.health("slamDamage", 6.0);
    public static final ConfigValue.Dbl SLAM_KNOCKBACK = CFG.number("slamKnockback", 1.0, 0.0, 16.0);

    public static final ConfigValue.Int EGG_COOLDOWN = CFG.ticks("eggCooldown", 100);
    public static final ConfigValue.Int EGG_COUNT = CFG.integer("eggCount", 3, 1, 16);
    public static final ConfigValue.Int EGG_SPACING = CFG.ticks("eggSpacing", 5);
    public static final ConfigValue.Dbl EGG_POWER = CFG.number("eggExplosionPower", 1.5, 0.0, 8.0);

    public static final ConfigValue.Int BURROW_COOLDOWN = CFG.ticks("burrowCooldown", 240);
    public static final ConfigValue.Int BURROW_DIG = CFG.ticks("burrowDigTime", 12);          // the wind-up above ground
    public static final ConfigValue.Dbl BURROW_SPEED = CFG.number("burrowSpeed", 0.35, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK); // how fast it streams under the sand
    public static final ConfigValue.Int BURROW_TICKS = CFG.ticks("burrowMaxTicks", 60);      // longest it'll swim before it just erupts
    public static final ConfigValue.Dbl BURROW_DAMAGE = CFG.health("burrowEruptDamage", 5.0);

    public static final ConfigValue.Int SANDSTORM_COOLDOWN = CFG.ticks("sandstormCooldown", 400);
    public static final ConfigValue.Int SANDSTORM_TICKS = CFG.ticks("sandstormTime", 100);
    public static final ConfigValue.Dbl SANDSTORM_RADIUS = CFG.blocks("sandstormRadius", 8.0);
    public static final ConfigValue.Dbl SANDSTORM_DAMAGE = CFG.health("sandstormDamage", 1.0);

    public static final ConfigValue.Int GEYSER_COOLDOWN = CFG.ticks("geyserCooldown", 140);
    public static final ConfigValue.Int GEYSER_WARNING = CFG.ticks("geyserWarning", 20);     // how long the spot bubbles before it lets go
    public static final ConfigValue.Dbl GEYSER_LAUNCH = CFG.number("geyserLaunch", 1.4, 0.0, 8.0, ConfigValue.Unit.BLOCKS_PER_TICK); // how hard it throws you up
    public static final ConfigValue.Dbl GEYSER_DAMAGE = CFG.health("geyserDamage", 4.0);

    public static final ConfigValue.Int FIRE_COOLDOWN = CFG.ticks("fireTrailCooldown", 300);
    public static final ConfigValue.Int FIRE_TICKS = CFG.ticks("fireTrailTime", 100);
    public static final ConfigValue.Int FIRE_LIFE = CFG.ticks("fireTrailFireLife", 60);
    public static final ConfigValue.Dbl FIRE_SPEED = CFG.multiplier("fireTrailSpeed", 1.3);

    // ======== plumbing ========

    /** The MobControl hold key for a boss frozen during a charge's wind-up or a burrow's dig. */
    static final String CHARGE_HOLD = "fwip:boss_charge";
    /**
     * The tag every minion the boss summons carries (alongside the per-summoner one). Minions with it
     * drop nothing when they die.
     */
    static final String MINION_TAG = "fwip_boss_minion";
    /** The ledger owner for the tiles a fire trail lights. */
    static final String FIRE_OWNER = "fwip:boss_fire_trail";
    /** Modifier id for the fire trail's speed bonus. */
    static final Identifier FIRE_SPEED_ID = Fwip.id("boss_fire_trail");

    /**
     * The one visual state every ability that puts on a show uses.
     */
    public static final String VISUAL_ACT = "fwip:boss_act";
    // 1 = winding up, 2 = dashing/leaping, 3 = submerged.

    /** A tiny "keep going" loop, run once a tick. Removes itself by returning false. */
    interface Runner {
        boolean tick(ServerLevel level);
    }

    /**
     * Keyed by level identity. A level's list stays once created, even when empty.
     */
    private static final Map<ServerLevel, List<Runner>> RUNNERS = new IdentityHashMap<>();
    /** Bosses currently swimming under the sand. Damage to them is cancelled while they're under. */
    private static final Set<Mob> BURROWED = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Who summoned each boss – their protection rules decide where a fire trail may burn. */
    private static final Map<Mob, UUID> OWNERS = new WeakHashMap<>();

    static void init() {
        FwipServerHooks.onLevelTick(level -> {
            List<Runner> mine = RUNNERS.get(level);
            if (mine == null || mine.isEmpty()) return;
            // Iterate over a copy: a runner that starts another ability adds to this same list
            // mid-pass, and finished runners are removed from it. A runner added during this pass
            // gets its first tick on the next level tick.
            for (Runner r : new ArrayList<>(mine)) {
                boolean go;
                // A runner that throws is logged and dropped, so it neither repeats every tick nor
                // stops the others.
                try {
                    go = r.tick(level);
                } catch (RuntimeException ex) {
                    Fwip.LOGGER.warn("Fwip: a boss ability failed", ex);
                    go = false;
                }
                // Runners are lambdas or anonymous classes with identity equality, so this removes
                // exactly the runner that just finished.
                if (!go) mine.remove(r);
            }
        });

        // A dead minion feeds no one.
        FwipServerHooks.onDrops((e, source, drops) -> {
            if (e.entityTags().contains(MINION_TAG)) drops.clear();
        });

        // A boss under the sand takes no damage.
        FwipServerHooks.onHurt((target, source, amount) ->
                target instanceof Mob m && BURROWED.contains(m) ? -1.0F : amount);

        // A burrowed boss that leaves the level is put back to its normal, visible, solid self.
        FwipServerHooks.onEntityLeave((e, level) -> {
            // remove() is true only for a boss that was still burrowed, so it is surfaced once.
            // Its burrow runner then finds it gone from the level, and its own remove() fails, so
            // it does not surface it a second time.
            if (e instanceof Mob m && BURROWED.remove(m)) surface(m);
        });

        // Nothing here is persisted, so drop it all when the server stops.
        FwipServerHooks.onServerStopped(s -> {
            RUNNERS.clear();
            BURROWED.clear();
        });
    }

    private static void run(ServerLevel level, Runner runner) {
        RUNNERS.computeIfAbsent(level, k -> new ArrayList<>()).add(runner);
    }

    /** Register who summoned a boss. Pass null for a boss that was not summoned by anybody. */
    public static void setOwner(Mob boss, @Nullable UUID owner) {
        // Null clears any earlier owner.
        if (owner == null) OWNERS.remove(boss);
        else OWNERS.put(boss, owner);
    }

    /** The summoner, if they're online. */
    public static @Nullable Entity owner(ServerLevel level, Mob boss) {
        UUID id = OWNERS.get(boss);
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    // ======== the menu ========

    /** How long before a boss may use this ability again. */
    public static int cooldown(BossAbility ability) {
        return switch (ability) {
            case CHARGE -> CHARGE_COOLDOWN.i();
            case SUMMON -> SUMMON_COOLDOWN.i();
            case GROUND_SLAM -> SLAM_COOLDOWN.i();
            case EXPLOSIVE_EGGS -> EGG_COOLDOWN.i();
            case BURROW -> BURROW_COOLDOWN.i();
            case SANDSTORM -> SANDSTORM_COOLDOWN.i();
            case WATER_GEYSER -> GEYSER_COOLDOWN.i();
            case FIRE_TRAIL -> FIRE_COOLDOWN.i();
        };
    }

    /** Whether now is a decent moment to reach for this ability. */
    public static boolean canUse(BossAbility ability, ServerLevel level, Mob boss, @Nullable LivingEntity target) {
        // A burrowed boss may start nothing else while its burrow runner is still moving it.
        if (BURROWED.contains(boss)) return false;
        if (!boss.isAlive()) return false;
        // Compared squared to avoid a sqrt: 24 blocks is 576.
        boolean hasTarget = target != null && target.isAlive() && target.distanceToSqr(boss) < 24.0 * 24.0;
        return switch (ability) {
            case CHARGE -> hasTarget && boss.hasLineOfSight(target)
                    && target.distanceToSqr(boss) > 3.0 * 3.0     // no point charging someone on top of me
                    && boss.onGround();                           // and not mid-air
            // Needs no target, only room under the alive-minion cap.
            case SUMMON -> minions(level, boss).size() < SUMMON_MAX.i();
            // Squared radius × 1.5 allows a reach of about 1.22 radii. At the default radius 5,
            // that is 37.5 squared, about 6.1 blocks.
            case GROUND_SLAM -> hasTarget
                    && target.distanceToSqr(boss) < SLAM_RADIUS.d() * SLAM_RADIUS.d() * 1.5
                    && boss.onGround();
            case EXPLOSIVE_EGGS -> hasTarget && boss.hasLineOfSight(target);
            // Sampled 0.2 below the feet, so this reads the block stood on rather than the air the
            // boss occupies.
            case BURROW -> hasTarget && onSand(level, BlockPos.containing(boss.getX(), boss.getY() - 0.2, boss.getZ()))
                    && target.distanceToSqr(boss) > 4.0 * 4.0;
            case SANDSTORM -> hasTarget && target.distanceToSqr(boss) < SANDSTORM_RADIUS.d() * SANDSTORM_RADIUS.d();
            case WATER_GEYSER -> hasTarget;   // it comes to the player
            case FIRE_TRAIL -> hasTarget;
        };
    }

    /** Pull it off. */
    public static void use(BossAbility ability, ServerLevel level, Mob boss, @Nullable LivingEntity target) {
        switch (ability) {
            case CHARGE -> charge(level, boss, target);
            case SUMMON -> summon(level, boss, target);
            case GROUND_SLAM -> slam(level, boss);
            case EXPLOSIVE_EGGS -> eggs(level, boss, target);
            case BURROW -> burrow(level, boss, target);
            case SANDSTORM -> sandstorm(level, boss);
            case WATER_GEYSER -> geyser(level, boss, target);
            case FIRE_TRAIL -> fireTrail(level, boss);
        }
    }

    /** What a burrow is allowed to start in: the sand it's about to swim through. */
    private static boolean onSand(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(BlockTags.SAND)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.SMOOTH_SANDSTONE) || state.is(Blocks.CUT_SANDSTONE)
                || state.is(Blocks.SUSPICIOUS_SAND);
    }

    /** Is this entity on the boss's own side? Itself, or something else it called up. */
    public static boolean ally(Mob boss, Entity e) {
        return e == boss || e.entityTags().contains(minionTag(boss));
    }

    /** The tag this boss stamps on what it summons – unique per boss, so several can share a battlefield. */
    static String minionTag(Mob boss) {
        return MINION_TAG + ":" + boss.getUUID();
    }

    /** Every minion this boss currently has standing about. */
    public static List<Mob> minions(ServerLevel level, Mob boss) {
        final String tag = minionTag(boss);
        // Only minions within 64 blocks of the boss's box count. Farther ones are neither counted
        // toward the cap nor dismissed.
        return level.getEntitiesOfClass(Mob.class, boss.getBoundingBox().inflate(64.0),
                m -> m.isAlive() && m.entityTags().contains(tag));
    }

    /** Send the minions back to wherever they came from, with a pop of smoke. */
    public static void dismissMinions(ServerLevel level, Mob boss) {
        for (Mob m : minions(level, boss)) {
            Vec3 c = m.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 12,
                    m.getBbWidth() * 0.4, m.getBbHeight() * 0.3, m.getBbWidth() * 0.4, 0.02);
            m.discard();
        }
    }

    /** Living entities within r of a point that aren't the boss's side, temporary, or spectating. */
    private static List<LivingEntity> victims(ServerLevel level, Mob boss, Vec3 at, double r) {
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r),
                e -> e.isAlive() && !ally(boss, e)
                        && !(e instanceof TemporaryEntity) && !e.isSpectator()
                        && e.distanceToSqr(at) <= r * r);
    }

    private static void sound(ServerLevel level, Entity at, SoundEvent s, float volume, float pitch) {
        level.playSound(null, at.getX(), at.getY(), at.getZ(), s, at.getSoundSource(), volume, pitch);
    }

    private static Vec3 aim(Mob boss, @Nullable LivingEntity target) {
        // Without a target, the aim point is 8 blocks ahead along its look.
        return target != null ? target.position() : boss.position().add(boss.getLookAngle().scale(8.0));
    }

    // ======== charge ========

    private static void charge(ServerLevel level, Mob boss, @Nullable LivingEntity target) {
        final Vec3 dir;
        {
            // A horizontal length under 0.01 blocks counts as "straight above or below".
            Vec3 to = aim(boss, target).subtract(boss.position());
            // Flattened to the horizontal; falls back to the look direction when the target is straight above or below.
            dir = new Vec3(to.x, 0.0, to.z).lengthSqr() < 1.0e-4
                    ? boss.getLookAngle().multiply(1, 0, 1).normalize()
                    : new Vec3(to.x, 0.0, to.z).normalize();
        }
        sound(level, boss, SoulsSounds.BOSS_CHARGE.get(), 1.2f, 0.9f);

        // Frozen for the wind-up; endAct lets go of the hold and the visual however the rush ends.
        MobControl.hold(boss, CHARGE_HOLD, MobControl.Hold.FROZEN);
        DartDataManager.setVisual(boss, VISUAL_ACT, 1);

        long go = level.getGameTime() + CHARGE_WINDUP.i();
        // The rush lasts at least one tick. At the defaults, 0.8 blocks a tick for up to 25 ticks
        // is about 20 blocks.
        long stop = go + Math.max(1, CHARGE_TICKS.i());
        run(level, lvl -> {
            // A boss that died or changed level still gets its hold and visual released, so
            // neither is left on.
            if (!boss.isAlive() || boss.level() != lvl) {
                MobControl.release(boss, CHARGE_HOLD);
                DartDataManager.clearVisual(boss, VISUAL_ACT);
                return false;
            }
            long now = lvl.getGameTime();
            face(boss, dir);
            if (now < go) {
                if (now % 4L == 0) groundDust(lvl, boss.position(), 4, boss.getBbWidth() * 0.4);
                return true;
            }
            // On the first rush tick only, the hold is lifted so the velocity set below can move
            // the boss, and the visual switches to dashing.
            if (now == go) {
                MobControl.release(boss, CHARGE_HOLD);
                DartDataManager.setVisual(boss, VISUAL_ACT, 2);
            }

            double spd = CHARGE_SPEED.d();
            Vec3 v = boss.getDeltaMovement();
            // Only the horizontal velocity is forced, so gravity and slopes still act on y.
            boss.setDeltaMovement(dir.x * spd, v.y, dir.z * spd);

            if (now % 2L == 0) groundDust(lvl, boss.position(), 3, boss.getBbWidth() * 0.4);
            // Only the first victim found is hit, because the charge ends inside the loop. The hit
            // reach is 0.6 of the boss's width plus 0.8 blocks.
            for (LivingEntity e : victims(lvl, boss, boss.getBoundingBox().getCenter(),
                    boss.getBbWidth() * 0.6 + 0.8)) {
                DamageSource src = lvl.damageSources().mobAttack(boss);
                e.hurtServer(lvl, src, (float) CHARGE_DAMAGE.d());
                // The knockback direction is the side the push comes from, so the negated rush
                // direction shoves the victim along the rush.
                e.knockback(CHARGE_KNOCKBACK.d(), -dir.x, -dir.z, src, (float) CHARGE_DAMAGE.d());
                sound(lvl, boss, SoundEvents.GOAT_RAM_IMPACT, 1.0f, 0.8f);
                endAct(boss, CHARGE_HOLD);
                return false;
            }
            // A wall stops the rush, but not in the first couple of ticks after it starts.
            if ((boss.horizontalCollision && now > go + 2) || now >= stop) {
                endAct(boss, CHARGE_HOLD);
                return false;
            }
            return true;
        });
    }

    /** Point the body at where it's rushing. */
    private static void face(Mob boss, Vec3 dir) {
        // radians to degrees
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0f;
        boss.setYRot(yaw);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);
    }

    /** Let the body go, and the act visual with it. */
    private static void endAct(Mob boss, String hold) {
        MobControl.release(boss, hold);
        DartDataManager.clearVisual(boss, VISUAL_ACT);
    }

    // ======== summon ========

    private static void summon(ServerLevel level, Mob boss, @Nullable LivingEntity target) {
        sound(level, boss, SoulsSounds.BOSS_SUMMON.get(), 1.0f, 1.0f);
        RandomSource r = FwipRandom.get(level);
        // room can be zero or negative when minions already fill the cap, and then the loop does
        // not run.
        int room = SUMMON_MAX.i() - minions(level, boss).size();
        int n = Math.min(SUMMON_COUNT.i(), room);
        for (int i = 0; i < n; i++) {
            Entity e = boss.getType().create(level, EntitySpawnReason.MOB_SUMMONED);
            if (!(e instanceof Mob m)) continue;

            // Fanning them out around the boss, dropped onto the ground below where possible.
            double a = (i + r.nextDouble() * 0.5) * Mth.TWO_PI / n;
            double d = 2.0 + boss.getBbWidth();
            Vec3 at = boss.position().add(Math.cos(a) * d, 0, Math.sin(a) * d);
            double ground = SoulsUtil.groundBelow(level, at.add(0, 1.5, 0), 4);
            m.snapTo(at.x, Double.isNaN(ground) ? boss.getY() : ground, at.z, r.nextFloat() * 360.0f, 0);
            // No room there: fall back to the boss's own spot.
            if (!level.noCollision(m)) m.snapTo(boss.getX(), boss.getY(), boss.getZ(), m.getYRot(), 0);
            m.finalizeSpawn(level, level.getCurrentDifficultyAt(m.blockPosition()),
                    EntitySpawnReason.MOB_SUMMONED, null);
            // Both tags go on before addFreshEntity, so minions() counts the minion at once and
            // its drops are cleared.
            m.addTag(MINION_TAG);
            m.addTag(minionTag(boss));
            // Persistent, so summoned minions do not despawn when players move away.
            m.setPersistenceRequired();
            if (target != null) m.setTarget(target);
            level.addFreshEntity(m);

            Vec3 c = m.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 10,
                    m.getBbWidth() * 0.4, m.getBbHeight() * 0.3, m.getBbWidth() * 0.4, 0.02);
            level.sendParticles(SoulsParticles.PHASE_AURA.get(), c.x, c.y, c.z, 4, 0.3, 0.3, 0.3, 0.02);
        }
    }

    // ======== ground slam ========

    private static void slam(ServerLevel level, Mob boss) {
        sound(level, boss, SoulsSounds.BOSS_SLAM.get(), 0.6f, 1.4f);
        // the leap only gets it off the floor -- the DROP is left to the world. See the fall wait below.
        boss.setDeltaMovement(boss.getDeltaMovement().x, SLAM_LEAP.d(), boss.getDeltaMovement().z);
        // Send the leap's velocity to clients right away.
        boss.needsSync = true;
        DartDataManager.setVisual(boss, VISUAL_ACT, 2);
        long start = level.getGameTime();
        run(level, lvl -> {
            if (!boss.isAlive() || boss.level() != lvl) {
                DartDataManager.clearVisual(boss, VISUAL_ACT);
                return false;
            }
            long tick = lvl.getGameTime() - start;
            // No fall damage from its own leap. It lands once it touches the ground after at least
            // 5 ticks, or after 60 ticks regardless.
            boss.resetFallDistance();
            // The first 5 ticks are skipped so the boss is not still counted as grounded at
            // take-off. After 60 ticks it slams even if airborne.
            if (tick < 5 || (!boss.onGround() && tick < 60)) return true;

            DartDataManager.clearVisual(boss, VISUAL_ACT);
            Vec3 c = boss.position();
            double r = SLAM_RADIUS.d();
            // Rings of dust out to the slam radius, and an explosion puff at the centre.
            sound(lvl, boss, SoulsSounds.BOSS_SLAM.get(), 1.4f, 0.8f);
            // Rings at 1..ceil(r) blocks with 8 points per ring step. At r = 5 that is
            // 8+16+24+32+40 = 120 dust points.
            for (int ring = 1; ring <= (int) Math.ceil(r); ring++) {
                int points = 8 * ring;
                for (int i = 0; i < points; i++) {
                    double ang = i * Mth.TWO_PI / points;
                    groundDust(lvl, c.add(Math.cos(ang) * ring, 0.0, Math.sin(ang) * ring), 2, 0.1);
                }
            }
            lvl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.2, c.z, 1, 0, 0, 0, 0);
            for (LivingEntity e : victims(lvl, boss, c, r)) {
                // Full damage at the boss's feet, falling off with distance but never below 40%.
                double d = Math.max(0.5, Math.sqrt(e.distanceToSqr(c)));
                float dmg = (float) (SLAM_DAMAGE.d() * Mth.clamp(1.2 - d / r, 0.4, 1.0));
                e.hurtServer(lvl, lvl.damageSources().mobAttack(boss), dmg);
                Vec3 out = e.position().subtract(c).multiply(1, 0, 1);
                // Someone exactly at the centre has no outward direction, so they are pushed along
                // +X.
                out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(out.scale(SLAM_KNOCKBACK.d())).add(0, 0.5, 0));
                e.needsSync = true;
            }
            return false;
        });
    }

    // ======== explosive eggs ========

    private static void eggs(ServerLevel level, Mob boss, @Nullable LivingEntity target) {
        sound(level, boss, SoulsSounds.BOSS_EGG_LOB.get(), 1.0f, 1.0f);
        int n = Math.max(1, EGG_COUNT.i());
        long start = level.getGameTime();
        run(level, new Runner() {
            int thrown = 0;

            @Override
            public boolean tick(ServerLevel lvl) {
                if (!boss.isAlive() || boss.level() != lvl) return false;
                // One egg every EGG_SPACING ticks counted from the cast, with the spacing at least
                // 1. Three eggs at spacing 5 cover a 10-tick span.
                if ((lvl.getGameTime() - start) % Math.max(1, EGG_SPACING.i()) != 0L) return true;

                RandomSource r = FwipRandom.get(lvl);
                // Re-aimed per egg, so later eggs follow a moving target, each scattered up to 1
                // block in x and z.
                Vec3 to = aim(boss, target).add((r.nextDouble() - 0.5) * 2.0, 0.0, (r.nextDouble() - 0.5) * 2.0);
                ExplosiveEggEntity egg = new ExplosiveEggEntity(lvl, boss, EGG_POWER.f());
                egg.setPos(boss.getX(), boss.getEyeY(), boss.getZ());
                Vec3 d = to.subtract(egg.position());
                double h = Math.sqrt(d.x * d.x + d.z * d.z);
                // The upward part adds half the horizontal distance to lob it. The speed 0.35 +
                // 0.045·h is clamped to [0.4, 1.6]: h = 10 gives 0.8, and anything under about 1.1
                // blocks gives 0.4.
                egg.shoot(d.x, d.y + h * 0.5, d.z, (float) Mth.clamp(0.35 + h * 0.045, 0.4, 1.6), 1.0f);
                lvl.addFreshEntity(egg);
                sound(lvl, boss, SoundEvents.EGG_THROW, 0.8f, 0.8f);
                return ++thrown < n;
            }
        });
    }

    // ======== burrow ========

    private static void burrow(ServerLevel level, Mob boss, @Nullable LivingEntity target) {
        sound(level, boss, SoulsSounds.BOSS_BURROW.get(), 1.0f, 1.0f);
        // Frozen in place while it digs and while it swims; released when it surfaces.
        MobControl.hold(boss, CHARGE_HOLD, MobControl.Hold.FROZEN);

        // Digging lasts at least one tick, and swimming at least one tick after that.
        long dig = level.getGameTime() + Math.max(1, BURROW_DIG.i());
        long stop = dig + Math.max(1, BURROW_TICKS.i());
        double surfaceY = boss.getY();
        run(level, new Runner() {
            boolean under = false;
            double lastGround = surfaceY;

            @Override
            public boolean tick(ServerLevel lvl) {
                if (!boss.isAlive() || boss.level() != lvl) {
                    if (under && BURROWED.remove(boss)) surface(boss);
                    endAct(boss, CHARGE_HOLD);
                    return false;
                }
                long now = lvl.getGameTime();

                if (now < dig) {
                    groundDust(lvl, boss.position(), 6, boss.getBbWidth() * 0.5);
                    return true;
                }
                if (!under) {
                    under = true;
                    // Added before anything else changes, so damage is cancelled from the first
                    // submerged tick.
                    BURROWED.add(boss);
                    boss.noPhysics = true; // walks through blocks
                    boss.setNoGravity(true);
                    boss.setInvisible(true);
                    DartDataManager.setVisual(boss, VISUAL_ACT, 3);
                }

                // Swim towards the target a step at a time, following the ground below; where no ground
                // is found, keep the last one.
                Vec3 goal = target != null && target.isAlive() ? target.position() : boss.position();
                Vec3 to = new Vec3(goal.x - boss.getX(), 0.0, goal.z - boss.getZ());
                double dist = to.length();
                double v = BURROW_SPEED.d();
                // The step is capped at the remaining distance, so it never overshoots the target.
                Vec3 step = dist < 0.001 ? Vec3.ZERO : to.scale(Math.min(v, dist) / dist);
                double ground = SoulsUtil.groundBelow(lvl,
                        new Vec3(boss.getX() + step.x, lastGround + 2.5, boss.getZ() + step.z), 6);
                if (!Double.isNaN(ground)) lastGround = ground;
                // This puts the top of the boss's box 0.2 below the ground surface.
                double y = lastGround - boss.getBbHeight() - 0.2; // hidden just below the surface
                boss.setPos(boss.getX() + step.x, y, boss.getZ() + step.z);
                // With gravity off and physics off, any leftover velocity would carry it away
                // between ticks.
                boss.setDeltaMovement(Vec3.ZERO);

                Vec3 top = new Vec3(boss.getX(), lastGround, boss.getZ());
                groundDust(lvl, top.add(0, 0.9, 0), 5, boss.getBbWidth() * 0.4);
                if (now % 8L == 0L) {
                    lvl.playSound(null, top.x, top.y, top.z, SoulsSounds.BOSS_BURROW.get(), boss.getSoundSource(), 0.6f, 1.3f);
                }

                // Erupt once it's under the target, or when time runs out.
                if (dist > 0.6 && now < stop) return true;

                // Leave the set before surfacing, so the hurt hook stops cancelling damage and the
                // leave hook can no longer surface it again.
                BURROWED.remove(boss);
                boss.setPos(top.x, top.y, top.z);
                surface(boss);
                endAct(boss, CHARGE_HOLD);
                boss.setDeltaMovement(0.0, 0.5, 0.0);
                // Send the new position and velocity to clients right away.
                boss.needsSync = true;
                lvl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState()),
                        top.x, top.y + 0.5, top.z, 40, boss.getBbWidth() * 0.6, 0.4, boss.getBbWidth() * 0.6, 0.2);
                sound(lvl, boss, SoulsSounds.BOSS_BURROW.get(), 1.4f, 0.7f);
                for (LivingEntity e : victims(lvl, boss, top, 2.5)) {
                    e.hurtServer(lvl, lvl.damageSources().mobAttack(boss), (float) BURROW_DAMAGE.d());
                    e.setDeltaMovement(e.getDeltaMovement().add(0.0, 0.9, 0.0));
                    e.needsSync = true;
                }
                return false;
            }
        });
    }

    /** Bring a boss back out of the sand, whatever happened to it down there. */
    static void surface(Mob boss) {
        // This does not touch BURROWED. Callers remove the boss from it themselves.
        boss.noPhysics = false;
        boss.setNoGravity(false);
        boss.setInvisible(false);
    }

    /** Whether a boss is currently swimming under the sand. */
    public static boolean isBurrowed(Mob boss) {
        return BURROWED.contains(boss);
    }

    // ======== sandstorm ========

    private static void sandstorm(ServerLevel level, Mob boss) {
        long end = level.getGameTime() + Math.max(1, SANDSTORM_TICKS.i());
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
        run(level, lvl -> {
            if (!boss.isAlive() || boss.level() != lvl) return false;
            long now = lvl.getGameTime();
            double r = SANDSTORM_RADIUS.d();
            Vec3 c = boss.position();
            RandomSource rnd = FwipRandom.get(lvl);

            // The whirl itself: sixteen grains a tick, scattered around the boss.
            for (int i = 0; i < 16; i++) {
                double ang = rnd.nextDouble() * Mth.TWO_PI;
                double d = rnd.nextDouble() * r;
                lvl.sendParticles(dust,
                        c.x + Math.cos(ang) * d, c.y + rnd.nextDouble() * 3.0, c.z + Math.sin(ang) * d,
                        1, 0.1, 0.1, 0.1, 0.0);
            }
            if (now % 20L == 0L) {
                sound(lvl, boss, SoulsSounds.BOSS_SANDSTORM.get(), 1.0f, 0.8f + rnd.nextFloat() * 0.3f);
            }
            if (now % 10L == 0L) {
                for (LivingEntity e : victims(lvl, boss, c, r)) {
                    // 30-tick effects renewed every 10 ticks stay on without gaps while someone is
                    // inside.
                    e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, true, true));
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, true, true));
                    // A tangential push, so those caught in it are swirled around the boss.
                    Vec3 off = e.position().subtract(c);
                    // The offset turned a quarter turn in the horizontal plane. Someone exactly at
                    // the centre gets no push.
                    Vec3 swirl = new Vec3(-off.z, 0, off.x);
                    if (swirl.lengthSqr() > 1.0e-4) {
                        e.setDeltaMovement(e.getDeltaMovement().add(swirl.normalize().scale(0.25)));
                        e.needsSync = true;
                    }
                    // Damage lands on every fourth effect pulse. A 100-tick storm hits 2 or 3
                    // times.
                    if (now % 40L == 0L) {
                        e.hurtServer(lvl, lvl.damageSources().mobAttack(boss), (float) SANDSTORM_DAMAGE.d());
                    }
                }
            }
            // The tick that reaches the end still does its work, then the storm stops.
            return now < end;
        });
    }

    // ======== water geyser ========

    private static void geyser(ServerLevel level, Mob boss, @Nullable LivingEntity target) {
        // The spot is fixed at cast time. A target that moves during the warning can step out of
        // it.
        Vec3 at = aim(boss, target);
        // Erupt from the ground below the target when there is some.
        double ground = SoulsUtil.groundBelow(level, at.add(0, 1.0, 0), 6);
        Vec3 base = new Vec3(at.x, Double.isNaN(ground) ? at.y : ground, at.z);
        long erupt = level.getGameTime() + Math.max(1, GEYSER_WARNING.i());
        sound(level, boss, SoulsSounds.BOSS_GEYSER.get(), 0.6f, 1.5f);
        run(level, lvl -> {
            if (!boss.isAlive() || boss.level() != lvl) return false;
            long now = lvl.getGameTime();
            if (now < erupt) {
                lvl.sendParticles(ParticleTypes.BUBBLE_POP, base.x, base.y + 0.1, base.z, 6, 0.5, 0, 0.5, 0.02);
                lvl.sendParticles(ParticleTypes.SPLASH, base.x, base.y + 0.1, base.z, 4, 0.5, 0, 0.5, 0.0);
                return true;
            }

            lvl.playSound(null, base.x, base.y, base.z, SoulsSounds.BOSS_GEYSER.get(), boss.getSoundSource(), 1.4f, 0.9f);
            for (int y = 0; y < 7; y++) {
                lvl.sendParticles(ParticleTypes.SPLASH, base.x, base.y + y, base.z, 20, 0.35, 0.3, 0.35, 0.1);
                lvl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, base.x, base.y + y, base.z, 6, 0.3, 0.3, 0.3, 0.1);
            }
            lvl.sendParticles(ParticleTypes.CLOUD, base.x, base.y + 6.5, base.z, 10, 0.6, 0.2, 0.6, 0.02);
            // Launched straight up, most of their horizontal speed taken away, and put out if burning.
            for (LivingEntity e : victims(lvl, boss, base.add(0, 1.0, 0), 2.0)) {
                e.hurtServer(lvl, lvl.damageSources().mobAttack(boss), (float) GEYSER_DAMAGE.d());
                // Keeps 30% of the victim's horizontal speed.
                e.setDeltaMovement(e.getDeltaMovement().x * 0.3, GEYSER_LAUNCH.d(), e.getDeltaMovement().z * 0.3);
                e.needsSync = true;
                e.clearFire();
            }
            return false;
        });
    }

    // ======== fire trail ========

    /** Light a ledger-recorded fire at pos, if the spot and its owner's protections allow it. */
    private static void placeFire(ServerLevel level, Mob boss, BlockPos pos) {
        // Only into air, and never over a tile the ledger already tracks.
        if (!level.getBlockState(pos).isAir() || WorldChangeLedger.isRecorded(level, pos)) return;
        BlockState below = level.getBlockState(pos.below());
        // Needs a solid top face below.
        if (!below.isFaceSturdy(level, pos.below(), Direction.UP)) return;
        if (!Protection.mobGriefing(level, boss)) return;
        BlockState fire = BaseFireBlock.getState(level, pos);
        if (!fire.canSurvive(level, pos)) return;
        // Protection is checked as the summoner when there is one online, otherwise as the boss.
        Entity actor = owner(level, boss);
        if (!Protection.canPlace(level, pos, fire,
                actor != null ? actor : boss, Direction.UP)) return;
        WorldChangeLedger.place(level, pos, fire, FIRE_OWNER, Math.max(1, FIRE_LIFE.i()), null, 3);
    }

    private static void fireTrail(ServerLevel level, Mob boss) {
        long end = level.getGameTime() + Math.max(1, FIRE_TICKS.i());
        sound(level, boss, SoulsSounds.BOSS_FIRE_TRAIL.get(), 1.0f, 1.0f);
        // Fire resistance, so the boss can walk through the fire it leaves.
        boss.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, FIRE_TICKS.i() + 40, 0, false, false, true));
        // A speed boost as a multiplier of its total movement speed, removed when the trail ends.
        var speed = boss.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Remove first so a recast while the previous trail's bonus is still on replaces it
            // instead of adding the same id twice.
            speed.removeModifier(FIRE_SPEED_ID);
            speed.addTransientModifier(new AttributeModifier(FIRE_SPEED_ID,
                    FIRE_SPEED.d() - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        run(level, new Runner() {
            @Nullable BlockPos last = null;

            @Override
            public boolean tick(ServerLevel lvl) {
                if (!boss.isAlive() || boss.level() != lvl || lvl.getGameTime() >= end) {
                    var s = boss.getAttribute(Attributes.MOVEMENT_SPEED);
                    if (s != null) s.removeModifier(FIRE_SPEED_ID);
                    return false;
                }
                Vec3 c = boss.position();
                lvl.sendParticles(ParticleTypes.FLAME, c.x, c.y + 0.1, c.z, 2, boss.getBbWidth() * 0.3, 0.05, boss.getBbWidth() * 0.3, 0.01);

                // Fire goes into the block it just left, once it has moved on.
                BlockPos feet = boss.blockPosition();
                // The block is lit only after the boss has left it, never while it is standing
                // inside.
                if (last != null && !last.equals(feet)) placeFire(lvl, boss, last);
                last = feet;
                return true;
            }
        });
    }

    // ======== helpers ========

    /** A burst of the block the boss is treading, kicked up at `at`. Air reads as nothing. */
    private static void groundDust(ServerLevel level, Vec3 at, int count, double spread) {
        // Reads the block under the one containing `at`, which is the block being stood on.
        BlockState under = level.getBlockState(BlockPos.containing(at).below());
        if (under.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                at.x, at.y + 0.1, at.z, count, spread, 0.05, spread, 0.1);
    }
}
