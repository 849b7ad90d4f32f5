package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Turns a hit entity's head to follow the shooter's view direction.
 *
 * <ul>
 *   <li><b>Mobs</b> have their head driven towards the shooter's view each tick, at most
 *       {@code maxTurnPerTick} degrees per tick. A walking mob keeps its body on its movement
 *       yaw; otherwise the body stays where it was.</li>
 *   <li><b>Players</b> are not rotated here; the shooter's view is sent to them as visuals.</li>
 * </ul>
 *
 * <p>A turned {@link Mob} also carries a {@link MindAi} {@code Program} (priority 19) that blocks
 * targets outside its head's view cone, and projectiles it fires are re-aimed along its head's
 * look direction.</p>
 *
 * <p>The effect ends once the shooter is gone or farther away than {@code maxShooterDistance}.</p>
 */
public final class HeadTurnerDart extends DartBehavior {

    /** Visual flag set while a mob's head is being driven. */
    public static final String VISUAL = "fwip:head_turner";
    /** The mob's body yaw in degrees, ×10. */
    public static final String VISUAL_BODY = "fwip:head_turner_body";
    /** The shooter's view yaw in degrees, ×10, sent for a turned player. */
    public static final String VISUAL_VIEW_YAW = "fwip:head_turner_view_yaw";
    /**
     * The shooter's view pitch in degrees, ×10, sent for a turned player; unlike the yaw it is not
     * wrapped.
     */
    public static final String VISUAL_VIEW_PITCH = "fwip:head_turner_view_pitch";

    /**
     * Key for the stored State, registered with its codec in the constructor and read back each
     * tick.
     */
    private static final String STATE = "fwip:mind/head_turner";
    /**
     * Key under which the sight-limiting Program is added to and cleared from MindAi.
     */
    private static final String PROGRAM = "fwip:head_turner";

    /** The registered instance, used by the static hooks. */
    private static HeadTurnerDart instance;

    /** Entities whose heads are currently being driven. */
    private static final Set<LivingEntity> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Dbl maxTurn = onMob.number("maxTurnPerTick", 30.0, 0, 360, ConfigValue.Unit.DEGREES);
    private final ConfigValue.Dbl maxDistance = onMob.blocks("maxShooterDistance", 32.0);
    private final ConfigValue.Bool limitsSight = onMob.bool("limitsSight", true);
    private final ConfigValue.Dbl viewCone = onMob.number("viewConeHalfAngle", 60.0, 1, 180, ConfigValue.Unit.DEGREES);
    private final ConfigValue.Bool reaims = onMob.bool("reaimsProjectiles", true);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Bool creaks = fx.bool("creaks", true);
    /** Nothing creaks while the head is perched on the target — only the swing into place. */
    private final ConfigValue.Dbl creakTurn = fx.number("creakTurnDegrees", 20.0, 0, 360, ConfigValue.Unit.DEGREES);
    private final ConfigValue.Int swivelInterval = fx.integer("swivelParticleInterval", 10, 1, 200,
            ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 60);
    public final ConfigValue.Dbl playerDrift = players.number("playerDriftPerTick", 1, 0, 360, ConfigValue.Unit.DEGREES);

    public HeadTurnerDart() {
        super(DartTypes.HEAD_TURNER);
        registerEffect(MobEffectCategory.HARMFUL, 0xE07B1A);
        DartStates.register(STATE, State.CODEC);
        // The static hooks and queries go through this; postTick and outsideView do nothing while
        // it is unset.
        instance = this;

        FwipServerHooks.onLevelTick(HeadTurnerDart::postTick);
        FwipServerHooks.onEntityLeave((e, l) -> {
            // Unloaded or removed entities leave the set here; effectTick puts one back if it
            // returns with its state.
            if (e instanceof LivingEntity le) ACTIVE.remove(le);
        });
        FwipServerHooks.onServerStopped(s -> ACTIVE.clear());

        // Re-aim projectiles fired by a turned mob along its head's look direction. Shulker
        // bullets are left alone.
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            // Only freshly spawned projectiles are re-aimed, not ones loaded from disk. The
            // empty-set check is a cheap exit before the type tests. The hook never vetoes the
            // join.
            if (!fromDisk && !level.isClientSide() && !ACTIVE.isEmpty()
                    && entity instanceof Projectile p && !(p instanceof ShulkerBullet)
                    && p.getOwner() instanceof Mob owner && ACTIVE.contains(owner) && reaims.on()) {
                reaim(p, owner);
            }
            return true;
        });
    }

    /** Whether this entity's head is currently being driven. */
    public static boolean isTurned(LivingEntity e) {
        return ACTIVE.contains(e);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int duration, int amplifier) {
        // With no shooter, or a self-hit, there is no view to follow.
        if (shooter == null || shooter == target) return;
        start(target, shooter, duration);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive() || hit.shooter() == null || hit.shooter() == t) return;
        // Players get their own duration.
        int d = t instanceof Player ? playerDuration.i() : hit.duration(duration.i());
        start(t, hit.shooter(), d);
    }

    /** Records {@code t}'s current rotation and starts the effect. */
    private void start(LivingEntity t, Entity shooter, int ticks) {
        // The head starts from its current rotation, so the first tick steps from where it is now
        // rather than snapping.
        DartDataManager.putState(t, new State(shooter.getUUID(), t.getYHeadRot(), t.getXRot(), t.yBodyRot));
        ACTIVE.add(t);
        // The effect's duration bounds the turning; postTick drops the entity once the effect is
        // gone.
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);

        if (t.level() instanceof ServerLevel sl && creaks.on()) {
            sl.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.HEAD_TURNER_CREAK.get(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.9f, 1f);
        }
    }

    private static void postTick(ServerLevel level) {
        if (ACTIVE.isEmpty() || instance == null) return;

        // Iterate a copy, because turn() and the removals below change ACTIVE during the loop.
        for (LivingEntity e : new java.util.ArrayList<>(ACTIVE)) {
            // The hook fires once per level, and the shooter lookup only sees this level's
            // entities.
            if (e.level() != level) continue;
            if (e.isRemoved() || !e.isAlive() || !e.hasEffect(instance.effectHolder())) {
                ACTIVE.remove(e);
                continue;
            }
            instance.turn(level, e);
        }
    }

    /** Drives one entity's head towards the shooter's view for this tick. */
    private void turn(ServerLevel level, LivingEntity e) {
        State st = DartDataManager.state(e, STATE, State.class);
        Entity shooter = st == null ? null : level.getEntity(st.shooter());
        // Squared distances are compared, e.g. a 32-block limit means 1024.
        if (st == null || shooter == null || !shooter.isAlive()
                || shooter.distanceToSqr(e) > maxDistance.d() * maxDistance.d()) {
            // Shooter gone or out of range: end the effect.
            e.removeEffect(effectHolder());
            ACTIVE.remove(e);
            return;
        }

        // Follow the shooter's view direction, not their position.
        float wantYaw = shooter.getYHeadRot();
        float wantPitch = shooter.getXRot();

        // Players are not rotated here; the wanted view is sent as visuals, ×10.
        if (e instanceof Player p) {
            // The yaw is wrapped into [-180, 180) before scaling, e.g. 45.37° is sent as 454.
            DartDataManager.setVisual(p, VISUAL_VIEW_YAW, Math.round(Mth.wrapDegrees(wantYaw) * 10));
            DartDataManager.setVisual(p, VISUAL_VIEW_PITCH, Math.round(wantPitch * 10));
            return;
        }
        float max = (float) maxTurn.d();
        // The head approaches the wanted rotation by at most `max` degrees per tick.
        float yaw = MindUtil.approachDegrees(st.headYaw(), wantYaw, max);
        float pitch = Mth.clamp(MindUtil.approachDegrees(st.headPitch(), wantPitch, max), -90, 90);
        // The wrapped difference is the real step taken this tick: going from 170° to -170° counts
        // as 20°, not 340°.
        float turned = Math.abs(Mth.wrapDegrees(yaw - st.headYaw()));

        // A mob that is actually walking keeps its body on its movement yaw; otherwise the body
        // stays where it was. Horizontal motion only.
        double vx = e.getX() - e.xo;
        double vz = e.getZ() - e.zo;
        // Below 5e-4 blocks per tick of horizontal movement, compared squared, the mob counts as
        // standing still.
        boolean walking = vx * vx + vz * vz > 5e-4 * 5e-4
                && e instanceof Mob m && !m.isNoAi()
                && (m.getNavigation().isInProgress() || m.getMoveControl().hasWanted());
        float body = walking ? e.getYRot() : st.bodyYaw();

        e.setYBodyRot(body);
        // The previous-tick body yaw is set as well, so the body is not interpolated from the old
        // rotation.
        e.yBodyRotO = body;
        e.setYHeadRot(yaw);
        e.setXRot(pitch);
        // The next tick steps from the rotation stored here.
        DartDataManager.putState(e, new State(st.shooter(), yaw, pitch, body));
        DartDataManager.setVisual(e, VISUAL, 1);
        // The body can turn apart from the head, so the renderer is given its yaw too.
        DartDataManager.setVisual(e, VISUAL_BODY, Math.round(Mth.wrapDegrees(body) * 10));

        // A creak plays at most once every 6 ticks, and only while the head is still swinging by
        // creakTurn or more.
        if (creaks.on() && turned >= creakTurn.d() && e.tickCount % 6 == 0) {
            level.playSound(null, e.getX(), e.getEyeY(), e.getZ(), FwipSounds.HEAD_TURNER_CREAK.get(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.5f, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
        }

        // Swivel particles every `swivelInterval` ticks.
        if (e.tickCount % Math.max(1, swivelInterval.i()) == 0) {
            level.sendParticles(MindParticles.HEAD_TURNER_SWIVEL.get(), e.getX(), e.getEyeY() + 0.25,
                    e.getZ(), 1, 0.15, 0.05, 0.15, 0d);
        }

        // The program keeps the mob from targeting what its head can't see.
        if (e instanceof Mob mob && !MindAi.has(mob, PROGRAM)) MindAi.set(mob, PROGRAM, new Program());
    }

    /** Look direction from the head yaw and pitch. */
    public static Vec3 headLook(LivingEntity e) {
        return Vec3.directionFromRotation(e.getXRot(), e.getYHeadRot());
    }

    /**
     * Whether {@code target} lies outside the view cone of a turned {@code mob}'s head. Always
     * {@code false} when the mob isn't turned or {@code limitsSight} is off.
     */
    public static boolean outsideView(Mob mob, Entity target) {
        if (ACTIVE.isEmpty() || instance == null || !ACTIVE.contains(mob)
                || !instance.limitsSight.on()) return false;
        Vec3 to = target.getBoundingBox().getCenter().subtract(mob.getEyePosition());
        // A target at the mob's eye position has no direction and counts as visible.
        if (to.lengthSqr() < 1e-6) return false;
        double cos = headLook(mob).dot(to.normalize());
        // An angle beyond the half-angle means a smaller cosine, e.g. 60° gives 0.5. At 180°
        // nothing is outside.
        return cos < Math.cos(Math.toRadians(instance.viewCone.d()));
    }

    private static final class Program implements MindAi.Program {
        @Override
        public int priority() {
            return 19;
        }

        @Override
        public boolean blocksTarget(Mob mob, LivingEntity target) {
            return outsideView(mob, target);
        }
    }

    @Override
    public boolean effectTicksEvery(int tick, int amplifier) {
        // Every tick, so effectTick can put a dropped entity back into ACTIVE promptly.
        return true;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Re-adopt an entity that still has state but is missing from the active set.
        if (!ACTIVE.contains(e) && DartDataManager.state(e, STATE, State.class) != null) ACTIVE.add(e);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Drop the state, the visuals and the AI program, or the program keeps refusing targets.
        ACTIVE.remove(e);
        DartDataManager.removeState(e, STATE);
        DartDataManager.clearVisual(e, VISUAL);
        DartDataManager.clearVisual(e, VISUAL_BODY);
        DartDataManager.clearVisual(e, VISUAL_VIEW_YAW);
        DartDataManager.clearVisual(e, VISUAL_VIEW_PITCH);
        if (e instanceof Mob mob) MindAi.clear(mob, PROGRAM);
    }

    /** The stored body yaw while turned, else the entity's own. */
    public static float bodyYaw(LivingEntity e) {
        State st = DartDataManager.state(e, STATE, State.class);
        return st == null ? e.yBodyRot : st.bodyYaw();
    }

    /** The stored head yaw while turned, else the entity's own. */
    public static float headYaw(LivingEntity e) {
        State st = DartDataManager.state(e, STATE, State.class);
        return st == null ? e.getYHeadRot() : st.headYaw();
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MindParticles.HEAD_TURNER_SWIVEL.get();
    }

    /** The shooter and the last driven head and body rotation. */
    public record State(UUID shooter, float headYaw, float headPitch, float bodyYaw) implements DartState {
        public static final MapCodec<State> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                MindUtil.UUID_CODEC.fieldOf("shooter").forGetter(State::shooter),
                Codec.FLOAT.fieldOf("head_yaw").forGetter(State::headYaw),
                Codec.FLOAT.fieldOf("head_pitch").forGetter(State::headPitch),
                Codec.FLOAT.fieldOf("body_yaw").forGetter(State::bodyYaw)).apply(i, State::new));

        @Override
        public String stateId() {
            return STATE;
        }
    }

    /** Re-fires {@code p} along the owner's head direction at its current speed. */
    private static void reaim(Projectile p, Mob owner) {
        // The projectile keeps its speed and only changes direction. An almost motionless one has
        // no direction worth keeping and is left as it is.
        double speed = p.getDeltaMovement().length();
        if (speed < 1e-4) return;
        Vec3 dir = headLook(owner);
        // Zero inaccuracy, so the projectile flies exactly along the head's look direction.
        p.shoot(dir.x, dir.y, dir.z, (float) speed, 0f);
    }
}
