/*
 * Implements a glass dart. On an entity hit it applies a harmful effect and stores a per-host
 * GlassState that holds a weak point. On a block hit it can shatter with particles and sound. The
 * server hurt hook onHurt builds a straight incoming line from the damage source (hitPath) and
 * tests whether it passes near the weak point from its front (HitPath.lands); if so, it multiplies
 * the damage and shatters the point. GlassState.tick refreshes visuals, counts down regrowth and
 * drops the state once the effect is gone. The static instance, set by the constructor, links the
 * static hooks and tick to the config values.
 */
package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Glass. Makes the hit target see-through and gives it a weak point. A strike
 * whose path reaches the weak point from its front takes the damage multiplier
 * and shatters the point; a new one regrows after a delay, a limited number of
 * times.
 */
public final class GlassDart extends DartBehavior {

    /**
     * Visual keys set and cleared through DartDataManager; the weak-point key carries the packed
     * point as its value, and the glass key is set to 1.
     */
    public static final String VISUAL_GLASS = "fwip:glass";
    public static final String VISUAL_WEAK_POINT = "fwip:glass_weak_point";
    /**
     * Used both to register the state codec and as the id returned by GlassState.stateId, so
     * lookups and saved data share it.
     */
    static final String STATE = "fwip:glass";

    /**
     * The last GlassDart constructed; each constructor call overwrites it. While it is null,
     * onHurt leaves damage unchanged, opacity() returns 0.5 and tick drops the state.
     */
    private static @Nullable GlassDart instance;

    /** Where the weak point sits on the host's body, as UVs packed into bytes. */
    public record WeakPoint(int part, int u, int v) {
        /**
         * random only produces 0 to 2; the switch in local and localNormal sends any value other
         * than HEAD or BODY to the back branch.
         */
        public static final int HEAD = 0, BODY = 1, BACK = 2;
        private static final double OUT = 0.04; // how far the point sits out from the body

        /**
         * Bit 0 is a presence flag, so a packed point is never 0, the codec's value for no point.
         * Part takes bits 1-2, u bits 8-15 and v bits 16-23. Example: BACK, u=24, v=100 gives 1 +
         * 4 + 6144 + 6553600 = 6559749.
         */
        public int pack() {
            return 1 | (part & 3) << 1 | (u & 0xFF) << 8 | (v & 0xFF) << 16;
        }
        public static @Nullable WeakPoint unpack(int x) {
            // Any value with bit 0 clear, including the codec default 0, means no point.
            if ((x & 1) == 0) {
                return null;
            }
            return new WeakPoint((x >> 1) & 3, (x >> 8) & 0xFF, (x >> 16) & 0xFF);
        }

        /** True for tall, upright bodies (height over 1.6 widths). */
        public static boolean upright(double width, double height) {
            // Example: width 0.6 and height 1.8 gives 1.8 > 0.96, which is upright; width 0.9 and
            // height 1.4 gives 1.4 > 1.44, which is not.
            return height > width * 1.6;
        }

        /**
         * The point in the target's local frame: origin at the feet,
         * +z the entity's forward.
         */
        public Vec3 local(double width, double height, double eyeHeight, float relHeadYaw, float headPitch) {
            // u and v are scaled to 0..1 and then mapped differently for each part.
            double fu = u / 255.0, fv = v / 255.0;
            double hw = width * 0.5;
            boolean up = upright(width, height);
            switch (part) {
                case HEAD -> {
                    // Head radius. Upright example: width 0.6 gives 0.252, which is inside the
                    // [0.15, 0.27] clamp.
                    double r = up
                        ? Mth.clamp(width * 0.42, 0.15, 0.27)
                        : Mth.clamp(Math.min(width, height) * 0.3, 0.12, 0.45);
                    // Upright heads sit above the feet at eye height, with the pivot 0.8r lower.
                    // Other heads sit half a width forward, with the pivot r behind the head
                    // center.
                    Vec3 center = up ? new Vec3(0, eyeHeight, 0) : new Vec3(0, eyeHeight, hw);
                    Vec3 pivot = up ? center.add(0, -r * 0.8, 0) : center.add(0, 0, -r);
                    // a spans -100 to +100 degrees around forward (+z) as fu goes from 0 to 1, and
                    // e runs from -10 to 60 degrees of elevation; fu=0.5 faces straight ahead.
                    double a = Math.toRadians((fu - 0.5) * 200.0);
                    double e = Math.toRadians(-10.0 + fv * 70.0);
                    double rr = r + OUT;
                    Vec3 onHead = new Vec3(rr * Math.sin(a) * Math.cos(e),
                        rr * Math.sin(e), rr * Math.cos(a) * Math.cos(e));
                    // The offset from the pivot is rotated by the head's yaw and pitch relative to
                    // the body, so the point follows head movement.
                    Vec3 fromPivot = center.subtract(pivot).add(onHead);
                    return pivot.add(rotate(fromPivot, relHeadYaw, headPitch));
                }
                case BODY -> {
                    if (up) {
                        // Upright torso: the height band is 47% to 70%, placed on an ellipse with
                        // semi-axes 0.40w (x) and 0.25w (z), up to 110 degrees either side of the
                        // front.
                        double y = height * (0.47 + 0.23 * fv);
                        double a = Math.toRadians((fu - 0.5) * 220.0);
                        return new Vec3((width * 0.40 + OUT) * Math.sin(a), y,
                            (width * 0.25 + OUT) * Math.cos(a));
                    }
                    // Low bodies: fu below 0.5 uses the +x flank and the rest the -x flank. Each
                    // half is remapped to 0..1 and then to -0.4w..+0.4w along z; for example,
                    // fu=0.75 gives along 0.
                    double side = fu < 0.5 ? 1 : -1;
                    double along = ((fu < 0.5 ? fu : fu - 0.5) * 2 - 0.5) * width * 0.8;
                    return new Vec3(side * (hw + OUT), height * (0.42 + 0.30 * fv), along);
                }
                default -> { // BACK
                    if (up) {
                        double y = height * (0.50 + 0.22 * fv);
                        // Centered at 180 degrees, directly behind, with 35 degrees either way.
                        double a = Math.toRadians(180.0 + (fu - 0.5) * 70.0);
                        return new Vec3((width * 0.40 + OUT) * Math.sin(a), y,
                            (width * 0.25 + OUT) * Math.cos(a));
                    }
                    // Non-upright backs sit on top of the body, spanning ±0.25w in x and from 0.1w
                    // to 0.4w toward the rear in z.
                    return new Vec3((fu - 0.5) * width * 0.5, height * 0.95 + OUT,
                        -width * (0.10 + 0.30 * fv));
                }
            }
        }

        /** Outward normal in the local frame — hit only from its front. */
        public Vec3 localNormal(double width, double height, float relHeadYaw, float headPitch) {
            // Uses the same angle mappings as local, so each normal matches its point; the head
            // normal is only rotated because pivot offsets do not change a direction.
            double fu = u / 255.0, fv = v / 255.0;
            boolean up = upright(width, height);
            switch (part) {
                case HEAD -> {
                    double a = Math.toRadians((fu - 0.5) * 200.0);
                    double e = Math.toRadians(-10.0 + fv * 70.0);
                    Vec3 n = new Vec3(Math.sin(a) * Math.cos(e),
                        Math.sin(e), Math.cos(a) * Math.cos(e));
                    return rotate(n, relHeadYaw, headPitch).normalize();
                }
                case BODY -> {
                    if (up) {
                        double a = Math.toRadians((fu - 0.5) * 220.0);
                        return new Vec3(Math.sin(a), 0, Math.cos(a));
                    }
                    // Same sign rule as the flank chosen in local.
                    return new Vec3(fu < 0.5 ? 1 : -1, 0, 0);
                }
                default -> {
                    if (up) {
                        double a = Math.toRadians(180.0 + (fu - 0.5) * 70.0);
                        return new Vec3(Math.sin(a), 0, Math.cos(a));
                    }
                    // The non-upright back point sits on top, so it faces straight up.
                    return new Vec3(0, 1, 0);
                }
            }
        }

        /** The point in world space. */
        public Vec3 world(LivingEntity e) {
            // Head yaw relative to the body, wrapped to -180..180, because local rotates the head
            // by this relative yaw and by pitch.
            float relYaw = Mth.wrapDegrees(e.getYHeadRot() - e.yBodyRot);
            return StuckDarts.toWorld(e,
                local(e.getBbWidth(), e.getBbHeight(), e.getEyeHeight(), relYaw, e.getXRot()));
        }

        /** The outward normal in world space. */
        public Vec3 worldNormal(LivingEntity e) {
            float relYaw = Mth.wrapDegrees(e.getYHeadRot() - e.yBodyRot);
            Vec3 n = localNormal(e.getBbWidth(), e.getBbHeight(), relYaw, e.getXRot());
            // The normal is passed through toWorld like a point, then the entity position is
            // subtracted so only a direction remains.
            return StuckDarts.toWorld(e, n).subtract(e.position());
        }

        /** Rotate like a PoseStack: pitch about X, then yaw about Y. */
        static Vec3 rotate(Vec3 p, float yawDeg, float pitchDeg) {
            // Pitch turns y and z about X first, then yaw turns x and the new z about Y. Example:
            // (0,0,1) with yaw 90 and pitch 0 becomes (-1,0,0).
            double pr = Math.toRadians(pitchDeg), yr = Math.toRadians(yawDeg);
            double y1 = p.y * Math.cos(pr) - p.z * Math.sin(pr);
            double z1 = p.y * Math.sin(pr) + p.z * Math.cos(pr);
            double x2 = p.x * Math.cos(yr) - z1 * Math.sin(yr);
            double z2 = p.x * Math.sin(yr) + z1 * Math.cos(yr);
            return new Vec3(x2, y1, z2);
        }

        /** A random weak point; players get the back, others avoid the last shattered part. */
        static WeakPoint random(RandomSource r, boolean player, int avoidPart) {
            int part;
            if (player) {
                part = BACK;
            } else {
                part = r.nextInt(3);
                // On a clash the part shifts by 1 or 2 mod 3, so it never equals avoidPart and the
                // other two are equally likely; avoidPart -1 never clashes. Example: part 2
                // avoiding 2 gives 0 or 1.
                if (part == avoidPart) {
                    part = (part + 1 + r.nextInt(2)) % 3;
                }
            }
            // u and v fall in 24..231, keeping points away from the ends of each angle or position
            // range.
            return new WeakPoint(part, 24 + r.nextInt(208), 24 + r.nextInt(208));
        }
    }

    /** Per-host weak point and regrowth state. */
    public static final class GlassState implements DartDataManager.TickingState {
        /**
         * A missing "point" reads as 0 and unpacks to null, and a missing "last_part" reads as -1,
         * which random never matches.
         */
        static final MapCodec<GlassState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("point", 0)
                .forGetter(s -> s.point == null ? 0 : s.point.pack()),
            Codec.INT.optionalFieldOf("next_in", 0).forGetter(s -> s.nextIn),
            Codec.INT.optionalFieldOf("remaining", 0).forGetter(s -> s.remaining),
            Codec.INT.optionalFieldOf("last_part", -1).forGetter(s -> s.lastPart))
            .apply(i, (packed, nextIn, remaining, lastPart) ->
                new GlassState(WeakPoint.unpack(packed), nextIn, remaining, lastPart)));

        /**
         * Null after a shatter, both while regrowing and once regrowths run out.
         */
        @Nullable WeakPoint point;
        /** >0 while regrowing, then the weak point reappears. */
        int nextIn;
        /** Regrowths left; reset when hit again. */
        int remaining;
        /** The part that just shattered, so the next lands elsewhere. */
        int lastPart;

        GlassState(@Nullable WeakPoint point, int nextIn, int remaining, int lastPart) {
            this.point = point;
            this.nextIn = nextIn;
            this.remaining = remaining;
            this.lastPart = lastPart;
        }

        public @Nullable WeakPoint point() {
            return point;
        }

        @Override public String stateId() {
            return STATE;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // Without a dart or the effect, visuals are cleared and false is returned so the state
            // is dropped.
            GlassDart d = instance;
            if (d == null || !host.hasEffect(d.effectHolder())) {
                DartDataManager.clearVisual(host, VISUAL_GLASS);
                DartDataManager.clearVisual(host, VISUAL_WEAK_POINT);
                return false; // effect gone, drop the state
            }
            // Re-applied every tick so a changed seeThrough setting reaches existing hosts.
            if (d.seeThrough.on()) {
                DartDataManager.setVisual(host, VISUAL_GLASS, 1);
            } else {
                DartDataManager.clearVisual(host, VISUAL_GLASS);
            }
            // Counts down only while no point exists, and nextIn 0 means nothing is pending. The
            // pre-decrement makes nextIn=1 regrow on this tick, so a delay of 40 regrows on the
            // 40th tick after the shatter.
            if (point == null && nextIn > 0 && --nextIn == 0) {
                point = WeakPoint.random(FwipRandom.get(level),
                    host instanceof Player && d.playerBack.on(), lastPart);
                level.playSound(null, host.getX(), host.getY() + host.getBbHeight() * 0.6,
                    host.getZ(), FwipSounds.GLASS_WEAK_POINT.get(), SoundSource.NEUTRAL, 0.25f, 1.9f);
            }
            // Keeps the weak-point visual in step with point on every tick.
            if (point != null) {
                DartDataManager.setVisual(host, VISUAL_WEAK_POINT, point.pack());
            } else {
                DartDataManager.clearVisual(host, VISUAL_WEAK_POINT);
            }
            return true;
        }
    }

    /**
     * duration defaults to 200 ticks, opacity is limited to 0.05..1, and newWeakPoints to 0..64;
     * these values are read live through instance.
     */
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Bool seeThrough = onMob.bool("seeThrough", true);
    private final ConfigValue.Dbl opacity = onMob.number("opacity", 0.5, 0.05, 1.0, ConfigValue.Unit.PERCENT);
    private final ConfigSpec.Builder weak = cfg.section("weak_point");
    private final ConfigValue.Dbl hitRadius = weak.blocks("weakPointRadius", 0.4);
    private final ConfigValue.Dbl multiplier = weak.multiplier("weakPointDamageMultiplier", 2.0);
    private final ConfigValue.Int respawnDelay = weak.ticks("newWeakPointDelay", 40);
    private final ConfigValue.Int respawns = weak.integer("newWeakPoints", 3, 0, 64);
    private final ConfigValue.Bool playerBack = cfg.section("players").bool("playerWeakPointOnBack", true);
    private final ConfigValue.Bool shatters = cfg.section("on_block").bool("shattersOnBlock", true);

    public GlassDart() {
        super(DartTypes.GLASS);
        registerEffect(MobEffectCategory.HARMFUL, 0xCFEEF5);
        // Publishes this dart for the static hooks and the state tick before registering the codec
        // and the hurt hook.
        instance = this;
        DartStates.register(STATE, GlassState.CODEC);
        FwipServerHooks.onHurt(GlassDart::onHurt);
    }

    /** Glass opacity from the config; 0.5 before the dart is created. */
    public static float opacity() {
        GlassDart d = instance;
        return d == null ? 0.5f : d.opacity.f();
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets get neither effect nor state.
        if (!t.isAlive()) {
            return;
        }
        // Always a single stack; the configured duration is passed through hit.duration.
        applyEffect(t, hit.shooter(), hit.duration(duration.i()), 1);
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Amplifier 0; the stacks argument is not used.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        GlassState st = DartDataManager.state(target, STATE, GlassState.class);
        RandomSource r = FwipRandom.get(target.level());
        boolean player = target instanceof Player && playerBack.on();
        // A new host gets a fresh point, no pending regrowth, the full regrowth count and no part
        // to avoid.
        if (st == null) {
            st = new GlassState(WeakPoint.random(r, player, -1), 0, respawns.i(), -1);
            DartDataManager.putState(target, st);
        } else {
            // Re-hitting refills the regrowth count; an existing point is kept, and a missing one
            // is recreated at once, away from the last part, cancelling the countdown.
            st.remaining = respawns.i();
            if (st.point == null) {
                st.point = WeakPoint.random(r, player, st.lastPart);
                st.nextIn = 0;
            }
        }
        if (seeThrough.on()) {
            DartDataManager.setVisual(target, VISUAL_GLASS, 1);
        }
        // st.point is non-null on both branches above.
        DartDataManager.setVisual(target, VISUAL_WEAK_POINT, st.point.pack());
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // With shattering off, the dart sticks like other darts.
        if (!shatters.on()) {
            return BlockOutcome.STICK;
        }
        Vec3 p = hit.location();
        // Twelve glass-block particles at the impact point.
        hit.level().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
            p.x, p.y, p.z, 12, 0.08, 0.08, 0.08, 0.1);
        hit.level().playSound(null, p.x, p.y, p.z, FwipSounds.GLASS_WEAK_POINT.get(),
            SoundSource.NEUTRAL, 0.7f, 1.4f);
        return BlockOutcome.BREAK;
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // Removes the state and both visuals before the superclass cleanup.
        DartDataManager.removeState(target, STATE);
        DartDataManager.clearVisual(target, VISUAL_GLASS);
        DartDataManager.clearVisual(target, VISUAL_WEAK_POINT);
        super.clearEffect(target);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        // The same cleanup as clearEffect, but without calling super.
        DartDataManager.removeState(entity, STATE);
        DartDataManager.clearVisual(entity, VISUAL_GLASS);
        DartDataManager.clearVisual(entity, VISUAL_WEAK_POINT);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState());
    }

    /**
     * Multiplies damage to a glassed target when the hit's path reaches its
     * weak point from the front, shattering the point.
     */
    private static float onHurt(LivingEntity target, DamageSource source, float amount) {
        GlassDart d = instance;
        // Non-positive damage and non-server levels leave the amount unchanged.
        if (d == null || amount <= 0 || !(target.level() instanceof ServerLevel level)) {
            return amount;
        }
        Holder<MobEffect> eff = d.effectHolder();
        if (eff == null || !target.hasEffect(eff)) {
            return amount;
        }
        GlassState st = DartDataManager.state(target, STATE, GlassState.class);
        // No state, or a shattered or regrowing point, means no bonus.
        if (st == null || st.point == null) {
            return amount;
        }
        var path = hitPath(target, source);
        // Both the point and its normal are computed from the target's current pose.
        if (path.isEmpty() || !path.get().lands(st.point.world(target),
                st.point.worldNormal(target), d.hitRadius.d())) {
            return amount;
        }
        Vec3 wp = st.point.world(target);
        d.shatter(level, target, st, wp);
        // Example: 6 damage with the default multiplier 2.0 returns 12.
        return (float) (amount * d.multiplier.d());
    }

    private void shatter(ServerLevel level, LivingEntity target, GlassState st, Vec3 at) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
            at.x, at.y, at.z, 16, 0.1, 0.1, 0.1, 0.15);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.2);
        level.playSound(null, at.x, at.y, at.z, FwipSounds.GLASS_WEAK_POINT.get(),
            SoundSource.NEUTRAL, 1.0f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        // Recorded so the next random point avoids this part.
        st.lastPart = st.point.part();
        st.point = null;
        // With remaining at 3, three more points regrow; the fourth shatter sets nextIn 0, and no
        // point returns until applyEffect refills the count. The max(1, ...) keeps a configured
        // delay of 0 usable, because tick only counts while nextIn > 0.
        if (st.remaining > 0) {
            st.remaining--;
            st.nextIn = Math.max(1, respawnDelay.i());
        } else {
            st.nextIn = 0;
        }
        // Cleared at once instead of waiting for the next tick.
        DartDataManager.clearVisual(target, VISUAL_WEAK_POINT);
    }

    /**
     * The straight incoming line: where it enters the hitbox, a point further
     * along it inside the body, and the travel direction for the front test.
     */
    record HitPath(Vec3 entry, Vec3 inner, Vec3 dir) {

        /** Does the path pass within {@code radius} of the point, front-on? */
        boolean lands(Vec3 point, Vec3 normal, double radius) {
            // For unit vectors, a front-on hit has dir opposing normal. A dot above 0.35, meaning
            // an angle under about 69.5 degrees between travel and normal, is a hit from behind or
            // a grazing hit, and is rejected.
            if (normal.dot(dir) > 0.35) {
                return false;
            }
            // Finds the closest point on the entry-to-inner segment, with t clamped to 0..1; a
            // near-zero segment uses the entry. Example: entry (0,1,0), inner (0,1,1), point
            // (0.3,1,0.5) gives t=0.5, distance² 0.09 ≤ 0.16 at radius 0.4, so the hit lands.
            Vec3 ab = inner.subtract(entry);
            double len = ab.lengthSqr();
            double t = len < 1.0e-9 ? 0 : Mth.clamp(
                point.subtract(entry).dot(ab) / len, 0, 1);
            return entry.add(ab.scale(t)).distanceToSqr(point) <= radius * radius;
        }
    }

    /**
     * The incoming line through the hitbox, taken from the direct projectile's
     * motion or the direct living attacker's view. Empty when there is no
     * usable direction.
     */
    public static Optional<HitPath> hitPath(LivingEntity target, DamageSource source) {
        Entity direct = source.getDirectEntity();
        // A hit needs a separate direct entity to supply a direction.
        if (direct == null || direct == target) {
            return Optional.empty();
        }
        AABB box = target.getBoundingBox();
        Vec3 dir, from;
        if (direct instanceof Projectile p) {
            dir = p.getDeltaMovement();
            // A nearly motionless projectile is aimed from its position at the box center instead.
            if (dir.lengthSqr() < 1.0e-7) {
                dir = box.getCenter().subtract(p.position());
            }
            // Step back one block so the box crossing is found even if the
            // projectile has already moved into or past the box.
            from = p.position().subtract(dir.normalize().scale(1.0));
        } else if (direct instanceof LivingEntity attacker) {
            // Melee and other direct living attackers use their eye position and view direction.
            from = attacker.getEyePosition();
            dir = attacker.getViewVector(1.0f);
        } else {
            return Optional.empty();
        }
        if (dir.lengthSqr() < 1.0e-9) {
            return Optional.empty();
        }
        Vec3 d = dir.normalize();
        Vec3 entry;
        if (box.contains(from)) {
            // The line starts inside the box.
            entry = from;
        } else {
            // A length long enough to cross the whole box from the start point.
            double reach = from.distanceTo(box.getCenter()) + box.getSize() * 2 + 2;
            entry = box.clip(from, from.add(d.scale(reach)))
                .orElseGet(() -> clamp(box, closestOnLine(from, d, box.getCenter())));
        }
        double hx = d.x;
        double hz = d.z;
        // h2 is the squared horizontal part of the unit direction; values of 0.05 or less, steeper
        // than about 77 degrees from horizontal, count as near-vertical.
        double h2 = hx * hx + hz * hz;
        double t;
        if (h2 > 0.05) {
            // t is where the line's horizontal projection passes closest to the target's feet
            // axis. Example: entry 0.3 east of it with d=(-1,0,0) gives t=0.3.
            t = ((target.getX() - entry.x) * hx + (target.getZ() - entry.z) * hz) / h2;
        } else {
            // Near-vertical: go as far as the point closest to the box center.
            t = box.getCenter().subtract(entry).dot(d);
        }
        // Negative t is clamped, so inner never lies behind the entry.
        Vec3 inner = entry.add(d.scale(Math.max(0, t)));
        return Optional.of(new HitPath(entry, inner, d));
    }

    private static Vec3 closestOnLine(Vec3 o, Vec3 d, Vec3 p) {
        // Clamped at 0, so the result never lies behind the origin along d.
        double t = Math.max(0, p.subtract(o).dot(d));
        return o.add(d.scale(t));
    }

    private static Vec3 clamp(AABB b, Vec3 p) {
        // Moves each coordinate into the box bounds.
        return new Vec3(Mth.clamp(p.x, b.minX, b.maxX),
            Mth.clamp(p.y, b.minY, b.maxY),
            Mth.clamp(p.z, b.minZ, b.maxZ));
    }
}
