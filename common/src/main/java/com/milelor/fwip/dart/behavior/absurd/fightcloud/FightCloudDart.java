/*
 * Turns a dart hit on a mob that was fighting into a rolling brawl cloud, and runs the dazed
 * effect that follows it. beforeDamage records whether the target counted as fighting before the
 * hit, then onHitEntity reads that record. It gathers eligible fighters within the gather radius
 * and hands them to FightCloud.start when there are enough of them and they are not all on one
 * side. The constructor installs server hooks that turn deaths inside a cloud into knockouts, turn
 * attacks on players inside a cloud into kicks, and block control for caught, dazed or popped-out
 * players. The kick distance setting is turned into an initial speed by simulating the roll and
 * bisecting, and the result is cached.
 */
package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 戦闘中のモブに当たると、周りで戦っている者をまとめて転がる喧嘩の雲にするダーツ。
 * 雲が終わった後の気絶効果もここで扱う。
 */
public final class FightCloudDart extends DartBehavior {

  /** 気絶中の見た目キー。 */
  public static final String DAZED_VISUAL = "fwip:fight_dazed";

  /**
   * Same string as the visual key; it is passed to MobControl.hold, release and isHeld so the
   * dazed freeze can be found again and removed.
   */
  private static final String DAZED_HOLD = "fwip:fight_dazed";

  /**
   * Modifier id for the reach change; an ADD_MULTIPLIED_TOTAL amount of -1 multiplies the total by
   * (1 - 1), so reach becomes 0.
   */
  private static final Identifier DAZED_REACH = Fwip.id("fight_dazed_no_reach");

  /**
   * A 3×3 non-summonable, fire-immune entity with no loot table, tracked within 10 chunks and
   * synced every 2 ticks.
   */
  public static final RegistryEntry<EntityType<?>, EntityType<FightCloud>> CLOUD = Reg.keyed(Registries.ENTITY_TYPE, "fight_cloud",
    key -> EntityType.Builder
      .of(FightCloud::new, MobCategory.MISC)
      .noLootTable()
      .noSummon()
      .fireImmune()
      .sized(3.0F, 3.0F)
      .clientTrackingRange(10)
      .updateInterval(2)
      .build(key));

  public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPIRAL = FwipParticles.simple("fight_spiral");
  public static final RegistryEntry<ParticleType<?>, SimpleParticleType> TOOTH = FwipParticles.simple("fight_tooth");
  public static final RegistryEntry<ParticleType<?>, SimpleParticleType> BONE = FwipParticles.simple("fight_bone");

  /** 喧嘩ダメージの種類。 */
  public static final ResourceKey<DamageType> BRAWL = ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("brawl"));

  // --- 設定 ------------------------------------------------------------------------------------

  final ConfigValue.Int duration = cfg.ticks("duration", 600);
  /**
   * Settings are read through .i(), .d() or .on() at each use rather than copied into fields,
   * which is why kickSpeed keys its cache on the current values.
   */
  private final ConfigSpec.Builder startCfg = cfg.section("starting");
  final ConfigValue.Int fightMemory = startCfg.ticks("fightMemory", 100);
  final ConfigValue.Dbl gatherRadius = startCfg.blocks("gatherRadius", 6);
  /**
   * Clamped to 2..64; onHitEntity compares the gathered count, target included, against it.
   */
  final ConfigValue.Int minFighters = startCfg.integer("minFighters", 2, 2, 64);
  public final ConfigValue.Int formationTicks = startCfg.ticks("formationTicks", 10);
  private final ConfigSpec.Builder cloudCfg = cfg.section("cloud");
  final ConfigValue.Dbl baseRadius = cloudCfg.blocks("baseRadius", 1.5);
  final ConfigValue.Dbl radiusPerFighter = cloudCfg.blocks("radiusPerFighter", 0.35);
  final ConfigValue.Dbl maxRadius = cloudCfg.blocks("maxRadius", 4);
  /**
   * Besides driving the cloud, this sets the stop threshold in rollDistance at 1.25 times its
   * value.
   */
  final ConfigValue.Dbl wanderSpeed = cloudCfg.number("wanderSpeed", 0.05, 0.0, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);
  final ConfigValue.Int wanderTurnMin = cloudCfg.ticks("wanderTurnMin", 40);
  final ConfigValue.Int wanderTurnMax = cloudCfg.ticks("wanderTurnMax", 120);
  /**
   * Gravity, airDrag and rollFriction also feed the rollDistance simulation, so changing them
   * changes the computed kick speed.
   */
  final ConfigValue.Dbl gravity = cloudCfg.number("gravity", 0.04, 0.0, 1.0, ConfigValue.Unit.BLOCKS_PER_TICK);
  final ConfigValue.Dbl airDrag = cloudCfg.number("airDrag", 0.98, 0.0, 1.0);
  final ConfigValue.Dbl rollFriction = cloudCfg.number("rollFriction", 0.82, 0.0, 1.0);
  final ConfigValue.Dbl wallBounce = cloudCfg.number("wallBounce", 0.35, 0.0, 1.0);
  final ConfigValue.Dbl bounceSpeed = cloudCfg.number("bounceAwaySpeed", 0.5, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
  public final ConfigValue.Int burstTicks = cloudCfg.ticks("burstTicks", 8);
  private final ConfigSpec.Builder fightCfg = cfg.section("fighting");
  final ConfigValue.Int hitInterval = fightCfg.ticks("hitInterval", 20);
  final ConfigValue.Dbl defaultDamage = fightCfg.health("defaultDamage", 2);
  final ConfigValue.Dbl flingSpeed = fightCfg.number("knockoutFlingSpeed", 0.6, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
  final ConfigValue.Int limpMaxTicks = fightCfg.ticks("knockoutMaxFlight", 60);
  final ConfigValue.Dbl debrisChance = fightCfg.chance("debrisChance", 0.3);
  final ConfigValue.Int yelpMin = fightCfg.ticks("yelpMinInterval", 40);
  final ConfigValue.Int yelpMax = fightCfg.ticks("yelpMaxInterval", 100);
  private final ConfigSpec.Builder pokeCfg = cfg.section("poking_the_cloud");
  /**
   * Given in blocks rolled, not speed; kickSpeed converts it.
   */
  final ConfigValue.Dbl kickDistance = pokeCfg.blocks("kickDistance", 3.0);
  final ConfigValue.Dbl kickHop = pokeCfg.number("kickHop", 0.25, 0.0, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);
  final ConfigValue.Bool eatsFood = pokeCfg.bool("eatsFood", true);
  final ConfigValue.Dbl healPerNutrition = pokeCfg.multiplier("healPerNutrition", 1.0);
  final ConfigValue.Int eatInterval = pokeCfg.ticks("eatInterval", 10);
  final ConfigValue.Bool grabsWeapons = pokeCfg.bool("grabsWeapons", true);
  final ConfigValue.Dbl weaponBonus = pokeCfg.health("weaponBonus", 3.0);
  public final ConfigValue.Bool absorbsPotions = pokeCfg.bool("absorbsPotions", true);
  private final ConfigSpec.Builder playersCfg = cfg.section("players");
  final ConfigValue.Bool pullsPlayers = playersCfg.bool("pullsInPlayers", true);
  public final ConfigValue.Int escapePresses = playersCfg.integer("escapeJumps", 3, 1, 20);
  final ConfigValue.Dbl escapeLand = playersCfg.blocks("escapeLandDistance", 2);
  final ConfigValue.Dbl escapeHop = playersCfg.number("escapeHop", 0.7, 0.0, 3.0, ConfigValue.Unit.BLOCKS_PER_TICK);
  final ConfigValue.Dbl cameraDistance = playersCfg.multiplier("cameraDistance", 0.7);
  private final ConfigSpec.Builder endCfg = cfg.section("ending");
  final ConfigValue.Dbl popDistance = endCfg.blocks("popDistance", 2.0);
  final ConfigValue.Dbl popHop = endCfg.number("popHop", 0.42, 0.0, 3.0, ConfigValue.Unit.BLOCKS_PER_TICK);
  final ConfigValue.Int dazedTicks = endCfg.ticks("dazedDuration", 40);
  private final ConfigSpec.Builder looksCfg = cfg.section("looks");
  /**
   * Each looks bound is clamped to 1..400.
   */
  public final ConfigValue.Int puffsMin = looksCfg.integer("puffsMin", 40, 1, 400);
  public final ConfigValue.Int puffsMax = looksCfg.integer("puffsMax", 80, 1, 400);
  public final ConfigValue.Int pokeEveryMin = looksCfg.ticks("pokeEveryMin", 3);
  public final ConfigValue.Int pokeEveryMax = looksCfg.ticks("pokeEveryMax", 8);
  public final ConfigValue.Int pokeLengthMin = looksCfg.ticks("pokeLengthMin", 6);
  public final ConfigValue.Int pokeLengthMax = looksCfg.ticks("pokeLengthMax", 12);
  public final ConfigValue.Dbl weaponSwingChance = looksCfg.chance("weaponSwingChance", 0.25);
  private final ConfigValue.Bool brawlSounds = cfg.section("feedback").bool("brawlSounds", true);

  /**
   * Returns true when no dart exists yet, so sounds stay on by default.
   */
  static boolean sounds() {
    FightCloudDart d = get();
    return d == null || d.brawlSounds.on();
  }

  /**
   * Assigned in the constructor; the most recently constructed dart is what get() returns.
   */
  private static @Nullable FightCloudDart instance;

  /** クライアント側での操作ブロック判定。 */
  public static @Nullable Predicate<Player> clientBlocked;

  /** true の間は onHurt の蹴り処理を飛ばす。 */
  static boolean absorbing;

  public static @Nullable FightCloudDart get() {
    return instance;
  }

  /**
   * instance is set first, so anything the later init and registration calls reach through get()
   * already sees this dart.
   */
  public FightCloudDart() {
    super(DartTypes.FIGHT_CLOUD);
    instance = this;
    registerEffect(MobEffectCategory.HARMFUL, 0xD9B77A);
    FightCloudSounds.init();
    FightMemory.init();
    LimpBody.register();
    PoppedOut.register();
    FwipNetwork.INSTANCE.registerClientbound(FightCloudRosterPayload.TYPE, FightCloudRosterPayload.CODEC, FightCloudRosterPayload::handle);
    hooks();
    FightCloudCommands.register();
  }

  /**
   * Filled on the first dazed() call and reused afterwards.
   */
  private @Nullable Holder<MobEffect> dazedHolder;

  private Holder<MobEffect> dazed() {
    Holder<MobEffect> h = dazedHolder;
    if (h == null) {
      h = dazedHolder = effectHolder();
    }
    return h;
  }

  /** サーバー側フックの登録。 */
  private void hooks() {
    // Returning false stops the death: the entity is kept at 1 HP and marked knocked out.
    // Returning true lets death proceed when the entity is not in a live cloud.
    FwipServerHooks.onDeath((entity, source) -> {
      FightCloud cloud = FightCloud.of(entity);
      if (cloud == null || cloud.isEnded() || cloud.isRemoved()) return true;
      // 雲の中では死なずに 1HP で脱落する
      entity.setHealth(1f);
      cloud.markKnockedOut(entity, source);
      return false;
    });
    // Entities inside a cloud get null in place of the knockback value.
    FwipServerHooks.onKnockback((entity, attacker, kb) -> FightCloud.of(entity) != null ? null : kb);
    // Only players listed in PLAYERS are affected. Damage is left alone while absorbing is set,
    // and damage whose direct source is the cloud itself passes through.
    FwipServerHooks.onHurt((target, source, amount) -> {
      if (!(target instanceof Player p) || absorbing) return amount;
      FightCloud cloud = FightCloud.PLAYERS.get(p.getUUID());
      if (cloud == null || source.getDirectEntity() == cloud) return amount;
      // The direct entity is preferred so a projectile's own motion gives the kick direction;
      // otherwise the direction runs from the attacker to the cloud centre.
      Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
      if (from == null) return amount;
      // 雲の中のプレイヤーへの攻撃は、ダメージの代わりに雲を蹴り飛ばす
      if (p.level() instanceof ServerLevel sl) {
        Vec3 dir = from instanceof Projectile ? from.getDeltaMovement() : cloud.centre().subtract(from.position());
        cloud.kick(sl, dir, source.getEntity());
      }
      // -1 is returned even off a server level, so the hit never lands as damage.
      return -1f;
    });
    // 雲の中のプレイヤーは狙わせない
    FwipServerHooks.onChangeTarget((mob, proposed) -> proposed instanceof Player p
      && FightCloud.PLAYERS.containsKey(p.getUUID()) ? null : proposed);

    // 操作できない間はアイテム使用・操作・破壊を止める
    FwipServerHooks.onItemClick((p, stack, hand) -> {
      // A blocked player gets SUCCESS on the client and FAIL on the server; null leaves the click
      // alone.
      if (!blocked(p)) return null;
      return p.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    });
    // Only players can be blocked here; every other entity may start using items.
    FwipServerHooks.onUseStart((e, stack, hand) -> !(e instanceof Player p) || !blocked(p));
    FwipServerHooks.onInteract((p, target, hand) -> blocked(p)
      ? InteractionResult.FAIL
      : InteractionResult.PASS);
    FwipServerHooks.onBreak((level, p, pos, state) -> !blocked(p));

    // The same blocked check also stops a caught player from firing darts.
    DartShots.addFireVeto(this::blocked);

    // 追跡を始めたプレイヤーに雲の顔ぶれを送る
    FwipServerHooks.onStartTracking((target, player) -> {
      // A player who starts tracking a cloud gets its roster payload right away.
      if (target instanceof FightCloud c) {
        FwipNetwork.INSTANCE.sendToPlayer(player, c.roster());
      }
    });

    // 退出したプレイヤーを雲から外す
    FwipServerHooks.onPlayerLeave(p -> {
      FightCloud cloud = FightCloud.PLAYERS.get(p.getUUID());
      if (cloud == null) return;
      // The leaving player's fighter entry is removed before release, so the cloud no longer
      // counts them.
      cloud.fighters.removeIf(f -> p.getUUID().equals(f.player));
      cloud.releasePlayer(p);
    });

    // PLAYERS and the other cloud state live in static fields, so they are cleared when the server
    // stops.
    FwipServerHooks.onServerStopped(s -> FightCloud.clearAll());
  }

  /** 雲の中・気絶中・弾き出され中のプレイヤーは操作できない。 */
  boolean blocked(Player p) {
    // On the client the answer comes from the predicate installed there; if none is set, nothing
    // is blocked.
    if (p.level().isClientSide()) {
      Predicate<Player> c = clientBlocked;
      return c != null && c.test(p);
    }
    return FightCloud.PLAYERS.containsKey(p.getUUID()) || isDazed(p) || PoppedOut.isPopping(p);
  }

  /** ダメージ前に記録した対象とその時点の戦闘状態。 */
  private @Nullable LivingEntity impactTarget;
  /**
   * Set in beforeDamage, then used in onHitEntity or cleared in damageRefused, so each hit reads
   * only its own record.
   */
  private boolean impactWasFighting;

  @Override
  public void beforeDamage(DartHit hit) {
    LivingEntity t = hit.target();
    impactTarget = t;
    // eligible runs first, so ineligible targets never count as fighting.
    impactWasFighting = eligible(t) && FightMemory.isFighting(t, fightMemory.i());
    // The impact marker set here is cleared with impact(null) in both follow-up callbacks.
    FightMemory.impact(t);
  }

  @Override
  public void damageRefused(DartHit hit) {
    FightMemory.impact(null);
    impactTarget = null;
  }

  @Override
  public void onHitEntity(DartHit hit) {
    FightMemory.impact(null);
    LivingEntity t = hit.target();
    /*
     * ダメージ後に読むと命中自体で戦闘状態が変わるので、ダメージ前に記録した値を使う。
     */
    boolean fighting = impactTarget == t
      ? impactWasFighting
      : eligible(t) && FightMemory.isFighting(t, fightMemory.i());
    // Cleared before any early return so a stale record cannot match a later hit.
    impactTarget = null;

    // プレイヤーからは雲を作らない
    if (hit.targetIsPlayer()) {
      // Player targets go to controlBlocked and never start a cloud.
      controlBlocked(hit);
      return;
    }

    if (!fighting || !t.isAlive()) return;
    List<LivingEntity> who = gather(hit.level(), t);
    // 人数が足りないか全員味方なら何もしない
    if (who.size() < minFighters.i() || oneSide(who)) return;
    FightCloud.start(hit.level(), who, false);
  }

  /** 対象の周りで戦闘中の者を集める。 */
  List<LivingEntity> gather(ServerLevel level, LivingEntity target) {
    // The target is always first and always counted, even though eligible rejects nothing further
    // for it here.
    List<LivingEntity> who = new ArrayList<>();
    who.add(target);
    double r = gatherRadius.d();
    AABB box = target.getBoundingBox().inflate(r);
    // The filter drops the target itself so it is not added twice.
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, candidate -> candidate != target && eligible(candidate))) {
      // 箱の角を除き、球の範囲で切る
      if (e.position().distanceToSqr(target.position()) > r * r) continue;
      if (FightMemory.isFighting(e, fightMemory.i())) who.add(e);
    }
    return who;
  }

  /**
   * 雲に巻き込める相手か。
   * <p>{@link DartHit#isControlImmune} の対象は除く。
   */
  static boolean eligible(LivingEntity e) {
    // The checks run in order and the first failure rejects the entity. Entities already in a
    // cloud, limp bodies and entities held by the yank cannot join another cloud.
    if (!e.isAlive() || e.isRemoved()) return false;
    if (e.isSpectator() || e instanceof Player) return false;
    if (e instanceof ArmorStand || e instanceof TemporaryEntity) return false;
    if (DartHit.isControlImmune(e)) return false;
    if (FightCloud.of(e) != null) return false;
    if (LimpBody.isLimp(e)) return false;
    if (MobControl.isHeld(e, "fwip:fight_yank")) return false;
    return true;
  }

  /** 全員が同じ陣営なら喧嘩にならない。 */
  private static boolean oneSide(List<LivingEntity> who) {
    // Compares every pair and returns false at the first pair on different sides; a single-entry
    // list counts as one side.
    for (int i = 0; i < who.size(); i++)
      for (int j = i + 1; j < who.size(); j++)
        if (!Fighter.sameSide(who.get(i), who.get(j))) return false;
    return true;
  }

  @Override
  protected @Nullable ParticleOptions immuneParticle() {
    return ParticleTypes.POOF;
  }

  // --- 気絶 --------------------------------------------------------------------------------

  public boolean isDazed(LivingEntity e) {
    // Dazed means the entity carries this dart's registered effect.
    return e.hasEffect(dazed());
  }

  public void daze(LivingEntity e, int ticks) {
    // Zero or negative lengths add nothing.
    if (ticks <= 0) return;
    // Amplifier 0, not ambient, with particles and icon shown.
    e.addEffect(new MobEffectInstance(dazed(), ticks, 0, false, true, true));
  }

  @Override
  public boolean effectTicksEvery(int tickCount, int amplifier) {
    // True on every tick, so effectTick runs each tick and can restore a lost freeze.
    return true;
  }

  @Override
  public void effectAdded(LivingEntity e, int amplifier) {
    // Only a fresh effect plays the dazed sound; a resumed one reapplies the state silently.
    dazedOn(e);
    if (brawlSounds.on()) {
      e.level().playSound(null, e.getX(), e.getEyeY(), e.getZ(), FightCloudSounds.DAZED.get(), SoundSource.NEUTRAL, 0.8f, 1.0f);
    }
  }

  @Override
  public void effectResumed(LivingEntity e, int amplifier) {
    dazedOn(e);
  }

  /** 動きを止め、気絶の見た目を付ける。 */
  private void dazedOn(LivingEntity e) {
    MobControl.hold(e, DAZED_HOLD, MobControl.Hold.FROZEN);
    DartDataManager.setVisual(e, DAZED_VISUAL, 1);
    // プレイヤーはリーチを 0 にする
    if (e instanceof Player p) {
      // Both block and entity reach are cut; hasModifier stops the same id being added twice when
      // dazedOn runs again.
      for (Holder<Attribute> attr : List.of(Attributes.BLOCK_INTERACTION_RANGE, Attributes.ENTITY_INTERACTION_RANGE)) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst != null && !inst.hasModifier(DAZED_REACH)) {
          inst.addTransientModifier(new AttributeModifier(DAZED_REACH, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
      }
    }
  }

  /**
   * Falling distance is reset while airborne so a frozen entity takes no fall damage from it. If
   * something released the hold, dazedOn puts it back.
   */
  @Override
  public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
    // ノーAIの間は落下ダメージを積ませない。
    if (!e.onGround()) e.resetFallDistance();
    // 保持が外れていたら掛け直す。
    if (!MobControl.isHeld(e, DAZED_HOLD)) dazedOn(e);
  }

  @Override
  public void effectEnded(ServerLevel level, LivingEntity e) {
    // Removes the reach modifier from any living entity, so it also works if the entity is not a
    // player.
    MobControl.release(e, DAZED_HOLD);
    DartDataManager.clearVisual(e, DAZED_VISUAL);
    for (Holder<Attribute> attr : List.of(Attributes.BLOCK_INTERACTION_RANGE, Attributes.ENTITY_INTERACTION_RANGE)) {
      AttributeInstance inst = e.getAttribute(attr);
      if (inst != null) inst.removeModifier(DAZED_REACH);
    }
  }

  @Override
  public boolean endPuff() {
    return true;
  }

  @Override
  public int defaultDuration() {
    // The dazed duration setting is the effect's default length.
    return dazedTicks.i();
  }

  @Override
  public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
    // Shooter and stacks are ignored; only the tick count reaches daze.
    daze(target, ticks);
  }

  // --- 雲 -----------------------------------------------------------------------------------

  public double radiusFor(int n) {
    // Grows with fighter count and is capped: 1.5 + 0.35 × 4 = 2.9, while 8 fighters give 4.3,
    // which is cut to 4.
    return Math.min(maxRadius.d(), baseRadius.d() + radiusPerFighter.d() * n);
  }

  public static DamageSource brawlSource(ServerLevel level, @Nullable Entity cloud, @Nullable Entity fighter) {
    // The cloud and the fighter are both passed on as parts of the brawl damage source.
    return FwipDamageTypes.source(level, BRAWL, cloud, fighter);
  }

  /** 近接武器か。 */
  public static boolean isWeapon(ItemStack stack) {
    // Covers sword, axe and spear tags, mace, trident and the mod's own melee tag.
    return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.is(ItemTags.SPEARS)
      || stack.is(Items.MACE) || stack.is(Items.TRIDENT) || stack.is(FwipTags.MELEE_WEAPONS);
  }

  // --- 蹴り距離 → 速度 --------------------------------------------------------------------
  // 設定値は転がる距離だが必要なのは初速。転がりを模擬して距離を測り、二分法で逆引きする。

  /** 設定値から求めた初速のキャッシュ。 */
  private double kickCacheKey = Double.NaN;
  /**
   * kickCacheKey starts as NaN, which equals nothing, so the first call always computes.
   */
  private double kickCacheSpeed;

  /** 設定の距離だけ転がる初速(ブロック/ティック)を逆算して返す。 */
  double kickSpeed() {
    // A weighted sum of the six settings that shape the roll; the speed is recomputed only when
    // this sum changes.
    double key = kickDistance.d() * 31 + kickHop.d() * 17 + gravity.d() * 13
      + airDrag.d() * 7 + rollFriction.d() * 5 + wanderSpeed.d() * 3;
    if (key == kickCacheKey) return kickCacheSpeed;
    // Bisection between 0 and 4 blocks per tick; 40 halvings narrow the range to 4 / 2^40. It
    // relies on a faster kick rolling further, and if the distance cannot be reached it settles at
    // 4.
    double lo = 0, hi = 4;
    for (int i = 0; i < 40; i++) {
      double mid = (lo + hi) * 0.5;
      if (rollDistance(mid) < kickDistance.d()) lo = mid; else hi = mid;
    }
    kickCacheKey = key;
    kickCacheSpeed = (lo + hi) * 0.5;
    return kickCacheSpeed;
  }

  /**
   * Simulates the roll from horizontal speed v0 and vertical speed kickHop. The horizontal speed
   * uses air drag while airborne and friction while grounded. The roll stops once the cloud is
   * grounded and its speed is at or below 1.25 × wanderSpeed (at least 1e-4); with defaults that
   * limit is 0.0625. The simulation is capped at 600 ticks.
   */
  double rollDistance(double v0) {
    double g = gravity.d(), drag = airDrag.d(), f = rollFriction.d();
    double stop = wanderSpeed.d() * 1.25;
    double x = 0, y = 0, vh = v0, vy = kickHop.d();
    boolean ground = false;
    for (int t = 0; t < 600; t++) {
      vy -= g;
      if (ground) {
        if (vh <= Math.max(stop, 1.0e-4)) return x;
        vh *= f;
      } else {
        vh *= drag;
      }
      x += vh;
      y += vy;
      if (y <= 0) {
        y = 0;
        // Landing faster than 0.3 downward bounces back at 20% of that speed; slower landings
        // stick.
        vy = vy < -0.3 ? -vy * 0.2 : 0;
        ground = true;
      } else {
        ground = false;
      }
    }
    return x;
  }

  /**
   * 向き {@code dir} に {@code distance} だけ飛ぶ速度を返す。縦は {@code hop} のまま。
   * <p>軌道を模擬して水平距離を測り、それに合わせて水平速度を縮める。
   */
  public static Vec3 throwVelocity(Vec3 dir, double distance, double hop, double drop) {
    // Simulates a flight with unit horizontal speed, using gravity 0.08 with drag 0.98 vertically
    // and 0.91 horizontally. It ends once the body is falling at or below -drop, or after 400
    // ticks.
    double y = 0, vy = hop, h = 0, vh = 1;
    for (int t = 0; t < 400; t++) {
      y += vy;
      h += vh;
      vy = (vy - 0.08) * 0.98;   // 重力と空気抵抗
      vh *= 0.91;
      if (vy < 0 && y <= -drop) break;
    }
    // If the simulated flight covers 8 blocks and distance is 4, the horizontal speed is 0.5. The
    // scale is capped at 1.5, and it is 0 when the flight covers no distance.
    double scale = h > 1.0e-6 ? Math.min(1.5, distance / h) : 0;
    Vec3 flat = new Vec3(dir.x, 0, dir.z);
    // Only horizontal direction counts; a vertical or zero dir falls back to +x.
    flat = flat.lengthSqr() > 1.0e-9 ? flat.normalize() : new Vec3(1, 0, 0);
    return new Vec3(flat.x * scale, hop, flat.z * scale);
  }
}
