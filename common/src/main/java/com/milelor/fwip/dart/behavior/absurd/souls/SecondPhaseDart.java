/*
 * Turns a wounded mob into a boss when a dart hits it at or below a fraction of its maximum
 * health. A per-mob PhaseState moves from PENDING to TRANSFORMING to BOSS and is saved through its
 * codec. While the phase is pending or transforming, the death hook refuses death. During the
 * timed transformation the mob is also frozen and immune to damage, and it grows and refills its
 * health. The infinite effect's tick then runs the fight: boss bar, arena push-back, targeting and
 * drawn abilities. The drop hook adds extra loot and calls end, and the leave and stop hooks clear
 * the shared boss-bar map.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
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
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbilities;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbility;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbilityPool;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossKit;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossNames;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.MiniBoss;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyData;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class SecondPhaseDart extends DartBehavior {
    /**
     * The same string keys four things: the saved state, the movement hold, the AI program and the
     * client visual. Each is passed to a different manager.
     */
    static  final String STATE        = "fwip:second_phase";
    static  final String HOLD         = "fwip:second_phase";
    static final String PROGRAM          = "fwip:second_phase";
    public static final String         VISUAL_PHASE     = "fwip:second_phase";
    /**
     * Effect id sent to nearby players by title, together with the transformation length.
     */
    public static final Identifier FX_TITLE = Fwip.id("phase_title");

    /**
     * Fixed modifier ids, so modifier replaces the previous value instead of stacking, and end can
     * remove exactly these.
     */
    private static final Identifier HEALTH_ID = Fwip.id("second_phase_health");
    private static final Identifier SCALE_ID  = Fwip.id("second_phase_size");
    public static final int PRIORITY = 85;

    /**
     * Fraction of maximum health used by lowEnough; with 20 max health and 0.15 the mob qualifies
     * at 3.0 health or less.
     */
    public final ConfigValue.Dbl threshold = cfg.chance("healthThreshold", 0.15);
    /**
     * Length of the transformation in ticks; transform treats values below 1 as 1.
     */
    public final ConfigValue.Int transformTicks = cfg.ticks("transformTime", 60);
    /**
     * Peak height of the sine arc the mob follows while transforming.
     */
    public final ConfigValue.Dbl riseHeight = cfg.blocks("transformRise", 1.0);

    private final ConfigSpec.Builder arenaCfg = cfg.section("arena");
    private final ConfigValue.Bool arenaRing = arenaCfg.bool("arenaRing", true);
    /**
     * Used for the arena entity, for the push-back limit in fight and, plus 4 blocks, for player
     * targeting.
     */
    public final ConfigValue.Dbl arenaRadius = arenaCfg.blocks("arenaRadius", 12.0);
    public final ConfigValue.Int arenaDuration = arenaCfg.ticks("arenaDuration", 6000);

    private final ConfigSpec.Builder powerCfg = cfg.section("power");
    /**
     * Power values are the endpoints of a lerp by harmlessness: the harmless set applies at 1.0
     * and the hostile set at 0.0.
     */
    public final ConfigValue.Dbl harmlessSize = powerCfg.multiplier("harmlessSize", 3.0);
    public final ConfigValue.Dbl harmlessHealth = powerCfg.multiplier("harmlessHealth", 20.0);
    public final ConfigValue.Int harmlessAbilities = powerCfg.integer("harmlessAbilities", 3, 0, 8);
    public final ConfigValue.Dbl hostileSize = powerCfg.multiplier("hostileSize", 1.5);
    public final ConfigValue.Dbl hostileHealth = powerCfg.multiplier("hostileHealth", 4.0);
    public final ConfigValue.Int hostileAbilities = powerCfg.integer("hostileAbilities", 1, 0, 8);
    /**
     * Attack damage at or above which a mob counts as fully hostile (harmlessness 0).
     */
    public final ConfigValue.Dbl hostileDamage = powerCfg.health("normalHostileDamage", 3.0);

    private final ConfigSpec.Builder fightCfg = cfg.section("fighting");
    public final ConfigValue.Dbl targetRange = fightCfg.blocks("targetRange", 32.0);
    public final ConfigValue.Dbl chaseSpeed = fightCfg.multiplier("fightSpeed", 1.2);
    private final ConfigValue.Bool bossBarOn = fightCfg.bool("bossBar", true);
    public final ConfigValue.Dbl bossBarRange = fightCfg.blocks("bossBarRange", 48.0);
    private final ConfigValue.Bool titleCards = fightCfg.bool("titleCard", true);
    public final ConfigValue.Dbl titleRange = fightCfg.blocks("titleRange", 48.0);

    private final ConfigSpec.Builder lootCfg = cfg.section("loot");
    private final ConfigValue.Bool hugeLoot = lootCfg.bool("hugeLoot", true);
    /**
     * Total loot-table rolls, counting the normal death drop as the first.
     */
    public final ConfigValue.Int lootRolls = lootCfg.integer("lootRolls", 5, 1, 64);
    /**
     * Emerald bounds; drops swaps them if the minimum exceeds the maximum.
     */
    public final ConfigValue.Int emeraldsMin = lootCfg.integer("emeraldsMin", 5, 0, 64, ConfigValue.Unit.EMERALDS);
    public final ConfigValue.Int emeraldsMax = lootCfg.integer("emeraldsMax", 10, 0, 64, ConfigValue.Unit.EMERALDS);
    private final ConfigValue.Bool trophy = lootCfg.bool("dropsTrophy", true);

    private final ConfigValue.Bool phaseSounds = cfg.section("feedback").bool("phaseSounds", true);
    /**
     * Client options exposed publicly; this class itself reads neither.
     */
    public final ConfigValue.Bool showTitleCard = clientCfg.bool("showTitleCard", true);
    public final ConfigValue.Bool playBossMusic = clientCfg.bool("playBossMusic", true);

    /**
     * Set by the constructor; get falls back to the behavior registry when it is still null.
     */
    private static @Nullable SecondPhaseDart instance;
    /**
     * Keyed by mob identity; entries are removed when the mob leaves the level, when the server
     * stops or when end runs.
     */
    private final Map<Mob, ServerBossEvent> bars = new IdentityHashMap<>();

    public SecondPhaseDart() {
        super(DartTypes.SECOND_PHASE);
        // Registers the effect whose ticks drive transform and fight.
        registerEffect(MobEffectCategory.BENEFICIAL, 0xF2C14E);
        instance = this;
        DartStates.register(STATE, PhaseState.CODEC);

        // A mob that has entered the phase cannot die until it is a full boss.
        FwipServerHooks.onDeath((e, source) -> {
            // Returning true lets the death go ahead; client-side entities and non-mobs are never
            // affected.
            if (!(e instanceof Mob mob) || e.level().isClientSide()) return true;
            PhaseState s = state(mob);
            // Mobs in PENDING as well as TRANSFORMING are kept alive at 1 health; only a finished
            // boss can die.
            if (s == null || s.stage == Stage.BOSS) return true;
            if (mob.getHealth() <= 0) mob.setHealth(1);
            return false;
        });
        // Damage is cancelled while the mob is transforming.
        FwipServerHooks.onHurt((target, source, amount) -> {
            if (target instanceof Mob mob) {
                PhaseState s = state(mob);
                if (s != null && s.stage == Stage.TRANSFORMING) return -1f;
            }
            // Any other target takes the damage unchanged.
            return amount;
        });
        FwipServerHooks.onDrops(this::drops);
        // Only the boss bar and MiniBoss data are dropped here; the saved PhaseState stays on the
        // mob, so effectResumed can rebuild the fight later.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof Mob m) {
                ServerBossEvent b = bars.remove(m);
                if (b != null) b.removeAllPlayers();
                MiniBoss.forget(m);
            }
        });
        FwipServerHooks.onServerStopped(s -> {
            bars.values().forEach(ServerBossEvent::removeAllPlayers);
            bars.clear();
        });
    }

    public static SecondPhaseDart get() {
        return instance != null ? instance : (SecondPhaseDart) DartBehaviors.get(DartTypes.SECOND_PHASE);
    }

    /**
     * The codec stores the ordinal, so reordering these constants changes the meaning of saved
     * data.
     */
    public enum Stage { PENDING, TRANSFORMING, BOSS }

    public static final class PhaseState implements DartState {
        /**
         * Every field except stage has a default, so partly written data still decodes.
         */
        static final MapCodec<PhaseState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("stage").forGetter(s -> s.stage.ordinal()),
            Codec.INT.optionalFieldOf("t", 0).forGetter(s -> s.t),
            ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(s -> Optional.ofNullable(s.name)),
            BossAbility.CODEC.listOf().optionalFieldOf("abilities", List.of()).forGetter(s -> s.abilities),
            Codec.DOUBLE.optionalFieldOf("harmless", 0.0).forGetter(s -> s.harmless),
            UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(s -> Optional.ofNullable(s.shooter)),
            Vec3.CODEC.optionalFieldOf("arena").forGetter(s -> Optional.ofNullable(s.arena)),
            Codec.FLOAT.optionalFieldOf("start_health", 1f).forGetter(s -> s.startHealth),
            Codec.DOUBLE.optionalFieldOf("start_y", 0.0).forGetter(s -> s.startY)
        ).apply(i, (stage, t, name, abilities, harmless, shooter, arena, startHealth, startY) -> {
            // floorMod wraps an out-of-range ordinal into the enum: 4 becomes TRANSFORMING and -1
            // becomes BOSS.
            PhaseState s = new PhaseState(Stage.values()[Math.floorMod(stage, Stage.values().length)]);
            s.t = t;
            s.name = name.orElse(null);
            // Copied into a mutable list, because the decoded list may be immutable.
            s.abilities = new ArrayList<>(abilities);
            s.harmless = harmless;
            s.shooter = shooter.orElse(null);
            s.arena = arena.orElse(null);
            s.startHealth = startHealth;
            s.startY = startY;
            return s;
        }));

        public Stage stage;
        /**
         * Ticks elapsed in the transformation; finishTransformation resets it to 0.
         */
        public int t;
        public @Nullable Component name;
        public List<BossAbility> abilities = new ArrayList<>();
        /**
         * 0.0 for fully hostile up to 1.0 for fully harmless, as computed by harmlessness.
         */
        public double harmless;
        /**
         * Preferred target in the fight, checked before any nearby player.
         */
        public @Nullable UUID shooter;
        /**
         * The mob's position when the phase began; it is the centre for push-back, targeting and a
         * reopened arena.
         */
        public @Nullable Vec3 arena;
        /**
         * Health at the start, at least 1; the transformation lerps health upward from it.
         */
        float startHealth;
        /**
         * Baseline for the rise arc and the height restored when the transformation ends.
         */
        double startY;

        PhaseState(Stage stage) { this.stage = stage; }

        @Override public String stateId() { return STATE; }
    }

    public static @Nullable PhaseState state(LivingEntity entity) {
        return DartDataManager.state(entity, STATE, PhaseState.class);
    }

    /**
     * True only once the transformation has begun; a PENDING marker alone does not count.
     */
    public static boolean isPhaseTwo(LivingEntity entity) {
        PhaseState s = state(entity);
        return s != null && s.stage != Stage.PENDING;
    }

    private boolean lowEnough(LivingEntity e, float healthNow) {
        // The small epsilon keeps float rounding from missing the exact threshold value.
        return healthNow <= e.getMaxHealth() * threshold.d() + 1.0e-4;
    }

    /**
     * Runs before damage lands and checks health from before the hit. An already low mob gets a
     * PENDING marker, so the death hook holds it at 1 health through this hit.
     */
    @Override
    public void beforeDamage(DartHit hit) {
        if (hit.targetIsPlayer()) return;
        if (!(hit.target() instanceof Mob mob)) return;
        if (state(mob) != null) return;
        if (lowEnough(mob, mob.getHealth())) DartDataManager.putState(mob, new PhaseState(Stage.PENDING));
    }

    /**
     * If the hit was refused, the PENDING marker is removed, so it cannot keep blocking the mob's
     * death later.
     */
    @Override
    public void damageRefused(DartHit hit) {
        PhaseState s = state(hit.target());
        if (s != null && s.stage == Stage.PENDING) DartDataManager.removeState(hit.target(), STATE);
    }

    /**
     * Runs after damage, so lowEnough now sees health after the hit.
     */
    @Override
    public void onHitEntity(DartHit hit) {
        if (SoulsUtil.playerImmune(this, hit)) return;
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive()) return;
        PhaseState s = state(mob);
        if (s != null && s.stage != Stage.PENDING) return;
        // && binds tighter than ||, so a PENDING mob begins regardless of health, and any other
        // stateless mob begins only when it is low enough.
        if (s != null && s.stage == Stage.PENDING || lowEnough(mob, mob.getHealth())) begin(hit.level(), mob, hit.shooter());
        else notYet(hit.level(), mob);
    }

    /**
     * Feedback for a hit that did not bring the mob low enough: a small particle burst and an
     * optional sound.
     */
    private void notYet(ServerLevel level, Mob mob) {
        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y, c.z, 4, mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.3, 0.05);
        if (phaseSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.PHASE_NOT_YET.get(), mob.getSoundSource(), 0.6f, 1.6f);
    }

    /**
     * The state is stored before the effect is added, so the first effectTick already finds
     * TRANSFORMING.
     */
    public void begin(ServerLevel level, Mob mob, @Nullable Entity shooter) {
        RandomSource r = FwipRandom.get(level);
        PhaseState s = new PhaseState(Stage.TRANSFORMING);
        s.harmless = harmlessness(mob);
        s.shooter = shooter != null ? shooter.getUUID() : null;
        s.arena = mob.position();
        s.startHealth = Math.max(1f, mob.getHealth());
        s.startY = mob.getY();
        Component name = BossNames.generate(level.getServer(), BossNames.SECOND_PHASE, mob, r);
        // Falls back to a translatable pattern built from the mob type's name when the generator
        // returns null.
        s.name = name != null ? name : Component.translatable("fwip.boss_name.pattern", Component.translatable("fwip.boss_name.word.unbroken"), mob.getType().getDescription());
        // Ability count lerps by harmlessness; with the defaults 1 and 3 and harmlessness 0.5, the
        // count is 2.
        int count = (int) Math.round(Mth.lerp(s.harmless, hostileAbilities.i(), harmlessAbilities.i()));
        s.abilities = new ArrayList<>(BossAbilityPool.draw(level.getServer(), mob, count, r));

        DartDataManager.putState(mob, s);
        mob.setCustomName(s.name);
        mob.setCustomNameVisible(true);
        mob.setPersistenceRequired();
        // Lifts a mob at zero health to 1 so it is alive for the transformation.
        mob.setHealth(Math.max(1f, mob.getHealth()));
        // Duration -1 makes the effect infinite; its ticks drive the whole phase.
        mob.addEffect(new MobEffectInstance(effectHolder(), -1, 0, false, true, true), shooter);
        // ADD_MULTIPLIED_BASE with multiplier minus one: a multiplier of 4.0 adds 3.0 times base,
        // so 20 base health becomes 80.
        modifier(mob, Attributes.MAX_HEALTH, HEALTH_ID, healthMultiplier(s.harmless) - 1.0);
        MobControl.hold(mob, HOLD, MobControl.Hold.FROZEN);
        // Without gravity the hold leaves the mob free to float through the rise arc.
        mob.setNoGravity(true);
        if (arenaRing.on()) SecondPhaseArena.open(level, mob, arenaRadius.d(), arenaDuration.i());

        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y, c.z, 60, mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.4, 0.4);
        if (phaseSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.PHASE_REFUSE.get(), SoundSource.HOSTILE, 1f, 1f);
        if (phaseSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.PHASE_TITLE.get(), SoundSource.HOSTILE, 1f, 1f);
        if (phaseSounds.on() && arenaRing.on()) SoulsUtil.sound(level, c, SoulsSounds.PHASE_RING.get(), SoundSource.HOSTILE, 0.8f, 1f);
        // Visual value 1 marks transforming and 2 marks boss; end clears it.
        DartDataManager.setVisual(mob, VISUAL_PHASE, 1);
        title(level, mob);
    }

    /**
     * Sends the title effect, with the transformation length, only to connected players within
     * titleRange of the mob.
     */
    private void title(ServerLevel level, Mob mob) {
        if (!titleCards.on()) return;
        double r = titleRange.d();
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(mob) <= r * r && p.connection != null) {
                FwipNetwork.INSTANCE.sendToPlayer(p, new DartFxPayload(FX_TITLE, mob.getId(), -1, mob.position(), Vec3.ZERO, transformTicks.i()));
            }
        }
    }

    /**
     * Compares attack damage to the anchor. Damage 1.5 against an anchor of 3.0 gives 1 - 0.5 =
     * 0.5. A mob without the attribute scores 1.0, and the 0.001 floor avoids dividing by zero.
     */
    public double harmlessness(Mob mob) {
        AttributeInstance attr = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        double dmg = attr == null ? 0 : attr.getValue();
        double anchor = Math.max(0.001, hostileDamage.d());
        return 1.0 - Mth.clamp(dmg / anchor, 0.0, 1.0);
    }

    public double sizeMultiplier(double harmless) {
        return Mth.lerp(harmless, hostileSize.d(), harmlessSize.d());
    }

    public double healthMultiplier(double harmless) {
        return Mth.lerp(harmless, hostileHealth.d(), harmlessHealth.d());
    }

    /**
     * Removing the modifier before adding it keeps at most one modifier per id, so repeated calls
     * just replace the amount.
     */
    private static void modifier(LivingEntity e, Holder<Attribute> attr, Identifier id, double amount) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        inst.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

    /**
     * PENDING mobs do nothing here; only TRANSFORMING and BOSS are ticked.
     */
    @Override
    public void effectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        if (!(entity instanceof Mob mob)) return;
        PhaseState s = state(mob);
        if (s == null) return;
        if (s.stage == Stage.TRANSFORMING) transform(level, mob, s);
        else if (s.stage == Stage.BOSS) fight(level, mob, s);
    }

    /**
     * Advances one tick of the transformation. Eased is a smoothstep of progress f: with 60 total
     * ticks, tick 30 gives f = 0.5 and eased = 0.5. Size and health follow the eased value, while
     * the rise follows sin(pi f) and returns to 0 at the end.
     */
    private void transform(ServerLevel level, Mob mob, PhaseState s) {
        int total = Math.max(1, transformTicks.i());
        s.t++;
        float f = Mth.clamp((float) s.t / total, 0f, 1f);
        float eased = f * f * (3f - 2f * f);

        double size = Mth.lerp(eased, 1.0, sizeMultiplier(s.harmless));
        modifier(mob, Attributes.SCALE, SCALE_ID, size - 1.0);
        float max = mob.getMaxHealth();
        // Health climbs from the starting health, capped at the current maximum, to the full
        // maximum.
        mob.setHealth(Mth.lerp(eased, Math.min(s.startHealth, max), max));

        double rise = riseHeight.d() * Math.sin(Math.PI * f);
        mob.setPos(mob.getX(), s.startY + rise, mob.getZ());
        mob.setDeltaMovement(Vec3.ZERO);
        // Spin slows from 6 degrees per tick to 3 by the end.
        mob.setYRot(mob.getYRot() + 6f * (1f - f * 0.5f));
        mob.setYBodyRot(mob.getYRot());

        Vec3 c = mob.getBoundingBox().getCenter();
        // Particles appear every second tick; the sound plays every tenth tick, with pitch rising
        // from 0.6 to 1.4.
        if (s.t % 2 == 0) level.sendParticles(SoulsParticles.PHASE_AURA.get(), c.x, mob.getY() + 0.1, c.z, 3, mob.getBbWidth() * 0.5, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.5, 0.04);
        if (s.t % 10 == 0 && phaseSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.PHASE_TRANSFORM.get(), SoundSource.HOSTILE, 0.8f, 0.6f + f * 0.8f);
        if (s.t < total) return;
        finishTransformation(level, mob, s);
    }

    /**
     * The stage check makes repeat calls from trigger or the tick harmless. The final scale and
     * ground height are set directly, so an early finish skips any easing that is left.
     */
    public void finishTransformation(ServerLevel level, Mob mob, PhaseState s) {
        if (s.stage != Stage.TRANSFORMING) return;
        modifier(mob, Attributes.SCALE, SCALE_ID, sizeMultiplier(s.harmless) - 1.0);
        mob.setPos(mob.getX(), s.startY, mob.getZ());
        Vec3 c = mob.getBoundingBox().getCenter();

        s.stage = Stage.BOSS;
        s.t = 0;
        mob.setHealth(mob.getMaxHealth());
        mob.setNoGravity(false);
        MobControl.release(mob, HOLD);
        DartDataManager.setVisual(mob, VISUAL_PHASE, 2);

        level.sendParticles(ParticleTypes.EXPLOSION, c.x, mob.getY() + 0.3, c.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y, c.z, 50, mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.5);
        level.sendParticles(SoulsParticles.PHASE_AURA.get(), c.x, c.y, c.z, 40, mob.getBbWidth() * 0.6, mob.getBbHeight() * 0.5, mob.getBbWidth() * 0.6, 0.2);
        if (phaseSounds.on()) SoulsUtil.sound(level, c, SoulsSounds.PHASE_TRANSFORM.get(), SoundSource.HOSTILE, 1.4f, 0.5f);
        install(level, mob, s);
    }

    /**
     * Hands AI control to a Fight program and makes sure a boss bar exists for the mob.
     */
    private void install(ServerLevel level, Mob mob, PhaseState s) {
        MindAi.set(mob, PROGRAM, new Fight(mob, s));
        bar(mob, s);
    }

    /**
     * Created lazily and reused per mob; boss music is switched off on the server-side bar.
     */
    private ServerBossEvent bar(Mob mob, PhaseState s) {
        ServerBossEvent bar = bars.get(mob);
        if (bar == null) {
            bar = new ServerBossEvent(UUID.randomUUID(), s.name != null ? s.name : mob.getName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
            bar.setPlayBossMusic(false);
            bars.put(mob, bar);
        }
        return bar;
    }

    /**
     * Reinstalls the Fight program if it is missing. The max(1, ...) guard keeps the progress
     * division safe.
     */
    private void fight(ServerLevel level, Mob mob, PhaseState s) {
        ServerBossEvent bar = bar(mob, s);
        if (!MindAi.has(mob, PROGRAM)) install(level, mob, s);

        bar.setProgress(Mth.clamp(mob.getHealth() / Math.max(1f, mob.getMaxHealth()), 0f, 1f));
        if (!bossBarOn.on()) {
            if (!bar.getPlayers().isEmpty()) bar.removeAllPlayers();
        } else if (mob.tickCount % 20 == 0) {
            double r = bossBarRange.d();
            for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
                if (p.level() != level) bar.removePlayer(p);
            }
            for (ServerPlayer p : level.players()) {
                boolean near = p.distanceToSqr(mob) <= r * r;
                if (near && !bar.getPlayers().contains(p)) bar.addPlayer(p);
                else if (!near && bar.getPlayers().contains(p)) bar.removePlayer(p);
            }
        }

        // Push the boss back when it strays outside the arena ring.
        if (s.arena != null && arenaRing.on()) {
            // Only horizontal distance from the arena centre counts.
            Vec3 off = new Vec3(mob.getX() - s.arena.x, 0, mob.getZ() - s.arena.z);
            // Keeps the hitbox inside the ring: radius 12 with width 0.6 gives a limit of 11.4.
            double limit = arenaRadius.d() - mob.getBbWidth() * 0.5 - 0.3;
            if (off.lengthSqr() > limit * limit) {
                Vec3 back = off.normalize().scale(-0.25);
                // Horizontal speed is damped to 30% and a 0.25 push toward the centre is added;
                // needsSync sends the new velocity to clients.
                mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.3, 1, 0.3).add(back.x, 0, back.z));
                mob.needsSync = true;
            }
        }

        // The target is chosen before MiniBoss.tick, which uses it for the drawn abilities.
        LivingEntity target = target(level, mob, s);
        MiniBoss.tick(level, mob, s.abilities, target);
        if (mob.tickCount % 6 == 0) {
            Vec3 c = mob.getBoundingBox().getCenter();
            level.sendParticles(SoulsParticles.PHASE_AURA.get(), c.x, mob.getY() + 0.1, c.z, 1, mob.getBbWidth() * 0.4, 0.05, mob.getBbWidth() * 0.4, 0.01);
        }
    }

    /**
     * Picks in order: the stored shooter if valid, then the nearest valid player within 4 blocks
     * beyond the arena radius, then the last attacker. Returns null when none qualifies.
     */
    @Nullable LivingEntity target(ServerLevel level, Mob mob, PhaseState s) {
        double r = targetRange.d();
        if (s.shooter != null && level.getEntity(s.shooter) instanceof LivingEntity sh && valid(mob, sh, r)) return sh;
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : level.players()) {
            if (!valid(mob, p, r) || (s.arena != null && arenaRing.on() && p.position().distanceToSqr(s.arena) > (arenaRadius.d() + 4) * (arenaRadius.d() + 4))) continue;
            double d = p.distanceToSqr(mob);
            if (d < bestD) { bestD = d; best = p; }
        }
        if (best != null) return best;
        LivingEntity last = mob.getLastHurtByMob();
        return last != null && valid(mob, last, r) ? last : null;
    }

    /**
     * A valid target is alive, is not the mob itself, is in the same level and range, and is not a
     * creative or spectator player.
     */
    private static boolean valid(Mob mob, LivingEntity t, double r) {
        return t.isAlive() && t != mob && t.level() == mob.level() && t.distanceToSqr(mob) <= r * r
            && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /**
     * AI program installed by install under PROGRAM with priority PRIORITY; it reads the live
     * PhaseState it was built with.
     */
    private final class Fight implements MindAi.Program {
        private final Mob mob;
        private final PhaseState s;

        Fight(Mob mob, PhaseState s) { this.mob = mob; this.s = s; }

        /**
         * Recomputes the target on each call and returns null off the server.
         */
        private @Nullable LivingEntity t() {
            return mob.level() instanceof ServerLevel level ? target(level, mob, s) : null;
        }

        @Override public int priority() { return PRIORITY; }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            // A burrowed mob stands still; otherwise it chases its target at chaseSpeed, and with
            // no target it returns no move.
            if (BossAbilities.isBurrowed(m)) return MindAi.Move.stand();
            LivingEntity t = t();
            return t == null ? null : MindAi.Move.attack(t, chaseSpeed.d());
        }

        @Override public @Nullable LivingEntity forcedTarget(Mob m) { return t(); }
    }

    /**
     * Acts only for mobs that died as a finished boss. It adds the extra loot, emeralds and
     * trophy, then ends the phase with died set to true.
     */
    private void drops(LivingEntity e, DamageSource source, Collection<ItemEntity> drops) {
        if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)) return;
        PhaseState s = state(mob);
        if (s == null || s.stage != Stage.BOSS) return;
        RandomSource r = FwipRandom.get(level);
        Vec3 at = mob.position().add(0, mob.getBbHeight() * 0.5, 0);
        if (hugeLoot.on()) {
            // The normal death drop already counts as the first roll.
            mob.getLootTable().ifPresent(table -> {
                // Starts at 1 because the normal drop is the first roll: with lootRolls 5, four
                // extra rolls happen.
                for (int i = 1; i < lootRolls.i(); i++) mob.dropFromLootTable(level, source, true, table, stack -> drops.add(item(level, at, stack)));
            });
            int lo = Math.min(emeraldsMin.i(), emeraldsMax.i());
            int hi = Math.max(emeraldsMin.i(), emeraldsMax.i());
            // With bounds 5 and 10, nextInt(6) gives 5 to 10 inclusive; equal bounds give exactly
            // that count.
            int emeralds = lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0);
            if (emeralds > 0) drops.add(item(level, at, new ItemStack(Items.EMERALD, emeralds)));
        }
        if (trophy.on()) {
            ItemStack t = new ItemStack(BossKit.TROPHY_ITEM.get());
            t.set(BossKit.TROPHY_DATA.get(), TrophyData.of(s.name != null ? s.name : mob.getName(), mob));
            drops.add(item(level, at, t));
        }
        end(level, mob, s, true);
    }

    /**
     * Builds the drop at the given point with the default pickup delay.
     */
    private static ItemEntity item(ServerLevel level, Vec3 at, ItemStack stack) {
        ItemEntity it = new ItemEntity(level, at.x, at.y, at.z, stack);
        it.setDefaultPickUpDelay();
        return it;
    }

    /**
     * Tears down the bar, program, hold, MiniBoss data, minions, visual and any arena within 64
     * blocks belonging to this mob. Only when the mob did not die are the attribute modifiers and
     * saved state removed, and health clamped to the restored maximum.
     */
    private void end(ServerLevel level, Mob mob, PhaseState s, boolean died) {
        ServerBossEvent bar = bars.remove(mob);
        if (bar != null) bar.removeAllPlayers();
        MindAi.clear(mob, PROGRAM);
        MobControl.release(mob, HOLD);
        MiniBoss.forget(mob);
        BossAbilities.dismissMinions(level, mob);
        DartDataManager.clearVisual(mob, VISUAL_PHASE);
        for (SecondPhaseArena a : level.getEntitiesOfClass(SecondPhaseArena.class, mob.getBoundingBox().inflate(64.0), x -> mob.getUUID().equals(x.bossUuid()))) a.close();
        if (!died) {
            AttributeInstance h = mob.getAttribute(Attributes.MAX_HEALTH);
            if (h != null) h.removeModifier(HEALTH_ID);
            AttributeInstance sc = mob.getAttribute(Attributes.SCALE);
            if (sc != null) sc.removeModifier(SCALE_ID);
            mob.setHealth(Math.min(mob.getHealth(), mob.getMaxHealth()));
            mob.setNoGravity(false);
            DartDataManager.removeState(mob, STATE);
        }
    }

    /**
     * Rebuilds what was lost when the effect resumes: the freeze or the fight program, the visual,
     * and the arena ring reopened at the saved centre if none exists. A mob left invisible is made
     * visible unless it is burrowed.
     */
    @Override
    public void effectResumed(LivingEntity entity, int amplifier) {
        if (!(entity instanceof Mob mob) || !(entity.level() instanceof ServerLevel level)) return;
        PhaseState s = state(mob);
        if (s == null) return;
        if (mob.isInvisible() && !BossAbilities.isBurrowed(mob)) mob.setInvisible(false);
        if (s.stage == Stage.TRANSFORMING) {
            MobControl.hold(mob, HOLD, MobControl.Hold.FROZEN);
            mob.setNoGravity(true);
            DartDataManager.setVisual(mob, VISUAL_PHASE, 1);
        } else if (s.stage == Stage.BOSS) {
            DartDataManager.setVisual(mob, VISUAL_PHASE, 2);
            install(level, mob, s);
        }
        if (s.stage != Stage.PENDING && arenaRing.on() && level.getEntitiesOfClass(SecondPhaseArena.class, mob.getBoundingBox().inflate(64.0), x -> mob.getUUID().equals(x.bossUuid())).isEmpty()) {
            SecondPhaseArena a = SecondPhaseArena.open(level, mob, arenaRadius.d(), arenaDuration.i());
            if (s.arena != null) a.snapTo(s.arena.x, s.arena.y, s.arena.z, 0, 0);
        }
    }

    /**
     * Passes the mob's alive status to end, so a living mob whose effect ran out is returned to
     * normal.
     */
    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        if (!(entity instanceof Mob mob)) return;
        PhaseState s = state(mob);
        if (s != null) end(level, mob, s, !mob.isAlive());
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return ParticleTypes.TOTEM_OF_UNDYING; }

    @Override public boolean endPuff() { return false; }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Starts the phase without checking health, unless the mob is already transforming or a
        // boss.
        if (target instanceof Mob mob && target.level() instanceof ServerLevel level && !isPhaseTwo(mob)) begin(level, mob, shooter);
    }

    @Override public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
    }

    /**
     * Ends a running transformation at once; returns false unless the target is a server-side mob
     * in TRANSFORMING.
     */
    @Override
    public boolean trigger(LivingEntity target) {
        PhaseState s = state(target);
        if (s == null || s.stage != Stage.TRANSFORMING || !(target instanceof Mob mob) || !(target.level() instanceof ServerLevel level)) return false;
        finishTransformation(level, mob, s);
        return true;
    }
}
