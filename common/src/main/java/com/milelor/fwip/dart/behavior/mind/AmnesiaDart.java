/*
 * Implements the amnesia dart. A hit player gets a short effect and has the held hotbar slot
 * forced to another slot. Any other living target has its target, anger, hurt records and selected
 * brain memories erased, gets a per-entity State recording the shooter, and receives the amnesia
 * effect. While the effect lasts on a non-player, effect hooks add a visual flag, a movement-speed
 * modifier and, for mobs, a MindAi Program that wanders and glances randomly when the mob has no
 * target and rejects a banned shooter as a target. A damage hook lifts that ban, and effectEnded
 * undoes the setup.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.mixin.mind.LivingEntityMemoryAccessor;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Amnesia Darts wipe the minds they touch. A hit player gets the effect and a shuffled hotbar
 * selection; a hit mob loses its target, anger, hurt memories and (for villagers) bad gossip.
 * Mobs wander confused and will not target the shooter until that shooter hits them again.
 */
public final class AmnesiaDart extends DartBehavior {

    public static final String VISUAL = "fwip:amnesia";

    /**
     * Key used for the MindAi program slot.
     */
    private static final String PROGRAM = "fwip:amnesia";
    /**
     * Id under which State is registered with DartStates and stored through DartDataManager.
     */
    private static final String STATE = "fwip:mind/amnesia";
    /**
     * Identifies the speed modifier so it is added at most once and can be removed when the effect
     * ends.
     */
    private static final Identifier SLOW_ID = Fwip.id("amnesia_slow");

    // ---- on_mob ----
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration =
            onMob.ticks("duration", 200);
    private final ConfigValue.Bool forgetGossip =
            onMob.bool("villagersForgetBadGossip", true);
    private final ConfigValue.Bool bansShooter =
            onMob.bool("forgetsShooter", true);
    private final ConfigValue.Bool hitLifts =
            onMob.bool("hitRemindsIt", true);

    // ---- confusion ----
    private final ConfigSpec.Builder wander = cfg.section("confusion");
    private final ConfigValue.Bool confused =
            wander.bool("wandersConfused", true);
    private final ConfigValue.Dbl slow =
            wander.number("wanderSlowdown", 0.5, 0, 1, ConfigValue.Unit.PERCENT);
    private final ConfigValue.Dbl wanderRadius =
            wander.blocks("wanderRadius", 5);
    private final ConfigValue.Dbl wanderSpeed =
            wander.multiplier("wanderSpeed", 0.8);
    private final ConfigValue.Int pauseMin =
            wander.integer("pauseMin", 15, 0, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int pauseMax =
            wander.integer("pauseMax", 40, 0, 1200, ConfigValue.Unit.TICKS);

    // ---- feedback ----
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Bool poof =
            fx.bool("poofSound", true);
    private final ConfigValue.Int questionParticles =
            fx.count("questionParticles", 4, 32);

    // ---- players ----
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration =
            players.ticks("playerDuration", 60);
    private final ConfigValue.Bool playerHud =
            players.bool("playerHudFades", true);
    private final ConfigValue.Bool playerShuffle =
            players.bool("playerSlotShuffles", true);

    /**
     * shooter is the UUID of whoever applied the effect, if any; banned tells bans() to reject
     * that shooter as a target.
     */
    public record State(Optional<UUID> shooter, boolean banned) implements DartState {
        public static final MapCodec<State> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                MindUtil.UUID_CODEC.optionalFieldOf("shooter").forGetter(State::shooter),
                Codec.BOOL.fieldOf("banned").forGetter(State::banned)
        ).apply(i, State::new));

        @Override public String stateId() { return STATE; }
    }

    /**
     * Set by the constructor and read through get() in the static wipe, so wiping a Villager needs
     * an instance to have been constructed.
     */
    private static AmnesiaDart instance;

    public AmnesiaDart() {
        super(DartTypes.AMNESIA);
        instance = this;
        registerEffect(MobEffectCategory.HARMFUL, 0xB9A7D6);
        DartStates.register(STATE, State.CODEC);
        // When a banned mob is damaged by an entity whose UUID matches the stored shooter and
        // hitRemindsIt is on, the state is rewritten with banned false. The shooter is kept, so
        // later bans() checks return false.
        FwipServerHooks.onDamaged((target, source, dealt) -> {
            State st = DartDataManager.state(target, STATE, State.class);
            if (st != null && st.banned() && hitLifts.on()
                    && source.getEntity() != null
                    && st.shooter().map(u -> u.equals(source.getEntity().getUUID())).orElse(false)) {
                DartDataManager.putState(target, new State(st.shooter(), false));
            }
        });
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Players are neither wiped nor given State. They get the effect for playerDuration ticks,
        // not the hit duration.
        if (t instanceof ServerPlayer p) {
            if (playerHud.on()) {
                p.addEffect(new MobEffectInstance(effectHolder(), playerDuration.i(), 0), hit.shooter());
            }
            if (playerShuffle.on()) shuffleHotbar(p);
            return;
        }
        forget(t, hit.shooter(), hit.duration(duration.i()));
        if (poof.on()) {
            hit.level().playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.AMNESIA_POOF.get(),
                    SoundSource.NEUTRAL, 0.9f, 0.9f + FwipRandom.get(hit.level()).nextFloat() * 0.2f);
        }
        // Particles are sent whether or not the poof sound is enabled.
        hit.level().sendParticles(MindParticles.AMNESIA_QUESTION.get(),
                t.getX(), t.getEyeY() + 0.4, t.getZ(), questionParticles.i(), 0.3, 0.15, 0.3, 0.02);
    }

    private static void shuffleHotbar(ServerPlayer p) {
        RandomSource r = FwipRandom.get(p.level());
        int cur = p.getInventory().getSelectedSlot();
        // nextInt(8) gives 0 to 7, and bumping rolls at or above the current slot skips it. The
        // result is one of the other 8 slots (0 to 8): with current slot 3, a roll of 3 becomes 4,
        // while a roll of 2 stays 2. The packet tells the client about the new slot.
        int slot = r.nextInt(8);
        if (slot >= cur) slot++;
        p.getInventory().setSelectedSlot(slot);
        if (p.connection != null) p.connection.send(new ClientboundSetHeldSlotPacket(slot));
    }

    /** Wipe a mob's mind, remember who shot it and apply the effect for {@code ticks}. */
    public void forget(LivingEntity t, @Nullable Entity shooter, int ticks) {
        wipe(t);
        // Each hit replaces any earlier State. The shooter is banned only when one exists and
        // forgetsShooter is on.
        DartDataManager.putState(t, new State(
                Optional.ofNullable(shooter).map(Entity::getUUID),
                shooter != null && bansShooter.on()));
        // The effect always uses amplifier 0.
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    /** Clear the entity's target, anger and hurt memories; villagers may also forget bad gossip. */
    public static void wipe(LivingEntity t) {
        t.setLastHurtByMob(null);
        LivingEntityMemoryAccessor mem = (LivingEntityMemoryAccessor) t;
        // The accessor setters clear the player-attacker record and its timer, which
        // setLastHurtByMob does not touch.
        mem.fwip$setLastHurtByPlayer(null);
        mem.fwip$setLastHurtByPlayerMemoryTime(0);
        if (t instanceof NeutralMob n) n.stopBeingAngry();
        if (t instanceof Mob mob) {
            mob.setTarget(null);
            mob.setAggressive(false);
            mob.getNavigation().stop();
            Brain<?> b = mob.getBrain();
            // Brain-dead brains are skipped, and each memory is erased only if this brain
            // registers it.
            if (!b.isBrainDead()) {
                for (MemoryModuleType<?> m : List.of(
                        MemoryModuleType.ATTACK_TARGET, MemoryModuleType.ANGRY_AT,
                        MemoryModuleType.UNIVERSAL_ANGER, MemoryModuleType.HURT_BY,
                        MemoryModuleType.HURT_BY_ENTITY, MemoryModuleType.AVOID_TARGET,
                        MemoryModuleType.NEAREST_ATTACKABLE, MemoryModuleType.ADMIRING_DISABLED,
                        MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, MemoryModuleType.IS_PANICKING,
                        MemoryModuleType.DANGER_DETECTED_RECENTLY)) {
                    if (b.checkMemory(m, MemoryStatus.REGISTERED)) b.eraseMemory(m);
                }
            }
        }
        if (t instanceof Llama llama) llama.setTarget(null);
        // Removes both minor and major negative gossip of every kind; positive gossip stays.
        if (t instanceof Villager v && get().forgetGossip.on()) {
            v.getGossips().remove(GossipType.MINOR_NEGATIVE);
            v.getGossips().remove(GossipType.MAJOR_NEGATIVE);
        }
    }

    static AmnesiaDart get() { return instance; }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Players get none of the visual, slowdown or program.
        if (e instanceof Player) return;
        DartDataManager.setVisual(e, VISUAL, 1);
        slowDown(e);
        if (e instanceof Mob mob) MindAi.set(mob, PROGRAM, new Program(mob));
    }

    private void slowDown(LivingEntity e) {
        if (!confused.on()) return;
        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
        // The hasModifier check prevents stacking the modifier when both effectAdded and
        // effectTick reach here; the modifier is transient.
        if (a != null && !a.hasModifier(SLOW_ID)) {
            a.addTransientModifier(new AttributeModifier(SLOW_ID, -slow.d(),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (e instanceof Player) return;
        // A mob that carries the effect but lacks the program gets the visual, slowdown and
        // program again, so the setup does not rest on effectAdded alone.
        if (e instanceof Mob mob && !MindAi.has(mob, PROGRAM)) {
            DartDataManager.setVisual(e, VISUAL, 1);
            slowDown(e);
            MindAi.set(mob, PROGRAM, new Program(mob));
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
        DartDataManager.removeState(e, STATE);
        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a != null) a.removeModifier(SLOW_ID);
        if (e instanceof Mob mob) MindAi.clear(mob, PROGRAM);
    }

    /** True while {@code candidate} must not be picked by {@code mob}. */
    public static boolean bans(LivingEntity mob, LivingEntity candidate) {
        // True only when a State exists, banned is set and the stored shooter UUID equals the
        // candidate's UUID.
        State st = DartDataManager.state(mob, STATE, State.class);
        return st != null && st.banned() && st.shooter()
                .map(u -> u.equals(candidate.getUUID())).orElse(false);
    }

    /**
     * Per-mob wander state: the current goal, the point being looked at, the pause ticks left at a
     * reached goal, and the calls left before choosing a new look point.
     */
    private final class Program implements MindAi.Program {
        private final Mob mob;
        private @Nullable Vec3 goal;
        private @Nullable Vec3 lookAt;
        private int pause;
        private int lookTimer;

        Program(Mob mob) { this.mob = mob; }

        @Override
        public int priority() { return MindAi.P_AMNESIA; }

        @Override
        public boolean blocksTarget(Mob m, LivingEntity candidate) {
            return AmnesiaDart.bans(mob, candidate);
        }

        private boolean confused() {
            // Wandering applies only while the config allows it and MindAi reports no current
            // target; otherwise move and look return null.
            return AmnesiaDart.this.confused.on() && MindAi.currentTarget(mob) == null;
        }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            if (!confused()) return null;
            RandomSource r = FwipRandom.get(mob.level());
            // A goal counts as reached within 1 block horizontally, because the goal's y is
            // replaced by the mob's own. Pause is pauseMin + nextInt(max(1, pauseMax - pauseMin +
            // 1)): 15 and 40 give 15 to 40, and pauseMax below pauseMin always gives pauseMin.
            if (goal != null && mob.position().distanceToSqr(goal.x, mob.getY(), goal.z) < 1.0) {
                goal = null;
                pause = pauseMin.i() + r.nextInt(Math.max(1, pauseMax.i() - pauseMin.i() + 1));
            }
            if (goal == null) {
                if (pause > 0) { pause--; return MindAi.Move.stand(); }
                double a = r.nextDouble() * Math.PI * 2;
                // Distance is 1.5 + rand times max(0.5, radius - 1.5): a radius of 5 gives 1.5 to
                // 5 blocks, and a radius of 1 gives 1.5 to 2.0. The goal is offset only
                // horizontally.
                double d = 1.5 + r.nextDouble() * Math.max(0.5, wanderRadius.d() - 1.5);
                goal = mob.position().add(Math.cos(a) * d, 0, Math.sin(a) * d);
            }
            return MindAi.Move.path(goal, wanderSpeed.d());
        }

        @Override
        public @Nullable Vec3 look(Mob m) {
            if (!confused()) return null;
            // A new look point is chosen every 12 to 31 calls. It lies 4 blocks out horizontally
            // from the eyes and between 1 block below and 1 block above eye height.
            if (--lookTimer <= 0 || lookAt == null) {
                RandomSource r = FwipRandom.get(mob.level());
                lookTimer = 12 + r.nextInt(20);
                double a = r.nextDouble() * Math.PI * 2;
                lookAt = mob.getEyePosition().add(Math.cos(a) * 4, (r.nextDouble() - 0.5) * 2, Math.sin(a) * 4);
            }
            return lookAt;
        }
    }

    @Override protected @Nullable ParticleOptions immuneParticle() {
        return MindParticles.AMNESIA_QUESTION.get();
    }

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target instanceof ServerPlayer p) {
            if (playerHud.on()) p.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
            if (playerShuffle.on()) shuffleHotbar(p);
            return;
        }
        forget(target, shooter, ticks);
    }
}
