/*
 * Implements a dart behavior that, on a block hit, spawns a stationary drum entity that beats on a
 * fixed interval, and on a mob hit applies a timed effect that makes the mob itself beat. Each
 * beat plays a sound and particle, emits an instrument game event that is also handed straight to
 * Wardens out of normal hearing range, and installs a Lure program through MindAi on nearby
 * hostile mobs without a target. Drums also periodically install a Distract program on mobs that
 * do have a target. The lured map records which mobs each source touched, so release can undo them
 * when the drum breaks or goes away, the effect ends or is cleared, or a drumming mob leaves dead.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drum Dart. A stuck drum beats in place; nearby hostile mobs are <b>lured</b>
 * toward the thump, hunting mobs can be <b>distracted</b>, and the thump is a
 * <b>vibration event</b> that reaches Wardens from further away. A mob hit by
 * the dart drums and lures for the effect's duration.
 */
public final class DrumDart extends DartBehavior {

	/**
	 * Keys under which the lure and distraction programs are stored per mob in MindAi; release
	 * checks each stored program's source before clearing it.
	 */
	public static final String LURE = "fwip:drum_lure";
	public static final String DISTRACT = "fwip:drum_distract";
	/**
	 * Visual key set to 1 when the effect is added or resumed and cleared when it ends or is
	 * cleared.
	 */
	public static final String VISUAL = "fwip:drum";

	/**
	 * The maximum update interval means position updates are effectively never resent after spawn,
	 * which suits an entity placed once at a fixed spot.
	 */
	public static final RegistryEntry<EntityType<?>, EntityType<DrumEntity>> DRUM = Reg.keyed(Registries.ENTITY_TYPE, "drum",
			key -> EntityType.Builder.of(DrumEntity::new, MobCategory.MISC).noLootTable().noSummon().sized(0.3f, 0.3f)
					.clientTrackingRange(10).updateInterval(Integer.MAX_VALUE).build(key));

	public static final RegistryEntry<ParticleType<?>, SimpleParticleType> THUMP = FwipParticles.simple("drum_thump");
	public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPLINTER = FwipParticles.simple("drum_splinter");

	// ── config ──
	private final ConfigSpec.Builder onBlock = cfg.section("on_block");
	private final ConfigValue.Int blockDuration = onBlock.ticks("blockDuration", 400);
	public final ConfigValue.Int beatInterval = onBlock.ticks("beatInterval", 20);
	private final ConfigValue.Dbl lureRange = onBlock.blocks("lureRange", 24.0);
	/**
	 * Radius within which a lured mob stands still instead of pathing or following.
	 */
	private final ConfigValue.Dbl arriveDistance = onBlock.blocks("gatherDistance", 2.5);

	private final ConfigSpec.Builder distraction = cfg.section("distraction");
	private final ConfigValue.Bool distracts = distraction.bool("distractsHunters", true);
	private final ConfigValue.Dbl distractRange = distraction.blocks("distractRange", 12.0);
	/**
	 * Probability rolled per hunting mob on each distraction pulse.
	 */
	private final ConfigValue.Dbl distractChance = distraction.chance("distractChance", 0.5);
	private final ConfigValue.Int distractInterval = distraction.ticks("distractInterval", 40);
	/**
	 * Length of a Distract hold, counted from the game time it was set.
	 */
	private final ConfigValue.Int distractTicks = distraction.ticks("distractTicks", 20);
	private final ConfigValue.Bool vibrations = distraction.bool("thumpsAreVibrations", true);
	/**
	 * Wardens beyond the event's own radius but within this distance get the thump delivered
	 * directly.
	 */
	private final ConfigValue.Dbl wardenRange = distraction.blocks("wardenHearingRange", 32.0);

	private final ConfigSpec.Builder onMob = cfg.section("on_mob");
	private final ConfigValue.Int mobDuration = onMob.ticks("mobDuration", 200);
	private final ConfigValue.Dbl mobLureRange = onMob.blocks("mobLureRange", 24.0);

	private final ConfigValue.Bool thumps = cfg.section("feedback").bool("thumpSound", true);

	// Mobs pulled by each source (drum or drumming mob), so they can be released
	// when that source goes away.
	private final Map<Entity, Set<Mob>> lured = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Registers the effect and a leave hook; drumming mobs that leave alive keep their entry until
	 * the effect ends or is cleared.
	 */
	public DrumDart() {
		super(DartTypes.DRUM);
		registerEffect(MobEffectCategory.NEUTRAL, 0xB3312C);
		FwipServerHooks.onEntityLeave((e, level) -> {
			// A drumming mob that leaves the level dead releases its pull right away.
			if (e instanceof LivingEntity l && level instanceof ServerLevel sl && lured.containsKey(l) && !l.isAlive())
				release(sl, l);
		});
	}

	public static DrumDart get() {
		return (DrumDart) DartBehaviors.get(DartTypes.DRUM);
	}

	@Override
	public BlockOutcome onHitBlock(DartBlockHit hit) {
		ServerLevel level = hit.level();
		DartEntity dart = hit.dart();
		// The squared-length threshold avoids normalizing a near-zero velocity; otherwise the
		// hit's recorded direction is used.
		Vec3 dir = dart != null && dart.getDeltaMovement().lengthSqr() > 1.0E-6 ? dart.getDeltaMovement().normalize()
				: hit.dir().normalize();
		DrumEntity drum = DRUM.get().create(level, EntitySpawnReason.TRIGGERED);
		// If the drum entity cannot be created, the dart simply sticks as usual.
		if (drum == null) return BlockOutcome.STICK;
		ItemStack stack;
		if (dart != null) {
			// The drum carries one copy of the dart's pickup item, falling back to a fresh dart
			// item when there is no dart or the copy is empty.
			stack = dart.getPickupItemStackOrigin().copyWithCount(1);
		} else {
			stack = new ItemStack(FwipItems.dart(type));
		}
		if (stack.isEmpty()) stack = new ItemStack(FwipItems.dart(type));
		if (hit.barbed() && !DartItem.isBarbed(stack)) DartItem.barb(stack);
		// Angles in degrees from the travel direction: (0,0,1) gives yaw 0, (1,0,0) gives yaw 90,
		// and straight up gives pitch 90.
		float yaw = (float) (Math.atan2(dir.x, dir.z) * 180.0 / Math.PI);
		float pitch = (float) (Math.atan2(dir.y, dir.horizontalDistance()) * 180.0 / Math.PI);
		Vec3 centre = hit.location().subtract(dir.scale(0.125)); // pulled back slightly from the hit point
		// Phase the beat so the first thump comes on the tick after spawn.
		int phase = Math.floorMod(level.getGameTime() + 1, Math.max(1, beatInterval.i()));
		drum.setup(centre, yaw, pitch, dart, stack, hit.shooter(), blockDuration.i(), phase);
		level.addFreshEntity(drum);
		// With a dart, it stays stuck but cannot be picked up since the drum holds the item; with
		// no dart, the hit is consumed.
		return dart != null ? BlockOutcome.STICK_NO_PICKUP : BlockOutcome.CONSUMED;
	}

	/** The drum's beat: thump, lure, and the periodic distraction pulse. */
	void tickDrum(ServerLevel level, DrumEntity drum) {
		// Clamped to at least 1 so a zero or negative config value cannot divide by zero.
		int beat = Math.max(1, beatInterval.i());
		long t = level.getGameTime();
		if (Math.floorMod(t - drum.beatPhase(), beat) != 0) return;
		Vec3 at = drum.drumCentre();
		thump(level, drum, at);
		lureUntargeted(level, drum, at, lureRange.d());
		int every = Math.max(1, distractInterval.i());
		// Runs only on beat ticks, so this picks the first beat in each window of every ticks,
		// after the first window. Example: beat 20, every 40 gives offsets 0, 20, 40, 60 → mod 40
		// = 0, 20, 0, 20, so every other beat distracts.
		if (distracts.on() && drum.age() >= every && Math.floorMod(t - drum.beatPhase(), every) < beat)
			distract(level, drum, at);
	}

	void thump(ServerLevel level, Entity source, Vec3 at) {
		if (thumps.on())
			level.playSound(null, at.x, at.y, at.z, FwipSounds.DRUM_THUMP.get(), SoundSource.NEUTRAL, 1.2f,
					0.95f + FwipRandom.get(level).nextFloat() * 0.1f);
		level.sendParticles(THUMP.get(), at.x, at.y, at.z, 1, 0, 0, 0, 0);
		vibrate(level, source, at);
	}

	private void vibrate(ServerLevel level, Entity source, Vec3 at) {
		if (!vibrations.on()) return;
		Holder<GameEvent> event = GameEvent.INSTRUMENT_PLAY;
		GameEvent.Context ctx = GameEvent.Context.of(source);
		// Listeners within the event's own radius hear it as usual...
		level.gameEvent(event, at, ctx);
		// ...and Wardens beyond that, up to the configured range, get it delivered directly.
		double r = wardenRange.d();
		// Wardens within the smaller of this and their own listener radius already got the event
		// from level.gameEvent and are skipped below.
		int normal = event.value().notificationRadius();
		// The search box is a cube; the distance check below trims it to a sphere.
		List<Warden> wardens = level.getEntitiesOfClass(Warden.class, new AABB(at, at).inflate(r),
				alive -> alive.isAlive());
		for (Warden w : wardens) {
			double d = w.position().distanceTo(at);
			if (d <= Math.min(normal, w.getVibrationUser().getListenerRadius())) continue; // reached it naturally
			if (d > r) continue;
			// Passes the event straight to the Warden's own vibration listener, bypassing the
			// usual range limit.
			w.updateDynamicGameEventListener((dyn, lvl) -> {
				GameEventListener listener = dyn.getListener();
				if (listener instanceof VibrationSystem.Listener l)
					l.handleGameEvent(lvl, event, ctx, at);
			});
		}
	}

	private void lureUntargeted(ServerLevel level, Entity source, Vec3 at, double range) {
		// Identity-based set, so mobs are compared by reference.
		Set<Mob> set = lured.computeIfAbsent(source, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
		for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(range),
				candidate -> candidate != source && canLure(candidate))) {
			double d = m.distanceToSqr(at);
			if (d > range * range) continue;
			// Don't pull fighters off fights.
			if (Trap1Targets.hasTarget(m)) continue;
			// Skips the mob when it holds an active lure from this source, or from another source
			// at least as near. Example: a drum 10 blocks away (100 squared) loses the mob to a
			// new source 5 blocks away (25 squared).
			if (MindAi.get(m, LURE) instanceof Lure cur && cur.active(m)
					&& !(cur.source != source && m.distanceToSqr(cur.at()) > d)) continue; // held by this or a nearer source
			MindAi.set(m, LURE, new Lure(source, arriveDistance.d()));
			// The mob may still sit in a previous source's set; release there checks the stored
			// program's source before clearing.
			set.add(m);
		}
	}

	private void distract(ServerLevel level, DrumEntity drum, Vec3 at) {
		double r = distractRange.d();
		Set<Mob> set = lured.computeIfAbsent(drum, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
		for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(r), this::canLure)) {
			if (m.distanceToSqr(at) > r * r) continue;
			// Roughly distractChance of eligible hunters, for example half at 0.5, are held on
			// each pulse.
			if (!Trap1Targets.hasTarget(m)) continue; // only hunters need distracting
			if (FwipRandom.get(level).nextDouble() >= distractChance.d()) continue;
			MindAi.set(m, DISTRACT, new Distract(drum, level.getGameTime() + distractTicks.i()));
			set.add(m);
		}
	}

	/**
	 * Shared filter for both luring and distraction.
	 */
	private boolean canLure(Mob m) {
		// Wardens are never pulled; they only hear the thump as a vibration.
		return m.isAlive() && !m.isNoAi() && Trap1Targets.hostileMob(m, null)
				&& !m.is(FwipTags.DART_NEVER_TARGET) && !(m instanceof net.minecraft.world.entity.monster.warden.Warden);
	}

	/**
	 * Releases without the splinter effects of breakDrum.
	 */
	void drumGone(ServerLevel level, Entity source) {
		release(level, source);
	}

	/** The drum splinters and stops, and so does everything it was pulling. */
	void breakDrum(ServerLevel level, DrumEntity drum, @Nullable DartEntity dart) {
		Vec3 c = drum.drumCentre();
		level.sendParticles(SPLINTER.get(), c.x, c.y, c.z, 10, 0.1, 0.1, 0.1, 0.08);
		level.playSound(null, c.x, c.y, c.z, FwipSounds.DRUM_THUMP.get(), SoundSource.NEUTRAL, 0.9f, 0.55f);
		level.playSound(null, c.x, c.y, c.z, FwipSounds.DART_SNAP.get(), SoundSource.NEUTRAL, 0.8f, 0.9f);
		if (dart != null) dart.discard();
		release(level, drum);
	}

	private void release(ServerLevel level, Entity source) {
		// Removing the entry first means a second release for the same source does nothing.
		Set<Mob> set = lured.remove(source);
		if (set == null) return;
		for (Mob m : set) {
			// Only programs installed by this source are cleared; a mob since taken over by
			// another source keeps its newer program.
			if (MindAi.get(m, LURE) instanceof Lure l && l.source == source) MindAi.clear(m, LURE);
			if (MindAi.get(m, DISTRACT) instanceof Distract d && d.source == source) MindAi.clear(m, DISTRACT);
		}
	}

	/** Pulls a mob toward a drum or a drumming entity. */
	static final class Lure implements MindAi.Program {
		final Entity source;
		final double arrive;
		Lure(Entity source, double arrive) {
			this.source = source;
			this.arrive = arrive;
		}

		/**
		 * Distract uses 12, above this value.
		 */
		@Override public int priority() { return 10; }

		/**
		 * A drum source also has to be playing; a lure lapses as soon as the mob gains a target.
		 */
		private boolean active(Mob mob) {
			return source.isAlive() && source.level() == mob.level() && !Trap1Targets.hasTarget(mob)
					&& (!(source instanceof DrumEntity d) || d.playing());
		}

		Vec3 at() {
			return source instanceof DrumEntity d ? d.drumCentre() : source.position();
		}

		@Override
		public MindAi.@Nullable Move move(Mob mob) {
			// Returning null gives no move once the lure is inactive, though the program stays
			// stored until cleared or replaced.
			if (!active(mob)) return null;
			Vec3 at = at();
			// Within the arrive radius the mob stands still.
			if (mob.distanceToSqr(at) <= arrive * arrive) return MindAi.Move.stand();
			// A drum stands still; a drumming mob is followed.
			return source instanceof DrumEntity ? MindAi.Move.path(at, 1.0)
					: MindAi.Move.follow(source, 1.0, arrive);
		}

		@Override
		public @Nullable Vec3 look(Mob mob) {
			if (!active(mob)) return null;
			return source instanceof DrumEntity d ? d.drumCentre() : source.getEyePosition();
		}
	}

	/** Holds a hunting mob still, facing the drum, for a short while. */
	static final class Distract implements MindAi.Program {
		final DrumEntity source;
		final long until;
		Distract(DrumEntity source, long until) {
			this.source = source;
			this.until = until;
		}

		@Override public int priority() { return 12; } // above the lure

		private boolean active(Mob mob) {
			// Expires by game time alone, so no cleanup is needed when the hold runs out.
			return source.isAlive() && source.playing() && mob.level().getGameTime() < until;
		}

		@Override
		public MindAi.@Nullable Move move(Mob mob) {
			return active(mob) ? MindAi.Move.stand() : null;
		}

		@Override
		public @Nullable Vec3 look(Mob mob) {
			return active(mob) ? source.drumCentre() : null;
		}
	}

	public static boolean isLured(Mob m) {
		// Reports true only while the stored lure is still active, not merely present.
		return MindAi.has(m, LURE) && MindAi.get(m, LURE) instanceof Lure l && l.active(m);
	}

	public static boolean isDistracted(Mob m) {
		return MindAi.get(m, DISTRACT) instanceof Distract d && d.active(m);
	}

	@Override
	public void onHitEntity(DartHit hit) {
		LivingEntity t = hit.target();
		if (!t.isAlive()) return;
		// Duration comes from the hit, with mobDuration as its default.
		apply(t, hit.shooter(), hit.duration(mobDuration.i()));
	}

	private void apply(LivingEntity t, @Nullable Entity shooter, int ticks) {
		// Amplifier 0, not ambient, particles and icon shown.
		t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);
	}

	/**
	 * effectTick is called every tick; the beat filter inside decides when anything happens.
	 */
	@Override public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

	/** True on this entity's beat; offset by entity id so drummers don't all
	 *  beat on the same tick. */
	public static boolean mobBeat(long gameTime, int entityId, int beat) {
		// Example: beat 20 and entity id 45 beats at game times 45, 65, 85…; id 46 beats one tick
		// later.
		return Math.floorMod(gameTime - entityId, Math.max(1, beat)) == 0;
	}

	/** A drumming mob thumps and lures on its beat. */
	@Override
	public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
		if (!mobBeat(level.getGameTime(), e.getId(), beatInterval.i())) return;
		// The thump comes from 0.6 of the entity's height.
		Vec3 at = e.position().add(0, e.getBbHeight() * 0.6, 0);
		thump(level, e, at);
		lureUntargeted(level, e, at, mobLureRange.d());
	}

	@Override protected @Nullable ParticleOptions immuneParticle() { return THUMP.get(); }
	@Override public int defaultDuration() { return mobDuration.i(); }

	@Override
	public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
		apply(target, shooter, ticks);
	}

	@Override
	public void effectAdded(LivingEntity entity, int amplifier) {
		DartDataManager.setVisual(entity, VISUAL, 1);
	}

	@Override
	public void effectResumed(LivingEntity entity, int amplifier) {
		DartDataManager.setVisual(entity, VISUAL, 1);
	}

	@Override
	public void effectEnded(ServerLevel level, LivingEntity entity) {
		DartDataManager.clearVisual(entity, VISUAL);
		// Ending the effect releases every mob this entity was pulling.
		release(level, entity);
	}

	@Override
	public void clearEffect(LivingEntity target) {
		super.clearEffect(target);
		DartDataManager.clearVisual(target, VISUAL);
		// Releasing needs a server level, so on a client level only the visual is cleared.
		if (target.level() instanceof ServerLevel sl) release(sl, target);
	}

	/** One beat's worth of thumping and pulling from the target itself. */
	@Override
	public boolean trigger(LivingEntity target) {
		if (target.level() instanceof ServerLevel level) {
			Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
			thump(level, target, at);
			lureUntargeted(level, target, at, mobLureRange.d());
			return true;
		}
		return false;
	}
}
