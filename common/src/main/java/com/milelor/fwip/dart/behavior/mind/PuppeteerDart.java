/*
 * Lets a player steer a hit creature toward the point they are aiming at. A hit stores a State on
 * the target holding the shooter's UUID, their selected hotbar slot and the aimed point, then
 * applies the effect. Each tick, effectTick checks the shooter rules and removes the effect when
 * any rule fails. Every updateInterval ticks it stores a freshly aimed point. Mobs get a Program
 * that reads the stored point on every call to walk toward it and look at it. Players are pushed
 * through an fx call instead. effectEnded removes the state, the visual and the program.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Puts the hit creature on strings held by the shooting player. A mob walks (straight or
 * pathfinding, per {@code walkMode}) to the point the shooter is looking at and looks there too,
 * optionally ignoring all targets. A player is pushed horizontally toward that point instead.
 *
 * <p>The string lasts while the shooter is alive, in the same level and within range, and (if
 * configured) keeps holding a blowgun in the same hotbar slot; otherwise the effect ends.
 */
public final class PuppeteerDart extends DartBehavior {

    public enum Walk { STRAIGHT, PATHFIND }

    /**
     * The State is registered with DartStates under STATE so its codec can save it. effectTick
     * replaces the whole record whenever the point changes.
     */
    public record State(UUID shooter, int slot, Vec3 point) implements DartState {
        public static final MapCodec<State> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                MindUtil.UUID_CODEC.fieldOf("shooter").forGetter(State::shooter),
                Codec.INT.fieldOf("slot").forGetter(State::slot),
                Vec3.CODEC.fieldOf("point").forGetter(State::point)
        ).apply(i, State::new));

        @Override public String stateId() { return STATE; }
    }

    public static final String VISUAL = "fwip:puppeteer";
    public static final Identifier FX_PUSH = Fwip.id("puppeteer_push");
    private static final String PROGRAM = "fwip:puppeteer";
    private static final String STATE = "fwip:mind/puppeteer";

    // ── mob ───────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob
            .ticks("duration", 100);
    private final ConfigValue.Dbl ray = onMob
            .blocks("rayRange", 32.0);
    private final ConfigValue.Int updateTicks = onMob
            .integer("updateInterval", 5, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl walkSpeed = onMob
            .multiplier("walkSpeed", 1.0);
    private final ConfigValue.Choice<Walk> walk = onMob
            .choice("walkMode", Walk.class, Walk.STRAIGHT);
    private final ConfigValue.Bool ignoresTarget = onMob
            .bool("ignoresTarget", true);

    // ── rules ─────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder shooterRules = cfg.section("shooter");
    private final ConfigValue.Dbl maxDistance = shooterRules
            .blocks("maxShooterDistance", 32.0);
    private final ConfigValue.Bool needsBlowgun = shooterRules
            .bool("needsBlowgun", true);
    private final ConfigValue.Bool endsOnSwitch = shooterRules
            .bool("endsOnItemSwitch", true);

    private final ConfigValue.Bool stringSound = cfg.section("feedback").bool("stringSound", true);

    // ── player ────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players
            .ticks("playerDuration", 50);
    private final ConfigValue.Dbl playerPush = players
            .number("playerPush", 0.05, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);

    public PuppeteerDart() {
        super(DartTypes.PUPPETEER);
        registerEffect(MobEffectCategory.HARMFUL, 0xE0B43A);
        DartStates.register(STATE, State.CODEC);
    }

    @Override
    public void onHitEntity(final DartHit hit) {
        final LivingEntity t = hit.target();
        // Only a player shooter can hold the string; any other shooter does nothing.
        if (!t.isAlive() || !(hit.shooter() instanceof Player shooter)) return;
        final int d = (t instanceof Player) ? playerDuration.i() : hit.duration(duration.i());
        start(t, shooter, d);
        if (stringSound.on()) {
            hit.level().playSound(null, t.getX(), t.getY(), t.getZ(),
                    FwipSounds.PUPPETEER_STRING.get(), SoundSource.PLAYERS, 0.9f,
                    1.0f + FwipRandom.get(hit.level()).nextFloat() * 0.2f);
        }
    }

    private void start(final LivingEntity t, final Player shooter, final int ticks) {
        // The slot recorded here is what endsOnItemSwitch later compares against.
        DartDataManager.putState(t, new State(shooter.getUUID(),
                shooter.getInventory().getSelectedSlot(),
                MindUtil.lookPoint(shooter, ray.d())));
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        // The visual carries the shooter's entity id plus one. effectTick sets the same value
        // again on each tick.
        DartDataManager.setVisual(t, VISUAL, shooter.getId() + 1);
    }

    /**
     * This must be true because the shooter checks and movement run on every tick.
     */
    @Override public boolean effectTicksEvery(final int tickCount, final int amplifier) { return true; }

    @Override
    public void effectTick(final ServerLevel level, final LivingEntity e, final int amplifier) {
        final State st = DartDataManager.state(e, STATE, State.class);
        final Player shooter = st == null ? null : MindUtil.player(level, st.shooter());
        // Distance is compared in squared form. For example, a maxShooterDistance of 32 allows up
        // to 1024. The blowgun and slot checks apply only when their settings are on.
        if (st == null || shooter == null || !shooter.isAlive() || shooter.level() != level
                || shooter.distanceToSqr(e) > maxDistance.d() * maxDistance.d()
                || (needsBlowgun.on() && !MindUtil.holdsBlowgun(shooter))
                || (endsOnSwitch.on() && shooter.getInventory().getSelectedSlot() != st.slot())) {
            e.removeEffect(effectHolder());
            return;
        }
        DartDataManager.setVisual(e, VISUAL, shooter.getId() + 1);
        Vec3 point = st.point();
        // Math.max guards against a zero modulus. With an interval of 5, the aim is re-sampled on
        // every fifth tick of the target's tickCount, and the stored point is reused in between.
        if (e.tickCount % Math.max(1, updateTicks.i()) == 0) {
            point = MindUtil.lookPoint(shooter, ray.d());
            DartDataManager.putState(e, new State(st.shooter(), st.slot(), point));
        }
        if (e instanceof ServerPlayer p) {
            // Push the player horizontally toward the aimed point, the same point mobs walk to.
            Vec3 dir = point.subtract(p.position());
            // Dropping the vertical part keeps the push horizontal.
            dir = new Vec3(dir.x, 0, dir.z);
            // A squared length of 0.25 means 0.5 blocks horizontally. Closer than that, the player
            // is not pushed.
            if (dir.lengthSqr() > 0.25) {
                // The push has length playerPush in blocks per tick, no matter how far away the
                // point is.
                final Vec3 push = dir.normalize().scale(playerPush.d());
                MindUtil.fxTo(p, FX_PUSH, p.getId(), shooter.getId(), point, push, 0);
            }
        } else if (e instanceof Mob mob && !(MindAi.get(mob, PROGRAM) instanceof Program)) {
            MindAi.set(mob, PROGRAM, new Program(mob));
        }
    }

    @Override
    public void effectEnded(final ServerLevel level, final LivingEntity e) {
        DartDataManager.removeState(e, STATE);
        DartDataManager.clearVisual(e, VISUAL);
        if (e instanceof Mob mob) {
            MindAi.clear(mob, PROGRAM);
            // Stopping navigation keeps the mob from continuing toward the last point after it is
            // released.
            mob.getNavigation().stop();
        }
    }

    private final class Program implements MindAi.Program {
        private final Mob mob;
        Program(final Mob mob) { this.mob = mob; }

        @Override
        public int priority() { return MindAi.P_PUPPETEER; }

        @Override
        public MindAi.@Nullable Move move(final Mob m) {
            // The state is read fresh on each call, so the mob follows the point effectTick keeps
            // updating.
            final State st = DartDataManager.state(mob, STATE, State.class);
            if (st == null) return null;
            final Vec3 p = st.point();
            // arrived within a step? then stand.
            if (mob.position().distanceToSqr(p.x, mob.getY(), p.z) < 0.35) {
                return MindAi.Move.stand();
            }
            return walk.get() == Walk.PATHFIND
                    ? MindAi.Move.path(p, walkSpeed.d())
                    : MindAi.Move.direct(p, walkSpeed.d());
        }

        @Override
        public @Nullable Vec3 look(final Mob m) {
            final State st = DartDataManager.state(mob, STATE, State.class);
            // The marionette's eyes go where its feet go, at the aimed point at eye height.
            return st == null ? null : st.point().add(0, mob.getEyeHeight(), 0);
        }

        @Override
        public boolean blocksAllTargets(final Mob m) { return ignoresTarget.on(); }
    }

    /** Where the string is currently pulling the creature — null if none. */
    public static @Nullable Vec3 pointOf(final LivingEntity e) {
        final State st = DartDataManager.state(e, STATE, State.class);
        return st == null ? null : st.point();
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return MindParticles.PUPPETEER_STRING.get(); }

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(final LivingEntity target, final @Nullable Entity shooter,
                            final int ticks, final int stacks) {
        // Without a player shooter there is no string, so nothing is applied.
        if (shooter instanceof Player p) start(target, p, ticks);
    }
}
