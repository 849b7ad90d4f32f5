/*
 * Turns the sounds that mobs carrying this dart's harmful effect make into short-lived entities. A
 * sound call is bracketed by begin, intercept and end, in that order. begin pushes a frame on the
 * static FRAMES stack when the entity is taxed and the kind is enabled. intercept stores the first
 * sound of the entity on top and reports it as captured. end pops the frame and builds a cube,
 * spikes or a note from it. A server explosion hook spawns a ringing sphere for taxed sources.
 * track files made entities per origin UUID in MADE and caps them, and server stop clears both
 * static stores.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * TAXES SOUND. While levied, the sounds a mob makes come out of it as
 * objects instead.
 *
 * <ul>
 *   <li>FOOTSTEPS become PERCUSSION CUBES.</li>
 *   <li>HURT sounds fire SOUND SPIKES radiating around the victim.</li>
 *   <li>AMBIENT voices become FLOATING NOTES.</li>
 *   <li>EXPLOSIONS become RINGING SPHERES.</li>
 * </ul>
 *
 * All objects of one mob pool against {@code maxObjectsPerMob}, culled
 * oldest-first.
 */
public final class SoundTaxDart extends DartBehavior {

  // ----- effect -----

  public final ConfigValue.Int duration;

  /** Lifetime of the made objects (ticks). */
  public final ConfigValue.Int objectLifetime;

  /** Objects one origin mob may have out at once; oldest are popped. */
  public final ConfigValue.Int maxObjects;

  // ----- the map -----

  private final ConfigSpec.Builder kindsCfg;

  /**
   * Read by taxes(STEP); when off, begin opens no frame for footsteps, so they are never captured.
   */
  private final ConfigValue.Bool stepsOn;

  private final ConfigValue.Bool hurtOn;

  private final ConfigValue.Bool ambientOn;

  /**
   * Explosions are not a Kind, so this switch is read only by the explosion hook in the
   * constructor, never by taxes.
   */
  private final ConfigValue.Bool explosionsOn;

  // ----- the objects -----

  private final ConfigSpec.Builder cubesCfg;

  public final ConfigValue.Dbl cubeBounce;

  public final ConfigValue.Dbl cubeKick;

  /** Ticks between one cube's notes. */
  public final ConfigValue.Int cubeNoteCooldown;

  private final ConfigSpec.Builder spikesCfg;

  /**
   * At 0, fireSpikes returns at once, so a captured hurt sound produces nothing.
   */
  public final ConfigValue.Int spikeCount;

  public final ConfigValue.Dbl spikeDamage;

  public final ConfigValue.Dbl spikeSpeed;

  /** Tilt of the spikes in degrees. */
  public final ConfigValue.Dbl spikeTilt;

  public final ConfigValue.Dbl noteRiseSpeed;

  private final ConfigSpec.Builder sphereCfg;

  public final ConfigValue.Int sphereLifetime;

  public final ConfigValue.Dbl sphereDiameter;

  public final ConfigValue.Dbl sphereDamage;

  public final ConfigValue.Dbl sphereFastSpeed;

  public final ConfigValue.Dbl sphereKick;

  public final ConfigValue.Dbl sphereStartRoll;

  public final ConfigValue.Dbl sphereRollFriction;

  public final ConfigValue.Dbl sphereBounce;

  public final ConfigValue.Int sphereHitCooldown;

  // ----- feedback -----

  private final ConfigValue.Bool taxSounds;

// ----- sound interception -----

  /** The sound kinds that can be taxed. */
  public enum Kind { STEP, HURT, AMBIENT }

   /** Is {@code e} currently levied and are its sounds taxed? */
  public static boolean isTaxed(@Nullable Entity e) {
    // Client-side entities are never taxed, so frames and made objects exist only on the server.
    if (!(e instanceof LivingEntity l) || l.level().isClientSide())
      return false;
    // Before any SoundTaxDart is constructed, instance is null, and every entity counts as
    // untaxed.
    SoundTaxDart d = instance;
    Holder<MobEffect> h = d == null ? null : d.effectHolder();
    return h != null && l.hasEffect(h);
  }

  /** Opens a frame when {@code e} is taxed and its kind of sound is enabled. */
  public static boolean begin(Entity e, Kind kind, @Nullable BlockState step,
      @Nullable DamageSource source) {
    // get() may fall back to the registry here, because isTaxed already proved instance is set.
    if (!isTaxed(e) || !get().taxes(kind))
      return false;
    // Frames stack, so a sound call nested inside another one gets its own frame; intercept and
    // end only ever look at the top.
    FRAMES.push(new Frame(e, kind, step, source));
    return true;
  }

  /** Captures the first sound of the framed entity. Only a non-silent
   *  body's sound is taken. */
  public static boolean intercept(Entity e, SoundEvent sound, float volume,
      float pitch) {
    Frame f = FRAMES.peek();
    // A sound from any entity other than the innermost framed one, or from a silent one, is left
    // alone and reported as not captured.
    if (f == null || f.entity != e || e.isSilent())
      return false;
    // Only the first sound is stored; later sounds in the same frame are still reported as
    // captured but change nothing.
    if (f.sound == null) {
      f.sound = sound;
      f.volume = volume;
      f.pitch = pitch;
    }
    return true;
  }

  /** Closes the frame and turns the captured sound into its object. */
  public static void end(Entity e) {
    Frame f = FRAMES.peek();
    // An end call for another entity leaves the top frame in place, so a mismatched begin and end
    // pair keeps its frame open.
    if (f == null || f.entity != e)
      return;
    // The frame is popped before any check, so it is closed even when nothing was captured or the
    // level is not a server level.
    FRAMES.pop();
    if (f.sound == null || !(e.level() instanceof ServerLevel l)
        || !(e instanceof LivingEntity mob))
      return;
    SoundTaxDart d = get();
    try {
      switch (f.kind) {
        case STEP -> d.track(mob,
            PercussionCube.drop(l, mob, f.step, d));
        // Hurt spikes ignore the captured sound and pitch; only the frame's damage source is
        // passed on.
        case HURT -> d.fireSpikes(l, mob, f.source);
        case AMBIENT -> d.track(mob, FloatingNote.release(l, mob,
            f.sound, f.volume, f.pitch, d));
      }
    } catch (RuntimeException ex) {
      Fwip.LOGGER.warn("Fwip: a taxed sound could not become its object", ex);
    }
  }

  /** One taxed sound call in progress. */
  private static final class Frame {

    final Entity entity;
    final Kind kind;
    final @Nullable BlockState step;
    final @Nullable DamageSource source;
    // First sound captured by intercept.
    @Nullable
    SoundEvent sound;

    /**
     * Kept at 1 unless intercept captures a sound, which overwrites volume and pitch together.
     */
    float volume = 1f;
    float pitch = 1f;

    Frame(Entity entity, Kind kind, @Nullable BlockState step,
        @Nullable DamageSource source) {
      this.entity = entity;
      this.kind = kind;
      this.step = step;
      this.source = source;
    }
  }

  /** An object made from a taxed sound. */
  public interface SoundObject {

    /** Removes the object when it is culled from the pool. */
    void pop();
  }

  /**
   * Static and shared by every level; the top element is the frame of the innermost begin.
   */
  private static final Deque<Frame> FRAMES = new ArrayDeque<>();

  /** Origin UUID -> made objects, oldest first. */
  private static final Map<UUID, Deque<Entity>> MADE = new HashMap<>();

// ----- construction -----

  private static @Nullable SoundTaxDart instance;

  /**
   * Each construction overwrites the static instance, so the latest SoundTaxDart is the one the
   * static hooks use.
   */
  public SoundTaxDart() {
    super(DartTypes.SOUND_TAX);
    this.duration = cfg.ticks("duration", 400);
    this.objectLifetime = cfg.ticks("objectLifetime", 200);
    // Clamped to 1..1024, so track always keeps at least the newest object.
    this.maxObjects = cfg.integer("maxObjectsPerMob", 48, 1, 1024);

    this.kindsCfg = cfg.section("sounds_taxed");
    this.stepsOn = kindsCfg.bool("footstepsBecomeCubes", true);
    this.hurtOn = kindsCfg.bool("hurtSoundsFireSpikes", true);
    this.ambientOn = kindsCfg.bool("ambientSoundsBecomeNotes", true);
    this.explosionsOn = kindsCfg.bool("explosionsBecomeSpheres", true);

    this.cubesCfg = cfg.section("cubes");
    this.cubeBounce = cubesCfg.number("cubeBounce", 0.6, 0.0, 1.0);
    this.cubeKick = cubesCfg.number("cubeKick", 0.25, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    this.cubeNoteCooldown = cubesCfg.integer("cubeNoteCooldown", 8, 0, 200, ConfigValue.Unit.TICKS);

    this.spikesCfg = cfg.section("spikes");
    this.spikeCount = spikesCfg.integer("spikeCount", 3, 0, 32);
    this.spikeDamage = spikesCfg.health("spikeDamage", 2.0);
    this.spikeSpeed = spikesCfg.number("spikeSpeed", 0.8, 0.0, 8.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    this.spikeTilt = spikesCfg.number("spikeTilt", 8.0, -90.0, 90.0, ConfigValue.Unit.DEGREES);

    this.noteRiseSpeed = cfg.section("notes")
      .number("noteRiseSpeed", 0.025, 0.0, 1.0, ConfigValue.Unit.BLOCKS_PER_TICK);

    this.sphereCfg = cfg.section("sphere");
    this.sphereLifetime = sphereCfg.ticks("sphereLifetime", 600);
    this.sphereDiameter = sphereCfg.number("sphereDiameter", 2.0, 0.5, 16.0,
      ConfigValue.Unit.BLOCKS);
    this.sphereDamage = sphereCfg.health("sphereDamage", 4.0);
    this.sphereFastSpeed = sphereCfg.number("sphereFastSpeed", 0.3, 0.0, 8.0,
      ConfigValue.Unit.BLOCKS_PER_TICK);
    this.sphereKick = sphereCfg.number("sphereKick", 0.7, 0.0, 8.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    this.sphereStartRoll = sphereCfg.number("sphereStartRoll", 0.25, 0.0, 8.0,
      ConfigValue.Unit.BLOCKS_PER_TICK);
    this.sphereRollFriction = sphereCfg.number("sphereRollFriction", 0.95, 0.0, 1.0);
    this.sphereBounce = sphereCfg.number("sphereBounce", 0.55, 0.0, 1.0);
    this.sphereHitCooldown = sphereCfg.integer("sphereHitCooldown", 10, 0, 200, ConfigValue.Unit.TICKS);

    this.taxSounds = cfg.section("feedback").bool("taxSounds", true);

    registerEffect(MobEffectCategory.HARMFUL, 2060152);
    instance = this;

    // An explosion whose direct or indirect source is taxed becomes a
    // ringing sphere instead.
    FwipServerHooks.onExplosion((level, explosion) -> {
      if (!(level instanceof ServerLevel sl))
        return true;
      Entity direct = explosion.getDirectSourceEntity();
      LivingEntity cause = explosion.getIndirectSourceEntity();
      // The direct source is preferred; for example, an untaxed direct entity caused by a taxed
      // mob makes the sphere belong to that mob.
      Entity taxed = isTaxed(direct) ? direct : isTaxed(cause) ? cause : null;
      if (taxed == null || !explosionsOn.on())
        return true;
      // Returns false after spawning the sphere, while every path that spawns nothing returns
      // true.
      RingingSphere.spawn(sl, explosion.center(), taxed);
      return false;
    });
    FwipServerHooks.onServerStopped(s -> {
      // Drops any frames left open and the per-mob lists, so a later server start begins with
      // empty state.
      FRAMES.clear();
      MADE.clear();
    });
  }

  public static SoundTaxDart get() {
    // Falls back to the registered behavior for SOUND_TAX; the cast throws if another class is
    // registered there.
    return instance != null ? instance
        : (SoundTaxDart) DartBehaviors.get(DartTypes.SOUND_TAX);
  }

  public boolean taxes(Kind kind) {
    return switch (kind) {
      case STEP -> stepsOn.on();
      case HURT -> hurtOn.on();
      case AMBIENT -> ambientOn.on();
    };
  }

// ----- levy -----

  @Override
  public void onHitEntity(DartHit hit) {
    // Immune players are skipped first; then only a living Mob is levied, with the hit's duration
    // defaulting to the configured value.
    if (ItemsUtil.playerImmune(this, hit))
      return;
    if (!(hit.target() instanceof Mob mob) || !mob.isAlive())
      return;
    levy(hit.level(), mob, hit.shooter(), hit.duration(duration.i()));
  }

  /** Applies the tax effect and plays the levy feedback. */
  public void levy(ServerLevel level, LivingEntity target, @Nullable Entity shooter, int ticks) {
    // Amplifier 0, not ambient, with particles and icon shown; the shooter is passed as the
    // effect's source entity.
    target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);
    Vec3 c = target.getBoundingBox().getCenter();
    if (taxSounds.on())
      ItemsUtil.sound(level, c, ItemsSounds.TAX_LEVY.get(),
        target.getSoundSource(), 1f, 1f);
    // Three particles scattered over 30% of the target's box size, with zero speed.
    level.sendParticles(ItemsParticles.TAX_WAVE.get(), c.x, c.y, c.z, 3,
      target.getBbWidth() * 0.3, target.getBbHeight() * 0.3, target.getBbWidth() * 0.3, 0);
  }

  @Override
  public boolean effectTicksEvery(int tickCount, int amplifier) {
    return tickCount % 20 == 0; // once a second
  }

  @Override
  public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
    if (!e.isAlive())
      return;
    // One particle just above eye level for each tick that effectTicksEvery lets through.
    level.sendParticles(ItemsParticles.TAX_WAVE.get(), e.getX(),
      e.getEyeY() + 0.35, e.getZ(), 1, 0.15, 0.05, 0.15, 0.0);
  }

  @Override
  public boolean endPuff() {
    // Returns false here; effectEnded plays its own end sound and particles.
    return false;
  }

  @Override
  protected @Nullable ParticleOptions immuneParticle() {
    return ItemsParticles.TAX_WAVE.get();
  }

  @Override
  public int defaultDuration() {
    return duration.i();
  }

  @Override
  public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks,
      int stacks) {
    // Client-side calls do nothing, since levy needs a ServerLevel.
    if (target.level() instanceof ServerLevel level)
      levy(level, target, shooter, ticks);
  }

  public static int objectsOf(LivingEntity owner) {
    // Counts only entries not yet removed, without pruning them; an owner never tracked gives 0.
    Deque<Entity> list = MADE.get(owner.getUUID());
    if (list == null)
      return 0;
    int n = 0;
    for (Entity e : list)
      if (!e.isRemoved())
        n++;
    return n;
  }

  private void fireSpikes(ServerLevel level, LivingEntity mob, @Nullable DamageSource source) {
    int n = spikeCount.i();
    if (n <= 0)
      return;
    // A random start angle, then n even steps: with n = 3 and a0 = 0.5, the spikes leave at about
    // 0.5, 2.59 and 4.69 radians.
    double a0 = FwipRandom.get(level).nextDouble() * Math.PI * 2.0;
    Vec3 c = mob.getBoundingBox().getCenter();
    for (int i = 0; i < n; i++) {
      double a = a0 + i * Math.PI * 2.0 / n;
      track(mob, SoundSpike.fire(level, mob, c, a, this));
    }
    if (taxSounds.on())
      ItemsUtil.sound(level, c, ItemsSounds.TAX_SPIKES.get(), mob.getSoundSource(),
        1f, 1f + FwipRandom.get(level).nextFloat() * 0.2f);
    level.sendParticles(ItemsParticles.TAX_WAVE.get(), c.x, c.y, c.z, 2,
      0.1, 0.1, 0.1, 0.0);
  }

// ----- production -----

  /** Produce the object for one kind of sound. */
  public void make(ServerLevel level, LivingEntity mob, Kind kind) {
    // Unlike end, this needs no captured sound; a footstep uses the block under the mob, and hurt
    // spikes get no damage source.
    Entity made = switch (kind) {
      case STEP -> PercussionCube.drop(level, mob, level.getBlockState(mob.getOnPos()), this);
      case HURT -> {
        fireSpikes(level, mob, null);
        // Spikes are tracked inside fireSpikes, so null is yielded and track ignores it.
        yield null;
      }
      case AMBIENT -> {
        // The mob's own ambient voice; TAX_NOTE is the fallback when it
        // has none.
        SoundEvent voice = FoodChainDart.ambientOf(BuiltInRegistries.ENTITY_TYPE
          .getKey(mob.getType()).toString());
        yield FloatingNote.release(level, mob,
          voice != null ? voice : ItemsSounds.TAX_NOTE.get(), 1f, 1f, this);
      }
    };
    track(mob, made);
  }

  /** Records an object made for {@code owner}; beyond the per-origin cap
   *  the oldest are popped first. */
  void track(LivingEntity owner, @Nullable Entity made) {
    if (made == null)
      return;
    Deque<Entity> list = MADE.computeIfAbsent(owner.getUUID(), k -> new ArrayDeque<>());
    // Removed entities are pruned first so they don't use up the cap; the new object then goes to
    // the back.
    var it = list.iterator();
    while (it.hasNext())
      if (it.next().isRemoved())
        it.remove();
    list.addLast(made);
    // Evicts from the front: with a cap of 48 and 48 live objects, adding one makes 49, and the
    // oldest is popped.
    while (list.size() > maxObjects.i()) {
      Entity old = list.pollFirst();
      // SoundObjects remove themselves through pop(); any other entity is discarded directly.
      if (old instanceof SoundObject o)
        o.pop();
      else if (old != null)
        old.discard();
    }
  }

  @Override
  public void effectEnded(ServerLevel level, LivingEntity e) {
    // A mob that died while taxed gets no end sound or particles.
    if (!e.isAlive())
      return;
    Vec3 c = e.getBoundingBox().getCenter();
    if (taxSounds.on())
      ItemsUtil.sound(level, c, ItemsSounds.TAX_END.get(), e.getSoundSource(), 1f, 1f);
    level.sendParticles(ItemsParticles.TAX_WAVE.get(), c.x, c.y, c.z, 2, 0.2, 0.2, 0.2, 0.0);
    // A count of 0 makes sendParticles send one note whose offset values act as motion parameters
    // rather than spread.
    level.sendParticles(ParticleTypes.NOTE, c.x, e.getY() + e.getBbHeight() + 0.3,
      c.z, 0, 0.3, 0.0, 0.0, 1.0);
  }
}
