package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>SPORE</b> — a dart that lodges, grows, and then bursts into a spore cloud.
 *
 * <ul>
 *   <li><b>On mob:</b> the dart grows through three visible stages on the wound and bursts
 *       when its growth time runs out, when triggered, or (if configured) when the host dies.
 *       A spent dart stays stuck in its hole.
 *   <li><b>Spore cloud:</b> a real entity ({@link SporeCloud}). Living entities inside it get
 *       Poison and Nausea; the shooter can be spared.
 *   <li><b>On block:</b> a brown mushroom grows above if there is room and it is dark enough;
 *       the dart sticks either way.
 * </ul>
 */
public final class SporeDart extends DartBehavior {

  /** Stage of a spore dart that has burst or been cancelled. */
  public static final int STAGE_SPENT = 4;

  /** Entity type of the spore cloud left by a burst. */
  public static final RegistryEntry<EntityType<?>, EntityType<SporeCloud>> CLOUD =
      Reg.keyed(
          Registries.ENTITY_TYPE,
          "spore_cloud",
          key ->
              EntityType.Builder.of(SporeCloud::new, MobCategory.MISC)
                  .noLootTable()
                  .noSummon()
                  .sized(6F, 3F)
                  .clientTrackingRange(10)
                  .updateInterval(Integer.MAX_VALUE)
                  .build(key));

  public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPORE =
      FwipParticles.simple("spore");

  // --- lodged ---
  private final ConfigSpec.Builder onMob = cfg.section("on_mob");
  private final ConfigValue.Int growTicks = onMob.ticks("growDuration", 120);
  private final ConfigValue.Bool burstOnDeath = onMob.bool("burstWhenHostDies", true);

  // --- cloud ---
  private final ConfigSpec.Builder cloud = cfg.section("cloud");
  private final ConfigValue.Dbl cloudRadius = cloud.blocks("cloudRadius", 3.0);
  private final ConfigValue.Int cloudTicks = cloud.ticks("cloudDuration", 100);
  private final ConfigValue.Int poisonTicks = cloud.ticks("poisonDuration", 80);
  private final ConfigValue.Int nauseaTicks = cloud.ticks("nauseaDuration", 80);
  private final ConfigValue.Int poisonLevel = cloud.integer("poisonLevel", 1, 1, 10);
  private final ConfigValue.Int cloudCheck = cloud.ticks("cloudInterval", 10);
  private final ConfigValue.Bool sparesShooter = cloud.bool("sparesTheShooter", true);

  // --- block ---
  private final ConfigSpec.Builder onBlock = cfg.section("on_block");
  private final ConfigValue.Bool growsMushroom = onBlock.bool("growsMushroom", true);
  private final ConfigValue.Int blockLight = onBlock.integer("mushroomMaxLight", 12, 0, 15);

  /**
   * The holder is resolved on first use and reused afterwards.
   */
  private @Nullable Holder<MobEffect> cachedHolder;
  /**
   * Keyed by entity identity, this holds the game time of each recent hit.
   */
  private final Map<LivingEntity, Long> lodging = new IdentityHashMap<>();

  public SporeDart() {
    super(DartTypes.SPORE);
    registerEffect(MobEffectCategory.HARMFUL, 0x9C7A54);
  }

  private Holder<MobEffect> holder() {
    Holder<MobEffect> h = cachedHolder;
    if (h == null) {
      h = cachedHolder = effectHolder();
    }
    return h;
  }

  @Override
  public void onHitEntity(DartHit hit) {
    long now = hit.level().getGameTime();

    if (!lodging.isEmpty()) {
      // Hits older than 5 ticks are dropped. Pruning happens only on a new hit, so an entry can
      // stay until the next hit lands or its dart starts growing.
      lodging.values().removeIf(at -> now - at > 5);
    }
    lodging.put(hit.target(), now);

    // The effect outlasts the fuse by one tick, so tickStuck bursts the dart at age growTicks
    // before effectEnded can mark it spent.
    showGrowth(hit.target(), growTicks.i() + 1);

    hit.level()
        .sendParticles(
            SPORE.get(),
            hit.pos().x,
            hit.pos().y,
            hit.pos().z,
            6,
            0.1,
            0.1,
            0.1,
            0.02);
  }

  @Override
  protected @Nullable ParticleOptions immuneParticle() {
    return SPORE.get();
  }

  /**
   * Shows the growth as this dart's own effect on the host, never shortening one that already
   * lasts long enough.
   */
  private void showGrowth(LivingEntity t, int ticks) {
    MobEffectInstance cur = t.getEffect(holder());
    if (cur != null && cur.getDuration() >= ticks) {
      return;
    }
    t.addEffect(
        new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, false, true));
  }

  /** Map a spore dart's age to its visible growth stage. */
  int stageAt(long age) {
    // The floor of 3 keeps the divisor from being zero and lets all three stages appear.
    int g = Math.max(3, growTicks.i());
    // With growTicks 120, ages 0–39 give stage 1, 40–79 give stage 2 and 80 or more give stage 3.
    // The cap keeps the stage at 3 or below.
    return 1 + (int) Math.min(2, (age * 3) / g);
  }

  @Override
  public boolean ticksWhileStuck() {
    return true;
  }

  @Override
  public void tickStuck(ServerLevel level, LivingEntity host, StuckDart dart) {
    // A dart at stage 0 only starts growing if it matches a hit recorded in onHitEntity.
    if (dart.stage() == 0) {
      Long at = lodging.get(host);
      // Only a dart stuck in the same game tick as a recorded hit starts growing. Any other
      // stage-0 dart stays at stage 0 and never ticks on.
      if (at == null || at != dart.stuckAt()) {
        return;
      }
      // The entry is removed so one recorded hit starts at most one dart.
      lodging.remove(host);
      dart = dart.withStage(1);
      StuckDarts.update(host, dart);
    }
    // Unmatched stage-0 darts and spent stage-4 darts do nothing here.
    if (dart.stage() < 1 || dart.stage() > 3) {
      return;
    }
    long age = level.getGameTime() - dart.stuckAt();
    if (age >= growTicks.i()) {
      burst(level, host, dart);
      return;
    }
    int stage = stageAt(age);
    if (stage != dart.stage()) {
      StuckDarts.update(host, dart.withStage(stage));
      Vec3 p = StuckDarts.woundPos(host, dart);
      // Lower pitch each stage.
      level.playSound(
          null,
          p.x,
          p.y,
          p.z,
          FwipSounds.SPORE_GROW.get(),
          SoundSource.NEUTRAL,
          0.6F,
          1.2F - 0.15F * stage);
      // Stage 1 gives 3 particles, stage 2 gives 6 and stage 3 gives 9. The pitch runs 1.05, 0.9,
      // 0.75.
      level.sendParticles(
          SPORE.get(), p.x, p.y, p.z, 3 * stage, 0.1, 0.1, 0.1, 0.01);
    } else if (age % 20 == 7) {
      // This is a single ambient puff once every 20 ticks between stage changes.
      Vec3 p = StuckDarts.woundPos(host, dart);
      level.sendParticles(SPORE.get(), p.x, p.y + 0.1, p.z, 1, 0.05, 0.05, 0.05, 0.005);
    }
  }

  /** Spend the dart (keeping it stuck) and puff a spore cloud at the wound. */
  void burst(ServerLevel level, LivingEntity host, StuckDart dart) {
    // Bursting does not remove the dart; it is only marked spent.
    if (StuckDarts.bySerial(host, dart.serial()) != null) {
      // The cloud below is spawned even if the dart is no longer listed.
      StuckDarts.update(host, dart.withStage(STAGE_SPENT));
    }
    Vec3 p = StuckDarts.woundPos(host, dart);
    spawnCloud(level, p, dart.shooterOrNull());
    // Fade the growth effect unless other spores are still growing.
    refreshGrowth(host);
  }

  public void spawnCloud(ServerLevel level, Vec3 at, @Nullable UUID owner) {
    SporeCloud cloud = CLOUD.get().create(level, EntitySpawnReason.TRIGGERED);
    // When creation fails there is no cloud, sound or particles.
    if (cloud == null) {
      return;
    }
    cloud.setup((float) cloudRadius.d(), cloudTicks.i(), owner);
    cloud.setPos(at.x, at.y, at.z);
    level.addFreshEntity(cloud);
    level.playSound(
        null,
        at.x,
        at.y,
        at.z,
        FwipSounds.SPORE_BURST.get(),
        SoundSource.NEUTRAL,
        1.2F,
        0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
    level.sendParticles(SPORE.get(), at.x, at.y, at.z, 40, 0.6, 0.6, 0.6, 0.12);
  }

  /** Applies the cloud's effects to those inside it, once per configured interval. */
  void cloudTick(ServerLevel level, SporeCloud cloud) {
    int every = Math.max(1, cloudCheck.i());
    // Fires on ages 1, 1+every, 1+2·every and so on; with an interval of 10 that is ages 1, 11,
    // 21. The right side is reduced too, so an interval of 1 fires every tick.
    if (cloud.age() % every != 1 % every) {
      return;
    }
    double r = cloud.radius();
    Vec3 c = cloud.position();
    UUID owner = cloud.owner();
    // When the owner is not found in this level, the player-harm check below does not apply and
    // the effects carry no source.
    Entity ownerEntity = owner == null ? null : level.getEntity(owner);

    for (LivingEntity e :
        level.getEntitiesOfClass(
            LivingEntity.class,
            new AABB(c, c).inflate(r + 1),
            LivingEntity::isAlive)) {
      // Spare the shooter if configured; skip spectators and anyone outside the radius.
      if ((e.getUUID().equals(owner) && sparesShooter.on())
          || e.isSpectator()
          || !inside(e.getBoundingBox(), c, r)) {
        continue;
      }
      // Respect the rules on players harming each other.
      if (e instanceof Player victim
          && ownerEntity instanceof Player attacker
          && victim != attacker
          && !attacker.canHarmPlayer(victim)) {
        continue;
      }
      // Effects are only re-applied when close to running out.
      int poison = DartHit.scaledDuration(e, poisonTicks.i());
      int nausea = DartHit.scaledDuration(e, nauseaTicks.i());
      MobEffectInstance p = e.getEffect(MobEffects.POISON);
      // With poisonDuration 80 and an interval of 10, poison is topped up only once it falls below
      // 60 ticks.
      if (p == null || p.getDuration() < poison - cloudCheck.i() * 2) {
        // poisonLevel 1..10 maps to amplifier 0..9.
        e.addEffect(new MobEffectInstance(MobEffects.POISON, poison, poisonLevel.i() - 1), ownerEntity);
      }
      MobEffectInstance n = e.getEffect(MobEffects.NAUSEA);
      if (n == null || n.getDuration() < nausea - cloudCheck.i() * 2) {
        e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, nausea, 0), ownerEntity);
      }
    }
  }

  /** Whether the box comes within distance r of the point c. */
  static boolean inside(AABB box, Vec3 c, double r) {
    // Per axis the gap is zero when c lies within the box's span. For a box spanning x 0..1 and
    // c.x of 3, dx is 2.
    double dx = Math.max(Math.max(box.minX - c.x, 0), c.x - box.maxX);
    double dy = Math.max(Math.max(box.minY - c.y, 0), c.y - box.maxY);
    double dz = Math.max(Math.max(box.minZ - c.z, 0), c.z - box.maxZ);
    return dx * dx + dy * dy + dz * dz <= r * r;
  }

  // === "about to go off" warning ===

  /**
   * Keep the growth effect on while any spore is still growing, lasting until the last one
   * bursts, and remove it once none is.
   */
  private void refreshGrowth(LivingEntity host) {
    long now = host.level().getGameTime();
    // This stays negative when no spore in stages 1–3 remains.
    long latest = -1;
    for (StuckDart d : StuckDarts.list(host)) {
      if (isSpore(d) && d.stage() >= 1 && d.stage() <= 3) {
        // This is the remaining fuse. A dart exactly at its fuse gives 0, which still keeps the
        // effect for one tick.
        latest = Math.max(latest, growTicks.i() - (now - d.stuckAt()));
      }
    }
    if (latest < 0) {
      if (host.hasEffect(holder())) {
        host.removeEffect(holder());
      }
      return;
    }
    // The extra tick matches showGrowth in onHitEntity, so the effect ends after the last burst.
    showGrowth(host, (int) latest + 1);
  }

  private static boolean isSpore(StuckDart d) {
    return d.dartType().equals(DartTypes.SPORE.id());
  }

  /** Spores still growing in a host. */
  public int growing(LivingEntity host) {
    int n = 0;
    for (StuckDart d : StuckDarts.list(host)) {
      if (isSpore(d) && d.stage() >= 1 && d.stage() <= 3) {
        n++;
      }
    }
    return n;
  }

  @Override
  public void onPulled(PullContext ctx) {
    Vec3 p = StuckDarts.woundPos(ctx.host(), ctx.dart());
    if (ctx.dart().stage() >= 1 && ctx.dart().stage() <= 3) {
      // A growing spore puffs as it is pulled out.
      ctx.level()
          .sendParticles(SPORE.get(), p.x, p.y, p.z, 4, 0.08, 0.08, 0.08, 0.01);
    }
    refreshGrowth(ctx.host());
  }

  @Override
  public void onFallOut(ServerLevel level, LivingEntity host, StuckDart dart) {
    // Another spore may still be growing.
    refreshGrowth(host);
  }

  @Override
  public void onHostDied(ServerLevel level, LivingEntity host, StuckDart dart) {
    // With this option off, a dying host's growing spores release nothing. The dart's stage is not
    // changed here.
    if (burstOnDeath.on() && dart.stage() >= 1 && dart.stage() <= 3) {
      spawnCloud(level, StuckDarts.woundPos(host, dart), dart.shooterOrNull());
    }
  }

  @Override
  public void cancel(LivingEntity host) {
    // Cancelled spores are marked spent without bursting; the darts stay stuck.
    for (StuckDart d : StuckDarts.list(host)) {
      if (isSpore(d) && d.stage() >= 1 && d.stage() <= 3) {
        StuckDarts.update(host, d.withStage(STAGE_SPENT)); // spent, but still stuck
      }
    }
    // With no growth left, the growth effect goes too.
    if (host.hasEffect(holder())) {
      host.removeEffect(holder());
    }
  }

  @Override
  public void effectEnded(ServerLevel level, LivingEntity entity) {
    // The growth effect ended while spores were still growing: those not about to burst on
    // their own are marked spent.
    long now = level.getGameTime();
    for (StuckDart d : StuckDarts.list(entity)) {
      if (!isSpore(d) || d.stage() < 1 || d.stage() > 3) {
        continue;
      }
      // A dart with at most one tick left is left for tickStuck to burst rather than being spent
      // here.
      if (growTicks.i() - (now - d.stuckAt()) <= 1) {
        continue; // about to burst by itself
      }
      StuckDarts.update(entity, d.withStage(STAGE_SPENT));
    }
  }

  @Override
  public BlockOutcome onHitBlock(DartBlockHit hit) {
    ServerLevel level = hit.level();
    BlockPos above = hit.pos().above();
    BlockState mushroom = Blocks.BROWN_MUSHROOM.defaultBlockState();

    boolean grown = false;
    // Raw brightness with no sky darkening counts full sky light, so an open-sky block in daytime
    // reads 15 and gets no mushroom under the default limit of 12.
    if (growsMushroom.on()
        && level.getBlockState(above).isAir()
        && level.getRawBrightness(above, 0) <= blockLight.i()
        && mushroom.canSurvive(level, above)
        && Protection.canPlace(level, above, mushroom, hit.shooter(), Direction.UP)) {
      // Only where the shooter is allowed to place blocks.
      level.setBlock(above, mushroom, Block.UPDATE_ALL);
      level.playSound(null, above, FwipSounds.SPORE_GROW.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
      grown = true;
    }

    // The dart sticks whether or not a mushroom grew.
    Vec3 c = grown ? Vec3.atBottomCenterOf(above) : hit.location();
    level.sendParticles(SPORE.get(), c.x, c.y + 0.1, c.z, grown ? 8 : 16, 0.25, 0.15, 0.25, 0.03);
    if (!grown) {
      level.playSound(null, c.x, c.y, c.z, FwipSounds.SPORE_BURST.get(), SoundSource.BLOCKS, 0.4F, 1.5F);
    }
    return BlockOutcome.STICK;
  }

  // === type-agnostic verbs ===

  @Override
  public int defaultDuration() {
    return growTicks.i();
  }

  @Override
  public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
    // The requested time is clamped to 1..growTicks, so an applied spore never outlasts a natural
    // one.
    int left = Math.max(1, Math.min(ticks, growTicks.i()));
    // Applied spores go to the centre of the body.
    StuckDart d =
        StuckDarts.add(
            target,
            type,
            false,
            StuckDarts.pointOnPart(target, BodyPart.BODY),
            new float[] {180, 0},
            BodyPart.BODY,
            shooter);
    // Backdate the dart so its stage and fuse match the time already grown.
    long bornAgo = growTicks.i() - left;
    // With growTicks 120 and ticks 50, left is 50 and bornAgo is 70. The dart starts at stage 2
    // and bursts 50 ticks from now.
    d = d.withStuckAt(target.level().getGameTime() - bornAgo);
    d = d.withStage(stageAt(bornAgo));
    StuckDarts.update(target, d);
    showGrowth(target, left + 1);
  }

  @Override
  public void clearEffect(LivingEntity target) {
    cancel(target);
  }

  @Override
  public boolean trigger(LivingEntity target) {
    if (target.level() instanceof ServerLevel level) {
      boolean any = false;
      for (StuckDart d : StuckDarts.list(target)) {
        if (isSpore(d) && d.stage() >= 1 && d.stage() <= 3) {
          // Each growing spore spawns its own cloud. The last burst's refresh removes the growth
          // effect.
          burst(level, target, d);
          any = true;
        }
      }
      return any;
    }
    // Only a server level can burst spores.
    return false;
  }
}
