package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.souls.Later;
import com.milelor.fwip.dart.behavior.trap.PocketDart;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * FOOD CHAIN — a hit mob becomes hungry and swallows smaller creatures that touch it. Each meal is stored in
 * its belly, grows and heals the host, and the belly rumbles with the meals' voices. A burst releases every
 * meal alive again.
 */
public final class FoodChainDart extends DartBehavior {

	/** Data visual: 1 while the hunger effect is active. */
	public static final String VISUAL_HUNGRY = "fwip:food_chain_hungry";
	/** Data visual: the meal count in the belly. */
	public static final String VISUAL_BELLY = "fwip:food_chain_belly";
	/** Data visual: changes on every belly rumble. */
	public static final String VISUAL_RUMBLE = "fwip:food_chain_rumble";

	/** fwip:dart_fx ids. */
	public static final Identifier FX_GULP = Fwip.id("food_chain_gulp");
	public static final Identifier FX_BURST = Fwip.id("food_chain_burst");

	/** Scale modifier id for the growth; added as a permanent modifier. */
	static final Identifier GROWTH = Fwip.id("food_chain_growth");
	/** Transient scale modifier id while a victim is being swallowed. */
	private static final Identifier SHRINK = Fwip.id("food_chain_swallow");
	/** MobControl hold id: keeps the victim frozen while it is swallowed. */
	private static final String HOLD = "fwip:food_chain_swallow";

	// -------- duration & meals --------

	public final ConfigValue.Int duration = cfg.ticks("duration", 600);

	private final ConfigSpec.Builder eatCfg = cfg.section("eating");
	public final ConfigValue.Int maxMeals = eatCfg.integer("maxMeals", 10, 1, 64);
	public final ConfigValue.Dbl touchMargin = eatCfg.number("touchMargin", 0.1, 0.0, 2.0, ConfigValue.Unit.BLOCKS);
	public final ConfigValue.Int swallowTicks = eatCfg.integer("swallowTicks", 8, 1, 60, ConfigValue.Unit.TICKS);
	private final ConfigValue.Bool sparesVillagersPets = eatCfg.bool("sparesVillagersAndPets", true);

	// -------- growth --------

	private final ConfigSpec.Builder growCfg = cfg.section("growth");
	public final ConfigValue.Dbl growthPerMeal = growCfg.number("growthPerMeal", 0.15, 0.0, 4.0, ConfigValue.Unit.MULTIPLIER);
	public final ConfigValue.Dbl maxScale = growCfg.multiplier("maxScale", 3.0);
	public final ConfigValue.Dbl healPerMeal = growCfg.health("healPerMeal", 4.0);

	// -------- burst --------

	private final ConfigSpec.Builder burstCfg = cfg.section("burst");
	private final ConfigValue.Bool burstFull = burstCfg.bool("burstsOutAtFullHealth", true);
	public final ConfigValue.Dbl burstSpeed = burstCfg.number("burstSpeed", 0.45, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
	public final ConfigValue.Dbl burstLift = burstCfg.number("burstLift", 0.4, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);

	// -------- feedback --------

	private final ConfigSpec.Builder feedbackCfg = cfg.section("feedback");
	private final ConfigValue.Bool foodSounds = feedbackCfg.bool("foodSounds", true);
	private final ConfigValue.Bool voices = feedbackCfg.bool("muffledVoices", true);
	public final ConfigValue.Int rumbleInterval = feedbackCfg.integer("rumbleInterval", 140, 20, 12000, ConfigValue.Unit.TICKS);
	public final ConfigValue.Int droolInterval = feedbackCfg.integer("droolInterval", 16, 1, 1200, ConfigValue.Unit.TICKS);

	private static @Nullable FoodChainDart instance;

	/**
	 * Keyed by entity identity, so each victim has at most one pending swallow. Entries from every
	 * level share this map; each level's tick handles only its own victims.
	 */
	private final Map<LivingEntity, Swallow> swallowing = new IdentityHashMap<>();

	/**
	 * start is the game time the swallow began. from and yaw0 are where the victim stood and
	 * faced. noGravity is its own flag, restored when the swallow ends or is undone.
	 */
	private record Swallow(LivingEntity host, long start, Vec3 from, float yaw0, boolean noGravity) {}

	public FoodChainDart() {
		super(DartTypes.FOOD_CHAIN);
		registerEffect(MobEffectCategory.HARMFUL, 0xC2423A);
		instance = this;

		FwipServerHooks.onLevelTick(this::tickSwallowing);

		// A victim in the middle of being swallowed takes no damage.
		FwipServerHooks.onHurt((target, source, amount) -> swallowing.containsKey(target) ? -1.0F : amount);

		// A host that dies with a full belly bursts a tick later.
		FwipServerHooks.onDeath((e, source) -> {
			// Only a host with a belly schedules a burst. The delayed check means a host that is
			// alive again a tick later keeps its meals.
			if (e.level() instanceof ServerLevel level && belly(e) != null) {
				Later.run(level, 1, () -> {
					if (e.isDeadOrDying() || e.isRemoved()) {
						burst(level, e);
					}
				});
			}
			return true;
		});

		// Leaving the level: undo a pending swallow, and a host discarded by peaceful difficulty bursts its
		// belly a tick later.
		FwipServerHooks.onEntityLeave((e, lvl) -> {
			if (e instanceof LivingEntity l && lvl instanceof ServerLevel level) {
				// A victim leaving mid-swallow gets its scale, hold and gravity back, and stops
				// being tracked.
				Swallow s = swallowing.remove(l);
				if (s != null) {
					unshrink(l, s);
				}
				// Only a peaceful-difficulty discard of a type not allowed in peaceful bursts
				// here. Other removal reasons do not release the meals.
				if (l.getRemovalReason() == Entity.RemovalReason.DISCARDED
					&& level.getDifficulty() == Difficulty.PEACEFUL
					&& !l.getType().isAllowedInPeaceful() && belly(l) != null) {
					Later.run(level, 1, () -> burst(level, l));
				}
			}
		});

		FwipServerHooks.onServerStopped(s -> swallowing.clear());
	}

	/** The constructed instance, or the registered behavior. */
	public static FoodChainDart get() {
		return instance != null ? instance : (FoodChainDart) DartBehaviors.get(DartTypes.FOOD_CHAIN);
	}

	// -------- hitting --------

	/** Starts the hunger effect on a living mob that was hit. */
	@Override
	public void onHitEntity(DartHit hit) {
		if (ItemsUtil.playerImmune(this, hit)) {
			return;
		}
		if (!(hit.target() instanceof Mob mob) || !mob.isAlive()) {
			return;
		}
		start(hit.level(), mob, hit.shooter(), hit.duration(duration.i()));
	}

	/** Applies the hunger effect to the host for the given ticks. */
	public void start(ServerLevel level, LivingEntity host, @Nullable Entity shooter, int ticks) {
		host.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);
		DartDataManager.setVisual(host, VISUAL_HUNGRY, 1);
		Vec3 mouth = mouth(host);
		if (foodSounds.on()) {
			ItemsUtil.sound(level, mouth, ItemsSounds.FOOD_HUNGRY.get(), source(host), 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
		}
		level.sendParticles(ItemsParticles.FOOD_CRUMB.get(), mouth.x, mouth.y, mouth.z, 6, 0.2, 0.15, 0.2, 0.02);
	}

	@Override
	public void effectResumed(LivingEntity e, int amplifier) {
		DartDataManager.setVisual(e, VISUAL_HUNGRY, 1);
	}

	// -------- effect lifetime: watch the mouth --------

	@Override
	public boolean effectTicksEvery(int tickCount, int amplifier) {
		return true;
	}

	@Override
	public void effectTick(ServerLevel level, LivingEntity host, int amplifier) {
		// A host that is itself being swallowed neither drools nor eats.
		if (!host.isAlive() || swallowing.containsKey(host)) {
			return;
		}
		// Drool crumbs at the mouth.
		if (host.tickCount % Math.max(1, droolInterval.i()) == 0) {
			Vec3 m = mouth(host);
			level.sendParticles(ItemsParticles.FOOD_CRUMB.get(), m.x, m.y - 0.05, m.z, 1, 0.08, 0.02, 0.08, 0.0);
		}
		// Stored meals and victims still on their way in both count, so pending swallows cannot
		// overfill the belly. Example: maxMeals 10, 8 stored, 1 pending gives room 1.
		int room = maxMeals.i() - meals(host) - pendingFor(host);
		if (room <= 0) {
			return;
		}
		AABB box = host.getBoundingBox().inflate(touchMargin.d());
		List<LivingEntity> touching = level.getEntitiesOfClass(LivingEntity.class, box,
			candidate -> candidate != host && canSwallow(host, candidate));
		for (LivingEntity e : touching) {
			// The check comes before the decrement, so exactly room victims start.
			if (room-- <= 0) {
				break;
			}
			startSwallow(level, host, e);
		}
	}

	/**
	 * The prey test: a non-player mob creature, not control-immune or invulnerable, not a spared villager or
	 * pet, not already being swallowed or held by another dart, and strictly smaller than the host by volume.
	 */
	public boolean canSwallow(LivingEntity host, LivingEntity e) {
		if (!(e instanceof Mob) || e instanceof Player || !ItemsUtil.isCreature(e)) {
			return false;
		}
		if (DartHit.isControlImmune(e) || e.isInvulnerable()) {
			return false;
		}
		if (sparesVillagersPets.on() && (e instanceof AbstractVillager || ItemsUtil.isPet(e))) {
			return false;
		}
		// Checking the host too stops a host that is being swallowed from starting a swallow of
		// its own.
		if (e.is(FwipTags.DART_NEVER_TARGET) || swallowing.containsKey(e) || swallowing.containsKey(host)) {
			return false;
		}
		// Not while a pocket dart is sucking it in;
		if (e instanceof Mob m && ((PocketDart) DartBehaviors.get(DartTypes.POCKET)).isSucking(m)) {
			return false;
		}
		// and not while the inventory ecosystem is pocketing it.
		if (InventoryEcosystemDart.get().isPocketing(e)) {
			return false;
		}
		// Strictly smaller, with a small tolerance. Two mobs of equal volume, such as two of one
		// type, can never eat each other.
		return ItemsUtil.volume(e) < ItemsUtil.volume(host) - 1e-6;
	}

	private int pendingFor(LivingEntity host) {
		int n = 0;
		for (Swallow s : swallowing.values()) {
			if (s.host() == host) {
				n++;
			}
		}
		return n;
	}

	private void startSwallow(ServerLevel level, LivingEntity host, LivingEntity e) {
		// Dismount, drop riders and the leash before swallowing.
		e.stopRiding();
		e.ejectPassengers();
		if (e instanceof Mob m && m.isLeashed()) {
			m.dropLeash();
		}
		// The snapshot is taken before gravity is turned off, so the original flag is what gets
		// restored.
		swallowing.put(e, new Swallow(host, level.getGameTime(), e.position(), e.getYRot(), e.isNoGravity()));
		MobControl.hold(e, HOLD, MobControl.Hold.FROZEN);
		e.setNoGravity(true);
		if (foodSounds.on()) {
			ItemsUtil.sound(level, mouth(host), ItemsSounds.FOOD_SLURP.get(), source(host), 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.25F);
		}
	}

	/**
	 * Level with the head's yaw (pitch ignored), 0.45 of the width forward from the eyes and
	 * slightly below them. Example: width 0.9 puts it 0.405 blocks ahead.
	 */
	public static Vec3 mouth(LivingEntity host) {
		Vec3 look = Vec3.directionFromRotation(0.0F, host.getYHeadRot());
		return host.getEyePosition().add(look.scale(host.getBbWidth() * 0.45))
			.add(0.0, -0.12 * host.getScale(), 0.0);
	}

	private void tickSwallowing(ServerLevel level) {
		if (swallowing.isEmpty()) {
			return;
		}
		long now = level.getGameTime();
		List<Map.Entry<LivingEntity, Swallow>> done = null;
		Iterator<Map.Entry<LivingEntity, Swallow>> it = swallowing.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<LivingEntity, Swallow> entry = it.next();
			LivingEntity e = entry.getKey();
			if (e.level() != level) {
				continue;
			}
			Swallow s = entry.getValue();
			LivingEntity host = s.host();
			// A victim or host that died, was removed or left this level ends the swallow. Only a
			// victim still in the world is restored.
			if (e.isRemoved() || !e.isAlive() || host.isRemoved() || !host.isAlive() || host.level() != level) {
				it.remove();
				if (!e.isRemoved()) {
					unshrink(e, s);
				}
				continue;
			}
			// progress runs 0 to 1 over swallowTicks. ease = progress² starts slowly and speeds
			// up. Example with 8 ticks: after 4 ticks progress is 0.5, ease 0.25, scale 0.78. At
			// the end the scale is 0.12.
			float progress = Mth.clamp((float) (now - s.start()) / Math.max(1, swallowTicks.i()), 0.0F, 1.0F);
			float ease = progress * progress;
			shrinkTo(e, 1.0 - 0.88 * ease);
			Vec3 m = mouth(host);
			// The victim's feet go half its current height below the mouth, which puts its centre
			// at the mouth.
			Vec3 into = new Vec3(m.x, m.y - e.getBbHeight() * 0.5, m.z);
			Vec3 at = s.from().lerp(into, ease);
			e.setPos(at.x, at.y, at.z);
			e.setDeltaMovement(Vec3.ZERO);
			// One full turn over the whole swallow.
			float yaw = s.yaw0() + 360.0F * ease;
			e.setYRot(yaw);
			e.setYBodyRot(yaw);
			e.setYHeadRot(yaw);
			// Finished swallows are collected and completed after the loop. store() removes the
			// entity, which should not happen while this iterator is live.
			if (progress >= 1.0F) {
				it.remove();
				if (done == null) {
					done = new ArrayList<>();
				}
				done.add(Map.entry(e, s));
			}
		}
		if (done != null) {
			for (var entry : done) {
				finishSwallow(level, entry.getValue().host(), entry.getKey(), entry.getValue());
			}
		}
	}

	private static void shrinkTo(LivingEntity e, double factor) {
		AttributeInstance inst = e.getAttribute(Attributes.SCALE);
		if (inst == null) {
			return;
		}
		inst.removeModifier(SHRINK);
		// The old modifier is removed first so each tick replaces it instead of stacking.
		// ADD_MULTIPLIED_TOTAL with factor - 1 multiplies the total scale by factor. Example: 0.12
		// gives an amount of -0.88.
		inst.addTransientModifier(new AttributeModifier(SHRINK, factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private static void unshrink(LivingEntity e, Swallow s) {
		AttributeInstance inst = e.getAttribute(Attributes.SCALE);
		if (inst != null) {
			inst.removeModifier(SHRINK);
		}
		MobControl.release(e, HOLD);
		e.setNoGravity(s.noGravity());
	}

	private void finishSwallow(ServerLevel level, LivingEntity host, LivingEntity e, Swallow s) {
		unshrink(e, s);
		// The victim goes back to its starting spot and facing before being saved, so its stored
		// data does not hold the mouth position.
		e.setPos(s.from().x, s.from().y, s.from().z);
		e.setYRot(s.yaw0());
		store(level, host, e);
	}

	// -------- meals --------

	/**
	 * Stores e in the host's belly, removing it from the world and growing and healing the host. Returns false
	 * when the belly is full or e cannot be saved.
	 */
	public boolean store(ServerLevel level, LivingEntity host, LivingEntity e) {
		FoodChainBelly belly = belly(host);
		// A new belly is only put into state once both checks below pass.
		if (belly == null) {
			belly = new FoodChainBelly();
		}
		// A full belly or an unsavable victim returns false. The victim then stays in the world,
		// already unshrunk by finishSwallow.
		if (belly.size() >= maxMeals.i()) {
			return false;
		}
		CompoundTag tag = ItemsUtil.saveWithId(e);
		if (tag == null) {
			return false;
		}
		Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
		belly.meals.add(new FoodChainBelly.Meal(type.toString(), ItemsUtil.encode(tag)));
		// The first meal schedules the first rumble at half the interval. Example: 140 gives 70
		// ticks.
		if (belly.nextRumble <= 0) {
			belly.nextRumble = rumbleInterval.i() / 2;
		}
		DartDataManager.putState(host, belly);

		Vec3 m = mouth(host);
		// The meal now lives only in the belly's saved data.
		e.remove(Entity.RemovalReason.CHANGED_DIMENSION);

		// The scale is read before growth so the gulp fx can send the before/after ratio.
		float before = host.getScale();
		applyGrowth(host, belly.size());
		host.heal((float) healPerMeal.d());
		// Keeps a host carrying meals from despawning with them.
		if (host instanceof Mob mob) {
			mob.setPersistenceRequired();
		}
		DartDataManager.setVisual(host, VISUAL_BELLY, belly.size());

		RandomSource r = FwipRandom.get(level);
		if (foodSounds.on()) {
			ItemsUtil.sound(level, m, ItemsSounds.FOOD_GULP.get(), source(host), 1.2F, 0.85F + r.nextFloat() * 0.3F);
		}
		level.sendParticles(ItemsParticles.FOOD_CRUMB.get(), m.x, m.y, m.z, 10, 0.2, 0.2, 0.2, 0.06);
		level.sendParticles(ParticleTypes.HEART, m.x, m.y + 0.3, m.z, 1, 0.2, 0.1, 0.2, 0.0);
		float after = Math.max(0.001F, host.getScale());
		// The ratio is sent ×1000 as an int. Example: scale 1.0 growing to 1.15 sends 870. The
		// floor on after avoids dividing by zero.
		ItemsUtil.fx(host, FX_GULP, e.getId(), m, Vec3.ZERO, Math.round(before / after * 1000.0F));
		return true;
	}

	/** Sets the growth modifier from the meal count, capped at maxScale. */
	void applyGrowth(LivingEntity host, int meals) {
		AttributeInstance inst = host.getAttribute(Attributes.SCALE);
		if (inst == null) {
			return;
		}
		inst.removeModifier(GROWTH);
		// The cap is never below 1, so maxScale cannot shrink the host. Example: 0.15 × 10 meals
		// gives 2.5, under the default cap of 3.
		double factor = Math.min(1.0 + growthPerMeal.d() * meals, Math.max(1.0, maxScale.d()));
		// No modifier at or below 1×. A permanent modifier stays with the host's saved attributes.
		if (factor > 1.0 + 1e-9) {
			inst.addPermanentModifier(new AttributeModifier(GROWTH, factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	/** The live stomach record, or null. */
	public static @Nullable FoodChainBelly belly(LivingEntity host) {
		return DartDataManager.state(host, "fwip:food_chain_belly", FoodChainBelly.class);
	}

	/** Meal count of the live stomach (0 when there is none). */
	public static int meals(LivingEntity host) {
		FoodChainBelly b = belly(host);
		return b == null ? 0 : b.size();
	}

	/** True while e is being swallowed. */
	public boolean isSwallowing(LivingEntity e) {
		return swallowing.containsKey(e);
	}

	// -------- the belly rumble --------

	void bellyTick(ServerLevel level, LivingEntity host, FoodChainBelly belly) {
		// Resyncs the meal count if the visual drifted.
		if (DartDataManager.visual(host, VISUAL_BELLY) != belly.size()) {
			DartDataManager.setVisual(host, VISUAL_BELLY, belly.size());
		}
		// A dead host returns before the countdown moves. A live host counts down once per call.
		if (!host.isAlive() || --belly.nextRumble > 0) {
			return;
		}
		RandomSource r = FwipRandom.get(level);
		int interval = Math.max(20, rumbleInterval.i());
		// Next rumble falls between half and one and a half intervals. Example: 140 gives 70 to
		// 209 ticks.
		belly.nextRumble = interval / 2 + r.nextInt(interval);
		Vec3 c = host.getBoundingBox().getCenter();
		if (foodSounds.on()) {
			ItemsUtil.sound(level, c, ItemsSounds.FOOD_RUMBLE.get(), source(host), 0.8F, 0.8F + r.nextFloat() * 0.3F);
		}
		FoodChainBelly.Meal meal = belly.meals.get(r.nextInt(belly.meals.size()));
		SoundEvent voice = ambientOf(meal.type());
		if (voice != null && voices.on()) {
			// A random meal's ambient voice, quiet and low-pitched.
			ItemsUtil.sound(level, c, voice, source(host), 0.35F, 0.55F + r.nextFloat() * 0.1F);
		}
		// Masked to 30 bits plus one, so the value stays a positive int, is never 0 and changes
		// each rumble.
		DartDataManager.setVisual(host, VISUAL_RUMBLE, (int) (level.getGameTime() & 0x3FFFFFFF) + 1);
	}

	/** The entity type's entity.<path>.ambient sound, or null. */
	static @Nullable SoundEvent ambientOf(String typeId) {
		// A malformed id or a type without an ambient sound yields null, and the rumble stays
		// silent.
		Identifier t = Identifier.tryParse(typeId);
		if (t == null) {
			return null;
		}
		return BuiltInRegistries.SOUND_EVENT.getOptional(
			Identifier.fromNamespaceAndPath(t.getNamespace(), "entity." + t.getPath() + ".ambient")).orElse(null);
	}

	// -------- the burst --------

	/**
	 * Releases every meal alive, scattered around the host, and resets the host's growth. Returns how many
	 * meals were added back to the world.
	 */
	public int burst(ServerLevel level, LivingEntity host) {
		FoodChainBelly belly = belly(host);
		if (belly == null || belly.meals.isEmpty()) {
			return 0;
		}
		// The meals are copied, then the belly is cleared and dropped before any entity is
		// rebuilt. A second burst, such as from both the death hook and the leave hook, then finds
		// nothing and returns 0.
		List<FoodChainBelly.Meal> meals = new ArrayList<>(belly.meals);
		belly.meals.clear();
		DartDataManager.removeState(host, "fwip:food_chain_belly");
		DartDataManager.clearVisual(host, VISUAL_BELLY);
		// Growth is reset only on a host still in the world.
		if (host.isAlive() && !host.isRemoved()) {
			applyGrowth(host, 0);
		}

		// A removed host's centre is taken from its position and height.
		Vec3 c = host.isRemoved() ? host.position().add(0.0, host.getBbHeight() * 0.5, 0.0) : host.getBoundingBox().getCenter();
		RandomSource r = FwipRandom.get(level);
		int out = 0;
		double baseAngle = r.nextDouble() * Math.PI * 2.0;
		for (int i = 0; i < meals.size(); i++) {
			CompoundTag tag = ItemsUtil.decode(meals.get(i).data());
			Entity e = tag == null ? null : ItemsUtil.restore(level, tag);
			if (e == null) {
				Fwip.LOGGER.warn("Fwip: a swallowed {} could not be rebuilt and is lost", meals.get(i).type());
				continue;
			}
			// Meals spread evenly around a circle from a random start, each jittered by up to
			// ±0.25 rad. Example: 4 meals land about 90° apart.
			double angle = baseAngle + i * (Math.PI * 2.0 / meals.size()) + (r.nextDouble() - 0.5) * 0.5;
			// Each meal is centred on the host's centre but never below 0.1 above the host's feet.
			double y = Math.max(host.getY() + 0.1, c.y - e.getBbHeight() * 0.5);
			// Radians to degrees, minus 90 to turn the math angle into a yaw. Each meal then faces
			// the direction it is flung.
			e.snapTo(c.x, y, c.z, (float) (angle * 57.29578F) - 90.0F, 0.0F);
			if (e instanceof LivingEntity l) {
				if (burstFull.on()) {
					l.setHealth(l.getMaxHealth());
				}
				l.setYHeadRot(l.getYRot());
				l.setYBodyRot(l.getYRot());
				// Hurt and death timers carried in the saved data are cleared so the meal comes
				// back without a flinch or death pose.
				l.hurtTime = 0;
				l.deathTime = 0;
			}
			// Each meal gets 0.8× to 1.2× the configured speed.
			double speed = burstSpeed.d() * (0.8 + r.nextDouble() * 0.4);
			e.setDeltaMovement(Math.cos(angle) * speed, burstLift.d(), Math.sin(angle) * speed);
			// Only meals actually added back are counted.
			if (ItemsUtil.addBack(level, e)) {
				out++;
			}
		}
		if (foodSounds.on()) {
			ItemsUtil.sound(level, c, ItemsSounds.FOOD_BURST.get(), source(host), 1.4F, 0.9F + r.nextFloat() * 0.2F);
		}
		level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 20,
			host.getBbWidth() * 0.4, host.getBbHeight() * 0.3, host.getBbWidth() * 0.4, 0.08);
		level.sendParticles(ItemsParticles.FOOD_CRUMB.get(), c.x, c.y, c.z, 24,
			host.getBbWidth() * 0.4, host.getBbHeight() * 0.3, host.getBbWidth() * 0.4, 0.15);
		if (!host.isRemoved()) {
			// The fx is attached to the host, so it is only sent while the host exists.
			ItemsUtil.fx(host, FX_BURST, -1, c, Vec3.ZERO, out);
		}
		return out;
	}

	@Override
	public void effectEnded(ServerLevel level, LivingEntity e) {
		DartDataManager.clearVisual(e, VISUAL_HUNGRY);
		if (!e.isAlive()) {
			return;
		}
		Vec3 m = mouth(e);
		if (meals(e) > 0) {
			if (foodSounds.on()) {
				ItemsUtil.sound(level, m, ItemsSounds.FOOD_BURP.get(), source(e), 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
			}
			level.sendParticles(ParticleTypes.POOF, m.x, m.y, m.z, 3, 0.08, 0.05, 0.08, 0.01);
		} else {
			level.sendParticles(FwipParticles.EFFECT_END.get(), m.x, m.y, m.z, 4, 0.2, 0.2, 0.2, 0.02);
		}
	}

	@Override
	public boolean endPuff() {
		return false; // effectEnded() already sends its own end particles.
	}

	@Override
	protected @Nullable ParticleOptions immuneParticle() {
		return ItemsParticles.FOOD_CRUMB.get();
	}

	// -------- effect contract --------

	@Override
	public int defaultDuration() {
		return duration.i();
	}

	@Override
	public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
		if (target.level() instanceof ServerLevel level) {
			start(level, target, shooter, ticks);
		}
	}

	@Override
	public void clearEffect(LivingEntity target) {
		super.clearEffect(target);
		DartDataManager.clearVisual(target, VISUAL_HUNGRY);
	}

	/** Bursts the target's belly; true if any meal came out. */
	@Override
	public boolean trigger(LivingEntity target) {
		return target.level() instanceof ServerLevel level && burst(level, target) > 0;
	}

	// -------- inspection --------

	/** The contents as entity types; meals with unknown types are skipped. */
	public static List<EntityType<?>> contents(LivingEntity host) {
		List<EntityType<?>> out = new ArrayList<>();
		FoodChainBelly b = belly(host);
		if (b == null) {
			return out;
		}
		for (FoodChainBelly.Meal m : b.meals()) {
			Identifier id = Identifier.tryParse(m.type());
			if (id != null) {
				// Ids that fail to parse or are not registered are skipped.
				BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(out::add);
			}
		}
		return out;
	}

	/** The entity's own sound source. */
	static SoundSource source(LivingEntity e) {
		return e.getSoundSource();
	}
}
