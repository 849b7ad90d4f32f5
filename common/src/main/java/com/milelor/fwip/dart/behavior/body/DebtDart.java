package com.milelor.fwip.dart.behavior.body;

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
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * The Debt dart.
 * <p>While the effect lasts, damage the host takes is refunded and added to a debt instead, with a
 * coin popping off them each time. The debt is paid as a single hit of debt damage when the dart is
 * pulled, when it is triggered, or when the effect ends; triggering and expiry add interest, pulling
 * follows the configured choice. Deaths of an in-debt host can be cancelled.
 */
public final class DebtDart extends DartBehavior {

	/** What happens to the debt when the dart is pulled out. */
	public enum WhenPulled {
		/** Settle the debt without interest. */
		PAY_NOW,
		/** Settle the debt with the configured interest added. */
		PAY_WITH_INTEREST,
		/** Drop the debt unpaid. */
		FORGIVE
	}

	/** The coin shown when debt is added and when it is paid out. */
	public static final RegistryEntry<ParticleType<?>, SimpleParticleType> COIN = FwipParticles.simple("debt_coin");

	/** Health and absorption before the latest hit, plus the values to restore while a refund is pending. */
	private static final class Snapshot {
		/**
		 * health and absorption are refreshed on every hit; the restore values stay frozen while a
		 * refund is pending.
		 */
		float health, absorption;
		float restoreHealth, restoreAbsorption;
		boolean pending;
	}

	/**
	 * Weak keys let entities drop out once nothing else holds them; the hooks and reconcile all
	 * share this map.
	 */
	private static final Map<LivingEntity, Snapshot> BEFORE =
			Collections.synchronizedMap(new WeakHashMap<>());
	/** Set while we cash the debt out, so our own settlement damage isn't skimmed into a new debt. */
	private static boolean paying;

	static final String STATE = "fwip:debt";

	private final ConfigSpec.Builder onMob = cfg.section("on_mob");
	private final ConfigValue.Int duration = onMob.ticks("duration", 100);
	private final ConfigValue.Dbl interest = onMob.number("interest", 0.25,
			0, 100, ConfigValue.Unit.PERCENT);
	private final ConfigValue.Bool cantDie = onMob.bool("cancelsDeaths", true);
	private final ConfigValue.Choice<WhenPulled> whenPulled = cfg.section("pull")
			.choice("whenPulled", WhenPulled.class, WhenPulled.PAY_NOW);
	private final ConfigSpec.Builder fx = cfg.section("feedback");
	private final ConfigValue.Int burstParticles = fx.integer("payoutParticles", 24, 0, 256);
	private final ConfigValue.Bool coinSounds = fx.bool("coinSounds", true);

	private static @Nullable DebtDart instance;

	public DebtDart() {
		super(DartTypes.DEBT);
		registerEffect(MobEffectCategory.HARMFUL, 0xE8B93A);
		instance = this;
		DartStates.register(STATE, DebtState.CODEC);

		// snapshot health + absorption as damage comes in, so onDamaged has a "before" to diff against;
		// the restore values are only refreshed while no refund is pending
		FwipServerHooks.onHurt((target, source, amount) -> {
			// Only records a snapshot and passes the amount through unchanged; settlement damage
			// leaves no snapshot.
			if (!inDebt(target) || paying) return amount;
			Snapshot s = BEFORE.computeIfAbsent(target, t -> new Snapshot());
			s.health = target.getHealth();
			s.absorption = target.getAbsorptionAmount();
			if (!s.pending) {
				s.restoreHealth = s.health;
				s.restoreAbsorption = s.absorption;
			}
			return amount;
		});
		// refund losses that never went through onDamaged
		FwipServerHooks.onLevelTick(DebtDart::reconcile);
		// an in-debt host doesn't die, unless the source bypasses invulnerability or the config allows it
		FwipServerHooks.onDeath((entity, source) -> {
			// Returning true lets the death happen; settlement damage and bypassing sources are
			// never cancelled.
			if (!inDebt(entity) || paying || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
			if (instance == null || instance.cantDie.on()) {
				Snapshot s = BEFORE.get(entity);
				// A pending refund keeps the health it will restore; otherwise 5% of max health,
				// at least 1: max 20 gives 1, max 60 gives 3.
				float keep = (s != null && s.pending) ? s.restoreHealth
						: Math.max(1F, entity.getMaxHealth() * 0.05F);
				if (entity.getHealth() <= 0F) entity.setHealth(Math.max(keep, 1F));
				return false;
			}
			return true;
		});
	}

	/** The debt a host owes and who shot the dart. Ticks so the debt is settled once the effect is gone. */
	public static final class DebtState implements DartDataManager.TickingState {
		static final MapCodec<DebtState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.FLOAT.optionalFieldOf("owed", 0F).forGetter(s -> s.owed),
				UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(s -> s.shooter)
		).apply(i, DebtState::new));

		float owed;
		Optional<UUID> shooter;

		DebtState(float owed, Optional<UUID> shooter) {
			this.owed = owed;
			this.shooter = shooter;
		}

		public float owed() {
			return owed;
		}

		@Override
		public String stateId() {
			return STATE;
		}

		/** Settles with interest and drops the state once the host no longer has the effect. */
		@Override
		public boolean tick(ServerLevel level, LivingEntity host) {
			DebtDart d = instance;
			if (d == null) return false;
			if (!host.hasEffect(d.effectHolder())) {
				// settle removes the state itself; false ends ticking.
				d.settle(level, host, true);
				return false;
			}
			return true;
		}
	}

	/** Whether the entity has the effect and an open debt. */
	public static boolean inDebt(LivingEntity e) {
		DebtDart d = instance;
		if (d == null) return false;
		Holder<MobEffect> holder = d.effectHolder();
		// Both the effect and the state are required; either alone is not a debt.
		return holder != null && e.hasEffect(holder) && DartDataManager.state(e, STATE, DebtState.class) != null;
	}

	// ── hit: opening the debt ─────────────────────────────────────────────

	@Override
	public void onHitEntity(DartHit hit) {
		LivingEntity t = hit.target();
		if (!t.isAlive()) return; // no debt for a target that is already dead
		applyEffect(t, hit.shooter(), hit.duration(duration.i()), 1);
	}

	@Override
	public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
		target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
		DebtState st = DartDataManager.state(target, STATE, DebtState.class);
		Optional<UUID> who = Optional.ofNullable(shooter).map(Entity::getUUID);
		// A repeat hit keeps the existing debt and only renews the effect; stacks is ignored and
		// the amplifier is always 0.
		if (st == null)
			DartDataManager.putState(target, new DebtState(0F, who));
		else if (who.isPresent())
			st.shooter = who; // the latest known shooter is credited with the payment
	}

	/**
	 * Refunds damage dealt to an in-debt host and adds it to the debt. Returns false, leaving the
	 * damage in place, when the host isn't in debt, during settlement, or for bypassing or debt damage.
	 */
	static boolean onDamaged(LivingEntity target, DamageSource source, float dealt) {
		DebtDart d = instance;
		if (d == null || paying) {
			BEFORE.remove(target);
			return false;
		}
		if (!(target.level() instanceof ServerLevel level) || !inDebt(target)) {
			BEFORE.remove(target);
			return false;
		}
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(FwipDamageTypes.DEBT)) {
			BEFORE.remove(target);
			return false;
		}
		Snapshot s = BEFORE.get(target);
		float lost;
		float absorbed = s == null ? 0f : Math.max(0, s.absorption - target.getAbsorptionAmount());
		// The 1e-4 margin ignores float noise, so only a real health drop counts. The charge is
		// the larger of the health drop and the damage dealt, plus the absorption lost: health 20
		// to 14 with 8 dealt and absorption 4 to 0 charges 8 + 4 = 12.
		if (s != null && s.health - target.getHealth() > 1e-4f) {
			// health dropped: restore health and absorption, charge the larger of the drop and the damage
			lost = Math.max(s.health - target.getHealth(), dealt) + absorbed;
			// While a refund is pending, the frozen restore values win over this hit's snapshot,
			// so several hits in one tick all roll back to the state before the first of them.
			target.setHealth(s.pending ? s.restoreHealth : s.health);
			target.setAbsorptionAmount(s.pending ? s.restoreAbsorption : s.absorption);
			// A pending snapshot is kept so reconcile can restore it again on the next tick.
			if (!s.pending)
				BEFORE.remove(target);
		} else if (s != null) {
			// health not dropped yet: restore absorption and leave the health refund pending
			lost = Math.max(0, dealt) + absorbed;
			target.setAbsorptionAmount(s.pending ? s.restoreAbsorption : s.absorption);
			// Pending freezes the restore values in onHurt and makes reconcile put the health back
			// once it has dropped.
			s.pending = true;
		} else {
			// no snapshot: give the damage back as health
			lost = Math.max(0, dealt);
			// Without a snapshot only health is topped up; absorption is not restored.
			target.setHealth(target.getHealth() + lost);
		}
		// The refund has already happened, so the damage still counts as handled.
		if (lost <= 0f) {
			return true;
		}
		// inDebt above guarantees the state exists here.
		DebtState st = DartDataManager.state(target, STATE, DebtState.class);
		st.owed += lost;
		level.sendParticles(COIN.get(), target.getX(), target.getY() + target.getBbHeight() * 0.7, target.getZ(),
				1, 0.2, 0.15, 0.2, 0.05);
		if (d.coinSounds.on())
			level.playSound(null, target.getX(), target.getY(), target.getZ(), FwipSounds.DEBT_COIN.get(),
					SoundSource.NEUTRAL, 0.7F, 1.0F + FwipRandom.get(level).nextFloat() * 0.3F);
		return true;
	}

	/**
	 * Runs every level tick for the snapshots in that level: pending refunds are restored, and health or
	 * absorption lost since the snapshot without onDamaged seeing it is refunded and added to the debt.
	 */
	private static void reconcile(ServerLevel level) {
		if (BEFORE.isEmpty()) return;
		// Iterating a synchronizedMap needs the lock on the map itself.
		synchronized (BEFORE) {
			Iterator<Map.Entry<LivingEntity, Snapshot>> it = BEFORE.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<LivingEntity, Snapshot> en = it.next();
				LivingEntity e = en.getKey();
				if (e.level() != level) continue;
				// Snapshots of this level are removed before handling, so each lasts at most until
				// its level's next tick; entries of other levels wait for their own tick.
				it.remove();
				Snapshot s = en.getValue();
				if (!inDebt(e) || e.isRemoved()) continue;
				if (s.pending) {
					// Max keeps reconcile from lowering health or absorption gained since the
					// snapshot.
					e.setHealth(Math.max(e.getHealth(), s.restoreHealth));
					e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), s.restoreAbsorption));
					continue;
				}
				if (!e.isAlive()) continue; // deaths are handled by the death hook
				// Example: health 20 to 17 and absorption 4 to 0 adds 3 + 4 = 7 to the debt.
				float lost = Math.max(0, s.health - e.getHealth()) + Math.max(0, s.absorption - e.getAbsorptionAmount());
				if (lost <= 0f) continue;
				e.setHealth(Math.max(e.getHealth(), s.health));
				e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), s.absorption));
				DebtState st = DartDataManager.state(e, STATE, DebtState.class);
				if (st != null) st.owed += lost;
				level.sendParticles(COIN.get(), e.getX(), e.getY() + e.getBbHeight() * 0.7,
						e.getZ(), 1, 0.2, 0.15, 0.2, 0.05);
			}
		}
	}

	// ── settlement ─────────────────────────────────────────────────────────

	/**
	 * Closes the debt and deals it as one hit of debt damage, credited to the shooter;
	 * {@code withInterest} adds the configured interest.
	 */
	void settle(ServerLevel level, LivingEntity host, boolean withInterest) {
		DebtState st = DartDataManager.state(host, STATE, DebtState.class);
		DartDataManager.removeState(host, STATE); // cleared before the payment so it isn't added back
		// Dropping the snapshot keeps reconcile from refunding the payment's health loss.
		BEFORE.remove(host);
		if (st == null) return;
		// Example: 40 owed at 0.25 interest pays 40 * 1.25 = 50.
		float total = st.owed * (withInterest ? (float) (1 + interest.d()) : 1F);
		double x = host.getX();
		double y = host.getY() + host.getBbHeight() * 0.6;
		double z = host.getZ();
		int n = burstParticles.i();
		// The burst and jingle play even when nothing is owed or the host is dead.
		if (n > 0) {
			level.sendParticles(COIN.get(), x, y, z, n,
					host.getBbWidth() * 0.5, host.getBbHeight() * 0.3, host.getBbWidth() * 0.5, 0.25);
		}
		if (coinSounds.on()) {
			level.playSound(null, x, y, z, FwipSounds.DEBT_JINGLE.get(), SoundSource.NEUTRAL, 1F, 1F);
		}
		if (total <= 0f || !host.isAlive()) return; // nothing owed, or nobody left to pay
		// A shooter not found in this level leaves the damage without an attacker.
		Entity cause = st.shooter.map(level::getEntity).orElse(null);
		paying = true; // keeps the payment from being refunded as new debt
		try {
			host.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.DEBT, null, cause), total);
		} finally {
			paying = false;
		}
	}

	// ── pull and trigger ───────────────────────────────────────────────────

	@Override
	public void onPulled(PullContext ctx) {
		if (DartDataManager.state(ctx.host(), STATE, DebtState.class) == null) return;
		switch (whenPulled.get()) {
			case PAY_NOW -> settle(ctx.level(), ctx.host(), false);
			case PAY_WITH_INTEREST -> settle(ctx.level(), ctx.host(), true);
			case FORGIVE -> DartDataManager.removeState(ctx.host(), STATE);
		}
		// settle and FORGIVE remove the state first, so effectEnded finds none and can't settle
		// again.
		ctx.host().removeEffect(effectHolder());
	}

	@Override
	public boolean trigger(LivingEntity target) {
		if (!(target.level() instanceof ServerLevel level)) return false;
		if (DartDataManager.state(target, STATE, DebtState.class) == null) return false;
		settle(level, target, true); // early payoff, with interest
		target.removeEffect(effectHolder());
		return true;
	}

	@Override
	public void clearEffect(LivingEntity target) {
		DartDataManager.removeState(target, STATE); // dropped without payment
		// Runs after the state is removed, so any effectEnded call finds no state and settles
		// nothing.
		super.clearEffect(target);
	}

	@Override
	public void effectEnded(ServerLevel level, LivingEntity entity) {
		// expiry settles the debt with interest
		if (DartDataManager.state(entity, STATE, DebtState.class) != null)
			settle(level, entity, true);
	}

	@Override
	public int defaultDuration() {
		return duration.i();
	}

	@Override
	protected @Nullable ParticleOptions immuneParticle() {
		return COIN.get();
	}
}
