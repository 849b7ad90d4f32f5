package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Hivedart</b> — releases a swarm of bees.
 *
 * <ul>
 *   <li><b>Mob:</b> applies the swarm effect; a {@link HiveSwarm} follows the host for as long as
 *       the effect lasts, stinging it at intervals (less often for players) and angering nearby
 *       real bees at it. Diving under water makes the swarm wait at the surface. Hits on a swarmed
 *       entity can be swatted via {@link SwarmSwat}.</li>
 *   <li><b>Block:</b> a guard swarm hovers at the impact point for a while and stings the nearest
 *       hostile mobs around it, never the shooter.</li>
 * </ul>
 */
public final class HiveDart extends DartBehavior {

	public static final String VISUAL = "fwip:hive_swarm";

	/** Effect id for the sting cue sent to clients (swarm id + target id + bee). */
	public static final Identifier FX_STING = Fwip.id("hive_sting");

	/**
	 * Not summonable and drops no loot; tracked by clients within 8 chunks, synced every 2 ticks.
	 */
	public static final RegistryEntry<EntityType<?>, EntityType<HiveSwarm>> SWARM =
			Reg.keyed(Registries.ENTITY_TYPE, "hive_swarm",
					key -> EntityType.Builder.of(HiveSwarm::new, MobCategory.MISC)
							.noLootTable().noSummon()
							.sized(1.2f, 1.0f)
							.clientTrackingRange(8).updateInterval(2)
							.build(key));

	// ==================== mob config ====================
	private final ConfigSpec.Builder onMob = cfg.section("on_mob");
	private final ConfigValue.Int swarmTicks = onMob.ticks("swarmDuration", 8 * 20);
	/**
	 * Range 1 to 32; also the most hostiles a guard swarm stings per volley.
	 */
	private final ConfigValue.Int bees = onMob.integer("bees", 5, 1, 32);
	private final ConfigValue.Dbl missChance = onMob.chance("missChance", 0.15);
	private final ConfigValue.Bool waterLosesIt = onMob.bool("divingLosesSwarm", true);
	/** Nearby real bees turn on the swarmed target. */
	private final ConfigValue.Bool angersBees = onMob.bool("angersRealBees", true);
	/** Radius the real bees are looked for in. Line of sight not required. */
	private final ConfigValue.Dbl beeRadius = onMob.blocks("realBeeRadius", 16.0);

	// ==================== sting config ====================
	private final ConfigSpec.Builder sting = cfg.section("stings");
	private final ConfigValue.Int stingEvery = sting.ticks("stingInterval", 20);
	/**
	 * 30 ticks against 20 for mobs, so players are stung two thirds as often.
	 */
	private final ConfigValue.Int playerStingEvery = sting.ticks("playerStingInterval", 30);
	private final ConfigValue.Dbl stingDamage = sting.health("stingDamage", 1.0);
	private final ConfigValue.Int poisonTicks = sting.ticks("poisonDuration", 40);
	/**
	 * Range 1 to 10, used as amplifier poisonLevel - 1, so 1 gives Poison I.
	 */
	private final ConfigValue.Int poisonLevel = sting.integer("poisonLevel", 1, 1, 10);

	// ==================== block config ====================
	private final ConfigSpec.Builder onBlock = cfg.section("on_block");
	private final ConfigValue.Bool guards = onBlock.bool("guardsOnBlock", true);
	/** 20 s guard swarm lifetime. */
	private final ConfigValue.Int guardTicks = onBlock.ticks("guardDuration", 20 * 20);
	private final ConfigValue.Dbl guardRadius = onBlock.blocks("guardRadius", 4.0);

	// ==================== feedback ====================
	private final ConfigSpec.Builder fx = cfg.section("feedback");
	/** Ticks between swarm buzz sounds. */
	private final ConfigValue.Int buzzEvery = fx.ticks("buzzInterval", 30);
	private final ConfigValue.Bool buzzes = fx.bool("buzzes", true);

	private @Nullable Holder<MobEffect> cachedHolder;

	public HiveDart() {
		super(DartTypes.HIVE);
		registerEffect(MobEffectCategory.HARMFUL, 0xF2B01E);
		// Entities carrying the swarm effect can swat it; each swat may miss.
		SwarmSwat.register(e -> e.hasEffect(holder()), e -> missChance.d());
	}

	Holder<MobEffect> holder() {
		var h = cachedHolder;
		if (h == null) h = cachedHolder = effectHolder();
		return h;
	}

	// ==================== live dart ====================

	@Override public void onHitEntity(DartHit hit) {
		var t = hit.target();
		var level = hit.level();
		int ticks = hit.duration(swarmTicks.i());
		var cur = t.getEffect(holder());
		// Only a longer duration replaces the current effect, so a short hit never cuts a running
		// swarm short: 100 ticks left and 160 new is replaced, 200 left is kept.
		if (cur == null || cur.getDuration() < ticks) {
			t.addEffect(new MobEffectInstance(holder(), ticks, 0, false, false, true), hit.shooter());
		}
		// The latest shooter takes over the host's swarm.
		HiveSwarm s = swarmOf(level, t);
		// A hit with no shooter keeps the previous owner.
		if (s != null && hit.shooter() != null) s.ownerId = hit.shooter().getUUID();
		angerBees(level, t);
		if (buzzes.on()) level.playSound(null, t.getX(), t.getY(), t.getZ(),
				FwipSounds.HIVE_BUZZ.get(), SoundSource.NEUTRAL, 1f, 1f);
	}

	@Override protected @Nullable ParticleOptions immuneParticle() { return ParticleTypes.FALLING_HONEY; }

	// ==================== the swarm ====================

	@Override public void effectAdded(LivingEntity e, int amplifier) {
		if (!(e.level() instanceof ServerLevel level)) return;
		DartDataManager.setVisual(e, "fwip:hive_swarm", 1);
		// Stops a re-added or resumed effect from spawning a second swarm.
		if (swarmOf(level, e) != null) return;        // already swarmed
		HiveSwarm s = SWARM.get().create(level, EntitySpawnReason.TRIGGERED);
		if (s == null) return;
		s.follow(e, bees.i(), null);
		level.addFreshEntity(s);
	}

	@Override public void effectResumed(LivingEntity e, int amplifier) { effectAdded(e, amplifier); }

	@Override public void effectEnded(ServerLevel level, LivingEntity e) {
		// The swarm leaves with the effect.
		DartDataManager.clearVisual(e, "fwip:hive_swarm");
		HiveSwarm s = swarmOf(level, e);
		if (s != null) s.leave();
	}

	/** The swarm following {@code host}, if any; guard swarms (mode 1) and mode 3 swarms are skipped. */
	static @Nullable HiveSwarm swarmOf(ServerLevel level, LivingEntity host) {
		// Searches 48 blocks sideways and 64 up and down from the host's box; a swarm outside it
		// counts as no swarm.
		for (HiveSwarm s : level.getEntitiesOfClass(HiveSwarm.class,
				host.getBoundingBox().inflate(48, 64, 48))) {
			// Mode 2 swarms, waiting at the surface for a diver, still count as the host's.
			if (s.mode() == 3 || s.mode() == 1) continue;
			if (host.getUUID().equals(s.hostId)) return s;
		}
		return null;
	}

	/** Turn nearby real bees onto {@code target}; creative and spectator players are left alone. */
	void angerBees(ServerLevel level, LivingEntity target) {
		if (!angersBees.on()) return;
		if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return;
		double r = beeRadius.d();
		for (Bee bee : level.getEntitiesOfClass(Bee.class, target.getBoundingBox().inflate(r),
				b -> b.isAlive() && b.distanceToSqr(target) <= r * r)) {
			// Bees already on the target are skipped so their anger timer is not restarted each
			// time this runs, every 20 ticks from swarmTick.
			if (bee.getTarget() == target) continue;
			bee.setPersistentAngerTarget(EntityReference.of(target));
			bee.startPersistentAngerTimer();
			bee.setTarget(target);
		}
	}

	// ==================== swarm brain ====================

	void swarmTick(ServerLevel level, HiveSwarm s) {
		// Periodic hum, staggered per swarm by entity id.
		int be = Math.max(1, buzzEvery.i());
		// The offset is the low four bits of the entity id, 0 to 15, taken modulo the interval:
		// with 30 ticks and id 37, 37 & 0xF = 5, so this swarm hums at age 5, 35, 65.
		if (s.age() % be == (s.getId() & 0xF) % be && buzzes.on()) {
			level.playSound(null, s.getX(), s.getY(), s.getZ(), FwipSounds.HIVE_BUZZ.get(), SoundSource.NEUTRAL,
					0.5f, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
		}
		if (s.mode() == 1) {
			guard(level, s);
			return;
		}
		LivingEntity host = s.host();
		if (host == null || !host.isAlive() || !host.hasEffect(holder())) {
			s.leave();
			return;
		}
		// Diving loses the swarm; it waits at the surface until the host comes back up.
		if (host.isUnderWater() && waterLosesIt.on()) {
			// Mode 2 is set once on diving; the position is rewritten only when it is more than
			// 0.01 blocks off (squared distance 1e-4).
			if (s.mode() != 2) s.lose();
			Vec3 surface = surfaceAbove(level, host);
			if (surface.distanceToSqr(s.position()) > 1.0e-4) s.setPos(surface.x, surface.y, surface.z);
			return;
		}
		if (s.mode() == 2) s.found();
		s.stayOnHost(host);
		// Players are stung on their own, usually longer, interval.
		int every = host instanceof Player ? playerStingEvery.i() : stingEvery.i();
		// age > 0 skips the first tick, and Math.max keeps a 0 interval from dividing by zero;
		// with 20, stings land at age 20, 40, 60.
		if (s.age() > 0 && s.age() % Math.max(1, every) == 0) {
			sting(level, s, host);
		}
		// Re-angers nearby bees once a second, at age 10, 30, 50, half a second off from stings at
		// the default interval.
		if (s.age() % 20 == 10) angerBees(level, host);
	}

	/** The surface a diver's swarm waits on: the top of the water column over {@code host}. */
	static Vec3 surfaceAbove(ServerLevel level, LivingEntity host) {
		// Climbs from eye level while the block is water, stopping at the first non-water block or
		// the level's max Y; water filling y 60 to 62 over the eyes gives y 63.35.
		BlockPos.MutableBlockPos p = BlockPos.containing(host.getEyePosition()).mutable();
		int top = level.getMaxY();
		while (p.getY() < top && level.getFluidState(p).is(FluidTags.WATER)) p.move(0, 1, 0);
		return new Vec3(host.getX(), p.getY() + 0.35, host.getZ());
	}

	/** One sting on {@code victim}, attributed to the swarm's owner when known; reported
	 *  to clients together with the bee that did it. */
	void sting(ServerLevel level, SwarmEntity s, LivingEntity victim) {
		// Owner is null when no id is set or that entity is not in this level; null is then passed
		// as the damage source's entities.
		UUID ownerId = s.owner();
		Entity owner = ownerId == null ? null : level.getEntity(ownerId);
		// Clear the damage cooldown so every sting lands.
		victim.damageCooldownTime = 0;
		victim.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.STING, owner, owner),
				(float) stingDamage.d());
		// Poison only goes on a victim that survived the sting.
		if (victim.isAlive()) {
			victim.addEffect(new MobEffectInstance(MobEffects.POISON,
					DartHit.scaledDuration(victim, poisonTicks.i()), poisonLevel.i() - 1), owner);
		}
		level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
				FwipSounds.HIVE_STING.get(), SoundSource.NEUTRAL, 1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
		// Pick a random bee of the swarm for the client-side sting effect.
		int bee = FwipRandom.get(level).nextInt(Math.max(1, s.count()));
		FwipNetwork.INSTANCE.sendToTrackingAndSelf(victim, new DartFxPayload(FX_STING,
				s.getId(), victim.getId(), victim.getBoundingBox().getCenter(), Vec3.ZERO, bee));
	}

	/** Block stage: every sting interval, sting up to one hostile per bee, nearest first,
	 *  within the guard radius. */
	void guard(ServerLevel level, SwarmEntity s) {
		// Guards use the mob sting interval, never the player one, and skip age 0.
		if (s.age() <= 0 || s.age() % Math.max(1, stingEvery.i()) != 0) return;
		double r = guardRadius.d();
		UUID owner = s.owner();
		Vec3 c = s.position();
		List<LivingEntity> hostiles = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
				new AABB(c, c).inflate(r), e -> e.isAlive() && e.distanceToSqr(c) <= r * r && guardTarget(e, owner)));
		hostiles.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
		// At most one sting per bee per volley, nearest first: 5 bees and 8 hostiles means the
		// nearest 5 are stung once each.
		for (int i = 0; i < Math.min(s.count(), hostiles.size()); i++) sting(level, s, hostiles.get(i));
	}

	/** Guard-stage hostility test: enemies that aren't players, villagers, tag-excluded,
	 *  the shooter, tamed or owned. */
	static boolean guardTarget(LivingEntity e, @Nullable UUID shooter) {
		// Players and villagers are refused even if they implement Enemy.
		if (!(e instanceof Enemy) || e instanceof Player || e instanceof AbstractVillager
				|| e.is(FwipTags.DART_NEVER_TARGET)) return false;
		// The owner id stored by hover is never stung.
		if (shooter != null && shooter.equals(e.getUUID())) return false;
		if (e instanceof TamableAnimal t && t.isTame()) return false;
		if (e instanceof OwnableEntity o && o.getOwnerReference() != null) return false;
		return true;
	}

	// ==================== block ====================

	@Override public BlockOutcome onHitBlock(DartBlockHit hit) {
		var level = hit.level();
		// The guards hover just off the hit face.
		Vec3 at = hit.location().add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.7)).add(0, 0.5, 0);
		// With guards off the dart still sticks, without a sound.
		if (!guards.on()) return BlockOutcome.STICK;
		HiveSwarm s = SWARM.get().create(level, EntitySpawnReason.TRIGGERED);
		if (s != null) {
			s.hover(at, bees.i(), guardTicks.i(),
					hit.shooter() == null ? null : hit.shooter().getUUID());
			level.addFreshEntity(s);
		}
		if (buzzes.on()) level.playSound(null, at.x, at.y, at.z, FwipSounds.HIVE_BUZZ.get(),
				SoundSource.BLOCKS, 1f, 1f);
		return BlockOutcome.STICK;
	}

	@Override public int defaultDuration() { return swarmTicks.i(); }

	@Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
		// Math.max gives at least one tick when ticks is 0 or negative; stacks is not used.
		target.addEffect(new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, false, true), shooter);
	}
}
