package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipTags;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Dart of the Dungeon-Belly — swallow a creature whole into a pocket dungeon. This class holds the
 * config and the effect lifecycle; the dungeons themselves live in {@link BellyDungeons}.
 */
public final class DungeonBellyDart extends DartBehavior {

    // ── Config ─────────────────────────────────────────────────────────────────────────────────
    private final ConfigValue.Int duration = cfg.ticks("duration", 600);

    private final ConfigSpec.Builder hostCfg = cfg.section("host");
    /** Minimum host height (blocks). */
    private final ConfigValue.Dbl minHeight = hostCfg.blocks("minHostHeight", 2.5);
    /** Mouth opening size (blocks). */
    private final ConfigValue.Dbl mouthWidth = hostCfg.number("mouthWidth", 1.2, 0.2, 8.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl mouthHeight = hostCfg.number("mouthHeight", 1.6, 0.2, 8.0, ConfigValue.Unit.BLOCKS);

    private final ConfigSpec.Builder mitesCfg = cfg.section("mites");
    /** Number of mites (min–max). */
    private final ConfigValue.Int miteMin = mitesCfg.integer("mitesMin", 2, 0, 32);
    private final ConfigValue.Int miteMax = mitesCfg.integer("mitesMax", 4, 0, 32);
    private final ConfigValue.Dbl miteHealth = mitesCfg.health("miteHealth", 6.0);
    private final ConfigValue.Dbl miteAttack = mitesCfg.health("miteAttack", 2.0);
    private final ConfigValue.Dbl miteSpeed = mitesCfg.number("miteSpeed", 0.35, 0.0, 2.0);
    private final ConfigValue.Int miteXp = mitesCfg.integer("miteXp", 3, 0, 1000);
    /** Ticks between mites emerging. */
    private final ConfigValue.Int miteInterval = mitesCfg.ticks("miteEmergeInterval", 40);

    private final ConfigSpec.Builder insideCfg = cfg.section("inside");
    private final ConfigValue.Bool leversSteer = insideCfg.bool("leversSteerTheHost", true);
    private final ConfigValue.Int leverTicks = insideCfg.ticks("leverDuration", 60);
    private final ConfigValue.Dbl heartDamage = insideCfg.health("heartDamage", 10.0);
    private final ConfigValue.Dbl acidDamage = insideCfg.health("acidDamage", 1.0);
    /**
     * At least 1 tick, up to 1200.
     */
    private final ConfigValue.Int acidInterval = insideCfg.integer("acidInterval", 20, 1, 1200, ConfigValue.Unit.TICKS);
    /** Ticks for the roller floor to make one full turn. */
    private final ConfigValue.Int rollerPeriod = insideCfg.integer("rollerTurnTicks", 120, 20, 12_000, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder exitCfg = cfg.section("getting_out");
    /** The rumble warning before an unsought exit (ticks). */
    private final ConfigValue.Int warnTicks = exitCfg.ticks("rumbleWarning", 60);
    /** Cannot be re-swallowed for this long after coming out. */
    private final ConfigValue.Int reswallow = exitCfg.ticks("reswallowCooldown", 40);

    private final ConfigSpec.Builder viewsCfg = cfg.section("views");
    /** How far out the views reach (blocks). */
    private final ConfigValue.Dbl viewRange = viewsCfg.blocks("viewRange", 64.0);
    /** How far out creatures appear in the views (blocks). */
    private final ConfigValue.Dbl viewEntityRange = viewsCfg.blocks("viewCreatureRange", 32.0);
    /** Sections sent around each viewed cell (0 = only its own). */
    private final ConfigValue.Int viewSectionRadius = viewsCfg.integer("viewSectionRadius", 1, 0, 4);
    /** Volume and pitch multipliers for muffled sounds. */
    private final ConfigValue.Dbl muffledVolume = viewsCfg.multiplier("muffledVolume", 0.45);
    private final ConfigValue.Dbl muffledPitch = viewsCfg.multiplier("muffledPitch", 0.8);

    private final ConfigSpec.Builder techCfg = cfg.section("technical");
    /** Dungeons are placed this many blocks apart. */
    private final ConfigValue.Int cellSpacing = techCfg.integer("cellSpacing", 512, 64, 65_536, ConfigValue.Unit.BLOCKS);
    /** Records of hosts not seen for this long are dropped (ticks, default one hour). */
    private final ConfigValue.Int recordTimeout = techCfg.ticks("forgetUnseenHostAfter", 72_000);

    public DungeonBellyDart() {
        super(DartTypes.DUNGEON_BELLY);
        registerEffect(MobEffectCategory.NEUTRAL, 0xD9667A); // salmon
        // Each call forces the class to initialise at construction, which performs its
        // registration. Client.init() has no body of its own.
        Client.init();
        BellySounds.init();
        BellyContent.init();
        BellyDungeons.init();
        BellyViewPayload.register();
        BellyCommands.init();
    }

    /**
     * The cast holds only while DartBehaviors maps DUNGEON_BELLY to this class.
     */
    public static DungeonBellyDart get() { return (DungeonBellyDart) DartBehaviors.get(DartTypes.DUNGEON_BELLY); }

    public int duration() { return duration.i(); }
    public double minHeight() { return minHeight.d(); }
    public double mouthWidth() { return mouthWidth.d(); }
    public double mouthHeight() { return mouthHeight.d(); }
    int miteMin() { return miteMin.i(); }
    int miteMax() { return miteMax.i(); }
    /**
     * Mites always get at least 1 health, whatever is configured.
     */
    double miteHealth() { return Math.max(1.0, miteHealth.d()); }
    double miteAttack() { return miteAttack.d(); }
    double miteSpeed() { return miteSpeed.d(); }
    int miteXp() { return miteXp.i(); }
    int miteInterval() { return miteInterval.i(); }
    public int leverTicks() { return leverTicks.i(); }
    public boolean leversSteer() { return leversSteer.on(); }
    public double heartDamage() { return heartDamage.d(); }
    double acidDamage() { return acidDamage.d(); }
    int acidInterval() { return acidInterval.i(); }
    public int rollerPeriod() { return rollerPeriod.i(); }
    public int warnTicks() { return warnTicks.i(); }
    int reswallowCooldown() { return reswallow.i(); }
    /** The spacing between dungeon cells, in blocks. */
    public int cellSpacing() { return cellSpacing.i(); }
    double viewRange() { return viewRange.d(); }
    double viewEntityRange() { return viewEntityRange.d(); }
    public int viewSectionRadius() { return viewSectionRadius.i(); }
    double muffledVolume() { return muffledVolume.d(); }
    double muffledPitch() { return muffledPitch.d(); }
    /**
     * Widened from the configured int to a long.
     */
    long recordTimeout() { return recordTimeout.i(); }

    /** Hosts: tall enough to swallow; never players or {@link DartHit#isControlImmune control-immune} creatures. */
    public boolean eligible(LivingEntity e) {
        // The 1.0e-6 slack lets a creature whose height equals minHostHeight pass despite
        // floating-point rounding. Players and control-immune creatures are refused whatever their
        // size.
        return !(e instanceof Player) && !DartHit.isControlImmune(e) && e.getBbHeight() >= minHeight.d() - 1.0e-6;
    }

    // ── Dart flight ────────────────────────────────────────────────────────────────────────────
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity target = hit.target();
        // Players are checked before eligibility so that they get the control-blocked response
        // rather than the too-small sparks, even though eligible() would also reject them.
        if (target instanceof Player) {
            controlBlocked(hit);
        } else if (!eligible(target)) {
            tooSmall(hit.level(), target);
        } else {
            // Amplifier 1; the configured duration is passed as the value hit.duration works from.
            applyEffect(target, hit.shooter(), hit.duration(duration.i()), 1);
        }
    }

    /** Sparks and a sound above a target too small to be a host. */
    static void tooSmall(ServerLevel level, LivingEntity target) {
        Vec3 c = target.getBoundingBox().getCenter();
        // Ten sparks just above the head, spread over 0.4 of the target's width on each horizontal
        // side.
        level.sendParticles(BellyContent.KEY_SPARK.get(),
                c.x, target.getY() + target.getBbHeight() + 0.15, c.z, 10,
                target.getBbWidth() * 0.4, 0.1, target.getBbWidth() * 0.4, 0.06);
        level.playSound(null, c.x, c.y, c.z, BellySounds.TOO_SMALL.get(),
                SoundSource.NEUTRAL, 0.6f, 1.3f);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return BellyContent.KEY_SPARK.get();
    }

    // ── Effect lifecycle ───────────────────────────────────────────────────────────────────────
    @Override
    public int defaultDuration() { return duration.i(); }

    @Override
    public void effectAdded(LivingEntity entity, int amplifier) {
        // A dungeon opens only on the server and only for an eligible host. Otherwise the effect
        // stays applied with no dungeon behind it.
        if (!(entity.level() instanceof ServerLevel level) || !eligible(entity)) return;
        BellyDungeon d = BellyDungeons.open(entity, null);
        // When open() gives no dungeon, neither the mouth sound nor the breath particles play.
        if (d == null) return;
        Vec3 m = BellyMouth.frame(entity).center();
        level.playSound(null, m.x, m.y, m.z, BellySounds.OPEN.get(), entity.getSoundSource(), 1.1f, 0.8f);
        level.sendParticles(BellyContent.BREATH.get(), m.x, m.y, m.z, 10, 0.35, 0.4, 0.35, 0.02);
    }

    @Override
    public void effectResumed(LivingEntity entity, int amplifier) {
        // The effect resumed on the host: reopen its dungeon.
        if (eligible(entity)) BellyDungeons.open(entity, null);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        BellyDungeon d = BellyDungeons.of(entity);
        // Ending acts only when the entity still has a dungeon, so an effect ending on a non-host
        // does nothing.
        if (d != null) BellyDungeons.end(d, BellyDungeons.EndReason.EFFECT_ENDED);
    }

    @Override
    protected void onReduced(LivingEntity host, double factor) {
        // An occupied dungeon keeps at least the rumble warning's worth of effect time left.
        BellyDungeon d = BellyDungeons.of(host);
        Holder<MobEffect> effect = effectHolder();
        // Nothing is done without a dungeon, without occupants, or when the effect has no
        // registered holder.
        if (d == null || d.occupants.isEmpty() || effect == null) return;
        MobEffectInstance inst = host.getEffect(effect);
        int left = inst == null ? 0 : inst.getDuration();
        // With the default rumbleWarning of 60, a reduction that leaves 45 ticks is replaced by a
        // fresh 60-tick instance. One that leaves 60 or more is kept as it is.
        if (left >= warnTicks.i()) return;
        if (inst != null) host.removeEffect(effect);
        // The replacement always has amplifier 0, and Math.max keeps its duration at 1 tick or
        // more.
        host.addEffect(new MobEffectInstance(effect, Math.max(1, warnTicks.i()), 0));
    }

    @Override
    public boolean endPuff() { return false; }

    static boolean isHostTag(LivingEntity e) { return e.is(FwipTags.DART_BOSS); }

    // ── Client wiring ──────────────────────────────────────────────────────────────────────────
    /** Client-side config for the dungeon views. */
    public static final class Client {
        private Client() {}

        private static final ConfigSpec.Builder C = FwipConfig
                .client("dungeonbelly", "absurd", "dungeon_belly_dart").section("client");

        /** Resolution of the view textures (pixels per block). */
        public static final ConfigValue.Int VIEW_RESOLUTION = C.integer("viewPixelsPerBlock", 128, 16, 512);
        /** Views re-rendered per frame. */
        public static final ConfigValue.Int VIEWS_PER_FRAME = C.integer("viewsPerFrame", 3, 1, 16);
        /** Occupant camera sway multiplier (0 turns it off). */
        public static final ConfigValue.Dbl SWAY = C.multiplier("cameraSway", 1.0);

        static void init() {} // triggers class init (registration)
    }
}
