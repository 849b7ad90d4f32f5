package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.mixin.elemental.ArrowLifeAccessor;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.world.LightTrail;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * <b>Glowdart</b> — lights things up.
 *
 * <ul>
 *   <li><b>Mob:</b> applies the glow effect; while it lasts the mob can carry a light with it.</li>
 *   <li><b>Block:</b> the lodged dart keeps a light at its position and gives off glow particles
 *       until its block light duration runs out. A faint shimmer plays on impact and as the
 *       mob effect ends.</li>
 * </ul>
 */
public final class GlowDart extends DartBehavior {

	public static final String VISUAL = "fwip:glow";

	/** Mote particle used for the glow bursts. */
	public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MOTE = FwipParticles.simple("glow_mote");

	// ==================== mob config ====================
	private final ConfigSpec.Builder onMob = cfg.section("on_mob");
	/**
	 * 20 * 20 = 400 ticks; also what defaultDuration reports.
	 */
	private final ConfigValue.Int glowTicks = onMob.ticks("glowDuration", 20 * 20);
	private final ConfigValue.Bool carriesLight = onMob.bool("carriesLight", true);
	/** Light level the glowing mob, and a lodged dart, give off (0–15). */
	private final ConfigValue.Int lightLevel = onMob.integer("lightLevel", 12, 0, 15);

	// ==================== block config ====================
	private final ConfigSpec.Builder onBlock = cfg.section("on_block");
	/**
	 * 60 * 20 = 1200 ticks, measured against the dart's life counter in tickInBlock.
	 */
	private final ConfigValue.Int blockTicks = onBlock.ticks("blockLightDuration", 60 * 20);
	/** Ticks between glow particles from a lodged dart. */
	private final ConfigValue.Int squidEvery = onBlock.ticks("blockParticleInterval", 12);

	private final ConfigSpec.Builder fx = cfg.section("feedback");
	private final ConfigValue.Bool shimmer = fx.bool("shimmerSound", true);

	/**
	 * Resolved on first use by holder() and reused afterwards.
	 */
	private @Nullable Holder<MobEffect> cachedHolder;

	public GlowDart() {
		super(DartTypes.GLOW);
		registerEffect(MobEffectCategory.NEUTRAL, 0x4EE0D6);
		// A glow dart leaving the level drops any light kept for it, whether it is flying or
		// lodged.
		FwipServerHooks.onEntityLeave((e, level) -> {
			if (e instanceof DartEntity d && d.dartType() == DartTypes.GLOW) LightTrail.remove(d);
		});
	}

	private Holder<MobEffect> holder() {
		var h = cachedHolder;
		if (h == null) h = cachedHolder = effectHolder();
		return h;
	}

	// ==================== live dart ====================

	@Override public void onHitEntity(DartHit hit) {
		var t = hit.target();
		// Amplifier 0, not ambient, no effect particles, icon shown; the shooter is recorded as
		// the source.
		t.addEffect(new MobEffectInstance(holder(), hit.duration(glowTicks.i()), 0, false, false, true), hit.shooter());
		if (shimmer.on()) hit.level().playSound(null, t.getX(), t.getY(), t.getZ(),
				FwipSounds.GLOW_SHIMMER.get(), SoundSource.NEUTRAL, 0.9f, 1f);
		// A burst of motes around the target on impact.
		hit.level().sendParticles(MOTE.get(), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
				12, t.getBbWidth() * 0.4, t.getBbHeight() * 0.35, t.getBbWidth() * 0.4, 0.02);
	}

	@Override protected @Nullable ParticleOptions immuneParticle() { return MOTE.get(); }

	@Override public void effectAdded(LivingEntity e, int amplifier) {
		DartDataManager.setVisual(e, "fwip:glow", 1);
		if (carriesLight.on()) LightTrail.follow(e, lightLevel.i());
	}

	/**
	 * Resuming repeats the add step so the visual and the carried light come back.
	 */
	@Override public void effectResumed(LivingEntity e, int amplifier) { effectAdded(e, amplifier); }

	@Override public boolean effectTicksEvery(int tick, int amplifier) { return true; }

	/**
	 * Runs every tick, since effectTicksEvery always returns true.
	 */
	@Override public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
		// Re-assert the carried light every tick.
		if (carriesLight.on()) LightTrail.follow(e, lightLevel.i());
	}

	@Override public void effectEnded(ServerLevel level, LivingEntity e) {
		// Removed whether or not carriesLight is on, so a light added under an earlier setting is
		// still cleared.
		LightTrail.remove(e);
		// Drop the visual record.
		DartDataManager.clearVisual(e, "fwip:glow");
		if (shimmer.on()) level.playSound(null, e.getX(), e.getY(), e.getZ(),
				FwipSounds.GLOW_SHIMMER.get(), SoundSource.NEUTRAL, 0.4f, 0.7f);
		level.sendParticles(MOTE.get(), e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
				8, e.getBbWidth() * 0.4, e.getBbHeight() * 0.35, e.getBbWidth() * 0.4, 0.01);
	}

	// ==================== stuck dart ====================

	@Override public BlockOutcome onHitBlock(DartBlockHit hit) {
		var dart = hit.dart();
		if (dart != null) {
			dart.setGlowingTip(true);
			// Light the spot just in front of the impact point.
			LightTrail.keep(hit.level(), dart,
					BlockPos.containing(hit.location().subtract(hit.dir().scale(0.1))), lightLevel.i());
		}
		if (shimmer.on()) hit.level().playSound(null, hit.location().x, hit.location().y, hit.location().z,
				FwipSounds.GLOW_SHIMMER.get(), SoundSource.BLOCKS, 0.8f, 1.2f);
		return BlockOutcome.STICK;
	}

	@Override public void tickFlight(DartEntity dart) {
		if (!dart.glowingTip()) dart.setGlowingTip(true);
	}

	@Override public void tickInBlock(DartEntity dart) {
		// Light and particles are handled only on the server.
		if (!(dart.level() instanceof ServerLevel level)) return;
		int life = ((ArrowLifeAccessor) dart).fwip$life();
		// Once the block light duration is reached, the tip and light are turned off a single
		// time; the glowingTip check keeps remove from running on every later tick.
		if (life >= blockTicks.i()) {
			if (dart.glowingTip()) {
				dart.setGlowingTip(false);
				LightTrail.remove(dart);
			}
			return;
		}
		if (!dart.glowingTip()) dart.setGlowingTip(true);
		// Keep the light at the lodged dart's position.
		LightTrail.keep(level, dart, BlockPos.containing(dart.position()), lightLevel.i());
		// Math.max keeps an interval of 0 from dividing by zero; with 12, a particle shows at life
		// 0, 12, 24 and so on.
		if (life % Math.max(1, squidEvery.i()) == 0) {
			level.sendParticles(ParticleTypes.GLOW, dart.getX(), dart.getY(), dart.getZ(), 1, 0.2, 0.2, 0.2, 0);
		}
	}

	@Override public int defaultDuration() { return glowTicks.i(); }
}
