/*
 * Implements a dart behavior that, on hitting a living target, gives it a neutral effect and
 * stores a pending swap state that records the shooter as partner, an absolute fire time and the
 * wait length. On each tick the stored state draws a particle swirl around both actors that
 * shrinks and speeds up; once game time reaches the fire time, it removes the effect and runs the
 * swap. The swap checks the partner, fits each destination near the other's old position, runs the
 * teleport permission checks, then moves both and plays bursts and sounds. Any failure ends in
 * smoke fizzles. Ending or clearing the effect drops the state, and trigger fires it early.
 */
package com.milelor.fwip.dart.behavior.movement;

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
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Swap — a short swirling charge, then the target and its partner trade places at
 * fitted safe spots near each other's positions. Scheduled via the state manager.
 */
public final class SwapDart extends DartBehavior {

	/**
	 * Key used to store, look up and remove the PendingSwap state, and to register its codec.
	 */
	public static final String STATE_ID = "fwip:swap_pending";
	public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SWIRL = FwipParticles.simple("swap_swirl");

	private final ConfigSpec.Builder onMob       = cfg.section("on_mob");
	private final ConfigValue.Int     delay       = onMob.ticks("delay", 30);
	private final ConfigValue.Dbl     maxDistance = onMob.blocks("maxDistance", 32.0);
	private final ConfigValue.Dbl     fitRadius   = onMob.blocks("safeSpotRadius", 2.0);
	private final ConfigValue.Bool    swapsFacing = onMob.bool("swapsFacing", true);

	private final ConfigSpec.Builder fx           = cfg.section("feedback");
	private final ConfigValue.Int     swirlInterval = fx.integer("swirlInterval", 2, 1, 20, ConfigValue.Unit.TICKS);
	private final ConfigValue.Int     swirlParticles = fx.integer("swirlParticles", 3, 0, 32);
	private final ConfigValue.Int     swapBurst      = fx.integer("swapBurstParticles", 24, 0, 256);
	private final ConfigValue.Bool    swapSounds    = fx.bool("swapSounds", true);

	/**
	 * Holds the most recently constructed SwapDart; get returns null until the constructor has
	 * run.
	 */
	private static @Nullable SwapDart instance; public static @Nullable SwapDart get() { return instance; }

	public SwapDart() {
		super(DartTypes.SWAP);
		registerEffect(MobEffectCategory.NEUTRAL, 0x2F8A86);
		instance = this;
		// The partner field is optional, so a schedule with no usable partner still persists and
		// later fizzles. fire_at is an absolute game time rather than a countdown, and total falls
		// back to 30 when it is absent.
		final MapCodec<PendingSwap> codec = RecordCodecBuilder.mapCodec(i -> i.group(
			UUIDUtil.CODEC.optionalFieldOf("partner").forGetter(s -> s.partner),
			Codec.LONG.fieldOf("fire_at").forGetter(s -> s.fireAt),
			Codec.INT.optionalFieldOf("total", 30).forGetter(s -> s.total))
			.apply(i, (partner, fireAt, total) ->
				new PendingSwap(partner, fireAt, total)));
		DartStates.register(STATE_ID, codec);
	}

	@Override public void onHitEntity(final DartHit hit) {
		final LivingEntity t = hit.target();
		// Dead targets get no schedule.
		if (!t.isAlive()) return;
		schedule(hit.level(), t, hit.shooter(), delay.i());
	}

	@Nullable
	@Override protected ParticleOptions immuneParticle() { return SWIRL.get(); }

	/**
	 * Schedule a delayed swap between {@code t} and {@code partner}. {@code partner} may be
	 * {@code null} or the same as {@code t} — {@link #swap} treats that as a fizzle (no
	 * eligible counter-actor). A wait of zero fires immediately.
	 */
	public void schedule(final ServerLevel level, final LivingEntity t, final @Nullable Entity partner, final int ticks) {
		// Negative waits clamp to zero.
		final int wait = Math.max(0, ticks);
		final Holder<MobEffect> e = effectHolder();
		// The effect lasts two ticks longer than the wait, so it is still present when the fire
		// time comes. PendingSwap.tick returns false without swapping once the effect is gone.
		t.addEffect(new MobEffectInstance(e, wait + 2, 0, false, true, true), partner);
		// A null partner, or a partner that is the target itself, is stored as empty, so swap
		// later takes the fizzle path.
		final Optional<UUID> id = (partner != null && partner != t) ? Optional.of(partner.getUUID()) : Optional.empty();
		// For example, at game time 1000 with a wait of 30, fireAt is 1030 and total is 30.
		DartDataManager.putState(t, new PendingSwap(id, level.getGameTime() + wait, wait));
		charge(level, t);
		if (partner != null && partner != t) charge(level, partner);
		// With zero wait, trigger runs right away and reads back the state stored just above.
		if (wait == 0) trigger(t);
	}

	private void charge(final ServerLevel level, final Entity e) {
		// The pitch is randomised between 0.95 and 1.05.
		if (swapSounds.on()) level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), FwipSounds.SWAP_CHARGE.get(), SoundSource.NEUTRAL, 0.9f, 0.95f + FwipRandom.get(level).nextFloat() * 0.1f);
		swirl(level, e, 0f, level.getGameTime());
	}

	/**
	 * Progress 0..1 across the pending window. Particles start as a slow wide
	 * shell, then contract and spin faster as the swap nears.
	 */
	private void swirl(final ServerLevel level, final Entity e, final float progress, final long now) {
		final int n = swirlParticles.i();
		if (n <= 0) return;
		// The 0.35 floor applies before the shrink. For a width of 0.6, the radius is max(0.35,
		// 0.45) = 0.45 at progress 0 and 0.45 × 0.65 ≈ 0.29 at progress 1.
		final double r = Math.max(0.35, e.getBbWidth() * 0.75) * (1.0 - 0.35 * progress);
		final double h = e.getBbHeight();
		// The spin rises from 0.35 to 0.8 radians per tick as progress goes from 0 to 1.
		final double spin = 0.35 + 0.45 * progress; // radians per tick
		for (int i = 0; i < n; i++) {
			// Particles sit 2π/n apart, and the whole ring rotates with game time.
			final double a = now * spin + 2 * Math.PI * i / n;
			// Each particle climbs from feet to top once every 1/0.06 ≈ 16.7 ticks, and particles
			// are staggered by 1/n of the height.
			final double y = (now * 0.06 + (double) i / n) % 1.0 * h;
			final double x = e.getX() + Math.cos(a) * r;
			final double z = e.getZ() + Math.sin(a) * r;
			// With a count of 0, vanilla sendParticles spawns one particle and uses the offsets as
			// a motion direction scaled by the last argument. The direction (-sin a, 0.35, cos a)
			// is tangent to the ring with some lift, and the speed grows from 0.04 to 0.09.
			level.sendParticles(SWIRL.get(), x, e.getY() + y, z, 0, -Math.sin(a), 0.35, Math.cos(a), 0.04 + 0.05 * progress);
		}
	}

	/**
	 * Execute the swap immediately (called at fire time). Each destination is fitted
	 * to a safe spot near the other's position and then passed through the teleport
	 * permission checks before both are moved.
	 *
	 * <p>If the partner is missing, removed, in a different level, the same actor, or
	 * out of {@code maxDistance}, the swap fizzles with a puff on the target. If no safe
	 * or permitted destination is found, both sides fizzle.
	 */
	public boolean swap(final ServerLevel level, final LivingEntity t, final @Nullable Entity partner) {
		// The distance is measured between the current positions, before anything moves.
		if (partner == null || partner == t || partner.isRemoved() || !partner.isAlive()
			|| partner.level() != level || t.distanceTo(partner) > maxDistance.d()) { fizzle(level, t); return false; }
		// Positions and rotations are captured first, because moving t would otherwise change the
		// values used for the partner.
		final Vec3 tPos = t.position(), pPos = partner.position();
		float tYaw = t.getYRot(), tPitch = t.getXRot(), pYaw = partner.getYRot(), pPitch = partner.getXRot();
		// For mobs, the head yaw is used instead of the entity's own yaw.
		if (t instanceof final Mob tm) tYaw = tm.getYHeadRot();
		if (partner instanceof final Mob pm) pYaw = pm.getYHeadRot();
		// Each entity is fitted near the other's pre-swap position, within fitRadius.
		Vec3 toT = Movement2Teleports.fit(level, t, pPos, fitRadius.d());
		Vec3 toP = Movement2Teleports.fit(level, partner, tPos, fitRadius.d());
		if (toT == null || toP == null) { fizzle(level, t); fizzle(level, partner); return false; }
		// allow may return an adjusted position, or null if the teleport is refused.
		toT = Movement2Teleports.allow(level, t, toT, fitRadius.d());
		if (toT == null) {
			fizzle(level, t); fizzle(level, partner); return false;
		}
		// Living partners go through the same allow check. Other entities only pass the server
		// hook, which gives a yes or no but no adjusted position.
		if (partner instanceof final LivingEntity lp) toP = Movement2Teleports.allow(level, lp, toP, fitRadius.d());
		else if (!FwipServerHooks.allowDartTeleport(partner, toP.x, toP.y, toP.z)) toP = null;
		if (toP == null) {
			fizzle(level, t); fizzle(level, partner); return false;
		}
		// Bursts before and after the moves mark both the departure and the arrival spots.
		burst(level, t); burst(level, partner);
		if (swapsFacing.on()) { // facing follows the body: each takes the other's yaw and pitch
			Movement2Teleports.move(level, t, toT, pYaw, pPitch);
			Movement2Teleports.move(level, partner, toP, tYaw, tPitch);
		} else {
			Movement2Teleports.move(level, t, toT, tYaw, tPitch);
			Movement2Teleports.move(level, partner, toP, pYaw, pPitch);
		}
		burst(level, t); burst(level, partner);
		// The whoosh plays at each entity's new position.
		for (final Entity e : new Entity[]{t, partner}) if (swapSounds.on())
			level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), FwipSounds.SWAP_WHOOSH.get(), SoundSource.NEUTRAL, 1f, 0.95f + FwipRandom.get(level).nextFloat() * 0.1f);
		return true;
	}

	private void burst(final ServerLevel level, final Entity e) {
		final int n = swapBurst.i();
		if (n <= 0) return;
		level.sendParticles(SWIRL.get(), e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), n, e.getBbWidth() * 0.5, e.getBbHeight() * 0.4, e.getBbWidth() * 0.5, 0.08);
		// Half as many reverse-portal particles are sent; integer division gives 0 when n is 1.
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), n / 2, e.getBbWidth() * 0.4, e.getBbHeight() * 0.4, e.getBbWidth() * 0.4, 0.05);
	}

	/**
	 * Plays its sound even when swapSounds is off.
	 */
	private void fizzle(final ServerLevel level, final Entity e) {
		level.sendParticles(ParticleTypes.SMOKE, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 10, e.getBbWidth() * 0.4, e.getBbHeight() * 0.3, e.getBbWidth() * 0.4, 0.02);
		level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.4f, 1.6f);
	}

	@Nullable public PendingSwap pending(final LivingEntity e) { return DartDataManager.state(e, STATE_ID, PendingSwap.class); }

	/**
	 * Dropping the state when the effect ends keeps an expired effect from leaving a stale swap
	 * behind.
	 */
	@Override public void effectEnded(final ServerLevel level, final LivingEntity e) { DartDataManager.removeState(e, STATE_ID); }

	@Override public void clearEffect(final LivingEntity t) { super.clearEffect(t); DartDataManager.removeState(t, STATE_ID); }

	/** Default duration is the configured swap delay. */
	@Override public int defaultDuration() { return delay.i(); }

	/**
	 * Does nothing unless the target is in a server level.
	 */
	@Override
	public void applyEffect(final LivingEntity target, final @Nullable Entity shooter, final int ticks, final int stacks) {
		if (target.level() instanceof final ServerLevel l) schedule(l, target, shooter, ticks);
	}

	/** Fire the pending swap immediately (also used for the wait==0 auto-fire). */
	@Override public boolean trigger(final LivingEntity target) {
		if (!(target.level() instanceof final ServerLevel level)) return false;
		final PendingSwap p = pending(target);
		if (p == null) return false;
		// The state and effect are removed before swapping, so the ticking state cannot fire the
		// same swap again.
		DartDataManager.removeState(target, STATE_ID);
		final Holder<MobEffect> e = effectHolder();
		if (e != null) target.removeEffect(e);
		// The swap result is ignored: trigger returns true whenever a pending state existed, even
		// if the swap fizzles.
		swap(level, target, p.partner(level));
		return true;
	}

	/** Persisted pending-swap state; ticks the charge swirl and fires the swap at {@code fireAt}. */
	public final class PendingSwap implements DartDataManager.TickingState {
		/**
		 * total is clamped to at least 1, so the progress division in tick never divides by zero.
		 */
		final Optional<UUID> partner; final long fireAt; final int total;
		PendingSwap(final Optional<UUID> p, final long f, final int tot) { this.partner = p; this.fireAt = f; this.total = Math.max(1, tot); }
		@Override public String stateId() { return STATE_ID; }
		@Override public boolean tick(final ServerLevel level, final LivingEntity host) {
			final Holder<MobEffect> effect = effectHolder();
			// Returns false without swapping if the effect is unregistered, removed or expired, or
			// if the host has died.
			if (effect == null || !host.hasEffect(effect) || !host.isAlive()) return false;
			final Entity other = partner(level);
			final long now = level.getGameTime();
			// Once the fire time is reached, the effect is removed and the swap runs, even with a
			// null partner; swap then fizzles.
			if (now >= fireAt) { host.removeEffect(effect); swap(level, host, other); return false; }
			final long left = fireAt - now;
			// Example with interval 2 and total 30: swirls draw at 30, 28, … ticks left, and at 10
			// left progress is 1 − 10/30 ≈ 0.67.
			if (left % swirlInterval.i() == 0) {
				final float progress = 1f - (float) left / total;
				swirl(level, host, progress, now);
				if (other != null && other != host) swirl(level, other, progress, now);
			}
			return true;
		}
		/**
		 * The partner is looked up by UUID in this level on every call, and gives null if that
		 * entity is not found there.
		 */
		@Nullable Entity partner(final ServerLevel level) { return partner.map(level::getEntity).orElse(null); }
		public long fireAt() { return fireAt; }
	}
}
